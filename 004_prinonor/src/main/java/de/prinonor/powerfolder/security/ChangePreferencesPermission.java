package de.prinonor.powerfolder.security;

/**
 * The holder may change the preferences of the client.
 */
public final class ChangePreferencesPermission extends SingletonPermission {
    private static final long serialVersionUID = 1L;

    public static final ChangePreferencesPermission INSTANCE = new ChangePreferencesPermission();

    private ChangePreferencesPermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
