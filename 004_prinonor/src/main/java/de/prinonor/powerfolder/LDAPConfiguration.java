/*
 * Holds the settings of one LDAP server in fields and mirrors them into a shared Properties object
 * under keys of the form "ldap.<index>.<name>". The annotated fields are found by reflection, so
 * load, addConfigToProperties, toJSONObject and populateFromJSON all walk the same list, and a new
 * annotated field joins all four at once. serverType carries no annotation and is handled beside
 * them under its own key. Setters write to the properties at once, while setIndex and
 * populateFromJSON rewrite them in bulk. With null properties, values live only in memory.
 */
package de.prinonor.powerfolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.json.JSONObject;

import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

/**
 * The settings of one LDAP server (directory of accounts): kept in the configuration under
 * "ldap.&lt;index&gt;.&lt;setting&gt;" (each setting marked with {@link ConfigurationEntryExtension}),
 * and as JSON for the web pages. The password of the search user is stored obfuscated.
 */
public class LDAPConfiguration {

    private static final Logger LOG = Logger.getLogger(LDAPConfiguration.class.getName());
    public static final String PREFIX = "ldap.";

    /**
     * The kinds of LDAP servers.
     */
    public enum LDAPType {
        /** A Microsoft Active Directory. */
        ACTIVE_DIRECTORY,
        /** Any other LDAP server. */
        GENERIC
    }

    /**
     * Part of every key this object reads or writes. It changes only through setIndex, which moves
     * the keys with it.
     */
    private int index;
    /**
     * May be null. Every path that writes to it checks for null first.
     */
    private final Properties config;
    /**
     * Set by load, populateLDAPType and populateFromJSON, and stored under the key "serverType"
     * beside the annotated settings.
     */
    private LDAPType serverType = LDAPType.GENERIC;

    /**
     * The annotation name serves as both the key suffix and the JSON name. An initializer value
     * stays as the default whenever the key is missing.
     */
    @ConfigurationEntryExtension(name = "serverURL")
    private String serverURL;
    @ConfigurationEntryExtension(name = "searchBase")
    private String searchBase;
    @ConfigurationEntryExtension(name = "searchUsername")
    private String searchUsername;
    @ConfigurationEntryExtension(name = "passwordObf")
    private String passwordObf;
    @ConfigurationEntryExtension(name = "searchExpression")
    private String searchExpression = "(objectClass=person)";
    @ConfigurationEntryExtension(name = "importExpression")
    private String importExpression;
    @ConfigurationEntryExtension(name = "groupsExpression")
    private String groupsExpression;
    @ConfigurationEntryExtension(name = "groupsMemberOf")
    private String groupsMemberOf = "memberOf";
    @ConfigurationEntryExtension(name = "mappingUsername")
    private String mappingUsername = "uid";
    @ConfigurationEntryExtension(name = "mappingMail")
    private String mappingMail = "mail";
    @ConfigurationEntryExtension(name = "mappingGivenName")
    private String mappingGivenName;
    @ConfigurationEntryExtension(name = "mappingMiddleName")
    private String mappingMiddleName;
    @ConfigurationEntryExtension(name = "mappingSurname")
    private String mappingSurname;
    @ConfigurationEntryExtension(name = "mappingCommonName")
    private String mappingCommonName;
    @ConfigurationEntryExtension(name = "mappingDisplayName")
    private String mappingDisplayName;
    @ConfigurationEntryExtension(name = "mappingTelephone")
    private String mappingTelephone;
    @ConfigurationEntryExtension(name = "mappingTitle")
    private String mappingTitle;
    @ConfigurationEntryExtension(name = "mappingQuota")
    private String mappingQuota;
    @ConfigurationEntryExtension(name = "mappingExpiration")
    private String mappingExpiration;
    @ConfigurationEntryExtension(name = "mappingValidFrom")
    private String mappingValidFrom;
    @ConfigurationEntryExtension(name = "mappingCustom1")
    private String mappingCustom1;
    @ConfigurationEntryExtension(name = "mappingCustom2")
    private String mappingCustom2;
    @ConfigurationEntryExtension(name = "mappingCustom3")
    private String mappingCustom3;
    @ConfigurationEntryExtension(name = "quotaUnit")
    private String quotaUnit = "GB";
    /**
     * One comma-separated string, split by getUsernameSuffixes on each call.
     */
    @ConfigurationEntryExtension(name = "usernameSuffixes")
    private String usernameSuffixes;
    @ConfigurationEntryExtension(name = "name")
    private String name;
    /**
     * Integer and Boolean are boxed types so that setField can choose the parser from the field
     * type. A value that fails to parse leaves this initial 0.
     */
    @ConfigurationEntryExtension(name = "orgDepth")
    private Integer orgDepth = 0;
    @ConfigurationEntryExtension(name = "syncType")
    private Integer syncType = 0;
    @ConfigurationEntryExtension(name = "syncTime")
    private Integer syncTime = 0;
    @ConfigurationEntryExtension(name = "matchEmail")
    private Boolean matchEmail = false;
    @ConfigurationEntryExtension(name = "syncGroupsEnabled")
    private Boolean syncGroupsEnabled = false;

