/*
 * Starts and runs the server side of the application as a controller plugin. start() calls
 * startServices, which migrates and loads LDAP settings, opens the server database, builds this
 * node's ServerInfo, registers remote service handlers, the security manager, folder mounting and
 * the web server, then checks the license and schedules recurring maintenance, cleanup, license,
 * download-storage, LDAP-sync and federation tasks. Later steps read fields set by earlier ones
 * (database, serverInfo, userDirectory, webServer), so the order inside startServices matters. A
 * nested transfer listener enforces per-account storage quota and limits transfers between servers
 * of the own cluster. stop() cancels two scheduled futures, waits for folder maintenance and shuts
 * the services down.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.server.mount.GroupController;
import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationEntryExtension;
import de.prinonor.powerfolder.ConfigurationEntryExtensionMapper;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DiscoveryInfo;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.activity.ActivityController;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.TransferManagerAdapter;
import de.prinonor.powerfolder.event.TransferManagerEvent;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.QuotaExceeded;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyManager;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.admin.AuditLog;
import de.prinonor.powerfolder.server.quota.FolderQuotaHandler;
import de.prinonor.powerfolder.server.cache.ServerInfoDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;
import de.prinonor.powerfolder.server.core.CertificateManager;
import de.prinonor.powerfolder.server.federation.FederationServiceManager;
import de.prinonor.powerfolder.server.folder.AccountServiceImpl;
import de.prinonor.powerfolder.server.account.ClusterServiceImpl;
import de.prinonor.powerfolder.server.account.ServerPublicKeyService;
import de.prinonor.powerfolder.server.folder.ServerFolderService;
import de.prinonor.powerfolder.server.folder.ServerSecurityService;
import de.prinonor.powerfolder.server.account.ServerNewsService;
import de.prinonor.powerfolder.server.account.ServerReferralService;
import de.prinonor.powerfolder.server.license.LicenseService;
import de.prinonor.powerfolder.server.monitor.MonitorPlugin;
import de.prinonor.powerfolder.server.account.AccountBoundRunnable;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.accounts.SessionDAO;
import de.prinonor.powerfolder.server.directory.AclImportListener;
import de.prinonor.powerfolder.server.directory.AuthenticationMethods;
import de.prinonor.powerfolder.server.directory.LdapAccountSynchronizer;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.web.admin.AccountCsvPage;
import de.prinonor.powerfolder.server.web.admin.AccountImportPage;
import de.prinonor.powerfolder.server.web.admin.AdminFolderPage;
import de.prinonor.powerfolder.server.web.admin.DashboardPage;
import de.prinonor.powerfolder.server.web.admin.LicensePage;
import de.prinonor.powerfolder.server.web.admin.LogsAndSupportPage;
import de.prinonor.powerfolder.server.web.admin.MaintenancePage;
import de.prinonor.powerfolder.server.web.admin.OrganizationsPage;
import de.prinonor.powerfolder.server.web.admin.PreferencesPage;
import de.prinonor.powerfolder.server.web.admin.ProductEditPage;
import de.prinonor.powerfolder.server.web.admin.ProductPage;
import de.prinonor.powerfolder.server.web.api.WebApiService;
import de.prinonor.powerfolder.server.web.base.BrandedWallpaperPage;
import de.prinonor.powerfolder.server.web.base.WebInterfaceSettings;
import de.prinonor.powerfolder.server.web.base.StaticResourceServlet;
import de.prinonor.powerfolder.server.web.base.WebPageHandler;
import de.prinonor.powerfolder.server.web.base.WebStartPage;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.server.web.intern.NodeListServlet;
import de.prinonor.powerfolder.server.web.intern.PublicKeysServlet;
import de.prinonor.powerfolder.server.web.ecommerce.AvangateOrderHandler;
import de.prinonor.powerfolder.server.web.ecommerce.ManualOrderPage;
import de.prinonor.powerfolder.server.web.ecommerce.PayPalIpnPage;
import de.prinonor.powerfolder.server.web.account.FreeAccountRegistrationServlet;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.transfer.DownloadManager;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.OnlyOfficeLicenser;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Waiter;
import de.prinonor.powerfolder.util.update.Updater;
import de.prinonor.powerfolder.util.update.UpdaterEvent;
import de.prinonor.powerfolder.util.update.UpdaterHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields below stay null until startServices assigns them, so the getters return null before
 * start or when startup ended early; stop() null-checks each one for the same reason.
 */
public class ServerPlugin extends AbstractPFPlugin {
    private GroupController groupController;


    /**
     * Persists downloads every 5 minutes
     */
    private static final long CHECK_INTERVAL = 300000;

    /**
     * Created only when the activity stream setting is on; otherwise it stays null and stop()
     * skips it.
     */
    private ActivityController activityController;

    private ServerFolders serverFolders;

    private WebUrls webServer;

    private ServerServices database;

    private RemoteServiceRegistry handlerRegistry;

    /**
     * Replaced by buildServerInfo at startup, in checkWebPortal and in refreshServerInfo;
     * checkWebPortal may also overwrite its web URL with a fallback address or null.
     */
    private ServerInfo serverInfo;

    /**
     * Used by the daily task to send folder reports and by the 30-second task to send problem
     * alerts; it is assigned before either task is scheduled.
     */
    private FolderProblemReporter maintenanceService;

    private TransferListener transferListener;

    private ClusterBalancer userDirectory;

    private FolderMounter folderMounter;

    /**
     * Created and started only when folders are not mounted dynamically.
     */
    private FolderReplicator folderWatcher;

    private StoragePathService folderManager;

    /**
     * Written by both update-check callbacks with the release version from the event, whether or
     * not it is newer; null until a callback has run.
     */
    private String latestVersion;

    private OnlyOfficeLicenser onlyOfficeLicenser;

    private DiscoveryInfo discoveryInfo;

    /**
     * Set by downloadCompleted and consumed by the 5-minute task in startServices, which stores
     * downloads only when at least one download finished since its last run.
     */
    private AtomicBoolean downloadsDirty = new AtomicBoolean(false);

    /**
     * Handle of the recurring cleanup task, removed first in stop() so no new folder maintenance
     * is started during shutdown.
     */
    private ScheduledFuture<?> cleanupFuture;

    /**
     * LDAP server configurations keyed by their index; clearLdapConfigurations and loadFromJSON
     * replace the whole list, so a list obtained earlier from getLdapConfigurations is not updated
     * by them.
     */
    private List<LDAPConfiguration> ldapConfigurations = new ArrayList<>();

    /**
     * Resolves the setting name, the part of a key after 'ldap.N.', to the matching
     * LDAPConfiguration field; migrateLdapEntry and updateLdapEntry both look up fields through
     * its fieldMapping.
     */
    private ConfigurationEntryExtensionMapper extensionMapper = new ConfigurationEntryExtensionMapper(
        LDAPConfiguration.class);

    /**
     * True while maintainFolders runs; the compare-and-set there allows one run at a time, and
     * stop() polls it for up to 60 seconds.
     */
    private AtomicBoolean maintenanceRunning = new AtomicBoolean();

    /**
     * Handle of the daily license task scheduled in checkLicense, removed in stop().
     */
    private ScheduledFuture<?> licenseCheckFuture;

    public ServerPlugin(Controller controller) {
        super(controller);
    }

    /**
     * @return the currently active instance of this server hosting plugin.
     */
    public static ServerPlugin findInstance(Controller controller) {
        // The result is null when no ServerPlugin is registered with the controller;
        // findServerInfo and isRunning treat that as the server not running.
        return (ServerPlugin) findPluginByClass(controller, ServerPlugin.class);
    }

    public static ServerInfo findServerInfo(Controller controller) {
        ServerPlugin p = findInstance(controller);
        if (p != null) {
            return p.getServerInfo();
        }
        return null;
    }

