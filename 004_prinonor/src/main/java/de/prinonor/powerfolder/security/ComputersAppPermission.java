/*
 * Permission to use the computers app; readResolve maps any deserialized copy back to INSTANCE,
 * keeping one shared object.
 */
package de.prinonor.powerfolder.security;

/**
 * The holder may use the computers app.
 */
public final class ComputersAppPermission extends SingletonPermission {
    private static final long serialVersionUID = 1L;

    public static final ComputersAppPermission INSTANCE = new ComputersAppPermission();

    private ComputersAppPermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