    /**
     * @param config
     *            the configuration the settings are read from and written to; null for settings
     *            that are only used at once (e.g. to test a connection)
     */
    public LDAPConfiguration(int index, Properties config) {
        // Field initializers have already run at this point, so load overwrites only the defaults
        // whose keys exist.
        this.index = index;
        this.config = config;
        if (config != null) {
            load();
        }
    }

    private void load() {
        // Static members such as LOG and PREFIX carry no annotation and are skipped.
        for (Field field : getClass().getDeclaredFields()) {
            ConfigurationEntryExtension extension = field.getAnnotation(ConfigurationEntryExtension.class);
            if (extension == null) {
                continue;
            }
            // With no key for a setting, the field keeps its initializer default.
            String value = config.getProperty(key(extension.name()));
            if (value != null) {
                setField(field, value);
            }
        }
        // Enum valueOf is case-sensitive, so "generic" is rejected with a warning and the type
        // stays GENERIC.
        String type = config.getProperty(key("serverType"));
        if (type != null) {
            try {
                serverType = LDAPType.valueOf(type);
            } catch (IllegalArgumentException e) {
                LOG.warning("Unknown LDAP server type " + type);
            }
        }
    }

    /**
     * Parses text for the field's type. The value " 2 " gives orgDepth 2, while "x" throws
     * NumberFormatException, which is logged and leaves the field unchanged. Boolean.valueOf gives
     * true only for "true" in any case, so "yes" becomes false. String fields take the value
     * untrimmed.
     */
    private void setField(Field field, String value) {
        try {
            if (field.getType() == Integer.class) {
                field.set(this, Integer.valueOf(value.trim()));
            } else if (field.getType() == Boolean.class) {
                field.set(this, Boolean.valueOf(value.trim()));
            } else {
                field.set(this, value);
            }
        } catch (IllegalAccessException | NumberFormatException e) {
            LOG.warning("Unable to read LDAP setting " + field.getName() + "=" + value + ": " + e);
        }
    }

    /**
     * With index 2 and name "serverURL", the key is "ldap.2.serverURL".
     */
    private String key(String name) {
        return PREFIX + index + '.' + name;
    }

    /**
     * A null value removes the key, so a later load keeps the field's default rather than reading
     * null.
     */
    private void store(String name, String value) {
        if (config == null) {
            return;
        }
        if (value != null) {
            config.setProperty(key(name), value);
        } else {
            config.remove(key(name));
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * Moves the settings to another index.
     */
    public void setIndex(int index) {
        // Removal has to run while index still holds the old value. Otherwise the old keys would
        // stay behind next to the new ones.
        removeLDAPFromConfig();
        this.index = index;
        if (config != null) {
            // Writes every non-null field and the type under the new index.
            addConfigToProperties(config);
        }
    }

    public LDAPType getServerType() {
        return serverType;
    }

    public String getServerURL() {
        return serverURL;
    }

    /**
     * Each setter changes the field and at once the matching key, if there are properties.
     */
    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
        store("serverURL", serverURL);
    }

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
        store("searchBase", searchBase);
    }

