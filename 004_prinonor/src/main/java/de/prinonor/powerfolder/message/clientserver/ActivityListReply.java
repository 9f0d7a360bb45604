package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply to a ActivityListRequest: its status and the activities since the requested date.
 */
public class ActivityListReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The activities since the requested date */
    private List<ActivityItem> activities;

    public ActivityListReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public ActivityListReply(String requestCode, StatusCode statusCode,
        List<ActivityItem> activities)
    {
        super(requestCode, statusCode);
        this.activities = activities != null ? new ArrayList<>(activities) : null;
    }
}
