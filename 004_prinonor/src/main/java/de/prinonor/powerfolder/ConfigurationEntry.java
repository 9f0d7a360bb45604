/*
 * Defines the program's settings as enum constants. Each one pairs a properties key with a default
 * string and a flag saying whether a change needs a restart. Reading, writing and parsing are
 * inherited from ConfigurationSetting's default methods. All defaults are kept as strings: the int
 * and boolean constructors convert them with String.valueOf and delegate to the three-argument
 * constructor, the only one that stores fields. A static map built from values() after all
 * constants exist lets getEnum turn a raw key back into its constant.
 */
package de.prinonor.powerfolder;

import java.nio.file.Path;

import de.prinonor.powerfolder.disk.SyncProfile;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import de.prinonor.powerfolder.util.Reject;

/**
 * The settings of the program. Each entry reads its value from the configuration (the properties that
 * {@link Controller#getConfig()} holds and {@link Controller#saveConfig()} writes to the
 * configuration file); a key that is not set gives the entry's default.
 */
public enum ConfigurationEntry implements ConfigurationSetting {

    /**
     * An entry without a default has a null default, so getValue returns null while the key is
     * absent from the configuration.
     */
    NICK("nick"),
    NODE_ID("nodeid"),
    /**
     * The restart flag is only carried here; isRestartRequired reports it, and nothing in this
     * enum acts on it.
     */
    NETWORK_ID("networkid", "X", true),
    HOSTNAME("hostname"),
    /**
     * The cast selects the String constructor with an explicit null default, so this entry has no
     * default but is still flagged for restart.
     */
    NET_BIND_ADDRESS("net.bindaddress", (String) null, true),
    /**
     * String.valueOf stores the default as the string "7171", which getValueInt parses back to
     * 7171.
     */
    NET_PORT("port", 7171, true),
    NET_PORT_D2D("net.port.d2d", 7172, true),
    NET_PORT_RCON("net.port.rcon", 7173, true),
    NET_VERSION_MINIMUM("net.version.minimum"),
    UPLOAD_LIMIT_WAN("uploadlimit", 0),
    DOWNLOAD_LIMIT_WAN("downloadlimit", 0),
    UPLOAD_LIMIT_LAN("lanuploadlimit", 0),
    DOWNLOAD_LIMIT_LAN("landownloadlimit", 0),
    HTTP_PROXY_HOST("http.proxy.host"),
    HTTP_PROXY_PORT("http.proxy.port", 8080),
    HTTP_PROXY_USERNAME("http.proxy.username"),
    HTTP_PROXY_PASSWORD("http.proxy.password"),
    /**
     * An empty default differs from a null one: getValue gives "" for an absent key, and
     * getValueArray turns that into an empty array.
     */
    PLUGINS("plugins", ""),
    PLUGINS_DISABLED("plugins.disabled", ""),
    CONFIG_URL("config.url"),
    CONFIG_OVERWRITE_VALUES("config.overwrite", false),
    CONFIG_DROP_FOLDER_SETTINGS("config.drop.folder.settings", false),
    CONFIG_ORGANIZATION("config.organization"),
    CONFIG_LDAP_GROUP("config.ldap.group"),
    CONFIG_ASSIGN_IP_LIST("config.assign.iplist"),
    DIST_BINARY_NAME("dist.binaryname"),
    /**
     * The constant body overrides getDefaultValue, and the constructor's fallback call already
     * runs this override, so the field holds the same path, e.g. /home/a/Folders when user.home is
     * /home/a. Callers of getDefaultValue get a new computation on each call.
     */
    FOLDER_BASEDIR("folderbase") {
        @Override
        public String getDefaultValue() {
            return Path.of(System.getProperty("user.home"), "Folders").toString();
        }
    },
    FOLDER_BASEDIR_DELETED_DIR("folderbase.deleted", "deleted"),
    FOLDER_CREATE_USE_EXISTING("folder.create.use_existing", true),
    FOLDER_CREATE_AVOID_DUPES("folder.create.avoid_dupes", false),
    FOLDER_MAP_USER_DIRECTORIES("folder.map.user_directories", false),
    FOLDER_AGREE_INVITATION_ENABLED("folder.agree.invitation", true),
    FOLDER_SHARE_SUBFOLDER_ENABLED("folder.share.subfolder", false),
    FOLDER_OWNERSHIP_CHANGEABLE("folder.ownership.changeable", true),
    FOLDER_COPY_AFTER_TRANSFER("folder.copy_after_transfer", false),
    FOLDER_SYNC_WARN_SECONDS("folder.sync.warn.seconds", 0),
    FOLDER_WATCHER_ENABLED("folder.watcher.enabled", true),
    FOLDER_WATCHER_DELAY("folder.watcher.delay", 1),
    LOOK_FOR_FOLDER_CANDIDATES("look_for_folder_candidates", true),
    AUTO_SETUP_ACCOUNT_FOLDERS("auto.setup.account_folders", true),
    /**
     * Stored as "5"; getValueInt falls back to it when the configured value is blank or not a
     * number.
     */
    DEFAULT_ARCHIVE_VERSIONS("default.archive.versions", 5),
    DEFAULT_ARCHIVE_CLEANUP_DAYS("default.archive.cleanup.days", 0),
    /**
     * The default is SyncProfile's field list, computed when this constant is created and again on
     * every getDefaultValue call.
     */
    DEFAULT_TRANSFER_MODE("default.transfer.mode") {
        @Override
        public String getDefaultValue() {
            return SyncProfile.AUTOMATIC_SYNCHRONIZATION.getFieldList();
        }
    },
    TRANSFERS_MAX_FILE_CHUNK_SIZE("transfers.max.file.chunk.size", 32768),
    CONFLICT_DETECTION("conflict.detection", true),
    LOCKING_CHANGES_FILE_PERMISSIONS("locking.changes.file.permissions", false),
    ENCRYPTED_STORAGE("encrypted.storage", false),
    ENCRYPTED_STORAGE_DEFAULT("encrypted.storage.default", false),
    ENCRYPTED_STORAGE_PASSPHRASE("encrypted.storage.passphrase"),
    SECURITY_PERMISSIONS_STRICT("security.permissions.strict", false),
    SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN("security.permissions.show_folder_admin", true),
    SERVER_NAME("server.name"),
    SERVER_HOST("server.host"),
    SERVER_NODEID("server.nodeid"),
    /**
     * Unlike the provider URLs below, which default to null, these two point at a local web server
     * until they are configured.
     */
    SERVER_WEB_URL("server.web.url", "http://localhost:8080"),
    SERVER_HTTP_TUNNEL_RPC_URL("server.http.tunnel.rpc.url", "http://localhost:8080/rpc"),
    SERVER_CONNECTION_URLS("server.connection.urls"),
    SERVER_CONNECT_NO_PASSWORD_ALLOWED("server.connect.no_password_allowed", false),
    SERVER_CONNECT_REMEMBER_PASSWORD_ALLOWED("server.connect.remember_password_allowed", true),
    SERVER_DISCONNECT_SYNC_ANYWAYS("server.disconnect.sync_anyways", false),
    SERVER_SYNC_MANDATORY("server.sync.mandatory", false),
    /**
     * A string default, not a boolean: getValueBoolean would give false for "both", so only
     * getValue yields its real value.
     */
    SERVER_USERNAME_IS_EMAIL("server.username.is_email", "both"),
    SERVER_REGISTER_ENABLED("server.register.enabled", true),
    SERVER_RECOVER_PASSWORD_ENABLED("server.recover_password.enabled", true),
    SERVER_INVITE_ENABLED("server.invite.enabled", true),
    SERVER_INVITE_NEW_USERS_ENABLED("server.invite.new_users.enabled", true),
    SERVER_INVITE_VALIDATE_EMAIL_ENABLED("server.invite.validate_email.enabled", false),
    SERVER_FEDERATION_ENABLED("server.federation.enabled", false),
    SERVER_FEDERATED_LOGIN("server.federation.login", false),
    SERVER_FEDERATED_SHARING("server.federation.sharing", false),
    SERVER_FEDERATED_MERGE("server.federation.merge", false),
    SERVER_FEDERATED_MERGE_ALWAYS("server.federation.merge.always", false),
    SERVER_FEDERATED_MERGE_AT_NIGHT("server.federation.merge.at_night", false),
    SERVER_IDP_DISCO_FEED_URL("server.idp.disco_feed.url"),
    SERVER_IDP_EXTERNAL_NAMES("server.idp.external.names"),
    SERVER_IDP_LAST_CONNECTED("server.idp.last_connected"),
    KERBEROS_SSO_ENABLED("kerberos.sso.enabled", false),
    KERBEROS_SSO_REALM("kerberos.sso.realm"),
    KERBEROS_SSO_KDC("kerberos.sso.kdc"),
    KERBEROS_SSO_SERVICE_NAME("kerberos.sso.service_name"),
    PROVIDER_URL("provider.url.main"),
    PROVIDER_ABOUT_URL("provider.url.about"),
    PROVIDER_BUY_URL("provider.url.buy"),
    PROVIDER_CONTACT_URL("provider.url.contact"),
    PROVIDER_QUICKSTART_URL("provider.url.quickstart"),
    PROVIDER_SUPPORT_URL("provider.url.support"),
    PROVIDER_SUPPORT_URL_SHOW_IN_MENU("provider.url.support.show_in_menu", true),
    PROVIDER_SUPPORT_FILE_TICKET_URL("provider.url.ticket"),
    PROVIDER_WIKI_URL("provider.url.wiki"),
    PROVIDER_ACCESSIBILITY_URL("provider.url.accessibility"),
    PROVIDER_ACCESSIBILITY_REPORT_PROBLEM_URL("provider.url.accessibility.report_problem"),
    PROVIDER_COOKIES_POLICY_URL("provider.url.cookies_policy"),
    UPDATE_VERSION_URL("update.version.url"),
    UPDATE_WINDOWS_EXE_URL("update.windows_exe.url"),
    UPDATE_DOWNLOADLINK_INFO_URL("update.downloadlink_info.url"),
    UPDATE_FORCE("update.force", false),
    /**
     * Log levels are stored as level names; the syslog level and the syslog host below have no
     * default.
     */
    LOG_LEVEL_CONSOLE("log.console.level", "WARNING", true),
    LOG_LEVEL_FILE("log.file.level", "INFO", true),
    LOG_LEVEL_SYSLOG("log.syslog.level", (String) null, true),
    /**
     * Uses the boolean constructor with restart flag, so the stored default is "true" and the
     * entry is marked for restart.
     */
    LOG_FILE_ROTATE("log.file.rotate", true, true),
    LOG_FILE_DELETE_DAYS("log.file.delete.days", 10, true),
    LOG_ACTIVE_THREADS("log.active_threads", false, true),
    LOG_SYSLOG_HOST("log.syslog.host", (String) null, true),
    LOG_SYSLOG_PORT("log.syslog.port", 514, true),
    LOG_SYSLOG_CONNECTION("log.syslog.connection", "udp", true),
    EVENT_API_URL_UPLOADED_FILE_WEB("event.api.url.uploaded_file_web"),
    EVENT_API_URL_DOWNLOADED_FILE_WEB("event.api.url.downloaded_file_web"),
    EVENT_API_URL_DOWNLOADED_FILE_LINK("event.api.url.downloaded_file_link"),
    WEB_LOGIN_ALLOWED("web.login.allowed", true),
    WEB_DAV_ENABLED("web.dav.enabled", true),
    WEB_INLINE_VIEW_EXTENSIONS("web.inline_view.extensions"),
    WEB_CLIENT_PORT("web.client.port", 0),
    WDNAS_CLIENT("wdnas.client", false),
    SCU_ENABLED("scu.enabled", false),
    FILES_ENABLED("files.enabled", true),
    MEMBERS_ENABLED("members.enabled", true),
    SETTINGS_ENABLED("settings.enabled", true),
    PROBLEMS_ENABLED("problems.enabled", true),
    MY_ACCOUNT_ENABLED("myaccount.enabled", true),
    /**
     * All constants are created before the static fields that follow them are initialized, which
     * BY_KEY relies on.
     */
    SHOW_CREATE_FOLDER("show.create.folder", true);