    public String getSearchUsername() {
        return searchUsername;
    }

    public void setSearchUsername(String searchUsername) {
        this.searchUsername = searchUsername;
        store("searchUsername", searchUsername);
    }

    public String getPasswordObf() {
        return passwordObf;
    }

    public void setPasswordObf(String passwordObf) {
        this.passwordObf = passwordObf;
        store("passwordObf", passwordObf);
    }

    public String getSearchExpression() {
        return searchExpression;
    }

    public void setSearchExpression(String searchExpression) {
        this.searchExpression = searchExpression;
        store("searchExpression", searchExpression);
    }

    public String getImportExpression() {
        return importExpression;
    }

    public void setImportExpression(String importExpression) {
        this.importExpression = importExpression;
        store("importExpression", importExpression);
    }

    public String getGroupsExpression() {
        return groupsExpression;
    }

    public void setGroupsExpression(String groupsExpression) {
        this.groupsExpression = groupsExpression;
        store("groupsExpression", groupsExpression);
    }

    public String getGroupsMemberOf() {
        return groupsMemberOf;
    }

    public void setGroupsMemberOf(String groupsMemberOf) {
        this.groupsMemberOf = groupsMemberOf;
        store("groupsMemberOf", groupsMemberOf);
    }

    public String getMappingUsername() {
        return mappingUsername;
    }

    public void setMappingUsername(String mappingUsername) {
        this.mappingUsername = mappingUsername;
        store("mappingUsername", mappingUsername);
    }

    public String getMappingMail() {
        return mappingMail;
    }

    public void setMappingMail(String mappingMail) {
        this.mappingMail = mappingMail;
        store("mappingMail", mappingMail);
    }

    public String getMappingGivenName() {
        return mappingGivenName;
    }

    public void setMappingGivenName(String mappingGivenName) {
        this.mappingGivenName = mappingGivenName;
        store("mappingGivenName", mappingGivenName);
    }

    public String getMappingMiddleName() {
        return mappingMiddleName;
    }

    public void setMappingMiddleName(String mappingMiddleName) {
        this.mappingMiddleName = mappingMiddleName;
        store("mappingMiddleName", mappingMiddleName);
    }

    public String getMappingSurname() {
        return mappingSurname;
    }

    public void setMappingSurname(String mappingSurname) {
        this.mappingSurname = mappingSurname;
        store("mappingSurname", mappingSurname);
    }

    public String getMappingCommonName() {
        return mappingCommonName;
    }

    public void setMappingCommonName(String mappingCommonName) {
        this.mappingCommonName = mappingCommonName;
        store("mappingCommonName", mappingCommonName);
    }

    public String getMappingDisplayName() {
        return mappingDisplayName;
    }

    public void setMappingDisplayName(String mappingDisplayName) {
        this.mappingDisplayName = mappingDisplayName;
        store("mappingDisplayName", mappingDisplayName);
    }

    public String getMappingTelephone() {
        return mappingTelephone;
    }

    public void setMappingTelephone(String mappingTelephone) {
        this.mappingTelephone = mappingTelephone;
        store("mappingTelephone", mappingTelephone);
    }

    public String getMappingTitle() {
        return mappingTitle;
    }

    public void setMappingTitle(String mappingTitle) {
        this.mappingTitle = mappingTitle;
        store("mappingTitle", mappingTitle);
    }

    public String getMappingQuota() {
        return mappingQuota;
    }

    public void setMappingQuota(String mappingQuota) {
        this.mappingQuota = mappingQuota;
        store("mappingQuota", mappingQuota);
    }

    public String getMappingExpiration() {
        return mappingExpiration;
    }

    public void setMappingExpiration(String mappingExpiration) {
        this.mappingExpiration = mappingExpiration;
        store("mappingExpiration", mappingExpiration);
    }

    public String getMappingValidFrom() {
        return mappingValidFrom;
    }

