package de.prinonor.powerfolder.security;

import java.util.function.BiPredicate;

/**
 * The holder administers the server: this implies every permission but those on folders. Which
 * folder permissions it implies is decided by {@link #ADMIN_PERMISSION_FOLDER_IMPLICATION},
 * which the running server sets; without it, none.
 */
public final class AdminPermission implements Permission {
    private static final long serialVersionUID = 1L;

    public static final AdminPermission INSTANCE = new AdminPermission();

    /**
     * Decides whether the admin permission implies a folder permission. Set by the server.
     */
    public static volatile BiPredicate<AdminPermission, FolderPermission> ADMIN_PERMISSION_FOLDER_IMPLICATION;

    private AdminPermission() {
    }

    @Override
    public String getId() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean implies(Permission permission) {
        if (permission instanceof FolderPermission) {
            BiPredicate<AdminPermission, FolderPermission> implication = ADMIN_PERMISSION_FOLDER_IMPLICATION;
            return implication != null && implication.test(this, (FolderPermission) permission);
        }
        return permission != null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AdminPermission;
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
