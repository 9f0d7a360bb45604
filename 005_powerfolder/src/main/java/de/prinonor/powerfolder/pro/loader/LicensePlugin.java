/*
 * Gates whether the node runs on a license. It makes sure companion plugins are configured, loads
 * the key from config or from .key/.txt files in the working directory, and starts or shuts down
 * the node manager depending on validity, managed folder size and how many peers share the key.
 * start wires everything: it attaches a UI or a logging LicenseListener, schedules
 * LicenseCheckTask to repeat every minute and registers the LicenseKeyChecker. The periodic task
 * fires listener events, and the listeners mostly try switchToBetterLicense, which requests a key
 * for the client's or a configured service account, before shutting the node down. With
 * LICENSE_CHECK_ENABLED off, validity checks pass and no size or node limit is reported.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConnectOnDemandPluginStub;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.EncryptionPluginStub;
import de.prinonor.powerfolder.FileListWriterPluginStub;
import de.prinonor.powerfolder.HttpConnectionPluginStub;
import de.prinonor.powerfolder.SystemServicePluginStub;
import de.prinonor.powerfolder.UdtConnectionPluginStub;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.pro.connection.ConnectOnDemandPlugin;
import de.prinonor.powerfolder.pro.connection.UdtConnectionPlugin;
import de.prinonor.powerfolder.pro.encryption.EncryptionPlugin;
import de.prinonor.powerfolder.pro.filelist.FileListWriterPlugin;
import de.prinonor.powerfolder.pro.http.HttpConnectionPlugin;
import de.prinonor.powerfolder.pro.service.SystemServicePlugin;
import de.prinonor.powerfolder.pro.ui.loader.ActivationUi;
import de.prinonor.powerfolder.ui.model.LicenseModel;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Plugin that checks the license file and if ok, 'loads' the pro application
 * parts.
 */
public class LicensePlugin extends AbstractPFPlugin {

    /**
     * A single LicenseKey instance that the loader fills in place, so anyone holding it through
     * getLicenseKey sees later reloads.
     */
    private final LicenseKey licenseKey;
    /**
     * Read from config in start; the validator uses it to decide which key versions are
     * acceptable.
     */
    private boolean serverRequired;
    /**
     * Consulted only by LicenseCheckTask before restarting a stopped node.
     */
    private boolean autoStartNode = true;
    private LicenseKeyChecker keyChecker;
    private LicenseValidator validator;
    /**
     * Proxy created by ListenerSupportFactory; start attaches one concrete listener to it, the UI
     * listener or the logging listener.
     */
    private LicenseListener licenseListener;
    /**
     * Created lazily by getUiPlugin.
     */
    private ActivationUi uiPlugin;

    /**
     * Static, so it is shared by all instances; it is recomputed from getUserLimit each time a key
     * is loaded or replaced.
     */
    public static int licenseUserLimit = 0;

    /**
     * Creates a new license plugin instance.
     * 
     * @param controller
     */
    public LicensePlugin(Controller controller) {
        super(controller);
        licenseKey = new LicenseKey();
        keyChecker = new LicenseKeyChecker(controller);
        // The validator receives this instance before construction finishes and only stores the
        // reference; setValidator can replace it later.
        validator = new LicenseValidator(this);
        licenseListener = ListenerSupportFactory
            .createListenerSupport(LicenseListener.class);
    }

    public static LicensePlugin getPlugin(Controller controller) {
        return (LicensePlugin) findPluginByClass(controller,
            LicensePlugin.class);
    }

