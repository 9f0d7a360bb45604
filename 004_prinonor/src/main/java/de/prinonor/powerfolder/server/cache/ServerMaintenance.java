/*
 * Manages the server's maintenance folder: it finds or creates that synced folder, seeds it with
 * default resources, and keeps the generated configuration files inside it current.
 * getMaintenanceFolder resolves the folder lazily from the configured folder id and seeds default
 * contents the first time it succeeds, while ensureMaintenanceFolder creates or joins the folder
 * when that lookup fails; initFolders, refresh and the config updaters all go through these two.
 * updateClientConfigs rewrites Default.config and every stored client config from the live server
 * config through updateConfig. updateClusterConfig writes the shared Cluster.config, and
 * updateConfigFromCluster merges such a file back into the local config when a folder scan reports
 * it changed. A SupportPackageCleaner, scheduled daily, deletes aged entries of the support
 * directory together with their file links.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.directory.ShibbolethAuthenticator;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.util.ConfigurationLoader;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.PropertiesUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.WOPIUtils;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Takes care of maintaining this server. This includes the download of client
 * installers into the maintenance folder.
 *
 */
public class ServerMaintenance extends PFComponent {

    /**
     * Name of the maintenance folder. It is used both as the FolderInfo name and as its directory
     * below the folders base directory, where dynamic mounting appends the node nick.
     */
    private static final String SERVER_MAINTENANCE_DIR = "server_maintenance";

    public static final String LICENSE_KEYS_DIR = "license_keys";

    public static final String ONLYOFFICE_DIR = "onlyoffice";

    /**
     * Directory below the maintenance folder base that holds the client configs, the HTML message
     * pages and the downloaded installers; most path constants below are built from it.
     */
    public static final String CLIENT_DEPLOYMENT_DIR = "client_deployment";

    /**
     * Subdirectory holding Cluster.config; the folder listener of initWatchers matches scanned
     * files against this directory plus CLUSTER_CONFIG_FILE.
     */
    public static final String CLUSTER_DIR = "cluster";

    /**
     * Support packages are stored here; SupportPackageCleaner deletes entries whose creation time
     * is older than the configured lifetime.
     */
    public static final String SUPPORT_DIR = "support";

    public static final String D2D_DIR = "d2d";

    public static final String SSL_DIR = "ssl";

    /**
     * Relative path used in two places: as the default target of UPDATE_VERSION_URL in client
     * configs and as the local file that downloadClientInstallers fills.
     */
    private static final String LATEST_VERSION_FILE
        = CLIENT_DEPLOYMENT_DIR + "/PowerFolderPro_LatestVersion.txt";

    public static final String RESOURCES_DIR = "resources";

    public static final String WEB_RESOURCES_DIR = "web-resources";

    /**
     * Evaluates to resources/web-resources/skins; createDefaultContents creates it below the
     * folder base.
     */
    public static final String SKINS_DIR = RESOURCES_DIR + "/"
        + WEB_RESOURCES_DIR + "/skins";

    public static final String AVATARS_DIR
        = RESOURCES_DIR + "/" + WEB_RESOURCES_DIR + "/avatars";

    /**
     * Evaluates to resources/web-resources/translations, the destination of copyTranslationFile;
     * the classpath source path starts at web-resources instead.
     */
    public static final String TRANSLATIONS_DIR = RESOURCES_DIR + "/"
        + WEB_RESOURCES_DIR + "/translations";

    /**
     * Created empty by createDefaultContents together with the skins and translations directories.
     */
    public static final String BRANDING_DIR = RESOURCES_DIR + "/branding";

    /**
     * The terms and message pages all sit in client_deployment, next to Default.config.
     */
    public static final String TOS_FILE
        = ServerMaintenance.CLIENT_DEPLOYMENT_DIR + "/tos.html";

    public static final String REGISTER_MESSAGE_FILE
        = ServerMaintenance.CLIENT_DEPLOYMENT_DIR + "/register_message.html";

    public static final String LOGIN_MESSAGE_FILE
        = ServerMaintenance.CLIENT_DEPLOYMENT_DIR + "/login_message.html";

    public static final String LOGIN_POPUP_MESSAGE_FILE = CLIENT_DEPLOYMENT_DIR
        + "/login_popup_message.html";

    public static final String LOGIN_POPUP_RESELLER_MESSAGE_FILE
        = CLIENT_DEPLOYMENT_DIR + "/login_popup_reseller_message.html";

    /**
     * Deleted by every updateClientConfigs run; nothing in this class writes it again.
     */
    public static final String CLIENT_CONFIG_FILE = "Client.config";

    /**
     * Client defaults written by updateClientConfigs; the name without its .config suffix,
     * Default, is also the config-store entry that the store loop skips.
     */
    public static final String DEFAULT_CONFIG_FILE = "Default.config";

    /**
     * Shared cluster settings file, written by updateClusterConfig and read back by
     * updateConfigFromCluster.
     */
    public static final String CLUSTER_CONFIG_FILE = "Cluster.config";

    /**
     * The Folder where all maintenance contents are. Support tickets,
     * client installers, templates...
     */
    private Folder maintenanceFolder;

    /**
     * Required to create add new default configs to server.
     */
    private ConfigRepository configStore;

    /**
     * Listener on the server maintenance folder.
     */
    private FolderListener folderListener;

    public ServerMaintenance(Controller controller) {
        super(controller);

        // Schedules the cleaner with an initial delay of one day and a period of one day, so the
        // first cleanup runs a day after construction; cleanupSupportPackages runs the same job on
        // demand.
        getController().getThreadPool().scheduleAtFixedRate(new
            SupportPackageCleaner(), 1, 1, TimeUnit.DAYS);
    }

    /**
     * Lazy resolution: while the field is null each call reads MAINTENANCE_FOLDER_ID and asks the
     * folder repository again, so a folder registered later is still picked up. The method is
     * synchronized, so two concurrent first calls cannot both look it up and seed its contents.
     */
    public synchronized Folder getMaintenanceFolder() {
        if (maintenanceFolder == null) {
            String str
                = ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.
                getValue(getController());
            maintenanceFolder = getController().getFolderRepository().getFolder(
                str);
            if (maintenanceFolder != null) {
                // Make sure maintenance folder contains all downloadable
                // files.
                try {
                    // Seeding runs only on the call that first finds the folder. An IOException is
                    // logged, yet the folder is still cached and returned, so seeding is not tried
                    // again until refresh clears the field.
                    createDefaultContents(maintenanceFolder.getLocalBase());
                } catch (IOException e) {
                    logWarning("Unable to create default contents in " +
                        maintenanceFolder.getLocalBase().toAbsolutePath() +
                        ". " + e);
                }
            }
        }
        return maintenanceFolder;
    }

    /**
     * Sets the maintenance folder and stores its id in the config.
     */
    public void setMaintenanceFolder(Folder maintenanceFolder) {
        // The null check comes before the field is set, so the cached folder and the stored id
        // always name the same folder. Saving the id lets a later lookup after refresh find this
        // folder again.
        Reject.ifNull(maintenanceFolder, "Folder is null");
        this.maintenanceFolder = maintenanceFolder;
        ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.setValue(
            getController(), maintenanceFolder.getId());
        getController().saveConfig();
    }

    /**
     * @return if a folder is the maintenance folder
     */
    public boolean isMaintenanceFolder(Folder folder) {
        // Compares FolderInfo values, not Folder instances; the result is false when the
        // maintenance folder is unresolved or the argument is null.
        return getMaintenanceFolder() != null
            && folder != null
            && getMaintenanceFolder().getInfo().equals(folder.getInfo());
    }

    public boolean isMaintenanceFolderInfo(FolderInfo folderInfo) {
        // Equality is checked on the maintenance FolderInfo, so a null folderInfo simply gives
        // false once the folder exists.
        return getMaintenanceFolder() != null && getMaintenanceFolder().getInfo()
            .equals(folderInfo);
    }

