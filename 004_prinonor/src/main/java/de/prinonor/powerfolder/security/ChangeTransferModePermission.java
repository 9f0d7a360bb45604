package de.prinonor.powerfolder.security;

/**
 * The holder may change the transfer mode of folders.
 */
public final class ChangeTransferModePermission extends SingletonPermission {
    private static final long serialVersionUID = 1L;

    public static final ChangeTransferModePermission INSTANCE = new ChangeTransferModePermission();

    private ChangeTransferModePermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
