/*
 * Serves an admin-only JSON API over the named configurations kept in the deployment store. doPost
 * checks admin rights and then dispatches on the "action" parameter. getAll and
 * getDefaultConfiguration need no named configuration; every other action first looks one up by
 * the "name" parameter. The read actions build a JSONArray and send it with sendResultSet, while
 * the write actions change the Config's Properties, store it again and reply with a translated
 * message. Folder entries live under "f.<entryId>.<field>" keys, and other property keys reach
 * clients with dots replaced by underscores, which setProperties turns back into dots.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.ChangePreferencesPermission;
import de.prinonor.powerfolder.security.ChangeTransferModePermission;
import de.prinonor.powerfolder.security.ComputersAppPermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderRemovePermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler below is private and reached only through doPost, which runs the permission check
 * first.
 */
public class ConfigurationAPIServlet extends AbstractAPIServlet {

    /**
     * <p>Constructor for ConfigurationAPIServlet.</p>
     *
     * @param controller a {@link de.prinonor.powerfolder.Controller} object.
     */
    public ConfigurationAPIServlet(Controller controller) {
        super(controller);
    }

    /** {@inheritDoc} */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // GET is handled exactly like POST, so each action can be called either way and reads its
        // parameters through getParameter in the same manner.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // The JSON headers are set before any branch, so result sets and error messages alike go
        // out with them.
        RequestUtils.setJsonResponseHeaders(resp);
        // The admin check runs before the action is read. The returned account is handed to each
        // handler, where it appears only in log lines.
        Account account = requiredAdminPermission();

        String action = req.getParameter("action");

        // Action names match case-insensitively. A missing action matches nothing and falls
        // through to the name lookup, which ends in "configuration not found" or "action not
        // found".
        if ("getAll".equalsIgnoreCase(action)) {
            getAll(req, resp, account);
            return;

        } else if ("getDefaultConfiguration".equalsIgnoreCase(action)) {
            getDefaultConfiguration(req, resp, account);
            return;
        }

        // A blank or absent name gives null without querying the store.
        Config config = getConfig(req.getParameter("name"));