    private final String configKey;
    /**
     * For a plain constant this is the given default or null; for a constant with a body it is
     * what its override returned during construction.
     */
    private final String defaultValue;
    private final boolean restartRequired;

    /**
     * Each constructor ends in the three-argument one; this one gives a null default and no
     * restart flag.
     */
    ConfigurationEntry(String configKey) {
        this(configKey, (String) null, false);
    }

    ConfigurationEntry(String configKey, String defaultValue) {
        this(configKey, defaultValue, false);
    }

    ConfigurationEntry(String configKey, String defaultValue, boolean restartRequired) {
        Reject.ifBlank(configKey, "Config key is blank");
        this.configKey = configKey;
        this.restartRequired = restartRequired;
        // getDefaultValue() runs here while the field is still null. A plain constant gets that
        // null back, so its default stays null; for a constant with a body the override runs and
        // supplies the value.
        this.defaultValue = defaultValue != null ? defaultValue : getDefaultValue();
    }

    /**
     * Int defaults become decimal strings, e.g. 0 becomes "0" for the bandwidth limits.
     */
    ConfigurationEntry(String configKey, int defaultValue) {
        this(configKey, String.valueOf(defaultValue), false);
    }

    ConfigurationEntry(String configKey, int defaultValue, boolean restartRequired) {
        this(configKey, String.valueOf(defaultValue), restartRequired);
    }

