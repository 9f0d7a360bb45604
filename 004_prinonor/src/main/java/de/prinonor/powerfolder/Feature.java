package de.prinonor.powerfolder;

/**
 * Features that can be switched on and off at run time, each with its default. A feature can
 * also be set at start with the system property "feature.&lt;name&gt;" (true or false).
 */
public enum Feature {

    /** Functions for internal use only: off unless switched on. */
    INTERNAL_USE(false),
    /** New registrations are not activated at once. */
    REGISTER_DONT_ACTIVATE_ACCOUNTS(false),
    /** Servers of one cluster connect to each other. */
    CLUSTER_NODES_CONNECT(true),
    /** The configuration applies to all users of the system. */
    CONFIGURATION_ALL_USERS(false),
    /** Files keep their owner on NTFS. */
    NTFS_PRESERVE_FILE_OWNER(false);

    private volatile boolean enabled;

    Feature(boolean defaultEnabled) {
        String property = System.getProperty("feature." + name());
        this.enabled = property != null ? Boolean.parseBoolean(property) : defaultEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }
}
