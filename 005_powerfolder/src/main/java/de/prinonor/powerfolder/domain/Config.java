/*
 * Holds one named client deployment profile as a set of properties and applies it to user accounts
 * on the server. autoConfigure picks one profile per account and client by trying sources in a
 * fixed order: the client's IPv4 address, LDAP group membership or the LDAP default, RADIUS,
 * organization, Shibboleth and finally the default profile. When the client reports a different
 * config URL, it sends the new URL to the client. It then calls apply, which adjusts storage quota
 * and basic permissions, grants folder permissions for each "f.<entry>" block and creates or
 * updates backup folder settings through setupFolders.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.ConfigurationLoadRequest;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.ChangePreferencesPermission;
import de.prinonor.powerfolder.security.ChangeTransferModePermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderRemovePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.cache.ConfigRepository;
import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.folder.ServerFolderService;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.net.Inet4Address;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Config domain model.
 *
 */
public class Config {
    private static final Logger LOG = Logger.getLogger(Config.class.getName());
    private String name;
    private Date lastModified;
    /**
     * Stored by reference as passed to the constructor or setProperties; getProperties returns the
     * same object, so set calls here and changes made by callers act on one shared instance.
     */
    private Properties properties;

    /**
     * Construct.
     *
     * @param name
     * @param properties
     * @param lastModified
     */
    public Config(String name, Properties properties, Date lastModified) {
        this.name = name;
        this.properties = properties;
        this.lastModified = lastModified;
    }

