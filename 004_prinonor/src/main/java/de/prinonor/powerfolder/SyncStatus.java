package de.prinonor.powerfolder;

import de.prinonor.powerfolder.light.FileInfo;

/**
 * Whether a file is in sync on this node.
 */
public enum SyncStatus {

    /** This node holds the newest version. */
    SYNC_OK,
    /** This node does not hold the newest version yet. */
    SYNCING,
    /** The file is not in a folder of this node. */
    NONE;

    public static SyncStatus of(Controller controller, FileInfo fileInfo) {
        FileInfo local = fileInfo.getLocalFileInfo(controller.getFolderRepository());
        if (local == null) {
            return fileInfo.getFolder(controller.getFolderRepository()) == null ? NONE : SYNCING;
        }
        return local.getVersion() >= fileInfo.getVersion() ? SYNC_OK : SYNCING;
    }
}
