/*
 * Mounts and unmounts server-side folders on demand so that each folder is served by the server
 * its stored settings name, while idle folders are dropped again after a keep period. Callers go
 * through mount, mountAccountFolders or mountFromFolderList; every mount and unmount runs under a
 * per-folder lock from folderLocks, and mounts record a last-use time in lastUsed. buildSettings
 * decides from stored settings whether a folder belongs here. Listeners and the two repeating
 * tasks registered in start drive it: connecting nodes trigger account mounts, joining server
 * members trigger unmounts, and the unmount task evicts idle folders and prunes unused locks.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.event.FolderMembershipEvent;
import de.prinonor.powerfolder.event.FolderMembershipListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.event.NodeManagerListener;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.cache.ServerMaintenance;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.monitor.MonitorPlugin;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FolderMounter extends PFComponent {

    /**
     * Pin value for lastUsed: now minus Long.MAX_VALUE is negative and so always below
     * keepMountMillis, which keeps the idle check in UnmountTask from ever unmounting a pinned
     * folder until release stores a real time.
     */
    private static final Date FOREVER = new Date(Long.MAX_VALUE);

    /** Keep unused folder mount until unmount check at least for x millis */
    public long keepMountMillis;

    /**
     * Identity of this server, compared with the server stored on accounts and folder settings to
     * decide what is hosted here.
     */
    private final ServerInfo localServer;
    private final FolderSettingsDAO settingsStore;
    private final FolderInfoDAO folderInfoDao;
    private final ServerMaintenance folderGuard;
    private final ClusterBalancer serverCluster;

    /**
     * Last touch time per folder, written by touch and keepMounted and read by UnmountTask; only
     * folders present here are candidates for idle unmounting.
     */
    private final Map<FolderInfo, Date> lastUsed;
    /**
     * One lock per folder, created lazily in acquireLock and dropped by pruneLocks when no thread
     * holds it.
     */
    private final Map<FolderInfo, Lock> folderLocks;

    private FolderMembershipListener membershipListener;
    private NodeManagerListener nodeListener;
    private MessageListener folderListListener;

    private ScheduledFuture<?> mountCheckFuture;
    /**
     * Set while MountCheckTask runs so that an overlapping scheduled run returns at once.
     */
    private AtomicBoolean checkRunning = new AtomicBoolean(false);

    private volatile boolean configDirty;

    FolderMounter(Controller controller, ServerInfo serverInfo,
                  ServerServices services, ClusterBalancer serverCluster)
    {
        super(controller);
        this.localServer = serverInfo;
        this.settingsStore = services.getFolderSettingsDAO();
        this.folderInfoDao = services.getFolderInfoDAO();
        this.folderGuard = services.getServerFolder();
        this.serverCluster = serverCluster;

        this.lastUsed = Util.createConcurrentHashMap();
        this.folderLocks = Util.createConcurrentHashMap();

        this.configDirty = false;

        // The long factor makes the product a long, so a large seconds value cannot overflow int;
        // 300 seconds gives 300000 ms.
        keepMountMillis = 1000L * ConfigurationServerEntry.FOLDERS_MOUNT_KEEP_SECONDS.getValueInt(controller).intValue();
    }

    /**
     * Registers the node listener, the optional folder-list listener and the repository listener,
     * then schedules both repeating tasks; none of the callbacks fire before this is called.
     */
    void start() {
        nodeListener = new NodeConnectListener();
        getController().getNodeManager().addNodeManagerListener(nodeListener);

        if (ConfigurationServerEntry.FOLDERS_MOUNT_ON_FOLDERLIST
                    .getValueBoolean(getController()))
        {
            folderListListener = new FolderListHandler();
            getController().getNodeManager().addMessageListenerToAllNodes(FolderList.class, folderListListener);
        }

        membershipListener = new MembershipWatcher();
        // The repository listener attaches membershipListener to each created folder, so
        // membershipListener must already be assigned here.
        getController().getFolderRepository().addFolderRepositoryListener(new FolderRepositoryListener2());

        // Timed with keepMountMillis and one fifth of it; with a 300 s keep time these are 300000
        // ms and 60000 ms.
        getController().scheduleAndRepeat(
            new UnmountTask(), keepMountMillis, keepMountMillis / 5);

        mountCheckFuture = getController().scheduleAndRepeat(
            new MountCheckTask(),
            ClusterBalancer.clusterCheckPeriod,
            ClusterBalancer.clusterCheckPeriod / 3);

        ConfigurationEntry.FOLDER_CREATE_USE_EXISTING.setValue(getController(), true);
    }

    /**
     * The touch happens even when the folder is already mounted, so a repeated mount request
     * restarts the idle clock; returns true only when this call created the folder.
     */
    public boolean mount(FolderInfo folderInfo) {
        touch(folderInfo);
        if (getController().getFolderRepository().getFolder(folderInfo) != null) { // Already mounted
            return false;
        } else {
            return mountLocked(folderInfo);
        }
    }

    /**
     * Does the real work of mount under the folder lock: re-checks the repository, builds
     * settings, unmounts instead if settings say the folder does not belong here, refuses a base
     * dir already in use, then creates the folder. Returns false on interruption, on any of these
     * refusals and on a failed creation.
     */
    private boolean mountLocked(FolderInfo folderInfo) {
        Lock lock = acquireLock(folderInfo);
        if (lock == null) { // Interrupted
            return false;
        }
        try {
            // Another thread may have mounted the same folder while this one waited on the lock.
            if (getController().getFolderRepository().getFolder(folderInfo) != null) { // Check if already mounted when waited for lock
                return false;
            }

            FolderSettings folderSettings = buildSettings(folderInfo);

            if (folderSettings == null) {
                // Not to be mounted here: unmount if currently mounted
                Folder locFolder = folderInfo.getFolder(getController());
                if (locFolder != null) {
                    logInfo("Unmounting folder " + locFolder.getName() + " @ " + locFolder.getLocalBase());
                    unmount(locFolder);
                }
                return false;
            }

            Folder folder = getController().getFolderRepository().findExistingFolder(folderSettings.getLocalBaseDir(), false);
            if (folder != null) {
                // Base dir already used by a mounted folder
                if (!folder.getInfo().equals(folderInfo)) {
                    logWarning("Found duplicate " + folderInfo + ". Wanted to mount ID:" + folderInfo.getId() + ", is already mounted ID:" + folder.getId() + " at " + folder.getLocalBase());
                }
                return false;
            }

            try {
                // A folder info without a name is replaced by the stored record, if one exists,
                // before creation.
                if (StringUtils.isEmpty(folderInfo.getName())) {
                    FolderInfo filled = folderInfoDao.findById(folderInfo.getId());
                    if (filled != null) {
                        folderInfo = filled;
                    }
                }
                if (isFine()) {
                    logFine("Mounting folder " + folderInfo + " @ " + folderSettings.getLocalBaseDir());
                }

                folder = getController().getFolderRepository()
                        .createFolder(folderInfo, folderSettings);
            } catch (RuntimeException e) {
                logWarning("Unable to mount folder "
                        + folderInfo.getName() + "/" + folderInfo.getId() + ". " + e);
                return false;
            }

            return folder != null;
        } finally {
            releaseLock(lock, folderInfo);
        }
    }

    /**
     * The node is used only for the log context; the folders array is wrapped as a list and
     * mounted in parallel.
     */
    public int mountFromFolderList(FolderList folderList, Member node) {
        Reject.ifNull(folderList, "FolderList");
        List<FolderInfo> folders = Arrays.asList(folderList.folders);
        return mountFolders(folders, node.toString());
    }

    /**
     * Returns -1, not 0, when the account has a home server other than this one and is not
     * federated, so callers can tell a refused account from one with nothing to mount.
     */
    public int mountAccountFolders(Account account) {
        Reject.ifNull(account, "Account");
        if (account.getServer() != null && !localServer.equals(account.getServer()) && !account.isFederatedAccount()) {
            return -1;
        }
        return mountFolders(account.getFolders(), account.toString());
    }

    /**
     * Starts one IO task per folder and waits for all; the result counts folders that mount
     * reported as newly created and that the repository then returns. Already mounted folders are
     * not counted. An empty or null collection gives 0.
     */
    private int mountFolders(Collection<FolderInfo> folders, String context) {
        if (folders != null && !folders.isEmpty()) {

            long startTime = System.currentTimeMillis();

            // Folders are mounted in parallel
            List<Future<?>> futures = new ArrayList<>();

            // Concurrent set because the IO tasks add to it from several threads.
            Set<Folder> mounts = ConcurrentHashMap.newKeySet();
            for (FolderInfo folderInfo : folders) {
                futures.add(getController().getIOProvider().startIO(() -> {
                    try {
                        if (mount(folderInfo)) {
                            Folder f = folderInfo.getFolder(getController());
                            if (f != null) {
                                mounts.add(f);
                            }
                        }
                    } catch (Throwable e) {
                        logWarning("Mount failed for " + folderInfo + ": " + e.getMessage());
                    }
                }));
            }

            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    // On the first failed wait the method stops waiting and returns the count
                    // gathered so far, which may miss mounts that finish later.
                    logFine("Error waiting for folder mount: " + e.getMessage());
                    // return possibly already created folders
                    return mounts.size();
                }
            }

            int mounted = mounts.size();
            // Sums the known item counts of the mounted folders only for the log line.
            int items = mounts.stream().mapToInt(Folder::getKnownItemCount).sum();

            if (mounted > 0 && isInfo()) {
                logInfo(context + ": Mounted " + mounted + " folders with " + items
                        + " items, took " + (System.currentTimeMillis() - startTime) + " ms");
            }
            return mounted;
        }
        return 0;
    }

    /**
     * Keeps a folder mounted until it is released.
     */
    public void keepMounted(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        // Pins the folder with FOREVER so UnmountTask skips it by time; it is not mounted by this
        // call.
        lastUsed.put(folderInfo, FOREVER);
        if (isFine()) {
            logFine("Keep mounted: " + folderInfo);
        }
    }

    /**
     * Releases a mounted folder
     */
    public void release(FolderInfo folderInfo) {
        // Replaces a FOREVER pin with the current time, so the folder becomes eligible for idle
        // unmounting after keepMountMillis.
        touch(folderInfo);
        if (isFine()) {
            logFine("Released: " + folderInfo);
        }
    }

    /**
     * Returns the held folder lock, or null when the wait was interrupted; callers treat null as
     * "do nothing".
     */
    private Lock acquireLock(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        Lock lock;
        // Get-or-create is done under the map monitor, since a separate get and put could hand two
        // threads different locks for the same folder.
        synchronized (folderLocks) {
            lock = folderLocks.get(folderInfo);
            if (lock == null) {
                lock = new ReentrantLock();
                folderLocks.put(folderInfo, lock);
            }
        }
        try {
            // Lock is taken outside the monitor so waiting for one folder does not block lock
            // lookups for other folders.
            lock.lockInterruptibly();
            return lock;
        } catch (InterruptedException e) {
            logWarning(e.toString());
            return null;
        }
    }

    private void releaseLock(Lock lock, FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        Reject.ifNull(lock, "Lock");
        // Only logs when the map no longer maps this folder to this lock; the lock passed in is
        // unlocked in every case.
        synchronized (folderLocks) {
            Lock actualLock = folderLocks.get(folderInfo);
            if (actualLock == null || actualLock != lock) {
                logWarning("Unlock: Lock already cleaned up for " + folderInfo + ". Expected: " + lock + " Actual: " + actualLock);
            }
        }
        lock.unlock();
    }

    private void touch(FolderInfo info) {
        Reject.ifNull(info, "FolderInfo");
        lastUsed.put(info, new Date());
        if (isFiner()) {
            logFiner("Touched: " + info + " / " + info.id);
        }
    }

    /**
     * tryLock succeeds only while no other thread holds the lock; it is released at once and the
     * entry removed. Holding the map monitor keeps acquireLock from fetching the entry during this
     * check.
     */
    private void pruneLocks() {
        synchronized (folderLocks) {
            for (FolderInfo folderInfo : folderLocks.keySet()) {
                Lock lock = folderLocks.get(folderInfo);
                if ((lock != null) && lock.tryLock()) {
                    lock.unlock();
                    folderLocks.remove(folderInfo);
                }
            }
        }
    }

    /**
     * Returns null whenever the folder must not be mounted here: no stored settings, stored in the
     * federation, blocked, empty storage path, or assigned to another server that the cluster
     * reports alive. A folder assigned to a dead server is taken over.
     */
    private FolderSettings buildSettings(FolderInfo folderInfo) {
        de.prinonor.powerfolder.domain.FolderSettings settings = settingsStore.findById(folderInfo.id);
        if (settings == null) {
            return null;
        }

        if (settings.isStoredInFederation()) {
            if (isFine()) {
                logFine("Not mounting federated folder " + folderInfo.getLocalizedName()
                                + ". Hosted on " + settings.getServer());
            }
            return null;
        }
        if (settings.isBlocked()) {
            logInfo(settings.getFolder() + ": Not mounting folder, currently blocked (" + settings.getBlocks() + ").");
            return null;
        }

        String folderName = settings.getFolder().getName();
        if (StringUtils.isBlank(settings.getStoragePathAsString())) {
            if (isFine()) {
                logFine("Not mounting folder " + folderName + ". Not hosted in cluster. (Physical path empty)");
            }
            // Dropping the entry keeps UnmountTask from revisiting a folder that has no storage
            // path here.
            lastUsed.remove(folderInfo); // remove folder from unused-folders
            return null;
        }

        if (settings.getServer() != null && !settings.getServer().equals(localServer)) {
            // Folder is hosted on another server, check if server is dead
            if (serverCluster.isServerAlive(settings.getServer())) {
                // Server is ok, we should not handle this folder
                if (isFine()) {
                    logFine("Not mounting folder " + folderName + ". Is currently hosted on server " + settings.getServer().getName());
                }
                return null;
            } else {
                if (isInfo()) {
                    logInfo("Mounting folder " + folderName + " of dead server " + settings.getServer().getName());
                }
            }
        }

        // The stored path is cleaned of invalid filename characters before use as the base dir.
        Path base = PathUtils.removeInvalidFilenameChars(Paths.get(settings.getStoragePathAsString()));
        // The default profile is assigned first so it is still in place when parsing the stored
        // profile fails.
        SyncProfile syncProfile = SyncProfile.getDefault(getController());
        try {
            syncProfile = SyncProfile.getSyncProfileByFieldList(settings.getSyncProfile());
        } catch (Exception e) {
            logWarning("Unable to retrieve transfer mode for folder " + folderName + ". Using default: " + syncProfile);
        }
        // Same fallback pattern as the sync profile: the configured default archive count stays if
        // reading the stored count throws.
        int archive = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
        try {
            archive = settings.getArchiveVersions();
        } catch (Exception e) {
            logWarning("Unable to retrieve archiv settings for folder " + folderName + ". Using default: " + archive);
        }
        return new FolderSettings(base, syncProfile, null, archive, true, null, 0);
    }

    public boolean unmount(Folder folder) {
        return unmountFolder(folder, true);
    }

    /**
     * Returns false on interruption and for the maintenance folder or the monitor folder, which
     * are never removed; otherwise removes the folder from the repository and returns true.
     */
    private boolean unmountFolder(Folder folder, boolean silent) {
        Lock lock = acquireLock(folder.getInfo());
        if (lock == null) { // Interrupt
            return false;
        }
        try {
            if (folderGuard.isMaintenanceFolder(folder)) {
                return false;
            }

            MonitorPlugin monitorPlugin = MonitorPlugin.getMonitor(getController());
            // With no monitor plugin the folder is compared with null, which does not match a
            // folder here.
            if (folder == (monitorPlugin == null ? null : monitorPlugin.getMonitorFolder())) {
                return false;
            }

            // Zero members only changes the log level to info; the folder is unmounted either way.
            if (folderInfoDao.countMembers(folder.getInfo()) == 0) {
                logInfo("Unmouting folder " + folder.getName()
                        + "/" + folder.getId() + " without any account or "
                        + "group access at " + folder.getLocalBase());
            }

            getController().getFolderRepository().removeFolder(folder, false, false, true);
            if (isFine()) {
                logFine("Unmounted " + folder);
            }
            return true;
        } finally {
            releaseLock(lock, folder.getInfo());
        }
    }

    /**
     * Mounts an account's folders only for a connected node whose valid account has this server as
     * its non-federated home; accounts homed elsewhere are mounted here only through
     * buildSettings' dead-server path.
     */
    private void checkAccountMounts(Member node) {
        if (!node.isConnected()) {
            return;
        }

        Account account = ServerSecurityManager.forController(getController()).getAccountForMember(node);
        if (account == null || !account.isValid()) {
            return;
        }

        if (account.getServer() == null || account.getServer().isFederatedService()) {
            return;
        }

        if (!account.getServer().equals(localServer)) {
            // Account is not served by this server.
            // This is ok! Account is handled by other server
            // and will be mounted here if that server is dead.
            return;
        }

        int mounted = mountAccountFolders(account);
        if (mounted > 0 && isInfo()) {
            logInfo("Mounted " + mounted + " folders for " + account.getUsername()
                + " on periodic check");
        }
    }

    /**
     * Unmounts a folder when a connected remote server joins it and the stored settings assign the
     * folder to that other, non-federated server; any other case leaves it mounted.
     */
    private void unmountIfServedElsewhere(Folder folder, Member member) {
        if (folderGuard.isMaintenanceFolder(folder)) {
            return; // never unmount service folder
        }
        if (!member.isServer()) {
            return;
        }
        if (member.isMySelf()) {
            return;
        }
        if (!member.isConnected()) {
            return;
        }

        de.prinonor.powerfolder.domain.FolderSettings settings = settingsStore.findById(folder.getId());
        if (settings == null) {
            return;
        }

        if (settings.getServer() == null) {
            return;
        }
        if (settings.isStoredInFederation()) {
            return;
        }
        if (settings.getServer().equals(localServer)) {
            return;
        }

        if (isInfo()) {
            logInfo("Unmounting folder " + folder.getName()
                + " currently served by " + settings.getServer().getName());
        }
        unmount(folder);
        // Removing the entry keeps the idle pass of UnmountTask from handling this folder again.
        lastUsed.remove(folder.getInfo());
    }

    /**
     * Runs checkAccountMounts for each newly connected node off the event thread.
     */
    private class NodeConnectListener extends NodeManagerAdapter {
        @Override
        public void nodeConnected(final NodeManagerEvent e) {
            // Schedule a element check with small delay, to allow nodes to finish
            // logins.
            getController().schedule(new Runnable() {
                @Override
                public void run() {
                    checkAccountMounts(e.getNode());
                }
            }, 2000L);
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * This is received, when other servers are mounting folders.
     * Let standby server automatically follow this.
     */
    private class FolderListHandler implements MessageListener {
        @Override
        public void handleMessage(Member source, Message message) {
            // Lists from cluster members are ignored; lists from other sources are mounted here
            // too.
            if (serverCluster.isClusterMember(source)) {
                // optimize: Local server is mounting this folder, ignore
                return;
            }
            FolderList list = (FolderList) message;
            // Math.random() is in [0, 1), so the mount starts between 5000 and just under 15000 ms
            // later, spreading the load when several lists arrive together.
            getController().schedule(() -> {
                mountFromFolderList(list, source);
            }, (long) (5000 + Math.random() * 10000));
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * Attached to every mounted folder; a joining member may trigger unmountIfServedElsewhere on
     * an IO thread, while leaving members are ignored.
     */
    private class MembershipWatcher implements FolderMembershipListener {
        @Override
        public void memberJoined(FolderMembershipEvent folderMembershipEvent) {
            if (isFine()) {
                logFine("memberJoined(" + folderMembershipEvent.getFolder() + ", " +
                        folderMembershipEvent.getMember() + " server? "
                        + folderMembershipEvent.getMember().isServer()
                        + ", connected? " + folderMembershipEvent.getMember().isConnected() + ")");
            }
            getController().getIOProvider().startIO(
                    () -> unmountIfServedElsewhere(folderMembershipEvent.getFolder(), folderMembershipEvent.getMember()));
        }

        @Override
        public void memberLeft(FolderMembershipEvent folderMembershipEvent) {}

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * Keeps membershipListener attached exactly to the folders the repository creates, moves or
     * removes, touches new or moved folders to start their idle clock, and drives the cleanup
     * mounts.
     */
    private final class FolderRepositoryListener2 extends FolderRepositoryAdapter {

        /**
         * Set from cleanupStarted to cleanupFinished so that only one cleanup mounts folders at a
         * time and cleanupFinished knows whether it has anything to release.
         */
        private AtomicBoolean cleanupRunning = new AtomicBoolean(false);
        /**
         * Folders mounted for the current cleanup, released in cleanupFinished.
         */
        private Collection<FolderInfo> unmountedFolders = new LinkedList<>();

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            e.getFolder().removeMembershipListener(membershipListener);
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            e.getFolder().addMembershipListener(membershipListener);
            touch(e.getFolderInfo());
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            e.getOldFolder().removeMembershipListener(membershipListener);
            e.getFolder().addMembershipListener(membershipListener);
            touch(e.getFolderInfo());
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        // Don't do cleanup automatically on each server
        // Only do that on the server with the fewest accounts
        @Override
        public void cleanupStarted(FolderRepositoryEvent e) {
            // Only the server the cluster reports as having the fewest accounts runs this.
            if (!localServer.equals(serverCluster.findFewestAccountsServer())) {
                return;
            }

            // Set cleanup flag
            if (!cleanupRunning.compareAndSet(false, true)) {
                return;
            }

            unmountedFolders.clear();

            // Selects stored folder settings that are not mounted in the cloud.
            FolderSettingsFilterModel filter = FolderSettingsFilterModel.notMountedInCloud(-1);
            Collection<de.prinonor.powerfolder.domain.FolderSettings> unmountedList = settingsStore.findByFilter(filter);

            // Above 50000 entries no folders are mounted for cleanup.
            if (unmountedList.size() > 50000) {
                logWarning("Skipping cleanup of unmounted folders. " + unmountedList.size() + " are too many until PFS-4567 is done.");
                return;
            }

            // Each folder is mounted and pinned with FOREVER so the unmount task keeps it during
            // cleanup; cleanupFinished turns the pin into a normal last-use time.
            for (de.prinonor.powerfolder.domain.FolderSettings unmountedSettings : unmountedList) {
                unmountedFolders.add(unmountedSettings.getFolder());
                mount(unmountedSettings.getFolder());
                keepMounted(unmountedSettings.getFolder());
            }
        }

        @Override
        public void cleanupFinished(FolderRepositoryEvent e) {
            if (!cleanupRunning.get()) {
                return;
            }

            // release stamps the current time, so these folders are unmounted by UnmountTask
            // keepMountMillis later unless used again.
            for (FolderInfo folderInfo : unmountedFolders) {
                release(folderInfo);
            }
            cleanupRunning.set(false);
            unmountedFolders.clear();
        }
    }

    /**
     * Three passes: unmount idle folders from lastUsed, unmount folders another server serves,
     * then prune unused locks and save the config if marked dirty.
     */
    private class UnmountTask implements Runnable {

        @Override
        public void run() {

            // Unmount "unused" folders
            for (Map.Entry<FolderInfo, Date> entry : lastUsed.entrySet()) {
                FolderInfo foInfo = entry.getKey();
                Folder folder = getController().getFolderRepository().getFolder(foInfo);
                // Entries for folders not currently mounted are skipped but kept.
                if (folder == null) {
                    continue;
                }
                if (folderGuard.isMaintenanceFolder(folder)) {
                    continue;
                }

                // A folder with any connected member counts as in use regardless of its timestamp.
                if (folder.getConnectedMembersCount() != 0) { // Skip if members are connected
                    continue;
                }

                // Example with keepMountMillis 300000: a folder touched 200 s ago is kept, one
                // touched 301 s ago is unmounted; a FOREVER entry gives a negative difference and
                // is always kept.
                if (System.currentTimeMillis() - entry.getValue().getTime() < keepMountMillis) {
                    continue;
                }

                if (isFine()) {
                    logFine("Unmounting folder " + folder.getName()
                            + " has not been used for more than "
                            + keepMountMillis / 1000L + " seconds.");
                }

                try {
                    unmount(folder);
                } catch (RuntimeException e) {
                    logWarning(folder + ": While unmounting after not being used: " + e);
                } finally {
                    // The entry is removed even if unmount threw or refused, so a failing folder
                    // is not retried on each run through this pass.
                    lastUsed.remove(foInfo);
                }
            }

            // Unmount folders served by other servers
            for (Folder folder : getController().getFolderRepository().getFolders()) {
                for (Member member : folder.getMembersAsCollection()) {
                    unmountIfServedElsewhere(folder, member);
                }
            }

            pruneLocks();
            if (configDirty) {
                getController().saveConfig();
                configDirty = false;
            }
        }
    }

    /**
     * Runs checkAccountMounts for every known node; an exception stops the remaining nodes of this
     * run and is logged at fine level only.
     */
    private class MountCheckTask implements Runnable {
        @Override
        public void run() {
            // Prevent concurrent runs
            if (!checkRunning.compareAndSet(false, true)) {
                return;
            }
            try {
                for (Member node : getController().getNodeManager().getNodesAsCollection()) {
                    checkAccountMounts(node);
                }
            } catch (Exception e) {
                logFine("Unable to check folder mounts for connected clients." + e, e);
            } finally {
                checkRunning.set(false);
            }
        }
    }
}
