/*
 * Describes each inline viewer back end as an enum constant that holds the file extensions it can
 * show and the configuration entries it accepts, each entry with a default. Settings are read from
 * and written to the controller's Properties under keys built from a shared prefix, the
 * lower-cased constant name and the entry's key part. A stored value always takes precedence over
 * the default. isUsed and handlesExtension treat the EXTENSIONS setting as a regular expression
 * matched against whole extensions, and getSupportedDocTypeMap inverts the extension lists to
 * group providers by document type.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.WOPIUtils;
import de.prinonor.powerfolder.util.collection.CompositeCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public enum InlineViewProvider {

    /**
     * The EXTENSIONS default narrows which supported extensions are switched on, and the session
     * timeout default is 24*60*60 = 86400 seconds.
     */
    ONLYOFFICE(
            // Supported extensions
            OnlyOfficeUtils.getSupportedExtensions(),

            // Configuration entries with default values
            configuration(
                    new ConfigEntry(ConfigEntryType.URL, "https://office.example", true),
                    new ConfigEntry(ConfigEntryType.URL_FREE, "", true),
                    new ConfigEntry(ConfigEntryType.SESSION_TIMEOUT_SECONDS, String.valueOf(24*60*60), true),
                    new ConfigEntry(ConfigEntryType.EXTENSIONS, "odt|ods|odp|docx|epub|rtf|xps|xlsx|csv|pptx|txt", true)
            )

    ),

    /**
     * The EXTENSIONS default switches on every supported extension by joining them with | into one
     * alternation pattern.
     */
    WOPI(
            // Supported extensions
            WOPIUtils.getSupportedExtensions(),

            // Configuration entries with default values
            configuration(
                    new ConfigEntry(ConfigEntryType.URL, "", true),
                    new ConfigEntry(ConfigEntryType.SESSION_TIMEOUT_SECONDS, String.valueOf(24*60*60), true),
                    new ConfigEntry(ConfigEntryType.EXTENSIONS, WOPIUtils.getSupportedExtensions().stream().collect(Collectors.joining("|")), true)
            )

    ),

    BROWSER(
            // Supported extensions
            extensions("txt", "pdf"),

            // Configuration entries with default values
            configuration(
                    new ConfigEntry(ConfigEntryType.EXTENSIONS, "txt|pdf", true)
            )

    ),

    GALLERY(
            // Supported extensions
            DocumentType.IMAGE.getExtensions(),

            // Configuration entries with default values
            configuration(
                    new ConfigEntry(ConfigEntryType.EXTENSIONS, DocumentType.IMAGE.toRegExp(), true)
            )

    ),

    /**
     * The extensions are the video and audio lists combined through CompositeCollection, and the
     * default pattern joins both types' patterns with |, so an extension of either type can match.
     */
    PLAYER(
            // Supported extensions
            new CompositeCollection<>(DocumentType.VIDEO.getExtensions(), DocumentType.AUDIO.getExtensions()),

            // Configuration entries with default values
            configuration(
                    new ConfigEntry(ConfigEntryType.EXTENSIONS, DocumentType.VIDEO.toRegExp() + "|" + DocumentType.AUDIO.toRegExp(), true)
            )

    ),

    /**
     * No EXTENSIONS default is declared here, so the entry that configuration() appends with a
     * null default applies, and getConfigValue returns null for it until a value is stored.
     */
    MS_OFFICE(
            // Supported extensions
            extensions("doc", "docx", "xls", "xlsx", "ppt", "pptx"),

            // Configuration entries with default values
            configuration(
                    new ConfigEntry(ConfigEntryType.URL, "https://view.officeapps.live.com/op/embed.aspx?src=%URL%", true)
            )

    ),

    GOOGLE_DOCS(
            // Supported extensions
            extensions("docx", "xlsx", "pptx", "odt", "ods", "odp", "pages", "ai", "psd", "tif", "tiff", "eps",
                    "ps", "svg"),

            // Configuration entries with default values
            configuration(
                    new ConfigEntry(ConfigEntryType.URL, "https://docs.google.com/viewer?url=%URL%&embedded=true", true)
            )

    ),

    /**
     * With an empty extension list, neither isUsed nor handlesExtension can return true for
     * MULTIPLE or DOWNLOAD, whatever pattern is configured.
     */
    MULTIPLE(
            extensions(),
            configuration()
    ),

    DOWNLOAD(
            extensions(),
            configuration()
    );

    /**
     * Shared first segment of every configuration key built by getConfigKey.
     */
    public static final String WEB_INLINE_VIEW_CONFIG_PREFIX = "web.inline_view";

    public static final String WEB_INLINE_VIEW_BROWSER_WHITELIST = "txt|pdf|png|jpg|jpeg|gif";

    private final static Logger LOG = Logger.getLogger(ConfigurationServerEntry.class.getName());

    /**
     * Defines the different kinds of configuration entries that we support
     */
    public enum ConfigEntryType {
        /**
         * Each constant carries the last segment of its configuration key, and its declaration
         * order is also the sort order of ConfigEntry.
         */
        EXTENSIONS("extensions"),
        URL("url"),
        URL_FREE("free_url"),
        SESSION_TIMEOUT_SECONDS("session.timeout.seconds");

        private String name;

        ConfigEntryType(String name) {
            this.name = name;
        }

        public String getConfigKeyPart() {
            return name;
        }
    }

    /**
     * Represents a config entry with default value
     */
    public static class ConfigEntry implements Comparable<ConfigEntry> {
        /**
         * This is the only field compared by compareTo and matched by getConfigEntry.
         */
        private ConfigEntryType type;
        /**
         * Returned by getConfigValue when no property is stored; it can be null, as for the
         * EXTENSIONS entry appended by configuration().
         */
        private String defaultValue;
        private boolean required;

        private ConfigEntry(ConfigEntryType type, String defaultValue, boolean required) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.required = required;
        }

        public ConfigEntryType getType() {
            return type;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public boolean isRequired() {
            return required;
        }

        @Override
        public int compareTo(ConfigEntry o) {
            // Orders entries by ConfigEntryType declaration order, so EXTENSIONS sorts before URL,
            // and two entries of the same type compare as equal.
            return this.type.compareTo(o.type);
        }
    }

    private Collection<String> supportedExtensions;
    /**
     * Always ends with the extra EXTENSIONS entry added by configuration(), so every provider
     * accepts the EXTENSIONS type.
     */
    private Collection<ConfigEntry> supportedConfigEntries;

    InlineViewProvider(
            Collection<String> supportedExtensions,
            Collection<ConfigEntry> supportedConfigEntries
    ) {
        this.supportedExtensions = supportedExtensions;
        this.supportedConfigEntries = supportedConfigEntries;
    }

    public Collection<String> getSupportedExtensions() {
        return supportedExtensions;
    }

    /**
     * Joins the prefix, the lower-cased constant name and the key part, so ONLYOFFICE with
     * URL_FREE gives web.inline_view.onlyoffice.free_url.
     */
    public String getConfigKey(ConfigEntryType entryType) {
        return StringUtils.join(".",
                WEB_INLINE_VIEW_CONFIG_PREFIX,
                name().toLowerCase(),
                entryType.getConfigKeyPart()
        );
    }

    public String getConfigValue(Controller controller, ConfigEntryType type) {
        // Unsupported types throw IllegalArgumentException here, before any property is read. The
        // first entry of the type wins, so a declared EXTENSIONS default is preferred over the
        // appended null one.
        ConfigEntry entry = getConfigEntry(type);
        String configKey = getConfigKey(type);
        String configValue = controller.getConfig().getProperty(configKey);
        // A stored empty string counts as a value and also replaces the default.
        return configValue != null ? configValue : entry.defaultValue;
    }

    public boolean getConfigValueBoolean(Controller controller, ConfigEntryType type) {
        String configValue = getConfigValue(controller, type);
        // Boolean.valueOf is true only for a case-insensitive "true"; null or any other text gives
        // false.
        return Boolean.valueOf(configValue);
    }

    public int getConfigValueInt(Controller controller, ConfigEntryType type) {
        String val = getConfigValue(controller, type);
        // Reached only when neither a stored value nor a default exists.
        if (val == null) {
            return 0;
        }
        try {
            return Integer.parseInt(val.trim());
        } catch (NullPointerException | NumberFormatException e) {
            String key = getConfigKey(type);
            // Fallback for text that does not parse: a stored "1 day" logs a warning and yields
            // 30000, while " 86400 " parses to 86400 after trimming.
            int defaultVal = 30000;
            LOG.log(Level.WARNING, "Unable to parse configuration entry '" + key + "' to int. Value: " + val, e);
            return defaultVal;
        }
    }

    public void setConfigValue(Controller controller, ConfigEntryType type, String value) {
        // Fails for entry types not supported by this provider
        getConfigEntry(type);
        Properties config = controller.getConfig();
        String configKey = getConfigKey(type);
        // Blank input is stored as an empty string rather than removed, so it overrides the
        // default; an empty EXTENSIONS value, for instance, makes isUsed return false.
        if (StringUtils.isNotBlank(value)) {
            config.setProperty(configKey, value);
        } else {
            config.setProperty(configKey, "");
        }
    }

    public void removeConfigValue(Controller controller, ConfigEntryType type) {
        // Fails for entry types not supported by this provider
        getConfigEntry(type);
        // Once the key is gone, getConfigValue falls back to the entry's default again.
        controller.getConfig().remove(getConfigKey(type));
    }

    /**
     * @param controller
     * @return entire map of all config entries as string values,
     * currently from property file, else default value
     */
    public static Map<String, Map<String, String>> getConfigMap(Controller controller) {
        // Keyed by constant name, then by entry key part, as in resultMap.get("WOPI").get("url");
        // both levels are wrapped unmodifiable.
        Map<String, Map<String, String>> resultMap = new HashMap<>();
        for (InlineViewProvider provider : InlineViewProvider.values()) {
            Map<String, String> providerMap = new HashMap<>();
            for (ConfigEntry entry : provider.supportedConfigEntries) {
                // Providers that declare EXTENSIONS list it twice; both puts use the same key and
                // the same value from getConfigValue, so the map keeps one entry.
                providerMap.put(entry.type.name, provider.getConfigValue(controller, entry.type));
            }
            resultMap.put(provider.name(), Collections.unmodifiableMap(providerMap));
        }

        return Collections.unmodifiableMap(resultMap);
    }

    public Collection<ConfigEntryType> getConfigEntries() {
        List<ConfigEntryType> resultList = new ArrayList<>();
        for (ConfigEntry entry : supportedConfigEntries) {
            // Types follow entry order and keep duplicates, so EXTENSIONS can appear twice.
            resultList.add(entry.type);
        }
        return resultList;
    }

    public Collection<ConfigEntryType> getRequiredEntries() {
        List<ConfigEntryType> resultList = new ArrayList<>();
        for (ConfigEntry entry : supportedConfigEntries) {
            // The EXTENSIONS entry appended by configuration() is not required, so providers that
            // declare no EXTENSIONS entry of their own leave it out of this list.
            if (entry.required) {
                resultList.add(entry.type);
            }
        }
        return resultList;
    }

    /**
     * @param controller
     * @return true if inline viewer is configured for this provider
     */
    public boolean isUsed(Controller controller) {
        String configuredExtensions = getConfigValue(controller, ConfigEntryType.EXTENSIONS);
        if (StringUtils.isBlank(configuredExtensions)) {
            return false;
        }

        for (String ext : supportedExtensions) {
            // String.matches needs the whole extension to match, so the pattern txt|pdf accepts
            // pdf but not pdfx; one hit among the supported extensions is enough.
            if (ext.matches(configuredExtensions)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param extension
     * @param controller
     * @return whether given extension is enabled and handled by this provider or not
     */
    public boolean handlesExtension(String extension, Controller controller) {
        String configuredExtensions = getConfigValue(controller, ConfigEntryType.EXTENSIONS);
        if (StringUtils.isBlank(configuredExtensions)) {
            return false;
        }

        // Lower-casing before both checks makes PDF and pdf equal; a null extension throws here.
        extension = extension.toLowerCase();

        // Only extensions supported by this provider and matching the configured pattern are handled
        return supportedExtensions.contains(extension) && extension.matches(configuredExtensions);
    }

    /**
     * @return map from document type to the providers supporting any of its extensions
     */
    public static Map<DocumentType, List<InlineViewProvider>> getSupportedDocTypeMap() {
        // Every DocumentType gets an entry, with an empty list when no provider supports any of
        // its extensions; configured patterns are not consulted.
        Map<DocumentType, List<InlineViewProvider>> map = new HashMap<>();

        for (DocumentType docType : DocumentType.values()) {
            List<InlineViewProvider> providers = new ArrayList<>();

            for (String ext : docType.getExtensions()) {
                for (InlineViewProvider provider : InlineViewProvider.values()) {
                    // The contains check adds a provider only once even when it supports several
                    // of the type's extensions, in order of first match.
                    if (!providers.contains(provider) && provider.supportedExtensions.contains(ext)) {
                        providers.add(provider);
                    }
                }
            }
            map.put(docType, providers);
        }

        return map;
    }

    private static Collection<String> extensions(String... extensions) {
        // Called with no arguments, it yields an empty unmodifiable collection.
        return Collections.unmodifiableCollection(Arrays.asList(extensions));
    }

    private static Collection<ConfigEntry> configuration(ConfigEntry... configEntries) {
        // The array grows by one slot, so the caller's entries are kept and the last slot takes an
        // EXTENSIONS entry with a null default that is not required; getConfigEntry stops at the
        // first match, so it only counts for providers without their own EXTENSIONS entry.
        configEntries = Arrays.copyOf(configEntries, configEntries.length+1);

        configEntries[configEntries.length-1] = new ConfigEntry(ConfigEntryType.EXTENSIONS, null, false);

        return Collections.unmodifiableCollection(Arrays.asList(configEntries));
    }

    private ConfigEntry getConfigEntry(ConfigEntryType type) {
        for (ConfigEntry entry : supportedConfigEntries) {
            if (entry.type.equals(type)) {
                return entry;
            }
        }
        // Asking BROWSER for URL ends here; setConfigValue and removeConfigValue call
        // getConfigEntry only to get this check.
        throw new IllegalArgumentException(getClass() + "." + name() + " does not support configuration entry " + type);
    }
}
