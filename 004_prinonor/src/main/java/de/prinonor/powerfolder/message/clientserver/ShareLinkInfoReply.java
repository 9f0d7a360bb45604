/*
 * Answers a share link lookup with a status code and, through the second constructor, the link
 * found.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

/**
 * The reply to a ShareLinkInfoRequest: its status and the link.
 */
public class ShareLinkInfoReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The link */
    private ShareLinkInfo shareLinkInfo;

    /**
     * Leaves the link field null, so a reply built this way carries only its status.
     */
    public ShareLinkInfoReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public ShareLinkInfoReply(String requestCode, StatusCode statusCode,
        ShareLinkInfo shareLinkInfo)
    {
        super(requestCode, statusCode);
        // The link is stored as given, without a copy or a null check.
        this.shareLinkInfo = shareLinkInfo;
    }
}