    public void setMappingValidFrom(String mappingValidFrom) {
        this.mappingValidFrom = mappingValidFrom;
        store("mappingValidFrom", mappingValidFrom);
    }

    public String getMappingCustom1() {
        return mappingCustom1;
    }

    public void setMappingCustom1(String mappingCustom1) {
        this.mappingCustom1 = mappingCustom1;
        store("mappingCustom1", mappingCustom1);
    }

    public String getMappingCustom2() {
        return mappingCustom2;
    }

    public void setMappingCustom2(String mappingCustom2) {
        this.mappingCustom2 = mappingCustom2;
        store("mappingCustom2", mappingCustom2);
    }

    public String getMappingCustom3() {
        return mappingCustom3;
    }

    public void setMappingCustom3(String mappingCustom3) {
        this.mappingCustom3 = mappingCustom3;
        store("mappingCustom3", mappingCustom3);
    }

    public String getQuotaUnit() {
        return quotaUnit;
    }

    public void setQuotaUnit(String quotaUnit) {
        this.quotaUnit = quotaUnit;
        store("quotaUnit", quotaUnit);
    }

    /**
     * @return the user name suffixes (e.g. "@example.org") whose accounts this server knows.
     */
    public List<String> getUsernameSuffixes() {
        // Builds a new list each time. The value " @a.org, ,@b.org" gives ["@a.org", "@b.org"],
        // and null gives an empty list.
        List<String> suffixes = new ArrayList<>();
        if (usernameSuffixes != null) {
            for (String suffix : usernameSuffixes.split(",")) {
                if (!suffix.isBlank()) {
                    suffixes.add(suffix.trim());
                }
            }
        }
        return suffixes;
    }

    public void setUsernameSuffixes(String usernameSuffixes) {
        this.usernameSuffixes = usernameSuffixes;
        store("usernameSuffixes", usernameSuffixes);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        store("name", name);
    }

    public int getOrgDepth() {
        // Gives 0 if the field is null.
        return orgDepth != null ? orgDepth : 0;
    }

    public void setOrgDepth(int orgDepth) {
        this.orgDepth = orgDepth;
        // Stored as decimal text, which setField parses back on load.
        store("orgDepth", String.valueOf(orgDepth));
    }

    public int getSyncType() {
        return syncType != null ? syncType : 0;
    }

    public void setSyncType(int syncType) {
        this.syncType = syncType;
        store("syncType", String.valueOf(syncType));
    }

    public int getSyncTime() {
        return syncTime != null ? syncTime : 0;
    }

    public void setSyncTime(int syncTime) {
        this.syncTime = syncTime;
        store("syncTime", String.valueOf(syncTime));
    }

    public boolean isMatchEmail() {
        return matchEmail != null && matchEmail;
    }

    public void setMatchEmail(boolean matchEmail) {
        this.matchEmail = matchEmail;
        store("matchEmail", String.valueOf(matchEmail));
    }

    public boolean isSyncGroupsEnabled() {
        return syncGroupsEnabled != null && syncGroupsEnabled;
    }

    public void setSyncGroupsEnabled(boolean syncGroupsEnabled) {
        this.syncGroupsEnabled = syncGroupsEnabled;
        store("syncGroupsEnabled", String.valueOf(syncGroupsEnabled));
    }

    /**
     * @return the password of the search user in clear text.
     */
    public String getPassword() {
        return Util.toString(LoginUtil.deobfuscate(passwordObf));
    }

    public void setPassword(String password) {
        // A null password clears passwordObf and removes its key.
        setPasswordObf(password != null ? LoginUtil.obfuscate(password.toCharArray()) : null);
    }

    /**
     * @return true if the accounts' expiration date comes from the directory.
     */
    public boolean isExpirationMapped() {
        // True for any non-blank attribute name.
        return StringUtils.isNotBlank(mappingExpiration);
    }

