/*
 * Creates and holds the server's DAOs, stores and services, and each caller reaches the instance
 * through getInstance, which goes via the ServerPlugin. start builds everything in a fixed order:
 * the database, DAOs that need no maintenance folder, then locating or creating the maintenance
 * folder, where failure returns false. After that come schema migration, the folder-backed stores
 * and remaining DAOs, optional Stripe setup, a repeating expired-token job and a one-time product
 * migration. shutdown stops the schedulers, the database and the config listener, and clears the
 * static FolderInfoDAO hook. Several instances can be reached under two getter names, such as
 * getAccountCache and getAccountDAO.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.server.folderstats.FolderStatisticsUpdater;
import com.stripe.Stripe;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.activity.ActivityItemDAOsqlImpl;
import de.prinonor.powerfolder.activity.db.ActivityItemDAO;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.Product;
import de.prinonor.powerfolder.event.TransferManagerAdapter;
import de.prinonor.powerfolder.event.TransferManagerEvent;
import de.prinonor.powerfolder.event.TransferManagerListener;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.account.GroupDAOImpl;
import de.prinonor.powerfolder.server.account.HibernateAccountDAO;
import de.prinonor.powerfolder.server.account.OAuthCredentialsDAO;
import de.prinonor.powerfolder.server.accounts.OAuthCredentialsDAOImpl;
import de.prinonor.powerfolder.server.accounts.OrganizationDaoImpl;
import de.prinonor.powerfolder.server.accounts.SessionDAO;
import de.prinonor.powerfolder.server.account.SessionDAOImpl;
import de.prinonor.powerfolder.server.accounts.TokenDAO;
import de.prinonor.powerfolder.server.account.TokenDAOImpl;
import de.prinonor.powerfolder.server.db.hibernate.FolderSettingsHibernateDAO;
import de.prinonor.powerfolder.server.dao.FolderInfoDAOImpl;
import de.prinonor.powerfolder.server.db.hibernate.ServerMemberDAO;
import de.prinonor.powerfolder.server.cache.impl.ServerNotificationDAOImpl;
import de.prinonor.powerfolder.server.db.hibernate.ServerOrganizationDAO;
import de.prinonor.powerfolder.server.cache.impl.ServerPolicyDAOImpl;
import de.prinonor.powerfolder.server.dao.ServerInfoDAOImpl;
import de.prinonor.powerfolder.server.db.hibernate.ServerSessionDAO;
import de.prinonor.powerfolder.server.cache.impl.ServerStatisticsImpl;
import de.prinonor.powerfolder.server.cache.impl.ServerTokenCacheDAOImpl;
import de.prinonor.powerfolder.server.migration.DatabaseMigrator;
import de.prinonor.powerfolder.server.migration.MigrationException;
import de.prinonor.powerfolder.server.store.ClientDeploymentDAO;
import de.prinonor.powerfolder.server.store.ClientDeploymentStore;
import de.prinonor.powerfolder.server.cluster.AccountStateNotifier;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.crm.CustomerGateway;
import de.prinonor.powerfolder.server.crm.ItemLookup;
import de.prinonor.powerfolder.server.crm.ProductStore;
import de.prinonor.powerfolder.server.crm.StripeCatalog;
import de.prinonor.powerfolder.server.store.InvoiceStore;
import de.prinonor.powerfolder.server.store.FileInvoiceStore;
import de.prinonor.powerfolder.server.store.FileProductStore;
import de.prinonor.powerfolder.server.billing.stripe.StripeCatalogGateway;
import de.prinonor.powerfolder.server.stripe.StripeCustomerRepository;
import de.prinonor.powerfolder.server.billing.stripe.StripePortal;
import de.prinonor.powerfolder.server.onlyoffice.OnlyOfficeSessionHibernateDAO;
import de.prinonor.powerfolder.server.onlyoffice.OnlyOfficeSessionDAO;
import de.prinonor.powerfolder.ui.dialog.DialogFactory;
import de.prinonor.powerfolder.ui.dialog.GenericDialogType;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.db.PermissionUserType;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.util.Collection;

/**
 * Access to all DAOs. A bit like a factory/spring service.
 */
