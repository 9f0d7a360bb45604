package de.prinonor.powerfolder.security;

/**
 * The holder has full access to every folder: this implies every folder permission.
 */
public final class AllFoldersAdminPermission implements Permission {
    private static final long serialVersionUID = 1L;

    public static final AllFoldersAdminPermission INSTANCE = new AllFoldersAdminPermission();

    private AllFoldersAdminPermission() {
    }

    @Override
    public String getId() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean implies(Permission permission) {
        return permission instanceof FolderPermission || equals(permission);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AllFoldersAdminPermission;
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
