package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Removes a folder.
 */
public class FolderRemoveRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final FolderInfo folderInfo;

    public FolderRemoveRequest(String requestCode, FolderInfo folderInfo) {
        super(requestCode);
        this.folderInfo = folderInfo;
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    /**
     * @return true if the request code and the folder are set
     */
    @Override
    public boolean isValid() {
        return super.isValid() && folderInfo != null;
    }
}
