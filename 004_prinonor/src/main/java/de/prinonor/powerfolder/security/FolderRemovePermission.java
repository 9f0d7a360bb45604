package de.prinonor.powerfolder.security;

/**
 * The holder may remove folders.
 */
public final class FolderRemovePermission implements Permission {
    private static final long serialVersionUID = 1L;

    public static final FolderRemovePermission INSTANCE = new FolderRemovePermission();

    private FolderRemovePermission() {
    }

    @Override
    public String getId() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean implies(Permission permission) {
        return equals(permission);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FolderRemovePermission;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