public class ServerServices extends Loggable {
    /**
     * Created and started first in start and shut down in shutdown. The DatabaseMigrator also
     * reads it.
     */
    private DatabaseManager databaseConfig;
    private ServerMaintenance serverMaintenance;
    /**
     * Holds a HibernateAccountDAO with three change listeners. It is also returned by
     * getAccountDAO.
     */
    private AccountDAO accountCache;
    private GroupDAO groupDAO;
    private OrganizationDAO sessionCache;
    private NotificationDAO notificationDAO;
    /**
     * Never assigned in start. It is set only through setNodeManager.
     */
    private ItemLookup nodeManager;
    /**
     * A FileInvoiceStore on the maintenance folder, created only after the folder is found.
     */
    private InvoiceStore clusterConfigStore;
    /**
     * Holds a SessionDAOImpl. ClusterCacheRegion casts it to that type to invalidate sessions.
     */
    private SessionDAO sessionThirdLevelCache;
    private ProductStore productStore;
    private FolderInfoDAO folderInfoDAO;
    private ServerInfoDAO cacheRegistry;
    private ServerDetailsDAO serverAudit;
    /**
     * Fully qualified because the imported AccountDAO name refers to a different type.
     */
    private de.prinonor.powerfolder.server.cache.AccountDAO serverNotificationStore;
    private MemberInfoDAO memberInfoDAO;
    private FolderSettingsDAO folderSettingsDAO;
    private FileLinkDAO serverPolicy;
    private ServerAudit serverTokenCache;
    private ServerStatistics serverStatistics;
    private ConfigRepository deploymentStore;
    private InvitationDAO serverSettingsDAO;
    private OnlyOfficeSessionDAO clientDeploymentStore;
    private TokenDAO serverLicenseStore;
    private OAuthCredentialsDAO serverProductCache;
    private ActivityItemDAO activityItemDAO;
    /**
     * This field and the next stay null unless Stripe is configured at start.
     */
    private CustomerGateway stripeCustomerService;
    private StripeCatalog stripeSubscriptionService;
    private FolderStatisticsUpdater serverScheduler;
    private ModifiedAccountFixer serverStatisticsCache;
    /**
     * Kept so that shutdown can remove it from the transfer manager.
     */
    private TransferManagerListener clusterConfigListener;

