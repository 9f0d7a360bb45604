/*
 * Tracks the servers of a cluster, decides which alive server should host an account, and
 * evacuates servers that stop responding. Call startServices first. It creates the CPU collector
 * that collectServerDetails reads and flags every known server node as a server. It also schedules
 * a repeating ConnectTask that connects and evacuates, a StatsTask that stores this machine's
 * ServerDetails, and a listener that records and relays ClusterEvacuateServer messages into the
 * shared evacuations map. Liveness comes from isServerDead, which combines the node connection
 * with the last-seen time in the server details store; the server choosers and evacuation all
 * build on it. Account and folder counts, the server list and the fewest-folders choice live in
 * short-lived caches that reassignAccount and evacuation adjust or invalidate.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.ServerDetails;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.ClusterEvacuateServer;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.cache.ServerDetailsDAO;
import de.prinonor.powerfolder.server.cache.ServerInfoDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.javasoft.synthetica.addons.systemmonitor.Collector;
import de.javasoft.synthetica.addons.systemmonitor.CollectorFactory;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Provides all servers connected in a cluster and per-server load balancing features and
 * the monitoring all available servers.
 *
 */
public class ClusterBalancer extends PFComponent {
    /** Time in ms after which a server without updates is considered dead. */
    public static  long deadTimeout = 60000L;

    /**
     * With the default deadTimeout of 60000 ms this is 10000 ms. It is computed once when the
     * class loads, so assigning deadTimeout later does not change it; startServices uses it when
     * the server details store is available.
     */
    private static long fastStatsPeriod = deadTimeout / 6;
    /**
     * 30000 ms with the default deadTimeout; this is the stats period when no server details store
     * is available.
     */
    private static long statsPeriod = deadTimeout / 2;
    private static double smoothingFactor = 0.2d;

    /** Time in ms a node checks for evacuating nodes or new cluster server nodes */
    public static long clusterCheckPeriod = 60000L;
    /**
     * Age after which a received evacuation command no longer stops this node from evacuating the
     * same target itself; see isBeingEvacuated.
     */
    private static long evacuationTimeout = 120000L; // 2 Minutes.

    /**
     * Lifetime in ms of the cached entries
     */
    private static final long cacheTimeout = 610;

    // Refs ******************************************************************

    private ServerServices daoProvider;

    // State *****************************************************************

    // Maps for feedback
    private Map<Member, Date> deadWarnings = Util.createConcurrentHashMap();

    // Caches
    private SimpleCache<Boolean, ServerInfo> folderChoiceCache = new SimpleCache<>(cacheTimeout, TimeUnit.MILLISECONDS);
    /**
     * Per-server account counts. While an entry is still valid, reassignAccount moves it up or
     * down by one instead of reloading it from the DAO.
     */
    private SimpleCache<ServerInfo, Integer> accountCountCache = new SimpleCache<>(cacheTimeout, TimeUnit.MILLISECONDS);
    /**
     * Per-server folder counts, filtered by the maintenance folder id and filled by
     * getFolderCount. Entries are dropped whenever folders are unmounted.
     */
    private SimpleCache<ServerInfo, Integer> folderCountCache = new SimpleCache<>(cacheTimeout, TimeUnit.MILLISECONDS);

    // Cache of ServerInfos.
    private List<ServerInfo> cachedServers;
    /**
     * Set together with cachedServers in getServers; the list is reloaded once cacheTimeout
     * milliseconds have passed since this time.
     */
    private Date cachedServersTime;

    // Services **************************************************************

    private ScheduledFuture<?> connectorFuture;
    /**
     * Handles returned by scheduleAndRepeat and kept so stopServices can cancel the tasks; both
     * stay null if startServices never ran.
     */
    private ScheduledFuture<?> statsFuture;

    // Resources *************************************************************

    private Collector cpuCollector;

    // Listeners *************************************************************

    private MessageListener evacuateListener;

    // Collected stuff *******************************************************

    private Map<ServerInfo, ClusterEvacuateServer> evacuations;

    // Last chosen server and how often it was chosen in a row.
    private ServerInfo lastServer;
    /**
     * Reset to 0 whenever reassignAccount picks a server other than lastServer and then
     * incremented, so it counts consecutive picks of one server; it is only used in log output.
     */
    private int chosenCount;


    // Constructor ***********************************************************

    public ClusterBalancer(Controller controller, ServerServices daoProvider) {
        super(controller);
        // Required, because every DAO getter below dereferences it without a check.
        Reject.ifNull(daoProvider, "DaoProvider");
        this.daoProvider = daoProvider;
        // A concurrent map, because EvacuationListener writes it from message handling while
        // ConnectTask reads it through isBeingEvacuated.
        this.evacuations = Util.createConcurrentHashMap();
    }

    // Interface *************************************************************

