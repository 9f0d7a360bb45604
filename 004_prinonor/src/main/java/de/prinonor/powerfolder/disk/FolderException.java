/*
 * Keeps the info of the folder that failed and puts that folder's name in front of the message, so
 * the folder can be told from the message alone.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * A folder could not be found, created or changed.
 */
public class FolderException extends Exception {

    private static final long serialVersionUID = 1L;

    private final FolderInfo folderInfo;

    public FolderException(FolderInfo folderInfo, String message) {
        // The info may be null, and the message then stays as given; a folder named Docs with the
        // message "not found" gives "Docs: not found".
        super((folderInfo != null ? folderInfo.getName() + ": " : "") + message);
        this.folderInfo = folderInfo;
    }

    public FolderException(FolderInfo folderInfo, String message, Throwable cause) {
        super((folderInfo != null ? folderInfo.getName() + ": " : "") + message, cause);
        this.folderInfo = folderInfo;
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }
}