    public boolean start(Controller controller) throws MigrationException {
        Reject.ifNull(controller, "Controller is null");
        // Database
        try {
            databaseConfig = new DatabaseManager(controller);
            // All later DAOs are built with this instance, so the database must be started before
            // them.
            databaseConfig.startDatabase();
        } catch (Exception e) {
            // Any database startup failure becomes an IllegalStateException that keeps the cause.
            // start returns false only when the maintenance folder is missing.
            throw new IllegalStateException(
                "Problem reading database configuration. " + e, e);
        }

        // Daos
        accountCache = new HibernateAccountDAO(this, controller.getThreadPool());
        // Listeners are added before the rest of start runs.
        accountCache.addListener(new AccountStateNotifier(controller));
        accountCache.addListener(
            new FolderStatisticsUpdater.AccountOrganizationUpdater(controller, this));
        accountCache.addListener(
            new ModifiedAccountFixer.AccountChangeHandler(controller));

        groupDAO = new GroupDAOImpl(this);
        sessionCache = new OrganizationDaoImpl(this);

        folderInfoDAO = new FolderInfoDAOImpl(this);
        // A static hook that PermissionUserType uses to resolve folder infos. shutdown resets it
        // to null.
        PermissionUserType.setFolderInfoDAO(folderInfoDAO);

        notificationDAO = new ServerSessionDAO(this);
        cacheRegistry = new ServerInfoDAOImpl(this);
        memberInfoDAO = new ServerMemberDAO(this);
        folderSettingsDAO = new FolderSettingsHibernateDAO(this);
        serverPolicy = new ServerPolicyDAOImpl(this);

        serverMaintenance = new ServerMaintenance(controller);
        // Tries the existing folder first and creates one only when none is found.
        Folder maintenanceFolder = serverMaintenance.getMaintenanceFolder();
        if (maintenanceFolder == null) {
            maintenanceFolder = serverMaintenance.ensureMaintenanceFolder();
        }
        // Returning false leaves the DAOs created so far assigned. Migration, the remaining
        // stores, Stripe and the token job are all skipped.
        if (maintenanceFolder == null) {
            // Shows a dialog only when a UI is open, otherwise writes a severe log entry.
            if (controller.isUIOpen()) {
                DialogFactory.genericDialog(controller,
                    "Server management folder not found",
                    "The server management folder could not be found,\n"
                        + "please setup.",
                    GenericDialogType.ERROR);
            } else {
                logSevere("The server management folder could not be found,\n"
                    + "please setup.");
            }
            return false;
        }
        maintenanceFolder.addFolderListener(
            new SkinConfigListener(controller));
        // Automatic synchronization brings in files from other nodes, including the Cluster.config
        // that the download listener reacts to.
        maintenanceFolder.setSyncProfile(
            SyncProfile.AUTOMATIC_SYNCHRONIZATION);
        clusterConfigListener = new ClusterConfigDownloadListener();
        controller.getTransferManager().addListener(clusterConfigListener);

        logInfo("Server maintenance folder @ " +
            maintenanceFolder.getLocalBase().toAbsolutePath().toString());

        DatabaseMigrator databaseMigrator = new DatabaseMigrator(databaseConfig);
        // Migration runs after the maintenance folder check and before the DAOs created below.
        databaseMigrator.migrate();

        clusterConfigStore = new FileInvoiceStore(maintenanceFolder);
        sessionThirdLevelCache = new SessionDAOImpl(this);
        productStore = new FileProductStore(
                serverMaintenance.getMaintenanceFolder());
        
        serverSettingsDAO = new ServerOrganizationDAO(this);
        serverNotificationStore = new ServerNotificationDAOImpl(this);
        serverTokenCache = new ServerTokenCacheDAOImpl(this);
        serverStatistics = new ServerStatisticsImpl(this);

        // Client deployment data lives under "client_deployment" in the maintenance folder, and
        // the same store is handed to serverMaintenance.
        deploymentStore = new ClientDeploymentDAO(serverMaintenance.getMaintenanceFolder(), "client_deployment");
        serverMaintenance.setConfigStore(deploymentStore);
        serverAudit = new ClientDeploymentStore(controller);
        clientDeploymentStore = new OnlyOfficeSessionHibernateDAO(this);
        serverLicenseStore = new TokenDAOImpl(this);
        serverProductCache = new OAuthCredentialsDAOImpl(this);
        activityItemDAO = new ActivityItemDAOsqlImpl(this);
        serverScheduler = new FolderStatisticsUpdater(controller);
        
        serverStatisticsCache = new ModifiedAccountFixer(controller);
        
        // Stripe.apiKey is a static field of the Stripe library, so setting it here affects every
        // Stripe call in the process.
        if (StripePortal.isConfigured(controller)) {
            Stripe.apiKey = ConfigurationServerEntry.STRIPE_API_SECRET_KEY.getValue(controller);
            if (ConfigurationServerEntry.STRIPE_API_BASE.hasNonBlankValue(controller)) {
                // Overrides the API base only when a non-blank value is configured.
                Stripe.overrideApiBase(ConfigurationServerEntry.STRIPE_API_BASE.getValue(controller));
            }
            stripeCustomerService = new StripeCustomerRepository(Stripe.apiKey,
                sessionCache);
            stripeSubscriptionService = new StripeCatalogGateway(
                    Stripe.apiKey);
        }
        
        // Shutdown nodes bound by expired tokens
        controller.scheduleAndRepeat(() -> {
            for (Token token : serverLicenseStore.findExpired()) {
                if (token.getNodeInfo() != null) {
                    Member node = token.getNodeInfo().getNode(controller, false);
                    if (node != null) {
                        node.shutdown();
                    }
                }
            }
            // The purge runs after the loop, so the expired tokens can still be listed while their
            // nodes are shut down.
            serverLicenseStore.purgeExpired();
        }, 60000L);

        // The preference defaults to true, so the migration runs on the first start and then the
        // flag is set to false. If migrateProducts throws, the flag stays true and the migration
        // is retried at the next start.
        if (controller.getPreferences().getBoolean("productDAO.migrate171", true)) {
            migrateProducts();
            controller.getPreferences().putBoolean("productDAO.migrate171", false);
        }
        return true;
    }

