package de.prinonor.powerfolder;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

/**
 * A key of the configuration with its default: reads, writes and copies its value in the properties that
 * {@link Controller#getConfig()} holds. {@link ConfigurationEntry} and {@link ConfigurationProEntry} are such keys.
 */
public interface ConfigurationSetting {

    Logger LOG = Logger.getLogger(ConfigurationSetting.class.getName());

    String getConfigKey();

    String getDefaultValue();

    default String getValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        return getValue(controller.getConfig());
    }

    /**
     * A key that is missing is replaced by the default. A key that is present but blank is
     * returned as is.
     */
    default String getValue(Properties config) {
        Reject.ifNull(config, "Config is null");
        String value = config.getProperty(getConfigKey());
        return value != null ? value : getDefaultValue();
    }

    /**
     * @return the comma separated parts of the value, trimmed; an empty array if there is none.
     */
    default String[] getValueArray(Controller controller) {
        String value = getValue(controller);
        if (StringUtils.isBlank(value)) {
            return new String[0];
        }
        String[] parts = value.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * Blank or unparsable values give the default; null if there is none.
     */
    default Integer getValueInt(Controller controller) {
        String value = getValue(controller);
        if (StringUtils.isBlank(value)) {
            value = getDefaultValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            LOG.log(Level.WARNING, "Unable to parse '" + getConfigKey() + "' into an int: " + value);
            try {
                return Integer.valueOf(getDefaultValue());
            } catch (NumberFormatException e1) {
                return 0;
            }
        }
    }

    /**
     * Blank values give the default; "true" (ignoring case) is true, anything else false.
     */
    default Boolean getValueBoolean(Controller controller) {
        String value = getValue(controller);
        if (StringUtils.isBlank(value)) {
            value = getDefaultValue();
        }
        return value == null ? null : value.trim().equalsIgnoreCase("true");
    }

    /**
     * Null removes the value.
     */
    default void setValue(Controller controller, String value) {
        Reject.ifNull(controller, "Controller is null");
        setValue(controller.getConfig(), value);
    }

    default void setValue(Controller controller, int value) {
        setValue(controller, String.valueOf(value));
    }

    default void setValue(Controller controller, boolean value) {
        setValue(controller, String.valueOf(value));
    }

    default void setValue(Properties config, String value) {
        Reject.ifNull(config, "Config is null");
        if (value != null) {
            config.setProperty(getConfigKey(), value);
        } else {
            config.remove(getConfigKey());
        }
    }

    default void removeValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        removeValue(controller.getConfig());
    }

    default void removeValue(Properties config) {
        Reject.ifNull(config, "Config is null");
        config.remove(getConfigKey());
    }

    /**
     * Sets the companion key "&lt;config key&gt;.overwrite"; null removes it.
     */
    default void setOverwrite(Properties config, Boolean overwrite) {
        if (overwrite != null) {
            config.setProperty(getConfigKey() + ".overwrite", String.valueOf(overwrite));
        } else {
            config.remove(getConfigKey() + ".overwrite");
        }
    }

    /**
     * Copies the effective value (the default too) into the target.
     */
    default void copy(Controller controller, Properties targetConfig) {
        setValue(targetConfig, getValue(controller));
    }

    /**
     * Copies the value if it differs from the default, else removes it from the target.
     */
    default void copyIfNotDefault(Controller controller, Properties targetConfig) {
        if (!Util.equals(getValue(controller), getDefaultValue())) {
            copy(controller, targetConfig);
        } else {
            removeValue(targetConfig);
        }
    }

    /**
     * True only for an explicit key in the config, even a blank one.
     */
    default boolean hasValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        return hasValue(controller.getConfig());
    }

    default boolean hasValue(Properties config) {
        return config.getProperty(getConfigKey()) != null;
    }

    default boolean hasNonBlankValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        return hasNonBlankValue(controller.getConfig());
    }

    default boolean hasNonBlankValue(Properties config) {
        return hasValue(config) && StringUtils.isNotBlank(getValue(config));
    }
}
