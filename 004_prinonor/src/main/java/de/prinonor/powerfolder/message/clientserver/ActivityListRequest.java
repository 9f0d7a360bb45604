package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

import java.util.Date;

/**
 * Asks for the activities of the logged in account since a date.
 */
public class ActivityListRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final Date startDate;

    public ActivityListRequest(String requestCode, Date startDate) {
        super(requestCode);
        this.startDate = startDate;
    }

    /**
     * @return the date the activities are wanted since
     */
    public Date getStartDate() {
        return startDate;
    }
}