    /**
     * Asks the server (its root entry) whether it is an Active Directory and keeps the answer.
     */
    public void populateLDAPType() {
        // Settings for the JDK LDAP provider. A simple bind is used only when a search user is
        // set; otherwise no credentials are given.
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, serverURL);
        if (StringUtils.isNotBlank(searchUsername)) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, searchUsername);
            env.put(Context.SECURITY_CREDENTIALS, String.valueOf(getPassword()));
        }
        // Connect timeout in milliseconds, so ten seconds.
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        try {
            DirContext ctx = new InitialDirContext(env);
            try {
                // Reads only these two attributes of the root entry (empty name). If the server
                // returns either one, it counts as an Active Directory; with neither, it counts as
                // GENERIC.
                Attributes root = ctx.getAttributes("", new String[]{"forestFunctionality", "rootDomainNamingContext"});
                serverType = root.size() > 0 ? LDAPType.ACTIVE_DIRECTORY : LDAPType.GENERIC;
            } finally {
                // Closes the context in finally, so it is released even when the attribute read
                // throws.
                ctx.close();
            }
        } catch (NamingException e) {
            // On failure, serverType keeps its previous value.
            LOG.log(Level.WARNING, "Unable to find the type of LDAP server " + serverURL + ": " + e);
        }
        // Runs in both cases, so the stored type matches the field.
        store("serverType", serverType.name());
    }

    /**
     * Removes the settings of this index from the configuration.
     */
    public void removeLDAPFromConfig() {
        if (config == null) {
            return;
        }
        // The trailing dot keeps index 1 from matching keys of index 10, such as "ldap.10.name".
        String prefix = PREFIX + index + '.';
        // stringPropertyNames returns a set that is not backed by the properties, so removing keys
        // inside the loop does not disturb the iteration.
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                config.remove(key);
            }
        }
    }

    /**
     * Writes the settings (those that are set) to the properties.
     */
    public void addConfigToProperties(Properties target) {
        // Null fields are skipped, so any key the target already has for them stays. The type is
        // always written.
        for (Field field : getClass().getDeclaredFields()) {
            ConfigurationEntryExtension extension = field.getAnnotation(ConfigurationEntryExtension.class);
            if (extension == null) {
                continue;
            }
            try {
                // A boxed value turns into its text form, for example Integer 3 into "3" and
                // Boolean false into "false".
                Object value = field.get(this);
                if (value != null) {
                    target.setProperty(key(extension.name()), String.valueOf(value));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        target.setProperty(key("serverType"), serverType.name());
    }

    /**
     * @return the settings as JSON, the index as "ldapindex".
     */
    public JSONObject toJSONObject() {
        // Uses the same names as the key suffixes, plus "ldapindex" and "serverType". Null fields
        // are left out.
        JSONObject json = new JSONObject();
        json.put("ldapindex", index);
        json.put("serverType", serverType.name());
        for (Field field : getClass().getDeclaredFields()) {
            ConfigurationEntryExtension extension = field.getAnnotation(ConfigurationEntryExtension.class);
            if (extension == null) {
                continue;
            }
            try {
                Object value = field.get(this);
                if (value != null) {
                    json.put(extension.name(), value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return json;
    }

    /**
     * Takes the settings of the JSON (as {@link #toJSONObject()} writes them) and writes them to
     * the configuration.
     */
    public void populateFromJSON(JSONObject json) {
        // Fields missing from the JSON keep their values. Present values are turned into text and
        // parsed as in load, so a JSON number 3 becomes "3" and then 3.
        for (Field field : getClass().getDeclaredFields()) {
            ConfigurationEntryExtension extension = field.getAnnotation(ConfigurationEntryExtension.class);
            if (extension != null && json.has(extension.name())) {
                setField(field, String.valueOf(json.get(extension.name())));
            }
        }
        if (json.has("serverType")) {
            try {
                serverType = LDAPType.valueOf(json.getString("serverType"));
            } catch (IllegalArgumentException e) {
                LOG.warning("Unknown LDAP server type " + json.get("serverType"));
            }
        }
        // Writes all settings in one pass, because setField does not store as the setters do.
        if (config != null) {
            addConfigToProperties(config);
        }
    }

    @Override
    public String toString() {
        return "LDAP server " + index + " (" + serverURL + ")";
    }
}
