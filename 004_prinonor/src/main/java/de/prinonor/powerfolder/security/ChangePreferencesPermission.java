package de.prinonor.powerfolder.security;

/**
 * The holder may change the preferences of the client.
 */
public final class ChangePreferencesPermission implements Permission {
    private static final long serialVersionUID = 1L;

    public static final ChangePreferencesPermission INSTANCE = new ChangePreferencesPermission();

    private ChangePreferencesPermission() {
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
        return obj instanceof ChangePreferencesPermission;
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