    private void migrateProducts() {
        // Saves every loaded product, including ones whose description was already set. The count
        // is logged only when at least one product was loaded.
        Collection<Product> products = productStore.loadAll();
        for (Product product : products) {
            if (StringUtils.isBlank(product.getDescription())) {
                product.migrateDescription();
            }
            productStore.save(product);
        }
        if (!products.isEmpty()) {
            logInfo("Migrated " + products.size() + " products");
        }
    }

    public void shutdown() {
        // The null checks allow shutdown after a failed or partial start.
        if (serverScheduler != null) {
            serverScheduler.stop();
        }
        if (serverStatisticsCache != null) {
            serverStatisticsCache.stop();
        }
        if (databaseConfig != null) {
            databaseConfig.shutdownDatabase();
        }
        // The listener is removed through serverMaintenance's controller, so it stays registered
        // if serverMaintenance is null.
        if (clusterConfigListener != null && serverMaintenance != null) {
            serverMaintenance.getController().getTransferManager()
                .removeListener(clusterConfigListener);
        }        
        PermissionUserType.setFolderInfoDAO(null);
    }

    public static ServerServices getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        // The instance is owned by the ServerPlugin found for this controller and is returned by
        // its getDatabase.
        return ServerPlugin.findInstance(controller).getDatabase();
    }

    // Getter/Setter ***********************************************

    public DatabaseManager getDatabaseConfig() {
        return databaseConfig;
    }

    public void setDatabaseConfig(DatabaseManager databaseConfig) {
        this.databaseConfig = databaseConfig;
    }

    public AccountDAO getAccountCache() {
        return accountCache;
    }

    public void setAccountCache(AccountDAO accountCache) {
        this.accountCache = accountCache;
    }

    public GroupDAO getGroupDAO() {
        return groupDAO;
    }

    public void setGroupDAO(GroupDAO groupDAO) {
        this.groupDAO = groupDAO;
    }

    public OrganizationDAO getSessionCache() {
        return sessionCache;
    }

    public void setSessionCache(OrganizationDAO sessionCache) {
        this.sessionCache = sessionCache;
    }

    public NotificationDAO getNotificationDAO() {
        return notificationDAO;
    }

    public void setNotificationDAO(NotificationDAO notificationCache) {
        this.notificationDAO = notificationCache;
    }

    public FolderSettingsDAO getFolderSettingsDAO() {
        return folderSettingsDAO;
    }

    public void setFolderSettingsDAO(FolderSettingsDAO folderSettingsCache) {
        this.folderSettingsDAO = folderSettingsCache;
    }

    public ServerInfoDAO getCacheRegistry() {
        return cacheRegistry;
    }

    public void setCacheRegistry(ServerInfoDAO cacheRegistry) {
        this.cacheRegistry = cacheRegistry;
    }

    public ServerDetailsDAO getServerAudit() {
        return serverAudit;
    }

    public void setServerAudit(ServerDetailsDAO serverAudit) {
        this.serverAudit = serverAudit;
    }

    public de.prinonor.powerfolder.server.cache.AccountDAO getServerMaintenance() {
        // Returns serverNotificationStore, not the ServerMaintenance object, which getServerFolder
        // returns.
        return serverNotificationStore;
    }

    public void setServerMaintenance(
        ServerNotificationDAOImpl serverNotificationStore)
    {
        // Accepts only ServerNotificationDAOImpl, although the field holds the wider AccountDAO
        // type.
        this.serverNotificationStore = serverNotificationStore;
    }

    public MemberInfoDAO getMemberInfoDAO() {
        return memberInfoDAO;
    }

    public void setMemberInfoDAO(MemberInfoDAO memberInfoDAO) {
        this.memberInfoDAO = memberInfoDAO;
    }

    public FileLinkDAO getServerPolicy() {
        return serverPolicy;
    }

    public void setServerPolicy(FileLinkDAO serverPolicy) {
        this.serverPolicy = serverPolicy;
    }

    public void setNodeManager(ItemLookup nodeManager) {
        this.nodeManager = nodeManager;
    }

    public void setClusterConfigStore(InvoiceStore clusterConfigStore) {
        this.clusterConfigStore = clusterConfigStore;
    }

    public InvoiceStore getClusterConfigStore() {
        return clusterConfigStore;
    }

    public ItemLookup getNodeManager() {
        return nodeManager;
    }

    public void replaceServerFolder(Folder newServerFolder) {
        // Builds a new ServerMaintenance for the given folder and attaches the existing deployment
        // store. clusterConfigStore and productStore, which were built on the previous folder at
        // start, are left as they were.
        serverMaintenance = new ServerMaintenance(newServerFolder.getController());
        serverMaintenance.setMaintenanceFolder(newServerFolder);
        serverMaintenance.setConfigStore(deploymentStore);
    }

    public ServerMaintenance getServerFolder() {
        return serverMaintenance;
    }

    public SessionDAO getSessionThirdLevelCache() {
        return sessionThirdLevelCache;
    }

    public void setSessionThirdLevelCache(SessionDAO sessionThirdLevelCache) {
        this.sessionThirdLevelCache = sessionThirdLevelCache;
    }

    public ProductStore getProductStore() {
        return productStore;
    }

    public void setProductStore(ProductStore  productDAO) {
        this.productStore = productDAO;
    }

    public FolderInfoDAO getFolderInfoDAO() {
        return folderInfoDAO;
    }

    public void setFolderInfoDAO(FolderInfoDAO folderInfoDAO) {
        this.folderInfoDAO = folderInfoDAO;
    }

    public ServerAudit getServerTokenCache() {
        return serverTokenCache;
    }

    public void setServerTokenCache(ServerAudit serverTokenCache) {
        this.serverTokenCache = serverTokenCache;
    }
    
    public ServerStatistics getServerStatistics() {
        return serverStatistics;
    }

    public ConfigRepository getDeploymentStore() {
        return deploymentStore;
    }

    public void setDeploymentStore(ConfigRepository deploymentStore) {
        this.deploymentStore = deploymentStore;
    }

    public InvitationDAO getServerSettingsDAO() {
        return serverSettingsDAO;
    }

    public void setServerSettingsDAO(InvitationDAO serverSettingsCache) {
        this.serverSettingsDAO = serverSettingsCache;
    }

    public OnlyOfficeSessionDAO getClientDeploymentStore() {
        return clientDeploymentStore;
    }

    public void setClientDeploymentStore(OnlyOfficeSessionDAO clientDeploymentStore) {
        this.clientDeploymentStore = clientDeploymentStore;
    }

    public TokenDAO getServerLicenseStore() {
        return serverLicenseStore;
    }

    public void setServerLicenseStore(TokenDAO serverLicenseStore) {
        this.serverLicenseStore = serverLicenseStore;
    }

    public OAuthCredentialsDAO getServerProductCache() {
        return serverProductCache;
    }

    public void setServerProductCache(OAuthCredentialsDAO serverProductCache) {
        this.serverProductCache = serverProductCache;
    }

    public ActivityItemDAO getActivityItemDAO() {
        return activityItemDAO;
    }

    public void setActivityItemDAO(ActivityItemDAO activityItemDAO) {
        this.activityItemDAO = activityItemDAO;
    }

    public CustomerGateway getStripeCustomerService() {
        // Null unless Stripe was configured at start, and the same applies to
        // getStripeSubscriptionService.
        return stripeCustomerService;
    }

    public StripeCatalog getStripeSubscriptionService() {
        return stripeSubscriptionService;
    }

    public void setStripeCustomerService(CustomerGateway stripeCustomerService) {
        this.stripeCustomerService = stripeCustomerService;
    }
    
    public FolderStatisticsUpdater getServerScheduler() {
        return serverScheduler;
    }

    public ModifiedAccountFixer getServerStatisticsCache() {
        return serverStatisticsCache;
    }
    
    // The DAOs under the names that their callers use *********************

    public AccountDAO getAccountDAO() {
        // The same instance as getAccountCache, and each getter below also shares its field with
        // an earlier getter.
        return accountCache;
    }

    public OrganizationDAO getOrganizationDAO() {
        return sessionCache;
    }

    public TokenDAO getTokenDAO() {
        return serverLicenseStore;
    }

    public SessionDAO getSessionDAO() {
        return sessionThirdLevelCache;
    }

    public ServerInfoDAO getServerDAO() {
        // getServerDAO and getServerInfoDAO both return the same cacheRegistry instance.
        return cacheRegistry;
    }

    public ServerInfoDAO getServerInfoDAO() {
        return cacheRegistry;
    }

    public CustomerGateway getCustomerGateway() {
        return stripeCustomerService;
    }

    public OnlyOfficeSessionDAO getOnlyOfficeSessionDAO() {
        return clientDeploymentStore;
    }

    public InvitationDAO getInvitationDAO() {
        return serverSettingsDAO;
    }

    public FileLinkDAO getFileLinkDAO() {
        return serverPolicy;
    }

    public OAuthCredentialsDAO getOAuthClientDAO() {
        return serverProductCache;
    }

    // Inner classes ****************************************************
    
    private class ClusterConfigDownloadListener extends TransferManagerAdapter {
        /**
         * Serializes the version check and update, so two downloads completing at the same time
         * cannot both apply over each other.
         */
        private Object lock = new Object();
        private FileInfo lastConfigFile;
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
        
        @Override
        public void downloadCompleted(TransferManagerEvent event) {
            
            // Ignores downloads outside the maintenance folder. serverMaintenance is read on each
            // event, so replaceServerFolder takes effect here.
            if (!serverMaintenance.getMaintenanceFolder().getInfo().equals(event.getFile().getFolderInfo())) {
                return;
            }
            // Suffix match on the relative name, so both "Cluster.config" and "sub/Cluster.config"
            // qualify.
            if (event.getFile().getRelativeName().endsWith(
                "Cluster.config"))
            {
                synchronized (lock) {
                    // The first matching download after start is applied without a version check.
                    if (lastConfigFile == null) {
                        serverMaintenance.updateConfigFromCluster(event.getFile());
                        lastConfigFile = event.getFile();
                        return;
                    }
                    // Later files apply only with a strictly higher version. With v3 stored,
                    // another v3 is ignored and v4 is applied.
                    if (event.getFile().getVersion() > lastConfigFile
                        .getVersion())
                    {
                        serverMaintenance.updateConfigFromCluster(event.getFile());
                        lastConfigFile = event.getFile();
                    }
                }             
            }
        }
    }

}
