package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Asks for the permissions on a folder and its open invitations.
 */
public class PermissionListRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String folderId;

    public PermissionListRequest(String requestCode, String folderId) {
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