    /**
     * Joins the maintenance folder. Creates it if the folder is not existing.
     *
     * @return the folder or <code>null</code> if its directory could not be
     *         created
     */
    public Folder ensureMaintenanceFolder() {
        // Only a freshly generated folder id leads to seeding default contents at the end; with a
        // stored id the directory is reused and not seeded here.
        FolderInfo maintenanceFI;
        String folderId
            = ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.getValue(
            getController());
        boolean newMaintenanceFolder = false;
        if (StringUtils.isNotBlank(folderId)) {
            // A non-blank stored id is reused with the fixed folder name, so a folder that is no
            // longer in the repository is rebuilt with the same id.
            maintenanceFI
                = FolderInfoFactory.lookupInstance(folderId, SERVER_MAINTENANCE_DIR);
        } else {
            newMaintenanceFolder = true;
            maintenanceFI = FolderInfoFactory.newTopFolder(SERVER_MAINTENANCE_DIR);
        }
        Path foldersBasedirPath = getController().getFolderRepository()
            .getFoldersBasedir();
        String nick = maintenanceFI.getName();
        // With dynamic mounting the directory name gets the local nick appended after an
        // underscore, with invalid filename characters removed; e.g. nick node1 gives the
        // directory server_maintenance_node1.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean
            (getController())) {
            nick += "_" + PathUtils.removeInvalidFilenameChars(
                getController().getMySelf().getNick());

        }
        Path maintenanceFolderPath = foldersBasedirPath.resolve(nick);
        // If the directory cannot be created the method returns null before any folder settings or
        // config change happen, and initFolders then reports the folder as not found.
        if (Files.notExists(maintenanceFolderPath)) {
            try {
                Files.createDirectories(maintenanceFolderPath);
            } catch (IOException e) {
                logInfo("Could not create driectory. " + e);
                return null;
            }
        }
        // Number of archive versions for the folder, taken from the general default and passed to
        // FolderSettings together with automatic synchronization.
        int signatures
            = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(
            getController());
        FolderSettings fs = new FolderSettings(maintenanceFolderPath,
            SyncProfile.AUTOMATIC_SYNCHRONIZATION, signatures);
        // A folder already registered at the same path is reused instead of creating a second one;
        // in that case its own FolderInfo is kept rather than maintenanceFI.
        Folder folder = getController().getFolderRepository()
            .findExistingFolder(maintenanceFolderPath);
        if (folder == null) {
            folder = getController().getFolderRepository().createFolder(
                maintenanceFI, fs);
        }

        // Default excludes are added to both a found and a created folder. setMaintenanceFolder
        // then caches the folder, stores its id and saves the config.
        folder.addDefaultExcludes();
        setMaintenanceFolder(folder);

        if (newMaintenanceFolder) {
            try {
                // Seeding goes to the path just computed, because the freshly set field means
                // getMaintenanceFolder will not seed this folder.
                createDefaultContents(maintenanceFolderPath);
            } catch (IOException e) {
                logWarning("Unable to create default contents in " +
                    maintenanceFolderPath.toAbsolutePath() + ". " + e);
            }
        }

        logInfo("Created/Joined server_maintenance folder at " +
            maintenanceFolderPath.toAbsolutePath());

