/*
 * Defines the settings of the licensed features the same way ConfigurationEntry does. Each
 * constant pairs a properties key with a string default and a restart flag, and reading and
 * writing come from ConfigurationSetting. The int and boolean constructors convert their defaults
 * with String.valueOf and delegate to the three-argument constructor, the only one that stores
 * fields. A separate static map serves getEnum.
 */
package de.prinonor.powerfolder;


import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import de.prinonor.powerfolder.util.Reject;

/**
 * The settings of the licensed features. Each entry reads its value from the configuration (the properties that
 * {@link Controller#getConfig()} holds and {@link Controller#saveConfig()} writes to the
 * configuration file); a key that is not set gives the entry's default.
 */
public enum ConfigurationProEntry implements ConfigurationSetting {

    LICENSE_CHECK_ENABLED("license.check.enabled", true),
    LICENSE_SERVICE_USERNAME("license.service.username"),
    LICENSE_SERVICE_PASSWORD_OBF("license.service.passwordobf"),
    /**
     * Stored as "0", so getValueInt returns 0 until the key is set.
     */
    LICENSE_LIMIT_USER("license.limit.user", 0),
    LICENSE_AUTO_SWITCH("license.auto_switch", true),
    LICENSE_REQUIRES_SERVER("license.requires_server", false),
    LICENSE_SHUTDOWN_IF_MISSING("license.shutdown_if_missing", false),
    /**
     * An empty default, so getValue gives "" rather than null when the key is absent.
     */
    ENCRYPTION_POLICY_INET("encryption.policy.inet", ""),
    CONFLICT_NOTIFIER_TYPE("conflict.notifier.type"),
    CONFLICT_NOTIFIER_EXTENSION("conflict.notifier.extension"),
    MONITOR_FOLDER_ID("monitor.folder.id"),
    MONITOR_TRANSFER_USE_CSV("monitor.transfer.use_csv", false),
    MONITOR_TRANSFER_USE_SQL("monitor.transfer.use_sql", false),
    /**
     * In Java date patterns, single quotes enclose literal text, which leaves yyyy-MM-dd as the
     * only date fields here.
     */
    MONITOR_TRANSFER_LOG_DOWNLOADS_LOGFILE_PATTERN("monitor.transfer.log.downloads.pattern", "'downloads-'yyyy-MM-dd'.csv'"),
    MONITOR_TRANSFER_LOG_UPLOADS_LOGFILE_PATTERN("monitor.transfer.log.uploads.pattern", "'uploads-'yyyy-MM-dd'.csv'");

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
        // No constant here has a body, so getDefaultValue() returns the still-null field and an
        // entry built without a default keeps null.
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

    @Override
    public String getConfigKey() {
        return configKey;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    /**
     * Built after all constants exist; a repeated key would make toMap throw during class
     * initialization. This map is separate from ConfigurationEntry's, so each getEnum finds only
     * its own keys.
     */
    private static final Map<String, ConfigurationProEntry> BY_KEY = Arrays.stream(values())
        .collect(Collectors.toMap(ConfigurationProEntry::getConfigKey, Function.identity()));

    /**
     * @return the entry of the config key, or null.
     */
    public static ConfigurationProEntry getEnum(String configKey) {
        return BY_KEY.get(configKey);
    }
}