    public void startServices() {
        // Must exist before the first StatsTask run, since collectServerDetails reads this
        // collector directly.
        cpuCollector = CollectorFactory.getFactory().createCollector(
                CollectorFactory.CollectorID.CPU_USAGE.id);

        // Init connection of all servers
        for (ServerInfo server : getServers()) {
            // Passing true creates the Member when it is unknown, so every registered server has a
            // node flagged as a server before the connect task first runs.
            server.getNode().getNode(getController(), true).setServer(true);
        }

        // Create cluster connector
        connectorFuture = getController().scheduleAndRepeat(new ConnectTask(), clusterCheckPeriod);
        // Create stats collector
        long period = statsPeriod;
        // A reachable server details store means stats are published every fastStatsPeriod instead
        // of statsPeriod, for example 10000 ms instead of 30000 ms with the defaults.
        if (getServerDetailsDao() != null && getServerDetailsDao().isAvailable()) {
            period = fastStatsPeriod;
        }
        // An initial delay of 0 publishes this server's details at once, so other nodes can see it
        // alive without waiting a full period.
        statsFuture = getController().scheduleAndRepeat(new StatsTask(), 0, period);

        // Evac listener
        evacuateListener = new EvacuationListener();
        // Registered on all nodes, so an evacuation command from any peer reaches
        // EvacuationListener.
        getController().getNodeManager().addMessageListenerToAllNodes(
                ClusterEvacuateServer.class, evacuateListener);
    }

    /**
     * Undoes startServices and then marks this server as shut down. Each step is skipped if its
     * service was never started, and a failure while marking is only logged.
     */
    public void stopServices() {
        if (evacuateListener != null) {
            getController().getNodeManager().removeMessageListener(evacuateListener);
        }
        if (connectorFuture != null) {
            getController().removeScheduled(connectorFuture);
        }
        if (statsFuture != null) {
            getController().removeScheduled(statsFuture);
        }
        try {
            markShutdown();
        } catch (Exception e) {
            logWarning("Unable to mark myself as shutdown. " + e);
        }
    }

    /**
     * Mark this server as shutdown.
     */
    public void markShutdown() {
        logInfo("Marking server as shutdown: " + getSelfServerInfo().getName());
        // The stored record may not exist yet, for example if StatsTask never stored one; in that
        // case nothing is marked.
        ServerDetails myDetails = getServerDetailsDao().findByID(getSelfServerInfo().getId());
        if (myDetails != null) {
            // Other nodes read the stored record through findLastSeen in isServerDead, which is
            // how the shutdown state reaches them.
            myDetails.setShutdown();
            getServerDetailsDao().store(myDetails);
        }
    }

    /**
     * Switch server of an account (online or offline). Only switch if
     * currently offline.
     *
     * @param account
     * @return true if an account was switched to a new server.
     */
    public boolean switchAccountIfOnline(Account account) {
        // The account moves only when its current server is considered dead; while that server is
        // alive this returns false.
        if (isServerAlive(account.getServer())) {
            return false;
        }
        return switchAccount(account);
    }

    /**
     * Switch server of an account (online or offline)
     *
     * @param account
     * @return true if an account was switched to a new server.
     */
    public boolean switchAccount(Account account) {
        // Uses the cluster service's choice for new accounts rather than the server with the
        // fewest accounts.
        return reassignAccount(account, false);
    }

    /**
     * Reassign Account to a new (less loaded) server.
     *
     * @param account
     * @param forceLessAccountsServer
     * @return true if an account was switched to a new server.
     */
    public boolean reassignAccount(Account account, boolean forceLessAccountsServer) {
        Reject.ifNull(account, "Account");

        // Exit if dynamic mount is disabled
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            return false;
        }

        if (account.getServer() != null && account.getServer().isFederatedService()) {
            return false;
        }
        // A statically served account keeps its server even when forceLessAccountsServer is true,
        // as in removeServer and evacuateServer.
        if (account.isServerStatic()) {
            if (isFine()) {
                logFine("Not automatically switching user account "
                        + account.getUsername()
                        + " to new server. Is statically served by "
                        + account.getServer().getName());
            }
            return false;
        }

        // Choose a server strategy
        ServerInfo selectedServer;
        // Normal switching asks the cluster service which node takes new accounts. Forced mode,
        // used by removeServer and evacuateServer, picks the alive server with the fewest
        // accounts.
        if (!forceLessAccountsServer) {
            selectedServer = RemoteServiceRegistry.getService(getController(), ClusterService.class).getNodeForNewAccounts(null);
        } else {
            selectedServer = findFewestAccountsServer();
        }
        // On first use, lastServer is seeded with the cluster service's own server, so the
        // comparison and log messages below always have a value.
        if (lastServer == null) {
            lastServer = RemoteServiceRegistry.getService(getController(), ClusterService.class).getServerInfo();
        }

        // Choosing the account's current server counts as no switch, and federated accounts are
        // never switched; neither case touches chosenCount or the caches.
        if (selectedServer == null || selectedServer.equals(account.getServer())
                || account.isFederatedAccount()) {
            return false;
        }

