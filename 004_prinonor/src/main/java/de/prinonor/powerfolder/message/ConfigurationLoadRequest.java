package de.prinonor.powerfolder.message;

/**
 * Asks the receiving node to load configuration: either the configuration file at a URL, or a
 * single key with its value.
 */
public class ConfigurationLoadRequest extends Message {

    private static final long serialVersionUID = 100L;

    private final String configURL;
    private final String key;
    private final String value;
    /**
     * Whether values already set on the receiver are replaced; null leaves it to the receiver.
     */
    private final Boolean replaceExisting;
    /**
     * Whether the receiver restarts to apply the loaded configuration.
     */
    private final boolean restartRequired;

    /**
     * Loads the configuration file at the given URL.
     */
    public ConfigurationLoadRequest(String configURL, Boolean replaceExisting,
        boolean restartRequired)
    {
        this(configURL, null, null, replaceExisting, restartRequired);
    }

    /**
     * Sets the given key to the given value.
     */
    public ConfigurationLoadRequest(String key, String value,
        Boolean replaceExisting, boolean restartRequired)
    {
        this(null, key, value, replaceExisting, restartRequired);
    }

    private ConfigurationLoadRequest(String configURL, String key,
        String value, Boolean replaceExisting, boolean restartRequired)
    {
        this.configURL = configURL;
        this.key = key;
        this.value = value;
        this.replaceExisting = replaceExisting;
        this.restartRequired = restartRequired;
    }

    @Override
    public String toString() {
        return "ConfigurationLoadRequest "
            + (configURL != null ? "url=" + configURL : key + "=" + value)
            + ", replaceExisting=" + replaceExisting + ", restartRequired="
            + restartRequired;
    }
}
