package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

/**
 * The reply to a FileSearchRequest: its status and the files found.
 */
public class FileSearchReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The files found, each as folder id/relative name */
    private String[] results;

    public FileSearchReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public FileSearchReply(String requestCode, StatusCode statusCode, String[] results) {
        super(requestCode, statusCode);
        this.results = results;
    }
}
