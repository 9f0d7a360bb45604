package de.prinonor.powerfolder.security;

/**
 * The holder may create folders.
 */
public final class FolderCreatePermission implements Permission {
    private static final long serialVersionUID = 1L;

    public static final FolderCreatePermission INSTANCE = new FolderCreatePermission();

    private FolderCreatePermission() {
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
        return obj instanceof FolderCreatePermission;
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
