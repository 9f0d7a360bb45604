/*
 * Decides which folders this server keeps mounted in its folder repository. It mounts them on
 * demand from client folder lists, account connections, periodic account checks and repository
 * cleanups, and unmounts them once idle or once another live server hosts them. Every mount or
 * unmount runs under a per-folder lock kept in folderLocks, and every mount attempt records a
 * touch time in touchTimes, which UnusedFolderCleaner compares against mountKeepMillis to find
 * idle folders. Folder settings come from settingsStore and the liveness of other servers from
 * clusterService. start must run first; it registers the listeners and the two repeating tasks
 * that drive the rest.
 */
package de.prinonor.powerfolder.server.mount;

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
import de.prinonor.powerfolder.server.accounts.AccountService2;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.folderstats.FolderActivity;
import de.prinonor.powerfolder.server.folderstats.FolderSettingsQueries;
import de.prinonor.powerfolder.server.cloud.CloudFolderRegistry;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FolderMountManager extends PFComponent {

    /**
     * Sentinel touch time for pinned folders: now minus Long.MAX_VALUE is negative, so the idle
     * check in UnusedFolderCleaner never reaches mountKeepMillis until touch or release replaces
     * the entry.
     */
    private static final Date KEEP_MOUNTED_FOREVER =
        new Date(Long.MAX_VALUE);

    /**
     * Idle time in milliseconds after which an unused folder may be unmounted. It also sets the
     * timing of the UnusedFolderCleaner task in start.
     */
    public long mountKeepMillis;
    private final ServerInfo server;
    private final FolderSettingsQueries settingsStore;
    private final FolderInfoDAO folderInfoDao;
    private final FolderActivity folderActivity;
    private final ClusterService2 clusterService;
    /**
     * Last use time per folder, or KEEP_MOUNTED_FOREVER while pinned. Entries are dropped when the
     * cleaner unmounts a folder, when a folder turns out to be served elsewhere, or when its
     * settings have no storage path.
     */
    private final Map<FolderInfo, Date> touchTimes;
    /**
     * One lock per folder that is being or was recently mounted or unmounted. Lookup, creation and
     * removal all synchronize on this map, so concurrent callers for the same folder share one
     * lock instance.
     */
    private final Map<FolderInfo, Lock> folderLocks;
    private FolderMembershipListener membershipListener;
    private NodeManagerListener nodeListener;
    private MessageListener folderListListener;
    private ScheduledFuture<?> periodicCheckTask;
    /**
     * Stops a new PeriodicMountCheck run from starting while the previous one is still iterating
     * nodes.
     */
    private AtomicBoolean periodicCheckRunning = new AtomicBoolean(false);
    /**
     * When set, the next UnusedFolderCleaner run saves the controller configuration and clears the
     * flag.
     */
    private volatile boolean configDirty;

    FolderMountManager(Controller controller, ServerInfo server,
                       ControllerServices services,
                       ClusterService2 clusterService) {
        super(controller);
        this.server = server;
        this.settingsStore = services.getSettingsQueries();
        this.folderInfoDao = services.getFolderInfoDao();
        this.folderActivity = services.getFolderActivity();
        this.clusterService = clusterService;
        this.touchTimes = Util.createConcurrentHashMap();
        this.folderLocks = Util.createConcurrentHashMap();
        this.configDirty = false;
        // Configured seconds are converted to milliseconds, e.g. 600 seconds gives 600000.
        this.mountKeepMillis = 1000L * ConfigurationServerEntry.FOLDERS_MOUNT_KEEP_SECONDS.getValueInt(controller);
    }

    /**
     * Wires this manager into the controller: node connect checks, optional FolderList handling,
     * folder repository events and the two repeating tasks.
     */
    void start() {

        this.nodeListener = new NodeConnectListener();
        getController().getNodeManager().addNodeManagerListener(nodeListener);

        // Folder lists from nodes only trigger mounting when this server option is enabled;
        // otherwise folders are mounted through accounts and cleanups only.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_ON_FOLDERLIST.getValueBoolean(
            getController())) {
            folderListListener = new FolderListListener();
            getController().getNodeManager().addMessageListenerToAllNodes(
                FolderList.class, folderListListener);
        }

        // Created before the repository handler is registered, because folderCreated and
        // folderMoved attach this listener to every new or moved folder.
        membershipListener = new FolderMembershipHandler();
        getController().getFolderRepository().addFolderRepositoryListener(
            new FolderRepositoryHandler());

        getController().scheduleAndRepeat(new UnusedFolderCleaner(),
            mountKeepMillis, mountKeepMillis / 5);

        // The handle of the periodic account check is kept in periodicCheckTask.
        periodicCheckTask =
                getController().scheduleAndRepeat(new PeriodicMountCheck(),
                    ClusterService2.CHECK_PERIOD_MILLIS,
                    ClusterService2.CHECK_PERIOD_MILLIS / 3);

        ConfigurationEntry.FOLDER_CREATE_USE_EXISTING.setValue(
            getController(), true);
    }

    /**
     * Mounts the folder represented by that folderInfo
     *
     * @param foInfo
     * @return true if the folder was mounted by this call. returns false if
     *         the folder was already mounted or could not be mounted
     */
    public boolean mountFolder(FolderInfo foInfo) {
        // The touch happens before the mounted check, so asking for an already mounted folder
        // still restarts its idle timer.
        touch(foInfo);
        if (getController().getFolderRepository().getFolder(foInfo) != null) {
            // Folder is already mounted
            return false;
        }

        // The unlocked check above is only a fast path; mountFolderLocked repeats it while holding
        // the folder lock.
        return mountFolderLocked(foInfo);
    }

    /**
     * Returns true only when createFolder returned a folder. Every path that finds the folder
     * unwanted, already present or failing returns false, and the folder lock is released in
     * finally on all of them.
     */
    private boolean mountFolderLocked(FolderInfo foInfo) {
        // Lock
        Lock lock = acquireFolderLock(foInfo);
        // A null lock means the thread was interrupted while waiting; the mount is reported as not
        // done.
        if (lock == null) {
            return false;
        }

        try {
            // Check again
            if (getController().getFolderRepository().getFolder(foInfo)
                != null)
            {
                // Folder is already mounted
                return false;
            }

            FolderSettings folderSetting = buildFolderSettings(foInfo);
            // Null settings mean the folder must not live on this server. Calling unmount here
            // takes the same folder lock again, which works because the lock is a ReentrantLock
            // already held by this thread.
            if (folderSetting == null) {
                Folder folder = foInfo.getFolder(getController());
                if (folder != null) {
                    logInfo("Unmounting folder " + folder.getName() + " @ "
                        + folder.getLocalBase());
                    unmount(folder);
                }
                return false;
            }

            // Check for possible duplicate.
            Folder duplicate = getController().getFolderRepository()
                .findExistingFolder(folderSetting.getLocalBaseDir(), false);
            // Another folder at the same local base directory blocks the mount. Only a different
            // folder ID is logged as a warning, but both cases return false and leave the existing
            // folder alone.
            if (duplicate != null) {
                if (!duplicate.getInfo().equals(foInfo)) {
                    logWarning("Found duplicate " + foInfo
                        + ". Wanted to mount ID:" + foInfo.getId()
                        + ", is already mounted ID:" + duplicate.getId()
                        + " at " + duplicate.getLocalBase());
                }
                // Already mounted. Do not touch
                return false;
            }

            FolderInfo folderInfoToMount = foInfo;
            try {
                // A folder info without a name is replaced by the full record from the DAO when
                // one exists for its ID; otherwise the nameless info is used as is.
                if (StringUtils.isEmpty(foInfo.getName())) {
                    // Fallback: look up the full folder info by id
                    FolderInfo hypothetical =
                        folderInfoDao.findById(foInfo.getId());
                    if (hypothetical != null) {
                        folderInfoToMount = hypothetical;
                    }
                }
                if (isFine()) {
                    logFine("Mounting folder " + folderInfoToMount + " @ "
                        + folderSetting.getLocalBaseDir());
                }
                return getController().getFolderRepository()
                    .createFolder(folderInfoToMount, folderSetting) != null;
            } catch (RuntimeException e) {
                logWarning("Unable to mount folder " + folderInfoToMount.getName() + "/"
                    + folderInfoToMount.getId() + ". " + e);
                return false;
            }
        } finally {
            releaseFolderLock(lock, foInfo);
        }
    }

    /**
     * @param fList
     * @return the number of mounted folders
     */
    public int mountFoldersFromList(FolderList fList, Member node) {
        // A null list throws through Reject. The node is used only for the log line, and item
        // counts are summed only for folders this call newly mounted.
        Reject.ifNull(fList, "FolderList");
        if (fList.folders.length == 0) {
            return 0;
        }
        long start = System.currentTimeMillis();
        int mounted = 0;
        int localCount = 0;
        for (FolderInfo foInfo : fList.folders) {
            if (mountFolder(foInfo)) {
                mounted++;
                Folder folder = foInfo.getFolder(getController());
                if (folder != null) {
                    localCount += folder.getKnownItemCount();
                }
            }
        }

        if (mounted > 0 && isInfo()) {
            long took = System.currentTimeMillis() - start;
            logInfo(node + ": Mounted " + mounted
                + " folders with " + localCount + " items of this node, took " + took + "ms");
        }

        return mounted;
    }

    public int mountAccountFolders(Account acc) {
        Reject.ifNull(acc, "Account");
        // An account with no server is treated as ours. One bound to another server is skipped
        // with -1 unless it is federated, e.g. server B on server A returns -1 while a federated
        // account on B is still mounted here.
        if (acc.getServer() != null && !server.equals(acc.getServer())
            && !acc.isFederatedAccount())
        {
            // Not my account
            return -1;
        }

        long start = System.currentTimeMillis();
        int mounted = 0;
        int itemCount = 0;
        for (FolderInfo foInfo : acc.getFolders()) {
            if (mountFolder(foInfo)) {
                mounted++;
                Folder folder = foInfo.getFolder(getController());
                if (folder != null) {
                    itemCount += folder.getKnownItemCount();
                }
            }
        }

        if (mounted > 0 && isInfo()) {
            long took = System.currentTimeMillis() - start;
            logInfo(acc + ": Mounted " + mounted + " folders with " + itemCount
                + " items took " + took + "ms");
        }

        return mounted;
    }

    /**
     * Pins a folder so the idle cleaner keeps it mounted until release is called for it.
     */
    public void keepMounted(FolderInfo folder) {
        Reject.ifNull(folder, "FolderInfo");
        touchTimes.put(folder, KEEP_MOUNTED_FOREVER);
        if (isFine()) {
            logFine("Keep mounted: " + folder);
        }
    }

    /**
     * Replaces the pin or an older touch time with now, so the idle timeout counts from this
     * release.
     */
    public void release(FolderInfo folder) {
        touch(folder);
        if (isFine()) {
            logFine("Released: " + folder);
        }
    }

    private Lock acquireFolderLock(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");
        Lock lock;
        // Get-or-create happens inside the map monitor, so two threads asking for the same folder
        // always receive the same lock object.
        synchronized (folderLocks) {
            lock = folderLocks.get(foInfo);
            if (lock == null) {
                lock = new ReentrantLock();
                folderLocks.put(foInfo, lock);
            }
        }

        try {
            // Blocks until the lock is free; on interrupt the failure is logged and null is
            // returned, which callers treat as an unsuccessful operation.
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            logWarning(e.toString());
            return null;
        }

        return lock;
    }

    private void releaseFolderLock(Lock lock, FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");
        Reject.ifNull(lock, "Lock");
        synchronized (folderLocks) {
            Lock lock2 = folderLocks.get(foInfo);
            // A missing or different map entry is only logged; the lock the caller holds is still
            // unlocked below, so its hold count stays balanced.
            if (lock2 == null || lock2 != lock) {
                logWarning("Unlock: Lock already cleaned up for "
                    + foInfo + ". Expected: " + lock + " Actual: " + lock2);
            }
        }
        lock.unlock();
    }

    /**
     * Records now as the last use of the folder, overwriting any earlier time or a
     * KEEP_MOUNTED_FOREVER pin.
     */
    private void touch(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");
        touchTimes.put(foInfo, new Date());
        if (isFiner()) {
            logFiner("Touched: " + foInfo + " / " + foInfo.id);
        }
    }

    /**
     * Drops locks that no thread holds. A successful tryLock shows the lock is free, since this
     * runs from the cleaner task outside any folder lock; held locks stay in the map.
     */
    private void cleanupLocks() {
        synchronized (folderLocks) {
            for (Iterator<FolderInfo> it = folderLocks.keySet().iterator(); it
                .hasNext();) {
                FolderInfo foInfo = it.next();
                Lock lock = folderLocks.get(foInfo);
                if (lock != null && lock.tryLock()) {
                    // If we where able to successfully lock, we are not in use.
                    // at the moment. -> Cleanup lock
                    lock.unlock();
                    folderLocks.remove(foInfo);
                }
            }
        }
    }

    /**
     * Translates stored folder settings into the settings used for mounting, or returns null when
     * the folder must not be mounted here: settings are unknown, stored in the federation,
     * blocked, without a storage path, or assigned to another server that clusterService reports
     * alive.
     */
    private FolderSettings buildFolderSettings(FolderInfo info) {
        de.prinonor.powerfolder.domain.FolderSettings fSettings = settingsStore
            .findByFolderId(info.id);
        if (fSettings == null) {
            // Settings not known
            return null;
        }

        if (fSettings.isStoredInFederation()) {
            // Not our folder
            if (isFine()) {
                logFine("Not mounting federated folder " + info.getLocalizedName()
                        + ". Hosted on " + fSettings.getServer());
            }
            return null;
        }

        if (fSettings.isBlocked()) {
            // Folder is blocked
            logInfo(fSettings.getFolder()
                    + ": Not mounting folder, currently blocked ("
                    + fSettings.getBlocks() + ").");
            return null;
        }

        String name = fSettings.getFolder().getName();

        if (StringUtils.isBlank(fSettings.getStoragePathAsString())) {
            if (isFine()) {
                logFine("Not mounting folder " + name
                        + ". Not hosted in cluster. (Physical path empty)");
            }
            // Forget the touch time
            touchTimes.remove(info);
            return null;
        }

        if (fSettings.getServer() != null
                && !fSettings.getServer().equals(server)) {
            // Folders of a server that is no longer alive are taken over by mounting them here;
            // those of a live server are left to it.
            if (clusterService.isServerAlive(fSettings.getServer())) {
                // Not on my server
                if (isFine()) {
                    logFine("Not mounting folder " + name
                            + ". Is currently hosted on server "
                            + fSettings.getServer().getName());
                }
                return null;
            }
            // Server is dead, try to mount it here
            if (isInfo()) {
                logInfo("Mounting folder " + name
                        + " of dead server " + fSettings.getServer().getName());
            }
        }

        Path localBaseDir = Paths.get(fSettings.getStoragePathAsString());
        // The storage path is cleaned of characters that are invalid in file names before it
        // becomes the local base directory.
        localBaseDir = PathUtils.removeInvalidFilenameChars(localBaseDir);

        // The default profile is assigned first so it stays in effect if parsing the stored field
        // list throws.
        SyncProfile syncProfile = SyncProfile.getDefault(getController());
        try {
            syncProfile = SyncProfile.getSyncProfileByFieldList(fSettings
                    .getSyncProfile());
        } catch (Exception e) {
            logWarning("Unable to retrieve transfer mode for folder " + name
                    + ". Using default: " + syncProfile);
        }

        // Same pattern as the sync profile: the configured default survives if reading the stored
        // archive version count throws.
        int archiveVersions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS
                .getValueInt(getController());
        try {
            archiveVersions = fSettings.getArchiveVersions();
        } catch (Exception e) {
            logWarning("Unable to retrieve archiv settings for folder " + name
                    + ". Using default: " + archiveVersions);
        }

        FolderSettings folderSetting = new FolderSettings(localBaseDir,
                syncProfile, null, archiveVersions,
                true, null, 0);
        return folderSetting;
    }

    /**
     * Unmounts only if no activity is recorded, the folder is not the cloud root folder and the
     * lock can be taken; returns whether the folder was removed.
     */
    public boolean unmount(Folder folder) {
        return unmountFolder(folder, true);
    }

    private boolean unmountFolder(Folder folder, boolean removeData) {
        // Lock
        Lock lock = acquireFolderLock(folder.getInfo());
        if (lock == null) {
            // Unable to lock folder
            return false;
        }
        try {
            // Only unmount if not used
            if (folderActivity.isInUse(folder)) {
                // Folder is used do not remove
                return false;
            }
            CloudFolderRegistry rootFolderObserver = CloudFolderRegistry.getInstance(getController());
            // Without a cloud folder registry there is no root folder, so the identity comparison
            // below cannot match.
            Folder rootFolder = rootFolderObserver != null ? rootFolderObserver.getRootFolder() : null;
            //noinspection ObjectEquality
            if (folder == rootFolder) {
                // Do not remove root folder
                return false;
            }
            // A folder without members is still unmounted; the count only adds a log line.
            if (folderInfoDao.countMembers(folder.getInfo()) == 0) {
                logInfo("Unmouting folder " + folder.getName() + "/"
                    + folder.getId() + " without any account or"
                    + " group access at " + folder.getLocalBase());
            }

            getController().getFolderRepository().removeFolder(
                folder, false, false, true);

            if (isFine()) {
                logFine("Unmounted " + folder);
            }
            return true;
        } finally {
            releaseFolderLock(lock, folder.getInfo());
        }
    }

    /**
     * Mounts the account folders of a connected node whose valid account is bound to exactly this
     * server and not to a federated service; unlike mountAccountFolders, an account without a
     * server is skipped here.
     */
    private void checkAccountMounts(Member node) {
        if (!node.isConnected()) {
            return;
        }

        Account acc = AccountService2.getInstance(getController())
            .getAccountOf(node);
        if (acc == null || !acc.isValid()) {
            return;
        }

        if (acc.getServer() != null && !acc.getServer().isFederatedService()
                && acc.getServer().equals(server)) {
            int count = mountAccountFolders(acc);
            if (count > 0 && isInfo()) {
                logInfo("Mounted " + count + " folders for "
                    + acc.getUsername() + " on periodic check");
            }
        }
    }

    /**
     * Unmounts a folder when a connected other server appears as its member and the stored
     * settings assign the folder to that different server. Any earlier guard returning leaves the
     * folder mounted.
     */
    private void unmountIfServedElsewhere(Folder folder, Member member) {
        if (folderActivity.isInUse(folder)) {
            // Still in use -> do not remove
            return;
        }
        if (!member.isServer()) {
            // Don't care for clients
            return;
        }
        if (member.isMySelf()) {
            // That's us -> ignore
            return;
        }
        if (!member.isConnected()) {
            // Not connected -> ignore
            return;
        }
        de.prinonor.powerfolder.domain.FolderSettings fSettings = settingsStore
            .findByFolderId(folder.getId());
        if (fSettings == null || fSettings.getServer() == null) {
            // Not served by any -> ignore
            return;
        }
        if (fSettings.isStoredInFederation()) {
            // Not our folder
            return;
        }

        // Only folders explicitly assigned to another server reach the unmount; a null server was
        // already filtered out above.
        if (fSettings.getServer().equals(server)) {
            // This folder is served by us -> ignore
            return;
        }

        if (isInfo()) {
            logInfo("Unmounting folder " + folder.getName() + " currently served by "
                + fSettings.getServer().getName());
        }
        unmount(folder);
        // The touch time is dropped even if unmount refused, so the folder is only tracked again
        // after the next touch.
        touchTimes.remove(folder.getInfo());
    }

    private class NodeConnectListener extends NodeManagerAdapter {
        @Override
        public void nodeConnected(final NodeManagerEvent e) {
            // The account check runs as a scheduled task 2000 ms after the connect event, off the
            // event dispatch thread.
            getController().schedule(new Runnable() {
                public void run() {
                    checkAccountMounts(e.getNode());
                }
            }, 2000);
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    private class FolderListListener implements MessageListener {
        @Override
        public void handleMessage(Member node, Message msg) {
            // Members that the cluster service says to ignore never trigger mounting.
            if (clusterService.shouldIgnoreMember(node)) {
                return;
            }
            final FolderList fList = (FolderList) msg;
            // Execute in task to unblock event dispatching thread
            // after a random delay
            long afterMs = (long) (5000 + Math.random() * 10000);
            getController().schedule(() -> {
                mountFoldersFromList(fList, node);
            }, afterMs);
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    private class FolderMembershipHandler implements FolderMembershipListener {

        public void memberJoined(FolderMembershipEvent folderEvent) {
            if (isFine()) {
                logFine("memberJoined("
                    + folderEvent.getFolder() + ", "
                    + folderEvent.getMember()
                    + " server? " + folderEvent.getMember().isServer()
                    + ", connected? " + folderEvent.getMember().isConnected()
                    + ")");
            }
            // The check can unmount, so it runs through the IO provider instead of inside the
            // membership event callback.
            getController().getIOProvider().startIO(() -> {
                unmountIfServedElsewhere(
                    folderEvent.getFolder(), folderEvent.getMember());
            });
        }

        public void memberLeft(FolderMembershipEvent folderEvent) {
            // Nothing to do
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    private final class FolderRepositoryHandler extends
        FolderRepositoryAdapter
    {
        /**
         * cleanupRunning marks one cleanup cycle in progress; cleanedFolders lists the folders
         * pinned during that cycle so cleanupFinished can release them.
         */
        private AtomicBoolean cleanupRunning = new AtomicBoolean(false);
        private Collection<FolderInfo> cleanedFolders = new LinkedList<FolderInfo>();

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            e.getFolder().removeMembershipListener(membershipListener);
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            // Each new folder gets the membership listener and a touch, so its idle timer starts
            // at creation.
            e.getFolder().addMembershipListener(membershipListener);
            touch(e.getFolderInfo());
        }

        @Override
        public void folderMoved(FolderRepositoryEvent folderRepositoryEvent) {
            // The membership listener moves from the old folder object to the new one, and the
            // move counts as a use.
            folderRepositoryEvent.getOldFolder().removeMembershipListener(membershipListener);
            folderRepositoryEvent.getFolder().addMembershipListener(membershipListener);
            touch(folderRepositoryEvent.getFolderInfo());
        }

        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void cleanupStarted(FolderRepositoryEvent event) {
            // Only the server that clusterService names as cluster server mounts folders for a
            // cleanup; all others ignore the event.
            if (!server.equals(clusterService.getClusterServer())) {
                // I I'm not the cluster server I am NOT responsible to remove
                // left-over folders
                return;
            }
            if (!cleanupRunning.compareAndSet(false, true)) {
                return;
            }

            // Each folder matched by the filter is mounted and then pinned. keepMounted must
            // follow mountFolder, because mountFolder touches the folder and would otherwise
            // overwrite the pin.
            cleanedFolders.clear();
            // Find already unmounted folders
            FolderSettingsFilterModel filter = FolderSettingsFilterModel
                    .notMountedInCloud(-1);

            for (de.prinonor.powerfolder.domain.FolderSettings toUnmount : settingsStore
                .findSettings(filter)) {
                cleanedFolders.add(toUnmount.getFolder());
                mountFolder(toUnmount.getFolder());
                keepMounted(toUnmount.getFolder());
            }
        }

        @Override
        public void cleanupFinished(FolderRepositoryEvent event) {
            // Ignored when no cleanup was started here, e.g. on a server that is not the cluster
            // server.
            if (!cleanupRunning.get()) {
                return;
            }
            // Releasing restarts each pinned folder's idle timer from now, so these folders become
            // unmount candidates after mountKeepMillis.
            for (FolderInfo folderInfo : cleanedFolders) {
                release(folderInfo);
            }
            cleanupRunning.set(false);
            cleanedFolders.clear();
        }

    }

    /*
     * Folders are unmounted when they are no longer used -> not touched
     */
    private class UnusedFolderCleaner implements Runnable {
        public void run() {

            // A tracked folder is unmounted only if it is mounted, has no recorded activity, has
            // no connected members and was last touched at least mountKeepMillis ago.
            for (Map.Entry<FolderInfo, Date> en: touchTimes.entrySet()) {
                FolderInfo fInfo = en.getKey();
                Folder folder = getController().getFolderRepository()
                    .getFolder(fInfo);
                if (folder == null) {
                    continue;
                }

                if (folderActivity.isInUse(folder)) {
                    // Keep for now
                    continue;
                }

                if (folder.getConnectedMembersCount() != 0) {
                    // Do not unmount folders still in use in other places
                    continue;
                }

                // Example: with mountKeepMillis 600000, a folder touched 700000 ms ago passes this
                // check and is unmounted, one touched 500000 ms ago is kept.
                if (System.currentTimeMillis() - en.getValue().getTime() < mountKeepMillis) {
                    // Keep some time mounted
                    continue;
                }

                if (isFine()) {
                    logFine("Unmounting folder " + folder.getName() + " has not been used for more than "
                            + mountKeepMillis / 1000 + " seconds.");
                }
                // The touch time is removed in finally, so after a failed or refused unmount the
                // folder is not retried until it is touched again.
                try {
                    unmount(folder);
                } catch (RuntimeException e) {
                    logWarning(folder + ": While unmounting after not being used: " + e);
                } finally {
                    // Cleanup
                    touchTimes.remove(fInfo);
                }
            }

            // Remove from all folders where served by other
            Collection<Folder> folders = getController().getFolderRepository()
                .getFolders();
            // Second pass: every mounted folder is checked against each of its members, unmounting
            // those another live server serves.
            for (Folder folder : folders) {
                for (Member member : folder.getMembersAsCollection()) {
                    // Remove if everything is allright
                    unmountIfServedElsewhere(folder, member);
                }
            }

            // Runs after the unmount passes, so locks taken by those unmounts are already released
            // and can be dropped.
            cleanupLocks();

            if (configDirty) {
                getController().saveConfig();
                configDirty = false;
            }
        }
    }

    private class PeriodicMountCheck implements Runnable {
        public void run() {
            // If a previous run is still active this run is skipped; the flag is cleared in
            // finally, even when a node check throws.
            if (!periodicCheckRunning.compareAndSet(false, true)) {
                return;
            }
            try {
                for (Member node : getController().getNodeManager()
                    .getNodesAsCollection())
                {
                    checkAccountMounts(node);
                }
            } catch (Exception e) {
                // Failures are logged at fine level only and do not stop later scheduled runs.
                logFine("Unable to check folder mounts for connected clients."
                    + e, e);
            } finally {
                periodicCheckRunning.set(false);
            }
        }
    }
}
