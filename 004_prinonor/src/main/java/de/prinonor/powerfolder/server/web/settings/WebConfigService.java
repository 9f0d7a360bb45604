/*
 * Serves the server's admin settings as JSON and writes edited settings back. Reads come at three
 * levels: a flat dump of the entry enums, a single key, or a named category split into
 * sub-objects, where choice settings are shown as "select" maps from option to boolean. A map of
 * ConfigSection handlers, held in static fields that the constructor fills, takes over keys whose
 * fetch or save needs more than one plain string. Other keys go through the entry enums or
 * ConfigEntrySaver. Each save persists the configuration and pushes it to the server folder, the
 * server plugin and the mail sender. The remaining methods run live checks (LDAP bind, SMTP login,
 * Shibboleth feed, license service, web base URL) and LDAP count and import, and report each
 * result as a status code.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.FileLinkPasswordPolicy;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.license.LicenseService;
import de.prinonor.powerfolder.server.license.LicenseServiceClient;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.CertificateManager;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.directory.FederationMetadataReader;
import de.prinonor.powerfolder.server.directory.LdapAccountImporter;
import de.prinonor.powerfolder.server.directory.LdapAclImporter;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.directory.LdapOrganizationCounter;
import de.prinonor.powerfolder.server.directory.RadiusSettings.RadiusMethod;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.server.web.configuration.AclImportSettings;
import de.prinonor.powerfolder.server.web.configuration.AuthenticationOrderSettings;
import de.prinonor.powerfolder.server.web.configuration.AutoReplicateSettings;
import de.prinonor.powerfolder.server.web.configuration.ConfigEntrySaver;
import de.prinonor.powerfolder.server.web.configuration.CredentialsSettings;
import de.prinonor.powerfolder.server.web.configuration.DeploymentMessages;
import de.prinonor.powerfolder.server.web.configuration.EncryptionSettings;
import de.prinonor.powerfolder.server.web.configuration.FolderPermissionSettings;
import de.prinonor.powerfolder.server.web.configuration.HostnameSettings;
import de.prinonor.powerfolder.server.web.configuration.LicenseSettings;
import de.prinonor.powerfolder.server.web.configuration.LdapSettings;
import de.prinonor.powerfolder.server.web.configuration.LoggingConfig;
import de.prinonor.powerfolder.server.web.configuration.MailConfig;
import de.prinonor.powerfolder.server.web.configuration.NetworkConfig;
import de.prinonor.powerfolder.server.web.configuration.OpenFilesConfig;
import de.prinonor.powerfolder.server.web.configuration.OpenFilesUrlsSettings;
import de.prinonor.powerfolder.server.web.configuration.ProxyPasswordSettings;
import de.prinonor.powerfolder.server.web.configuration.ShibbolethSettings;
import de.prinonor.powerfolder.server.web.admin.settings.sections.StorageSettings;
import de.prinonor.powerfolder.server.web.configuration.TokenTimeSettings;
import de.prinonor.powerfolder.server.web.configuration.TransferModeSettings;
import de.prinonor.powerfolder.server.web.configuration.TransferMonitorSettings;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.AuthenticationFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.naming.AuthenticationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebConfigService extends PFComponent {

    /**
     * Labels offered for the archive cleanup select, in display order. createCleanupOptions turns
     * each into a false-valued option. addStorageCategory tests a stored value against this list
     * before converting a raw day count with toDurationLabel.
     */
    private static final List<String> CLEANUP_OPTIONS = List.of(
        "forever", "1 week", "1 month", "3 month", "6 month", "1 year");

    // generic fields
    public static final String KEY = "key";
    /**
     * Compared, ignoring case, with the key passed to save. On a match the body is read as a map
     * of section name to section object instead of a flat map of entries.
     */
    public static final String CATEGORY = "category";
    /**
     * Wrapper key for choice settings. Its value maps every option label to a boolean, with true
     * marking the current choice, e.g. {"select": {"TLS": true, "SSL": false, "disable": false}}.
     */
    public static final String SELECT = "select";

    // category root keys
    public static final String GENERAL = "general";
    public static final String AUTHENTICATION = "authentication";
    /**
     * Holds the same string as STORAGE_SECTION, so sections.get(STORAGE) reaches the
     * StorageSettings handler registered under STORAGE_SECTION. Changing one value without the
     * other makes those lookups return null.
     */
    public static final String STORAGE = "storage";
    public static final String CUSTOMIZATION = "customization";
    public static final String NETWORK = "network";
    public static final String SECURITY = "security";
    public static final String MAIL = "mail";
    public static final String WEB = "web";

    // category general fields
    public static final String FEDERATION = "federation";
    public static final String LICENSING = "licensing";
    public static final String LOGGING = "logging";
    public static final String MAINTENANCE = "maintenance";
    public static final String ACCOUNTS = "accounts";
    public static final String PROXY = "proxy";
    public static final String CREDENTIALS = "credentials";

    // category authentication fields
    public static final String LDAP = "ldap";
    public static final String KERBEROS = "kerberos";
    public static final String RADIUS = "radius";
    public static final String SHIBBOLETH = "shibboleth";
    public static final String MFA = "mfa";
    public static final String AUTHENTICATION_ORDER = "authentication_order";

    // category customization fields
    public static final String MESSAGES = "messages";

    // category storage fields
    public static final String STORAGE_SECTION = "storage";
    public static final String ENCRYPTION = "encryption";
    public static final String ARCHIVING = "archiving";

    // category customization and network fields
    public static final String DOWNLOAD_URLS = "download_urls";
    public static final String INFORMATION_URLS = "information_urls";
    public static final String IPS_PORTS = "ips_ports";
    public static final String NAMES_URLS = "names_urls";

    // category security fields
    public static final String FOLDER_SECURITY = "folder_security";
    public static final String ACCOUNT_SECURITY = "account_security";
    public static final String ORGANIZATION_SECURITY = "organization_security";
    public static final String FILELINK_SECURITY = "filelink_security";
    public static final String ACCOUNT_REGISTRATION = "account_registration";

    // category mail fields
    public static final String HEADERS = "headers";
    public static final String SERVER = "server";

    // category webapp fields
    public static final String FEATURES = "features";
    public static final String OPEN_FILES_IN_WEB = "open_files_in_web";
    public static final String OPEN_FILES_IN_WEB_URLS = "open_files_in_web_urls";

    // single field keys
    public static final String OPEN_FILES_CONFIGURATIONS = "open.files.in.web.configurations";
    /**
     * Registered as its own key in the section map. getConfigEntry and addStorageCategory read it
     * through the storage section, not through the entry enums.
     */
    public static final String FOLDERS_BASE_DIR = "folders.base.dir";

    private static WebConfigService instance;
    /**
     * The four static fields below are assigned by the constructor, so each new instance replaces
     * the state that all instances use.
     */
    private static ServerServices serverServices;
    private static ConfigEntrySaver configSaver;
    /**
     * Handlers keyed by a config key or by a category name. Lookups use the exact string, and a
     * key with no handler falls back to plain entry handling in saveEntries.
     */
    private static Map<String, ConfigSection> sections;
    /**
     * Keys that saveEntries ignores. It holds the read-only certificate status key that
     * addNetworkCategory adds, so sending the network category back does not try to store that
     * status.
     */
    private static ArrayList<String> skippedKeys;

    /**
     * Gets the shared ServerServices and creates a new saver first. Then it builds the section map
     * and the skipped-key list that the read and save methods use.
     */
    public WebConfigService(Controller controller) {
        super(controller);
        serverServices = ServerServices.getInstance(controller);
        configSaver = new ConfigEntrySaver(controller);

        sections = buildSections(controller);
        skippedKeys = createSkippedKeys();
    }

    /**
     * Each put creates a fresh handler, so keys such as the three token-time keys or the two
     * license keys get separate instances of the same class. HashMap keeps one value per key, so a
     * later put with an equal key string would replace the earlier handler.
     */
    private Map<String, ConfigSection> buildSections(Controller controller) {
        Map<String, ConfigSection> map = new HashMap<>();

        map.put(ConfigurationServerEntry.ACL_IMPORT_ENABLED.getConfigKey(), new AclImportSettings(controller));
        map.put(ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getConfigKey(), new AutoReplicateSettings(controller));
        map.put(ConfigurationEntry.ENCRYPTED_STORAGE.getConfigKey(), new EncryptionSettings(controller));
        map.put(ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey(), new TransferModeSettings(controller));
        map.put(ConfigurationEntry.HOSTNAME.getConfigKey(), new HostnameSettings(controller));
        map.put(ConfigurationEntry.NETWORK_ID.getConfigKey(), new NetworkConfig(controller));
        map.put(ConfigurationEntry.NICK.getConfigKey(), new NetworkConfig(controller));
        map.put(ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.getConfigKey(), new TransferMonitorSettings(controller));
        map.put(ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.getConfigKey(), new TransferMonitorSettings(controller));
        map.put(ConfigurationEntry.HTTP_PROXY_USERNAME.getConfigKey(), new TransferMonitorSettings(controller));
        map.put(ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.getConfigKey(), new ShibbolethSettings(controller));
        map.put(ConfigurationEntry.HTTP_PROXY_PASSWORD.getConfigKey(), new ProxyPasswordSettings(controller));
        map.put(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getConfigKey(), new MailConfig(controller));
        map.put(ConfigurationProEntry.LICENSE_SERVICE_USERNAME.getConfigKey(), new LicenseSettings(controller));
        map.put(ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.getConfigKey(), new LicenseSettings(controller));
        map.put(ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getConfigKey(), new FolderPermissionSettings(controller));
        map.put(ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getConfigKey(), new FolderPermissionSettings(controller));
        map.put(ConfigurationServerEntry.SECURITY_FOLDER_SHARED_PERMISSION.getConfigKey(), new FolderPermissionSettings(controller));
        map.put(ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getConfigKey(), new TokenTimeSettings(controller));
        map.put(ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getConfigKey(), new TokenTimeSettings(controller));
        map.put(ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getConfigKey(), new TokenTimeSettings(controller));

        // From here on the keys are category names rather than config keys. The category builders
        // below call fetch on these handlers to fill their sub-objects.
        map.put(CREDENTIALS, new CredentialsSettings(controller));
        map.put(PROXY, new ProxyPasswordSettings(controller));
        map.put(LOGGING, new LoggingConfig(controller));
        map.put(LICENSING, new LicenseSettings(controller));
        map.put("log.transfers", new LoggingConfig(controller));
        map.put(AUTHENTICATION_ORDER, new AuthenticationOrderSettings(controller));
        map.put(LDAP, new LdapSettings(controller));
        map.put(SHIBBOLETH, new ShibbolethSettings(controller));
        map.put(STORAGE_SECTION, new StorageSettings(controller));
        map.put(FOLDERS_BASE_DIR, new StorageSettings(controller));
        map.put(ENCRYPTION, new EncryptionSettings(controller));
        map.put(NAMES_URLS, new NetworkConfig(controller));
        map.put(SERVER, new MailConfig(controller));
        map.put("mail.security", new MailConfig(controller));
        map.put(OPEN_FILES_IN_WEB, new OpenFilesConfig(controller));
        map.put(OPEN_FILES_IN_WEB_URLS, new OpenFilesUrlsSettings(controller));
        map.put(MESSAGES, new DeploymentMessages(controller));

        return map;
    }

    /**
     * Returns a new mutable list on each call. saveEntries checks it with contains, so matching is
     * exact and case-sensitive.
     */
    private ArrayList<String> createSkippedKeys() {
        ArrayList<String> list = new ArrayList<>();
        list.add("net.d2d.status");
        return list;
    }

    /**
     * Builds one object in this order: the ldap, open-files and open-files URL sections as nested
     * objects; the storage section's fields written straight into the top level; then every entry
     * of the two entry enums that has a non-null value, under its config key. A later put replaces
     * an earlier one with the same key, so a ConfigurationEntry value wins over a server entry
     * with an equal key. ConfigurationProEntry values are not included. Returns null if any put
     * throws JSONException.
     */
    public JSONObject getFullConfig() {
        try {
            JSONObject json = new JSONObject();

            JSONObject ldapjson = new JSONObject();
            sections.get(LDAP).fetch(ldapjson);
            json.put(LDAP, ldapjson);

            JSONObject openFilesInWebJson = new JSONObject();
            sections.get(OPEN_FILES_IN_WEB).fetch(openFilesInWebJson);
            json.put(OPEN_FILES_IN_WEB, openFilesInWebJson);

            JSONObject openFilesInWebUrlsJson = new JSONObject();
            sections.get(OPEN_FILES_IN_WEB_URLS).fetch(openFilesInWebUrlsJson);
            json.put(OPEN_FILES_IN_WEB_URLS, openFilesInWebUrlsJson);

            // add value for key "folders.base.dir"
            sections.get(STORAGE).fetch(json);

            // getValue is called twice for each entry, once for the null test and once for the
            // put. Entries with a null value are left out here, whereas putValue would write them
            // as empty strings.
            for (ConfigurationServerEntry entry : ConfigurationServerEntry.values()) {
                if (entry != null && entry.getValue(getController()) != null) {
                    json.put(entry.getConfigKey(), entry.getValue(getController()));
                }
            }

            for (ConfigurationEntry entry : ConfigurationEntry.values()) {
                if (entry != null && entry.getValue(getController()) != null) {
                    json.put(entry.getConfigKey(), entry.getValue(getController()));
                }
            }

            return json;

        } catch (JSONException e) {
            // The warning is logged and null is returned instead of a partial object, so callers
            // must handle a null result.
            logWarning("Failed to render JSONObject: " + e.getMessage());
            return null;
        }
    }

    /**
     * Resolves a key in order. The five special keys return what their section fetches. Otherwise
     * ConfigurationServerEntry is tried, then ConfigurationEntry, and the first that knows the key
     * and has a non-null value gives a one-field object under that entry's config key. Returns
     * null for an unknown key or a null value. A JSONException from a put or a section fetch goes
     * to the caller.
     */
    public JSONObject getConfigEntry(String key) throws JSONException {
        JSONObject json = new JSONObject();

        if (LDAP.equals(key)) {
            sections.get(LDAP).fetch(json);
            return json;

        } else if (MESSAGES.equals(key)) {
            sections.get(MESSAGES).fetch(json);
            return json;

        } else if (OPEN_FILES_IN_WEB.equals(key)) {
            sections.get(OPEN_FILES_IN_WEB).fetch(json);
            return json;

        } else if (OPEN_FILES_IN_WEB_URLS.equals(key)) {
            sections.get(OPEN_FILES_IN_WEB_URLS).fetch(json);
            return json;

        // "folders.base.dir" is part of storage section
        } else if (FOLDERS_BASE_DIR.equals(key)) {
            sections.get(STORAGE).fetch(json);
            return json;
        }

        // When the server enum resolves the key and has a value, that value is returned and
        // ConfigurationEntry is never consulted. A null server value falls through to the second
        // lookup.
        ConfigurationServerEntry entry;
        entry = ConfigurationServerEntry.getEnum(key);
        if (entry != null && entry.getValue(getController()) != null) {
            json.put(entry.getConfigKey(), entry.getValue(getController()));
            return json;
        }

        ConfigurationEntry configEntry;
        configEntry = ConfigurationEntry.getEnum(key);
        if (configEntry != null && configEntry.getValue(getController()) != null) {
            json.put(configEntry.getConfigKey(), configEntry.getValue(getController()));
            return json;
        }

        return null;
    }

    /**
     * An unknown category name gives an empty object, not null or an error. A null key throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public JSONObject getCategory(String key) throws JSONException {
        JSONObject json = new JSONObject();

        switch (key) {
            case GENERAL:
                addGeneralCategory(json);
                break;

            case AUTHENTICATION:
                addAuthenticationCategory(json);
                break;

            case STORAGE:
                addStorageCategory(json);
                break;

            case CUSTOMIZATION:
                addCustomizationCategory(json);
                break;

            case NETWORK:
                addNetworkCategory(json);
                break;

            case SECURITY:
                addSecurityCategory(json);
                break;

            case MAIL:
                addMailCategory(json);
                break;

            case WEB:
                addWebCategory(json);
                break;
        }

        return json;
    }

    /**
     * Federation, licensing, maintenance, accounts and proxy come only from enum values through
     * addEntry, where a null value becomes an empty string. Logging mixes its section handler with
     * entries. Credentials comes only from its section handler.
     */
    private void addGeneralCategory(JSONObject json) throws JSONException {
        JSONObject federationjson = new JSONObject();
        // ConfigurationEntries
        addEntry(federationjson, ConfigurationEntry.SERVER_FEDERATED_LOGIN);
        addEntry(federationjson, ConfigurationEntry.SERVER_FEDERATED_SHARING);
        addEntry(federationjson, ConfigurationEntry.SERVER_FEDERATION_ENABLED);
        addEntry(federationjson, ConfigurationEntry.SERVER_FEDERATED_MERGE);
        json.put(FEDERATION, federationjson);

        JSONObject licensejson = new JSONObject();
        // ConfigurationProEntries
        addEntry(licensejson, ConfigurationProEntry.LICENSE_SERVICE_USERNAME);
        addEntry(licensejson, ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF);
        json.put(LICENSING, licensejson);

        // The logging section fetches first and the entries below are added to the same object. An
        // entry whose key the section also wrote replaces the section's value.
        JSONObject loggingjson = new JSONObject();
        // logging has a key and a category return value
        sections.get(LOGGING).fetch(loggingjson);
        // ConfigurationEntries

        addEntry(loggingjson, ConfigurationEntry.LOG_FILE_ROTATE);
        addEntry(loggingjson, ConfigurationEntry.LOG_FILE_DELETE_DAYS);
        addEntry(loggingjson, ConfigurationEntry.LOG_SYSLOG_HOST);
        addEntry(loggingjson, ConfigurationEntry.LOG_SYSLOG_PORT);
        addEntry(loggingjson, ConfigurationEntry.LOG_ACTIVE_THREADS);
        // ConfigurationServerEntries
        addEntry(loggingjson, ConfigurationServerEntry.WEB_DUMP_REQUESTS);
        json.put(LOGGING, loggingjson);

        JSONObject maintenancejson = new JSONObject();
        // ConfigurationServerEntries
        addEntry(maintenancejson, ConfigurationServerEntry.MAINTENANCE_FOLDER_ID);
        addEntry(maintenancejson, ConfigurationServerEntry.SUPPORT_PACKAGE_LIFETIME_DAYS);
        json.put(MAINTENANCE, maintenancejson);

        JSONObject accountsjson = new JSONObject();
        // ConfigurationServerEntries
        addEntry(accountsjson, ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS);
        addEntry(accountsjson, ConfigurationServerEntry.ALERT_ACCOUNT_OFFLINE);
        addEntry(accountsjson, ConfigurationServerEntry.LOGIN_SCRIPT);
        addEntry(accountsjson, ConfigurationServerEntry.LOGIN_SCRIPT_WAIT);
        addEntry(accountsjson, ConfigurationServerEntry.REGISTER_ACCOUNT_EXPIRED_MESSAGE);
        addEntry(accountsjson, ConfigurationServerEntry.REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE);
        // ConfigurationEntries
        addEntry(accountsjson, ConfigurationEntry.SERVER_USERNAME_IS_EMAIL);
        json.put(ACCOUNTS, accountsjson);

        // proxy is a key and a category return value
        JSONObject proxyjson = new JSONObject();
        // ConfigurationEntries
        addEntry(proxyjson, ConfigurationEntry.HTTP_PROXY_HOST);
        addEntry(proxyjson, ConfigurationEntry.HTTP_PROXY_PORT);
        addEntry(proxyjson, ConfigurationEntry.HTTP_PROXY_USERNAME);
        addEntry(proxyjson, ConfigurationEntry.HTTP_PROXY_PASSWORD);
        json.put(PROXY, proxyjson);

        // credentials is a key and a category return value
        json.put(CREDENTIALS, sections.get(CREDENTIALS).fetch(new JSONObject()));
    }

    /**
     * Builds the ldap, kerberos, radius, shibboleth, authentication order and mfa sub-objects.
     * Radius is the only one with a select field, built from the RadiusMethod enum below.
     */
    private void addAuthenticationCategory(JSONObject json) throws JSONException {
        // ldap is a key and a category return value
        json.put(LDAP, sections.get(LDAP).fetch(new JSONObject()));

        JSONObject kerberosjson = new JSONObject();
        // ConfigurationEntries
        addEntry(kerberosjson, ConfigurationEntry.KERBEROS_SSO_ENABLED);
        addEntry(kerberosjson, ConfigurationEntry.KERBEROS_SSO_REALM);
        addEntry(kerberosjson, ConfigurationEntry.KERBEROS_SSO_KDC);
        addEntry(kerberosjson, ConfigurationEntry.KERBEROS_SSO_SERVICE_NAME);
        json.put(KERBEROS, kerberosjson);

        JSONObject radiusjson = new JSONObject();
        // ConfigurationServerEntries
        addEntry(radiusjson, ConfigurationServerEntry.RADIUS_SERVER);
        addEntry(radiusjson, ConfigurationServerEntry.RADIUS_SHARED_SECRECT);
        // Every RadiusMethod name starts as false, so the select lists all methods the enum
        // defines whatever the stored value is.
        JSONObject selectobj = new JSONObject();
        RadiusMethod[] radiusMethods = RadiusMethod.values();
        for (RadiusMethod method : radiusMethods) {
            selectobj.put(method.name(), false);
        }
        // A blank stored method falls back to "PEAP". Any other value is upper-cased and trimmed
        // so it can match an enum name, e.g. " peap" becomes "PEAP".
        String radiusMethod = ConfigurationServerEntry.RADIUS_METHOD.getValue(getController());

        if (StringUtils.isBlank(radiusMethod)) {
            radiusMethod = "PEAP";
        } else {
            radiusMethod = radiusMethod.toUpperCase().trim();
        }
        // Removing and then putting sets the chosen option to true. A stored name that is not a
        // RadiusMethod constant is added as an extra key set to true, and all enum options stay
        // false.
        selectobj.remove(radiusMethod);
        selectobj.put(radiusMethod, true);
        radiusjson.put(ConfigurationServerEntry.RADIUS_METHOD.getConfigKey(), new JSONObject().put(SELECT, selectobj));

        json.put(RADIUS, radiusjson);

        JSONObject shibbolethjson = new JSONObject();
        // ConfigurationServerEntries
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ENABLED);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_METADATA_URL);
        addEntry(shibbolethjson, ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL);
        addEntry(shibbolethjson, ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ACCOUNT_MATCH_EMAIL);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_CREATE_ORGANIZATIONS);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SESSIONID);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_PERSISTENTID);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_USERNAME);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_MAIL);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_GIVENNAME);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SURNAME);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_EXPIRATION);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_ORGANIZATION);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM1);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM2);
        addEntry(shibbolethjson, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM3);
        json.put(SHIBBOLETH, shibbolethjson);

        // authentication_order is a key and a category return value
        json.put(AUTHENTICATION_ORDER, sections.get(AUTHENTICATION_ORDER).fetch(new JSONObject()));

        JSONObject mfajson = new JSONObject();
        // ConfigurationServerEntries
        addEntry(mfajson, ConfigurationServerEntry.MFA_ENABLED);
        json.put(MFA, mfajson);
    }

    /**
     * Builds the storage, encryption and archiving sub-objects. Storage combines plain entries
     * with the transfer-mode section and the base directory. Archiving shows the version count and
     * the cleanup period as select objects.
     */
    private void addStorageCategory(JSONObject json) throws JSONException {
        JSONObject storagejson = new JSONObject();
        // ConfigurationServerEntries
        addEntry(storagejson, ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN);
        addEntry(storagejson, ConfigurationServerEntry.ACL_IMPORT_ENABLED);
        addEntry(storagejson, ConfigurationEntry.FOLDER_CREATE_USE_EXISTING);
        addEntry(storagejson, ConfigurationServerEntry.FOLDERS_DELETE_CONTENTS);
        addEntry(storagejson, ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY);
        addEntry(storagejson, ConfigurationEntry.FOLDER_COPY_AFTER_TRANSFER);
        addEntry(storagejson, ConfigurationEntry.FOLDER_WATCHER_ENABLED);
        addEntry(storagejson, ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS);
        addEntry(storagejson, ConfigurationServerEntry.FOLDER_STORAGE_PATH_CHECK);
        // ConfigurationEntry
        storagejson.put(ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey(),
            sections.get(ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey()).fetch(new JSONObject()));
        // Only the folders.base.dir field of the storage section's output is kept. getString
        // throws JSONException if the section does not supply that field, and this aborts the
        // whole category.
        storagejson.put(FOLDERS_BASE_DIR, sections.get(FOLDERS_BASE_DIR).fetch(new JSONObject()).getString(FOLDERS_BASE_DIR));

        json.put(STORAGE, storagejson);

        JSONObject encryptionjson = new JSONObject();
        // ConfigurationEntry has a key and a category return value
        addEntry(encryptionjson, ConfigurationEntry.ENCRYPTED_STORAGE);
        json.put(ENCRYPTION, encryptionjson);

        JSONObject archivingjson = new JSONObject();
        // ConfigurationEntries
        JSONObject selectObj;

        // Fixed version-count options, all false at first. The stored value is normalised below
        // and marked true.
        JSONObject selectObjVersion = new JSONObject();
        selectObjVersion.put("none", false);
        selectObjVersion.put("1", false);
        selectObjVersion.put("5", false);
        selectObjVersion.put("25", false);
        selectObjVersion.put("100", false);
        selectObjVersion.put("unlimited", false);
        // Blank means "none". Any other value is lower-cased and trimmed, so a stored "Unlimited "
        // selects "unlimited" and "5" selects "5". A value outside the six options is added as a
        // seventh key set to true.
        String archive_versions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValue(getController());
        if (StringUtils.isBlank(archive_versions)) {
            archive_versions = "none";
        } else {
            archive_versions = archive_versions.toLowerCase().trim();
        }
        selectObjVersion.remove(archive_versions);
        selectObjVersion.put(archive_versions, true);
        selectObj = new JSONObject();
        selectObj.put(SELECT, selectObjVersion);
        archivingjson.put(ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getConfigKey(), selectObj);

        // The cleanup options come from CLEANUP_OPTIONS. The stored value is a day count that is
        // mapped to one of those labels where possible.
        JSONObject selectObjCleanup = createCleanupOptions();
        JSONObject selectObjCleanupRoot;
        selectObjCleanupRoot = new JSONObject();

        String archive_cleanup_days = ConfigurationEntry.DEFAULT_ARCHIVE_CLEANUP_DAYS.getValue(getController());
        // Blank, "0" and "forever" all select "forever". This also keeps them out of
        // toDurationLabel, where blank text would fail to parse.
        if (isForever(archive_cleanup_days)) {
            archive_cleanup_days = "forever";
        }
        // A value that is already a label is used as it is; anything else is read as days and
        // converted. "30" gives "1 month" and "365" gives "1 year", both existing options, while
        // "60" gives "2 month", which is not in the list and is added as a new key set to true. A
        // non-numeric value throws NumberFormatException out of getCategory.
        if (!CLEANUP_OPTIONS.contains(archive_cleanup_days)) {
            archive_cleanup_days = toDurationLabel(archive_cleanup_days);
        }
        selectObjCleanup.remove(archive_cleanup_days);
        selectObjCleanup.put(archive_cleanup_days, true);
        selectObjCleanupRoot.put(SELECT, selectObjCleanup);
        archivingjson.put(ConfigurationEntry.DEFAULT_ARCHIVE_CLEANUP_DAYS.getConfigKey(), selectObjCleanupRoot);

        json.put(ARCHIVING, archivingjson);
    }

    /**
     * Returns a new object on each call, so the true flag set by addStorageCategory never carries
     * into a later call. A JSONException from put is swallowed, which would leave that option out.
     */
    private JSONObject createCleanupOptions() {
        JSONObject selectObjCleanup;
        selectObjCleanup = new JSONObject();
        CLEANUP_OPTIONS.forEach(option -> {
            try {
                selectObjCleanup.put(option, false);
            } catch (JSONException e) {
                // ignore
            }
        });
        return selectObjCleanup;
    }

    /**
     * Returns true for blank input, "0" and the exact text "forever". Other spellings, such as
     * "00" or "Forever", return false.
     */
    private boolean isForever(String val) {
        return StringUtils.isBlank(val) || "0".equals(val) || "forever".equals(val);
    }

    /**
     * Picks the largest unit that divides the day count exactly, testing year (365), month (30)
     * and week (7) in that order, then falls back to days. 730 gives "2 year"; 210 gives "7
     * month", although it is also 30 weeks; 14 gives "2 week"; 10 gives "10 day". Zero would give
     * "0 year", but the caller maps "0" to forever first. Integer.valueOf throws
     * NumberFormatException for text that is not an integer.
     */
    private String toDurationLabel(String val) {
        int days = Integer.valueOf(val);
        if (days % 365 == 0) {
            return days/365 + " year";
        }
        if (days % 30 == 0) {
            return days/30 + " month";
        }
        if (days % 7 == 0) {
            return days/7 + " week";
        }

        return days + " day";
    }

    /**
     * Download URLs and information URLs come straight from entries through addEntry, so unset
     * URLs appear as empty strings. Deployment messages come from their section handler.
     */
    private void addCustomizationCategory(JSONObject json) throws JSONException {
        JSONObject dowmloadUrlsjson = new JSONObject();

        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_ANDROID_CLIENT_URL);
        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_IOS_CLIENT_URL);
        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_DOWNLOAD_CLIENT_URL);
        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_DOWNLOAD_X64_MSI_CLIENT_URL);

        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_MAC_CLIENT_URL);
        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_LINUX_CLIENT_URL);
        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_32_URL);
        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_64_URL);
        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_32_URL);
        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_64_URL);
        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_CHECKVERSION_CLIENT_URL);
        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_THUNDERBIRD_ADDON_URL);
        addEntry(dowmloadUrlsjson, ConfigurationServerEntry.WEB_OUTLOOK_ADDIN_URL);

        json.put(DOWNLOAD_URLS, dowmloadUrlsjson);

        JSONObject informationUrlsjson = new JSONObject();
        // ConfigurationEntries
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_URL);
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_ABOUT_URL);
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_SUPPORT_URL);
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_ACCESSIBILITY_URL);
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_ACCESSIBILITY_REPORT_PROBLEM_URL);
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_COOKIES_POLICY_URL);
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_SUPPORT_URL_SHOW_IN_MENU);
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_SUPPORT_FILE_TICKET_URL);
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_CONTACT_URL);
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_QUICKSTART_URL);
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_WIKI_URL);
        addEntry(informationUrlsjson, ConfigurationEntry.PROVIDER_BUY_URL);
        // ConfigurationServerEntries
        addEntry(informationUrlsjson, ConfigurationServerEntry.WEB_IMPRINT_URL);
        addEntry(informationUrlsjson, ConfigurationServerEntry.WEB_PRIVACY_POLICY_URL);
        json.put(INFORMATION_URLS, informationUrlsjson);

        // messages is a key and a category return value
        json.put(MESSAGES, sections.get(MESSAGES).fetch(new JSONObject()));
    }

    /**
     * The network port is written directly rather than through addEntry: when its stored value is
     * blank, the string "1337" is shown instead of an empty string. The web and SSL ports use
     * addEntry, so blank ones stay empty.
     */
    private void addNetworkCategory(JSONObject json) throws JSONException {
        JSONObject ipsAndPortsjson = new JSONObject();
        // ConfigurationEntry
        addEntry(ipsAndPortsjson, ConfigurationEntry.HOSTNAME);
        // ports have default values
        ipsAndPortsjson.put(ConfigurationEntry.NET_PORT.getConfigKey(),
            StringUtils.isNotBlank(ConfigurationEntry.NET_PORT.getValue(getController()))
                ? ConfigurationEntry.NET_PORT.getValue(getController()) : String.valueOf(1337));

        addEntry(ipsAndPortsjson, ConfigurationServerEntry.WEBINTERFACE_PORT);
        addEntry(ipsAndPortsjson, ConfigurationServerEntry.SSL_WEBINTERFACE_PORT);
        // Read-only status from the certificate manager. saveEntries skips this key, so a form
        // sent back unchanged does not write it.
        ipsAndPortsjson.put("net.d2d.status", CertificateManager.getInstance(getController()).getCaCertificateStatus());
        addEntry(ipsAndPortsjson, ConfigurationEntry.NET_BIND_ADDRESS);
        json.put(IPS_PORTS, ipsAndPortsjson);

        JSONObject namesUrlsjson = new JSONObject();
        // ConfigurationServerEntry
        addEntry(namesUrlsjson, ConfigurationServerEntry.WEB_TITLE);
        // ConfigurationEntries
        addEntry(namesUrlsjson, ConfigurationEntry.NETWORK_ID);
        addEntry(namesUrlsjson, ConfigurationEntry.NICK);
        // ConfigurationServerEntry
        addEntry(namesUrlsjson, ConfigurationServerEntry.WEB_BASE_URL);
        // ConfigurationEntry
        addEntry(namesUrlsjson, ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL);
        json.put(NAMES_URLS, namesUrlsjson);
    }

    /**
     * Builds five sub-objects. The three folder permission settings share one pattern: blank means
     * READ, and the stored value is trimmed and compared, ignoring case, with READ, READ_WRITE,
     * ADMIN and OWNER. Each option is true only on a match. Unlike the radius and archive selects,
     * an unmatched value adds no key, so every option then shows false.
     */
    private void addSecurityCategory(JSONObject json) throws JSONException {
        JSONObject folderSecurityjson = new JSONObject();
        // ConfigurationEntries
        addEntry(folderSecurityjson, ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE);
        addEntry(folderSecurityjson, ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN);
        // ConfigurationServerEntry
        addEntry(folderSecurityjson, ConfigurationServerEntry.GROUP_ADMIN_ENABLED);
        // ConfigurationEntries
        addEntry(folderSecurityjson, ConfigurationEntry.SERVER_INVITE_ENABLED);
        addEntry(folderSecurityjson, ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED);
        // ConfigurationServerEntry has select values
        String[] selOptionsPermission = new String[]{AccessMode.READ.name(), AccessMode.READ_WRITE.name(), AccessMode.ADMIN.name(), AccessMode.OWNER.name()};
        // folder delete permission
        String defFolderDelPermission = ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getValue(getController());
        // Example: a stored "read_write " trims to "read_write", which matches READ_WRITE ignoring
        // case, so only that option is marked true.
        if (StringUtils.isBlank(defFolderDelPermission)) {
            defFolderDelPermission = AccessMode.READ.name();
        } else {
            defFolderDelPermission = defFolderDelPermission.trim();
        }
        JSONObject selectObjFolderDelPermission = new JSONObject();
        for (String permission : selOptionsPermission) {
            if (permission.equalsIgnoreCase(defFolderDelPermission)) {
                selectObjFolderDelPermission.put(permission, true);
            } else {
                selectObjFolderDelPermission.put(permission, false);
            }
        }
        JSONObject selectObjFolderDel;
        selectObjFolderDel = new JSONObject();
        selectObjFolderDel.put(SELECT, selectObjFolderDelPermission);
        folderSecurityjson.put(ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getConfigKey(), selectObjFolderDel);
        // shared folder permission
        String defShareFolderPermission = ConfigurationServerEntry.SECURITY_FOLDER_SHARED_PERMISSION.getValue(getController());
        if (StringUtils.isBlank(defShareFolderPermission)) {
            defShareFolderPermission = AccessMode.READ.name();
        } else {
            defShareFolderPermission = defShareFolderPermission.trim();
        }
        JSONObject selectObjShareFolderPermission = new JSONObject();
        for (String permission : selOptionsPermission) {
            if (permission.equalsIgnoreCase(defShareFolderPermission)) {
                selectObjShareFolderPermission.put(permission, true);
            } else {
                selectObjShareFolderPermission.put(permission, false);
            }
        }
        JSONObject selectObjShareFolder;
        selectObjShareFolder = new JSONObject();
        selectObjShareFolder.put(SELECT, selectObjShareFolderPermission);
        folderSecurityjson.put(ConfigurationServerEntry.SECURITY_FOLDER_SHARED_PERMISSION.getConfigKey(), selectObjShareFolder);
        // limited user permission
        String defLimitedUserPermission = ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getValue(getController());
        if (StringUtils.isBlank(defLimitedUserPermission)) {
            defLimitedUserPermission = AccessMode.READ.name();
        } else {
            defLimitedUserPermission = defLimitedUserPermission.trim();
        }
        JSONObject selectObjLimitedUserPermission = new JSONObject();
        for (String permission : selOptionsPermission) {
            if (permission.equalsIgnoreCase(defLimitedUserPermission)) {
                selectObjLimitedUserPermission.put(permission, true);
            } else {
                selectObjLimitedUserPermission.put(permission, false);
            }
        }
        JSONObject selectObjLimitedUser = new JSONObject();
        selectObjLimitedUser.put(SELECT, selectObjLimitedUserPermission);
        folderSecurityjson.put(ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getConfigKey(), selectObjLimitedUser);

        json.put(FOLDER_SECURITY, folderSecurityjson);

        // The three token lifetimes are stored in seconds and shown in whole hours. TimeUnit
        // truncates, so 86400 shows as 24 and 5400 as 1. Long.parseLong throws
        // NumberFormatException on a blank or non-numeric value, which ends the whole category
        // call.
        JSONObject accountSecurityjson = new JSONObject();
        // ConfigurationServerEntry
        addEntry(accountSecurityjson, ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST);
        // hours have a calculation
        accountSecurityjson.put(ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getConfigKey(), TimeUnit.SECONDS.toHours(
            Long.parseLong(ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getValue(getController()))));
        accountSecurityjson.put(ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getConfigKey(), TimeUnit.SECONDS.toHours(
            Long.parseLong(ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getValue(getController()))));
        accountSecurityjson.put(ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getConfigKey(), TimeUnit.SECONDS.toHours(
            Long.parseLong(ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getValue(getController()))));
        // ConfigurationEntries
        addEntry(accountSecurityjson, ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED);
        // ConfigurationServerEntry
        addEntry(accountSecurityjson, ConfigurationServerEntry.MERGE_ACCOUNTS_ENABLED);
        // ConfigurationEntries
        addEntry(accountSecurityjson, ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED);
        // ConfigurationServerEntry
        addEntry(accountSecurityjson, ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED);
        addEntry(accountSecurityjson, ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED);
        addEntry(accountSecurityjson, ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SITE_KEY);
        addEntry(accountSecurityjson, ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SECRET_KEY);
        json.put(ACCOUNT_SECURITY, accountSecurityjson);

        JSONObject orgSecurityjson = new JSONObject();
        // ConfigurationServerEntry
        addEntry(orgSecurityjson, ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS);
        addEntry(orgSecurityjson, ConfigurationServerEntry.WEB_ORG_CREATE_BY_USER);
        json.put(ORGANIZATION_SECURITY, orgSecurityjson);

        JSONObject fileLinkSecurityjson = new JSONObject();
        // ConfigurationServerEntries only
        addEntry(fileLinkSecurityjson, ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS);
        addEntry(fileLinkSecurityjson, ConfigurationServerEntry.FILE_LINK_DISPLAY_CONTEXT_MENU);
        addEntry(fileLinkSecurityjson, ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED);
        addEntry(fileLinkSecurityjson, ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT);
        addEntry(fileLinkSecurityjson, ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM);
        addEntry(fileLinkSecurityjson, ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT);
        addEntry(fileLinkSecurityjson, ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM);
        // ConfigurationServerEntry has select values
        JSONObject selectObjPasswordPolicy = new JSONObject();
        // Each FileLinkPasswordPolicy name is marked true when it equals the stored policy,
        // ignoring case. The stored value is read again on every pass of the loop.
        for (FileLinkPasswordPolicy policy : FileLinkPasswordPolicy.values()) {
            if (ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getValue(getController()).equalsIgnoreCase(policy.name())) {
                selectObjPasswordPolicy.put(policy.name(), true);
            } else {
                selectObjPasswordPolicy.put(policy.name(), false);
            }
        }
        JSONObject selectObjRoot;
        selectObjRoot = new JSONObject();
        selectObjRoot.put(SELECT, selectObjPasswordPolicy);

        fileLinkSecurityjson.put(ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getConfigKey(), selectObjRoot);

        json.put(FILELINK_SECURITY, fileLinkSecurityjson);

        JSONObject accountRegistrationjson = new JSONObject();
        // ConfigurationEntries
        addEntry(accountRegistrationjson, ConfigurationEntry.SERVER_REGISTER_ENABLED);
        addEntry(accountRegistrationjson, ConfigurationServerEntry.REGISTER_ACCOUNT_DOMAINS_MAIL_ACTIVATION);
        json.put(ACCOUNT_REGISTRATION, accountRegistrationjson);
    }

    private void addMailCategory(JSONObject json) throws JSONException {
        JSONObject serverjson = new JSONObject();
        // ConfigurationServerEntry
        addEntry(serverjson, ConfigurationServerEntry.MAIL_SMTP_HOST);
        addEntry(serverjson, ConfigurationServerEntry.MAIL_SMTP_USER);
        putValue(serverjson, ConfigurationServerEntry.MAIL_SMTP_PASSWORD.getConfigKey(),
            ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getValue(getController()));
        addEntry(serverjson, ConfigurationServerEntry.MAIL_SMTP_EXCHANGE_WORKAROUND);

        // The select is built from two independent flags. "disable" is true only when both are
        // false, and if both flags are true the select shows TLS and SSL as true together.
        boolean tls = ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED.getValueBoolean(getController());
        boolean ssl = ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED.getValueBoolean(getController());

        JSONObject selectObj = new JSONObject();
        selectObj.put("TLS", tls);
        selectObj.put("SSL", ssl);
        selectObj.put("disable", !tls && !ssl);
        JSONObject selectObjRoot;
        selectObjRoot = new JSONObject();
        selectObjRoot.put(SELECT, selectObj);
        serverjson.put("mail.security", selectObjRoot);
        json.put(SERVER, serverjson);

        JSONObject headerJSON = new JSONObject();
        // ConfigurationServerEntry
        addEntry(headerJSON, ConfigurationServerEntry.MAIL_ADMIN_EMAIL);
        addEntry(headerJSON, ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL);
        addEntry(headerJSON, ConfigurationServerEntry.MAIL_DEFAULT_FROM_NAME);
        addEntry(headerJSON, ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_EMAIL);
        addEntry(headerJSON, ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_NAME);
        json.put(HEADERS, headerJSON);
    }

    /**
     * Feature flags come from entries through addEntry. The open-files sections are fetched into
     * fresh objects, the same way getFullConfig does it.
     */
    private void addWebCategory(JSONObject json) throws JSONException {
        JSONObject featuresjson = new JSONObject();
        // ConfigurationServerEntry
        addEntry(featuresjson, ConfigurationServerEntry.WEB_DOWNLOAD_APP_ENABLED);
        addEntry(featuresjson, ConfigurationServerEntry.WEB_NEWS_ENABLED);
        addEntry(featuresjson, ConfigurationServerEntry.WEB_TELEPHONE_ENABLED);
        // ConfigurationEntries
        addEntry(featuresjson, ConfigurationEntry.WEB_DAV_ENABLED);
        addEntry(featuresjson, ConfigurationServerEntry.WEB_ZIP_COMPRESSION);
        addEntry(featuresjson, ConfigurationServerEntry.SERVER_TOS_VERSION);
        addEntry(featuresjson, ConfigurationServerEntry.WEB_LINKS_DOCUMENT_EDITING_ENABLED);
        json.put(FEATURES, featuresjson);

        JSONObject openFilesJson = new JSONObject();
        sections.get(OPEN_FILES_IN_WEB).fetch(openFilesJson);
        json.put(OPEN_FILES_IN_WEB, openFilesJson);

        JSONObject openFilesUrlsJson = new JSONObject();
        sections.get(OPEN_FILES_IN_WEB_URLS).fetch(openFilesUrlsJson);
        json.put(OPEN_FILES_IN_WEB_URLS, openFilesUrlsJson);
    }

    /**
     * The three addEntry overloads differ only in the enum they accept. All go through putValue,
     * so a missing value is written as an empty string rather than left out.
     */
    public void addEntry(
        @NotNull final JSONObject jsonObject,
        @NotNull final ConfigurationEntry entry) {
        putValue(jsonObject, entry.getConfigKey(), entry.getValue(getController()));
    }

    private void addEntry(
        @NotNull final JSONObject jsonObject,
        @NotNull final ConfigurationServerEntry entry) {
        putValue(jsonObject, entry.getConfigKey(), entry.getValue(getController()));
    }

    private void addEntry(
        @NotNull final JSONObject jsonObject,
        @NotNull final ConfigurationProEntry entry) {
        putValue(jsonObject, entry.getConfigKey(), entry.getValue(getController()));
    }

    /**
     * A null value is stored as "" so the client always sees the key. A JSONException from put is
     * swallowed, and the key is then left out without any log entry.
     */
    private void putValue(
        @NotNull final JSONObject jsonObject,
        @NotNull final String key,
        @Nullable final String value) {
        try {
            jsonObject.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Hands the restart to the controller's scheduler with zero delay and returns OK straight
     * away. The returned code does not show whether the restart succeeds.
     */
    public int restartServer() {
        getController().schedule(() -> getController().shutdownAndRequestRestart(), 0L);
        return StatusCode.OK.getCode();
    }

    /**
     * Saves either a map of section name to section object, when key equals CATEGORY ignoring
     * case, or a flat map of config key to value. The configuration is then persisted and
     * redeployed whatever the save status was. A JSONException while reading the body goes to the
     * caller before that step, so nothing is persisted in that case.
     */
    public StatusCode save(String key, JSONObject json) throws JSONException {
        // key is an optional value and key might be part of value object
        StatusCode statusCode;
        if (StringUtils.isNotBlank(key) && key.equalsIgnoreCase(CATEGORY)) {
            statusCode = saveCategories(json);
        } else {
            statusCode = saveEntries(json);
        }
        // Persisting comes before the client configs, cluster config, server info and mail sender
        // are refreshed below. The two server folder calls are skipped when ServerServices has no
        // server folder.
        getController().saveConfig();
        // deploy new configs
        if (serverServices.getServerFolder() != null) {
            serverServices.getServerFolder().updateClientConfigs();
            serverServices.getServerFolder().updateClusterConfig();
        }
        ServerPlugin.findInstance(getController()).refreshServerInfo();
        MailSender.getInstance(getController()).configure();

        // Only CREATED and OK count as success. Any other code is logged and still returned to the
        // caller.
        if (statusCode == StatusCode.CREATED || statusCode == StatusCode.OK) {
            return statusCode;
        }

        logWarning("Failed to save preferences with error code: " + statusCode);
        return statusCode;
    }

    /**
     * Each top-level key names a section, and its value must be a JSON object or getJSONObject
     * throws. A known section saves the object itself; an unknown name is treated as a group of
     * plain entries and goes through saveEntries. The result is CREATED if any section reported
     * CREATED and OK otherwise, so NOT_FOUND and other codes from sections are not passed up.
     */
    private StatusCode saveCategories(JSONObject json) throws JSONException {
        StatusCode status = StatusCode.OK;
        Iterator<?> iter = json.keys();
        while (iter.hasNext()) {
            String section = (String) iter.next();
            JSONObject sectionJson = json.getJSONObject(section);

            StatusCode rootStatus;
            if (sections.containsKey(section)) {
                rootStatus = sections.get(section).save(sectionJson);
            } else {
                // delegate to save single entries
                rootStatus = saveEntries(sectionJson);
            }

            // NB: We might have CREATED and NOT_FOUND problems. Ignore the later.
            if (rootStatus == StatusCode.CREATED) {
                status = rootStatus;
            }
        }
        return status;
    }

    /**
     * Saves each key of a flat object. A key with a section handler is saved by that handler,
     * which receives the whole object rather than the single value. Other keys go to
     * ConfigEntrySaver with their trimmed string value. NOT_FOUND is logged for each key and
     * otherwise dropped. The result is CREATED if any key reported CREATED, else OK.
     */
    private StatusCode saveEntries(JSONObject json) throws JSONException {
        StatusCode status = StatusCode.OK;
        Iterator<?> iter = json.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            // The value is read and trimmed before the skip check, so getString must succeed even
            // for a skipped key.
            String value = json.getString(key).trim();

            if (skippedKeys.contains(key)) {
                continue;
            }

            StatusCode rootStatus;
            // Several keys map to the same handler class; for example, NETWORK_ID and NICK both
            // map to NetworkConfig. When both keys are present, each key's handler instance is
            // called with the full object, so that class's save runs once per matching key.
            if (sections.containsKey(key)) {
                rootStatus = sections.get(key).save(json);
            } else {
                rootStatus = configSaver.saveValue(key, value);
            }

            if (rootStatus == StatusCode.NOT_FOUND) {
                logWarning("Failed to save config entry " + key + ". Reason: Config key not found.");
            }

            // NB: We might have CREATED and NOT_FOUND problems. Ignore the later.
            if (rootStatus == StatusCode.CREATED) {
                status = rootStatus;
            }
        }

        return status;
    }

    /**
     * Precondition: ServerServices must have a server folder, because the result of
     * getServerFolder is used without a check. Returns OK once refresh returns.
     */
    public int refreshServerFolder() {
        serverServices.getServerFolder().refresh();
        return StatusCode.OK.getCode();
    }

    /**
     * Same precondition as refreshServerFolder. The OK code is returned once the cleanup call
     * returns.
     */
    public int cleanupSupportPackages() {
        serverServices.getServerFolder().cleanupSupportPackages();
        return StatusCode.OK.getCode();
    }

    public int testLdapConnection(
        final String serverUrl,
        final String searchBase,
        final String username,
        final String password,
        final String nameTemplate,
        final String usernameAttribute,
        final Account loggedInUser,
        final Controller controller) {

        String pass = password;

        // If not already configured, obfuscate password
        if (ServerPlugin.findInstance(controller)
            .findLdapConfiguration(Integer.parseInt(usernameAttribute)) == null) {
            pass = LoginUtil.obfuscate(pass.toCharArray());
        }

        String loggedUsername = loggedInUser.getUsername();

        // try with known admin account and known template first
        try {
            // The first attempt fills $username in the template with the logged-in admin's
            // username. For example, "uid=$username,ou=people" becomes "uid=admin,ou=people" for
            // an admin named admin.
            LdapClient.bind(serverUrl, searchBase,
                nameTemplate
                    .replace("$username", loggedUsername), username,
                Util.toString(LoginUtil.deobfuscate(pass)));
            return StatusCode.OK.getCode();
        } catch (AuthenticationException e) {
            // A rejected credential on the first attempt returns FORBIDDEN at once. Only other
            // exception types lead to the second attempt.
            return StatusCode.FORBIDDEN.getCode();
        } catch (Exception e) {
            // try with test username and enter template
            try {
                // The second attempt fills the template with the search username given in the form
                // instead of the admin's name. Any failure here is logged and reported as
                // FORBIDDEN.
                LdapClient.bind(serverUrl, searchBase,
                    nameTemplate
                        .replace("$username", username), username,
                    Util.toString(LoginUtil.deobfuscate(pass)));
                return StatusCode.OK.getCode();
            } catch (Exception e1) {
                logWarning("Failed to connect to LDAP server: " + e1.getMessage());
                return StatusCode.FORBIDDEN.getCode();
            }
        }
    }

    /**
     * Opens and closes one SMTP connection with the given settings. Returns OK on success,
     * FORBIDDEN when the server rejects the login, and INTERNAL_SERVER_ERROR for any other failure
     * during connect. A port that is not a number throws NumberFormatException before the try
     * block.
     */
    public int testSmtpConnection(
        String server,
        String fromAddress,
        String password,
        boolean disableLogin,
        boolean ssl) {

        // The Properties object uses the JVM system properties as defaults, so mail settings given
        // as system properties still apply. Puts made here stay on this object and do not change
        // System.getProperties().
        Properties props = new Properties(System.getProperties());

        // Set auth to true
        if (StringUtils.isNotBlank(fromAddress)) {
            // Authentication is requested only when a from address is given. That address is also
            // the login name passed to connect below.
            props.put("mail.smtp.auth", "true");
        }

        // Disable PLAIN SASL method
        if (disableLogin) {
            props.put("mail.imap.auth.plain.disable", "true");
            props.put("mail.imaps.auth.plain.disable", "true");
        }

        String returnedServer = server;
        // Splits at the first colon. "mailhost:587" gives host "mailhost" and port 587. A string
        // with no colon keeps port 0 and is later connected without an explicit port.
        int index = server.indexOf(':');
        int port = 0;
        if (index < 0) {
            returnedServer = server;
        } else {
            port = Integer.valueOf(server.substring(index + 1).trim());
            returnedServer = server.substring(0, index);
        }

        // For SSL, the port goes into both the SMTP port and the socket factory port properties
        // and STARTTLS is turned off. The SSLSocketFactory class then makes the connection
        // encrypted from the start on that port.
        if (ssl) {
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.port", port);
            props.put("mail.smtp.starttls.enable", false);

        } else {
            props.remove("mail.smtp.port");
            props.remove("mail.smtp.socketFactory.class");
            props.remove("mail.smtp.socketFactory.port");
            props.remove("mail.smtp.starttls.enable");
        }

        try {
            Session session = Session.getInstance(props);
            final Transport transport = session.getTransport("smtp");
            // Without a port, the three-argument connect leaves the port to the transport and its
            // session properties.
            if (index < 0) {
                transport.connect(server, fromAddress, password);
            } else {
                transport.connect(returnedServer, port, fromAddress, password);
            }
            transport.close();
            return StatusCode.OK.getCode();
        } catch (AuthenticationFailedException e) {
            return StatusCode.FORBIDDEN.getCode();
        } catch (Exception e) {
            logWarning("Failed to connect to SMTP server: " + e.getMessage());
            return StatusCode.INTERNAL_SERVER_ERROR.getCode();
        }
    }

    /**
     * Checks a Shibboleth setup in two steps. First the metadata reader loads the federation
     * metadata and returns a count of endpoints: a negative count gives SERVICE_UNAVAILABLE and
     * zero gives NOT_FOUND. Then the discovery feed, a JSON array of identity providers, is
     * downloaded, and each entity ID is looked up in the loaded metadata. Network and parse errors
     * give INTERNAL_SERVER_ERROR. Otherwise the result is OK, even when some providers have no
     * endpoint.
     */
    public int validateShibbolethFeed(String discoveryFeedUrl, String metadataUrl) {
        String summary = "";
        FederationMetadataReader reader = new FederationMetadataReader();
        int total = reader.loadMetadata(metadataUrl);
        if (total < 0) {
            summary = "Federation Metadata: Unable to retrieve Federation Metadata from URL.";
            logWarning(summary);
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }
        if (total == 0) {
            summary = "Federation Metadata: No ECP/SOAP Single Sign On endpoint URL found.";
            logWarning(summary);
            return StatusCode.NOT_FOUND.getCode();
        }

        int found = 0;
        int missing = 0;

        try {
            URL url = new URL(discoveryFeedUrl);
            URLConnection connection = url.openConnection();
            InputStream stream = connection.getInputStream();
            byte[] buffer = StreamUtils.readIntoByteArray(stream);
            // The Content-Encoding header is used as the charset name for decoding the feed, with
            // UTF-8 when the header is absent or blank. An unknown name throws
            // UnsupportedEncodingException, which is an IOException, so the check ends in
            // INTERNAL_SERVER_ERROR.
            String encoding = connection.getContentEncoding();
            if (StringUtils.isBlank(encoding)) {
                encoding = "UTF-8";
            }
            String text = new String(buffer, encoding);
            JSONArray json = new JSONArray(text);
            String info = "\nECP/SOAP Single Sign On Endpoint URL not found for:\n";

            // Each entity needs an "entityID" string and a non-empty "DisplayNames" array whose
            // first object has a "value". A missing field throws JSONException and fails the whole
            // check. Providers without an endpoint are added to the summary by display name and
            // entity ID.
            for (int i = 0; i < json.length(); i++) {
                JSONObject entity = json.getJSONObject(i);
                String entity_id = entity.getString("entityID");
                String name = entity.getJSONArray("DisplayNames").getJSONObject(0).getString("value");
                String endpoint = reader.getEndpoint(entity_id);
                if (StringUtils.isBlank(endpoint)) {
                    info += name;
                    info += ". Entity ID: ";
                    info += entity_id;
                    info += '\n';
                    missing++;
                } else {
                    found++;
                }
            }

            // The list of missing providers joins the summary only when at least one provider has
            // no endpoint, so a blank summary below means every provider was found.
            if (missing > 0) {
                summary += info;
            }
        } catch (IOException e) {
            logWarning("Unable to check Shibboleth Discovery feed URL: " + e.getMessage());
            return StatusCode.INTERNAL_SERVER_ERROR.getCode();
        } catch (JSONException e) {
            logWarning("Unable to parse Shibboleth Discovery feed: " + e.getMessage());
            return StatusCode.INTERNAL_SERVER_ERROR.getCode();
        }

        // Logged only when nothing was missing. For example, a feed of 10 providers, all found in
        // metadata that lists 25 endpoints, logs "Using 10 of 25".
        if (StringUtils.isBlank(summary)) {
            logInfo("Successfully validated Shibboleth configuration.\n\nUsing " + found + " of " + total + " available Identity provider ECP/SOAP Single Sign On Endpoints.");
        }

        return StatusCode.OK.getCode();
    }

    /**
     * Returns SERVICE_UNAVAILABLE if the license service cannot be reached. After that, a
     * connected cloud client gives OK. A disconnected one counts as an error only when folder
     * auto-replication is enabled; then a message naming the cloud server and its TCP port is
     * logged and SERVICE_UNAVAILABLE is returned.
     */
    public int testLicenseService(String username, String password) {
        LicenseService client = new LicenseServiceClient(username, Util.toCharArray(password));

        String summary = "";

        if (client.checkConnection()) {
            summary += "Successfully connected to license service.";
            summary += "\n\n";
        } else {
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }

        ServerClient osClient = getController().getOSClient();
        if (osClient.isConnected()) {
            return StatusCode.OK.getCode();
        }

        if (ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getValueBoolean(getController())) {
            summary += "Cloud backup of server not available." +
                "\nFailed to connect to cloud:" +
                "\n" + osClient.getServerString() +
                " port " + osClient.getServer().getPort() + " TCP";
            logWarning(summary);
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }

        return StatusCode.OK.getCode();
    }

    public int testWebBaseUrl(String serverAdress) {
        WebUrls webUrls = ServerPlugin.findInstance(getController()).getWebServer();

        String httpUrl = "http://" + serverAdress + ":" + webUrls.getPort();
        String httpsUrl = null;
        if (webUrls.getSslPort() > 0) {
            httpsUrl = "https://" + serverAdress + ":" + webUrls.getSslPort();
        }

        String value = ConfigurationServerEntry.WEB_BASE_URL.getValue(getController());
        if (StringUtils.isNotBlank(value)) {
            if (value.toLowerCase().contains("https")) {
                httpsUrl = value;
                httpUrl = null;
            } else {
                httpUrl = value;
            }
        }

        String summary = "";

        // only a plain http address is checked for reachability
        if (httpUrl != null) {
            // Returns OK when the portal responds at httpUrl, and SERVICE_UNAVAILABLE with a
            // warning when it does not.
            if (webUrls.isPortalAvailable(httpUrl)) {
                return StatusCode.OK.getCode();
            }

            summary += "Unable to connect";
            logWarning(summary);
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }

        return StatusCode.OK.getCode();
    }

    /**
     * Returns an empty string when the cloud account is not valid. Otherwise it returns the used
     * space in short byte form, then " of ", then the subscription description.
     */
    public String getOsSubscriptionInfo() {
        AccountDetails details = getController().getOSClient().getAccountDetails();
        if (!details.getAccount().isValid()) {
            return "";
        }
        return Format.formatBytesShort(details.getSpaceUsed())
            + " of " + details.getAccount().getOSSubscription().getDescription();
    }

    public JSONObject countLdapAccounts(
        String serverUrl,
        String searchBase,
        String username,
        String password,
        String searchFilter) throws IOException {
        try {
            LDAPConfiguration config = new LDAPConfiguration(0, (Properties) null);
            config.setServerURL(serverUrl);
            config.setSearchBase(searchBase);
            config.setSearchUsername(username);
            // obfuscate password
            config.setPasswordObf(LoginUtil.obfuscate(password.toCharArray()));
            // populateLDAPType runs before getServerType is read below, and the server type
            // decides the default filter.
            config.populateLDAPType();

            String filter = searchFilter;
            // Subsitute a default search filter, accounts only
            if (StringUtils.isBlank(filter)) {
                // A blank filter is replaced by a person filter. For Active Directory, computer
                // objects are excluded as well, because computer objects there also belong to the
                // person class.
                if (config.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY) {
                    filter = "(&(objectClass=person)(!(objectClass=computer)))";
                } else {
                    filter = "(objectClass=person)";
                }
            }

            // number of accounts, testing if filter is working or no.
            int numberOfAccounts = LdapClient
                .countAccounts(config.getServerURL(), config.getSearchUsername(), config.getPasswordObf(),
                    config.getSearchBase(), filter);

            // rounded
            if (numberOfAccounts > 100) {
                // Counts above 100 are rounded down to whole hundreds, so 1234 becomes 1200 and
                // 150 becomes 100. Counts up to 100 stay exact.
                numberOfAccounts -= numberOfAccounts % 100;
            }

            JSONObject json = new JSONObject();
            json.put("numberOfAccounts", numberOfAccounts);
            json.put("maxNumberAccounts", LicenseManagerFactory.getInstance(getController()).getMaxAccounts());
            return json;
        } catch (JSONException e) {
            logWarning("Failed to write JSON while counting LDAP accounts: " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs the import in three steps: accounts and groups; then organizations, when the configured
     * org depth is at least 1; then ACLs, when ACL import is enabled. An empty account response
     * returns null before the later steps run. The response is parsed only after all steps, so
     * organizations and ACLs are processed even when it reports an error; the method then returns
     * null.
     */
    public JSONObject importLdapAccounts(LDAPConfiguration config) {
        LdapAccountImporter accountImporter = new LdapAccountImporter(getController(), config);
        // import accounts and groups
        String ldapResponse = accountImporter.importAllAccounts();
        if (StringUtils.isEmpty(ldapResponse)) {
            logWarning("Failed to import LDAP accounts!");
            return null;
        }

        // import organizations
        int counter = 0;
        if (config.getOrgDepth() >= 1) {
            counter = new LdapOrganizationCounter(getController(), config).syncOrganizations();
        }

        // import acls
        if (ConfigurationServerEntry.ACL_IMPORT_ENABLED.getValueBoolean(getController())) {
            new LdapAclImporter(getController(), config).importAcls();
        }

        try {
            JSONObject json = new JSONObject(ldapResponse);
            if (json.has("error")) {
                logWarning("Error while importing LDAP accounts: " + json.getString("error"));
                return null;
            }
            json.put("numberOfOrganizations", counter);
            // Builds a summary from the importer's counts and the organization count added just
            // above, e.g. "120 accounts, 8 groups and 3 organizations were imported". A missing
            // count field throws JSONException, and the method returns null.
            json.put("message", String
                .format("%s accounts, %s groups and %s organizations were imported", json.getString("numberOfAccounts"),
                    json.getString("numberOfGroups"), json.getString("numberOfOrganizations")));
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
