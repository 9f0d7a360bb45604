package de.prinonor.powerfolder.security;

/**
 * The holder may change the system settings.
 */
public final class SystemSettingsPermission implements Permission {
    private static final long serialVersionUID = 1L;

    public static final SystemSettingsPermission INSTANCE = new SystemSettingsPermission();

    private SystemSettingsPermission() {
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
        return obj instanceof SystemSettingsPermission;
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
