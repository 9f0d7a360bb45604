/*
 * Answers a folder rename with only the request code and status, both held by the reply base; no
 * other data is sent back.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

/**
 * The reply to a FolderRenameRequest: its status.
 */
public class FolderRenameReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public FolderRenameReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