        // store is exempt from the 404 because it creates a new configuration when none exists
        // under the given name.
        if (null == config && !"store".equalsIgnoreCase(action)) {
            sendMessageWithStatus(
                req, resp, t(req, "api.configuration_not_found"),
                HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // From here on config is non-null for every action except store.
        if ("getFolders".equalsIgnoreCase(action)) {
            getFolders(req, resp, account, config);
        } else if ("getProperties".equalsIgnoreCase(action)) {
            getProperties(req, resp, account, config);
        } else if ("getOrganizations".equalsIgnoreCase(action)) {
            getOrganizations(req, resp, account, config);

        } else if ("setFolders".equalsIgnoreCase(action)) {
            setFolders(req, resp, account, config);
        } else if ("setProperties".equalsIgnoreCase(action)) {
            setProperties(req, resp, account, config);
        } else if ("setOrganizations".equalsIgnoreCase(action)) {
            setOrganizations(req, resp, account, config);

        } else if ("store".equalsIgnoreCase(action)) {
            store(req, resp, account, config);
        } else if ("delete".equalsIgnoreCase(action)) {
            delete(req, resp, account, config);
        } else {
            sendMessageWithStatus(
                req, resp, t(req, "api.action_not_found"),
                HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Lists every stored configuration, each converted by configToJSON. An empty store yields an
     * empty array.
     */
    private void getAll(HttpServletRequest req, HttpServletResponse resp,
        Account account) throws IOException
    {
        // This permission is needed on top of the admin check that doPost already ran.
        requiresPermission(ComputersAppPermission.INSTANCE);

        Collection<Config> configs =
            getDAOProvider().getDeploymentStore().findAll();
        try {
            JSONArray json = new JSONArray();
            for (Config config : configs) {
                json.put(configToJSON(config));
            }
            logAPI(
                "ConfigurationAPI#getAll - called by [Account : %s @ %s]",
                account.getDisplayName(), req.getRemoteAddr());
            sendResultSet(req, resp, json);
        } catch (JSONException e) {
            logAPI("Cannot write configs for %s", account);
            sendMessageWithStatus(
                req, resp, t(req, "api.server_error"),
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void getFolders(HttpServletRequest req, HttpServletResponse resp,
        Account account, Config config) throws IOException
    {
        // These controller-wide defaults are passed to FolderSettings.load, which uses them for
        // values an entry does not set itself.
        int defaultVersions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS
            .getValueInt(getController());
        String defaultSyncProfileText = ConfigurationEntry.DEFAULT_TRANSFER_MODE
            .getValue(getController());
        boolean useOSLocations = ConfigurationEntry.FOLDER_MAP_USER_DIRECTORIES
            .getValueBoolean(getController());

        Properties properties = config.getProperties();

        // Get entry ids (mapping)
        Set<String> entryIds = FolderSettings.loadEntryIds(properties);

        try {
            JSONArray json = new JSONArray();

            // Each entry id yields one JSON object. id and excludes are read raw, so entry "3"
            // reads "f.3.id" and "f.3.excludes". With org.json, putting a null value removes the
            // key, so an unset field is simply absent from that object.
            for (String entryId : entryIds) {
                JSONObject jsonObject = new JSONObject();

                FolderSettings folderSettings = FolderSettings.load(
                    properties, entryId, defaultVersions, defaultSyncProfileText,
                    useOSLocations, false);
                String folderName
                    = FolderSettings.loadFolderName(properties, entryId);
                String folderId = properties.getProperty("f." + entryId + ".id");
                String excludes =  properties.getProperty("f." + entryId + ".excludes");

                jsonObject.put("entryID", entryId);
                jsonObject.put("folderID", folderId);
                jsonObject.put("folderName", folderName);
                jsonObject.put("excludes", excludes);

                // Folder settings might not be loadable
                if (folderSettings != null) {
                    // versions and directory are only added when the settings could be loaded. The
                    // id, name and excludes are sent in either case.
                    jsonObject.put("versions", folderSettings.getVersions());
                    jsonObject.put("directory",
                        folderSettings.getLocalBaseDirString());
                }
                json.put(jsonObject);
            }

            logAPI(
                "ConfigurationAPI#getFolders - called by [Account : %s @ %s], " +
                    "Config : %s",
                account.getDisplayName(), req.getRemoteAddr(), config);
            sendResultSet(req, resp, json);
        } catch (JSONException e) {
            logAPI("Cannot write organizations for %s", config);
            sendMessageWithStatus(
                req, resp, t(req, "api.server_error"),
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns every property except folder entries, one {key, value} object each, with dots in the
     * key turned into underscores: "a.b.c" becomes "a_b_c". The casts assume that every key and
     * value in the Properties is a String.
     */
    private void getProperties(HttpServletRequest req, HttpServletResponse resp,
        Account account, Config config) throws IOException
    {
        try {
            JSONArray json = new JSONArray();

            Properties properties = config.getProperties();
            Iterator<Map.Entry<Object, Object>> iterator
                = properties.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = iterator.next();

                String key = (String) entry.getKey();
                // Do not add folder config items.
                if (!key.startsWith("f.")) {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("key", key.replace(".", "_"));
                    jsonObject.put("value", (String) entry.getValue());

                    json.put(jsonObject);
                }
            }

            logAPI(
                "ConfigurationAPI#getProperties - called by [Account : %s @ %s]," +
                    " Config : %s",
                account.getDisplayName(), req.getRemoteAddr(), config);
            sendResultSet(req, resp, json);
        } catch (JSONException e) {
            logAPI("Cannot write organizations for %s", config);
            sendMessageWithStatus(
                req, resp, t(req, "api.server_error"),
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void getOrganizations(
        HttpServletRequest req, HttpServletResponse resp, Account account,
        Config config) throws IOException
    {
        // The entry holds comma-separated organization OIDs.
        String orgList = config.get(ConfigurationEntry.CONFIG_ORGANIZATION);
        if (orgList != null) {
            // The split does not trim, so "o1, o2" looks up "o1" and " o2". An OID the DAO does
            // not know is skipped silently rather than reported.
            String[] orgOids = orgList.split(",");
            try {
                JSONArray json = new JSONArray();

                for (String oid : orgOids) {
                    Organization org =
                        getDAOProvider().getOrganizationDAO().findById(oid);
                    if (org != null) {
                        json.put(OrganizationsAPIServlet.organizationToJSON(
                            org, getDAOProvider().getOrganizationDAO()));
                    }
                }

                logAPI(
                    "ConfigurationAPI#getOrganizations - called by [Account : %s @ %s]," +
                        " Config : %s",
                    account.getDisplayName(), req.getRemoteAddr(), config);
                sendResultSet(req, resp, json);
            } catch (JSONException e) {
                logAPI("Cannot write organizations for %s", config);
                sendMessageWithStatus(
                    req, resp, t(req, "api.server_error"),
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            // With no organization entry at all, the reply is 204 with an empty body, and
            // flushBuffer commits it at once.
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            resp.flushBuffer();
        }
    }

    private void getDefaultConfiguration(
        HttpServletRequest req, HttpServletResponse resp,
        Account account) throws IOException
    {
        // query is an optional, case-sensitive substring filter applied to the dotted key, before
        // underscores replace the dots. Without it every entry is listed.
        String query = req.getParameter("query");

        try {
            JSONArray json = new JSONArray();

            for (ConfigurationEntry entry : ConfigurationEntry.values()) {
                if (null == query || entry.getConfigKey().contains(query)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(
                        "key", entry.getConfigKey().replace('.', '_'));
                    // A null default value leaves "value" out of that object, following org.json's
                    // handling of null.
                    jsonObject.put("value", entry.getDefaultValue());
                    json.put(jsonObject);
                }
            }

            logAPI(
                "ConfigurationAPI#getDefaultConfiguration - called by [Account : %s @ %s]",
                account.getDisplayName(), req.getRemoteAddr());
            sendResultSet(req, resp, json);
        } catch (JSONException e) {
            logAPI("Cannot write default config");
            sendMessageWithStatus(
                req, resp, t(req, "api.server_error"),
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Only request parameters whose names equal a known entry key in underscore form are applied.
     * All others are ignored.
     */
    private void setProperties(
        HttpServletRequest req, HttpServletResponse resp,
        Account account, Config config) throws IOException
    {
        boolean modified = false;

        logAPI(
            "ConfigurationAPI#setProperties - called by [Account: %s @ %s] Config : %s",
            account.getDisplayName(), req.getRemoteAddr(), config);

        Properties properties = config.getProperties();

        // These are the allowed parameter names, built the same way getProperties and
        // getDefaultConfiguration expose keys.
        Set<String> configKeys = new HashSet<>();
        for (ConfigurationEntry entry : ConfigurationEntry.values()) {
            configKeys.add(entry.getConfigKey().replace('.', '_'));
        }

        // Always clear these to allow setting to the default.
        config.set(ConfigurationEntry.SERVER_HOST, null);
        // These five entries are cleared in memory before any parameter is read. Clearing does not
        // set modified, so it is only persisted when at least one known parameter is present. The
        // node-id branch below can fill them in again.
        config.set(ConfigurationEntry.SERVER_NAME, null);
        config.set(ConfigurationEntry.SERVER_WEB_URL, null);
        config.set(ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL, null);
        config.set(ConfigurationEntry.NETWORK_ID, null);

        // Apply request parameters that name known config entries.
        Enumeration<String> parameterNames = req.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String parameterName = parameterNames.nextElement();
            if (configKeys.contains(parameterName)) {
                // Every underscore turns back into a dot, so parameter "a_b" writes key "a.b".
                String key = parameterName.replace('_', '.');
                // Only the first value of a repeated parameter is used. A blank value deletes the
                // key instead of storing an empty string.
                String value = req.getParameterValues(parameterName)[0];
                if (StringUtils.isNotBlank(value)) {
                    properties.setProperty(key, value);
                } else {
                    properties.remove(key);
                }
                modified = true;
                logFiner("Set config entry: " + key + "=" + value);

                // If we change the cluster node, force a setting of the
                // profile attributes to the individual server.
                if (key.equals(ConfigurationEntry.SERVER_NODEID.getConfigKey())) {
                    // A node id change fills the server host, name, web URL, tunnel URL and
                    // possibly network id from that server's record, replacing the cleared values.
                    updateServerConfig(req, config, parameterName, value);
                }
            }
        }

        // Both outcomes reply 200. Only the message tells whether anything was stored.
        if (modified) {
            getDAOProvider().getDeploymentStore().store(config);
            sendMessageWithStatus(
                req, resp, t(req, "api.data_updated"), HttpServletResponse.SC_OK);
        } else {
            sendMessageWithStatus(
                req, resp, t(req, "api.data_unchanged"), HttpServletResponse.SC_OK);
        }
    }

    /**
     * The request carries parallel arrays indexed by position, driven by entryID[]. For each
     * non-blank entry id, the other five arrays must hold a non-null value at the same index,
     * because Properties rejects null values. The submitted list replaces the stored one: entries
     * not submitted are deleted.
     */
    private void setFolders(
        HttpServletRequest req, HttpServletResponse resp,
        Account account, Config config) throws IOException
    {
        boolean modified = false;

        logAPI(
            "ConfigurationAPI#setFolders - called by [Account: %s @ %s] Config : %s",
            account.getDisplayName(), req.getRemoteAddr(), config);

        // Process local folders
        String[] entryIds = req.getParameterValues("entryID[]");
        String[] folderIds = req.getParameterValues("folderID[]");
        String[] folderNames = req.getParameterValues("folderName[]");
        String[] directories = req.getParameterValues("directory[]");
        String[] versions = req.getParameterValues("versions[]");
        String[] excludes = req.getParameterValues("excludes[]");

        Properties properties = config.getProperties();
        // This set starts as every stored entry id. Each submitted id is struck off, and whatever
        // remains is deleted afterwards.
        Set<String> existingEntryIds = FolderSettings.loadEntryIds(properties);

        if (entryIds != null ) {
            for (int i = 0; i < entryIds.length; i++) {
                if (StringUtils.isNotBlank(entryIds[i])) {
                    String folderId = folderIds[i];
                    String folderName = folderNames[i];
                    String propPrefix = "f." + entryIds[i];
                    // If active, ensure id and name are correct
                    if (!"$fromAccount".equalsIgnoreCase(folderId)) {
                        FolderInfo folderInfo = getDAOProvider().
                            getFolderInfoDAO().findById(folderId);
                        // Folder might not be active at all.
                        if (folderInfo != null) {
                            folderId = folderInfo.id;
                            folderName = folderInfo.getName();
                        }
                    }

                    // Always set these
                    properties.setProperty(propPrefix + ".id", folderId);
                    properties.setProperty(propPrefix + ".name", folderName);
                    properties.setProperty(propPrefix + ".dir", directories[i]);
                    properties.setProperty(propPrefix + ".versions", versions[i]);
                    properties.setProperty(propPrefix + ".excludes", excludes[i]);

                    // The sync profile and sync-patterns flag are only defaulted when absent, so
                    // values already stored for an existing entry are kept.
                    if (!properties.containsKey(propPrefix + ".syncprofile")) {
                        SyncProfile syncProfile = SyncProfile.getDefault(getController());
                        properties.setProperty(propPrefix + ".syncprofile",
                            syncProfile.getFieldList());
                    }
                    if (!properties.containsKey(propPrefix + ".sync-patterns")) {
                        properties.setProperty(propPrefix + ".sync-patterns",
                            Boolean.toString(true));
                    }

                    // Striking the id here keeps the entry out of the removal loop below.
                    existingEntryIds.remove(entryIds[i]);
                    modified = true;
                }
            }
        }

        // Process removals
        for (String existingEntryId : existingEntryIds) {

            // Example: with stored entries {1, 2, 3} and submitted entryID[] [1, 3], only entry 2
            // is removed. If entryID[] is missing altogether, all stored entries are removed.
            FolderSettings.removeEntries(properties, existingEntryId);
            modified = true;
        }

        if (modified) {
            getDAOProvider().getDeploymentStore().store(config);
            sendMessageWithStatus(
                req, resp, t(req, "api.data_updated"), HttpServletResponse.SC_OK);
        } else {
            sendMessageWithStatus(
                req, resp, t(req, "api.data_unchanged"), HttpServletResponse.SC_OK);
        }
    }

    /**
     * Replaces the organization list with the submitted OIDs. Duplicates are dropped by comparing
     * each organization's own OID, so ["a", "a"] stores "a".
     */
    private void setOrganizations(
        HttpServletRequest req, HttpServletResponse resp,
        Account account, Config config) throws IOException
    {
        boolean modified = false;

        logAPI(
            "ConfigurationAPI#setOrganizations - called by [Account: %s @ %s] Config : %s",
            account.getDisplayName(), req.getRemoteAddr(), config);

        // Process organizations
        String[] orgOids = req.getParameterValues("organizationID[]");

        List oids = new ArrayList();
        if (null != orgOids) {
            for (int i = 0; i < orgOids.length; i++) {
                if (StringUtils.isNotBlank(orgOids[i])) {

                    Organization org = getDAOProvider().
                        getOrganizationDAO().findById(orgOids[i]);
                    if (null != org) {
                        if (!oids.contains(org.getOID())) {
                            oids.add(org.getOID());
                            modified = true;
                        }
                    } else {
                        // One unknown OID aborts the whole request with 404. The config has not
                        // been changed yet, because the entry is only set after the loop.
                        logAPI("An organization oid was not recognized %s", orgOids[i]);
                        sendMessageWithStatus(
                            req, resp, t(req, "api.organization_not_found"),
                            HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                }
            }
        } else {
            // A missing organizationID[] parameter counts as a change with an empty list, which
            // clears the entry. A parameter holding only blank values leaves modified false, so
            // the stored list stays as it was.
            modified = true;
        }

        if (modified) {
            if (0 < oids.size()) {
                config.set(ConfigurationEntry.CONFIG_ORGANIZATION, String.join(",", oids));
            } else {
                config.set(ConfigurationEntry.CONFIG_ORGANIZATION, null);
            }
            getDAOProvider().getDeploymentStore().store(config);
            sendMessageWithStatus(
                req, resp, t(req, "api.data_updated"), HttpServletResponse.SC_OK);
        } else {
            sendMessageWithStatus(
                req, resp, t(req, "api.data_unchanged"), HttpServletResponse.SC_OK);
        }
    }

    /**
     * Creates a configuration when none exists under "name" and otherwise updates it, then sets
     * space and permission defaults from the request. Existing properties not touched here are
     * kept.
     */
    private void store(HttpServletRequest req, HttpServletResponse resp,
        Account account, Config config) throws IOException
    {
        String name = req.getParameter("name");
        if (StringUtils.isBlank(name)) {
            sendMessageWithStatus(
                req, resp, t(req, "api.missing_parameters"),
                HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        boolean createNew = false;
        if (config == null) {
            // A new configuration is seeded with every entry that has a default value, keyed in
            // underscore form.
            Properties properties = new Properties();
            for (ConfigurationEntry entry : ConfigurationEntry.values()) {
                if (null != entry.getDefaultValue()) {
                    properties.setProperty(
                        entry.getConfigKey().replace('.', '_'),
                        entry.getDefaultValue());
                }
            }
            config = new Config(name, properties, new Date());
            createNew = true;
        }

        // A configuration named "Default", in any case, is refused with 400 unless it already
        // holds a non-blank server host.
        boolean doDefaultConfig = config.getName().equalsIgnoreCase("Default");
        if (doDefaultConfig
            && StringUtils.isBlank(config.get(ConfigurationEntry.SERVER_HOST)))
        {
            sendMessageWithStatus(
                req, resp, t(req, "api.missing_parameters"),
                HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // Change space allocated; for the Default config also apply it to
        // the controller.
        long spaceAllowed = parseLongParameter(req, "spaceAllowed");
        // A negative value clears the entry. A non-negative one is converted from bytes to whole
        // megabytes. Dividing by 1024 always terminates, so BigDecimal.divide needs no rounding
        // mode: 5368709120 gives 5120, and 1500000 gives 1.430511474609375, which HALF_UP rounds
        // to 1.
        if (0 <= spaceAllowed) {
            String osMb = new BigDecimal(spaceAllowed).divide(new BigDecimal(1024L)).
                divide(new BigDecimal(1024L)).setScale(0, RoundingMode.HALF_UP).toPlainString();
            config.set(ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB, osMb);
            if (doDefaultConfig) {
                // For the Default configuration the same megabyte value is also written to the
                // controller's own settings.
                ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.setValue(getController(), osMb);
            }
        } else {
            config.set(ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB, null);
        }

        // Change security defaults.
        List permissions = new ArrayList();
        if (req.getParameter("folderRemovePermission") != null) {
            permissions.add(FolderRemovePermission.class.getSimpleName());
        }
        if (req.getParameter("folderCreatePermission") != null) {
            permissions.add(FolderCreatePermission.class.getSimpleName());
        }
        if (req.getParameter("changeTransferModePermission") != null) {
            permissions.add(ChangeTransferModePermission.class.getSimpleName());
        }
        if (req.getParameter("changePreferencesPermission") != null) {
            permissions.add(ChangePreferencesPermission.class.getSimpleName());
        }
        if (0 < permissions.size()) {
            config.set(ConfigurationServerEntry.SECURITY_DEFAULT_PERMISSIONS,
                String.join(",", permissions));
        } else {
            config.set(ConfigurationServerEntry.SECURITY_DEFAULT_PERMISSIONS, null);
        }

        // Process name rename
        if (!createNew && !config.getName().equals(name)) {
            // Remove the old one!
            getDAOProvider().getDeploymentStore().delete(config);
        }
        // Save changed config
        config.setName(name);
        logAPI("ConfigurationAPI#store - called by [Account : %s @ %s ]" +
                " Config : %s", account.getDisplayName(), req.getRemoteAddr(),
            config);
        getDAOProvider().getDeploymentStore().store(config);

        // Client configurations are refreshed after every successful create or update.
        getDAOProvider().getServerFolder().updateClientConfigs();

        // A new configuration answers 201; an update answers 200.
        if (createNew) {
            sendMessageWithStatus(
                req, resp, t(req, "api.data_created"),
                HttpServletResponse.SC_CREATED);
        } else {
            sendMessageWithStatus(
                req, resp, t(req, "api.data_updated"),
                HttpServletResponse.SC_OK);
        }
    }

    private void delete(HttpServletRequest req, HttpServletResponse resp,
        Account account, Config config) throws IOException
    {
        // Do the delete
        logAPI(
            "ConfigurationAPI#delete - called by [Account : %s @ %s ]" +
                " Config : %s",
            account.getDisplayName(), req.getRemoteAddr(), config);
        // No existence check is needed here, because doPost already answered 404 for an unknown
        // name.
        getDAOProvider().getDeploymentStore().delete(config);

        sendMessageWithStatus(
            req, resp, t(req, "api.data_deleted"), HttpServletResponse.SC_OK);
    }

    /**
     * value is the submitted node id. Only a server that exists and is a cluster server is used;
     * otherwise the server entries cleared by setProperties stay cleared and only a log line is
     * written.
     */
    private void updateServerConfig(HttpServletRequest req, Config config,
        String parameterName, String value) {
        ServerInfo serverInfo;
        serverInfo = getDAOProvider().getServerInfoDAO().findByID(value);
        if (serverInfo != null && serverInfo.isClusterServer()) {

            String hostname;

            // The host is the connect address without name resolution. The port is appended unless
            // it is 1337, so port 8080 gives "host:8080".
            try {
                // Host is the node's address; the port is appended unless
                // it is 1337.
                hostname = NetworkUtil.getHostAddressNoResolve(serverInfo.getNode().
                    getConnectAddress().getAddress());
                if (1337 != serverInfo.getNode().getConnectAddress().getPort()) {
                    hostname += ":";
                    hostname += serverInfo.getNode().getConnectAddress().getPort();
                }
            } catch (NullPointerException e) {
                   logAPI("Failed to retrieve hostname of server %s",
                            serverInfo.getNode().getId());

                // recPar is the same first value of the parameter. If it names this controller's
                // own node, the controller's hostname is used; otherwise the host becomes an empty
                // string.
                String recPar = req.getParameter(parameterName);
                if(ConfigurationEntry.NODE_ID.getValue(getController()).equals(recPar)) {
                    hostname = ConfigurationEntry.HOSTNAME.getValue(getController());
                }else {
                    hostname = "";
                }
            }

            config.set(ConfigurationEntry.SERVER_HOST, hostname);
            config.set(ConfigurationEntry.SERVER_NAME, serverInfo.getNode().nick);
            config.set(ConfigurationEntry.SERVER_WEB_URL, serverInfo.getWebUrl());
            config.set(ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL,
                serverInfo.getHTTPTunnelUrl());
            // The network id is only written when it differs from the default. Otherwise it stays
            // cleared, as setProperties left it.
            if (!ConfigurationEntry.NETWORK_ID.getDefaultValue().equals(
                serverInfo.getNode().networkId))
            {
                config.set(ConfigurationEntry.NETWORK_ID, serverInfo.getNode().networkId);
            }
        } else {
            logAPI("Unable to set server information info profile");
        }
    }

    /**
     * A blank name skips the store lookup and returns null, which doPost treats as "not found"
     * except for store.
     */
    private Config getConfig(String name) {
        Config config = null;
        if (StringUtils.isNotBlank(name)) {
            config = getDAOProvider().getDeploymentStore().findByName(name);
        }
        return config;
    }

    private JSONObject configToJSON(Config config) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("name", config.getName());
        boolean defaultConfig = config.getName().equalsIgnoreCase("Default");
        jsonObject.put("defaultConfig", defaultConfig);
        // hideAutoAssign is true for the names Default, Shibboleth, LDAP and RADIUS, compared
        // case-insensitively.
        jsonObject.put("hideAutoAssign", defaultConfig ||
            "Shibboleth".equalsIgnoreCase(config.getName()) ||
            "LDAP".equalsIgnoreCase(config.getName()) ||
            "RADIUS".equalsIgnoreCase(config.getName()));

        // When the configuration has no archive version count of its own, the controller's current
        // value is reported under the underscore key.
        if (StringUtils.isBlank(config.get(
            ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS))) {
            jsonObject.put(ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS
                    .getConfigKey().replace(".", "_"),
                ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS
                    .getValue(getController()));
        }

        String spaceAllowed = config.get(ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB);
        // Only the Default configuration falls back to the controller's space setting when its own
        // is blank.
        if (StringUtils.isBlank(spaceAllowed) && defaultConfig) {
            spaceAllowed = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValue(getController());
        }
        if (StringUtils.isNotBlank(spaceAllowed)) {
            // The stored value is in megabytes and is sent back in bytes with two decimals: "5120"
            // becomes 5368709120.00, which store divides back to 5120.
            BigDecimal osbd = new BigDecimal(spaceAllowed);
            BigDecimal osBd = osbd.multiply(new BigDecimal(1024L)).
            multiply(new BigDecimal(1024L)).setScale(2, RoundingMode.HALF_UP);
            jsonObject.put("spaceAllowed", osBd);
        }

        JSONArray securityProperties = new JSONArray();
        String permissionStr = config.get(ConfigurationServerEntry.SECURITY_DEFAULT_PERMISSIONS);
        if (StringUtils.isNotBlank(permissionStr)) {
            String[] eles = permissionStr.split(",");
            for (String ele : eles) {
                securityProperties.put(ele.substring(0, 1).toLowerCase() +
                    ele.substring(1));
            }
        }

        // lastModified is left out when unset. nFolders is always present.
        if (config.getLastModified() != null) {
            jsonObject.put("lastModified", Format.formatDateWithTimeCanonical(
                config.getLastModified()));
        }
        jsonObject.put("nFolders", config.countFolders());
        return jsonObject;
    }
}