    /**
     * Relative location of this profile, e.g. name "Sales" gives "client_deployment/Sales.config";
     * autoConfigure resolves it to a full URL and checks it for "Default.config".
     */
    public String getURI() {
        return "client_deployment/" + name + ".config";
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * @return the number of folders in this config.
     */
    public int countFolders() {
        // Counts the entry ids that FolderSettings.loadEntryIds finds in the properties, so
        // entries with a blank folder id are counted even though apply skips them.
        return de.prinonor.powerfolder.disk.FolderSettings.loadEntryIds(properties).size();
    }

    /**
     * @return true if this config contains backup folders ($fromAccount)
     */
    public boolean containsBackupFolders() {
        // Throws before any lookup when the profile has no name.
        Reject.ifBlank(name, "Name");
        for (String entryId : de.prinonor.powerfolder.disk.FolderSettings.loadEntryIds(properties)) {
            final String folderId = de.prinonor.powerfolder.disk.FolderSettings.loadFolderID(properties, entryId);
            // Only an exact "$fromAccount" id counts here, while apply treats any id that contains
            // that text as a backup folder.
            if ("$fromAccount".equals(folderId)) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * Method to auto assign pre settings for a given client (member).
     *
     * @param controller
     * @param account
     *            the client account.
     * @param client
     *            the client connection.
     * @param newAccount
     *            if the account are new
     * @return true if the account was changed.
     */
    public static boolean autoConfigure(Controller controller,
                                        Account account, Member client, boolean newAccount) {
        Reject.ifNull(controller, "Controller");

        // Config to link to client
        Config configToAssign = null;

        // Config URL currently used by the client
        String currentClientConfig = null;

        // Each find method below returns null when nothing matches, and each later source is tried
        // only while configToAssign is still null.
        ConfigRepository repo = ServerServices.getInstance(controller).getDeploymentStore();

        // Address lookup and client messaging need a non-server client whose reconnect address is
        // IPv4; otherwise currentClientConfig stays null and no load request is sent later.
        if (client != null && !client.isServer()
                && client.getReconnectAddress() != null
                && client.getReconnectAddress().getAddress() != null
                && client.getReconnectAddress().getAddress() instanceof Inet4Address)
        {

            Identity id = client.getIdentity();
            // The URL the client reports for its current config, compared later with the resolved
            // URL of the chosen profile.
            currentClientConfig = id != null ? id.getConfigURL() : null;

            configToAssign = repo.findByAddress(
                (Inet4Address) client.getReconnectAddress().getAddress());
        }

        // LDAP group lookup runs only for LDAP-authenticated accounts with no address match; the
        // LDAP default below is tried only on this path.
        if (configToAssign == null && account.authByLDAP()) {
            // Config by group
            final LDAPConfiguration configuration = ServerPlugin.findInstance(controller).findBySearchBase(account.getLdapDN());
            if (configuration != null) {

                String ldapSearch = configuration.getSearchExpression();
                // Throws when the configured filter has no $username placeholder, so autoConfigure
                // fails instead of searching without the user.
                Reject.ifFalse(ldapSearch.contains("$username"),
                        "LDAP Search filter expression does not contain placeholder for username ($username).");
                // Wrap filter in parentheses if missing
                String searchFilter = ldapSearch.trim();
                // Wraps only when the filter has neither an opening nor a closing parenthesis,
                // e.g. "uid=$username" becomes "(uid=$username)".
                if (!searchFilter.startsWith("(") && !searchFilter.endsWith(")")) {
                    searchFilter = "(" + searchFilter + ")";
                }
                // Insert user name
                searchFilter = searchFilter.replace("$username", escapeLdapFilterValue(account.getUsername()));
                final String serverURL = configuration.getServerURL();
                final String searchDN = configuration.getSearchBase();
                final String searchName = configuration.getSearchUsername();
                final String searchPassword = Util.toString(LoginUtil.deobfuscate(configuration.getPasswordObf()));
                final String attributeName = configuration.getGroupsMemberOf();
                // Without a bind user, password, server URL or group attribute, the group search
                // is skipped and only the LDAP default remains.
                if (StringUtils.isNotBlank(searchName)
                        && StringUtils.isNotBlank(searchPassword)
                        && StringUtils.isNotBlank(serverURL)
                        && StringUtils.isNotBlank(attributeName))
                {
                    try {
                        String queryCanonical;
                        // Collects the group DNs from the configured memberOf attribute of the
                        // user found by the filter.
                        final Collection<String> memberOf = LdapClient.findMemberOfGroups(serverURL, searchName, searchPassword,
                                searchDN, searchFilter, attributeName);
                        // For Active Directory, the primary group name is added to the list, so it
                        // is checked along with the other groups.
                        if (configuration.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY) {
                            final String primaryGroupName = LdapClient.getPrimaryGroup(configuration, account);
                            if (primaryGroupName != null) {
                                memberOf.add(primaryGroupName);
                            }
                        }
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("User " + account.getUsername() + " memberOf: " + memberOf);
                        }
                        // Groups are tried in the order returned, and the first group that has a
                        // profile wins.
                        for (String group : memberOf) {
                            if (group.contains("Domain Users")) {
                                queryCanonical = "Domain Users";
                            } else {
                                // Use the value of the first RDN of the group DN
                                String[] split = group.split(",");
                                // Drops the first three characters of the first RDN, e.g.
                                // "CN=Sales,OU=Groups,DC=corp" gives "Sales"; any group containing
                                // "Domain Users" is looked up as just "Domain Users".
                                queryCanonical = split[0].substring(3);
                            }
                            configToAssign = repo.findByLdapGroup(queryCanonical);
                            if (configToAssign != null) {
                                break;
                            }
                        }
                    } catch (NamingException e) {
                        // A failed directory search is logged, not thrown; configToAssign stays
                        // null and the LDAP default is tried next.
                        LOG.warning("primaryGroup not found for '" + searchFilter + "' @ '" + serverURL
                                        + "', search base '" + searchDN + "'. " + e);
                    }
                }
            }
            // Reached for any LDAP account with no profile yet, including when no
            // LDAPConfiguration matched its DN.
            if (configToAssign == null) {
                configToAssign = repo.findLdapDefault();
            }
        }

        final boolean radius = StringUtils.isNotBlank(
                ConfigurationServerEntry.RADIUS_SERVER.getValue(controller));
        // RADIUS is tried only when a RADIUS server is configured and the account authenticates by
        // RADIUS.
        if (configToAssign == null && radius && account.authByRADIUS()) {
            configToAssign = repo.findRadius();
        }

        // Organization lookup applies to any account with a non-blank organization OID, whatever
        // its auth method.
        if (configToAssign == null
                && StringUtils.isNotBlank(account.getOrganizationOID()))
        {

            configToAssign = repo
                .findByOrganization(account.getOrganizationOID());
        }

         // Shibboleth accounts get their profile only if no earlier source matched.
         if (configToAssign == null && account.authByShibboleth()) {
             configToAssign = repo.findShibboleth();
         }

        // Go fallback if nothing else found
        if (configToAssign == null) {
            // Last source: the profile marked as default, if one exists.
            configToAssign = repo.findDefault();
        }

        // No config for this user found
        if (configToAssign == null) {
            // Nothing applied and no message sent when no profile, not even a default, exists.
            return false;
        }

        if (currentClientConfig != null) {
            // The comparison uses the full URL that the client would see, not the relative URI.
            String newClientConfig = WebUrls.resolveUrl(controller,
                configToAssign.getURI());
            // Client reports no config file yet while the default one would be assigned: ignore
            if (!currentClientConfig.contains(".config")
                    && newClientConfig.contains("Default.config"))
            {
                // Example: the client reports a URL without ".config" and the chosen profile is
                // Default; the method returns false without applying the default profile.
                return false;
            }

            // Federated accounts never get a load request; for others, any difference in URL text
            // triggers one.
            if (!currentClientConfig.equals(newClientConfig) && !account.isFederatedAccount()) {
                // Different, change
                ConfigurationLoadRequest request = new ConfigurationLoadRequest(
                    newClientConfig, null, true);
                LOG.info("Auto assigned config " + configToAssign.getName()
                        + " to client " + client + ". Account "
                        + account.getUsername());
                client.sendMessageAsynchron(request);
            }
        }
        // The profile is applied whenever one was found, even if no message was sent; the result
        // reports only account changes made by apply.
        return configToAssign.apply(controller, account, newAccount);
    }

    /**
     * Escapes the special characters of an LDAP search filter value.
     *
     * @param value
     * @return the escaped value
     */
    private static String escapeLdapFilterValue(String value) {
        // Walks the value once, so a backslash added by an escape is never escaped again.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                // Each special character becomes a backslash and two hex digits, e.g. "a*(b"
                // becomes "a\2a\28b"; all other characters pass through unchanged.
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Apply the config to an account by parsing known config keys and putting
     * them into the PowerFolder permissions system.
     * <p>
     * Expected config keys are formatted "f.[1-*].xxxx"
     *
     * @param controller
     * @param account
     *            the account to apply the permissions to
     * @param newAccount
     *            set to indicate that this account was created, allows applying
     *            other properties.
     * @return true if the account was changed.
     */
    public boolean apply(Controller controller, Account account,
                         boolean newAccount) {
        Reject.ifNull(controller, "Controller");
        Reject.ifNull(account, "Account");

        // Federated accounts are left untouched by every profile.
        if (account.isFederatedAccount()) {
            // Do NOT apply to federated accounts
            return false;
        }

        boolean changed = false;

        // Boolean.parseBoolean does not throw and returns false for null or any text other than
        // "true" in any case, so a missing key yields false.
        boolean overwrite = Boolean.valueOf(ConfigurationEntry.CONFIG_OVERWRITE_VALUES.getDefaultValue());
        String field = get(ConfigurationEntry.CONFIG_OVERWRITE_VALUES);
        try {
            overwrite = Boolean.parseBoolean(field);
        } catch (Exception e) {
            LOG.warning("Unable to parse pre-config overwrite settings value. Problem value: "
                            + field + ". Now using: " + overwrite + ". " + e);
        }
        LOG.fine("Account " + account.getUsername() + (newAccount ? " (new)" : "")
                + " applying profile " + getName() + " (overwrite? " + overwrite + ")");

        // Default: Link folders as read write
        AccessMode mode = AccessMode.fromString(
            ConfigurationServerEntry.SECURITY_FOLDER_SHARED_PERMISSION.getValue(
                controller), ConfigurationServerEntry.SECURITY_FOLDER_SHARED_PERMISSION.getDefaultValue());
        // Owner is rejected for shared folders and replaced by read/write; the mode applies only
        // to regular folder entries below.
        if (mode.equals(AccessMode.OWNER)) {
            // Owner permissions not valid here.
            Logger
                .getLogger(de.prinonor.powerfolder.disk.FolderSettings.class.getName())
                .severe("Not allowed to use owner permission as folder permission "
                    + "for shared folder. fallback read/write. Config: " + getName());
            mode = AccessMode.READ_WRITE;
        }

        // Quota and basic permissions are reset only for new accounts or when the profile enables
        // overwrite; folder permissions below are handled on every call.
        if (overwrite || newAccount) {

            // Limit storage if provided
            String mb = get(ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB);
            boolean limitStorage = StringUtils.isNotBlank(mb);
            long bytes = 0;
            if (limitStorage) {
                try {
                    // Value is in megabytes, e.g. "500" gives 500 × 1024 × 1024 = 524288000 bytes;
                    // a non-numeric value turns the limit off and leaves the quota unchanged.
                    bytes = Long.parseLong(mb) * 1024L * 1024L;
                } catch (NumberFormatException e) {
                    LOG.info("Could not parse " + ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getConfigKey() + "=" + mb);
                    limitStorage = false;
                }
            }
            if (limitStorage) {
                if (account.authByLDAP()) {
                    final LDAPConfiguration config = ServerPlugin.findInstance(controller).findBySearchBase(account.getLdapDN());
                    // For LDAP accounts the profile quota is set directly only when no quota
                    // mapping is configured for their directory or the account's storage size is
                    // -1.
                    boolean canApplyDirectly = config == null || StringUtils.isBlank(config.getMappingQuota());
                    canApplyDirectly = canApplyDirectly
                            || account.getOSSubscription().getStorageSize() == -1L;
                    // changed is set only when the stored size actually differs from the profile's
                    // value.
                    if (canApplyDirectly) {
                        if (account.getOSSubscription().getStorageSize() != bytes) {
                            // Limit quota for this account
                            account.getOSSubscription().setStorageSize(bytes);
                            changed = true;
                            LOG.fine("Account " + account.getUsername() + ": Set storage size to " + Format.formatBytes(account.getOSSubscription().getStorageSize()));
                        }
                    }

                } else {
                    // Direct apply
                    if (account.getOSSubscription().getStorageSize() != bytes) {
                        // Limit quota for this account
                        account.getOSSubscription().setStorageSize(bytes);
                        changed = true;
                    }
                }
            }

            // Overwrite? revoke basic permissions
            if (account.hasPermission(FolderCreatePermission.INSTANCE)) {
                // Each of the four basic permissions is revoked before the profile's defaults are
                // granted, so only permissions listed in the profile remain among them.
                account.revoke(FolderCreatePermission.INSTANCE);
                changed = true;
            }
            if (account.hasPermission(ChangePreferencesPermission.INSTANCE)) {
                account.revoke(ChangePreferencesPermission.INSTANCE);
                changed = true;
            }
            if (account.hasPermission(FolderRemovePermission.INSTANCE)) {
                account.revoke(FolderRemovePermission.INSTANCE);
                changed = true;
            }
            if (account.hasPermission(ChangeTransferModePermission.INSTANCE)) {
                account.revoke(ChangeTransferModePermission.INSTANCE);
                changed = true;
            }

            // Apply default permissions
            String permissionField = get(ConfigurationServerEntry.SECURITY_DEFAULT_PERMISSIONS);
            // Comma-separated class names from the security package, e.g.
            // "FolderCreatePermission"; spaces are not trimmed, so " FolderCreatePermission" fails
            // to resolve.
            if (StringUtils.isNotBlank(permissionField)) {
                String[] permissionsNames = permissionField.split(",");
                for (String permName : permissionsNames) {
                    try {
                        // An unknown name or failed instantiation is logged at severe level and
                        // skipped; the remaining names are still processed.
                        Class<Permission> permClass = (Class<Permission>) Class
                                .forName("de.prinonor.powerfolder.security."
                                        + permName);
                        Permission perm;
                        try {
                            // Uses a static INSTANCE field if the class has one, else a new
                            // instance from the no-argument constructor.
                            perm = (Permission) permClass.getField("INSTANCE")
                                    .get(null);
                        } catch (Exception e) {
                            // Try create new instance
                            perm = permClass.newInstance();
                        }

                        // Each resolved permission sets changed, even when the account already
                        // held it.
                        account.grant(perm);
                        changed = true;
                        LOG.fine("Account " + account.getUsername() + ": Granted "+ perm);
                    } catch (Exception e) {
                        LOG.severe("Unable to resolve permission: "
                                + permName + ". " + e);
                    }
                }
            }
        }

        // Build map of potential backup folders already on account, by folder name.
        Map<String, FolderPermission> folderPermissionMap =
                new HashMap<>();
        // Keyed by folder name, so a later folder permission with the same name replaces an
        // earlier one in the map.
        for (Permission permission : account.getPermissions()) {
            if (permission instanceof FolderPermission) {
                FolderPermission folderPermission = (FolderPermission) permission;
                // Built before the optional drop, so a backup folder named here keeps its existing
                // folder identity and is granted again, not set up anew.
                folderPermissionMap.put(folderPermission.getFolder().getName(), folderPermission);
            }
        }

        // Drop all folder setting ?
        // (Warning: will drop all access already on the folder!)
        boolean drop = Boolean.valueOf(ConfigurationEntry.CONFIG_DROP_FOLDER_SETTINGS.getDefaultValue());
        field = get(ConfigurationEntry.CONFIG_DROP_FOLDER_SETTINGS);
        try {
            drop = Boolean.parseBoolean(field);
        } catch (Exception e) {
            LOG.warning("Unable to parse pre-config drop folders settings value. Problem value: "
                            + field + ". Now using: " + drop + ". " + e);
        }
        // Drop clears every folder permission before the profile's folders are granted, removing
        // access that came from elsewhere.
        if (drop) {
            account.revokeAllFolderPermission();
        }

        // Create proper folder permissions
        Map<FolderInfo, String> backupFolderSettings = new HashMap<>();

        // For each folder setting in pre-config...
        for (String currentEntryId : de.prinonor.powerfolder.disk.FolderSettings.loadEntryIds(properties)) {

            // ... extract folderId key...
            String entryFolderId = properties.getProperty("f." + currentEntryId + ".id");
            // Entries without a folder id are skipped entirely.
            if (StringUtils.isBlank(entryFolderId)) {
                continue;
            }

            // ... extract folderName key...
            String entryFolderName = properties.getProperty("f." + currentEntryId + ".name");

            FolderPermission folderPermission;

            // ... if its a backup folder, grant ownership of the account's backup folder...
            if (entryFolderId.contains("$fromAccount")) {

                // Backup folder
                folderPermission = folderPermissionMap.get(entryFolderName);

                // No existing permission under this folder name: a new backup folder tied to the
                // account is planned and owned by it.
                if (folderPermission == null) {

                    // Doesn't yet exist - create
                    FolderInfo backupFolder =
                            FolderInfoFactory.backupFolderOfAccount(entryFolderName, account.createInfo());

                    // Save for latter creation as part of account.
                    backupFolderSettings.put(backupFolder, currentEntryId);

                    // The map entry keeps the properties entry id so setupFolders can load this
                    // entry's settings.
                    folderPermission = FolderPermission.owner(backupFolder);
                }

            } else {
                // Regular folder
                folderPermission = FolderPermission.get(
                        FolderInfoFactory.newTopFolder(entryFolderId, entryFolderName), mode);
            }

            // Only permissions the account lacks are granted, so repeated calls do not set changed
            // for folders.
            if (folderPermission != null && !account.hasPermission(folderPermission)) {
                account.grant(folderPermission);
                LOG.info("Granted " + folderPermission + " to account " + account.getUsername());
                changed = true;
            }
        }

        // Create backup folders for this account
        setupFolders(controller, account, backupFolderSettings);
        // Reports permission and quota changes only; backup folders set up above do not affect it.
        return changed;
    }

    /**
     * Setup the backup folders of an account.
     *
     * @param controller
     * @param account
     * @param backupFolders
     */
    private void setupFolders(Controller controller, Account account, Map<FolderInfo, String> backupFolders) {
        // Only backup folders first planned during this apply call are handled; existing ones
        // found in the permission map are not passed here.
        FolderSettingsDAO folderSettingsQueries = ServerServices.getInstance(controller).getFolderSettingsDAO();
        for (Iterator<FolderInfo> iterator = backupFolders.keySet().iterator(); iterator
                .hasNext();) {

            FolderInfo backupFolderInfo = iterator.next();
            String entryId = backupFolders.get(backupFolderInfo);

            // Server-wide defaults fill in values the entry does not set and are read again for
            // each folder.
            int versions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(controller);
            String defaultTransferMode = ConfigurationEntry.DEFAULT_TRANSFER_MODE.getValue(controller);
            boolean map = ConfigurationEntry.FOLDER_MAP_USER_DIRECTORIES.getValueBoolean(controller);

            // Resolve correct local base dir
            de.prinonor.powerfolder.disk.FolderSettings settings = de.prinonor.powerfolder.disk.FolderSettings.load(properties, entryId,
                    versions, defaultTransferMode, map, false)
                    .changeBaseDir(ServerFolderService.createEncryptableFolderDir(controller, account, backupFolderInfo,
                    EncryptedFileSystemUtils.isEncryptionActivatedAndDefault(controller)));

            // Folders already stored only get archive versions, sync profile and base path
            // updated; no folder is created for them.
            if (folderSettingsQueries.exists(backupFolderInfo.getId())) {
                // Already stored: update the stored settings
                FolderSettings settingsFromDB = folderSettingsQueries
                    .findById(backupFolderInfo.id);
                // Stored settings take the values just loaded from this profile entry, with the
                // base dir replaced by the account's folder dir.
                settingsFromDB.setArchiveVersions(settings.getVersions());
                settingsFromDB.setSyncProfile(settings.getSyncProfile().getFieldList());
                settingsFromDB.setBasePath(settings.getLocalBaseDirString());
                folderSettingsQueries.store(settingsFromDB);
                LOG.info("Updated folder settings " + backupFolderInfo.getLocalizedName()
                        + " for " + account.getUsername() + " at " + settings.getLocalBaseDirString());
                continue;
            }

            // New backup folders are created through the folder repository with the loaded
            // settings, then get default excludes.
            Folder folder = controller.getFolderRepository().createFolder(
                backupFolderInfo, settings);
            // Add default excludes.
            folder.addDefaultExcludes();
            LOG.info("Setup folder " + backupFolderInfo.getLocalizedName()
                    + " for " + account.getUsername() + " at " + folder.getLocalBase());
        }
    }

    /**
     *
     * Sets or removes a specific value.
     *
     * @param key
     * @param value
     *            the value, null to remove the key.
     */
    public void set(ConfigurationEntry key, String value) {
        // A null value removes the key, so a later get returns null for it.
        if (value == null) {
            properties.remove(key.getConfigKey());
        } else {
            properties.setProperty(key.getConfigKey(), value);
        }
    }

    /**
     * Sets or removes a specific value for the server (only).
     *
     * @param key
     * @param value
     *            the value, null to remove the key.
     */
    public void set(ConfigurationServerEntry key, String value) {
        // Same storage as the client entry overload; only the key type differs.
        if (value == null) {
            properties.remove(key.getConfigKey());
        } else {
            properties.setProperty(key.getConfigKey(), value);
        }
    }

    /**
     * @param key
     *            the config key to get
     * @return the value
     */
    public String get(ConfigurationEntry key) {
        // Returns null when the key is absent; callers parse or check for blank themselves.
        return properties.getProperty(key.getConfigKey());
    }

    /**
     * @param key
     *            the config key to get
     * @return the value
     */
    public String get(ConfigurationServerEntry key) {
        // Reads the same properties object as the client entry overload.
        return properties.getProperty(key.getConfigKey());
    }

    @Override
    public String toString() {
        // Only the name appears, so log lines that print a Config do not include its properties.
        return "Config [name=" + name + "]";
    }
}
