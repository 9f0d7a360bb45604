package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * The holder may administer (invite to, change permissions of) a folder.
 */
public class FolderAdminPermission extends FolderPermission {
    private static final long serialVersionUID = 1L;

    public FolderAdminPermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.ADMIN;
    }
}
