/*
 * Answers a permission query with only the request code and status, both held by the reply base;
 * no other data is sent.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

/**
 * The reply to a PermissionInfoRequest: its status.
 */
public class PermissionInfoReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public PermissionInfoReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