        return folder;
    }

    /**
     * Creates a new classloader for the web interface.
     * <p>
     * /server_maintenance/resources is appended.
     *
     * @return the new class loader. Current thread classloader on error.
     */
    public ClassLoader createWebInterfaceClassLoader() {
        // Without a maintenance folder the current context classloader is returned instead of
        // failing, so callers always receive a usable loader.
        if (getMaintenanceFolder() == null) {
            logSevere(
                "Unable to add webinterface of maintenance folder to classloader: Not found");
            return Thread.currentThread().getContextClassLoader();
        }
        try {
            // The literal resources matches RESOURCES_DIR, the directory that
            // createDefaultContents fills with templates, skins and translations.
            Path resources = getMaintenanceFolder().getLocalBase()
                .resolve("resources");
            if (resources.toUri() == null) {
                logWarning(
                    "Unable to add webinterface of maintenance folder to classloader: Not found");
                return Thread.currentThread().getContextClassLoader();
            }

            // URLClassLoader asks its parent first, so a resource in the folder's resources
            // directory is found only when the context classloader does not already provide the
            // same name.
            return URLClassLoader.newInstance(
                new URL[]{
                    resources.toUri().toURL()
                },
                Thread.currentThread().getContextClassLoader()
            );
        } catch (
            MalformedURLException e) {
            logSevere(
                "Unable to add resources directory of maintenance folder to classloader: "
                    + e, e);
            return Thread.currentThread().getContextClassLoader();
        }
    }

    /**
     * @return the current store the default configs are retrieved from/saved to
     */
    public ConfigRepository getConfigStore() {
        return configStore;
    }

    /**
     * Sets the store the default configs are retrieved from/saved to.
     */
    public void setConfigStore(ConfigRepository configStore) {
        this.configStore = configStore;
    }

    /**
     * Trigger support package cleaner. Removes old support packages from
     * maintenance folder/support dir.
     * <p>
     * The age of support packages is configured with
     * {@link ConfigurationServerEntry#SUPPORT_PACKAGE_LIFETIME_DAYS}. Set 0 to
     * disable cleanup.
     */
    public void cleanupSupportPackages() {
        // Runs the cleaner synchronously on the calling thread, independent of the daily schedule
        // started in the constructor.
        new SupportPackageCleaner().run();
    }

    /**
     * Sets up the maintenance folder at server start: joins it (creating it if missing) and
     * rewrites the client configs and the cluster config from the current server config.
     */
    public void initFolders() {
        // Falls back to ensureMaintenanceFolder when the configured id does not resolve. If that
        // also fails, both config updates are skipped, because updateClientConfigs rejects a
        // missing folder.
        Folder folder = getMaintenanceFolder();
        if (folder == null) {
            folder = ensureMaintenanceFolder();
        }
        if (folder == null) {
            logSevere("Server maintenance folder not found. Client configs not updated");
            return;
        }
        // Client configs first, then the cluster config; both read server config values, and
        // neither uses the output of the other.
        updateClientConfigs();
        updateClusterConfig();
    }

    /**
     * Watches the maintenance folder: a Cluster.config changed in it by a scan (e.g. on storage
     * shared by the servers of the cluster) is applied like a downloaded one.
     */
    public synchronized void initWatchers() {
        Folder folder = getMaintenanceFolder();
        if (folder == null) {
            return;
        }
        // Removing the previous listener first keeps at most one listener from this class on the
        // folder, so repeated calls do not apply a cluster config change twice.
        if (folderListener != null) {
            folder.removeFolderListener(folderListener);
        }
        folderListener = new FolderAdapter() {
            @Override
            public boolean fireInEventDispatchThread() {
                return false;
            }

            @Override
            public void fileChanged(FolderEvent folderEvent) {
                // Only scanned files are examined: each FileInfo of the event is compared by its
                // relative name with cluster/Cluster.config, and every match goes to
                // updateConfigFromCluster, which applies its own enablement checks.
                for (FileInfo fileInfo : folderEvent.getScannedFileInfos()) {
                    if (fileInfo.getRelativeName().equals(
                        CLUSTER_DIR + "/" + CLUSTER_CONFIG_FILE))
                    {
                        updateConfigFromCluster(fileInfo);
                    }
                }
            }
        };
        folder.addFolderListener(folderListener);
    }

    /**
     * Restores what the servers of a cluster need to share the maintenance folder: its
     * automatic synchronization and every connected server of the cluster as a member.
     */
    public void repairFolderRights() {
        Folder folder = getMaintenanceFolder();
        if (folder == null) {
            return;
        }
        // Only a different sync profile is replaced, with a warning each time; an already
        // automatic folder is left alone.
        if (!SyncProfile.AUTOMATIC_SYNCHRONIZATION.equals(folder.getSyncProfile())) {
            logWarning("Restoring automatic synchronization of " + folder);
            folder.setSyncProfile(SyncProfile.AUTOMATIC_SYNCHRONIZATION);
        }
        // Only nodes connected at call time are considered, and this node is skipped. A cluster
        // server that connects later is not joined until the method runs again, and a log line
        // appears only when join returns true.
        for (Member node : getController().getNodeManager().getConnectedNodes()) {
            if (!node.isMySelf() && node.isServerOfOwnCluster(getController())
                && folder.join(node))
            {
                logFine("Joined cluster server " + node.getNick() + " to " + folder);
            }
        }
    }

    /**
     * Looks the maintenance folder up again from the config (it may point to another folder
     * now), rescans it and updates the client and cluster configs.
     */
    public void refresh() {
        // Clearing the listener and the field under the lock forces the next getMaintenanceFolder
        // call to read the folder id again and seed default contents again. The later steps take
        // the lock on their own through getMaintenanceFolder and initWatchers.
        synchronized (this) {
            if (maintenanceFolder != null && folderListener != null) {
                maintenanceFolder.removeFolderListener(folderListener);
            }
            folderListener = null;
            maintenanceFolder = null;
        }
        initFolders();
        initWatchers();
        Folder folder = getMaintenanceFolder();
        if (folder != null) {
            // The scan runs after initWatchers, so the new listener is already registered when the
            // scan reports file changes, including a changed Cluster.config.
            folder.scanLocalFiles();
        }
    }

    /**
     * Deletes the Client.config in maintenance folder, updates the
     * Default.config from the values of powerfolder server config and updates
     * all client configs in config store.
     */
    public void updateClientConfigs() {
        // Reject fails when no maintenance folder exists; initFolders checks for the folder first,
        // and other callers must make sure it exists.
        Reject.ifNull(getMaintenanceFolder(),
            "Unable to update " + CLIENT_CONFIG_FILE +
                ". Maintenance folder not found");
        Path clientConfigFile = getMaintenanceFolder().getLocalBase().resolve(
            CLIENT_DEPLOYMENT_DIR + '/' + CLIENT_CONFIG_FILE);
        Path defaultConfigFile = getMaintenanceFolder().getLocalBase().resolve(
            CLIENT_DEPLOYMENT_DIR + '/' + DEFAULT_CONFIG_FILE);

        try {
            // Client.config is removed on every run; a failed delete is only logged and the update
            // continues.
            Files.deleteIfExists(clientConfigFile);
        } catch (IOException e) {
            logWarning("Unable to delete " + clientConfigFile.toAbsolutePath() +
                ". " + e);
        }
        Properties defaultConfig = new Properties();
        Properties newDefaultConfig = new Properties();
        // A missing or unreadable Default.config leaves defaultConfig empty, so the file is then
        // rebuilt from server values alone.
        if (Files.exists(defaultConfigFile)) {
            try (InputStream in = new BufferedInputStream(
                Files.newInputStream(defaultConfigFile))) {
                defaultConfig.load(in);
            } catch (Exception e) {
                logWarning(
                    "Unable to read " + defaultConfigFile, e);
            }
        }

        // The overwrite flag is added to defaultConfig itself, before the copy into
        // newDefaultConfig, when the key is absent.
        if (!defaultConfig.containsKey(ConfigurationEntry.CONFIG_OVERWRITE_VALUES.getConfigKey())) {
            // Default to overwriting config settings when it's not in the
            // DEFAULT_CONFIG_FILE
            ConfigurationEntry.CONFIG_OVERWRITE_VALUES.setValue(
                defaultConfig, Boolean.TRUE.toString());
        }

        ClusterService clusterService = RemoteServiceRegistry.getService(getController(),
            ClusterService.class);
        // This ServerInfo of the local server drives the server-identity entries that updateConfig
        // writes into Default.config.
        ServerInfo localServerInfo = clusterService.getServerInfo();

        // Copy current config and update with latest server config values
        newDefaultConfig.putAll(defaultConfig);
        updateConfig(newDefaultConfig, localServerInfo);
        // Default.config is written only when updateConfig changed an entry, so an unchanged
        // server config leaves the file and its timestamp alone. After writing, the file is
        // rescanned so the maintenance folder registers the new version.
        if (!newDefaultConfig.equals(defaultConfig)) {
            try {
                Files.createDirectories(defaultConfigFile.getParent());
                PropertiesUtil.saveConfig(defaultConfigFile, newDefaultConfig,
                    "Client configuration file. Provider URLs and server " +
                        "settings will be overwritten on every server start.");
                logInfo("Client config file updated: " + defaultConfigFile);

                // Update internal Folder
                FileInfo fInfo = FileInfoFactory.lookupInstance(
                    maintenanceFolder, defaultConfigFile);
                maintenanceFolder.scanChangedFile(fInfo);

            } catch (IOException e) {
                logSevere(
                    "Unable to create/update client configuration file " +
                        defaultConfigFile, e);
            }
        }

        // Update configs in config store
        if (configStore != null) {
            for (Config config1 : configStore.findAll()) {
                try {
                    // The store entry named Default, which is DEFAULT_CONFIG_FILE without its
                    // .config suffix, is skipped because the file above already handles it.
                    if (config1.getName().equals(
                        DEFAULT_CONFIG_FILE.replace(".config",
                            ""))) {
                        // Ignore default config file
                        continue;
                    }
                    // Search originate node
                    ServerInfo servingNodeIdFromConfig = null;
                    // Each stored config carries its own SERVER_NODEID. A blank id leaves the
                    // ServerInfo null, and updateConfig then skips the server-identity block and
                    // copies only the shared settings.
                    String servingNodeId = config1
                        .get(ConfigurationEntry.SERVER_NODEID);
                    if (StringUtils.isNotBlank(servingNodeId)) {
                        servingNodeIdFromConfig = clusterService
                            .getServerInfo(servingNodeId);
                    }
                    updateConfig(config1.getProperties(),
                        servingNodeIdFromConfig);
                    // Each config is stored back even when nothing changed. A failure is logged
                    // per config, so one broken entry does not stop the rest of the loop.
                    configStore.store(config1);
                    logFine("Updated client config: " + config1.getName());
                } catch (Exception e) {
                    logWarning(
                        "Unable to update config " + config1.getName() + ". " +
                            e);
                }
            }
        } else {
            // Without a config store, only Default.config is updated in this run.
            logSevere("Client configurations could not be updated");
        }
    }

    /**
     * Updates a config with information from a ServerInfo
     */
    private void updateConfig(Properties config, ServerInfo serverInfo) {
        // A federated-service ServerInfo is only logged with a stack dump; processing continues
        // the same way.
        if (serverInfo != null && serverInfo.isFederatedService()) {
            logWarning("??? updateConfig: Why federation service: "
                + serverInfo, new StackDump());
        }
        Controller controller = getController();
        // Only overwrite client profile info if the server is a cluster server
        if (serverInfo != null && serverInfo.isClusterServer()) {
            ConfigurationEntry.SERVER_NODEID.setValue(config,
                serverInfo.getNode().id);
            ConfigurationEntry.SERVER_NAME.setValue(config,
                serverInfo.getNode().nick);
            ConfigurationEntry.NETWORK_ID.setValue(config,
                serverInfo.getNode().networkId);

            // Prefer configured hostname in server. Use the connect address
            // only if needed.
            String hostname = ConfigurationEntry.HOSTNAME
                .getValue(getController());
            // A configured HOSTNAME takes precedence; the node's connect address, formatted
            // without a name lookup, is used only when that setting is blank.
            if (StringUtils.isBlank(hostname) && serverInfo.getNode() != null
                && serverInfo.getNode().getConnectAddress() != null && serverInfo
                .getNode().getConnectAddress().getAddress() != null) {
                hostname = NetworkUtil.getHostAddressNoResolve(serverInfo.getNode()
                    .getConnectAddress().getAddress());
            }
            if (StringUtils.isNotBlank(hostname)) {
                // The port comes from the local connection listener, falling back to the node's
                // connect address when the listener reports 0 or less. E.g. hostname srv with port
                // 8443 is stored as srv:8443, while port 1337 leaves srv unchanged.
                int port = controller.getConnectionListener().getPort();
                if (port <= 0) {
                    port = serverInfo.getNode().getConnectAddress().getPort();
                }
                if (port != 1337) {
                    hostname += ":" + port;
                }
                ConfigurationEntry.SERVER_HOST.setValue(config, hostname);
            } else {
                // With no hostname at all, SERVER_HOST is left as it was in the config and only a
                // warning is logged.
                logWarning(
                    "Unable set server hostname in client-profile. Server hostname is empty. " +
                        "Clients might not be able to connect. " +
                        "Please set it under preferences.");
            }

            // Add or override server web URL
            if (serverInfo.getWebUrl() != null) {
                // A missing web URL removes SERVER_WEB_URL rather than keeping an earlier value in
                // the config.
                ConfigurationEntry.SERVER_WEB_URL.setValue(
                    config,
                    serverInfo.getWebUrl()
                );
            } else {
                logWarning(
                    "Unable to set server web URL in client-profiles. New clients might not be able to activate.");
                ConfigurationEntry.SERVER_WEB_URL.removeValue(config);
            }

            // Add tunnel connection URL if available.
            logFine("HTTP tunnel URL for client: " + serverInfo
                .getHTTPTunnelUrl());
            // A tunnel URL from the ServerInfo is written as it is, even with https, which only
            // adds a warning; without one, the server's own SERVER_HTTP_TUNNEL_RPC_URL value is
            // copied instead.
            if (serverInfo.getHTTPTunnelUrl() != null) {
                ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL.setValue(config,
                    serverInfo.getHTTPTunnelUrl());
                logFine("Client HTTP client connection tunnel URL: "
                    + serverInfo.getHTTPTunnelUrl());
                if (serverInfo.getHTTPTunnelUrl().toLowerCase().startsWith("https://")) {
                    logWarning("Using HTTPS for client tunnel URL: " + serverInfo
                        .getHTTPTunnelUrl()
                        + ". This is not recommended. "
                        + "Please provide a non-SSL encrypted HTTP tunnel address in server configuration file.");
                }
            } else {
                logWarning(
                    "Failed to set HTTP tunnel URL for clients. Probably server hostname empty.");
                ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL.copy(controller,
                    config);
                logFine("Client HTTP client connection tunnel URL: "
                    + ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL.getValue
                    (controller));
            }
        }

        // Server web login
        ConfigurationEntry.SERVER_REGISTER_ENABLED.copy(controller, config);
        // From here on every setting is written whatever the ServerInfo is, so stored configs
        // without a serving node still follow the server's web, permission and feature settings.
        ConfigurationEntry.SERVER_INVITE_ENABLED.copy(controller, config);
        ConfigurationEntry.SERVER_SYNC_MANDATORY.copy(controller, config);
        // Web dav
        ConfigurationEntry.WEB_DAV_ENABLED.copy(controller, config);
        // Turn of login of server web?
        ConfigurationEntry.WEB_LOGIN_ALLOWED.copy(controller, config);
        // Subfolder
        ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED.copy(controller, config);
        // Public access allowed
        ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
            .copy(controller, config);

        // Shibboleth integration
        ShibbolethAuthenticator shibboleth = new ShibbolethAuthenticator(getController());
        // With Shibboleth the discovery feed URL comes from the authenticator; without it both IdP
        // keys are set to empty strings, replacing values from an earlier run. Either way both
        // keys are marked for overwrite.
        if (shibboleth.isShibbolethEnabled()) {
            ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                .setValue(config, shibboleth.getDiscoFeedUrl());
            ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES.copyIfNotDefault(controller,
                config);
        } else {
            ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.setValue(config, "");
            ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES.setValue(config, "");
        }
        ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
            .setOverwrite(config, true);
        ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES.setOverwrite(config, true);

        // Permission overrides
        ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.copy(controller, config);
        ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN.copy
            (controller, config);
        ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.copy
            (controller, config);

        // Disconnect anyways?!
        ConfigurationEntry.SERVER_DISCONNECT_SYNC_ANYWAYS.copy(controller,
            config);

        // Disallow connecting without user password
        ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED.copy(controller,
            config);

        // Disallow password recovery
        ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED.copy(controller,
            config);
        // When the server has no explicit value for password recovery, the client value becomes
        // the opposite of LDAP being enabled, replacing the copy just above; e.g. LDAP enabled
        // with no setting gives false.
        if (!ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED
            .hasValue(getController())) {
            boolean ldap = !LdapClient
                .isEnabled(getController());
            ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED.setValue(config,
                String.valueOf(ldap));
        }

        // Username is email
        ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.copy(controller, config);

        // Overwrite providerURLs?
        ConfigurationEntry.PROVIDER_ABOUT_URL.copyIfNotDefault(controller,
            config);
        ConfigurationEntry.PROVIDER_BUY_URL.copyIfNotDefault(controller, config);
        ConfigurationEntry.PROVIDER_CONTACT_URL.copyIfNotDefault(controller,
            config);
        ConfigurationEntry.PROVIDER_QUICKSTART_URL.copyIfNotDefault(controller,
            config);
        ConfigurationEntry.PROVIDER_SUPPORT_FILE_TICKET_URL.copyIfNotDefault(
            controller, config);
        ConfigurationEntry.PROVIDER_SUPPORT_URL.copyIfNotDefault(controller,
            config);
        ConfigurationEntry.PROVIDER_URL.copyIfNotDefault(controller, config);
        ConfigurationEntry.PROVIDER_WIKI_URL.copyIfNotDefault(controller,
            config);

        // Auto update URL
        if (ConfigurationServerEntry.WEB_CHECKVERSION_CLIENT_URL
            .hasNonBlankValue(getController())) {
            // A value starting with http, https included, is used as given; anything else counts
            // as relative and gets the prefix, e.g. updates/v.txt becomes
            // $server_url/updates/v.txt. Without a value the latest-version file in
            // client_deployment is used.
            String value = ConfigurationServerEntry.WEB_CHECKVERSION_CLIENT_URL
                .getValue(getController());
            if (value.toLowerCase().startsWith("http")) {
                ConfigurationEntry.UPDATE_VERSION_URL.setValue(config, value);
            } else {
                ConfigurationEntry.UPDATE_VERSION_URL.setValue(config,
                    "$server_url/" + value);
            }

        } else {
            ConfigurationEntry.UPDATE_VERSION_URL.setValue(config,
                "$server_url/" + LATEST_VERSION_FILE);
        }
        // The version URL is always marked for overwrite, and the download-link info URL is always
        // blanked.
        ConfigurationEntry.UPDATE_VERSION_URL.setOverwrite(config, true);
        ConfigurationEntry.UPDATE_DOWNLOADLINK_INFO_URL.setValue(config, "");

        if (ConfigurationServerEntry.WEB_DOWNLOAD_CLIENT_URL
            .hasNonBlankValue(getController())) {
            // Same rule as the version URL: an http value is used as given, other values get the
            // $server_url/ prefix, and the default points at the installer in client_deployment.
            String value = ConfigurationServerEntry.WEB_DOWNLOAD_CLIENT_URL
                .getValue(getController());
            if (value.toLowerCase().startsWith("http")) {
                ConfigurationEntry.UPDATE_WINDOWS_EXE_URL.setValue(config,
                    value);
            } else {
                ConfigurationEntry.UPDATE_WINDOWS_EXE_URL.setValue(config,
                    "$server_url/" + value);
            }
        } else {
            ConfigurationEntry.UPDATE_WINDOWS_EXE_URL.setValue(config,
                "$server_url/" + CLIENT_DEPLOYMENT_DIR +
                    "/PowerFolder_Latest_Installer.exe");
        }
        ConfigurationEntry.UPDATE_WINDOWS_EXE_URL.setOverwrite(config, true);

        // Require member-only confirmation to join folder
        ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED.copy(controller,
            config);

        // Synchronizing folder file permission
        ConfigurationEntry.LOCKING_CHANGES_FILE_PERMISSIONS.copy(controller,
            config);

        // Ui Restrictions
        ConfigurationEntry.FILES_ENABLED.copy(controller, config);
        ConfigurationEntry.MEMBERS_ENABLED.copy(controller, config);
        ConfigurationEntry.SETTINGS_ENABLED.copy(controller, config);
        ConfigurationEntry.PROBLEMS_ENABLED.copy(controller, config);

        // Folder interaction restrictions
        ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE.copy(controller,
            config);

        // Federation
        ConfigurationEntry.SERVER_FEDERATED_LOGIN.copy(controller, config);
        ConfigurationEntry.SERVER_FEDERATION_ENABLED.copy(controller, config);
        ConfigurationEntry.SERVER_FEDERATED_SHARING.copy(controller, config);

        // Folder creation on web
        ConfigurationEntry.SHOW_CREATE_FOLDER.copyIfNotDefault(controller,
            config);

        // Kerberos SSO config
        ConfigurationEntry.KERBEROS_SSO_ENABLED.copy(controller, config);
        // Kerberos details are copied only when SSO is enabled on the server; otherwise KDC, realm
        // and service name keep their earlier values in the config.
        if (ConfigurationEntry.KERBEROS_SSO_ENABLED
            .getValueBoolean(getController())) {
            ConfigurationEntry.KERBEROS_SSO_KDC.copy(controller, config);
            ConfigurationEntry.KERBEROS_SSO_REALM.copy(controller, config);
            ConfigurationEntry.KERBEROS_SSO_SERVICE_NAME.copy(controller,
                config);
        }

        // Activity stream
        ConfigurationServerEntry.ACTIVITY_STREAM_ENABLED.copy(controller,
            config);

        // File links
        ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT.copy(controller,
                config);
        ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM.copy(controller,
                config);
        ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT.copy(
                controller, config);
        ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM.copy(
                controller, config);
        ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.copy(controller,
                config);
        ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.copy(controller,
            config);

        // Terms of service
        ConfigurationServerEntry.SERVER_TOS_VERSION.copy(controller, config);

        // Inline view file types.
        if (WOPIUtils.isEnabled(getController()) && ConfigurationServerEntry.WEB_INLINE_VIEW_WOPI_EXTENSIONS.hasNonBlankValue(getController())) {
            // WOPI takes precedence over OnlyOffice; each is used only when it is enabled and its
            // extension list is non-blank, and otherwise the client list is cleared.
            ConfigurationEntry.WEB_INLINE_VIEW_EXTENSIONS.setValue(config,
                    ConfigurationServerEntry.WEB_INLINE_VIEW_WOPI_EXTENSIONS.getValue(getController()));
        } else if (OnlyOfficeUtils.isEnabled(getController()) && ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_EXTENSIONS.hasNonBlankValue(getController())) {
            ConfigurationEntry.WEB_INLINE_VIEW_EXTENSIONS.setValue(config,
                    ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_EXTENSIONS.getValue(getController()));
        } else {
            ConfigurationEntry.WEB_INLINE_VIEW_EXTENSIONS.setValue(config, "");
        }
    }

    /**
     * Merges the cluster config into the local server config unless the local
     * config is newer. If entries changed, the local config is saved.
     *
     * Cluster config only works with database or Hibernate
     */
    public synchronized void updateConfigFromCluster(FileInfo clusterConfig) {
        // Three gates must all pass: cluster config enabled, a database configured, and the user
        // directory in cluster mode. Any failed gate returns without a log entry.
        if (!ConfigurationServerEntry.CONFIG_CLUSTER.getValueBoolean
            (getController())) {
            return;
        }

        // A database counts as configured when HIBERNATE_URL or DATABASE_URL differs from its
        // default value.
        boolean dbConfigured =
            !ConfigurationServerEntry.HIBERNATE_URL.getDefaultValue().
                equals(ConfigurationServerEntry.HIBERNATE_URL.getValue(
                    getController()));
        dbConfigured = dbConfigured || !ConfigurationServerEntry.DATABASE_URL.
            getDefaultValue().
            equals(ConfigurationServerEntry.DATABASE_URL.getValue(getController
                ()));
        if (!dbConfigured) {
            return;
        }

        if (!ServerPlugin.findInstance(getController()).getUserDirectory()
            .isClusterEnabled()) {
            return;
        }

        // The FileInfo argument supplies only the version for the log line; the content is always
        // read from the file at cluster/Cluster.config.
        Path clusterConfigFile = getMaintenanceFolder().getLocalBase().resolve(
            CLUSTER_DIR).resolve(CLUSTER_CONFIG_FILE);
        logInfo("Updating config from cluster (Version " + clusterConfig
            .getVersion() + "). Reading: " + clusterConfigFile);
        Properties clusterProperties = new Properties();
        if (Files.exists(clusterConfigFile)) {
            try {
                // myConfigLM holds the cluster file's time and remoteConfigLM the local config
                // file's time. The cluster file is skipped only when the local config is strictly
                // newer, e.g. local 1000 ms against cluster 900 ms returns early, while equal
                // times still load it.
                long myConfigLM = Files.getLastModifiedTime(
                    clusterConfigFile).toMillis();
                long remoteConfigLM = Files.getLastModifiedTime(
                    getController().getConfigFile()).toMillis();
                if (remoteConfigLM > myConfigLM) {
                    logInfo("Not loading cluster config: My config is newer");
                    return;
                }
            } catch (IOException e) {
                // If either timestamp cannot be read, the cluster file is loaded anyway.
                logWarning("Unable to determine of my config or cluster " +
                    "config is newer. Loading cluster config. " + e);
            }
            try (InputStream in = new BufferedInputStream(
                Files.newInputStream(clusterConfigFile))) {
                clusterProperties.load(in);
                // LDAP settings are replaced before the merge: all LDAP configurations are cleared
                // and rebuilt from the file's ldap keys, and the files-actions map is rebuilt,
                // even when the merge later changes nothing.
                updateLdapConfig(clusterProperties);
                ServerPlugin.findInstance(getController())
                    .getDiscoveryInfo().initFilesActionsMap();
                // A true LOOK_FOR_FOLDER_CANDIDATES in the cluster file is set to false before
                // merging, so this path never brings it into the local config as true.
                if (Boolean.parseBoolean(clusterProperties.getProperty
                    (ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES
                    .getConfigKey()))) {
                    logWarning("The setting '" +
                        ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES
                            .getConfigKey() +
                        "' is enabled. When starting a server this is not " +
                        "recommended and will be disabled now!");
                    clusterProperties.setProperty(
                        ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES
                            .getConfigKey(), "false");
                }
                // merge returns the number of changed entries, and the config is saved only when
                // that number is positive. Any exception while reading, updating or merging is
                // logged, and LDAP changes already applied stay in place.
                int mergeCount
                    = ConfigurationLoader.merge(
                    clusterProperties,
                    getController()
                );
                if (mergeCount > 0) {
                    logFine(
                        "Updated cluster configuration. Update " + mergeCount +
                            " entries from " + clusterConfigFile);
                    getController().saveConfig();
                }
            } catch (Exception e) {
                logWarning("Unable to read " + clusterConfigFile, e);
            }
        }
    }

    /**
     * Clears the LDAP configurations and applies the ldap entries of the
     * cluster config file.
     */
    private void updateLdapConfig(Properties clusterProperties) {
        logFine("Updating LDAP configuration from Cluster config");
        // Clearing happens first, so a cluster file without ldap keys leaves no LDAP
        // configurations at all. Keys are matched case-sensitively on the lowercase prefix ldap.
        ServerPlugin.findInstance(getController()).clearLdapConfigurations();
        for (String ldapKey : clusterProperties.stringPropertyNames()) {
            if (!ldapKey.startsWith("ldap")) {
                continue;
            }
            String ldapValue = clusterProperties.getProperty(ldapKey);
            ServerPlugin.findInstance(getController())
                .updateLdapEntry(ldapKey, ldapValue);
        }
    }

    /**
     * Updates the Cluster.config file in the maintenance folder.
     */
    public void updateClusterConfig() {
        // Same enablement and cluster-mode gates as updateConfigFromCluster; here a database
        // counts as configured only when HIBERNATE_URL differs from its default.
        if (!ConfigurationServerEntry.CONFIG_CLUSTER.getValueBoolean
            (getController())) {
            return;
        }
        boolean dbConfigured
            = !ConfigurationServerEntry.HIBERNATE_URL
            .getDefaultValue().equals(
                ConfigurationServerEntry.HIBERNATE_URL.
                    getValue(getController()));
        if (!dbConfigured) {
            return;
        }

        if (!ServerPlugin.findInstance(getController()).getUserDirectory()
            .isClusterEnabled()) {
            return;
        }

        Reject.ifNull(
            getMaintenanceFolder(),
            "Unable to update " + CLUSTER_CONFIG_FILE +
                ". Maintenance folder not found"
        );
        Path clusterConfigFile = getMaintenanceFolder().getLocalBase()
            .resolve(
            CLUSTER_DIR + "/" + CLUSTER_CONFIG_FILE);

        // The existing file is read only for comparison. newConfig is built from scratch, so a key
        // no longer produced here disappears from the file on the next write.
        Properties clusterConfig = new Properties();
        Properties newConfig = new Properties();

        if (Files.exists(clusterConfigFile)) {
            try (InputStream in = new BufferedInputStream(
                Files.newInputStream(clusterConfigFile))) {
                clusterConfig.load(in);
            } catch (Exception e) {
                logWarning(
                    "Unable to read " + clusterConfigFile, e);
            }
        }

        // Shared entries
        for (ConfigurationEntry entry : ConfigurationEntry.values()) {
            // Node-specific entries are left out: identity, hostname, tunnel URL, config URL, bind
            // address and ports, bandwidth limits, account folder setup and plugins.
            // CONFIG_OVERWRITE_VALUES is skipped when the local config lacks it, but it is set to
            // true right after the loop in every case.
            if (entry == ConfigurationEntry.NICK
                || entry == ConfigurationEntry.NODE_ID
                || entry == ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
                || entry == ConfigurationEntry.HOSTNAME
                || entry == ConfigurationEntry.FOLDER_BASEDIR

                // Skip Config URL
                || entry == ConfigurationEntry.CONFIG_URL

                // Skip Network settings
                || entry == ConfigurationEntry.NET_BIND_ADDRESS
                || entry == ConfigurationEntry.NET_PORT
                || entry == ConfigurationEntry.NET_PORT_D2D
                || entry == ConfigurationEntry.NET_PORT_RCON

                // Skip limits
                || entry == ConfigurationEntry.UPLOAD_LIMIT_WAN
                || entry == ConfigurationEntry.DOWNLOAD_LIMIT_WAN
                || entry == ConfigurationEntry.UPLOAD_LIMIT_LAN
                || entry == ConfigurationEntry.DOWNLOAD_LIMIT_LAN

                // Skip node specific settings
                || entry == ConfigurationEntry.AUTO_SETUP_ACCOUNT_FOLDERS
                || entry == ConfigurationEntry.PLUGINS
                || entry == ConfigurationEntry.PLUGINS_DISABLED

                // If this is not configured in the local config we don't add
                // it.
                || (entry == ConfigurationEntry.CONFIG_OVERWRITE_VALUES
                && !ConfigurationEntry.CONFIG_OVERWRITE_VALUES.hasValue(
                getController()))) {
                continue;
            }
            entry.copy(getController(), newConfig);
        }

        // Set overwrite back to true for all client configs.
        ConfigurationEntry.CONFIG_OVERWRITE_VALUES.setValue(newConfig,
            Boolean.TRUE.toString());

        // Shared entries Pro
        for (ConfigurationProEntry entry : ConfigurationProEntry.values()) {
            // Every pro entry is shared, with no exclusions.
            entry.copy(getController(), newConfig);
        }

        // Shared server specific entries
        for (ConfigurationServerEntry entry : ConfigurationServerEntry
            .values()) {
            // Excluded server entries are the web and database ports, the database URL and
            // credentials, the SQL settings, the scanner entries and the two LDAP switches. LDAP
            // settings are shared instead through the LDAP configurations added below.
            if (entry == ConfigurationServerEntry.WEBINTERFACE_PORT
                || entry == ConfigurationServerEntry.SSL_WEBINTERFACE_PORT
                || entry == ConfigurationServerEntry.HIBERNATE_SERVER_PORT
                || entry == ConfigurationServerEntry.DATABASE_URL
                || entry == ConfigurationServerEntry.HIBERNATE_USERNAME
                || entry == ConfigurationServerEntry.HIBERNATE_PASSWORD
                || entry == ConfigurationServerEntry.HIBERNATE_DIALECT
                || entry == ConfigurationServerEntry.HIBERNATE_SHOW_SQL
                || entry == ConfigurationServerEntry.AVIRA_SAVAPI_PRODUCT
                || entry == ConfigurationServerEntry.AVIRA_SAVAPI_REMOVE_MALWARE
                || entry == ConfigurationServerEntry.AVIRA_SAVAPI_UPDATE_PERDIOD_SECONDS
                || entry == ConfigurationServerEntry.AVIRA_SAVAPI_PORT
                || entry == ConfigurationServerEntry.AVIRA_SAVAPI_SDK_PATH
                || entry == ConfigurationServerEntry.LDAP_ENABLED
                || entry == ConfigurationServerEntry.LDAP_ALLOW_DB_USERS) {
                continue;
            }
            entry.copy(getController(), newConfig);
        }

        // Folder base dir only when folders are dynamic mounted
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController())) {
            // The folder base directory is shared only with dynamic mounting, and then through
            // copyIfNotDefault.
            ConfigurationEntry.FOLDER_BASEDIR.copyIfNotDefault(
                getController(), newConfig);
        }

        // Each LDAP configuration of the server plugin adds its entries to the same properties, so
        // the file carries them to the other servers.
        addLdapConfigsToProperties(newConfig);

        // The file is written only when the new properties differ from its content. fInfo is
        // looked up before the write, and scanChangedFile afterwards registers the new version in
        // the folder.
        if (!newConfig.equals(clusterConfig)) {
            FileInfo fInfo = FileInfoFactory.lookupInstance(
                getMaintenanceFolder(), clusterConfigFile);
            try {
                Files.createDirectories(clusterConfigFile.getParent());
                PropertiesUtil.saveConfig(clusterConfigFile, newConfig,
                "Cluster configuration file. Contains shared settings for cluster.");
                logFine("Cluster config file updated: " + clusterConfigFile);
                // Update internal Folder
                getMaintenanceFolder().scanChangedFile(fInfo);
            } catch (IOException e) {
                logWarning("Unable to create/update cluster configuration file " +
                    clusterConfigFile + ". " + e);
            }
        }
    }

    private void addLdapConfigsToProperties(Properties config) {
        for (LDAPConfiguration ldapConfig : ServerPlugin.findInstance(getController())
            .getLdapConfigurations()) {
            ldapConfig.addConfigToProperties(config);
        }
    }

    /**
     * Creates the resource directories below <code>base</code>, copies email
     * templates, translation files, sample products and the user backup config
     * from the classpath and downloads new client installers if enabled.
     */
    private void createDefaultContents(final Path baseDir) throws IOException {
        // Create directories
        // -------------------------------
        Path resources = baseDir.resolve(RESOURCES_DIR);
        // Directory creation runs unconditionally, and an IOException here ends the method and
        // goes to the caller, which logs it.
        Files.createDirectories(resources);
        Files.createDirectories(baseDir.resolve(SKINS_DIR));
        Files.createDirectories(baseDir.resolve(TRANSLATIONS_DIR));
        Files.createDirectories(baseDir.resolve(BRANDING_DIR));

        // Copy mail templates
        // -------------------------------
        if (ConfigurationServerEntry.MAIL_TEMPLATES_COPY
            .getValueBoolean(getController())) {
            // Header and footer includes come first. Each copy skips an existing file, so
            // templates edited in the folder are never overwritten.
            copyMailTemplate(baseDir, "include_header.vm");
            copyMailTemplate(baseDir, "include_footer.vm");

            copyDefaultMailTemplate(baseDir, EmailTemplate.REGISTATION);
            copyDefaultMailTemplate(baseDir, EmailTemplate.PASSWORD_RECOVER);
            copyDefaultMailTemplate(baseDir, EmailTemplate.PREPARE_FILE_LINK);
            copyDefaultMailTemplate(baseDir, EmailTemplate.FOLDER_INVITATION);
            copyDefaultMailTemplate(baseDir, EmailTemplate.CHANGE_OWNERSHIP);
            copyDefaultMailTemplate(baseDir, EmailTemplate.INVITATION_RESPONSE);
            copyDefaultMailTemplate(baseDir, EmailTemplate.FILE_LINK_INVITATION);
            copyDefaultMailTemplate(baseDir, EmailTemplate.CLOUD_USAGE_WARNING);
            copyDefaultMailTemplate(baseDir, EmailTemplate.CLOUD_USAGE_EXCEEDED);
            copyDefaultMailTemplate(baseDir, EmailTemplate.CLOUD_USAGE_EXCEEDED_MEMBER);
            copyDefaultMailTemplate(baseDir, EmailTemplate.PRODUCTS_EXPIRATION_NEAR);
            copyDefaultMailTemplate(baseDir, EmailTemplate.PRODUCTS_EXPIRED);
            copyDefaultMailTemplate(baseDir, EmailTemplate.REPORT_FOLDER);
            copyDefaultMailTemplate(baseDir, EmailTemplate.ALERT_ACCOUNT_OFFLINE);
            copyDefaultMailTemplate(baseDir, EmailTemplate.TRIAL_END);
            copyDefaultMailTemplate(baseDir, EmailTemplate.NOTIFY_ON_FILE_CONFLICT);
            copyDefaultMailTemplate(baseDir, EmailTemplate.MERGE);
        }

        // Add translations
        // -------------------------------
        if (ConfigurationServerEntry.TRANSLATION_FILES_COPY
            .getValueBoolean(getController())) {
            // The base file is always copied, and the loop skips the locale whose string is en;
            // e.g. locale de gives #Translator_de.properties.
            copyTranslationFile(baseDir, "#Translator.properties");

            for (Locale locale : Translator.getLanguages()) {
                if (!locale.toString().equalsIgnoreCase("en")) {
                    copyTranslationFile(baseDir, "#Translator_" + locale.toString()
                            + ".properties");
                }
            }
        }

        // Add sample products
        // -------------------------------
        if (ConfigurationServerEntry.ECOMMERCE_CREATE_SAMPLE_PRODUCTS
            .getValueBoolean(getController())) {
            // Four product definition files are copied by name from the product resource directory
            // into database/product; any that already exist are kept.
            copyProductFile(baseDir, "MjU5OTRDNTVDN0FDNDhEMThFRTg0NzY2NURCRDlBODI=.xml");
            copyProductFile(baseDir, "NEEzNjUxREJFRTA3NDU3ODgyNjEwNjUzRDJCMkJGREQ=.xml");
            copyProductFile(baseDir, "NUE2NTAzMkY1OTEyNEJDMEE4MUZBNTlERkQwNzZCMTA=.xml");
            copyProductFile(baseDir, "REY4NDI3NzU3MTI1NDNBRjg1RjdDNTlFQUY3MUQzMTc=.xml");
        }

        // Add default config (user backup config)
        // -------------------------------
        Path userBackupConfig = baseDir.resolve(CLIENT_DEPLOYMENT_DIR
                + "/Backup all user data.config");
        // The backup config is looked up on the classpath under client_deployment with the same
        // file name and copied only when the target is absent. The resource stream is opened even
        // when no copy happens and is closed by try-with-resources.
        try (InputStream srcIn = Thread.currentThread().getContextClassLoader().getResourceAsStream(
            CLIENT_DEPLOYMENT_DIR + "/" + userBackupConfig
                .getFileName().toString())) {
            if (Files.notExists(userBackupConfig)) {
                // Only copy when it doesn't exist.
                PathUtils.copyFromStreamToFile(srcIn, userBackupConfig);
            }
        } catch (IOException ioe) {
            logWarning("" + ioe, ioe);
        }

        // Optimistic download of new client from internet sources.
        // -------------------------------
        if (ConfigurationServerEntry.CLIENTS_AUTO_UPDATE
            .getValueBoolean(getController())) {
            // Non blocking.
            getController().getIOProvider().startIO(new Runnable() {
                @Override
                public void run() {
                    // Installer downloads run on an IO thread, so createDefaultContents, and with
                    // it the first getMaintenanceFolder call, returns without waiting for network
                    // transfers.
                    downloadClientInstallers(baseDir);
                }
            });
        }
    }

    private void copyDefaultMailTemplate(Path baseDir,
            EmailTemplate template, String version) throws IOException {
        Path emailTemplatePath = baseDir.resolve(RESOURCES_DIR).resolve(
            EmailTemplate.TEMPLATE_DIR);
        Path emailContent = emailTemplatePath.resolve(template.getFileName());
        if (Files.exists(emailContent)) {
            Path backup = emailTemplatePath.resolve(
                    template.getFileName() + ".backup_before_" + version);
            if (Files.notExists(backup)) {
                Files.move(emailContent, backup);
            }
        }
    }

    /**
     * Copy the current default template from resources to the email template
     * directory below base/resources.
     */
    private void copyDefaultMailTemplate(Path baseDir, EmailTemplate template) {
        // Delegates by file name, so a template follows the same copy-only-if-missing rule as the
        // header and footer includes.
        copyMailTemplate(baseDir, template.getFileName());
    }

    /**
     * Copy template to the email template directory below base/resources if
     * it is not already.
     *
     * @param baseDir
     *            the base directory.
     * @param name
     *            the name of the template to copy.
     */
    private void copyMailTemplate(Path baseDir, String name) {
        // An existing destination is kept as it is, even when the bundled template differs from
        // it.
        Path dest = baseDir.resolve(RESOURCES_DIR).resolve(EmailTemplate.TEMPLATE_DIR).resolve(name);

        if (Files.exists(dest)) {
            // Already existing, done.
            return;
        }

        try {
            // A missing classpath resource becomes an IOException, so it is logged like any other
            // copy failure and the remaining templates are still copied.
            String source = EmailTemplate.TEMPLATE_RESOURCE_DIR + '/' + name;
            InputStream in = Thread.currentThread()
                    .getContextClassLoader().getResourceAsStream(source);
            if (in == null) {
                throw new IOException("Source not found: " + source);
            }
            PathUtils.copyFromStreamToFile(in, dest);
        } catch (IOException e) {
            logWarning("Unable to copy email template '" + name + "' to " + dest, e);
        }
    }

    /**
     * Copy product file to database/product/ directory.
     */
    private void copyProductFile(Path baseDir, String name) {
        Path dest = baseDir.resolve("database/product").resolve(name);

        if (Files.exists(dest)) {
            // Already existing, done.
            return;
        }

        try {
            // Parent directories are created for each file, because database/product is not among
            // the directories that createDefaultContents creates.
            Files.createDirectories(dest.getParent());
            String source = "product/" + name;
            InputStream in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(source);
            if (in == null) {
                throw new IOException("Source not found: " + source);
            }
            PathUtils.copyFromStreamToFile(in, dest);
        } catch (IOException e) {
            logWarning("Unable to copy email product file '" + name + "' to " +
                dest, e);
        }
    }

    /**
     * Copy a translation file to the translations directory unless an
     * identical one already exists.
     */
    private void copyTranslationFile(Path baseDir, String name) {
        Path dstPath = baseDir.resolve(TRANSLATIONS_DIR).resolve(name);

        try {
            // The classpath source is web-resources/translations plus the name, while the
            // destination lies under resources/web-resources/translations of the folder base.
            final String source = WEB_RESOURCES_DIR + "/translations/" + name;
            InputStream srcIn = Thread.currentThread()
                    .getContextClassLoader().getResourceAsStream(source);
            if (srcIn == null) {
                // A translation absent from the classpath is skipped with only a fine log entry,
                // unlike missing templates, which log a warning.
                logFine("Translation file not found: " + name);
                return;
            }

            // Skip copying if the content is identical
            if (Files.exists(dstPath)) {
                // The comparison is byte for byte. Reading all bytes consumes the stream, so a
                // differing file needs the resource opened a second time.
                if (Arrays.equals(Files.readAllBytes(dstPath), srcIn.readAllBytes())) {
                    logFine("The content of the translation file '" + name + "' is identical to the target file. No copy needed.");
                    return;
                }
                // The fresh stream is the one copied below, since the first one was read to its
                // end by the comparison.
                srcIn = Thread.currentThread().getContextClassLoader().getResourceAsStream(source);
            }
            PathUtils.copyFromStreamToFile(srcIn, dstPath);
        } catch (IOException e) {
            logWarning("Unable to copy translator file '" + name + "' to " + dstPath, e);
        }
    }

    /**
     * Downloads missing client installers into the base directory.
     */
    private void downloadClientInstallers(final Path baseDir) {

        // Each call pairs a configured local URL with a fixed remote source. The calls run one
        // after another on the IO thread, and a failed download only logs and moves on to the
        // next.
        downloadClientIfNeeded(baseDir, ConfigurationServerEntry.WEB_DOWNLOAD_CLIENT_URL
            .getValue(getController()),
            "http://download.vendor.example/pro/win/Client_Generic_Latest_Installer.exe", false);

        downloadClientIfNeeded(baseDir, ConfigurationServerEntry.WEB_DOWNLOAD_X64_MSI_CLIENT_URL
                .getValue(getController()),
            "http://download.vendor.example/pro/win/Client_Generic_Latest_Installer_x64.msi", false);

        downloadClientIfNeeded(baseDir, ConfigurationServerEntry.WEB_MAC_CLIENT_URL
            .getValue(getController()),
            "http://download.vendor.example/pro/mac/Client_Generic_Latest_Mac.dmg", false);

        downloadClientIfNeeded(baseDir, ConfigurationServerEntry.WEB_LINUX_CLIENT_URL
            .getValue(getController()),
                "http://download.vendor.example/pro/linux/Client_Generic_Latest_Linux.tar.gz", false);

        downloadClientIfNeeded(baseDir, ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_32_URL
            .getValue(getController()),
            "http://download.vendor.example/pro/linux/Client_Generic_Latest_i386.deb", false);

        downloadClientIfNeeded(baseDir, ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_64_URL
            .getValue(getController()),
            "http://download.vendor.example/pro/linux/Client_Generic_Latest_amd64.deb", false);

        downloadClientIfNeeded(baseDir, ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_32_URL
            .getValue(getController()),
            "http://download.vendor.example/pro/linux/Client_Generic_Latest.i386.rpm", false);

        downloadClientIfNeeded(baseDir, ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_64_URL
            .getValue(getController()),
            "http://download.vendor.example/pro/linux/Client_Generic_Latest.x86_64.rpm", false);

        downloadClientIfNeeded(baseDir, ConfigurationServerEntry.WEB_START_CLIENT_URL
            .getValue(getController()),
            "http://download.vendor.example/pro/webstart_generic/Client.jnlp", false);

        // The version file uses the constant path instead of a config value, so it is downloaded
        // whenever it is missing while automatic client updates are on.
        downloadClientIfNeeded(baseDir, LATEST_VERSION_FILE,
            "http://checkversion.vendor.example/ClientGeneric_LatestVersion.txt", false);

    }

    /**
     * Downloads the client if the file does not exist or overwrite is forced.
     * Ignores client URL which starts with HTTP
     * @param clientAppUrl local URL
     * @param downloadUrl http download URL of the client
     * @param forceOverwrite always download from internet
     */
    private void downloadClientIfNeeded(
            final Path baseDir, String clientAppUrl, String downloadUrl,
            boolean forceOverwrite) {

        // A blank configured URL, or one starting with http and so pointing elsewhere, means
        // nothing is mirrored locally.
        if (StringUtils.isBlank(clientAppUrl)) {
            return;
        }

        if (clientAppUrl.startsWith("http")) {
            return;
        }

        // A local path containing webstart.jnlp is stored under the jar name instead, and a .jnlp
        // remote source becomes .jar, e.g. webstart_generic/Client.jnlp becomes
        // webstart_generic/Client.jar.
        String relativePath = clientAppUrl.replace("webstart.jnlp",
            "PowerFolder.jar");
        downloadUrl = downloadUrl.replace(".jnlp", ".jar");

        Path dest = baseDir.resolve(relativePath);
        // !Files.notExists is true when the file exists or its existence cannot be determined, so
        // only a definitely missing file, or forceOverwrite, which is false at every call here,
        // leads to a download.
        if (!Files.notExists(dest) && !forceOverwrite) {
            logFine("Not downloading client from " + relativePath
                + " to " + dest);
            return;
        }
        downloadClient(downloadUrl, dest);
    }

    /**
     * Downloads the client
     */
    private void downloadClient(final String downloadUrl, final Path dest) {

        logInfo("Downloading new client app to " + dest + " from "
            + downloadUrl);
        URL url;
        try {
            // A malformed URL is logged and the download is skipped.
            url = new URL(downloadUrl);
        } catch (MalformedURLException e) {
            logWarning("Unable to download client from " + downloadUrl +
                " to " + dest + ". " + e);
            return;
        }

        try (InputStream in = url.openConnection().getInputStream()) {
            // Download first to temp
            Path tempFile = Files.createTempFile(dest.getFileName().toString(), ".temp");
            PathUtils.copyFromStreamToFile(in, tempFile);
            Files.move(tempFile, dest);
            logInfo("Downloaded new client app to " + dest + " from " + downloadUrl);
            Files.deleteIfExists(tempFile);
        } catch (FileAlreadyExistsException e) {
        } catch (IOException e) {
                // When dest already exists, Files.move throws FileAlreadyExistsException, which is
                // caught above and ends the method without a log entry; other IO and runtime
                // failures are logged here and below.
                logWarning("Unable to download client  to " +
                		dest + ". " + e);
        } catch (Exception e) {
                logWarning("Unable to download client from " + downloadUrl +
                    " to " + dest + ". " + e);
            
        }
    }

    /**
     * Removes support packages older than the configured lifetime from the
     * support directory of the maintenance folder.
     */
    private class SupportPackageCleaner implements Runnable {
        @Override
        public void run() {
            // A lifetime of zero or less disables cleanup, both for the daily run and for
            // cleanupSupportPackages.
            long lifetimeDays = ConfigurationServerEntry.SUPPORT_PACKAGE_LIFETIME_DAYS
                    .getValueInt(getController());
            if (lifetimeDays <= 0) {
                logFine("Not cleaning up support packages. Feature is disabled.");
                return;
            }

            if (getMaintenanceFolder() == null) {
                logWarning("Cannot run Support Package cleanup process. The Folder is null.");
                return;
            }

            Path supportDir = getMaintenanceFolder().getLocalBase().resolve(SUPPORT_DIR);
            if (Files.notExists(supportDir)) {
                logFine(supportDir.toString() + " does not exist. Nothing to clean up.");
                return;
            }

            // lifetimeDays is a long, so the product is computed in long arithmetic; e.g. 30 days
            // gives 2,592,000,000 ms, a value beyond the int range.
            final long lifetimeMillis = lifetimeDays * 24 * 60 * 60 * 1000; // convert to milliseconds

            final DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
                @Override
                public boolean accept(Path entry) {
                    // Entries are selected when their creation time is older than now minus the
                    // lifetime; an entry whose attributes cannot be read is excluded. Directories
                    // are matched the same way as files.
                    BasicFileAttributeView view = Files.getFileAttributeView(entry, BasicFileAttributeView.class);
                    BasicFileAttributes attr = null;
                    try {
                        attr = view.readAttributes();
                    } catch (IOException e) {
                        logFine("Could not read basic file attributes of file " + entry.toString() + ". " + e);
                        return false;
                    }
                    return attr.creationTime().toMillis() < System.currentTimeMillis() - lifetimeMillis;
                }
            };


            try (DirectoryStream<Path> stream = Files.newDirectoryStream(supportDir, filter)) {
                for (Path path : stream) {
                    // A file link that points at the package is deleted before the package itself,
                    // which is then deleted recursively whether it is a file or a directory.
                    FileInfo fileInfo = FileInfoFactory.lookupInstance(getMaintenanceFolder(), path);
                    FileLink fileLink = ServerServices.getInstance(getController()).getServerPolicy().findByFileInfo(fileInfo);
                    if (fileLink != null) {
                        ServerServices.getInstance(getController()).getServerPolicy().delete(fileLink);
                    }

                    PathUtils.recursiveDelete(path);
                }
            } catch (IOException e) {
                // An IO failure stops the rest of this pass; the remaining old entries are handled
                // by the next run.
                logInfo("Could not clean up support packages. " + e);
            }
        }
    }
}
