package de.prinonor.powerfolder.security;

/**
 * The holder may change the transfer mode of folders.
 */
public final class ChangeTransferModePermission implements Permission {
    private static final long serialVersionUID = 1L;

    public static final ChangeTransferModePermission INSTANCE = new ChangeTransferModePermission();

    private ChangeTransferModePermission() {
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
        return obj instanceof ChangeTransferModePermission;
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
