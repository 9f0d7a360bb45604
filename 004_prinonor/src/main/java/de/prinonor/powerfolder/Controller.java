package de.prinonor.powerfolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import org.apache.commons.cli.CommandLine;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.event.InvitationHandler;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.net.ConnectionListener;
import de.prinonor.powerfolder.net.DynDnsManager;
import de.prinonor.powerfolder.net.ReconnectManager;
import de.prinonor.powerfolder.task.PersistentTaskManager;
import de.prinonor.powerfolder.ui.UIController;
import de.prinonor.powerfolder.net.IOProvider;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.transfer.TransferManager;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.PropertiesUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

/**
 * The center of the program: loads the configuration file, creates and starts the parts (folder
 * repository, node manager, transfer manager, the plugins that the configuration names) and
 * hands them out, runs scheduled work in its thread pool, saves the configuration and shuts
 * down.
 * <p>
 * The configuration file is "&lt;name&gt;.config" in the directory of
 * {@link #getMiscFilesLocation()} (the system property "misc.dir", else the directory ".server"
 * in the user's home directory); the name comes from the command line option -c and defaults to
 * "server".
 */
public class Controller extends Loggable {

    public static final String DEFAULT_CONFIG_NAME = "server";
    private static final String CONFIG_EXTENSION = ".config";
    private static final int THREAD_POOL_SIZE = 8;

    private final Properties config = new Properties();
    private volatile String configName;
    private volatile Path configFile;
    private volatile ScheduledExecutorService threadPool;
    private volatile Member mySelf;
    private volatile FolderRepository folderRepository;
    private volatile NodeManager nodeManager;
    private volatile TransferManager transferManager;
    private volatile PluginManager pluginManager;
    private volatile ConnectionListener connectionListener;
    private final List<ConnectionListener> additionalConnectionListeners = new ArrayList<>();
    private final IOProvider ioProvider = new IOProvider();
    private final List<InvitationHandler> invitationHandlers = new CopyOnWriteArrayList<>();
    private final Distribution distribution = new Distribution(this);
    private volatile PersistentTaskManager taskManager;
    private volatile UIController uiController;
    private volatile DynDnsManager dynDnsManager;
    private volatile ReconnectManager reconnectManager;
    private volatile SecurityManager securityManager;
    private volatile ServerClient osClient;
    private volatile boolean started;
    private volatile boolean shuttingDown;
    private volatile boolean restartRequested;
    private volatile boolean paused;
    private volatile long startTime;

    protected Controller() {
    }

    public static Controller createController() {
        return new Controller();
    }

