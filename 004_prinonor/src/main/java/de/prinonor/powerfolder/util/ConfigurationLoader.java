package de.prinonor.powerfolder.util;

import java.util.Objects;
import java.util.Properties;

import de.prinonor.powerfolder.Controller;

/**
 * Takes settings of another configuration (e.g. the one shared by the servers of a cluster) into
 * the controller's configuration.
 */
public final class ConfigurationLoader {

    /** A key "&lt;key&gt;.overwrite" = false keeps the local value of the key. */
    private static final String OVERWRITE_SUFFIX = ".overwrite";

    private ConfigurationLoader() {
    }

    /**
     * Copies each value of the properties that differs from the configuration's, unless the
     * properties mark it as not to overwrite an existing local value.
     *
     * @return the number of values changed.
     */
    public static int merge(Properties properties, Controller controller) {
        Properties config = controller.getConfig();
        int changed = 0;
        for (String key : properties.stringPropertyNames()) {
            if (key.endsWith(OVERWRITE_SUFFIX)) {
                continue;
            }
            String value = properties.getProperty(key);
            boolean overwrite = !"false".equalsIgnoreCase(properties.getProperty(key + OVERWRITE_SUFFIX));
            if (config.containsKey(key) && !overwrite) {
                continue;
            }
            if (!Objects.equals(config.getProperty(key), value)) {
                config.setProperty(key, value);
                changed++;
            }
        }
        return changed;
    }
}
