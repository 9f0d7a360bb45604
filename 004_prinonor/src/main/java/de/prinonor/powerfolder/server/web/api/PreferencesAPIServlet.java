/*
 * Exposes server configuration administration as servlet actions: reading and writing single
 * config properties, reading and saving grouped preferences, restarting the server, cleaning up
 * support packages, and testing SMTP, LDAP, Shibboleth, license service and web connections. GET
 * and POST both go to callActionMethod from the base class. Each public action method has a
 * companion ...Allowed method, and every one of those returns hasServerAdminPermission(). Most
 * actions check request parameters, delegate to one WebConfigService, and turn its int status
 * codes, StatusCode values or JSON into responses through sendMessageWithStatus, sendJSONObject or
 * sendResultSet. setConfig instead edits the controller's properties directly, saves them,
 * notifies the cluster database and can chain into restart.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.CertificateManager;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.settings.WebConfigService;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferences calls
 */
public class PreferencesAPIServlet extends AbstractAPIServlet {

    /**
     * Built once in the constructor from the same controller that is handed to the base class.
     * getConfig, setConfig, renewCACertificate and reloadWOPIMetadata do not use it directly;
     * setConfig reaches it only when it chains into restart.
     */
    private WebConfigService preferencesController;

    /**
     * Standard constructor using controller for preferencesController
     */
    public PreferencesAPIServlet(Controller controller) {
        super(controller);
        preferencesController = new WebConfigService(controller);
    }


    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response)
            throws ServletException, IOException
    {
        // doGet and doPost both delegate to callActionMethod, so every action behaves the same
        // whether it is sent by GET or by POST.
        callActionMethod(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
                         HttpServletResponse response)
            throws ServletException, IOException
    {
        callActionMethod(request, response);
    }

    /**
     * Permission to get config.
     */
    public boolean getConfigAllowed(HttpServletRequest request,
                                    HttpServletResponse response)
    {
        // Like every ...Allowed method in this class, the result depends only on the caller's
        // server-admin permission, never on the request parameters.
        return hasServerAdminPermission();
    }

    /**
     * Returns the config entry given by the parameter entry.
     */
    public void getConfig(HttpServletRequest request,
                          HttpServletResponse response)
            throws IOException
    {
        // The entry parameter is the raw property key and is looked up verbatim. A blank or absent
        // key ends the call with the missing-parameter response before the config is touched.
        String key = request.getParameter("entry");
        if (StringUtils.isBlank(key)) {
            missingParameter(request, response, "entry");
            return;
        }
        // Only an explicitly stored value counts as found. An unset key yields null here even when
        // one of the enums searched by getDefaultValue defines a default for it.
        String val = getController().getConfig().getProperty(key);
        if (val == null) {
            // The default appears only in the message text and is never returned as the config
            // value. Example: for an unset key x whose enum default is 10, the response is the
            // message Config entry 'x' not found. Using default value '10'. with NOT_FOUND status.
            // When no enum knows the key, only the first sentence is sent.
            String defaultVal = getDefaultValue(key);
            String defaultText = "Config entry '" + key + "' not found.";
            if (defaultVal != null) {
                defaultText += " Using default value '" + defaultVal + "'.";
            }
            sendMessageWithStatus(request, response, defaultText,
                    StatusCode.NOT_FOUND.getCode());
            return;
        }

        // On success the single pair is nested under config; for example, entry=a with stored
        // value b gives {"config":{"a":"b"}}.
        JSONObject result = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            payload.put(key, val);
            result.put("config", payload);
        } catch (JSONException e) {
            // JSONException is a checked exception, so it is rethrown unchecked instead of being
            // declared by this method.
            throw new IllegalStateException(e);
        }

        sendJSONObject(request, response, result);
    }

    /**
     * Searches the default value in ConfigurationEntry, ConfigurationProEntry
     * and ConfigurationServerEntry.
     */
    private String getDefaultValue(String entry) {
        // Searches three enums in a fixed order, ConfigurationEntry, then ConfigurationProEntry,
        // then ConfigurationServerEntry, and keeps the first non-null default. The result == null
        // guards stop later lookups from overwriting an earlier hit, so a key known to both the
        // first and the third enum gets the first enum's default. Returns null when no enum yields
        // a default.
        String result = null;
        // An IllegalArgumentException from any lookup is swallowed, so the search goes on with the
        // next enum instead of aborting the whole method.
        try {
            ConfigurationEntry configEntry = ConfigurationEntry
                .getEnum(entry);
            if (result == null && configEntry != null) {
                result = configEntry.getDefaultValue();
            }
        } catch (IllegalArgumentException e) {
            // NOP
        }
        try {
            ConfigurationProEntry configEntry = ConfigurationProEntry
                .getEnum(entry);
            if (result == null && configEntry != null) {
                result = configEntry.getDefaultValue();
            }
        } catch (IllegalArgumentException e) {
            // NOP
        }
        try {
            ConfigurationServerEntry configEntry = ConfigurationServerEntry
                .getEnum(entry);
            if (result == null && configEntry != null) {
                result = configEntry.getDefaultValue();
            }
        } catch (IllegalArgumentException e) {
            // NOP
        }
        return result;
    }

    /**
     * Permission to set config.
     */
    public boolean setConfigAllowed(HttpServletRequest request,
                                    HttpServletResponse response)
    {
        return hasServerAdminPermission();
    }

    /**
     * Sets the config entry given by the parameters entry and value,
     * optionally restarting afterwards (parameter restart).
     *
     * Removes the entry if no value is given.
     */
    public void setConfig(HttpServletRequest request,
                          HttpServletResponse response)
            throws IOException
    {
        // The same key rule as in getConfig applies: a blank or absent entry is reported as a
        // missing parameter.
        String key = request.getParameter("entry");
        if (StringUtils.isBlank(key)) {
            missingParameter(request, response, "entry");
            return;
        }
        // A key ending in = is rejected with BAD_REQUEST before anything is written, so the stored
        // config stays unchanged.
        if (key.endsWith("=")) {
            sendMessageWithStatus(request, response,
                    "Parameter entry must not end with =", StatusCode.BAD_REQUEST);
            return;
        }

        // Only a null value, meaning an absent parameter, triggers removal; a present empty value
        // is stored as an empty string. The restart flag is set only by the literal text true in
        // any letter case; any other value, or none, means no restart.
        String val = request.getParameter("value");

        // Restart afterwards ?
        boolean restart = "true".equalsIgnoreCase(request.getParameter("restart"));

        // remove only selects which success message is sent when no restart follows.
        boolean remove = false;
        if (val != null) {
            // Modify txt config
            getController().getConfig().setProperty(key, val);
        } else {
            // Remove
            getController().getConfig().remove(key);
            remove = true;
        }
        // The config is saved before the database is told to update the cluster config, and both
        // steps run for set and for remove alike.
        getController().saveConfig();

        // Notify database
        ServerPlugin.findInstance(getController())
                .getDatabase().getServerFolder().updateClusterConfig();

        // With restart, the three-second pause comes after saving and notifying, and restart then
        // writes the response itself, so the set and removed messages are not sent. If the sleep
        // is interrupted, the method returns without restarting and without writing any message.
        if (restart) {
            // Wait some time
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ioe) {
                return;
            }
            restart(request, response);
        } else {
            // Done, no need to restart
            if (remove) {
                sendMessageWithStatus(request, response, "Config entry removed",
                        StatusCode.OK);
            } else {
                sendMessageWithStatus(request, response, "Config entry set",
                        StatusCode.OK);
            }
        }
    }

    /**
     * Permission to get all preferences
     */
    public boolean getAllAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Returns all preferences
     */
    public void getAll(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // getFullConfig signals failure with null, which is answered with a plain 500; otherwise
        // the whole object is sent through sendResultSet.
        JSONObject result = preferencesController.getFullConfig();
        if (result == null) {
            sendMessageWithStatus(request, response, "Failed to render JSONObject", 500);
            return;
        }
        sendResultSet(request, response, result);
    }

    /**
     * Permission to get preferences by category
     */
    public boolean getByCategoryAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Returns preferences by category
     */
    public void getByCategory(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // A blank or missing category is rejected with BAD_REQUEST before the service is called,
        // even though the message text calls it the preferences key.
        String category = request.getParameter("category");
        if (StringUtils.isBlank(category)) {
            sendMessageWithStatus(request, response, "Preferences key is missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }
        JSONObject result;
        // The service can fail in two ways, by returning null or by throwing JSONException. Both
        // give the same 500 response, and only the exception path is logged.
        try {
            result = preferencesController.getCategory(category);
            if (result == null) {
                sendMessageWithStatus(request, response, "Failed to render JSONObject", 500);
                return;
            }
        } catch (JSONException e) {
            logWarning("Failed to render JSONObject: " + e.getMessage());
            sendMessageWithStatus(request, response, "Failed to render JSONObject", 500);
            return;
        }
        sendResultSet(request, response, result);
    }

    /**
     * Permission to save preferences
     */
    public boolean saveAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Saves preferences
     */
    public void save(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        try {
            // The JSON can arrive as the data parameter or, when that is blank, as the raw request
            // body read by RequestUtils.readBody. The parameter wins when both are present.
            String postData = request.getParameter("data");
            if (StringUtils.isBlank(postData)) {
                postData = RequestUtils.readBody(request);
            }
            // Blank input after both sources gives 400. Malformed but non-blank text instead fails
            // in the JSONObject constructor below and ends in the 500 branch.
            if (StringUtils.isBlank(postData)) {
                sendMessageWithStatus(request, response, "Invalid/no JSON body", 400);
                return;
            }
            JSONObject jsonData = new JSONObject(postData);
            // saveBy is optional and is passed on as given, possibly null.
            String saveBy = request.getParameter("saveBy");
            StatusCode statusCode = preferencesController.save(saveBy, jsonData);
            // Both OK and CREATED count as success, and the service's own code becomes the HTTP
            // status in either branch. For example, CREATED gives the success text with CREATED's
            // code, and any other status gives the failure text with that status.
            if (statusCode == StatusCode.OK || statusCode == StatusCode.CREATED) {
                sendMessageWithStatus(request, response, "Successfully saved preferences", statusCode.getCode());
            } else {
                sendMessageWithStatus(request, response, "Failed to save preferences", statusCode.getCode());
            }
        } catch (JSONException e) {
            logWarning("Failed to render JSONObject: " + e.getMessage());
            sendMessageWithStatus(request, response, "Failed to render JSONObject", 500);
        }
    }

    /**
     * Permission to restart
     */
    public boolean restartAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Restart the server
     */
    public void restart(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException
    {
        // restartServer reports an int status. Any value other than OK's code is passed through as
        // the response status, and both messages name this node by getMySelf().getNick().
        // setConfig also calls this after its delay, and in that case this is the only response
        // its request gets.
        int statusCode = preferencesController.restartServer();
        if (statusCode != StatusCode.OK.getCode()) {
            sendMessageWithStatus(request, response, "Failed to restart server " + getController().getMySelf().getNick(), statusCode);
            return;
        }
        sendMessageWithStatus(request, response, "Successfully restarted server " + getController().getMySelf().getNick(), StatusCode.OK.getCode());
    }

    /**
     * Permission to cleanup support pkg
     */
    public boolean cleanupSupportPackageAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Cleanup support package
     */
    public void cleanupSupportPackage(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException
    {
        // Same pattern as restart: a non-OK code from the service becomes the response status
        // unchanged.
        int statusCode = preferencesController.cleanupSupportPackages();
        if (statusCode != StatusCode.OK.getCode()) {
            sendMessageWithStatus(request, response, "Failed to cleanup support packages", statusCode);
            return;
        }
        sendMessageWithStatus(request, response, "Successfully cleaned up support packages", StatusCode.OK.getCode());
    }

    /**
     * Permission to test SMTP settings
     */
    public boolean testSMTPAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Tests SMTP settings
     */
    public void testSMTP(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException
    {
        String hostname = request.getParameter("mailSMTPHost");
        String username = request.getParameter("mailSMTPUser");
        String password = request.getParameter("mailSMTPPassword");
        // All three credentials must be non-blank. The two flags below are optional, because
        // parseBoolean turns absent or non-true text into false.
        if (StringUtils.isBlank(hostname) || StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            sendMessageWithStatus(request, response, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }
        boolean exchange = Boolean.parseBoolean(request.getParameter("mailSMTPExchange"));
        boolean smtpSSLEnabled = Boolean.parseBoolean(request.getParameter("mailSMTPSSLEnabled"));
        int statusCode = preferencesController.testSmtpConnection(hostname, username, password, exchange, smtpSSLEnabled);
        // Only FORBIDDEN and INTERNAL_SERVER_ERROR are mapped to failure messages; any other code
        // from the service leads to the success message with OK status.
        if (statusCode == StatusCode.FORBIDDEN.getCode()) {
            sendMessageWithStatus(request, response, "SMTP server authentication failed", StatusCode.FORBIDDEN.getCode());
            return;
        }
        if (statusCode == StatusCode.INTERNAL_SERVER_ERROR.getCode()) {
            sendMessageWithStatus(request, response, "Error while connecting to SMTP server", StatusCode.INTERNAL_SERVER_ERROR.getCode());
            return;
        }
        sendMessageWithStatus(request, response, "Successfully tested SMTP server connection", StatusCode.OK.getCode());
    }

    /**
     * Permission to test LDAP settings
     */
    public boolean testLDAPAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Tests LDAP settings
     */
    public void testLDAP(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        String serverURL = request.getParameter("ldapServerURL");
        String searchBase = request.getParameter("ldapSearchBase");
        String searchUsername = request.getParameter("ldapSearchUsername");
        String searchPassword = request.getParameter("ldapSearchPassword");
        String searchFilterExpression = request.getParameter("ldapSearchFilterExpression");
        String index = request.getParameter("ldapIndex");
        // The calling account is required alongside the six LDAP parameters, and a null account is
        // reported with the same missing-parameter error.
        Account admin = getAccount();
        if (StringUtils.isBlank(serverURL) ||
                StringUtils.isBlank(searchBase) ||
                StringUtils.isBlank(searchUsername) ||
                StringUtils.isBlank(searchPassword) ||
                StringUtils.isBlank(searchFilterExpression) ||
                StringUtils.isBlank(index) ||
                admin == null)
        {
            sendMessageWithStatus(request, response, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }
        // The account and the controller are passed along with the form values. Any result other
        // than OK's code is sent back as the response status with a generic failure text.
        int testResult = preferencesController.testLdapConnection(
                serverURL,
                searchBase,
                searchUsername,
                searchPassword,
                searchFilterExpression,
                index,
                admin,
                getController());

        if (testResult != StatusCode.OK.getCode()) {
            sendMessageWithStatus(request, response, "Failed to test LDAP server connection", testResult);
            return;
        }
        sendMessageWithStatus(request, response, "Successfully tested LDAP server connection", StatusCode.OK.getCode());

    }

    /**
     * Permission to test Shibboleth settings
     */
    public boolean testShibbolethAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Tests Shibboleth settings
     */
    public void testShibboleth(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException
    {
        String discoFeedURL = request.getParameter("shibDiscoFeedURL");
        String metaDataURL = request.getParameter("shibMetadataURL");
        // Both URLs are required. On failure the service's status is reused as the response
        // status.
        if (StringUtils.isBlank(discoFeedURL) || StringUtils.isBlank(metaDataURL)) {
            sendMessageWithStatus(request, response, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }
        int statusCode = preferencesController.validateShibbolethFeed(discoFeedURL, metaDataURL);
        if (statusCode != StatusCode.OK.getCode()) {
            sendMessageWithStatus(request, response, "Failed to test shibboleth server connection", statusCode);
            return;
        }
        sendMessageWithStatus(request, response, "Successfully tested shibboleth server connection", StatusCode.OK.getCode());
    }

    /**
     * Permission to test License service settings
     */
    public boolean testLicenseServiceAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Tests License service settings
     */
    public void testLicenseService(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException
    {
        String licenseServiceUser = request.getParameter("licenseServiceUser");
        String licenseServicePassword = request.getParameter("licenseServicePassword");
        // Both license service credentials are required. A non-OK code from the service is passed
        // through as the response status.
        if (StringUtils.isBlank(licenseServiceUser) || StringUtils.isBlank(licenseServicePassword)) {
            sendMessageWithStatus(request, response, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }
        int statusCode = preferencesController.testLicenseService(licenseServiceUser, licenseServicePassword);
        if (statusCode != StatusCode.OK.getCode()) {
            sendMessageWithStatus(request, response, "Failed to test license service", statusCode);
            return;
        }
        sendMessageWithStatus(request, response, "Successfully tested license service connection", StatusCode.OK.getCode());
    }

    public boolean testWebAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    public void testWeb(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // Only the hostname is sent to testWebBaseUrl, and a non-OK result is passed through as
        // the status.
        String hostname = request.getParameter("hostname");
        if (StringUtils.isBlank(hostname)) {
            sendMessageWithStatus(request, response, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }
        int result = preferencesController.testWebBaseUrl(hostname);
        if (result != StatusCode.OK.getCode()) {
            sendMessageWithStatus(request, response, "Failed to test web connection", result);
            return;
        }
        sendMessageWithStatus(request, response, "Successfully tested web connection", StatusCode.OK.getCode());
    }

    public boolean getCloudSpaceInfoAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    public void getCloudSpaceInfo(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // The subscription text from the service is sent as the message itself. A blank result
        // produces a fixed failure text instead, and OK status is used in both cases.
        String result = preferencesController.getOsSubscriptionInfo();
        if (StringUtils.isBlank(result)) {
            sendMessageWithStatus(request, response, "Failed to get cloud space information", StatusCode.OK.getCode());
            return;
        }
        sendMessageWithStatus(request, response, result, StatusCode.OK.getCode());
    }

    public boolean importLDAPAccountsAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    public void importLDAPAccounts(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        String serverURL = request.getParameter("ldapServerURL");
        String searchBase = request.getParameter("ldapSearchBase");
        String searchUsername = request.getParameter("ldapSearchUsername");
        String searchPassword = request.getParameter("ldapSearchPassword");
        String searchExpression = request.getParameter("ldapSearchExpression");
        // Only these five parameters are checked up front. The mapping and expression parameters
        // below are optional and are copied as given, possibly null.
        if (StringUtils.isBlankAny(serverURL, searchBase, searchUsername, searchPassword, searchExpression)) {
            sendMessageWithStatus(request, response, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }
        // The configuration is built fresh from request values rather than read from stored
        // config, and nothing in this method saves it.
        LDAPConfiguration ldapConfiguration = new LDAPConfiguration(0, (Properties) null);
        ldapConfiguration.setServerURL(serverURL);
        ldapConfiguration.setSearchBase(searchBase);
        ldapConfiguration.setSearchUsername(searchUsername);
        ldapConfiguration.setPasswordObf(LoginUtil.obfuscate(searchPassword.toCharArray()));
        ldapConfiguration.setSearchExpression(request.getParameter("ldapSearchExpression"));
        ldapConfiguration.setImportExpression(request.getParameter("ldapImportExpression"));
        ldapConfiguration.setGroupsExpression(request.getParameter("ldapGroupsExpression"));
        ldapConfiguration.setMappingMail(request.getParameter("ldapMappingMail"));
        ldapConfiguration.setGroupsMemberOf(request.getParameter("ldapGroupsMemberOf"));
        ldapConfiguration.setMappingUsername(request.getParameter("ldapMappingUsername"));
        ldapConfiguration.setMappingGivenName(request.getParameter("ldapMappingGivenName"));
        ldapConfiguration.setMappingCommonName(request.getParameter("ldapMappingCommonName"));
        ldapConfiguration.setMappingMiddleName(request.getParameter("ldapMappingMiddleName"));
        ldapConfiguration.setMappingSurname(request.getParameter("ldapMappingSurname"));
        ldapConfiguration.setMappingDisplayName(request.getParameter("ldapMappingDisplayName"));
        ldapConfiguration.setMappingTelephone(request.getParameter("ldapMappingTelephone"));
        ldapConfiguration.setMappingTitle(request.getParameter("ldapMappingTitle"));
        ldapConfiguration.setMappingCustom1(request.getParameter("ldapMappingCustom1"));
        ldapConfiguration.setMappingCustom2(request.getParameter("ldapMappingCustom2"));
        ldapConfiguration.setMappingCustom3(request.getParameter("ldapMappingCustom3"));
        ldapConfiguration.setMappingExpiration(request.getParameter("ldapMappingExpiration"));
        ldapConfiguration.setMappingValidFrom(request.getParameter("ldapMappingValidFrom"));
        ldapConfiguration.setMappingQuota(request.getParameter("ldapMappingQuota"));
        // ldapSearchOrgsDepth has no blank check and goes straight to Integer.parseInt, so it must
        // be a decimal integer. An absent or non-numeric value throws NumberFormatException here
        // before the import starts.
        ldapConfiguration.setOrgDepth(Integer.parseInt(request.getParameter("ldapSearchOrgsDepth")));
        ldapConfiguration.setMatchEmail(Boolean.parseBoolean(request.getParameter("ldapMatchEmail")));
        // Group syncing is switched on for every import made through this action, whatever the
        // request contains.
        ldapConfiguration.setSyncGroupsEnabled(true);
        JSONObject json = preferencesController.importLdapAccounts(ldapConfiguration);
        // A null result from the service is answered with NOT_FOUND; otherwise the service's JSON
        // is returned through sendResultSet.
        if (json == null) {
            sendMessageWithStatus(request, response, "Failed to restart server", StatusCode.NOT_FOUND.getCode());
            return;
        }
        sendResultSet(request, response, json);
    }

    public boolean getNumberOfAccountsAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    public void getNumberOfAccounts(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        String serverURL = request.getParameter("ldapServerURL");
        String searchBase = request.getParameter("ldapSearchBase");
        String searchUsername = request.getParameter("ldapSearchUsername");
        String searchPassword = request.getParameter("ldapSearchPassword");
        String importFilterExpression = request.getParameter("ldapImportFilterExpression");
        // All five parameters are required. Unlike importLDAPAccounts, the password goes to the
        // service as plain text, and the filter is taken from ldapImportFilterExpression.
        if (StringUtils.isBlank(serverURL) || StringUtils.isBlank(searchBase)|| StringUtils.isBlank(searchUsername) || StringUtils.isBlank(searchPassword) || StringUtils.isBlank(importFilterExpression)) {
            sendMessageWithStatus(request, response, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }
        JSONObject result = preferencesController.countLdapAccounts(serverURL, searchBase, searchUsername, searchPassword, importFilterExpression);
        // A null result from countLdapAccounts is answered with NOT_FOUND; otherwise the count
        // JSON is sent as a result set.
        if (result == null) {
            sendMessageWithStatus(request, response, "Failed to count LDAP accounts", StatusCode.NOT_FOUND.getCode());
            return;
        }
        sendResultSet(request, response, result);
    }

    public boolean renewCACertificateAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    public void renewCACertificate(HttpServletRequest request, HttpServletResponse response) {
        // The CA certificate is created first and the trust store second, so the trust store is
        // built after the new CA exists. Both calls go through the CertificateManager instance
        // obtained for this controller.
        CertificateManager.getInstance(getController()).createCaCertificate();
        CertificateManager.getInstance(getController()).createTrustStore();
    }

    public boolean reloadWOPIMetadataAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    public void reloadWOPIMetadata(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // initFilesActionsMap rebuilds the map before it is checked. An empty map after the reload
        // is answered with BAD_REQUEST and the localized api.data_unchanged text; otherwise the
        // response is OK with api.data_updated.
        ServerPlugin serverPlugin = ServerPlugin.findInstance(getController());
        serverPlugin.getDiscoveryInfo().initFilesActionsMap();
        if (serverPlugin.getDiscoveryInfo().getFilesActionsMap().isEmpty()) {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.BAD_REQUEST);
            return;
        }
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }
}
