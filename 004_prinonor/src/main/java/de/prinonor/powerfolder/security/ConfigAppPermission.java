package de.prinonor.powerfolder.security;

/**
 * The holder may use the configuration app.
 */
public final class ConfigAppPermission implements Permission {
    private static final long serialVersionUID = 1L;

    public static final ConfigAppPermission INSTANCE = new ConfigAppPermission();

    private ConfigAppPermission() {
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
        return obj instanceof ConfigAppPermission;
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
