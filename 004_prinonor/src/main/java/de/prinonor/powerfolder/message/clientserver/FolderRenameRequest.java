package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Renames a folder.
 */
public class FolderRenameRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final FolderInfo folderInfo;
    private final String name;

    public FolderRenameRequest(String requestCode, FolderInfo folderInfo, String name) {
        super(requestCode);
        this.folderInfo = folderInfo;
        this.name = name;
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    /**
     * @return the new name
     */
    public String getName() {
        return name;
    }

    /**
     * @return true if the request code and the folder and the name are set
     */
    @Override
    public boolean isValid() {
        return super.isValid() && folderInfo != null && name != null;
    }
}
