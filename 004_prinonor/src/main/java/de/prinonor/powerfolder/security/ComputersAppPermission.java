package de.prinonor.powerfolder.security;

/**
 * The holder may use the computers app.
 */
public final class ComputersAppPermission implements Permission {
    private static final long serialVersionUID = 1L;

    public static final ComputersAppPermission INSTANCE = new ComputersAppPermission();

    private ComputersAppPermission() {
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
        return obj instanceof ComputersAppPermission;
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
