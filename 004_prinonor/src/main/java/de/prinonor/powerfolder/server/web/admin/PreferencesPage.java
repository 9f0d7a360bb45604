/*
 * Serves the admin preferences page and the small test and lookup calls that page makes. Each
 * request first requires admin permission, then looks at the "action" parameter. A recognized
 * action is handed to a helper that writes plain text or JSON straight to the response, flushes it
 * and returns without rendering. With no recognized action, the Velocity context is filled with
 * the current configuration, mostly as "checked" or empty strings for checkboxes, and the current
 * skin is applied for the template. The maintenance service field, the static license service
 * cache and the inherited skinManager are shared across these paths.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DocumentType;
import de.prinonor.powerfolder.EncryptionPolicy;
import de.prinonor.powerfolder.FileLinkPasswordPolicy;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.pro.loader.LicenseDefault;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyManager;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.CertificateManager;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.cache.ServerMaintenance;
import de.prinonor.powerfolder.server.directory.AuthenticationMethods;
import de.prinonor.powerfolder.server.directory.FederationMetadataReader;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.license.LicenseService;
import de.prinonor.powerfolder.server.license.LicenseServiceClient;
import de.prinonor.powerfolder.server.monitor.MonitorPlugin;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.naming.AuthenticationException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for links in the admin pages. Any valid command served as action will
 * be processed.
 *
 */
public class PreferencesPage extends BaseWebHandler {

    /**
     * Action names sent in the "action" request parameter; doRequest compares them ignoring case,
     * so "TESTSMTP" and "testSMTP" reach the same handler.
     */
    private static final String ACTION_RESTART = "restart";
    private static final String ACTION_CLEANUP_SUPPORT_PACKAGE = "cleanupSupportPackage";
    private static final String ACTION_TEST_SMTP = "testSMTP";
    private static final String ACTION_TEST_LDAP = "testLDAP";
    private static final String ACTION_TEST_SHIBBOLETH = "testShibboleth";
    private static final String ACTION_TEST_LICENSE_SERVICE = "testLicenseService";
    private static final String ACTION_TEST_WEB = "testWeb";
    private static final String ACTION_GET_CLOUD_SPACE_INFO = "getCloudSpaceInfo";
    private static final String ACTION_IMPORT_LDAP_ACCOUNTS = "importLDAPAccounts";
    private static final String ACTION_GET_NUMBER_OF_ACCOUNTS = "getNumberOfAccounts";
    private static final String ACTION_GET_SKIN_COLORS = "getSkinColors";

    // maintenance service to cleanup support package.
    private final ServerMaintenance maintenanceService = getDAOProvider().getServerFolder();

    /**
     * Static, so one cached client outlives a single request and is shared by every
     * PreferencesPage instance; testLicenseService reuses it only while it holds the same
     * credentials, and otherwise replaces it.
     */
    private static LicenseService licenseService;

    /**
     * All configuration and services are reached through the controller held by BaseWebHandler.
     */
    public PreferencesPage(Controller controller) {
        super(controller);
    }