    /**
     * Boolean defaults become "true" or "false", which getValueBoolean compares ignoring case.
     */
    ConfigurationEntry(String configKey, boolean defaultValue) {
        this(configKey, String.valueOf(defaultValue), false);
    }

    ConfigurationEntry(String configKey, boolean defaultValue, boolean restartRequired) {
        this(configKey, String.valueOf(defaultValue), restartRequired);
    }

    @Override
    public String getConfigKey() {
        return configKey;
    }

    /**
     * Constants with a body replace this method, so for them callers read the override, not the
     * field.
     */
    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * False for each entry built through a constructor that passes restart false, which covers
     * every one- and two-argument constructor.
     */
    public boolean isRestartRequired() {
        return restartRequired;
    }

    /**
     * Declared after the constants, so values() is complete when this runs. Collectors.toMap
     * throws on a repeated key, so two constants with the same key would make the enum fail to
     * initialize.
     */
    private static final Map<String, ConfigurationEntry> BY_KEY = Arrays.stream(values())
        .collect(Collectors.toMap(ConfigurationEntry::getConfigKey, Function.identity()));

    /**
     * @return the entry of the config key, or null.
     */
    public static ConfigurationEntry getEnum(String configKey) {
        // An exact, case-sensitive match on the key; a key that belongs only to
        // ConfigurationProEntry gives null here.
        return BY_KEY.get(configKey);
    }
}
