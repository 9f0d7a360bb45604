package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * The holder may read the files of a folder.
 */
public class FolderReadPermission extends FolderPermission {
    private static final long serialVersionUID = 1L;

    public FolderReadPermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.READ;
    }
}
