package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The reply to a ShareLinkListRequest: its status and the links of the folder.
 */
public class ShareLinkListReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The links of the folder */
    private Collection<ShareLinkInfo> shareLinks;

    public ShareLinkListReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public ShareLinkListReply(String requestCode, StatusCode statusCode,
        Collection<ShareLinkInfo> shareLinks)
    {
        super(requestCode, statusCode);
        this.shareLinks = shareLinks != null ? new ArrayList<>(shareLinks) : null;
    }
}
