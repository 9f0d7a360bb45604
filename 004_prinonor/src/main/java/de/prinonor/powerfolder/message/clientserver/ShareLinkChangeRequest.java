package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Changes a share link.
 */
public class ShareLinkChangeRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final ShareLinkInfo shareLinkInfo;

    public ShareLinkChangeRequest(String requestCode, ShareLinkInfo shareLinkInfo) {
        super(requestCode);
        this.shareLinkInfo = shareLinkInfo;
    }

    public ShareLinkInfo getShareLinkInfo() {
        return shareLinkInfo;
    }

    /**
     * @return true if the request code and the link are set
     */
    @Override
    public boolean isValid() {
        return super.isValid() && shareLinkInfo != null;
    }
}