    /**
     * @return the directory of the configuration, databases and other files of the program.
     */
    public static Path getMiscFilesLocation() {
        String dir = System.getProperty("misc.dir");
        Path path = dir != null ? Paths.get(dir) : Paths.get(System.getProperty("user.home"), ".server");
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to create " + path + ": " + e, e);
        }
        return path;
    }

    // Start and stop *********************************************************

    /**
     * Starts with the configuration that the command line names.
     */
    public void startConfig(CommandLine commandLine) {
        String name = commandLine != null ? commandLine.getOptionValue(PowerFolder.CONFIG_OPTION) : null;
        startConfig(StringUtils.isBlank(name) ? DEFAULT_CONFIG_NAME : name);
    }

    /**
     * Loads the configuration file of the name and starts the program with it.
     */
    public synchronized void startConfig(String name) {
        if (started) {
            throw new IllegalStateException("Already started with " + configName);
        }
        configName = name;
        configFile = getMiscFilesLocation().resolve(name + CONFIG_EXTENSION);
        loadConfig();
        startTime = System.currentTimeMillis();
        shuttingDown = false;
        restartRequested = false;
        AtomicInteger threadNumber = new AtomicInteger();
        threadPool = new ScheduledThreadPoolExecutor(THREAD_POOL_SIZE, r -> {
            Thread thread = new Thread(r, "Worker " + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });

        mySelf = new Member(this, new MemberInfo(getNick(), getNodeId(),
            ConfigurationEntry.NETWORK_ID.getValue(this)));
        nodeManager = new NodeManager(this);
        osClient = new ServerClient(this);
        transferManager = new TransferManager(this);
        connectionListener = new ConnectionListener(this,
            parsePort(ConfigurationEntry.NET_PORT.getValue(this)), false);
        folderRepository = new FolderRepository(this);
        folderRepository.init();
        taskManager = new PersistentTaskManager(this);
        uiController = new UIController(this);
        dynDnsManager = new DynDnsManager(this);
        reconnectManager = new ReconnectManager(this);
        nodeManager.start();
        pluginManager = new PluginManager(this);
        pluginManager.init();
        taskManager.start();
        started = true;
        saveConfig();
        logInfo("Started with configuration " + configFile);
    }

    private void loadConfig() {
        config.clear();
        if (Files.exists(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                config.load(in);
            } catch (IOException e) {
                logSevere("Unable to read configuration " + configFile + ": " + e, e);
            }
        } else {
            logInfo("No configuration file " + configFile + ", starting with the defaults");
        }
    }

    private String getNodeId() {
        String id = ConfigurationEntry.NODE_ID.getValue(this);
        if (StringUtils.isBlank(id)) {
            id = IdGenerator.makeId();
            ConfigurationEntry.NODE_ID.setValue(this, id);
        }
        return id;
    }

    private String getNick() {
        String nick = ConfigurationEntry.NICK.getValue(this);
        if (StringUtils.isBlank(nick)) {
            try {
                nick = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                nick = System.getProperty("user.name", "server");
            }
            ConfigurationEntry.NICK.setValue(this, nick);
        }
        return nick;
    }

    private static int parsePort(String port) {
        try {
            return Integer.parseInt(port.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Stops the plugins and parts, saves the configuration and stops the thread pool.
     */
    public synchronized void shutdown() {
        if (!started) {
            return;
        }
        shuttingDown = true;
        try {
            logInfo("Shutting down");
            pluginManager.shutdown();
            taskManager.save();
            nodeManager.shutdown();
            folderRepository.shutdown();
            saveConfig();
            threadPool.shutdownNow();
            ioProvider.shutdown();
        } finally {
            started = false;
            shuttingDown = false;
        }
    }

    /**
     * Shuts down and asks the service that runs the program for a restart.
     */
    public void shutdownAndRequestRestart() {
        restartRequested = true;
        shutdown();
    }

    public boolean isRestartRequested() {
        return restartRequested;
    }

    /**
     * Shuts down and ends the program with the status.
     */
    public void exit(int status) {
        shutdown();
        System.exit(status);
    }

    /**
     * @return the milliseconds since the start, 0 if not started.
     */
    public long getUptime() {
        return started ? System.currentTimeMillis() - startTime : 0;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    // Configuration **********************************************************

    public Properties getConfig() {
        return config;
    }

    public String getConfigName() {
        return configName;
    }

    public Path getConfigFile() {
        return configFile;
    }

    /**
     * Writes the configuration to its file.
     */
    public void saveConfig() {
        if (configFile == null) {
            return;
        }
        try {
            synchronized (config) {
                PropertiesUtil.saveConfig(configFile, config, "Configuration of " + distribution.getName());
            }
        } catch (IOException e) {
            logSevere("Unable to save configuration " + configFile + ": " + e, e);
        }
    }

    /**
     * @return the preferences of the user for this configuration.
     */
    public Preferences getPreferences() {
        return Preferences.userNodeForPackage(Controller.class).node(configName != null ? configName
            : DEFAULT_CONFIG_NAME);
    }

    /**
     * @return the key store of the trusted certificates of the server.
     */
    public Path getSslTrustStoreFile() {
        return getMiscFilesLocation().resolve(configName + ".truststore");
    }

    /**
     * Changes the nick name of this node.
     *
     * @param save
     *            saves the configuration
     */
    public void changeNick(String nick, boolean save) {
        mySelf.getInfo().nick = nick;
        ConfigurationEntry.NICK.setValue(this, nick);
        if (save) {
            saveConfig();
        }
    }

    // Parts ******************************************************************

    public Member getMySelf() {
        return mySelf;
    }

    public FolderRepository getFolderRepository() {
        return folderRepository;
    }

    public NodeManager getNodeManager() {
        return nodeManager;
    }

    public TransferManager getTransferManager() {
        return transferManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public IOProvider getIOProvider() {
        return ioProvider;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public List<ConnectionListener> getAdditionalConnectionListeners() {
        return Collections.unmodifiableList(additionalConnectionListeners);
    }

    public Distribution getDistribution() {
        return distribution;
    }

    /**
     * @return the part that authenticates accounts and checks their permissions, as the server
     *         plugin sets it.
     */
    public SecurityManager getSecurityManager() {
        return securityManager;
    }

    public void setSecurityManager(SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    /**
     * @return the client of the server that this node belongs to.
     */
    public ServerClient getOSClient() {
        return osClient;
    }

    public PersistentTaskManager getTaskManager() {
        return taskManager;
    }

    public UIController getUIController() {
        return uiController;
    }

    public DynDnsManager getDynDnsManager() {
        return dynDnsManager;
    }

    public ReconnectManager getReconnectManager() {
        return reconnectManager;
    }

    /**
     * @return false: the program runs as a server, without user interface.
     */
    public boolean isUIEnabled() {
        return false;
    }

    public boolean isUIOpen() {
        return false;
    }

    /**
     * @return true if the program only connects within the local network.
     */
    public boolean isLanOnly() {
        return false;
    }

    /**
     * Adds a listener for node-to-node connections on the port of the setting
     * {@link ConfigurationEntry#NET_PORT_D2D}.
     */
    public boolean initializeListenerOnLocalPortD2D() {
        return addConnectionListener(ConfigurationEntry.NET_PORT_D2D.getValue(this));
    }

    /**
     * Adds a listener for node-to-node connections from this machine only.
     */
    public boolean initializeListenerOnLoopbackInterfaceD2D() {
        return addConnectionListener(ConfigurationEntry.NET_PORT_D2D.getValue(this));
    }

    private boolean addConnectionListener(String port) {
        int p = parsePort(port);
        if (p <= 0) {
            return false;
        }
        additionalConnectionListeners.add(new ConnectionListener(this, p, true));
        return true;
    }

    // Invitations ************************************************************

    public void addInvitationHandler(InvitationHandler handler) {
        invitationHandlers.add(handler);
    }

    /**
     * Passes an invitation that this node received to the handlers.
     */
    public void invitationReceived(Invitation invitation) {
        for (InvitationHandler handler : invitationHandlers) {
            handler.gotInvitation(invitation);
        }
    }

    // Thread pool ************************************************************

    public ScheduledExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Runs the task once after the delay.
     */
    public ScheduledFuture<?> schedule(Runnable task, long delayMS) {
        return threadPool.schedule(logged(task), delayMS, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task in periods, the first time at once.
     */
    public ScheduledFuture<?> scheduleAndRepeat(Runnable task, long periodMS) {
        return scheduleAndRepeat(task, 0, periodMS);
    }

    /**
     * Runs the task in periods, the first time after the initial delay.
     */
    public ScheduledFuture<?> scheduleAndRepeat(Runnable task, long initialDelayMS, long periodMS) {
        return threadPool.scheduleWithFixedDelay(logged(task), initialDelayMS, periodMS, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the scheduled task.
     */
    public void removeScheduled(ScheduledFuture<?> future) {
        if (future != null) {
            future.cancel(false);
        }
    }

    private Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logSevere("Scheduled task " + task + " failed: " + e, e);
            }
        };
    }

    // Debug ******************************************************************

    /**
     * @return a report of the state of the program.
     */
    public String getDebugReport() {
        StringBuilder b = new StringBuilder();
        b.append("Distribution: ").append(distribution.getName()).append('\n');
        b.append("Configuration: ").append(configFile).append('\n');
        b.append("Node: ").append(mySelf != null ? mySelf.getInfo() : null).append('\n');
        b.append("Uptime: ").append(getUptime() / 1000).append("s\n");
        b.append("Folders: ").append(folderRepository != null ? folderRepository.getFoldersCount() : 0).append('\n');
        b.append("Plugins: ").append(pluginManager != null ? pluginManager.getPlugins() : null).append('\n');
        Runtime rt = Runtime.getRuntime();
        b.append("Memory: ").append((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024).append(" of ")
            .append(rt.maxMemory() / 1024 / 1024).append(" MB\n");
        b.append("Java: ").append(System.getProperty("java.version")).append('\n');
        return b.toString();
    }

    @Override
    public String toString() {
        return "Controller '" + configName + "'";
    }
}
