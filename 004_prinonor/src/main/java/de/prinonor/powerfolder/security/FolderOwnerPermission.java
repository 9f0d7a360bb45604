/*
 * Folder permission at mode OWNER; through FolderPermission.implies it implies permissions of
 * equal or lower mode on the same folder.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * The holder may own a folder.
 */
public class FolderOwnerPermission extends FolderPermission {
    private static final long serialVersionUID = 1L;

    public FolderOwnerPermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.OWNER;
    }
}
