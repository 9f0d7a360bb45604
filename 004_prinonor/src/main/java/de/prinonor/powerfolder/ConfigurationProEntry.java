package de.prinonor.powerfolder;


import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

/**
 * The settings of the licensed features. Each entry reads its value from the configuration (the properties that
 * {@link Controller#getConfig()} holds and {@link Controller#saveConfig()} writes to the
 * configuration file); a key that is not set gives the entry's default.
 */
public enum ConfigurationProEntry {

    LICENSE_CHECK_ENABLED("license.check.enabled", true),
    LICENSE_SERVICE_USERNAME("license.service.username"),
    LICENSE_SERVICE_PASSWORD_OBF("license.service.passwordobf"),
    LICENSE_LIMIT_USER("license.limit.user", 0),
    LICENSE_AUTO_SWITCH("license.auto_switch", true),
    LICENSE_REQUIRES_SERVER("license.requires_server", false),
    LICENSE_SHUTDOWN_IF_MISSING("license.shutdown_if_missing", false),
    ENCRYPTION_POLICY_INET("encryption.policy.inet", ""),
    CONFLICT_NOTIFIER_TYPE("conflict.notifier.type"),
    CONFLICT_NOTIFIER_EXTENSION("conflict.notifier.extension"),
    MONITOR_FOLDER_ID("monitor.folder.id"),
    MONITOR_TRANSFER_USE_CSV("monitor.transfer.use_csv", false),
    MONITOR_TRANSFER_USE_SQL("monitor.transfer.use_sql", false),
    MONITOR_TRANSFER_LOG_DOWNLOADS_LOGFILE_PATTERN("monitor.transfer.log.downloads.pattern", "'downloads-'yyyy-MM-dd'.csv'"),
    MONITOR_TRANSFER_LOG_UPLOADS_LOGFILE_PATTERN("monitor.transfer.log.uploads.pattern", "'uploads-'yyyy-MM-dd'.csv'");

    private static final Logger LOG = Logger.getLogger(ConfigurationProEntry.class.getName());

    private final String configKey;
    private final String defaultValue;
    private final boolean restartRequired;

    ConfigurationProEntry(String configKey) {
        this(configKey, (String) null, false);
    }

    ConfigurationProEntry(String configKey, String defaultValue) {
        this(configKey, defaultValue, false);
    }

    ConfigurationProEntry(String configKey, String defaultValue, boolean restartRequired) {
        Reject.ifBlank(configKey, "Config key is blank");
        this.configKey = configKey;
        this.restartRequired = restartRequired;
        this.defaultValue = defaultValue != null ? defaultValue : getDefaultValue();
    }

    ConfigurationProEntry(String configKey, int defaultValue) {
        this(configKey, String.valueOf(defaultValue), false);
    }

    ConfigurationProEntry(String configKey, int defaultValue, boolean restartRequired) {
        this(configKey, String.valueOf(defaultValue), restartRequired);
    }

    ConfigurationProEntry(String configKey, boolean defaultValue) {
        this(configKey, String.valueOf(defaultValue), false);
    }

    ConfigurationProEntry(String configKey, boolean defaultValue, boolean restartRequired) {
        this(configKey, String.valueOf(defaultValue), restartRequired);
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public String getValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        return getValue(controller.getConfig());
    }

    /**
     * A key that is missing is replaced by the default. A key that is present but blank is
     * returned as is.
     */
    public String getValue(Properties config) {
        Reject.ifNull(config, "Config is null");
        String value = config.getProperty(configKey);
        return value != null ? value : getDefaultValue();
    }

    /**
     * @return the comma separated parts of the value, trimmed; an empty array if there is none.
     */
    public String[] getValueArray(Controller controller) {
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
    public Integer getValueInt(Controller controller) {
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
            LOG.log(Level.WARNING, "Unable to parse '" + configKey + "' into an int: " + value);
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
    public Boolean getValueBoolean(Controller controller) {
        String value = getValue(controller);
        if (StringUtils.isBlank(value)) {
            value = getDefaultValue();
        }
        return value == null ? null : value.trim().equalsIgnoreCase("true");
    }

    /**
     * Null removes the value.
     */
    public void setValue(Controller controller, String value) {
        Reject.ifNull(controller, "Controller is null");
        setValue(controller.getConfig(), value);
    }

    public void setValue(Controller controller, int value) {
        setValue(controller, String.valueOf(value));
    }

    public void setValue(Controller controller, boolean value) {
        setValue(controller, String.valueOf(value));
    }

    public void setValue(Properties config, String value) {
        Reject.ifNull(config, "Config is null");
        if (value != null) {
            config.setProperty(configKey, value);
        } else {
            config.remove(configKey);
        }
    }

    public void removeValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        removeValue(controller.getConfig());
    }

    public void removeValue(Properties config) {
        Reject.ifNull(config, "Config is null");
        config.remove(configKey);
    }

    /**
     * Sets the companion key "&lt;config key&gt;.overwrite"; null removes it.
     */
    public void setOverwrite(Properties config, Boolean overwrite) {
        if (overwrite != null) {
            config.setProperty(configKey + ".overwrite", String.valueOf(overwrite));
        } else {
            config.remove(configKey + ".overwrite");
        }
    }

    /**
     * Copies the effective value (the default too) into the target.
     */
    public void copy(Controller controller, Properties targetConfig) {
        setValue(targetConfig, getValue(controller));
    }

    /**
     * Copies the value if it differs from the default, else removes it from the target.
     */
    public void copyIfNotDefault(Controller controller, Properties targetConfig) {
        if (!Util.equals(getValue(controller), getDefaultValue())) {
            copy(controller, targetConfig);
        } else {
            removeValue(targetConfig);
        }
    }

    /**
     * True only for an explicit key in the config, even a blank one.
     */
    public boolean hasValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        return hasValue(controller.getConfig());
    }

    public boolean hasValue(Properties config) {
        return config.getProperty(configKey) != null;
    }

    public boolean hasNonBlankValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        return hasNonBlankValue(controller.getConfig());
    }

    public boolean hasNonBlankValue(Properties config) {
        return hasValue(config) && StringUtils.isNotBlank(getValue(config));
    }

    private static final Map<String, ConfigurationProEntry> BY_KEY = Arrays.stream(values())
        .collect(Collectors.toMap(ConfigurationProEntry::getConfigKey, Function.identity()));

    /**
     * @return the entry of the config key, or null.
     */
    public static ConfigurationProEntry getEnum(String configKey) {
        return BY_KEY.get(configKey);
    }
}
