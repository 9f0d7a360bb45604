package de.prinonor.powerfolder.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Parses dates.
 */
public final class DateUtil {

    private static final String[] DATE_PATTERNS = {"dd.MM.yyyy", "yyyy-MM-dd", "MM/dd/yyyy", "dd.MM.yy"};

    private DateUtil() {
    }

    /**
     * Parses a date in one of the forms dd.MM.yyyy, yyyy-MM-dd, MM/dd/yyyy and dd.MM.yy.
     */
    public static Date parseDate(String str) throws ParseException {
        if (str == null) {
            throw new ParseException("No date", 0);
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(str.trim());
            } catch (ParseException e) {
                // Next pattern
            }
        }
        throw new ParseException("Unparseable date: " + str, 0);
    }

    /**
     * Parses an ISO 8601 date or date and time (with or without offset, in the local zone if
     * without).
     *
     * @return the instant or null if the text is not such a date.
     */
    public static Instant parseISODateTimeToInstant(String str) {
        if (str == null || str.isBlank()) {
            return null;
        }
        String s = str.trim();
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (DateTimeParseException e) {
            // Try the next form
        }
        try {
            return Instant.parse(s);
        } catch (DateTimeParseException e) {
            // Try the next form
        }
        try {
            return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant();
        } catch (DateTimeParseException e) {
            // Try the next form
        }
        try {
            return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * @return the date, null if the text is blank
     * @throws DateTimeParseException if the text is no ISO 8601 date
     */
    public static Date parseISODateTime(String str) {
        Instant instant = parseISODateTimeToInstant(str);
        if (instant == null && str != null && !str.isBlank()) {
            throw new DateTimeParseException("Not an ISO 8601 date", str, 0);
        }
        return instant != null ? Date.from(instant) : null;
    }
}