        // RUDIMENTARY LOAD BALANCING
        if (selectedServer.equals(lastServer)) {
            if (isFine()) {
                logFine("Switching server of " + account.getUsername() + " from " + account.getServer()
                        + '(' + getFolderCount(account.getServer()) + ") to " + selectedServer.getName()
                        + '(' + getFolderCount(selectedServer) + "). Already chosen to this server " + chosenCount + " times.");
            }
        } else {
            if (isInfo()) {
                logInfo("Switching server of " + account.getUsername() + " from " + account.getServer()
                        + '(' + getFolderCount(account.getServer()) + ") to " + selectedServer.getName()
                        + '(' + getFolderCount(selectedServer) + ")." +
                        " Previously chosen " + lastServer.getName() + " " + chosenCount + " times.");
            }
            chosenCount = 0;
        }
        // Example: picks of A, A, then B give chosenCount values of 1, 2, then 1 after the reset.
        chosenCount++;

        if (account.getServer() != null) {
            // Only a still-valid cached count is adjusted, and an expired one is left for
            // getAccountCount to reload. This keeps findFewestAccountsServer from sending every
            // account of a batch to the same server within the cache lifetime.
            Integer countOfOldServer = accountCountCache.getValidEntry(account.getServer());
            if (countOfOldServer != null) {
                accountCountCache.put(account.getServer(), countOfOldServer - 1);
            }
        }
        Integer countOfNewServer = accountCountCache.getValidEntry(selectedServer);
        if (countOfNewServer != null) {
            accountCountCache.put(selectedServer, countOfNewServer + 1);
        }

