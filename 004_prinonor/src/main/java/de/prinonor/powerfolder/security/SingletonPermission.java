package de.prinonor.powerfolder.security;

/**
 * A permission of which there is one instance: its id is its class name, it equals every instance
 * of its class and implies itself only, unless a subclass says more.
 */
public abstract class SingletonPermission implements Permission {
    private static final long serialVersionUID = 1L;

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
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
