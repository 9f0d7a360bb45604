package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Asks for the share links of a folder.
 */
public class ShareLinkListRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String folderId;

    public ShareLinkListRequest(String requestCode, String folderId) {
        super(requestCode);
        this.folderId = folderId;
    }

    public String getFolderId() {
        return folderId;
    }

    /**
     * @return true if the request code and the folder are set
     */
    @Override
    public boolean isValid() {
        return super.isValid() && folderId != null;
    }
}
