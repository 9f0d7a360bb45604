package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

/**
 * The reply to a ShareLinkCreateRequest: its status and the created link.
 */
public class ShareLinkCreateReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The created link */
    private ShareLinkInfo shareLinkInfo;

    public ShareLinkCreateReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public ShareLinkCreateReply(String requestCode, StatusCode statusCode,
        ShareLinkInfo shareLinkInfo)
    {
        super(requestCode, statusCode);
        this.shareLinkInfo = shareLinkInfo;
    }
}