    public static boolean isRunning(Controller controller) {
        return findInstance(controller) != null;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public RemoteServiceRegistry getHandlerRegistry() {
        return handlerRegistry;
    }

    public ServerServices getDatabase() {
        return database;
    }

    public WebUrls getWebServer() {
        return webServer;
    }

    public FolderMounter getFolderMounter() {
        return folderMounter;
    }

    public ClusterBalancer getUserDirectory() {
        return userDirectory;
    }

    public StoragePathService getFolderManager() {
        return folderManager;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public synchronized GroupController getGroupController() {
        // Built lazily on first request; synchronized so that concurrent first callers all get the
        // same instance.
        if (groupController == null) {
            groupController = new GroupController(getController());
        }
        return groupController;
    }

    public ActivityController getActivityController() {
        return activityController;
    }

    public ServerFolders getServerFolders() {
        return serverFolders;
    }

    public DiscoveryInfo getDiscoveryInfo() {
        return discoveryInfo;
    }

    @Override
    public String getName() {
        return "Syncbox Server";
    }

    @Override
    public String getDescription() {
        return "Cloud space server";
    }

    @Override
    public boolean hasOptionsDialog() {
        return true;
    }

    @Override
    public void showOptionsDialog(PreferencesDialog dialog) {
        WebInterfaceSettings panel = new WebInterfaceSettings(this,
            getController(), dialog);
        panel.showDialog();
    }

    @Override
    public void start() {
        // Any exception thrown while starting ends the process with exit code 2; the database step
        // exits with 1 and a missing license can exit with 99.
        try {
            startServices();
        } catch (Exception e) {
            logSevere("Unable to start server - Exiting. " + e.getMessage(), e);
            getController().exit(2);
        }
    }

    private void startServices() {
        // Folder candidate scanning is switched off and the config saved on every server start, so
        // the setting cannot remain enabled on a server.
        if (ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES
            .getValueBoolean(getController()))
        {
            logWarning("The setting '"
                + ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES.getConfigKey()
                + "' is enabled. When starting a "
                + "server this is not recommended and will be disabled now!");
            ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES.setValue(
                getController(), false);
            getController().saveConfig();
        }

        // Setup LDAP configs.
        migrateLdapConfigs();
        // Runs after migration so legacy keys are already mapped into LDAPConfiguration objects;
        // it must also come before setupSecurityManager, which checks whether the database
        // authenticator is in the chain this step adjusts.
        initLdapConfigs();

        AmplitudeTracker.initialize(getController());
        // A base URL that carries a path component, even a single trailing '/', stops the server
        // with exit code 2.
        if (hasWebBaseUrlPath()) {
            logSevere(ConfigurationServerEntry.WEB_BASE_URL.getConfigKey()
                + "="
                + ConfigurationServerEntry.WEB_BASE_URL.getValue(getController())
                + " may not contain a URI!");
            getController().exit(2);
        }
        // The license manager stays disabled until folders and watchers are initialized further
        // down, where it is enabled again; the node manager is shut down before the database
        // opens.
        LicenseManagerFactory.getInstance(getController()).setEnabled(false);
        getController().getNodeManager().shutdown();

        try {
            // Opening the database and building ServerInfo share one guard that catches any
            // Throwable and exits with code 1. At this point webServer is still null, so
            // buildServerInfo takes the web port from configuration; checkWebPortal rebuilds it
            // once the web server runs.
            database = new ServerServices();
            database.start(getController());
            serverInfo = buildServerInfo();
        } catch (Throwable t) {
            logSevere("Unable to open database @ "
                + ConfigurationServerEntry.HIBERNATE_URL
                .getValue(getController()) + ": " + t, t);
            getController().exit(1);
        }

        // Both services need the open database; the cluster balancer must exist before
        // setupHandlers and setupFolderMounting, which both receive it.
        folderManager = new StoragePathService(getController(), database);
        folderManager.start();

        userDirectory = new ClusterBalancer(getController(), database);
        userDirectory.startServices();

        // Registers the remote services, including the cluster service that gets the balancer; the
        // registry must exist before ActivityController, which takes it through
        // getHandlerRegistry.
        setupHandlers(userDirectory);

        CertificateManager.getInstance(getController()).init();

        getController().addInvitationHandler(new InvitationReceiver(getController()));
        getController().getFolderRepository().addFolderRepositoryListener(
            new FolderReplicationListener(getController()));
        getController().getFolderRepository().addFolderRepositoryListener(
            new AclImportListener(getController()));

        setupSecurityManager();
        database.getServerScheduler().start();
        database.getServerStatisticsCache().start();

        // Depends on serverInfo, database and userDirectory, all assigned above.
        setupFolderMounting();

        if (ConfigurationServerEntry.ACTIVITY_STREAM_ENABLED
            .getValueBoolean(getController()))
        {
            activityController = new ActivityController(database,
                getController().getFolderRepository(),
                getController().getNodeManager(), getHandlerRegistry());
            activityController.start();
        }

        serverFolders = new ServerFolders(getController(), database);

        // createWebServer adds servlets only when the web interface is enabled; a server that is
        // not running is reported either as disabled (port 0 or negative) or as failed to start.
        webServer = createWebServer();
        if (!webServer.isRunning()) {
            if (!webServer.isEnabled()) {
                logSevere("Web interface NOT enabled. Port set to 0 or negativ value.");
            } else {
                logSevere("Web interface NOT started. Please check logs.");
            }
        }

        // Required for D2D Operation
        getController().initializeListenerOnLocalPortD2D();
        getController().initializeListenerOnLoopbackInterfaceD2D();

        // Display warning if web portal is not reachable.
        checkWebPortal();

        // Ensure the certificates exist.
        CertificateManager.getInstance(getController()).ensureCaTrustStore();
        CertificateManager.getInstance(getController()).ensureTrustStore();

        // Setup other server services (maintenance, cleanups, watchers)
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController()))
        {
            folderWatcher = new FolderReplicator(getController());
            folderWatcher.start();
        }
        // Cleanup first runs after 20 seconds and then every 3 hours (3 × 3,600,000 = 10,800,000
        // ms); it only acts when automatic folder removal is enabled.
        cleanupFuture = getController().scheduleAndRepeat(new CleanupTask(),
            20000, 3 * 3600000L);
        // Daily folder reports start after 240 seconds and repeat every 86,400,000 ms; problem
        // alerts start after 130 seconds and repeat every 30 seconds; archive sizes are computed
        // once after 10 seconds.
        maintenanceService = new FolderProblemReporter(getController());
        getController().scheduleAndRepeat(new DailyMaintenanceTask(), 240000L,
            1000L * 60 * 60 * 24);
        getController().scheduleAndRepeat(new PeriodicMaintenanceTask(),
            130000L, 1000L * 30);
        getController().schedule(new FileArchiveSizeTask(), 10000L);

        // checkLicense also schedules the daily license task as a side effect, so that task runs
        // whether or not a valid license was found.
        if (!checkLicense()) {
            // When the resolved activation link has no http prefix it is treated as a path and
            // prefixed with localhost and the web port; with port 80 the ':80' part is removed
            // again so the link has no explicit port.
            String activationUrl = de.prinonor.powerfolder.server.web.base.WebUrls
                .resolveUrl(getController(), "activation");
            if (!activationUrl.startsWith("http")) {
                // Workaround link for non-web portal mode.
                activationUrl = "http://localhost:" + webServer.getPort()
                    + activationUrl;
                if (webServer.getPort() == 80) {
                    activationUrl = activationUrl.replace(":80", "");
                }
            }

            logSevere("No valid license for server found. <a href='"
                + activationUrl + "'>Activate new license</a>.");

            logWarning("Please activate via web: " + activationUrl);

            System.err.println("--------------------------------");
            System.err.println();
            System.err
                .println("You can see Syncbox Server by visiting: ");
            System.err.println(activationUrl);
            System.err.println();
            System.err.println("No valid license key found.");
            System.err.println();
            System.err.println("--------------------------------");
        } else {
            // Expiry warnings are only checked when the license check above succeeded.
            warnIfLicenseExpiring();
        }

        // Init all per folder workers
        database.getServerFolder().initFolders();
        // Initialize watchers
        database.getServerFolder().initWatchers();

        // Enabled again only after folders and watchers are initialized.
        LicenseManagerFactory.getInstance(getController()).setEnabled(true);

        // install transfer listener
        transferListener = new TransferListener();
        // Registered only now, after folders are initialized, so quota checks and transfer
        // restrictions apply from here on.
        getController().getTransferManager().addListener(transferListener);

        // Created after checkLicense already scheduled the daily task, whose first run may happen
        // before this assignment; that task therefore checks the licenser for null before writing
        // its file.
        onlyOfficeLicenser = new OnlyOfficeLicenser(getController());
        if (OnlyOfficeUtils.isEnabled(getController())) {
            onlyOfficeLicenser.writeOnlyOfficeLicenseFile();
        }

        // Periodic downloads storage
        getController().scheduleAndRepeat(() -> {
            // Stores downloads only when downloadCompleted set the flag since the last run; the
            // flag is cleared by the compare-and-set and again after storing.
            if (downloadsDirty.compareAndSet(true, false)) {
                try {
                    getController().getTransferManager().storeDownloads();
                } finally {
                    downloadsDirty.set(false);
                }
            }
        }, CHECK_INTERVAL, CHECK_INTERVAL);

        // Version checks always run; either outcome writes the reported release version into
        // latestVersion, which getLatestVersion returns.
        Updater.installPeriodicalUpdateCheck(getController(),
            new UpdaterHandler() {
                @Override
                public boolean shouldCheckForNewVersion() {
                    return true;
                }

                @Override
                public void noNewReleaseAvailable(UpdaterEvent event) {
                    latestVersion = event.getNewReleaseVersion();
                }

                @Override
                public void newReleaseAvailable(UpdaterEvent event) {
                    latestVersion = event.getNewReleaseVersion();
                }
            });

        // A sync task is scheduled only for configurations with positive sync type and sync time,
        // and only on the primary server; it first runs after 300 seconds and repeats every
        // syncTime hours, e.g. syncTime 6 gives 21,600,000 ms.
        for (LDAPConfiguration ldapConfig : getLdapConfigurations()) {
            if (ldapConfig.getSyncType() > 0 && ldapConfig.getSyncTime() > 0
                && findInstance(getController()).getUserDirectory()
                .isPrimaryServer()) {
                getController().scheduleAndRepeat(new LdapAccountSynchronizer(
                        getController(), ldapConfig), 300000L,
                    1000 * 60 * 60 * ldapConfig.getSyncTime());
            }
        }

        // With encrypted storage enabled, a runtime lacking 256-bit key support exits with code 2;
        // if that check itself fails with NoSuchAlgorithmException only a warning is logged. A
        // missing passphrase is generated and saved.
        if (EncryptedFileSystemUtils.isEncryptionActivated(getController())) {
            try {
                if (!EncryptedFileSystemUtils.checkJCEinstalled()) {
                    logSevere("This Java Environment/Java Cryptography Extension (JCE) does not "
                        + "support 256-bit encryption keys. Encrypted storage of folders require at least "
                        + "256-bit keys. Please install the JCE Unlimited Strength Jurisdiction policy files.");
                    getController().exit(2);
                }
            } catch (NoSuchAlgorithmException ex) {
                logWarning("Could not check if JCE is installed@ " + ex);
            }

            if (!ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE
                .hasValue(getController())) {
                EncryptedFileSystemUtils.setEncryptionPassphrase(getController());
                getController().saveConfig();
            }
        }

        // Fetches the service version of each validated federated server once at startup, then
        // checks all federated services every 20 seconds starting immediately.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
            .getValueBoolean(getController())) {
            FederationServiceManager federation = new FederationServiceManager(
                getController());
            for (ServerInfo federatedServer : database.getCacheRegistry()
                .findValidatedFederationServices()) {
                federation.fetchServiceVersion(federatedServer);
            }

            getController().scheduleAndRepeat(
                () -> {
                    federation.checkServicesOnline();
                }, 0L, 20000L);
        }
        initDiscovery();
        warnAdminsWithoutMfa();
        logInfo("------------ "
            + getController().getDistribution().getName() + " started ----------");
    }

    /**
     * @return {@code true} if the configured {@link ConfigurationServerEntry#WEB_BASE_URL}
     * contains a path.
     */
    private boolean hasWebBaseUrlPath() {
        // Blank and unparsable base URLs both count as having no path; URL.getPath is empty only
        // when nothing follows the host and port.
        String webBaseUrl = ConfigurationServerEntry.WEB_BASE_URL
            .getValue(getController());
        if (StringUtils.isBlank(webBaseUrl)) {
            logFiner("No value for "
                + ConfigurationServerEntry.WEB_BASE_URL.getConfigKey()
                + " set.");
            return false;
        }
        try {
            URL url = new URL(webBaseUrl);
            return !"".equals(url.getPath());
        } catch (MalformedURLException e) {
            logFine("Cannot parse "
                + ConfigurationServerEntry.WEB_BASE_URL.getConfigKey() + "="
                + webBaseUrl);
            return false;
        }
    }

    /**
     * Every config key starting with 'ldap' goes through migrateLdapEntry: legacy 'ldap.',
     * 'ldap2.' and 'ldap3.' keys are rewritten, current 'ldap.N.' keys load their values into
     * LDAPConfiguration objects. Renamed legacy keys get an 'x' prefix and so are not matched by
     * the prefix test on a later run.
     */
    private void migrateLdapConfigs() {
        Properties config = getController().getConfig();
        // Iterate over a copy, migration modifies the config
        for (Object key : new ArrayList<>(config.keySet())) {
            String k = String.valueOf(key);
            if (k.startsWith("ldap")) {
                Object value = config.get(key);
                migrateLdapEntry(k, value);
            }
        }
    }

    /**
     * Removes each configuration's entries from the Properties config and starts an empty list;
     * the config is not saved here.
     */
    public void clearLdapConfigurations() {
        for (LDAPConfiguration conf : ldapConfigurations) {
            conf.removeLDAPFromConfig();
        }
        ldapConfigurations = new ArrayList<>();
    }

    /**
     * Migrates a legacy LDAP setting.
     * <p>
     * LDAP configuration will always be in the form of
     * <pre>
     * ldap.[index].[settingName]=[settingValue]
     * </pre>
     * This method will parse the index and the setting name, and delegate the
     * appropriate migration method of {@link LDAPConfiguration} for migration.
     */
    Object migrateLdapEntry(String key, Object value) {
        // Returns the configuration that received the value, or null when the key cannot be
        // migrated. For a key 'ldap2.serverUrl' the index parse fails, the entry is kept as
        // 'xldap2.serverUrl', the key becomes 'ldap.1.serverUrl' and index 1 is used; 'ldap.' maps
        // to 0 and 'ldap3.' to 2.
        Properties config = getController().getConfig();
        int index = parseLdapIndex(key);
        if (index == -1) {
            logInfo("Could not read index from ldap configuration key " + key
                + ". Trying to migrate to new entry.");
            if (key.startsWith("ldap.")) {
                config.remove(key);
                config.put("x" + key, value);
                index = 0;
                key = key.replace("ldap.", "ldap.0.");
            } else if (key.startsWith("ldap2.")) {
                config.remove(key);
                config.put("x" + key, value);
                index = 1;
                key = key.replace("ldap2.", "ldap.1.");
            } else if (key.startsWith("ldap3.")) {
                config.remove(key);
                config.put("x" + key, value);
                index = 2;
                key = key.replace("ldap3.", "ldap.2.");
            } else {
                logWarning("Could not migrate malformed LDAP config entry "
                    + key);
                return null;
            }
        }

        // The setting name left after stripping selects the field; for an unknown name the method
        // returns null, and any legacy key has already been moved to its 'x' copy at that point.
        String extension = stripLdapPrefix(key);
        LDAPConfiguration ldapConfig = getOrCreateLdapConfiguration(index);
        Field field = extensionMapper.fieldMapping.get(extension);
        if (field != null) {
            try {
                // applyFieldValue may rename the old setting name to the new one in the key, so
                // the value is stored under the returned key and the config holds the current
                // name.
                key = applyFieldValue(ldapConfig, field, key, value);
                logFine("Set " + field.getName() + " to " + key);
                config.put(key, value);
            } catch (IllegalAccessException e1) {
                logWarning("Could not access field '" + field.getName()
                    + "' for " + key + ". " + e1);
                return null;
            } catch (NoSuchMethodException | InvocationTargetException e1) {
                logWarning("Could not migrate '" + field.getName() + "' for "
                    + key + ". " + e1);
                return null;
            }
            return ldapConfig;
        } else {
            logWarning("Extension " + extension + " of config entry " + key
                + " unknown");
            return null;
        }

    }

    /**
     * Updates a setting of a {@link LDAPConfiguration}
     */
    public void updateLdapEntry(String keyShort, String settingValue) {
        // Same lookup as migrateLdapEntry, but without rewriting legacy keys or writing the value
        // back into the config: keys without a numeric index only log, and otherwise just the
        // in-memory field, or its migration method, is updated.
        int index = parseLdapIndex(keyShort);
        if (index > -1) {
            String extension = stripLdapPrefix(keyShort);
            LDAPConfiguration ldapConfig = getOrCreateLdapConfiguration(index);
            Field field = extensionMapper.fieldMapping.get(extension);
            if (field != null) {
                try {
                    String configKey = applyFieldValue(ldapConfig, field,
                        keyShort, settingValue);
                    logFine("Set " + field.getName() + " to " + configKey);
                } catch (IllegalAccessException e1) {
                    logWarning("Could not access field '" + field.getName()
                        + "' for " + keyShort + ". " + e1);
                } catch (NoSuchMethodException | InvocationTargetException e1) {
                    logWarning("Could not migrate '" + field.getName()
                        + "' for " + keyShort + ". " + e1);
                }
            } else {
                logWarning("Extension " + extension + " of config entry "
                    + keyShort + " unknown");
            }
        } else {
            logInfo("Could not read index from ldap configuration key "
                + keyShort + ". Trying to migrate to new entry.");
        }
    }

    /**
     * @param key
     *            the prefix of a config key. e.g.
     *            'ldap.1.serverUrl','ldap.0.searchFilter'
     * @return the index from the config entry. The index of the LDAP entry
     *         starts at 0. -1 if parsing failed for any reason.
     */
    int parseLdapIndex(String key) {
        // Examples: 'ldap.1.serverUrl' splits into three parts and yields 1; 'ldap.serverUrl'
        // fails to parse 'serverUrl' and yields -1; 'ldap' has a single part and yields -1.
        String[] split = key.split("\\.");
        if (split.length < 2) {
            return -1;
        }
        try {
            return Integer.parseInt(split[1].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * This method will strip off the prefix of an LDAP configuration entry
     *
     * @param key
     *            the prefix of a config key. e.g.
     *            'ldap.1.serverUrl','ldap.0.searchFilter'
     * @return The stripped key. Empty string if key is blank
     */
    String stripLdapPrefix(String key) {
        if (StringUtils.isBlank(key)) {
            return "";
        }
        // Only the first 'ldap.<digits>.' match is removed, so 'ldap.12.searchFilter' gives
        // 'searchFilter', while 'ldap2.searchFilter' comes back unchanged because 'ldap2' does not
        // match 'ldap.'.
        return key.replaceFirst("ldap\\.\\d*\\.", "");
    }

    /**
     * Returns an existing {@link LDAPConfiguration} instance at the specified
     * index. If none found, a new instance will be created, added to the
     * internal storage and returned.
     *
     * @param index
     *            the index of the LDAPServer
     * @return the instance
     */
    private LDAPConfiguration getOrCreateLdapConfiguration(int index) {
        // A newly created configuration is appended to whatever list ldapConfigurations refers to
        // at that moment.
        LDAPConfiguration ldapConfig = findLdapConfiguration(index);
        if (ldapConfig == null) {
            ldapConfig = new LDAPConfiguration(index, getController()
                .getConfig());
            ldapConfigurations.add(ldapConfig);
            logFine("Created new LDAP Server Configuration at index " + index);
        } else {
            logFine("Found existing LDAP Server Configuration at index "
                + index);
        }
        return ldapConfig;
    }

    /**
     * Applies the given {@code value} to the given {@code LDAPConfiguration},
     * either by setting the field directly or by invoking the migration method
     * of {@link LDAPConfiguration}. This depends on the definition in
     * {@link ConfigurationEntryExtension} by which the mapping was defined.
     *
     * @param ldapConfig
     *            the {@link LDAPConfiguration}
     * @param field
     *            the {@link Field}
     * @param key
     *            the config entry key
     * @param value
     *            the value
     * @return the key for the entry
     */
    private String applyFieldValue(LDAPConfiguration ldapConfig, Field field,
        String key, Object value) throws IllegalAccessException,
        NoSuchMethodException, InvocationTargetException {
        // setAccessible lets the reflective set below write private fields of LDAPConfiguration.
        field.setAccessible(true);
        ConfigurationEntryExtension annotation = field
            .getAnnotation(ConfigurationEntryExtension.class);
        Class<?> oldType = annotation.oldType();
        // onlyNameChange is true when the annotation's oldType is Object.class, onlyTypeChange
        // when the field's declared type differs from oldType, and hasOldName when the key ends
        // with a non-blank oldName.
        boolean onlyNameChange = oldType == Object.class;
        boolean onlyTypeChange = (field.getType() != oldType);
        boolean hasOldName = StringUtils.isNotBlank(annotation.oldName())
            && key.endsWith(annotation.oldName());
        // Migration method path: a real old type that differs from the field type, with the key
        // still carrying the old name. getMethod needs a public method named migrationMethodName
        // taking exactly oldType, for example the boxed Boolean rather than boolean.
        if (!onlyNameChange && onlyTypeChange && hasOldName) {
            Method m1 = ldapConfig.getClass().getMethod(
                annotation.migrationMethodName(), oldType);
            // Let the migration method convert the value of the old type.
            if (oldType == Boolean.class) {
                // Boolean.parseBoolean maps any text other than 'true' (ignoring case) to false;
                // Integer.parseInt throws NumberFormatException on non-numeric text, which is not
                // one of the exceptions the callers catch, so it propagates.
                m1.invoke(ldapConfig,
                    Boolean.parseBoolean(value.toString().trim()));
            } else if (oldType == Integer.class) {
                m1.invoke(ldapConfig,
                    Integer.parseInt(value.toString().trim()));
            } else {
                m1.invoke(ldapConfig, value);
            }
            // The key is returned unchanged, so the value stays stored under its old name.
            return key;
        } else {
            // Otherwise an old name in the key is replaced by the annotation's current name, and
            // the value is set directly; only Boolean and Integer fields are converted, any other
            // type receives the raw config value.
            if (hasOldName) {
                key = key.replace(annotation.oldName(), annotation.name());
            }
            // Just set field value if strict type match
            if (field.getType() == Boolean.class) {
                field.set(ldapConfig,
                    Boolean.parseBoolean(value.toString().trim()));
            } else if (field.getType() == Integer.class) {
                field.set(ldapConfig,
                    Integer.parseInt(value.toString().trim()));
            } else {
                field.set(ldapConfig, value);
            }
            return key;
        }
    }

    public void loadFromJSON(JSONArray array) {
        // Replaces all LDAP configurations with those in the JSON array, skipping elements that
        // are not objects.
        List<LDAPConfiguration> configs = new ArrayList<>(array.length());

        // Existing entries are removed from the config first, so configurations missing from the
        // array disappear from it.
        for (LDAPConfiguration config : ldapConfigurations) {
            config.removeLDAPFromConfig();
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonConfig = array.optJSONObject(i);
            if (jsonConfig != null) {
                // optInt yields 0 when 'ldapindex' is absent, so such entries reuse or create the
                // configuration at index 0. Lookups search the old list, in which entries handled
                // earlier already carry their new index.
                LDAPConfiguration config = getOrCreateLdapConfiguration(
                    jsonConfig.optInt("ldapindex"));
                // Renumbers by array position, e.g. entries with ldapindex 3 and 5 become 0 and 1.
                config.setIndex(i);
                config.populateFromJSON(jsonConfig);
                configs.add(config);
            }
        }
        // Configurations created during the loop were also appended to the old list, which is
        // dropped here.
        this.ldapConfigurations = configs;
    }

    /**
     * Finds the {@link LDAPConfiguration} instance from the configured list
     * having the specified {@code index}.
     *
     * @param index
     *            the index of the LDAPSever to find, starting with 0
     * @return the found instance or {@code null} if no instance with that index
     *         found.
     */
    public LDAPConfiguration findLdapConfiguration(int index) {
        // Linear search returning the first entry with a matching index, or null for an empty list
        // or no match.
        if (ldapConfigurations.isEmpty()) {
            return null;
        }
        for (LDAPConfiguration c : ldapConfigurations) {
            if (c.getIndex() == index) {
                return c;
            }
        }
        return null;
    }

    public List<LDAPConfiguration> getLdapConfigurations() {
        return ldapConfigurations;
    }

    /**
     * Initializes the LDAP configurations and sorts them by index
     *
     */
    void initLdapConfigs() {
        // Steps run in order: adjust the authenticator chain for LDAP and for database users,
        // convert legacy passwords, start background type detection, then sort the list by index
        // and save the config.
        applyLdapEnabledSetting();
        applyDatabaseUsersSetting();
        encodePasswords();
        populateLdapTypes();
        logFine("Sort List of LDAP Configurations by index");
        List<LDAPConfiguration> ldapConfigurations = getLdapConfigurations();
        // getLdapConfigurations returns the field itself, so this sorts the stored list in place.
        ldapConfigurations.sort(Comparator
            .comparingInt(LDAPConfiguration::getIndex));
        getController().saveConfig();
    }

    /**
     * Determines the LDAP type of every configuration with a server URL in the
     * background.
     */
    private void populateLdapTypes() {
        for (LDAPConfiguration ldapSetting : getLdapConfigurations()) {
            if (StringUtils.isBlank(ldapSetting.getServerURL())) {
                continue;
            }
            logFine("Populating LDAP Type for "
                + ldapSetting.getServerURL());
            // Each configuration with a server URL gets its own background IO task, so startup
            // does not wait for the LDAP servers to answer.
            getController().getIOProvider()
                .startIO(ldapSetting::populateLDAPType);
        }
    }

    /**
     * Converts an LDAP password from old-style configuration to the obfuscated
     * value and removes the plain value.
     */
    private void encodePasswords() {
        for (LDAPConfiguration ldapConfiguration : getLdapConfigurations()) {
            String password = ldapConfiguration.getPassword();
            // Convert if legacy value was found
            if (StringUtils.isNotBlank(password)) {
                // Only a non-blank legacy password is converted; clearing the plain password
                // afterwards means the next start finds nothing to convert.
                char[] pw = password.toCharArray();
                ldapConfiguration
                    .setPasswordObf(LoginUtil.obfuscate(pw));
                ldapConfiguration.setPassword(null);
            }
        }
        getController().saveConfig();
    }

    /**
     * Enables or disables the database authenticator as configured.
     */
    private void applyDatabaseUsersSetting() {
        // The chain is changed only when the setting exists; an absent setting leaves the chain as
        // it is.
        if (ConfigurationServerEntry.LDAP_ALLOW_DB_USERS
            .hasValue(getController())) {
            if (ConfigurationServerEntry.LDAP_ALLOW_DB_USERS
                .getValueBoolean(getController())) {
                AuthenticationMethods.addToChain(getController(),
                    AuthenticationMethods.AuthenticatorType.DATABASE);
            } else {
                AuthenticationMethods.removeFromChain(getController(),
                    AuthenticationMethods.AuthenticatorType.DATABASE);
            }
        }
    }

    /**
     * Enables or disables the first LDAP authenticator as configured.
     */
    private void applyLdapEnabledSetting() {
        // Same rule as for database users, but only for the first LDAP authenticator; other LDAP
        // configurations are not touched here.
        if (ConfigurationServerEntry.LDAP_ENABLED
            .hasValue(getController())) {
            if (ConfigurationServerEntry.LDAP_ENABLED
                .getValueBoolean(getController())) {
                AuthenticationMethods.addToChain(getController(),
                    AuthenticationMethods.AuthenticatorType.LDAP1);
            } else {
                AuthenticationMethods.removeFromChain(getController(),
                    AuthenticationMethods.AuthenticatorType.LDAP1);
            }
        }
    }

    public LDAPConfiguration findBySearchBase(String resultPath) {
        // Returns the first configuration whose lowercased search base is a suffix of resultPath,
        // skipping blank search bases; resultPath itself is not lowercased, so it has to be
        // lowercase to match.
        if (StringUtils.isBlank(resultPath)) {
            return null;
        }
        for (LDAPConfiguration prov : ldapConfigurations) {
            if (StringUtils.isBlank(prov.getSearchBase())) {
                continue;
            }
            if (resultPath.endsWith(prov.getSearchBase().toLowerCase())) {
                return prov;
            }
        }
        return null;
    }

    void setupFolderMounting() {
        // Dynamic mounting uses the cluster balancer; otherwise StaticFolderMounter is used. Both
        // are started, and the field holds either one as a FolderMounter.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController())) {
            folderMounter = new FolderMounter(getController(), serverInfo,
                database, userDirectory);
            folderMounter.start();
        } else {
            folderMounter = new StaticFolderMounter(getController(),
                serverInfo, database);
            folderMounter.start();
        }
    }

    private boolean checkLicense() {

        // Refreshes the license, then sends office license and usage reports; it runs once right
        // away and daily after that.
        final Runnable licenseUploader = new Runnable() {
            @Override
            public void run() {
                // Force refresh
                LicenseManagerFactory.getInstance(getController())
                    .refreshLicense();

                // Reports are sent only when the current key manager is a LicenseService; other
                // managers just get the refresh.
                LicenseKeyManager manager = LicenseKeyManager.current();
                if (manager instanceof LicenseService) {
                    LicenseService licenseService = (LicenseService) manager;

                    // A failed office report upload is logged at fine level and does not stop the
                    // other reports.
                    if (OnlyOfficeUtils.isEnabled(getController())
                        && onlyOfficeLicenser != null) {
                        onlyOfficeLicenser.writeOnlyOfficeLicenseFile();
                        boolean result = licenseService.uploadOnlyOfficeReport(
                            database, getMySelf().getInfo());
                        if (!result) {
                            logFine("ONLYOFFICE license report upload failed");
                        }
                    }

                    if (licenseService.isLicenseReportDue()) {
                        licenseService.uploadLicenseReport(database,
                            getMySelf().getInfo(), getServerInfo());
                    }
                    if (licenseService.isUsageReportDue()) {
                        licenseService.uploadUsageReport(database,
                            getMySelf().getInfo(), getServerInfo());
                    }
                }
            }
        };

        // Refreshes every day
        licenseCheckFuture = getController().scheduleAndRepeat(licenseUploader,
            0, 1000L * 60 * 60 * 24);

        final LicenseManagerFactory licenseFactory = LicenseManagerFactory
            .getInstance(getController());
        // Checking is enabled in the factory and the matching setting is set in the config; the
        // config is not saved here.
        licenseFactory.setCheckEnabled(true);
        ConfigurationProEntry.LICENSE_CHECK_ENABLED.setValue(getController(),
            Boolean.TRUE.toString());
        // A key passes only if the base filter accepts it and it either has no expiry or the
        // account cache's last modification is not after validUntil; for example, a key valid
        // until T is rejected once accounts were modified after T.
        licenseFactory.setLicenseFilter(new LicenseManagerFactory.LicenseFilter(licenseFactory) {
            @Override
            public boolean accept(LicenseKey key) {
                if (!super.accept(key)) {
                    return false;
                }
                if (!key.hasExpiry()) {
                    return true;
                }
                long lastUpdated = getDatabase().getAccountCache()
                    .getLastModified();
                return lastUpdated <= key.getValidUntil();
            }
        });

        // Short-circuit evaluation: refreshLicense is attempted only when neither a license nor a
        // trial is present.
        boolean gotLicense = licenseFactory.hasLicense()
            || licenseFactory.hasTrial() || licenseFactory.refreshLicense();

        // With no license, the server exits with code 99 when configured to shut down, otherwise
        // only the node manager is shut down and false is returned.
        if (!gotLicense) {
            if (ConfigurationProEntry.LICENSE_SHUTDOWN_IF_MISSING
                .getValueBoolean(getController())) {
                getController().exit(99);
                return false;
            }
            // OK disable only
            getController().getNodeManager().shutdown();
            return false;
        }

        licenseFactory.load();

        LicenseKey licenseKey = licenseFactory.getLicenseKey();
        if (licenseKey == null) {
            return false;
        }

        // Prevent of device overusage.
        if (licenseKey.getDeviceLimit() > 0) {
            SessionDAO sessionDao = getDatabase().getSessionThirdLevelCache();
            int used = sessionDao.countAll() + sessionDao.countDevices();
            if (used > licenseKey.getDeviceLimit()) {
                logSevere("Server license key overused. " + used
                    + " devices in use of " + licenseKey.getDeviceLimit()
                    + " licensed. Please upgrade your server license"
                    + " or decrease the number of connected devices/computers.");
                return false;
            }
        }
        return true;
    }

    private boolean warnIfLicenseExpiring() {
        final LicenseManagerFactory licenseFactory = LicenseManagerFactory
            .getInstance(getController());
        // Days left from 0 to 20 trigger a refresh and a second check on the refreshed key; e.g.
        // 10 days left still gives 10 after the refresh and is logged. Negative values do not
        // warn.
        if (licenseFactory.hasValidLicense()
            && licenseFactory.getLicenseKey().getDaysLeft() >= 0
            && licenseFactory.getLicenseKey().getDaysLeft() < 21) {
            // Refresh to double check the expiring key.
            licenseFactory.refreshLicense();
            if (licenseFactory.getLicenseKey().getDaysLeft() < 21) {
                logSevere("Your license key will expire in "
                    + licenseFactory.getLicenseKey().getDaysLeft() + " days");
                return true;
            }
        }
        return false;
    }

    private WebUrls createWebServer() {
        // Disabled host-header checking is only logged; the server still starts.
        if (!ConfigurationServerEntry.SECURITY_HOSTHEADER_CHECK_ENABLED
            .getValueBoolean(getController())) {
            logInfo(ConfigurationServerEntry.SECURITY_HOSTHEADER_CHECK_ENABLED
                .getConfigKey()
                + "=false in config. "
                + "We recommend to enable this for improved security.");
        }

        // Web interface resources are loaded through a class loader built by the server folder
        // service.
        ClassLoader resourceClassLoader = database.getServerFolder()
            .createWebInterfaceClassLoader();
        WebUrls myWS = new WebUrls(getController(), resourceClassLoader);
        myWS.setServerInfo(serverInfo);
        myWS.start();

        // A disabled web interface is returned started but without any servlets registered, which
        // is why startServices then reports it as not running.
        if (!myWS.isEnabled()) {
            return myWS;
        }

        // Registration servlets and the manual order page exist only when the internal-use feature
        // is enabled.
        if (Feature.INTERNAL_USE.isEnabled()) {
            myWS.addPublicServlet(
                new FreeAccountRegistrationServlet(getController()),
                "/register/server/*");
            myWS.addPublicServlet(
                new FreeAccountRegistrationServlet(getController()),
                "/register/free/*");
        }
        myWS.addPublicServlet(new WebPageHandler(getController(), database
            .getServerFolder().getMaintenanceFolder(), null), "/client_deployment/*");
        myWS.addPublicServlet(new BrandedWallpaperPage(getController(), database
            .getServerFolder().getMaintenanceFolder(), "resources", true),
            "/branding/web.css");
        myWS.addPublicServlet(new WebPageHandler(getController(), database
            .getServerFolder().getMaintenanceFolder(), "resources", true),
            "/branding/*");

        myWS.addPublicServlet(new WebStartPage(getController()),
            "/client_deployment/webstart.jnlp");

        myWS.addPublicServlet(new NodeListServlet(getController()),
            "/client_deployment/server.nodes");
        myWS.addPublicServlet(new PublicKeysServlet(getController()),
            "/client_deployment/server.public_keys");
        myWS.addPublicServlet(
            new WebPageHandler(getController(), database.getServerFolder()
                .getMaintenanceFolder(), AdminPermission.INSTANCE), "/cluster/*");
        myWS.addSecuredPath("/cluster/*");

        // Payment notification endpoints are public servlets, so they can be reached without a
        // login session.
        myWS.addPublicServlet(new PayPalIpnPage(getController()), "/payment/ipn/*");

        myWS.addPublicServlet(new AvangateOrderHandler(getController()),
            "/payment/avg/*");

        if (Feature.INTERNAL_USE.isEnabled()) {
            myWS.addServlet(new ManualOrderPage(getController()),
                "/payment/manual/*");
        }

        myWS.addPublicServlet(new WebPageHandler(getController(), database
            .getServerFolder().getMaintenanceFolder(), null), "/d2d/ca.pem");

        // One dashboard instance serves three admin paths: the index page, the admin root and
        // '/admin/dashboard'.
        DashboardPage dashboard = new DashboardPage(getController());
        myWS.addServlet(dashboard, "/admin/index.html");

        myWS.addServlet(dashboard, "/admin/");
        // Static admin scripts, styles, images and UI library files each get their own
        // StaticResourceServlet instance.
        myWS.addServlet(new StaticResourceServlet(getController()),
            "/admin/js/*");
        myWS.addServlet(new StaticResourceServlet(getController()),
            "/admin/css/*");
        myWS.addServlet(new StaticResourceServlet(getController()),
            "/admin/images/*");
        myWS.addServlet(new StaticResourceServlet(getController()),
            "/admin/yui/*");

        myWS.addServlet(dashboard, "/admin/dashboard");
        myWS.addServlet(new AccountImportPage(getController()),
            "/admin/account");
        myWS.addServlet(new AccountCsvPage(getController()),
            "/admin/account.csv");
        myWS.addServlet(new PreferencesPage(getController()),
            "/admin/preferences");
        myWS.addServlet(new ProductPage(getController()),
            "/admin/product");
        myWS.addServlet(new ProductEditPage(getController()),
            "/admin/product.edit");
        myWS.addServlet(new GroupsPage(getController()),
            "/groups");
        myWS.addServlet(new OrganizationsPage(getController()),
            "/admin/organizations");
        myWS.addServlet(new LogsAndSupportPage(getController()),
            "/admin/logs");
        myWS.addServlet(new AdminFolderPage(getController()),
            "/admin/folder");

        myWS.addServlet(new LicensePage(getController()),
            "/admin/license");
        myWS.addServlet(new MaintenancePage(getController()),
            "/admin/maintenance");



        // Always the last
        myWS.startServer();
        return myWS;
    }

    private void setupHandlers(ClusterBalancer userDirectory2) {
        // Each service is registered under its interfaces; initRemoteHandler is called only after
        // all of them are registered.
        handlerRegistry = new RemoteServiceRegistry(getController());
        handlerRegistry.registerByInterface(
            new ServerSecurityService(getController()));
        handlerRegistry.registerByInterface(
            new ClusterServiceImpl(getController(), userDirectory2));
        handlerRegistry.registerByInterface(
            new AccountServiceImpl(getController()));
        handlerRegistry.registerByInterface(
            new ServerFolderService(getController()));
        handlerRegistry.registerByInterface(
            new ServerNewsService(getController()));

        handlerRegistry
            .registerByInterface(new ServerPublicKeyService(getController()));
        handlerRegistry.registerByInterface(new ServerReferralService(getController()));
        handlerRegistry
            .registerByInterface(new WebApiService(getController()));

        handlerRegistry.initRemoteHandler();
    }

    @Override
    public void stop() {
        // Cleanup is cancelled first so no new folder maintenance is scheduled, then a running
        // maintainFolders gets up to 60,000 ms to finish before the services it uses are stopped.
        if (cleanupFuture != null) {
            getController().removeScheduled(cleanupFuture);
        }
        Waiter waiter = new Waiter(60000);
        while (maintenanceRunning.get()) {
            if (waiter.isTimeout()) {
                break;
            }
            waiter.waitABit();
        }
        // Shutdown runs in a fixed order with null checks, since startup may have ended before
        // some services were created; the database is shut down after the services that use it.
        shutdownSecurityManager();
        if (licenseCheckFuture != null) {
            getController().removeScheduled(licenseCheckFuture);
        }
        if (userDirectory != null) {
            userDirectory.stopServices();
        }
        if (folderManager != null) {
            folderManager.stop();
        }
        if (webServer != null) {
            webServer.stop2();
        }
        if (handlerRegistry != null) {
            handlerRegistry.shutdownRemoteHandler();
        }
        if (database != null) {
            database.shutdown();
        }
        if (activityController != null) {
            activityController.stop();
        }
    }

    private void setupSecurityManager() {
        logFine("Registering security manager");
        // The manager is initialized, installed on the controller and only then activated.
        ServerSecurityManager manager = new ServerSecurityManager(
            getController(), this);
        manager.init();
        getController().setSecurityManager(manager);
        manager.activate();

        // In an LDAP setup without the database authenticator, self-registration is switched off,
        // since new accounts could not be stored as database users.
        if (LdapClient.isLdapEnabled(getController())
            && !AuthenticationMethods.chainContains(getController(),
            AuthenticationMethods.AuthenticatorType.DATABASE)
            && ConfigurationEntry.SERVER_REGISTER_ENABLED
            .getValueBoolean(getController())) {
            logWarning("Disabled new user registration. Running in LDAP/AD "
                + "setup which does not allow additional user");
            ConfigurationEntry.SERVER_REGISTER_ENABLED.setValue(
                getController(), false);
        }
    }

    private void shutdownSecurityManager() {
        // Looks up the manager registered for the controller, so it also works when
        // setupSecurityManager never ran (the lookup then returns null).
        ServerSecurityManager ssm = ServerSecurityManager
            .forController(getController());
        if (ssm != null) {
            ssm.deactivate();
        }
    }

    public void checkWebPortal() {
        // Always rebuild server info, ensures that all data is correct.
        serverInfo = buildServerInfo();

        // Reachability is probed only when no base URL is configured; a configured base URL is
        // used without probing.
        if (StringUtils.isBlank(ConfigurationServerEntry.WEB_BASE_URL
            .getValue(getController()))) {
            if (serverInfo.getWebUrl() != null
                && !webServer.isPortalAvailable(serverInfo.getWebUrl()))
            {
                logSevere("Web portal is not reachable at "
                    + serverInfo.getWebUrl() + ". <a "
                    + "href='preferences'>Please check hostname/IP and web "
                    + "port settings under preferences</a>");

                // Set internal server info for now
                String address = serverInfo.getNode().getConnectAddress() != null
                    ? serverInfo.getNode().getConnectAddress().getAddress() != null
                    ? serverInfo.getNode().getConnectAddress().getAddress()
                    .getHostAddress()
                    : ""
                    : "";
                logSevere("Web portal NOT available on: "
                    + serverInfo.getWebUrl() + ". Using fallback. Port "
                    + webServer.getPort() + " on " + webServer.getLocalIpAddresses());

                // Falls back to the node's connect IP with the plain web port, but only if that IP
                // belongs to a local interface; otherwise the web URL is cleared, and the result
                // is stored in the registry.
                if (StringUtils.isNotBlank(address)
                    && webServer.getLocalIpAddresses().contains(address))
                {
                    serverInfo.setWebUrl("http://" + address + ":"
                        + webServer.getPort());
                } else {
                    serverInfo.setWebUrl(null);
                }
                getDatabase().getCacheRegistry().store(serverInfo);
            } else {
                logInfo("Web portal available on " + serverInfo.getWebUrl());
            }
        }
    }

    public void refreshServerInfo() {
        // Rebuilds and stores ServerInfo from the current config, e.g. after network or web
        // settings changed.
        serverInfo = buildServerInfo();
    }

    private ServerInfo buildServerInfo() {
        // Builds this node's ServerInfo from the registry record, the dynamic DNS address and the
        // web settings, stores it and hands it to the web server if one exists.
        ServerInfoDAO serverRegistry = database.getCacheRegistry();
        MemberInfo myId = getController().getMySelf().getInfo();
        // A copy of own member info that gets the dynamic DNS name as its connect address; own
        // info is updated only when that address is set.
        MemberInfo myAddress = new MemberInfo(myId.nick, myId.id, myId.networkId);
        myAddress.setConnectAddress(
            getController().getConnectionListener().getMyDynDns());
        if (myAddress.getConnectAddress() == null) {
            logSevere("Hostname not set. <a "
                + "href='preferences'>Please set it under preferences/network</a>.");
        } else {
            // Save myself with a reliable alternative connect address.
            getMySelf().updateInfo(myAddress, true);
        }

        // The stored record for this node is reused when found; otherwise a new cluster server
        // record is created.
        ServerInfo server = serverRegistry.findByID(myId.getId());
        if (server == null) {
            server = ServerInfo.newClusterServer(myAddress, null, null);
        }
        server.setLastUpTime(new Date());
        // A fixed federation version string is written on each build.
        server.setFederationVersion("26.0");
        server.setNode(myAddress);

        String webBaseUrl = ConfigurationServerEntry.WEB_BASE_URL
            .getValue(getController());
        String httpRpcTunnel = ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
            .getValue(getController());

        // A missing http prefix is only logged; one trailing '/' is removed, so a value ending in
        // '//' still keeps one slash.
        if (StringUtils.isNotBlank(webBaseUrl)) {
            if (!webBaseUrl.toLowerCase().startsWith("http")) {
                logSevere("Illegal value in config file for '"
                    + ConfigurationServerEntry.WEB_BASE_URL.getConfigKey()
                    + "'. http prefix missing: '" + webBaseUrl + "'");
            }
            if (webBaseUrl.toLowerCase().endsWith("/")) {
                logWarning("Illegal value in config file for '"
                    + ConfigurationServerEntry.WEB_BASE_URL.getConfigKey()
                    + "'. Must not end with '/' : '" + webBaseUrl + "'");
                webBaseUrl = webBaseUrl.substring(0, webBaseUrl.length() - 1);
            }
        }

        if (StringUtils.isNotBlank(webBaseUrl)) {
            // Settings from config file
            server.setWebUrl(webBaseUrl);
            // With a base URL set, a tunnel URL that is blank or still the default becomes the
            // base URL with 'https' replaced by 'http' and '/rpc' appended.
            if (ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL.getDefaultValue()
                .equals(httpRpcTunnel) || StringUtils.isBlank(httpRpcTunnel)) {
                httpRpcTunnel = webBaseUrl.replace("https", "http");
                httpRpcTunnel += "/rpc";

                logWarning("Web tunnel URL is not setup in preferences. Using: "
                    + httpRpcTunnel);
            }
        } else {
            // Without a base URL the port comes from configuration, overridden by the running web
            // server's port when it is positive.
            String httpScheme = "http";
            int port = ConfigurationServerEntry.WEBINTERFACE_PORT
                .getValueInt(getController());

            if (webServer != null && webServer.getPort() > 0) {
                port = webServer.getPort();
            }

            // Port 80 gets no suffix, e.g. port 8080 gives ':8080'.
            String webPortSuffix = port != 80 ? ":" + port : "";

            // The tunnel URL is always plain http on the non-SSL port and is built before the SSL
            // switch below.
            if (StringUtils.isNotBlank(ConfigurationEntry.HOSTNAME
                .getValue(getController()))) {
                httpRpcTunnel = "http://"
                    + ConfigurationEntry.HOSTNAME.getValue(getController())
                    + webPortSuffix + "/rpc";
            } else {
                httpRpcTunnel = null;
            }

            // Check if ssl is on
            if (webServer != null && webServer.getSslPort() > 0) {
                int portSSL = webServer.getSslPort();
                httpScheme = "https";
                webPortSuffix = portSSL != 443 ? ":" + portSSL : "";
            }

            // The configured hostname wins; otherwise the connect address's host name is used, and
            // with neither the web URL is null.
            if (StringUtils.isNotBlank(ConfigurationEntry.HOSTNAME
                .getValue(getController()))) {
                server.setWebUrl(httpScheme + "://"
                    + ConfigurationEntry.HOSTNAME.getValue(getController())
                    + webPortSuffix);
            } else if (myAddress.getConnectAddress() != null) {
                server.setWebUrl(httpScheme + "://"
                    + myAddress.getConnectAddress().getHostName() + webPortSuffix);
            } else {
                server.setWebUrl(null);
            }
        }

        // A tunnel URL is still derived when possible: the computed tunnel URL first, else the web
        // URL plus '/rpc', else none.
        if (StringUtils.isNotBlank(httpRpcTunnel)) {
            server.setHTTPTunnelUrl(httpRpcTunnel);
        } else if (StringUtils.isNotBlank(server.getWebUrl())) {
            server.setHTTPTunnelUrl(server.getWebUrl() + "/rpc");
        } else {
            server.setHTTPTunnelUrl(null);
        }
        serverRegistry.store(server);

        if (webServer != null) {
            webServer.setServerInfo(server);
        }

        logInfo("My own server info is " + server);

        return server;
    }

    public void maintainFolders(boolean deconfigureFolders,
        boolean removeDirectories) {
        // Returns at once if a run is already in progress; the finally clears the flag even when
        // deconfiguration throws.
        if (!maintenanceRunning.compareAndSet(false, true)) {
            // Already running
            return;
        }
        try {
            if (deconfigureFolders) {
                deconfigureFolders();
            }
        } finally {
            logInfo("maintainFoldersCleanup completed");
            maintenanceRunning.set(false);
        }
    }

    /**
     * Deconfigures folders no longer owned by accounts.
     */
    private void deconfigureFolders() {
        // The loop stops as soon as the controller is shutting down or not started.
        for (Folder folder : getController().getFolderRepository()
            .getFolders()) {
            if (getController().isShuttingDown() || !getController()
                .isStarted()) {
                return; // abort ASAP if shutting down.
            }
            // The maintenance folder and the monitor folder are never deconfigured.
            if (getDatabase().getServerFolder().isMaintenanceFolder(folder)) {
                continue;
            }
            MonitorPlugin monitor = MonitorPlugin
                .getMonitor(getController());
            if (monitor != null
                && folder.equals(monitor.getMonitorFolder())) {
                // Never remove monitor folder.
                continue;
            }
            // A folder no account owns is removed from the repository, with the flag passed as
            // false, and the removal is logged with its local size and base directory in the audit
            // log.
            Collection<Account> owners = database.getAccountCache()
                .findAllByFolder(folder.getInfo());
            if (owners.isEmpty()) {
                String msg = folder + ": Deconfigured "
                    + Format.formatBytesShort(folder.getStatistic()
                    .getLocalSize()) + ": "
                    + folder.getLocalBase();
                getController().getFolderRepository()
                    .removeFolder(folder, false);
                logInfo(msg);
                AuditLog.record(msg);
                // Throttle between removals.
                try {
                    // 30 ms pause between removals; an interrupt ends the whole loop.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    logFiner(e);
                    return;
                }
            }
        }
    }

    /**
     * Removes directories in folders base not configured as folders. Moves
     * each directory to the deleted-folders backup dir.
     */
    private void removeUnmanagedDirectories() {
        // Find candidates.
        Path foldersBase = getController().getFolderRepository()
            .getFoldersBasedir();
        // Lists each entry directly under the folders base directory; an IOException while opening
        // or reading it is only logged.
        try (DirectoryStream<Path> dirStream = Files
            .newDirectoryStream(foldersBase)) {
            int numSiblings = PathUtils.getNumberOfSiblings(foldersBase);
            logInfo("Checking unsused folders in "
                + foldersBase.toAbsolutePath() + ". Got "
                + numSiblings + " sub-dirs and "
                + getController().getFolderRepository().getFoldersCount()
                + " managed folders.");

            Collection<Path> orphans = new ArrayList<>();
            for (Path candidate : dirStream) {
                if (!Files.isDirectory(candidate)) {
                    continue;
                }
                String dirName = candidate.getFileName().toString();

                // Exclude backup dir.
                if (dirName.equals(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR
                    .getValue(getController()))
                    || dirName.equals(
                    ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getDefaultValue())
                    || dirName.equals("BACKUP_REMOVE")
                    || candidate.getFileName().toString().equals("lost+found")
                    || candidate.getFileName().toString().equals(
                    Constants.POWERFOLDER_SYSTEM_SUBDIR)) {
                    continue;
                }

                // Only directories that no folder setting or folder base refers to are treated as
                // orphans.
                if (!isManagedPath(candidate)) {
                    orphans.add(candidate);
                }
            }

            if (orphans.isEmpty()) {
                return;
            }

            // Remove orphans
            logFine("Found " + orphans.size()
                + " directories, that are not managed as Syncboxes:");
            AuditLog.record("Found " + orphans.size()
                + " directories, that are not managed as Syncboxes");
            for (Path orphan : orphans) {
                // Each orphan is moved into the deleted-folders directory; shutdown aborts the
                // remaining moves.
                if (getController().isShuttingDown() || !getController()
                    .isStarted()) {
                    return; // abort ASAP if shutting down.
                }

                // Move to backup dir.
                Path localbase = getController().getFolderRepository()
                    .getFoldersBasedir().resolve(
                        ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR
                            .getValue(getController()));
                // createEmptyDirectory reserves a target; the empty directory is deleted again
                // right before the move, because Files.move fails when the target exists.
                Path backup = PathUtils.createEmptyDirectory(localbase,
                    orphan.getFileName().toString());

                String msg = "Removing directory '"
                    + orphan.toAbsolutePath().toString() + "'. Backup goes to '"
                    + backup + "'";
                logFine(msg);
                AuditLog.record(msg);

                // Move to backup folder
                try {
                    Files.deleteIfExists(backup);
                    Files.move(orphan, backup);
                } catch (Exception e) {
                    String emsg = "Unable to move '"
                        + orphan.toAbsolutePath().toString()
                        + "' to backup dir '" + backup + "'. " + e.toString();
                    logSevere(emsg, e);
                    AuditLog.record(emsg);
                }
            }
        } catch (IOException e) {
            logWarning(e.getMessage());
        }
    }

    /**
     * @return true if the given path is used by a managed folder.
     */
    private boolean isManagedPath(Path path) {
        // A path counts as managed when folder settings exist for it or a folder base equals it or
        // contains its path string, so a directory '.../a' also counts as managed if some folder
        // base is '.../ab'.
        if (getDatabase().getFolderSettingsDAO()
            .exists(path.toAbsolutePath().toString())) {
            return true;
        }
        for (Folder folder : getController().getFolderRepository()
            .getFolders()) {
            if (folder.getLocalBase().equals(path)) {
                return true;
            }
            if (folder.getLocalBase().toAbsolutePath().toString()
                .contains(path.toString())) {
                return true;
            }
        }
        return false;
    }

    private void initDiscovery() {
        // Builds the discovery info and its file-action map last, after web and license setup.
        discoveryInfo = new DiscoveryInfo(getController());
        discoveryInfo.initFilesActionsMap();
    }

    private void warnAdminsWithoutMfa() {
        Collection<Account> admins = getDatabase().getAccountCache()
            .findAllByPermission(AdminPermission.INSTANCE);
        admins.forEach(account -> {
            // Flags admins with no two-factor token whose subscription is valid; admins with an
            // invalid subscription are not reported.
            boolean mfaNeeded = account.getTwoFactorAuthenticationToken() == null
                && account.getOSSubscription().isValid();
            if (mfaNeeded) {
                logSevere(account.getUsername()
                    + " is server admin with MFA disabled.");
            }
        });
    }

    private class CleanupTask extends TimerTask {

        @Override
        public void run() {
            // Runs only when automatic folder removal is enabled, and then only deconfigures
            // folders.
            if (!ConfigurationServerEntry.AUTO_REMOVE_FOLDERS
                .getValueBoolean(getController())) {
                return;
            }
            maintainFolders(false, false);
        }
    }

    private class DailyMaintenanceTask implements Runnable {

        @Override
        public void run() {
            // Runs daily, first after 240 seconds.
            maintenanceService.sendFolderReports();
        }
    }

    private class PeriodicMaintenanceTask implements Runnable {

        @Override
        public void run() {
            // Runs every 30 seconds, first after 130 seconds.
            maintenanceService.sendProblemAlerts();
        }
    }

    public class FileArchiveSizeTask implements Runnable {
        @Override
        public void run() {
            // Computes the archive size of every folder
            for (Folder folder : getController().getFolderRepository()
                .getFolders()) {
                // The returned size is discarded; calling getSize has each folder's archiver
                // compute its size.
                folder.getFileArchiver().getSize();
            }
        }
    }

    /**
     * Enforces quota when a download is requested, and after it completes, for the account owning
     * the folder; meta and maintenance folders are skipped.
     */
    private class TransferListener extends TransferManagerAdapter {

        @Override
        public void downloadRequested(TransferManagerEvent event) {
            // Safe measure
            try {
                // Ignore meta folder
                if (event.getFile().getFolderInfo().isMetaFolder()) {
                    return;
                }

                // Maintenance folder transfers are never restricted.
                if (database.getServerFolder().isMaintenanceFolderInfo(
                    event.getDownload().getFile().getFolderInfo())) {
                    return;
                }
                Member nodeFrom = event.getDownload().getPartner();

                // With dynamic mounting only one server of the own cluster may receive a folder's
                // files: downloads from another cluster server are aborted outright.
                if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                    .getValueBoolean(getController())) {
                    if (nodeFrom.isServerOfOwnCluster(getController())) {
                        logWarning("Prevented transfer between servers: "
                            + event.getFile() + ", requested from "
                            + nodeFrom.getNick());
                        abortTransfer(event, nodeFrom);
                        return;
                    }
                    Folder folder = event.getFile()
                        .getFolder(getController().getFolderRepository());
                    if (folder != null) {
                        // First pass only checks whether any other connected server of the own
                        // cluster is a member of the folder.
                        AtomicBoolean otherServerFound = new AtomicBoolean(
                            false);
                        folder.visitMembers(member -> {
                            if (!member.isMySelf()
                                && member.isServerOfOwnCluster(getController())
                                && member.isConnected()) {
                                otherServerFound.set(true);
                            }
                            return true;
                        });
                        if (otherServerFound.get()) {
                            List<Member> onlineServers = new ArrayList<>();
                            onlineServers.add(getMySelf());
                            folder.visitMembers(member -> {
                                if (member.isServer() && member.isConnected()) {
                                    onlineServers.add(member);
                                }
                                return true;
                            });

                            // Sorting decides which online server downloads: only the first one
                            // keeps the request, e.g. with this server and one other, this one
                            // proceeds only if it sorts first.
                            Collections.sort(onlineServers);
                            Member firstServer = onlineServers.get(0);
                            if (!firstServer.equals(getMySelf())) {
                                logWarning(
                                    "Prevented parallel transfer to multiple servers: "
                                        + event.getFile()
                                        + ", blocked request from "
                                        + nodeFrom.getNick());
                                abortTransfer(event, nodeFrom);
                                return;
                            } else {
                                logWarning(
                                    "Detected parallel transfer to multiple servers: "
                                        + event.getFile()
                                        + ", downloading here, blocking other servers. "
                                        + "requested from " + nodeFrom.getNick());
                            }
                        }
                    }
                }

                // Requested file size, added to current usage for the quota test.
                long fileSize = event.getFile().getSize();

                Account account = getDatabase().getAccountCache()
                    .findOwnerOfFolder(event.getDownload().getFile().getFolderInfo());

                // A folder without owner is logged and the download proceeds without a quota
                // check.
                if (account == null) {
                    logWarning("Folder without owner "
                        + event.getDownload().getFile().getFolderInfo().getName()
                        + ". Upload from " + nodeFrom.getNick() + "/"
                        + nodeFrom.getAccountInfo() + " of "
                        + event.getDownload().getFile().toDetailString());
                    return;
                }

                try {
                    // The owner's account is bound to the session for the checks and cleared in
                    // the finally, also on early returns.
                    SessionAuth.bindAccount(account);

                    AccountDetails details = AccountDetailsFactory
                        .create(getController(), account);
                    // Unknown account details end the check without aborting the download.
                    if (details.isUnknown()) {
                        return;
                    }

                    // Account/limits of account might have changed
                    if (details.getSpaceUsed()
                        + fileSize > account.getOSSubscription().getStorageSize()) {
                        if (isFine()) {
                            logFine("Space limit storage exceeding for "
                                + account.getUsername() + " from "
                                + nodeFrom.getNick() + ". About to use "
                                + Format.formatBytes(details.getSpaceUsed()
                                + fileSize)
                                + " of "
                                + Format.formatBytes(
                                account.getOSSubscription().getStorageSize())
                                + ". Stopping download: "
                                + event.getFile().getRelativeName());
                        }

                        // When used space plus file size exceeds the subscription storage, e.g. 9
                        // GB used plus a 2 GB file against 10 GB, the sender gets QuotaExceeded
                        // and the transfer is aborted.
                        QuotaExceeded exceed = new QuotaExceeded(
                            event.getFile(), account.createInfo());
                        nodeFrom.sendMessageAsynchron(exceed);
                        abortTransfer(event, nodeFrom);
                    }
                } finally {
                    SessionAuth.clearSession();
                }
            } catch (RuntimeException e) {
                logWarning("downloadRequested of "
                    + event.getFile().toDetailString() + " from "
                    + event.getDownload().getPartner() + ". " + e, e);
            }
        }

        /**
         * Aborts active download and all downloads of the same folder from
         * that partner.
         */
        private void abortTransfer(TransferManagerEvent event, Member nodeFrom) {
            // Without a download manager nothing is aborted.
            DownloadManager dlman = event.getDownload().getDownloadManager();
            if (dlman != null) {
                dlman.abortAndCleanup();
                // Also aborts every other download of the same folder that has nodeFrom as a
                // source.
                getController().getTransferManager().abortDownloads(
                    (manager) -> {
                        if (!manager.getFileInfo().getFolderInfo()
                            .equals(event.getFile().getFolderInfo())) {
                            return false;
                        }
                        return manager.getSourceFor(nodeFrom) != null;
                    });
            }
        }

        @Override
        public void downloadCompleted(TransferManagerEvent event) {
            // Ignore meta folder
            if (event.getFile().getFolderInfo().isMetaFolder()) {
                return;
            }
            if (database.getServerFolder()
                .isMaintenanceFolderInfo(event.getDownload().getFile().getFolderInfo())) {
                return;
            }

            // Marks downloads for the next periodic store.
            downloadsDirty.set(true);

            // Enforce quota with a delay of 3 seconds.
            getController().schedule(
                new AccountBoundRunnable(null, () -> {
                    ProfilingEntry profilingEntry = Profiling.start(
                        "downloadCompleted#UsageCheck");
                    Account account = getDatabase().getAccountCache()
                        .findOwnerOfFolder(event.getDownload().getFile().getFolderInfo());
                    try {
                        if (account == null) {
                            return;
                        }

                        SessionAuth.bindAccount(account);
                        FolderQuotaHandler quotaHandler = new FolderQuotaHandler(
                            getController());
                        quotaHandler.enforceQuota(account);
                    } finally {
                        Profiling.end(profilingEntry);
                        SessionAuth.clearSession();
                    }
                }), 3000L);
            // Completed downloads outside meta and maintenance folders are passed to the usage
            // tracker.
            AmplitudeTracker.getInstance().track(event.getDownload());
        }

        @Override
        public void uploadCompleted(TransferManagerEvent event) {
            // Maintenance folder uploads are not tracked; unlike downloads, meta folder uploads
            // are.
            if (database.getServerFolder()
                .isMaintenanceFolderInfo(event.getUpload().getFile().getFolderInfo())) {
                return;
            }

            AmplitudeTracker.getInstance().track(event.getUpload());
        }

        @Override
        public boolean fireInEventDispatchThread() {
            // Callbacks are not moved to the event dispatch thread.
            return false;
        }
    }
}
