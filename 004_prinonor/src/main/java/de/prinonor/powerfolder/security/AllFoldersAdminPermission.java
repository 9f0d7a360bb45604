package de.prinonor.powerfolder.security;

/**
 * The holder has full access to every folder: this implies every folder permission.
 */
public final class AllFoldersAdminPermission extends SingletonPermission {
    private static final long serialVersionUID = 1L;

    public static final AllFoldersAdminPermission INSTANCE = new AllFoldersAdminPermission();

    private AllFoldersAdminPermission() {
    }

    @Override
    public boolean implies(Permission permission) {
        return permission instanceof FolderPermission || equals(permission);
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
