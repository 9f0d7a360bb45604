package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

/**
 * The reply to a ThumbnailRequest: its status and the image of the thumbnail.
 */
public class ThumbnailReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The image of the thumbnail */
    private byte[] thumbnail;

    public ThumbnailReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public ThumbnailReply(String requestCode, StatusCode statusCode, byte[] thumbnail) {
        super(requestCode, statusCode);
        this.thumbnail = thumbnail;
    }
}