        // Only the in-memory account changes here; removeServer and evacuateServer persist it
        // afterwards through storeAll.
        account.setServer(selectedServer);
        lastServer = selectedServer;
        return true;
    }

    /**
     * Removes a server from the cluster. Its accounts are reassigned and its
     * folders are marked as mounted nowhere.
     *
     * @param removeServer
     */
    public void removeServer(ServerInfo removeServer) {
        logInfo("Removing server " + removeServer.getName());

        Collection<Account> accounts = getAccountDAO().findByServerPage(removeServer.getId(), 0, -1);
        for (Account a : accounts) {
            // Each account goes to the alive server with the fewest accounts, whose cached count
            // rises with every move, so the accounts spread across the remaining servers.
            reassignAccount(a, true);
        }
        // Stored in one call after the loop, including accounts that reassignAccount left
        // unchanged.
        getAccountDAO().storeAll(accounts.toArray(new Account[0]));

        // Mark as not on a server
        Collection<FolderSettings> fss = getFolderSettingsDao().findByServer(removeServer);
        for (FolderSettings fs : fss) {
            // Null entries are skipped, and settings that have no server are left as they are.
            if (fs == null) {
                continue;
            }
            if (fs.getServer() != null) {
                logInfo(fs.getFolder() + " was mounted " + fs.getServer().getName() + ". Now mounted nowhere");

                if (fs.getServer() != null) {
                    // The old server's folder count is dropped so the next getFolderCount reloads
                    // it from the DAO.
                    folderCountCache.invalidate(fs.getServer());
                }
                fs.setServer(null);
                getFolderSettingsDao().store(fs);
            }
        }

        // The cached fewest-folders choice may point at the removed server, so it is discarded.
        folderChoiceCache.invalidateAll();

        // Deleted only after its accounts and folders have been moved; the getServers cache may
        // still list it until that cache expires.
        getServerInfoDao().delete(removeServer);
        accountCountCache.invalidate(removeServer);
    }

    /**
     * Checks if the server requires an evacuation because it is not alive and
     * it has allocations.
     *
     * @param server
     * @return true if the server requires an evaction
     */
    private boolean requiresEvacuation(ServerInfo server) {

        // Exit if server from federation
        if (server.isFederatedService()) {
            // Federated services are never evacuated; a stack dump is logged to show which caller
            // asked.
            logWarning("??? requiresEvacuation: Why federation service?: "
                    + server, new StackDump());
            return false;
        }

        // Give servers time to wake up
        if (getController().getUptime() < clusterCheckPeriod * 5) {
            // No evacuation during the first five cluster check periods of uptime, which is 300000
            // ms with the default of 60000 ms, so peers have time to connect after this node
            // starts.
            return false;
        }

        if (isServerAlive(server)) {
            return false;
        }

        if (isBeingEvacuated(server)) {
            // If another alive node is already evacuating the target within evacuationTimeout,
            // that node takes precedence.
            return false;
        }

        // The account count may come from the cache, while the folder count queries the DAO each
        // time using the maintenance folder id.
        boolean hasAccountAllocations = getAccountCount(server) > 0;
        boolean hasFolderAllocations = getFolderSettingsDao().countByServerAndPath(
                server, getDaoProvider().getServerFolder().getMaintenanceFolder().getInfo().getId()) > 0;

        // A dead server with neither accounts nor folders has nothing to move.
        return hasAccountAllocations || hasFolderAllocations;
    }

    /**
     * Checks if this server is being evacuated by another server in the
     * cluster.
     *
     * @param target
     * @return true if another alive server is currently evacuating the target
     */
    private boolean isBeingEvacuated(ServerInfo target) {
        // Holds the latest command per target, written by EvacuationListener; a newer command for
        // the same target replaces the older one.
        ClusterEvacuateServer evac = evacuations.get(target);
        if (evac == null) {
            return false;
        }
        // Is the evacuating server dead?
        if (isServerDead(evac.getSource())) {
            // A command whose evacuating node is dead no longer counts, so this node may take
            // over.
            return false;
        }

        // After evacuationTimeout, 120000 ms, a command stops blocking even if its sender is still
        // alive.
        if (evac.isTimeout(evacuationTimeout)) {
            return false;
        }
        if (isFine()) {
            logFine("Not evacuating server " + target.getName()
                    + ". Is currently being evacutate by "
                    + evac.getSource().getName());
        }
        return true;
    }

    /**
     * Evacuate a server.
     *
     * @param target
     */
    private synchronized void evacuateServer(ServerInfo target) {

        // Exit if dynamic mount is disabled
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            return;
        }

        // Exit if no folder mounter is available
        if (ServerPlugin.findInstance(getController()).getFolderMounter() == null) {
            return;
        }

        // Don't evacuate if server is at least alive once
        for (int i = 0; i < 5; i++) {
            if (!requiresEvacuation(target)) {
                return;
            }
            try {
                Thread.sleep(1000); // Sleep a second
            } catch (InterruptedException e) {
                return;
            }
        }

        // Announced to connected servers before any data changes, so their isBeingEvacuated defers
        // to this node while it works.
        ClusterEvacuateServer command = new ClusterEvacuateServer(
                getSelfServerInfo(), target, 2);
        broadcastEvacuation(command);

        FolderSettingsDAO fsDao = getFolderSettingsDao();
        // Accounts and folder settings are read before any reassignment or unmount, so the loops
        // and logs below work on the target's state as it was at the start.
        Collection<Account> accounts = getAccountDAO().findByServerPage(target.getId(), 0, -1);
        Collection<FolderSettings> settingsToUpdate = fsDao.findByServer(target);

        // Compares node infos to detect whether this node is evacuating itself.
        boolean myself = getController().getMySelf().getInfo().equals(target.getNode());

        long now = System.currentTimeMillis();
        if (isInfo()) {
            logInfo("Evacuating server " + target.getName()
                    + (myself ? " (myself)" : "") + " with " + accounts.size()
                    + " accounts with " + settingsToUpdate.size()
                    + " folders");
        }

        if (myself) {
            // Mark myself as shutdown
            markShutdown();
        }

        // Remove allocations

        String myId = getDaoProvider().getServerFolder().getMaintenanceFolder().getInfo().getId();
        // The count must be read before countByServerAndName unmounts them, because it drops to 0 afterwards.
        int allocated = fsDao.countByServerAndPath(target, myId);
        fsDao.countByServerAndName(target, myId);

        // Invalidate caches
        folderCountCache.invalidateAll();
        // The folder counts of all servers and the cached fewest-folders choice are dropped
        // because the unmount changed them.
        folderChoiceCache.invalidateAll();

        int size = allocated;

        if (isInfo()) {
            logInfo(size + " were mounted at " + target + ". Now mounted nowhere");
        }

        // Allocate accounts in batches
        int index = 0; // Number of reassigned accounts
        int last = 0;  // Previous batch size

        // Counting only accounts that were actually switched, a store happens when index reaches
        // 0, 1, 2, 3, 5, 8, 13, 21 and so on, because batchSize runs 1, 1, 2, 3, 5, 8, 13. For
        // example, after the store at index 3, batchSize becomes 5, so index 4 skips and index 5
        // stores two accounts.
        int batchSize = 1;
        List<Account> leftoverAccounts = new ArrayList<>();
        for (Account account : accounts) {
            if (reassignAccount(account, true)) {
                leftoverAccounts.add(account);
                if (index++ % batchSize == 0) {
                    getAccountDAO().storeAll((Account[]) leftoverAccounts.toArray(new Account[0]));
                    // A batch of more than 1000 accounts is followed by a 610 ms pause after
                    // storing; an interrupt during that pause ends the method at this point.
                    if (leftoverAccounts.size() > 1000) {
                        try {
                            Thread.sleep(610);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    leftoverAccounts.clear();

                    // Grow batch size like a Fibonacci sequence
                    batchSize = batchSize + last;
                    last = batchSize - last;
                }
            }
        }
        // Finally update total leftovers.
        getAccountDAO().storeAll((Account[]) leftoverAccounts.toArray(new Account[0]));

        // Mount folders of accounts now hosted on this server, unless this
        // server evacuates itself.
        if (!target.equals(getSelfServerInfo())) {
            // For each of the target's accounts now assigned to this node, its folders are mounted
            // here; the loop only runs when the target is another server.
            for (Account account : accounts) {
                if (getController().getMySelf().getInfo().equals(account.getServer().getNode())) {
                    int mounted = ServerPlugin.findInstance(getController()).getFolderMounter().mountAccountFolders(account);
                    // Logged at INFO only when at least one folder was mounted, and at FINE
                    // otherwise.
                    Level level = Level.FINE;
                    if (mounted > 0) {
                        level = Level.INFO;
                    }
                    if (isLog(level)) {
                        logIt(level, "Mounted " + mounted
                                + " folders of " + account.getUsername()
                                + " now hosted on " + account.getServer().getName() + " (me)", null);
                    }
                }
            }
        }

        // Finish evacuation
        long evacuationDuration = System.currentTimeMillis() - now;
        if (isInfo()) {
            logInfo("Evacuated server " + target.getName()
                    + (myself ? " (myself)" : "") + " with " + accounts.size()
                    + " accounts with " + settingsToUpdate.size()
                    + " folders. Took " + evacuationDuration / 1000 + " seconds.");
        }
    }

    public boolean isClusterEnabled() {
        // Clustering counts as enabled when dynamic mounting is on or more than one server is
        // registered; StatsTask publishes nothing while it is disabled.
        return ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController()) || getServers().size() > 1;
    }

    public boolean isServerAlive(ServerInfo info) {
        return !isServerDead(info);
    }

    /**
     * Checks if cluster server is dead or alive. Alive = connected to either
     * multicast, TCP or the server status reports it as alive. Shutdown servers
     * are ALWAYS said to be dead.
     * <p>
     * ServerInfo.isFederatedService() are always NOT dead.
     *
     * @param info
     * @return true if the server is dead
     */
    public boolean isServerDead(ServerInfo info) {

        if (info.isFederatedService()) {
            // Federation service is ALWAYS alive.
            return false;
        }

        // Creates the Member if it is unknown, so liveness can be checked even for servers this
        // node has never met.
        Member member = info.getNode().getNode(getController(), true);
        if (member.isMySelf()) {
            // We alive
            return false;
        }
        // The last-seen time from the details store is the fallback when there is no direct
        // connection.
        Date serverLastUpdated = getServerDetailsDao().findLastSeen(info.getId());
        return isMemberDead(member, serverLastUpdated);
    }

    /**
     * Check if a server is in online and ok.
     *
     * @param member
     *             the node
     * @param serverLastUpdated
     *             the time of the last update.
     * @return true if the server is not alive or its last update is older than
     *         the timeout.
     */
    private boolean isMemberDead(Member member, Date serverLastUpdated) {

        if (serverLastUpdated != null && serverLastUpdated.getTime() == 0) {
            // It was shutdown via markShutdown()
            return true;
        }

        if (member.isMySelf()) {
            // We alive
            return false;
        }

        if (member.isConnected()) {
            // Connected to multicast/TCP
            return false;
        }

        if (ConfigurationServerEntry.HTTP_REVERSE_PROXY_CONNECTED_SERVER_IPS_ONLY.getValueBoolean(getController())) {
            // Only the connection check counts in this setup, the timeout
            // check is skipped.
            return true;
        }

        // Check fallback
        if (serverLastUpdated != null) {
            // Example: with deadTimeout at 60000, a server last seen 61000 ms ago is dead, while
            // one seen 59000 ms ago is alive.
            boolean dead = System.currentTimeMillis()
                    - serverLastUpdated.getTime() > deadTimeout;
            if (dead && isWarning()) {
                // deadWarnings limits the warning to one per member per minute; the map is only
                // written while warnings are enabled.
                Date lastWarned = deadWarnings.get(member);
                if (lastWarned == null
                        || lastWarned.before(new Date(System
                        .currentTimeMillis() - 60000L))) {
                    deadWarnings.put(member, new Date());
                    logWarning("Server dead: " + member.getNick()
                                    + ". No connection by network, storage or database.");
                }

            }
            return dead;
        }

        // Server probably dead
        return true;
    }

    /**
     * Walks the servers from lowest to highest CPU usage and returns the first one that is alive
     * and has a web URL, falling back to this server. Liveness here uses the ServerInfo's last up
     * time instead of the details store, and a null registry entry or node is skipped.
     */
    private ServerInfo findLowestLoadServer() {

        List<ServerDetails> servers = getServerDetailsDao().findAllServers();
        Collections.sort(servers, Comparator.comparingLong(ServerDetails::getCpuUsage));
        for (ServerDetails serverDetail : servers) {

            ServerInfo candidate = getServerInfoDao().findByID(serverDetail.getID());
            Member node = getController().getNodeManager().getNode(serverDetail.getID());

            if (candidate != null && node != null && !isMemberDead(node, candidate.getLastUpTime())) {
                if (StringUtils.isNotBlank(candidate.getWebUrl())) {
                    if (isFiner()) {
                        logFiner("Chosen server by lowest load: " + candidate.getName() + ": " + serverDetail.toString());
                    }
                    return candidate;
                }
            }
        }
        return getSelfServerInfo();
    }

    /**
     * Among alive servers with a web URL, returns the one with the smallest used space in bytes,
     * or this server when none qualify. The first eligible server wins ties, so the sort by free
     * bytes only orders servers that use equal space.
     */
    private ServerInfo findMostFreeSpaceServer() {

        ServerInfo result = null;

        List<ServerDetails> servers = getServerDetailsDao().findAllServers();
        Collections.sort(servers, Comparator.comparingLong(ServerDetails::getSpaceFreeBytes));
        ServerDetails choosenOne = null;
        result = getSelfServerInfo();
        for (ServerDetails serverDetail : servers) {

            ServerInfo candidate = getServerInfoDao().findByID(serverDetail.getID());
            Member node = getController().getNodeManager().getNode(serverDetail.getID());

            if (candidate != null && node != null && !isMemberDead(node, candidate.getLastUpTime())) {
                if (StringUtils.isBlank(candidate.getWebUrl())) {
                    continue;
                }
                if (choosenOne == null) {
                    choosenOne = serverDetail;
                    result = candidate;
                }

                if (serverDetail.getSpaceUsageBytes() < choosenOne.getSpaceUsageBytes()) {
                    choosenOne = serverDetail;
                    result = candidate;
                }
            }
        }
        return result;
    }

    /**
     * Alive servers ordered from most to fewest free bytes. Unlike the choosers, it keeps servers
     * without a web URL and may return an empty list.
     */
    public List<ServerInfo> listServersByFreeSpace() {
        List<ServerDetails> servers = getServerDetailsDao().findAllServers();
        Collections.sort(servers, Comparator.comparingLong(ServerDetails::getSpaceFreeBytes));
        Collections.reverse(servers);
        List<ServerInfo> result = new ArrayList<ServerInfo>(servers.size());

        for (ServerDetails serverDetail : servers) {
            ServerInfo candidate = getServerInfoDao().findByID(serverDetail.getID());
            Member node = getController().getNodeManager().getNode(serverDetail.getID());
            if (candidate != null && node != null && !isMemberDead(node, candidate.getLastUpTime())) {
                result.add(candidate);
            }
        }
        return result;
    }

    /** Returns any random alive server or self server after 10 failed attempts. */
    private ServerInfo pickRandomServer() {
        // Draws with replacement, so the same dead server can be drawn again. With an empty list,
        // servers.get(0) throws IndexOutOfBoundsException.
        List<ServerInfo> servers = getServers();
        ServerInfo selected;
        int attempts = 0;
        int index;
        do {
            index = (int) (Math.random() * servers.size());
            // The eleventh attempt returns this server before drawing, so at most 10 draws are
            // checked.
            if (++attempts > 10) {
                return getSelfServerInfo();
            }
            selected = servers.get(index);
        }
        while (isServerDead(selected));
        return selected;
    }

    /**
     * A linear scan over alive servers that keeps the strict minimum, so ties go to the earlier
     * server in getServers order; counts come from accountCountCache.
     */
    public ServerInfo findFewestAccountsServer() {

        ServerInfo choosenOne = null;
        int accounts = Integer.MAX_VALUE;
        for (ServerInfo serverInfo : getServers()) {

            // Only select alive servers.
            if (isServerDead(serverInfo)) {
                continue;
            }

            int c = getAccountCount(serverInfo);
            if (c < accounts) {
                choosenOne = serverInfo;
                accounts = c;
            }
        }
        if (choosenOne == null) {
            choosenOne = getSelfServerInfo();
        }
        if (isFine()) {
            logFine("Choosen server by fewest accounts: "
                    + choosenOne.getName());
        }
        return choosenOne;
    }

    private ServerInfo findFewestFoldersServer() {
        // The whole choice is cached under the single key true, so calls within cacheTimeout
        // return the same server without counting folders again.
        ServerInfo choosenOne = folderChoiceCache.getValidEntry(true);
        if (choosenOne != null) {
            return choosenOne;
        }

        int folders = Integer.MAX_VALUE;
        for (ServerInfo serverInfo : getServers()) {

            // Only select alive servers.
            if (isServerDead(serverInfo)) {
                continue;
            }

            int c = getFolderCount(serverInfo);
            if (c < folders) {
                choosenOne = serverInfo;
                folders = c;
            }
        }
        if (choosenOne == null) {
            choosenOne = getSelfServerInfo();
        }
        if (isFine()) {
            logFine("Choosen server by fewest folders: "
                    + choosenOne.getName());
        }

        folderChoiceCache.put(true, choosenOne);
        return choosenOne;
    }

    // Helper ****************************************************************

    private ServerServices getDaoProvider() {
        return daoProvider;
    }

    private ServerDetailsDAO getServerDetailsDao() {
        return daoProvider.getServerAudit();
    }

    private ServerInfoDAO getServerInfoDao() {
        return daoProvider.getCacheRegistry();
    }

    private AccountDAO getAccountDAO() {
        return daoProvider.getAccountCache();
    }

    private FolderSettingsDAO getFolderSettingsDao() {
        return daoProvider.getFolderSettingsDAO();
    }

    private int getAccountCount(ServerInfo info) {
        // On a miss the count is loaded from the DAO and cached, so repeated calls within
        // cacheTimeout do not query it again.
        Integer countBoxed = accountCountCache.getValidEntry(info);
        int count;
        if (countBoxed != null) {
            count = countBoxed;
        } else {
            countBoxed = getAccountDAO().countForServer(info);
            count = countBoxed;
            accountCountCache.put(info, countBoxed);
        }
        return count;
    }

    private int getFolderCount(ServerInfo info) {
        // A null server, such as an account without one in reassignAccount's log message, counts
        // as 0 folders.
        if (info == null) {
            return 0;
        }

        Integer countBoxed = folderCountCache.getValidEntry(info);
        int count;
        if (countBoxed != null) {
            count = countBoxed;
        } else {
            String myId = getDaoProvider().getServerFolder().getMaintenanceFolder().getInfo().getId();
            countBoxed = getFolderSettingsDao().countByServerAndPath(info, myId);
            count = countBoxed;
            folderCountCache.put(info, countBoxed);
        }
        return count;
    }

    public List<ServerInfo> getServers() {
        List<ServerInfo> newServers;
        // Returns the cached list instance itself, so callers share one list until it expires
        // after cacheTimeout.
        if (cachedServersTime == null || cachedServers == null
                || System.currentTimeMillis() - cachedServersTime.getTime() >= cacheTimeout) {
            newServers = getServerInfoDao().findAll();
            cachedServers = newServers;
            cachedServersTime = new Date();
        } else {
            newServers = cachedServers;
        }
        return newServers;
    }

    /**
     * @param candidate
     * @return true if the candidate is in the cluster
     */
    public boolean isClusterMember(Member candidate) {
        Reject.ifNull(candidate, "candidate");
        // Only Members flagged as servers can match, such as those marked in startServices or
        // ConnectTask.
        if (!candidate.isServer()) {
            return false;
        }
        for (ServerInfo server : getServers()) {
            if (candidate.getInfo().equals(server.getNode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the own server is the first in the list of alive
     *         servers.
     */
    public boolean isPrimaryServer() {
        // The index is -1 when this server is not alive or not listed, so in that case it is not
        // primary; the order follows getServers.
        return getSelfAliveIndex() == 0;
    }

    private int getSelfAliveIndex() {
        List<ServerInfo> aliveServers = new LinkedList<>();
        for (ServerInfo server : getServers()) {
            if (isServerAlive(server)) {
                aliveServers.add(server);
            }
        }
        int index = aliveServers.indexOf(getSelfServerInfo());
        return index;
    }

    /**
     * @return the own server.
     */
    private ServerInfo getSelfServerInfo() {
        // Looked up by this node's id in the server registry on every call.
        ServerInfo self = getDaoProvider().getCacheRegistry().findByID(getMySelf().getId());
        return self;
    }

    /**
     * Called by StatsTask to collect all system details. Collects cpu, storage
     * and memory usage for this machine.
     *
     */
    public ServerDetails collectServerDetails() {

        ServerInfo info = getSelfServerInfo();
        // Reuses the stored record when there is one, so any field not set below keeps its stored
        // value.
        ServerDetails details = getServerDetailsDao().findByID(info.getId());
        if (details == null) {
            details = new ServerDetails(info.getId(), info.getName());
        }
        details.setName(info.getName());

        // CPU

        int cpuUsage = (int) (cpuCollector.getValue() * 100.0) / Runtime.getRuntime().availableProcessors();
        // The collector value is scaled to a percentage and divided by the processor count; for
        // example, 0.8 on 4 processors gives (int) 80.0 / 4 = 20.
        details.setCpuUsageSmooth(cpuUsage);

        // Memory

        long memUsage = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long memUsageMax = Runtime.getRuntime().maxMemory();
        details.setMemoryUsageBytes(memUsage);
        // Heap in use as a percentage of the maximum heap; for example, 512 MB of 2048 MB gives
        // 25.
        int memUsageSmooth = (int) (memUsage * 100 / memUsageMax);
        details.setMemoryUsageSmooth(memUsageSmooth);

        // Storage

        details.setSpaceUsageBytes(0);
        details.setSpaceFreeBytes(0);
        try {
            StoragePath storagePath = new StoragePath(getController().getFolderRepository().getFoldersBasedirString(), null);
            // A primary path that is not connected adds nothing and only logs its state.
            if (storagePath.isConnected()) {
                details.setSpaceUsageBytes(storagePath.getUsedSpace());
                details.setSpaceFreeBytes(storagePath.getFreeSpace());
            } else {
                logWarning(storagePath + ": Primary storage path is not connected. "
                        + "Exists? " + Files.exists(storagePath.getPathObject())
                        + ", writable? " + Files.isWritable(storagePath.getPathObject())
                        + ", directory? " + Files.isDirectory(storagePath.getPathObject()));
            }

            List<StoragePath> storagePaths = getDaoProvider().getServerMaintenance().findAll();
            // Further storage paths are added on top of the primary, skipping any with the
            // primary's path so it is not counted twice.
            for (StoragePath sp : storagePaths) {
                // Skip primary
                if (sp.getPath().equals(storagePath.getPath())) {
                    continue;
                }
                details.setSpaceUsageBytes(details.getSpaceUsageBytes() + sp.getUsedSpace());
                details.setSpaceFreeBytes(details.getSpaceFreeBytes() + sp.getFreeSpace());
            }

            long max = details.getSpaceFreeBytes() + details.getSpaceUsageBytes();
            // Usage as a percentage of total space; for example, 30 GB used of 120 GB gives 25.
            // With no space at all, usage is set to 100.
            if (max != 0) {
                details.setSpaceUsageSmooth((int) (100 * details.getSpaceUsageBytes() / max));
            } else {
                details.setSpaceUsage(100);
            }

        } catch (Throwable t) {
            // Any storage error is only logged, and the details are still returned with whatever
            // had been summed so far.
            logWarning("Unable to calculate storage path usage: " + t, t);
        }

        details.touch();
        return details;
    }

    private void broadcastEvacuation(ClusterEvacuateServer evacuate) {
        for (Member node : getController().getNodeManager().getNodesAsCollection()) {
            // Sent only to nodes that are connected and flagged as servers; servers that are not
            // connected do not receive it.
            if (node.isConnected() && node.isServer()) {
                if (isFine()) {
                    logFine("Broadcasting evacuate server message to " + node.getNick() + ": " + evacuate);
                }
                node.sendMessagesAsynchron(evacuate);
            }
        }
    }

    // Inner classes *********************************************************

    // Task for connecting all servers of the cluster and evacuating dead ones.
    private class ConnectTask extends TimerTask {
        @Override
        public void run() {
            // This feature switch turns off both connecting and evacuation.
            if (Feature.CLUSTER_NODES_CONNECT.isDisabled()) {
                return;
            }

            Collection<ServerInfo> cluster = getServers();
            if (isFine()) {
                logFine("Found " + cluster.size() + " servers in cluster.");
            }

            // Repair all data folder rights.
            if (cluster.size() > 1) {
                // Folder rights are repaired on every run while more than one server is
                // registered.
                getDaoProvider().getServerFolder().repairFolderRights();
            }

            Collection<ServerInfo> servers = new HashSet<>();
            for (ServerInfo info : cluster) {
                // Duplicates are only logged and are still processed.
                if (servers.contains(info)) {
                    logWarning("Found duplicate server: " + info);
                }
                servers.add(info);
                if (info.isFederatedService()) {
                    logWarning("??? ClusterNodeConnector: Why federation service: " + info);
                    continue;
                }

                Member member = info.getNode().getNode(getController(), true);
                member.setServer(true);

                // This node and connected nodes are never evacuation candidates here.
                if (member.isMySelf() || member.isConnected()) {
                    continue;
                }

                // The node info from the registry is applied to the Member before the immediate
                // reconnect is requested.
                member.updateInfo(info.getNode(), true);
                member.markForImmediateConnect();
                // Evacuation runs on the timer thread, so this run blocks for the re-checks of up
                // to five seconds plus the whole evacuation.
                if (requiresEvacuation(info)) {
                    evacuateServer(info);
                }
            }
        }
    }

    // Gather tasks **********************************************************

    private class StatsTask extends TimerTask {
        @Override
        public void run() {
            // While clustering is disabled, no details are collected or stored.
            if (!isClusterEnabled()) {
                return;
            }
            ServerDetails details = collectServerDetails();
            getServerDetailsDao().store(details);
        }
    }

    // Listener helper tasks *************************************************

    private class EvacuationListener implements MessageListener {

        @Override
        public boolean fireInEventDispatchThread() {
            // Messages are handled outside the event dispatch thread.
            return false;
        }

        @Override
        public void handleMessage(Member source, Message message) {
            if (!(message instanceof ClusterEvacuateServer)) {
                return;
            }

            ClusterEvacuateServer command = (ClusterEvacuateServer) message;
            if (isFine()) {
                logFine("Received: " + command);
            }
            // Every received command replaces the previous one for the same target, including a
            // command relayed back by a peer.
            evacuations.put(command.getTarget(), command);
            // Relayed only while isAlive holds, with the TTL lowered first, so relaying stops once
            // the command is no longer alive.
            if (command.isAlive()) {
                command.decreaseTTL();
                broadcastEvacuation(command);
            }
        }
    }

    /**
     * Strategies to select a server.
     *
     */
    public enum SelectionStrategy {

        /** Use this server */
        EXTERNAL,
        /** Use the alive server with the lowest cpu load */
        LOWEST_LOAD,
        /** Use the alive server with the fewest accounts */
        FEWEST_ACCOUNTS,
        /** Use the alive server with the fewest managed folders */
        FEWEST_FOLDERS,
        /** Use the alive server with the lowest space usage */
        MOST_FREE_SPACE,
        /** Completely random selection */
        RANDOM,
        ;

        /**
         * The lower-case constant name; for example, MOST_FREE_SPACE gives most_free_space.
         */
        private String key = name().toLowerCase();

        public String getKey() {
            return key;
        }

        public ServerInfo selectServer(ClusterBalancer clusterBalancer) {
            // Each case returns, so the final return is reached by no constant; it yields this
            // server, as EXTERNAL does.
            switch (this) {
                case EXTERNAL:
                    return clusterBalancer.getSelfServerInfo();
                case LOWEST_LOAD:
                    return clusterBalancer.findLowestLoadServer();
                case FEWEST_ACCOUNTS:
                    return clusterBalancer.findFewestAccountsServer();
                case FEWEST_FOLDERS:
                    return clusterBalancer.findFewestFoldersServer();
                case MOST_FREE_SPACE:
                    return clusterBalancer.findMostFreeSpaceServer();
                case RANDOM:
                    return clusterBalancer.pickRandomServer();
            }
            return clusterBalancer.getSelfServerInfo();
        }
    }
}