    @Override
    public String getName() {
        return Translation.get("activation.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("activation.description");
    }

    public void start() {
        // Snapshot of the plugin list taken before the ensure calls, compared afterwards to decide
        // on saving.
        String plugins = ConfigurationEntry.PLUGINS.getValue(getController());

        // Ensure required plugins are enabled
        ensureEncryptionPlugin();
        // Encryption and HTTP plugins are enabled, while UDT, system service, file list and
        // connect-on-demand are added but set disabled.
        ensureHttpConnectionPlugin();
        ensureUdtPlugin();
        if (OSUtil.isWindowsSystem()) {
            ensureSystemServicePlugin();
        }
        ensureFileListPlugin();
        ensureConnectOnDemandPlugin();

        String newPlugins = ConfigurationEntry.PLUGINS
            .getValue(getController());
        // The config is saved when the new list differs from the snapshot or reads null; for
        // example, if an ensure call added an entry, equals gives false and saveConfig runs.
        boolean modified = newPlugins != null ? newPlugins.equals(plugins)
            : false;
        if (!modified) {
            getController().getPluginManager().saveConfig();
        }
        serverRequired = ConfigurationProEntry.LICENSE_REQUIRES_SERVER
            .getValueBoolean(getController());

        // Try to load license keys
        LicenseKeyLoader.getInstance().loadFromConfig(licenseKey,
            getController());
        // Recomputed after every key load so the static limit follows the current key or config
        // override.
        licenseUserLimit = getUserLimit();
        // The config key is tried first, the working directory is searched only if that key fails,
        // and the node is shut down only if neither yields a valid key.
        if (!isLicenseValid()) {
            if (!searchLicenseFiles()) {
                // No valid license found, shutdown node.
                shutdownNode();
            }
        }

        if (getController().isUIEnabled()) {
            UiLicenseListener uiListener = new UiLicenseListener();
            // The listener is attached here on the calling thread, while the activation action is
            // installed later on the UI thread.
            ListenerSupportFactory.addListener(licenseListener, uiListener);
            // This code should be executed in UI thread.
            getController().getUIController().invokeLater(new Runnable() {

                @Override
                public void run() {
                    // The activation action is installed only when license checks are on, but the
                    // model is refreshed in either case.
                    if (ConfigurationProEntry.LICENSE_CHECK_ENABLED
                        .getValueBoolean(getController()))
                    {
                        getController()
                            .getUIController()
                            .getApplicationModel()
                            .getLicenseModel()
                            .setActivationAction(uiListener.getActivationAction());
                    }
                    updateLicenseModel();
                }
            });
        } else {
            ListenerSupportFactory.addListener(licenseListener,
                new LoggingLicenseListener());
        }
        // Start license check task
        getController().scheduleAndRepeat(new LicenseCheckTask(), 2000L,
            60000L);

        // Check initially
        licenseKey.check();

        // Register key checker
        keyChecker.register();

        // refreshPeers inside register has just cleared the same-key set, so the node-limit part
        // of this test counts only answers that have already arrived.
        startNodeIfAllowed();
    }

    public void stop() {
        // Only the key checker's listeners are removed here.
        keyChecker.unregister();
    }

    @Override
    public boolean hasOptionsDialog() {
        return true;
    }

    @Override
    public void showOptionsDialog(PreferencesDialog dialog) {
        // Just show activation dialog when the user presses options in
        // preferences
        getUiPlugin().showActivationDialog();
    }

    public boolean isLicensedToRun() {
        // Both parts turn permissive when LICENSE_CHECK_ENABLED is off: the license counts as
        // valid and the limit as not reached.
        return isLicenseValid() && !isUserLimitReached();
    }

    public void startNodeIfAllowed() {
        if (isLicensedToRun()) {
            // An already running node manager is left alone, so repeated calls from the timer do
            // not restart it, and the reconnection queue is rebuilt only on an actual start.
            if (!getController().getNodeManager().isStarted()) {
                getController().getNodeManager().start();
                getController().getReconnectManager().buildReconnectionQueue();
            }
        } else {
            shutdownNode();
        }
    }

    public LicenseKey getLicenseKey() {
        return licenseKey;
    }

    /**
     * @return true if there is a user limit for this license
     */
    public boolean hasUserLimit() {
        // A config override wins even when it is 0 or negative, which then means no limit whatever
        // the key says.
        if (ConfigurationProEntry.LICENSE_LIMIT_USER
            .hasValue(getController()))
        {
            return ConfigurationProEntry.LICENSE_LIMIT_USER
                .getValueInt(getController()) > 0;
        }
        return licenseKey != null && licenseKey.isUserLimited();
    }

    /**
     * @return the user limit
     */
    public int getUserLimit() {
        // User limit overwritten in config?
        if (ConfigurationProEntry.LICENSE_LIMIT_USER
            .hasValue(getController()))
        {
            // The override is returned as it stands, so a config value of 0 yields 0 even if the
            // key has a user limit.
            return ConfigurationProEntry.LICENSE_LIMIT_USER
                .getValueInt(getController());
        }
        return licenseKey != null ? licenseKey.getMaxUsers() : 0;
    }

    /**
     * @return true if it is a multi-user license
     */
    public boolean isMultiUserLicense() {
        // && binds tighter than ||, so the license is multi-user if it allows more than one node,
        // or if it is user-limited to at least 50 users; for example, maxNodes 1 with 50 users
        // gives true, and with 49 users gives false.
        return licenseKey != null && (licenseKey.getMaxNodes() > 1
            || licenseKey.isUserLimited() && licenseKey.getMaxUsers() >= 50);
    }

    public LicenseKeyChecker getKeyChecker() {
        return keyChecker;
    }

    public ActivationUi getUiPlugin() {
        // Not synchronized; the instance is created on first use by whichever thread calls.
        if (uiPlugin == null) {
            uiPlugin = new ActivationUi(
                getController(), this, getController().getOSClient());
        }
        return uiPlugin;
    }

    /**
     * @return true if the number of nodes using the same license key reached
     *         the limit of the key.
     */
    private boolean isUserLimitReached() {
        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
            .getValueBoolean(getController()))
        {
            return false;
        }
        // Matching peers are counted against getMaxNodes; for example, with maxNodes 2, two
        // matching peers give 2 >= 2, so the limit is reached, while one peer gives false.
        return keyChecker.getSameKeyNodes().size() >= licenseKey.getMaxNodes();
    }

