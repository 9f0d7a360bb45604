package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Asks for the share link of a file or folder.
 */
public class ShareLinkInfoRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String folderId;
    private final String fileRelativePath;

    public ShareLinkInfoRequest(String requestCode, String folderId, String fileRelativePath) {
        super(requestCode);
        this.folderId = folderId;
        this.fileRelativePath = fileRelativePath;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFileRelativePath() {
        return fileRelativePath;
    }

    /**
     * @return true if the request code and the folder are set
     */
    @Override
    public boolean isValid() {
        return super.isValid() && folderId != null;
    }
}
