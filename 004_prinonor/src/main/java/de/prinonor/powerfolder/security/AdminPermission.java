package de.prinonor.powerfolder.security;

import java.util.function.BiPredicate;

/**
 * The holder administers the server: this implies every permission but those on folders. Which
 * folder permissions it implies is decided by {@link #ADMIN_PERMISSION_FOLDER_IMPLICATION},
 * which the running server sets; without it, none.
 */
public final class AdminPermission extends SingletonPermission {
    private static final long serialVersionUID = 1L;

    public static final AdminPermission INSTANCE = new AdminPermission();

    /**
     * Decides whether the admin permission implies a folder permission. Set by the server.
     */
    public static volatile BiPredicate<AdminPermission, FolderPermission> ADMIN_PERMISSION_FOLDER_IMPLICATION;

    private AdminPermission() {
    }

    @Override
    public boolean implies(Permission permission) {
        if (permission instanceof FolderPermission) {
            BiPredicate<AdminPermission, FolderPermission> implication = ADMIN_PERMISSION_FOLDER_IMPLICATION;
            return implication != null && implication.test(this, (FolderPermission) permission);
        }
        return permission != null;
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
