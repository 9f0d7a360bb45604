/*
 * The one system settings permission; readResolve replaces any deserialized copy with the shared
 * INSTANCE.
 */
package de.prinonor.powerfolder.security;

/**
 * The holder may change the system settings.
 */
public final class SystemSettingsPermission extends SingletonPermission {
    private static final long serialVersionUID = 1L;

    public static final SystemSettingsPermission INSTANCE = new SystemSettingsPermission();

    private SystemSettingsPermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
