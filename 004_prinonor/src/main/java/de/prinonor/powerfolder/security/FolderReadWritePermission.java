package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * The holder may read and change the files of a folder.
 */
public class FolderReadWritePermission extends FolderPermission {
    private static final long serialVersionUID = 1L;

    public FolderReadWritePermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.READ_WRITE;
    }
}
