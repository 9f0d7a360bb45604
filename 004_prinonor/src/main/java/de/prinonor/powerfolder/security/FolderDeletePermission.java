package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * The holder may remove a folder from his folders. Any access to the folder implies it; whether
 * the folder itself is deleted is checked later.
 */
public class FolderDeletePermission extends FolderPermission {
    private static final long serialVersionUID = 1L;

    public FolderDeletePermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.READ;
    }
}
