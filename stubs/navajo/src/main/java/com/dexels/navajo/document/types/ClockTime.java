// Stand-in for the integration host's ClockTime type: a time of day given as HH:mm:ss.
package com.dexels.navajo.document.types;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class ClockTime {

    private final LocalTime time;

    public ClockTime(String hhmmss) {
        this.time = LocalTime.parse(hhmmss);
    }

    /** The time on today's date, in the default time zone. */
    public Date dateValue() {
        return Date.from(LocalDate.now().atTime(time).atZone(ZoneId.systemDefault()).toInstant());
    }
}