    /**
     * Velocity template rendered with the context that doRequest fills when no action is given.
     */
    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/preferences.vm";
    }

    /**
     * Either runs one action and returns early, or falls through to fill the template context; the
     * template itself is rendered by the base handler after this returns.
     */
    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response)
        throws ServletException, IOException
    {
        // Runs before the action is read, so every action, restart included, sits behind the admin
        // check.
        requiredAdminPermission();

        // May be null when the page is opened plainly; calling equalsIgnoreCase on the constants
        // with null returns false, so such a request falls through to page rendering.
        String action = request.getParameter("action");
        // The restart is only scheduled, so the success message is sent before the controller
        // begins shutting down.
        if (ACTION_RESTART.equalsIgnoreCase(action)) {
            restartServer();
            sendSuccess(request, response, t(request, "admin.server_restart"));
            return;
        }
        // Writes its own JSON reply, so nothing from the rendering path below runs.
        if (ACTION_CLEANUP_SUPPORT_PACKAGE.equalsIgnoreCase(action)) {
            // start cleanup process
            cleanupSupportPackage(request, response);
            return;
        }
        if (ACTION_TEST_SMTP.equalsIgnoreCase(action)) {
            testSMTP(request, response);
            return;
        }
        if (ACTION_TEST_LDAP.equalsIgnoreCase(action)) {
            testLDAP(request, response);
            return;
        }
        if (ACTION_TEST_SHIBBOLETH.equalsIgnoreCase(action)) {
            testShibboleth(request, response);
            return;
        }
        if (ACTION_TEST_LICENSE_SERVICE.equalsIgnoreCase(action)) {
            testLicenseService(request, response);
            return;
        }
        if (ACTION_TEST_WEB.equalsIgnoreCase(action)) {
            testWeb(request, response);
            return;
        }
        if (ACTION_GET_CLOUD_SPACE_INFO.equalsIgnoreCase(action)) {
            getCloudSpaceInfo(request, response);
            return;
        }
        if (ACTION_IMPORT_LDAP_ACCOUNTS.equalsIgnoreCase(action)){
            getCloudSpaceInfo(request, response);
            return;
        }

        if(ACTION_GET_NUMBER_OF_ACCOUNTS.equalsIgnoreCase(action)){
            countLdapAccounts(request, response);
            return;
        }

        if (ACTION_GET_SKIN_COLORS.equalsIgnoreCase(action)) {
            getSkinColors(request, response);
            return;
        }


        // From here on the request renders the full page; each value is read fresh from
        // configuration on every render.
        getContext().put("nick", ConfigurationEntry.NICK.getValue(getController()));
        getContext().put("serverID", getController().getMySelf().getId());
        ClusterService clusterService = getService(ClusterService.class);
        getContext().put("thisserver", clusterService.getServerInfo());
        getContext().put("servers", getDAOProvider().getServerDAO().findAll());
        getContext().put("hostname",
            ConfigurationEntry.HOSTNAME.getValue(getController()));
        // Only Errors are caught here and turn into an empty string; a SocketException from
        // getIpAddresses is an IOException and leaves doRequest. A null result, when no address
        // qualifies, is stored as it is.
        try {
            getContext().put("ipInfo", getIpAddresses());
        } catch (Error e) {
            getContext().put("ipInfo", "");
        }
        getContext().put("d2dPort",
            ConfigurationEntry.NET_PORT_D2D.getValue(getController()));
        getContext().put("caCertificateStatus",
            CertificateManager.getInstance(getController()).getCaCertificateStatus());
        getContext().put("bindIP",
            ConfigurationEntry.NET_BIND_ADDRESS.getValue(getController()));
        getContext().put("webBaseURL",
            ConfigurationServerEntry.WEB_BASE_URL
                .getValue(getController()));

        // Put only when configured, so the template sees no "httpTunnel" key at all when the entry
        // has no value.
        if (ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
            .hasValue(getController()))
        {
            getContext().put("httpTunnel",
                ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
                    .getValue(getController()));
        }

        getContext().put("mailReplyToName",
            ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_NAME
                .getValue(getController()));
        getContext().put("mailReplyToEmail",
            ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_EMAIL
                .getValue(getController()));

        getContext().put("networkid",
            ConfigurationEntry.NETWORK_ID.getValue(getController()));

        getContext().put("folderBasedir",
            getController().getFolderRepository().getFoldersBasedir());
        // Checkbox state is passed as the literal "checked" or an empty string so the template can
        // place it directly inside the input tag; the same pattern repeats for most boolean
        // entries below.
        getContext().put(
            "lookForFoldersEnabled",
            ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES
                .getValueBoolean(getController()) ? "checked" : "");
        // Unlike most flags this one is passed as a Boolean, so the template has to test it rather
        // than print it; groupAdminRoleEnabled and shibEnabled are handled the same way.
        getContext().put("aclImportEnabled",
            ConfigurationServerEntry.ACL_IMPORT_ENABLED.getValueBoolean(getController()));

        getContext().put("maintenanceDir",
            maintenanceService.getMaintenanceFolder().getLocalBase());

        getContext()
            .put("archiveVersions",
                ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS
                    .getValue(getController()));
        getContext().put(
            "archiveDays",
            ConfigurationEntry.DEFAULT_ARCHIVE_CLEANUP_DAYS
                .getValue(getController()));
        getContext().put("foldersScan",
            ConfigurationEntry.DEFAULT_TRANSFER_MODE
                .getValue(getController()));
        // The default transfer mode and the 24-hour profile's field list are passed next to the
        // current value so the template can tell which of its options is selected.
        getContext().put("foldersScanOpContinuous",
            ConfigurationEntry.DEFAULT_TRANSFER_MODE.getDefaultValue());
        getContext().put("foldersScanOp24H",
            SyncProfile.SCAN_EVERY_24_HOURS.getFieldList());
        getContext().put(
            "createFolderPathPattern",
            ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN
                .getValue(getController()));
        getContext().put(
            "serverFoldersAutoRemove",
            ConfigurationServerEntry.AUTO_REMOVE_FOLDERS
                .getValueBoolean(getController()) ? "checked" : "");

        getContext().put(
            "serverFoldersDeleteData",
            ConfigurationServerEntry.FOLDERS_DELETE_CONTENTS
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put(
            "foldersMountDynamic",
            ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                .getValueBoolean(getController()) ? "checked" : "");

        getContext().put(
            "folderCopyAfterTransfer",
            ConfigurationEntry.FOLDER_COPY_AFTER_TRANSFER
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put(
            "folderWatcherEnabled",
            ConfigurationEntry.FOLDER_WATCHER_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put(
            "folderUseExisting",
            ConfigurationEntry.FOLDER_CREATE_USE_EXISTING
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put(
            "serverRegisterEnabled",
            ConfigurationEntry.SERVER_REGISTER_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put(
            "securityPermissionsStrict",
            ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController()) ? "checked" : "");
        // Checked only when the stored policy string equals the name of EncryptionPolicy.REQUIRED
        // exactly; any other policy value leaves the box unchecked.
        getContext().put(
            "encryptedTransferEnabled",
            ConfigurationProEntry.ENCRYPTION_POLICY_INET
                .getValue(getController()).equals(
                    EncryptionPolicy.REQUIRED.name()) ? "checked" : "");
        getContext().put(
            "serverInviteNewUserEnabled",
            ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");
        getContext()
            .put("serverInviteEnabled",
                ConfigurationEntry.SERVER_INVITE_ENABLED
                    .getValueBoolean(getController()) ? "checked" : "");
        getContext().put(
            "securityPermissionsOrgAdminFolderAccess",
            ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS
                .getValueBoolean(getController()) ? "checked" : "");
       getContext().put(
            "securityPermissionsDeletePermission",
            ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION
                .getValue(getController()));
        getContext().put(
            "securityPermissionsSharedFolderPermission",
            ConfigurationServerEntry.SECURITY_FOLDER_SHARED_PERMISSION
                .getValue(getController()));
        getContext().put(
            "securityPermissionsLimitedUserPermission",
            ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION
                .getValue(getController()));
        getContext().put("loginAdminIPList",
            ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST.getValue(getController()));

        // The account's name is offered as the web interface user unless it is literally
        // "username", compared ignoring case.
        if (!getAccount().getUsername().equalsIgnoreCase("username")) {
            getContext().put("webinterfaceUsername", getAccount() == null ? "" : getAccount().getUsername());
        }

        getContext().put("mailAdminEmail",
            ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue(getController()));

        // The transfer log shows "OFF" unless the monitor plugin is present and enabled; within it
        // SQL wins over CSV when both flags are set.
        Plugin plugin = getController().getPluginManager()
                .findPluginByClass(MonitorPlugin.class
        );
        if (plugin != null && getController().getPluginManager()
                .isEnabled(plugin))
        {
            if (ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL
                    .getValueBoolean(getController())) {
                getContext().put("transferLog", "SQL");
            } else if (ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV
                    .getValueBoolean(getController())) {
                getContext().put("transferLog", "CSV");
            } else {
                getContext().put("transferLog", "OFF");
            }
        } else {
            getContext().put("transferLog", "OFF");
        }

        getContext().put("consoleLog",
            ConfigurationEntry.LOG_LEVEL_CONSOLE.getValue(getController()));
        getContext().put("fileLog",
            ConfigurationEntry.LOG_LEVEL_FILE.getValue(getController()));
        getContext().put(
            "logFileRotate",
            ConfigurationEntry.LOG_FILE_ROTATE
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put("logRotateKeepDays",
            ConfigurationEntry.LOG_FILE_DELETE_DAYS.getValue(getController()));
        getContext().put("sysLogHost",
            ConfigurationEntry.LOG_SYSLOG_HOST.getValue(getController()));
        getContext().put("sysLogPort",
            ConfigurationEntry.LOG_SYSLOG_PORT.getValue(getController()));
        getContext().put("sysLog",
            ConfigurationEntry.LOG_LEVEL_SYSLOG.getValue(getController()));
        getContext().put(
            "logThread",
            ConfigurationEntry.LOG_ACTIVE_THREADS
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put("logDump",
            ConfigurationServerEntry.WEB_DUMP_REQUESTS
                .getValueBoolean(getController()) ? "checked" : "");

        getContext().put("serverMaintenanceID",
            ConfigurationServerEntry.MAINTENANCE_FOLDER_ID
                .getValue(getController()));
        getContext().put("maintenanceCleanupSupportPackage", ConfigurationServerEntry.SUPPORT_PACKAGE_LIFETIME_DAYS.
                        getValueInt(getController()));

        getContext().put("proxyHost",
            ConfigurationEntry.HTTP_PROXY_HOST.getValue(getController()));
        getContext().put("proxyPort",
            ConfigurationEntry.HTTP_PROXY_PORT.getValue(getController()));
        getContext().put("proxyUser",
            ConfigurationEntry.HTTP_PROXY_USERNAME.getValue(getController()));
        // The stored proxy password is decoded through LoginUtil and turned into a plain string so
        // the form field shows the actual value.
        getContext()
                .put("proxyPassword",
                        Util.toString(LoginUtil.deobfuscate(
                                ConfigurationEntry.HTTP_PROXY_PASSWORD
                                        .getValue(getController()))));

        getContext().put("loginScript",
            ConfigurationServerEntry.LOGIN_SCRIPT.getValue(getController()));
        getContext().put("loginScriptWait",
            ConfigurationServerEntry.LOGIN_SCRIPT_WAIT
                .getValueBoolean(getController()) ? "checked" : "");

        // Add in login names.
        getContext().put(
            "loginType",
            ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                .getValue(getController()));

        // Add in account validation messages.
        getContext().put("messageExpired",
            ConfigurationServerEntry.REGISTER_ACCOUNT_EXPIRED_MESSAGE.
                getValue(getController()));
        getContext().put("messageNotValid",
            ConfigurationServerEntry.REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE.
                getValue(getController()));

        // Skins come from the inherited skinManager, which is also used to apply the current skin
        // at the very end of rendering.
        getContext().put("availableSkins", skinManager.getAvailableSkins());
        getContext().put("currentSkin", skinManager.getCurrentSkin());
        getContext().put("webinterfacePort",
            ConfigurationServerEntry.WEBINTERFACE_PORT.getValue(getController()));
        getContext()
            .put("webinterfaceSSLPort",
                ConfigurationServerEntry.SSL_WEBINTERFACE_PORT
                    .getValue(getController()));
        getContext().put(
            "webLoginEnabled",
            ConfigurationEntry.WEB_LOGIN_ALLOWED
                .getValueBoolean(getController()) ? "checked" : "");

        getContext().put("webDAVEnabled",
            ConfigurationEntry.WEB_DAV_ENABLED.getValueBoolean(getController())
                ? "checked" : "");

        getContext().put("webPublicAccessEnabled",
            ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
                .getValueBoolean(getController()) ? "checked" : "");

        getContext().put("socialNetworksEnabled",
                ConfigurationServerEntry.SOCIAL_NETWORKS_ENABLED
                        .getValueBoolean(getController()) ? "checked" : "");

        getContext().put("webDownloadEnabled",
            ConfigurationServerEntry.WEB_DOWNLOAD_APP_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put("webNewsEnabled",
            ConfigurationServerEntry.WEB_NEWS_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put("webTelEnabled",
            ConfigurationServerEntry.WEB_TELEPHONE_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put("webZIPEnabled",
            ConfigurationServerEntry.WEB_ZIP_COMPRESSION
                .getValueBoolean(getController()) ? "checked" : "");


        getContext().put("changeOwnerEnabled",
            ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put("folderAdminRoleEnabled",
            ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put("groupAdminRoleEnabled",
            ConfigurationServerEntry.GROUP_ADMIN_ENABLED
                .getValueBoolean(getController()));

        getContext().put("webInviteAutoCompleteEnabled",
            ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");

        getContext().put("webInviteAutoCompleteOrgEnabled",
            ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");

        getContext().put("agreeInvitationsEnabled",
            ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");

        getContext().put("orgCreateByUser",
            ConfigurationServerEntry.WEB_ORG_CREATE_BY_USER
                .getValueBoolean(getController()) ? "checked" : "");

        getContext().put("fileLinkPasswordPolicies", FileLinkPasswordPolicy.values());
        getContext().put("defaultFileLinkValidity",
            ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT
                .getValueInt(getController()));
        getContext().put("maximumFileLinkValidity",
            ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM
                .getValueInt(getController()));
        getContext().put("defaultFileLinkMaxDownloads",
            ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT
                .getValueInt(getController()));
        getContext().put("maximumFileLinkMaxDownloads",
            ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM
                .getValueInt(getController()));
        getContext().put("fileLinkPasswordPolicy",
            FileLinkPasswordPolicy.valueOf(
                ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getValue(getController())));
        getContext().put("allowFileLinkUploads",
                ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.getValueBoolean(getController())
                                    ? "checked" : "");


        getContext().put("recoverPassword",
            ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");

        getContext().put("mergeAccounts",
            ConfigurationServerEntry.MERGE_ACCOUNTS_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");

        getContext().put("imprintURL",
                ConfigurationServerEntry.WEB_IMPRINT_URL
                        .getValue(getController()));

        getContext().put("tosVersion",
            ConfigurationServerEntry.SERVER_TOS_VERSION
                .getValue(getController()));

        getContext().put("colorSelectorBack",
            ConfigurationServerEntry.WEB_COLOR_BACKGROUND
                .getValue(getController()));
        getContext().put("colorSelector1",
            ConfigurationServerEntry.WEB_COLOR_PRIMARY
                .getValue(getController()));
        getContext().put("colorSelector2",
            ConfigurationServerEntry.WEB_COLOR_SECONDARY
                .getValue(getController()));
        getContext().put("colorSelectorBorder",
            ConfigurationServerEntry.WEB_COLOR_BORDER
                .getValue(getController()));
        getContext().put("colorSelectorText",
            ConfigurationServerEntry.WEB_COLOR_TEXT
                .getValue(getController()));

        getContext().put("documentTypes", DocumentType.values());

        getContext().put("mailDefaultFromEmail",
            ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL
                .getValue(getController()));
        getContext().put("mailDefaultFromName",
            ConfigurationServerEntry.MAIL_DEFAULT_FROM_NAME
                .getValue(getController()));

        getContext().put("mailSMTPHost",
            ConfigurationServerEntry.MAIL_SMTP_HOST
                .getValue(getController()));
        getContext().put("mailSMTPUser",
            ConfigurationServerEntry.MAIL_SMTP_USER
                .getValue(getController()));
        // Prefers the encoded SMTP password, decoded through LoginUtil; only when that gives a
        // blank string is the plain MAIL_SMTP_PASSWORD entry used.
        String pwd = Util.toString(LoginUtil.deobfuscate(
            ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF
                .getValue(getController())));
        if (StringUtils.isBlank(pwd)) {
            pwd = ConfigurationServerEntry.MAIL_SMTP_PASSWORD
                .getValue(getController());
        }
        getContext().put("mailSMTPPassword", pwd);
        getContext().put(
                "mailSMTPExchange",
                ConfigurationServerEntry.MAIL_SMTP_EXCHANGE_WORKAROUND
                    .getValueBoolean(getController()) ? "checked" : "");

        boolean mailStartTLS = ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED
            .getValueBoolean(getController());
        boolean mailSSL = ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED
            .getValueBoolean(getController());

        // Exactly one of the three radio keys is set; when both STARTTLS and SSL are enabled,
        // STARTTLS wins and "mailSSLEnabled" is left out.
        if (mailStartTLS) {
            getContext().put("mailStarttlsEnabled", "checked");
        } else if (mailSSL) {
            getContext().put("mailSSLEnabled", "checked");
        } else {
            getContext().put("mailNoneSecEnabled", "checked");
        }

        getContext().put(
            "serverFoldersAutoReplicate",
            ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS
                .getValueBoolean(getController()) ? "checked" : "");

        if (ConfigurationServerEntry.BACKUP_TO_CLOUD_AVAILABLE
            .getValueBoolean(getController()))
        {
            // Only when cloud backup is available; otherwise "loginURL" stays absent from the
            // context.
            getContext()
                .put("loginURL",
                    getController().getOSClient().getLoginURLWithCredentials());
        }
        // Queries the OS client for account details on every render, so page load depends on that
        // client answering.
        getContext().put("cloudSpaceInfo", getCloudSpaceDescription());

        // License service stuff
        final boolean licenseServiceRequired = LicenseKeyManager.getLicenseProvider() == null
            || LicenseKeyManager.getLicenseProvider() instanceof LicenseDefault
            || LicenseKeyManager.getLicenseProvider() instanceof LicenseService;
            
        // True when there is no license provider, when it is the default provider, or when it is a
        // LicenseService; the template uses it to decide whether the license service fields
        // matter.
        getContext().put("licenseServiceRequired", licenseServiceRequired);

        getContext().put("licenseServiceUser",
            ConfigurationProEntry.LICENSE_SERVICE_USERNAME
                .getValue(getController()));
        getContext().put(
            "licenseServicePassword",
            Util.toString(LoginUtil.deobfuscate(ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF
                .getValue(getController()))));

        LicenseKey prefLicense = LicenseManagerFactory.getInstance(getController()).getLicenseKey();
        // Put only when the key exists and is user based, so a false value is never placed and the
        // template just sees the key missing.
        if (prefLicense != null && prefLicense.isUserBased()) {
            getContext().put("licenseUserbased", prefLicense.isUserBased());
        }
        int newRegUserMBs = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_MB
            .getValueInt(getController());
        int newRegUserDays = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_DAYS
            .getValueInt(getController());
        // Maps the registration license settings to one of four choices: MB -1 with 30 days gives
        // MONTHLY, MB -1 with 365 days gives YEARLY (the cutoff is 35 days), MB 0 gives NONE, and
        // any other MB value, for example 5120, gives TRIAL.
        if (newRegUserMBs == -1) {
            if (newRegUserDays < 35) {
                getContext().put("newRegUsersLicense", "MONTHLY");
            } else {
                getContext().put("newRegUsersLicense", "YEARLY");
            }
        } else if (newRegUserMBs == 0) {
            getContext().put("newRegUsersLicense", "NONE");
        } else {
            getContext().put("newRegUsersLicense", "TRIAL");
        }

        // Fixed numbers handed to the template, not read from configuration.
        getContext().put("trialLicenseGB", 5);
        getContext().put("trialLicenseDevices", 999);

        int newRegUsersCount =
                ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS.getValueInt(
                        getController());
        getContext().put("newRegUsersComputers", newRegUsersCount);

        // OS subscription options

        getContext().put("registerAccountOsDays",
                ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS.getValue(getController()));
        getContext().put("alertWhenOffline",
                ConfigurationServerEntry.ALERT_ACCOUNT_OFFLINE.getValueInt(getController()));

        // Converts the configured MB string to GB with two decimals rounded half up, e.g. "1536"
        // becomes 1.50 and "5000" becomes 4.88; dividing by 1024 always ends in a finite decimal,
        // so divide without a scale does not throw here.
        BigDecimal osGB = new BigDecimal(ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValue(
                getController())).divide(new BigDecimal(1024)).setScale(2, RoundingMode.HALF_UP);

        getContext().put("registerAccountOSGB", osGB);

        getContext().put(
            "serverStorageEncryption",
            ConfigurationEntry.ENCRYPTED_STORAGE.getValueBoolean(
                getController()) ? "checked" : "");

        // Both federated options below are shown as checked only while federation itself is
        // enabled, whatever their own stored values are.
        boolean federationEnabled = ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController());
        getContext().put("federationEnabled", federationEnabled ? "checked" : "");

        getContext().put(
                "federatedSharing",
                federationEnabled && ConfigurationEntry.SERVER_FEDERATED_SHARING.getValueBoolean(
                getController()) ? "checked" : "");

        getContext().put(
                "federatedLogin",
                federationEnabled && ConfigurationEntry.SERVER_FEDERATED_LOGIN.getValueBoolean(
                getController()) ? "checked" : "");
        
                

        // Website links stuff
        putConfigEntry("providerUrl", ConfigurationEntry.PROVIDER_URL, false);
        // With sameDefault false, putConfigEntry always puts the entry's value, even when it is
        // only the default.
        putConfigEntry("providerAboutUrl", ConfigurationEntry.PROVIDER_ABOUT_URL,
                false);
        putConfigEntry("providerSupportUrl", ConfigurationEntry.PROVIDER_SUPPORT_URL,
                false);
        getContext().put("providerSupportUrlShowInMenu",
                ConfigurationEntry.PROVIDER_SUPPORT_URL_SHOW_IN_MENU
                    .getValueBoolean(getController())
                    ? "checked" : "");
        putConfigEntry("providerTicketUrl", 
                ConfigurationEntry.PROVIDER_SUPPORT_FILE_TICKET_URL, false);
        putConfigEntry("providerContactUrl", ConfigurationEntry.PROVIDER_CONTACT_URL,
                false);
        putConfigEntry("providerQuickstartUrl", ConfigurationEntry.PROVIDER_QUICKSTART_URL,
                false);
        putConfigEntry("providerWikiUrl", ConfigurationEntry.PROVIDER_WIKI_URL, false);
        putConfigEntry("providerBuyUrl", ConfigurationEntry.PROVIDER_BUY_URL, false);

        getContext().put("androidURL", ConfigurationServerEntry.WEB_ANDROID_CLIENT_URL.getValue(getController()));
        getContext().put("iosURL", ConfigurationServerEntry.WEB_IOS_CLIENT_URL.getValue(getController()));
        getContext().put("windowsURL", ConfigurationServerEntry.WEB_DOWNLOAD_CLIENT_URL.getValue(getController()));
        getContext().put("macURL", ConfigurationServerEntry.WEB_MAC_CLIENT_URL.getValue(getController()));
        getContext().put("linuxTarURL", ConfigurationServerEntry.WEB_LINUX_CLIENT_URL.getValue(getController()));
        getContext().put("linuxDeb32URL", ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_32_URL.getValue(getController()));
        getContext().put("linuxDeb64URL", ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_64_URL.getValue(getController()));
        getContext().put("linuxRpm32URL", ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_32_URL.getValue(getController()));
        getContext().put("linuxRpm64URL", ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_64_URL.getValue(getController()));
        getContext().put("versionCheckURL", ConfigurationServerEntry.WEB_CHECKVERSION_CLIENT_URL.getValue(getController()));
        getContext().put("autoUpdate", ConfigurationEntry.UPDATE_FORCE.getValueBoolean(getController()) ? "checked" : "");

        // LDAP config stuff
        if (ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(getController()) != null
            && AuthenticationMethods.chainContains(getController(),
                AuthenticationMethods.AuthenticatorType.DATABASE))
        {
            // Set only when an authenticator chain is configured and it includes the DATABASE
            // authenticator; otherwise the key is absent.
            getContext().put("ldapAllowDB", "checked");
        }
        // Every LDAP configuration is sent to the template as JSON, and the first non-blank server
        // URL found is kept as the Kerberos KDC fallback used below.
        JSONArray configArr = new JSONArray();
        String firstLDAPUrl = "";
        for (LDAPConfiguration config: ServerPlugin.findInstance(getController()).getLdapConfigurations()) {
            if (StringUtils.isBlank(firstLDAPUrl) && StringUtils.isNotBlank(config.getServerURL())) {
                firstLDAPUrl = config.getServerURL();
            }
            configArr.put(config.toJSONObject());
        }
        getContext().put("ldapConfigurations", configArr);

        getContext().put(
            "kerberosSSOEnabled",
            ConfigurationEntry.KERBEROS_SSO_ENABLED
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put("kerberosSSORealm",
            ConfigurationEntry.KERBEROS_SSO_REALM.getValue(getController()));
        // Use first LDAP config if nothing else is found
        if (ConfigurationEntry.KERBEROS_SSO_KDC.hasValue(getController())) {
            // An explicitly configured KDC always takes precedence over the LDAP fallback.
            getContext().put("kerberosSSOKDC",
                    ConfigurationEntry.KERBEROS_SSO_KDC.getValue(getController()));
        } else {
            // Empty string when no LDAP configuration has a server URL.
            getContext().put("kerberosSSOKDC", firstLDAPUrl);
        }
        getContext().put(
            "kerberosSSOServiceName",
            ConfigurationEntry.KERBEROS_SSO_SERVICE_NAME
                .getValue(getController()));
        getContext().put("radiusHost",
            ConfigurationServerEntry.RADIUS_SERVER.getValue(getController()));
        getContext().put(
            "radiusSharedSecret",
            ConfigurationServerEntry.RADIUS_SHARED_SECRECT
                .getValue(getController()));
        getContext()
                .put("radiusAuth",
                        ConfigurationServerEntry.RADIUS_METHOD
                                .getValue(getController()));

        getContext().put("shibEnabled", 
                ConfigurationServerEntry.SHIBBOLETH_ENABLED.getValueBoolean(getController()));
        getContext().put(
            "shibMetadataURL",
            ConfigurationServerEntry.SHIBBOLETH_METADATA_URL
                .getValue(getController()));
        getContext().put("shibDiscoFeedURL",
            ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                .getValue(getController()));
        getContext().put("shibExternalNames",
            ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES
                .getValue(getController()));
        getContext().put(
            "shibMatchMailsEnabled",
            ConfigurationServerEntry.SHIBBOLETH_ACCOUNT_MATCH_EMAIL
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put(
            "shibCreateOrgEnabled",
            ConfigurationServerEntry.SHIBBOLETH_CREATE_ORGANIZATIONS
                .getValueBoolean(getController()) ? "checked" : "");
        getContext().put(
            "shibAttributeSessionId",
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SESSIONID
                .getValue(getController()));
        getContext().put(
            "shibAttributePersistentId",
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_PERSISTENTID
                .getValue(getController()));
        getContext().put(
            "shibAttributeUsername",
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_USERNAME
                .getValue(getController()));
        getContext().put(
            "shibAttributeMail",
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_MAIL
                .getValue(getController()));
        getContext().put(
            "shibAttributeGivenName",
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_GIVENNAME
                .getValue(getController()));
        getContext().put(
            "shibAttributeSurname",
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SURNAME
                .getValue(getController()));
        getContext().put(
            "shibAttributeExpiration",
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_EXPIRATION
                .getValue(getController()));
        getContext().put(
            "shibAttributeOrganization",
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_ORGANIZATION
                .getValue(getController()));
        getContext().put(
            "shibAttributeCustom1",
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM1
                .getValue(getController()));
        getContext().put(
            "shibAttributeCustom2",
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM2
                .getValue(getController()));
        getContext().put(
            "shibAttributeCustom3",
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM3
                .getValue(getController()));
        
        // Stays an empty array when the chain is blank, so the template then gets no order at all.
        String[] authOrder = new String[0];
        if (ConfigurationServerEntry.AUTHENTICATOR_CHAIN.hasNonBlankValue(getController())) {
            authOrder = ConfigurationServerEntry.AUTHENTICATOR_CHAIN
                    .getValue(getController()).split(",");
        }
        // Translate
        for (int i = 0; i < authOrder.length; i++) {
            String a = authOrder[i];
            // Each configured name is replaced by its display name when fromName knows it; unknown
            // names are kept as written.
            AuthenticationMethods.AuthenticatorType authType = 
                    AuthenticationMethods.AuthenticatorType.fromName(a);
            if (authType != null) {
                authOrder[i] = authType.getName();
            }
        }
        getContext().put("authOrder", authOrder);

        // Done last, after all context values are in place.
        skinManager.applySkin(response, skinManager.getCurrentSkin());
    }

    /**
     * Replies with a JSON success message once cleanupSupportPackages has been called on the
     * shared maintenance service.
     */
    private void cleanupSupportPackage(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        RequestUtils.setJsonResponseHeaders(response);

        // start cleanup
        maintenanceService.cleanupSupportPackages();
        sendSuccess(request, response, t(request, "admin.maintenance.cleanup_support_package.started"));
    }

    /**
     * Counts directory entries for the LDAP import dialog using only the submitted form values,
     * not any stored configuration. The "ldapSearchPassword" parameter must be present, since it
     * is converted to chars straight away. JSON errors are passed on as IOException.
     */
    private void countLdapAccounts(HttpServletRequest request, HttpServletResponse response) throws IOException {
        RequestUtils.setJsonResponseHeaders(response);
        try {
            // Index 0 with no properties gives a throwaway configuration that only holds the
            // submitted values for this count.
            LDAPConfiguration cfg = new LDAPConfiguration(0, (Properties) null);
            cfg.setServerURL(request.getParameter("ldapServerURL"));
            cfg.setSearchBase(request.getParameter("ldapSearchBase"));
            cfg.setSearchUsername(request.getParameter("ldapSearchUsername"));
            cfg.setPasswordObf(LoginUtil.obfuscate(request.getParameter(
                    "ldapSearchPassword").toCharArray()));
            // Sets the server type, which picks the default filter when none was submitted.
            cfg.populateLDAPType();
            String filterExpr = request
                    .getParameter("ldapImportFilterExpression");
            // Default filters: Active Directory also excludes computer objects, since those match
            // objectClass=person there.
            if (StringUtils.isBlank(filterExpr)) {
                if (cfg.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY) {
                    filterExpr = "(&(objectClass=person)(!(objectClass=computer)))";
                } else {
                    filterExpr = "(objectClass=person)";
                }
            }
            
            int numAccounts = LdapClient.countAccounts(cfg.getServerURL(),
                    cfg.getSearchUsername(), cfg.getPasswordObf(), cfg.getSearchBase(),
                    filterExpr);
            // Counts above 100 are rounded down to whole hundreds: 1234 becomes 1200 and 150
            // becomes 100, while 100 and below stay exact.
            if (numAccounts > 100) {
                // round to 100 for usability..
                numAccounts = numAccounts - (numAccounts % 100);
            }
            JSONObject json = new JSONObject();
            String txtLong = "";
            // Above 500, after rounding, a second line warning that the import may take time is
            // added to the confirmation message.
            if (numAccounts > 500) {
                txtLong = '\n'
                        + t(request, "admin.ldap.import_may_take_time");
            }
            json.put("message", t(request, "admin.ldap.confirm_import",
                    Integer.toString(numAccounts), txtLong));
            json.put("numberOfAccounts", numAccounts);
            // Lets the client compare the count with the license's user limit before importing.
            json.put("maxNumberAccounts",
                    LicenseManagerFactory.getInstance(getController()).getMaxUsers());

            response.getWriter().write(json.toString());
            response.flushBuffer();

        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Checks the Shibboleth settings and replies with plain text. The metadata URL is checked
     * first; the discovery feed is read only when the metadata gave at least one endpoint. Each
     * identity provider in the feed is then looked up in the loaded metadata, and any text
     * collected along the way means failure.
     */
    private void testShibboleth(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        String resp = "";
        String discoFeedURL = request.getParameter("shibDiscoFeedURL");
        String metadataURL = request.getParameter("shibMetadataURL");
        int count;
        // Providers from the discovery feed that have, or lack, a matching endpoint in the
        // metadata.
        int available = 0;
        int unavailable = 0;
        if (StringUtils.isBlank(metadataURL)) {
          resp += "Federation Metadata URL empty";
        } else {
            FederationMetadataReader shibClient =
                    new FederationMetadataReader();
            // Negative means the metadata could not be loaded, zero means no ECP/SOAP endpoint was
            // found; either becomes an error text and skips the feed check.
            count = shibClient.loadMetadata(metadataURL);
            if (count < 0) {
                resp += "Federation Metadata: Unable to retrieve Federation Metadata from URL.\n";
            } else if (count == 0) {
                resp += "Federation Metadata: No ECP/SOAP Single Sign On Endpoint URL found.\n";
            }

            if (StringUtils.isBlank(resp)) {
                if (StringUtils.isBlank(discoFeedURL)) {
                    resp += "Discovery Feed URL empty";
                } else {
                    try {
                        URL url = new URL(discoFeedURL);
                        URLConnection connection = url.openConnection();
                        InputStream in = connection.getInputStream();
                        byte[] ba = StreamUtils.readIntoByteArray(in);
                        // The connection's content encoding is used when given, otherwise the
                        // bytes are decoded as UTF-8.
                        String encoding = connection.getContentEncoding();
                        if (StringUtils.isBlank(encoding)) {
                            encoding = "UTF-8";
                        }
                        String jsonArrStr = new String(ba, encoding);
        
                        JSONArray jsonArr = new JSONArray(jsonArrStr);
                        String idpsNotFound = "\nECP/SOAP Single Sign On Endpoint URL not found for:\n";
                        for (int i = 0; i < jsonArr.length(); i++) {
                            // Each feed entry needs "entityID" and a non-empty "DisplayNames"
                            // array; a missing one throws JSONException, which ends the loop and
                            // is reported as a parse error.
                            JSONObject idp = jsonArr.getJSONObject(i);
                            String idpId = idp.getString("entityID");
                            JSONArray displayNames = idp.getJSONArray("DisplayNames");
                            JSONObject entry = displayNames.getJSONObject(0);
                            String idpName = entry.getString("value");
                            String shibEndpoint = shibClient.getEndpoint(idpId);
                            if (StringUtils.isBlank(shibEndpoint)) {
                                idpsNotFound += idpName + ". Entity ID: " + idpId + "\n";
                                unavailable++;
                            } else {
                                available++;
                            }
                        }
                        
                        // The list of providers without endpoints is only added when at least one
                        // is missing, and that makes resp non-blank, so no success message
                        // follows.
                        if (unavailable > 0) {
                          resp += idpsNotFound;
                        }
        
                      } catch (IOException e) {
                        resp += "Unable to check Shibboleth Discovery feed URL: " + e;
                      } catch (JSONException e) {
                        resp += "Unable to parse Shibboleth Discovery feed: " + e;
                      }
                }
          }
          // Success text compares providers found in the feed with endpoints in the metadata, e.g.
          // 12 matched feed entries against 40 metadata endpoints reads "Using 12 of 40".
          if (StringUtils.isBlank(resp)) {
              resp = "Successfully validated Shibboleth configuration.\n"
                      + "\nUsing " + available + " of " + count
                      + " available Identity provider ECP/SOAP Single Sign On Endpoints.";
          }
        }
      
        response.getWriter().write(resp);
        response.flushBuffer();
    }
    
    /**
     * Returns the five colors of the requested skin as JSON under the same keys the page context
     * uses, so the client can refill its color pickers; with org.json, a property that is missing
     * is put as null, which leaves that key out.
     */
    private void getSkinColors(HttpServletRequest request, HttpServletResponse response) throws IOException {
        RequestUtils.setJsonResponseHeaders(response);
        try {
            String skin = request.getParameter("skin");
            Properties props = skinManager.getSkinProperties(skin);
    
            JSONObject json = new JSONObject();
            json.put("colorSelector1", props.getProperty(ConfigurationServerEntry.WEB_COLOR_PRIMARY.getConfigKey()));
            json.put("colorSelector2", props.getProperty(ConfigurationServerEntry.WEB_COLOR_SECONDARY.getConfigKey()));
            json.put("colorSelectorBack", props.getProperty(ConfigurationServerEntry.WEB_COLOR_BACKGROUND.getConfigKey()));
            json.put("colorSelectorBorder", props.getProperty(ConfigurationServerEntry.WEB_COLOR_BORDER.getConfigKey()));
            json.put("colorSelectorText", props.getProperty(ConfigurationServerEntry.WEB_COLOR_TEXT.getConfigKey()));
    
            response.getWriter().write(json.toString());
            response.flushBuffer();
    
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String getIpAddresses() throws SocketException {
        String ipAddrs = "";
        for (InterfaceAddress ia : NetworkUtil.getAllLocalNetworkAddresses()
            .keySet())
        {
            InetAddress address = ia.getAddress();
            // Both the named IPv4 loopback constant and any address the JDK reports as loopback
            // are skipped.
            if (address instanceof Inet4Address
                && !address.getHostAddress().equals(
                    NetworkUtil.LOOPBACK_LOCALHOST_IPv4)
                && !address.isLoopbackAddress())
            {
                ipAddrs += address.getHostAddress();
                ipAddrs += ", ";
            }
        }
        if (ipAddrs.length() > 0) {
            ipAddrs = ipAddrs.substring(0, ipAddrs.length() - 2);
        }
        if (ipAddrs.length() > 80) {
            ipAddrs = ipAddrs.substring(0, 80) + "...";
        }
        if (StringUtils.isNotBlank(ipAddrs)) {
            return ipAddrs;
        }
        return null;
    }

    /**
     * Logs a warning and schedules the restart with delay 0 on the controller instead of running
     * it inline, so the current request can still send its reply.
     */
    private void restartServer() {
        logWarning("Restarting: Preferences changed that require a restart...");
        getController().schedule(new Runnable() {
            public void run() {
                getController().shutdownAndRequestRestart();
            }
        }, 0);
    }

    /**
     * Only for a cloud-backed client: logs in with the submitted license service credentials,
     * writes that account's space description, then logs back in with the credentials it had
     * before and clears the saved password chars. For any other client nothing is written.
     */
    private void getCloudSpaceInfo(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        ServerClient client = getController().getOSClient();
        if (client.isPowerFolderCloud()) {
            try {
                String existingUser = client.getUsername();
                char[] existingPass = client.getPassword();

                String username1 = request.getParameter("licenseServiceUser");
                String password1 = request
                    .getParameter("licenseServicePassword");

                client.login(username1, Util.toCharArray(password1));
                response.getWriter().write(getCloudSpaceDescription());
                client.login(existingUser, existingPass);
                LoginUtil.clear(existingPass);
            } catch (RuntimeException e) {
                response.getWriter().write("Unable to connect: " + e.getMessage());
                logWarning("Unable to connect to " + client.getServerString() + ". " + e);
            }
        }
        // checkError flushes the writer and reports whether writing failed; the buffer is flushed
        // only when it did not.
        if (!response.getWriter().checkError()) {
            response.flushBuffer();
        }
    }

    /**
     * Builds "<used space> of <subscription description>" from the OS client's account details, or
     * a fixed not-available text when the account is not valid.
     */
    private String getCloudSpaceDescription() {
        ServerClient client = getController().getOSClient();
        AccountDetails ad = client.getAccountDetails();
        if (!ad.getAccount().isValid()) {
            return "Connect failed. Not available.";
        }
        return Format.formatBytesShort(ad.getSpaceUsed()) + " of "
            + ad.getAccount().getOSSubscription().getDescription();
    }

    /**
     * Checks whether the web portal can be reached and replies with an empty body on success or
     * "Unable to connect" on failure. A blank hostname gives an empty reply without any check.
     */
    private void testWeb(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        String hostname = request.getParameter("hostname");
        if (StringUtils.isBlank(hostname)) {
            response.flushBuffer();
            return;
        }
        WebUrls webUrls = ServerPlugin.findInstance(getController()).getWebServer();

        String nonSecUrl = "http://" + hostname + ":" + webUrls.getPort();
        String secUrl = null;
        if (webUrls.getSslPort() > 0) {
            secUrl = "https://" + hostname + ":" + webUrls.getSslPort();
        }
        String webBaseUrl = ConfigurationServerEntry.WEB_BASE_URL
            .getValue(getController());
        // A configured base URL overrides the host-built URLs: one containing "https" anywhere,
        // ignoring case, counts as secure and clears the plain URL, any other value becomes the
        // plain URL.
        if (StringUtils.isNotBlank(webBaseUrl)) {
            if (webBaseUrl.toLowerCase().contains("https")) {
                secUrl = webBaseUrl;
                nonSecUrl = null;
            } else {
                secUrl = null;
                nonSecUrl = webBaseUrl;
            }
        }

        String response1 = "";

        // Only the plain HTTP URL is probed; when the base URL is secure, nonSecUrl is null and
        // the reply stays empty.
        if (nonSecUrl != null) {
            if (!webUrls.isPortalAvailable(nonSecUrl)) {
                response1 += "Unable to connect";
            }
        }

        response.getWriter().write(response1.trim());
        response.flushBuffer();
    }

    /**
     * Tests the license service with the submitted credentials and replies with plain text, adding
     * the cloud connection state when the license service answers.
     */
    private void testLicenseService(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        String username = request.getParameter("licenseServiceUser");
        String password = request.getParameter("licenseServicePassword");
        LicenseService service = licenseService;
        // A new client is created when none is cached or the cached one holds different
        // credentials.
        if (service == null
            || !service.hasCredentials(username, Util.toCharArray(password)))
        {
            service = new LicenseServiceClient(username,
                Util.toCharArray(password));
        }

        // Stored before the connection test, so even a client that then fails to connect stays
        // cached for the next call.
        licenseService = service;
        String response1 = "";

        if (service.checkConnection()) {
            response1 += "Successfully connected to license service.";
            response1 += "\n\n";
            ServerClient client = getController().getOSClient();
            if (client.isConnected()) {
                response1 += "Successfully connected to cloud:\n"
                    + client.getServerString();
            } else {
                // A cloud connection failure is only reported when auto replication of folders is
                // on; otherwise nothing is added about the cloud.
                if (ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS
                    .getValueBoolean(getController()))
                {
                    response1 += "Cloud backup of server not available.\n"
                        + "Failed to connect to cloud:\n"
                        + client.getServerString() + " port "
                        + client.getServer().getPort() + " TCP";
                }
            }
        } else {
            response1 += "FAILED to connected to license service:\n"
                + service.getLastError();
        }

        response.getWriter().write(response1);
        response.flushBuffer();
    }
    
    /**
     * Opens and closes an SMTP connection with the submitted settings and replies with plain text.
     * On failure the message is written, the buffer flushed in finally, and then an
     * IllegalStateException carries the cause out to the caller.
     */
    private void testSMTP(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        String smtpHost = request.getParameter("mailSMTPHost");
        String smtpUser = request.getParameter("mailSMTPUser");
        String smtpPwd = request.getParameter("mailSMTPPassword");
        // Any non-blank value turns the Exchange workaround on, while the SSL flag must parse as
        // the text "true".
        boolean workaround = StringUtils.isNotBlank(request.getParameter("mailSMTPExchange"));
        boolean sslEnabled = Boolean.parseBoolean(request.getParameter("mailSMTPSSLEnabled"));

        // Throws before any output is written when the host is blank.
        Reject.ifBlank(smtpHost, "SMTP host is empty");
        
        Properties sysprops = System.getProperties();
        // System properties are only the defaults here, so put and remove change this object
        // alone; remove drops only entries set on it, and a key also present in the system
        // properties still shows through.
        Properties props = new Properties(sysprops);

        if (StringUtils.isNotBlank(smtpUser)) {
            props.put("mail.smtp.auth", "true");
        }

        if (workaround) {

            // Exchange workarounds
            props.put("mail.imap.auth.plain.disable", "true");
            props.put("mail.imaps.auth.plain.disable", "true");
        }
        
        // "host:587" gives host "host" and port 587; without a colon port stays 0 and the plain
        // host string is used. A non-numeric port throws NumberFormatException before the try
        // block, so nothing is written.
        int port = 0;
        int k = smtpHost.indexOf(':');
        String host = null;
        if (k < 0) {
            host = smtpHost;
        } else {
            port = Integer.valueOf(smtpHost.substring(k + 1, smtpHost.length()).trim());
            host = smtpHost.substring(0, k);
        }

        if (sslEnabled) {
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
            Transport transport = session.getTransport("smtp");
            // Without a port, the three-argument connect lets the session pick the port from its
            // properties.
            if (k < 0) {
                transport.connect(smtpHost, smtpUser, smtpPwd);
            } else {
                transport.connect(host, port, smtpUser, smtpPwd);
            }
            transport.close();
            response.getWriter().write("Successfully connected to " + smtpHost);
            
        } catch (AuthenticationFailedException e) {
            response.getWriter().write(
                    "Failed to connected to " + smtpHost
                    + ":\nAuthentication failed for " + smtpUser);
            throw new IllegalStateException("Unable to connect. " + e.getMessage(), e);
        
        } catch (Exception e) {
            response.getWriter().write(
                    "Failed to connected to " + smtpHost
                    + ":\n" + e.getMessage());
            throw new IllegalStateException("Unable to connect. " + e.getMessage(), e);
        } finally {
            response.flushBuffer();
        }
    }
             

    /**
     * Tests an LDAP configuration from the form and replies with plain text. The query is first
     * run for the logged-in admin's username; an authentication failure ends there, while any
     * other error triggers a second try with the search user's name. The "ldapIndex" parameter
     * must be an integer.
     */
    private void testLDAP(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        String serverURL = request.getParameter("ldapServerURL");
        String searchBase = request.getParameter("ldapSearchBase");
        String searchUser = request.getParameter("ldapSearchUsername");
        String searchPwd = request.getParameter("ldapSearchPassword");
        LDAPConfiguration cfg = ServerPlugin.findInstance(getController()).findLdapConfiguration(
            Integer.parseInt(request.getParameter("ldapIndex")));
        // No stored configuration for this index means the submitted password is still plain, so
        // it is converted with LoginUtil into the stored form; both paths can then be decoded the
        // same way below.
        if (cfg == null) {
            // obfuscate password first time
            searchPwd = LoginUtil.obfuscate(searchPwd.toCharArray());
        }
        
        String searchFilterExpression = request.getParameter("ldapSearchFilterExpression");
        
        // Test with current user
        String username = getAccount().getUsername(); 
        try {
            // "$username" in the filter is replaced by the current admin's name, e.g.
            // "(uid=$username)" becomes "(uid=admin)" for an admin named "admin".
            LdapClient.testConnection(serverURL, searchBase, searchFilterExpression
                .replace("$username", username), searchUser, Util
                .toString(LoginUtil.deobfuscate(searchPwd)));
            response.getWriter().write("Successfully connected to " + serverURL);
        } catch (AuthenticationException e) {
            response.getWriter().write("Failed to authenticate at " + serverURL);
            if (StringUtils.isNotBlank(searchUser)) {
                response.getWriter().write(" with user '" + searchUser + '\'');
            }
            response.getWriter().write(" queried for user '" + username + '\'');
            response.getWriter().write(":\n" + e);
            return;
        } catch (Exception e) {
            // Test with user to connect
            try {
                // Second try substitutes the search user's own name into the filter.
                LdapClient.testConnection(serverURL, searchBase,
                    searchFilterExpression.replace("$username", searchUser),
                    searchUser, Util.toString(LoginUtil.deobfuscate(searchPwd)));
                response.getWriter().write("Successfully connected to " + serverURL);
            } catch (Exception e2) {
                response.getWriter().write("Failed to connected to " + serverURL);
                if (StringUtils.isNotBlank(searchUser)) {
                    response.getWriter().write(" with user '" + searchUser + '\'');
                }
                response.getWriter().write(" queried for user '" + searchUser + '\'');
                // Reports the exception from the first try, not the one from this retry.
                response.getWriter().write(":\n" + e);
            }
        } finally {
            // Runs on every path, including the early return after an authentication failure.
            response.flushBuffer();
        }
    }

    /**
     * Puts the entry's value under attrName unless sameDefault is true and the entry has no value
     * of its own; with true, an entry left at its default is omitted from the context.
     */
    private void putConfigEntry(String attrName, ConfigurationEntry entry,
        boolean sameDefault)
    {
        if (!sameDefault || entry.hasValue(getController())) {
            getContext().put(attrName, entry.getValue(getController()));
        }
    }
}
