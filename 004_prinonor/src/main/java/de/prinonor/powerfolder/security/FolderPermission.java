/*
 * Models access to one folder at one AccessMode, with static factories that build the subclass for
 * a mode. implies compares folder id and mode, while equals and getId also use the class, so a
 * read and a delete permission on one folder imply each other yet stay unequal.
 */
package de.prinonor.powerfolder.security;

import java.util.Objects;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Access to one folder at one {@link AccessMode}. A higher mode implies the lower ones on the
 * same folder: owner, admin, read/write, read.
 */
public abstract class FolderPermission implements Permission {
    private static final long serialVersionUID = 1L;

    protected final FolderInfo folder;

    protected FolderPermission(FolderInfo folder) {
        // Null is rejected here, so getId, implies and equals read folder.id without a check.
        this.folder = Objects.requireNonNull(folder, "Folder is null");
    }

    public static FolderReadPermission read(FolderInfo folder) {
        return new FolderReadPermission(folder);
    }

    public static FolderReadWritePermission readWrite(FolderInfo folder) {
        return new FolderReadWritePermission(folder);
    }

    public static FolderAdminPermission admin(FolderInfo folder) {
        return new FolderAdminPermission(folder);
    }

    public static FolderOwnerPermission owner(FolderInfo folder) {
        return new FolderOwnerPermission(folder);
    }

    /**
     * @return the permission to remove the folder from one's own folders
     */
    public static FolderDeletePermission delete(FolderInfo folder) {
        return new FolderDeletePermission(folder);
    }

    /**
     * @return the permission of that mode on the folder, null for {@link AccessMode#NO_ACCESS}
     */
    public static FolderPermission get(FolderInfo folder, AccessMode mode) {
        // Switching on a null mode throws NullPointerException; NO_ACCESS and any mode without a
        // case return null.
        switch (mode) {
            case READ :
                return read(folder);
            case READ_WRITE :
                return readWrite(folder);
            case ADMIN :
                return admin(folder);
            case OWNER :
                return owner(folder);
            default :
                return null;
        }
    }

    public FolderInfo getFolder() {
        return folder;
    }

    public abstract AccessMode getMode();

    @Override
    public String getId() {
        // For folder id "f1" and an owner permission this gives "f1_FolderOwnerPermission".
        return folder.id + "_" + getClass().getSimpleName();
    }

    @Override
    public boolean implies(Permission permission) {
        if (!(permission instanceof FolderPermission)) {
            return false;
        }
        FolderPermission other = (FolderPermission) permission;
        // Enum compareTo follows the declaration order of AccessMode, so this holds only while
        // modes are declared from lowest to highest.
        return folder.id.equals(other.folder.id) && getMode().compareTo(other.getMode()) >= 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Exact class match is required, so permissions of different subclasses never compare
        // equal, even with equal modes.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return folder.id.equals(((FolderPermission) obj).folder.id);
    }

    @Override
    public int hashCode() {
        // The id joins folder id and class name, the same two things equals compares, so equal
        // objects hash alike.
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getMode() + " on " + folder;
    }
}
