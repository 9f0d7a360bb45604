/*
 * Answers a folder creation with only the request code and status, both held by the reply base; no
 * other data is sent back.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

/**
 * The reply to a FolderCreateRequest: its status.
 */
public class FolderCreateReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public FolderCreateReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
