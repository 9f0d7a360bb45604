/*
 * Answers a group search with its status and, through the longer constructor, the groups found;
 * the shorter constructor leaves the groups null.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.light.GroupInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The reply to a GroupSearchRequest: its status and the groups found.
 */
public class GroupSearchReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The groups found */
    private Collection<GroupInfo> groups;

    public GroupSearchReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public GroupSearchReply(String requestCode, StatusCode statusCode,
        Collection<GroupInfo> groups)
    {
        super(requestCode, statusCode);
        // Copies the groups into a new list, so later changes to the caller's collection do not
        // reach the reply; a null argument stays null.
        this.groups = groups != null ? new ArrayList<>(groups) : null;
    }
}