    /**
     * @return true if the total size of all managed folders exceeds the limit
     *         granted by license key.
     */
    boolean isManagedSizeExceeded() {
        return isSizeExceeded(licenseKey);
    }

    /**
     * @return if the license is valid.
     */
    public boolean isLicenseValid() {
        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
            .getValueBoolean(getController()))
        {
            return true;
        }
        return licenseKey != null && isValidLicense(licenseKey);
    }

    public boolean isValidLicense(LicenseKey key) {
        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
            .getValueBoolean(getController()))
        {
            return true;
        }
        if (key == null) {
            return false;
        }
        // Delegates to the replaceable validator, which can also reject a key because of managed
        // size or version.
        return validator.validate(key);
    }

    private boolean isSizeExceeded(LicenseKey key) {
        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
            .getValueBoolean(getController()))
        {
            return false;
        }
        long foldersSize = getLocalSharedSize();
        // An allowance of 0 means no size limit; otherwise bytes are compared with GB times 2^30
        // in long arithmetic, so 5 GB allows 5,368,709,120 bytes. The 1024L literal forces long
        // math before the multiplication.
        boolean sizeExceeded = key.getAllowedGb() != 0
            && foldersSize > (1024L * 1024 * 1024) * key.getAllowedGb();

        if (isFine()) {
            logFine(
                "Local shared folder size: " + Format.formatBytes(foldersSize));
        }
        return sizeExceeded;
    }

    public boolean isServerRequired() {
        return serverRequired;
    }

    /**
     * Changing this changes which keys validate on the next check; no check is triggered here.
     */
    public void setServerRequired(boolean serverRequired) {
        this.serverRequired = serverRequired;
    }

    // Internal business **********************************************

    public void setValidator(LicenseValidator validator) {
        // Rejecting null here lets isValidLicense call validate without its own test.
        Reject.ifNull(validator, "Validator");
        this.validator = validator;
    }

    /**
     * Prevents node to autostart
     * 
     * @param autoStartNode
     */
    public void setAutoStartNode(boolean autoStartNode) {
        this.autoStartNode = autoStartNode;
    }

    // Internal ******************************************************

    /**
     * Ensure the encryption plugin will be loaded on startup.
     */
    private void ensureEncryptionPlugin() {
        // Each ensure method returns early when its plugin is already found, so only missing
        // plugins are handed to the plugin manager.
        if (EncryptionPlugin.getEncryptionPlugin(getController()) != null) {
            return;
        }

        logFine("Adding encrytion plugin");
        EncryptionPluginStub plugin = new EncryptionPluginStub(getController());
        getController().getPluginManager().setEnabled(plugin, true);
    }

    /**
     * Ensure that the http connection plugin will be loaded on startup.
     */
    private void ensureHttpConnectionPlugin() {
        if (HttpConnectionPlugin
            .getHttpConnectionPlugin(getController()) != null)
        {
            return;
        }

        logFine("Adding http connection plugin");
        HttpConnectionPluginStub plugin = new HttpConnectionPluginStub(
            getController());
        getController().getPluginManager().setEnabled(plugin, true);
    }

    /**
     * Ensure that the udt connection plugin will be loaded on startup.
     */
    private void ensureUdtPlugin() {
        if (UdtConnectionPlugin
            .getUdtConnectionPlugin(getController()) != null)
        {
            return;
        }

        logFine("Adding direct UDT connection plugin");
        UdtConnectionPluginStub plugin = new UdtConnectionPluginStub(
            getController());
        // Passed false, unlike encryption and HTTP, so the plugin is registered but not switched
        // on.
        getController().getPluginManager().setEnabled(plugin, false);
    }

    /**
     * Ensure that the system service plugin will be loaded on startup.
     */
    private void ensureSystemServicePlugin() {
        if (SystemServicePlugin
            .getSystemServicePlugin(getController()) != null)
        {
            return;
        }

        // Called only on Windows; if the service is not supported there, nothing is added.
        if (!SystemServicePlugin.isSupported()) {
            logFine("System service not supported on this platform.");
            return;
        }

        logFine("Adding system service plugin");
        SystemServicePluginStub plugin = new SystemServicePluginStub(
            getController());
        getController().getPluginManager().setEnabled(plugin, false);
    }

    /**
     * Ensure that the filelist writer will be loaded on startup.
     */
    private void ensureFileListPlugin() {
        if (FileListWriterPlugin
            .getFileListWriterPlugin(getController()) != null)
        {
            return;
        }

        logFine("Adding filelist writer plugin");
        FileListWriterPluginStub plugin = new FileListWriterPluginStub(
            getController());
        getController().getPluginManager().setEnabled(plugin, false);
    }

    /**
     * Ensure that the connect on demand plugin will be loaded on startup.
     */
    private void ensureConnectOnDemandPlugin() {
        if (ConnectOnDemandPlugin
            .getConnectOnDemandPlugin(getController()) != null)
        {
            return;
        }

        logFine("Adding connect on demand plugin");
        ConnectOnDemandPluginStub plugin = new ConnectOnDemandPluginStub(
            getController());
        getController().getPluginManager().setEnabled(plugin, false);
    }

    /**
     * Search current directory for files with extension .key and .txt If we
     * find a valid license file in this directory, we will use it.
     * 
     * @return true if the current license key is valid.
     */
    public boolean searchLicenseFiles() {
        // Resolved against the process working directory.
        Path path = Paths.get(".");
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path file) throws IOException {
                // The suffix test is case-sensitive, so a file ending in ".KEY" is skipped; every
                // matching file is parsed, and a null result from readKey just moves on to the
                // next file.
                return Files.isRegularFile(file) && (file.getFileName()
                    .toString().endsWith(".key")
                    || file.getFileName().toString().endsWith(".txt"));
            }
        };
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(path,
            filter))
        {

            for (Path potentalLicenseFile : ds) {
                LicenseKey foundKey = LicenseKeyLoader.getInstance()
                    .readKey(potentalLicenseFile);
                if (foundKey != null) {
                    if (isValidLicense(foundKey)) {
                        // Once a file has been loaded and the shared key is valid, later valid
                        // files are still read and validated but not loaded, so the first valid
                        // file in directory-stream order wins.
                        if (!isLicenseValid()) {
                            logInfo(
                                "Found valid license key file, using it: "
                                    + potentalLicenseFile.toAbsolutePath()
                                        .toString());
                            LicenseKeyLoader.getInstance()
                                .loadFromFile(licenseKey,
                                    potentalLicenseFile);
                            licenseUserLimit = getUserLimit();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A failure opening or walking the directory returns false even if the current key
            // happens to be valid.
            return false;
        }
        // The result reflects the shared key, whether it was loaded here or earlier.
        return isValidLicense(licenseKey);
    }

    private void shutdownNode() {
        // Shuts down only a running node manager, so repeated calls from listeners do nothing once
        // it is stopped.
        if (getController().getNodeManager().isStarted()) {
            getController().getNodeManager().shutdown();
        }
    }

    private long getLocalSharedSize() {
        long sharedSize = 0;
        for (Folder folder : getController().getFolderRepository()
            .getFolders())
        {
            // Sums the local sizes of all folders; with no folders the total is 0, which never
            // exceeds a limit.
            sharedSize += folder.getStatistic().getLocalSize();
        }
        return sharedSize;
    }

    public boolean switchToBetterLicense() {
        String username;
        LicenseKey keyFromUser = null;
        // With auto switch off, every caller falls through to its own shutdown or dialog path.
        if (!ConfigurationProEntry.LICENSE_AUTO_SWITCH
            .getValueBoolean(getController()))
        {
            logWarning(
                "Not switching to better license. Auto switch disabled");
            return false;
        }
        ServerClient client = getController().getOSClient();
        username = client.getUsername();
        String password = client.getPasswordClearText();
        LicenseKey currentLicenseKey = licenseKey;
        // The first attempt uses the server client's account and is skipped when the username is
        // blank.
        if (StringUtils.isNotBlank(username)) {
            keyFromUser = getUiPlugin().requestLicenseKey(username,
                password);
        }
        if (keyFromUser == null) {
            // Falls back to a service account from config; its password is read from
            // LICENSE_SERVICE_PASSWORD_OBF and decoded by LoginUtil.
            if (StringUtils
                .isNotBlank(
                    ConfigurationProEntry.LICENSE_SERVICE_USERNAME
                        .getValue(getController())))
            {
                username = ConfigurationProEntry.LICENSE_SERVICE_USERNAME
                    .getValue(getController());
                String pw = Util.toString(LoginUtil.deobfuscate(
                    ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF
                        .getValue(getController())));
                keyFromUser = getUiPlugin().requestLicenseKey(username, pw);
            }
        }
        if (keyFromUser == null) {
            // No better license
            return false;
        }
        // The fetched key must pass the same validator as the current key, including the size and
        // version rules.
        if (!isValidLicense(keyFromUser)) {
            logWarning(
                "Not valid key or limit hit for: " + keyFromUser + ". user: "
                    + username);
            return false;
        }

        // If the key string matches the current one, the method returns true without reloading, so
        // callers skip their shutdown path.
        if (keyFromUser.getKey() != null && currentLicenseKey != null
            && keyFromUser.getKey().equals(currentLicenseKey.getKey()))
        {
            logInfo("Not better license key found. Best key already in use");
            return true;
        }

        // The key is persisted to config and then reloaded into the shared licenseKey instance, so
        // every holder of that instance sees the new values.
        LicenseKeyLoader.getInstance().saveToConfig(keyFromUser,
            getController());
        LicenseKeyLoader.getInstance().loadFromConfig(licenseKey,
            getController());
        licenseUserLimit = getUserLimit();
        // Peers' sums depend on the key, so the same-key set is rebuilt, and the node is then
        // started or stopped under the new key.
        keyChecker.refreshPeers();
        startNodeIfAllowed();

        getController().saveConfig();
        // Marks the server for an immediate connect once the new config has been saved.
        getController().getOSClient().getServer().markForImmediateConnect();
        logInfo(
            "Automatically switched to better license: " + licenseKey + " / "
                + licenseKey.getDetails());
        updateLicenseModel();
        return true;
    }

    // UI Helper *******************************************************

    private void updateLicenseModel() {
        if (getController().isUIOpen()) {
            LicenseModel licenseModel = getController().getUIController()
                .getApplicationModel().getLicenseModel();
            licenseModel.getDaysValidModel()
                .setValue(licenseKey.getDaysValid());
            // Clearing the value first makes the next set a real value change, even though the
            // same instance is set again.
            licenseModel.getLicenseKeyModel().setValue(null);
            licenseModel.getLicenseKeyModel().setValue(licenseKey);
            licenseModel.getGbAllowedModel()
                .setValue(licenseKey.getAllowedGb());
        }
    }

    // Inner classes ****************************************************

    private final class UiLicenseListener implements LicenseListener {

        /**
         * Blocks stacked dialogs; it is set only inside the runnable on the UI thread and read
         * both there and in openActivationDialog.
         */
        private boolean running;
        private int retryCount;
        private Action activationAction;

        public UiLicenseListener() {
            super();
            activationAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    openActivationDialog();
                }
            };
            retryCount = 0;
        }

        public Action getActivationAction() {
            return activationAction;
        }

        // Events by license checker
        // These are executed in ui thread.

        public void onNoLicense(LicenseKey key) {
            // When connecting without a password is allowed, a successful switch returns early;
            // otherwise the check below tries the switch again before shutting down.
            if (ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED
                .getValueBoolean(getController()))
            {
                if (switchToBetterLicense()) {
                    return;
                }
            }
            if (!switchToBetterLicense()) {
                shutdownNode();
                scheduleRetry();
            }
        }

        public void onLicenseExpired(LicenseKey key) {
            if (!switchToBetterLicense()) {
                shutdownNode();
                scheduleRetry();
            }
        }

        public void onSizeExceeded(LicenseKey key) {
            if (!switchToBetterLicense()) {
                shutdownNode();
                scheduleRetry();
            }
        }

        /**
         * Shuts down without trying a better license, unlike the other events of this listener.
         */
        public void onTooManyNodes(LicenseKey key, LicenseKeyChecker checker) {
            shutdownNode();
            scheduleRetry();
        }

        private void scheduleRetry() {
            // retryCount is never reset, so counts 0, 1, 2 and 3 each pass and at most four
            // dialogs come from retries; the activation action opens dialogs without this limit.
            if (retryCount <= 3) {
                retryCount++;
                openActivationDialog();
            }
        }

        private void openActivationDialog() {
            // An early exit on the caller's thread; the runnable tests the flag again because
            // several runners can be queued before any of them sets it.
            if (running) {
                return;
            }
            Runnable runner = new Runnable() {
                public void run() {
                    if (running) {
                        return;
                    }
                    running = true;
                    try {
                        // Is valid license available
                        boolean licenseValid = licenseKey.isValid();
                        // isExpired only selects the expired dialog when the key is otherwise
                        // valid, under the user limit and within size.
                        boolean expiresSoon = licenseKey.isExpired();

                        // Is total size of managed folders exceeding the
                        // limit of the license
                        boolean sizeExceeded = isManagedSizeExceeded();
                        boolean supportsWebActivation = getUiPlugin()
                            .getServerClient()
                            .supportsWebRegistration();
                        boolean userLimitReached = isUserLimitReached();
                        // Reset old entered key
                        getUiPlugin().getEnteredKeyModel().setValue(null);

                        // The order decides which dialog wins: an invalid key first (web
                        // activation when the server supports it), then user limit, size and
                        // expiry, with the plain activation dialog as the fallback.
                        if (!licenseValid && supportsWebActivation) {
                            // Not valid, web activation available.
                            getUiPlugin().showWebActivation();
                        } else if (!licenseValid) {
                            getUiPlugin().showActivationDialog();
                        } else if (userLimitReached) {
                            // User limit reached
                            getUiPlugin().showUserLimitDialog();
                        } else if (sizeExceeded) {
                            getUiPlugin().showSizeExceededDialog();
                        } else if (expiresSoon) {
                            getUiPlugin().showExpiredDialog();
                        } else {
                            getUiPlugin().showActivationDialog();
                        }
                    } finally {
                        // Reset in finally so an exception from a dialog call does not block all
                        // later dialogs.
                        running = false;
                    }
                }
            };
            getController().getUIController().invokeLater(runner);
        }

        public boolean fireInEventDispatchThread() {
            // Events arrive on the event dispatch thread, so switchToBetterLicense and the node
            // shutdown run on that thread too.
            return true; // can do it in edt
        }
    }

    private final class LoggingLicenseListener implements LicenseListener {

        public void onLicenseExpired(LicenseKey key) {
            if (!switchToBetterLicense()) {
                logAndShutdown("WARNING: License key expired on "
                    + key.getExpirationDate());
            }
        }

        public void onNoLicense(LicenseKey key) {
            if (!switchToBetterLicense()) {
                logAndShutdown("No valid license key found.");
            }
        }

        public void onSizeExceeded(LicenseKey key) {
            if (!switchToBetterLicense()) {
                logAndShutdown(
                    "Total allowed managed size exceeded. Allowed GB by this license: "
                        + key.getAllowedGb() + ". Used: "
                        + Format.formatBytesShort(getLocalSharedSize()));
            }
        }

        public void onTooManyNodes(LicenseKey key, LicenseKeyChecker checker) {
            if (!switchToBetterLicense()) {
                logAndShutdown("WARNING: License key used by too many computers: "
                    + checker.getSameKeyNodes());
            }
        }

        public boolean fireInEventDispatchThread() {
            return false; // no need to be edt we have no ui!
        }

        /**
         * Logs at severe level and also prints the message to stderr between separator lines, so
         * it shows on the console.
         */
        private void logAndShutdown(String message) {
            logSevere(message);
            System.err.println("--------------------------------");
            System.err.println();
            System.err.println(message);
            System.err.println();
            System.err.println("--------------------------------");
            shutdownNode();
        }
    }

    private final class LicenseCheckTask extends TimerTask {
        @Override
        public void run() {
            // Runs every 60 s after a 2 s initial delay; the result of check is overridden below
            // when license checks are disabled.
            boolean valid = licenseKey.check();
            boolean expiresSoon = licenseKey.isExpired();

            if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                .getValueBoolean(getController()))
            {
                valid = true;
                expiresSoon = false;
                if (isFine()) {
                    logFine("License key check disabled");
                }
            } else if (isFine()) {
                logFine("Checking license key: " + licenseKey);
            }

            updateLicenseModel();

            boolean alerts = false;
            // An invalid key fires one of the two events, expired or no license, depending on
            // isExpired.
            if (!valid) {
                alerts = true;
                if (expiresSoon) {
                    licenseListener.onLicenseExpired(licenseKey);
                } else {
                    licenseListener.onNoLicense(licenseKey);
                }
            }

            // Size is tested independently of validity, so an invalid key over the size limit
            // fires two events in one round, and each may attempt a switch.
            if (isManagedSizeExceeded()) {
                alerts = true;
                licenseListener.onSizeExceeded(licenseKey);
            }

            // The node limit is enforced only for a valid key.
            if (valid && isUserLimitReached()) {
                alerts = true;
                licenseListener.onTooManyNodes(licenseKey, keyChecker);
            }

            // Restart node if it is stopped
            if (!alerts && !getController().getNodeManager().isStarted()) {
                // The node is restarted only if no event fired this round and
                // setAutoStartNode(false) was not called; startNodeIfAllowed still checks validity
                // and node count again.
                if (autoStartNode) {
                    startNodeIfAllowed();
                }
            }
        }
    }

    public static class LicenseValidator {
        private LicensePlugin plugin;

        public LicenseValidator(LicensePlugin plugin) {
            super();
            this.plugin = plugin;
        }

        public boolean validate(LicenseKey key) {
            if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                .getValueBoolean(plugin.getController()))
            {
                return true;
            }
            // The key must be valid and within the size limit before the version rule applies.
            if (key.isValid() && !plugin.isSizeExceeded(key)) {
                // The version rule depends on serverRequired: without a required server, a key
                // whose version is latest is rejected, and with one, only latest is accepted; for
                // example, serverRequired false and isLatest true returns false.
                boolean isLatestVersion = key.getVersion()
                    .isLatest();
                if (!plugin.isServerRequired()) {
                    // Server not required: ok if not latest
                    return !isLatestVersion;
                }
                // Server required: ok if latest
                return isLatestVersion;
            }
            return false;
        }

    }
}
