package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Removes a share link.
 */
public class ShareLinkRemoveRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String shareLinkId;

    public ShareLinkRemoveRequest(String requestCode, String shareLinkId) {
        super(requestCode);
        this.shareLinkId = shareLinkId;
    }

    public String getShareLinkId() {
        return shareLinkId;
    }

    /**
     * @return true if the request code and the link are set
     */
    @Override
    public boolean isValid() {
        return super.isValid() && shareLinkId != null;
    }
}
