/*
 * Permission to use the configuration app; readResolve maps any deserialized copy back to
 * INSTANCE, keeping one shared object.
 */
package de.prinonor.powerfolder.security;

/**
 * The holder may use the configuration app.
 */
public final class ConfigAppPermission extends SingletonPermission {
    private static final long serialVersionUID = 1L;

    public static final ConfigAppPermission INSTANCE = new ConfigAppPermission();

    private ConfigAppPermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
