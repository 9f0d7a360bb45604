/*
 * Keeps each folder's FolderSettings row in the database in step with the folders mounted here:
 * server assignment, base path, sync profile, archive versions, storage statistics and
 * organization ID. start() registers a repository listener, then a scheduled task refreshes every
 * folder's row, falling back to parallel per-folder transactions, before setting ready and
 * attaching a folder listener to each folder. Folder events go through the two inner listeners:
 * config changes rewrite the row, a purge forces a recalculation, and scan or file events are
 * queued per folder and applied in batches by an IO runnable as usage deltas. Database writes run
 * in a session under a per-folder-id lock from a static map shared with
 * AccountOrganizationUpdater, and owners of changed folders are collected for a periodic
 * SecurityService notification.
 */
package de.prinonor.powerfolder.server.folderstats;

import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.ScanResult;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderReadPermission;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.accounts.AccountListener;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.Waiter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

/**
 * Stores various statistics and information related to folders into the
 * database.
 */
public class FolderStatisticsUpdater extends PFComponent {
    /**
     * Ten seconds. Archive size lookups slower than this log a warning. Half of it (5 s) is the
     * polling pause in processQueuedChanges, and it is also passed to the periodic notification
     * task.
     */
    private static final long SLOW_RETRIEVAL_MILLIS = 10 * 1000;
    /**
     * One minute. Passed to the periodic notification task, and it bounds how long one
     * processQueuedChanges runnable keeps polling.
     */
    private static final long UPDATE_PERIOD_MILLIS = 1 * 60 * 1000;
    private final ServerPlugin server;
    private FolderRepositoryListener repositoryListener;
    private FolderListener folderListener;
    /**
     * Static, so every instance and AccountOrganizationUpdater share the same locks per folder id.
     * Access goes only through lockFor and releaseLock, which synchronize on the map itself.
     */
    private static final Map<String, ReentrantLock> folderLocks = new WeakHashMap<>();
    /**
     * Owners whose folder usage changed. markAccountForNotification fills it from IO threads, and
     * notifyAccountChanges drains it on the scheduler.
     */
    private final Set<Account> accountsToNotify;
    private final AccountDAO ownership;
    private SecurityService securityService;
    /**
     * Set to true by the task scheduled in start(), right after updateAllFolderSettings returns.
     */
    private boolean ready;
    /**
     * Per-folder buffer of changed FileInfos that wait for that folder's IO runnable. Reads,
     * removals and appends all happen under synchronized(pendingFileChanges).
     */
    private Map<Folder, Collection<FileInfo>> pendingFileChanges = Util
        .createConcurrentHashMap();
    /**
     * Holds one entry per folder whose processQueuedChanges runnable is running. A present key
     * tells queueFileChanges not to start another runnable.
     */
    private Map<Folder, Runnable> pendingRunnables = Util
        .createConcurrentHashMap();

    /**
     * Fails construction through Reject.ifNull when no ServerPlugin is found for the controller.
     * The account notification task is registered here, so it runs even before start().
     */
    public FolderStatisticsUpdater(Controller controller) {
        super(controller);
        server = ServerPlugin.findInstance(controller);
        Reject.ifNull(server, "Server");

        // Wrapped as a synchronized set because adds come from IO threads while the scheduler
        // copies and clears it. The set's own monitor is the lock used in both places.
        accountsToNotify = Collections.synchronizedSet(new HashSet<>());
        ownership = server.getDatabase().getAccountDAO();

        getController().scheduleAndRepeat(this::notifyAccountChanges,
            UPDATE_PERIOD_MILLIS, SLOW_RETRIEVAL_MILLIS);
    }

    /**
     * Assign the folder to the server.
     */
    public void assignServer(@NotNull FolderInfo folderInfo, @NotNull ServerInfo serverInfo) {
        // Loads the row by folder id. When none exists, default settings are created and the
        // FolderInfo is stored first; then the server is set and the settings are stored.
        FolderSettings settings = getSettingsDao()
            .findById(folderInfo.getId());
        if (settings == null) {
            settings = FolderSettings.createDefaultSettings(folderInfo, getController());
            server.getDatabase().getFolderInfoDAO().store(folderInfo);
        }
        settings.setServer(serverInfo);
        getSettingsDao().store(settings);
    }

    /**
     * On the first runs securityService is null, so the method only tries to resolve it from the
     * handler registry. Notifications start on a later run, once the lookup succeeded. The
     * emptiness check outside the lock is just a quick skip. The copy and clear happen inside one
     * monitor block, so an owner added by markAccountForNotification can't slip in between them
     * and be lost.
     */
    private void notifyAccountChanges() {
        if (securityService != null) {
            if (accountsToNotify.isEmpty()) {
                return;
            }
            synchronized (accountsToNotify) {
                securityService.notifyAccountStateChanged(accountsToNotify
                    .toArray(new Account[0]));
                accountsToNotify.clear();
            }
        } else {
            if (server.getHandlerRegistry() != null) {
                securityService = server.getHandlerRegistry().getLocalService(
                    SecurityService.class);
            }
        }
    }

    /**
     * Return if folder settings up to date on startup and assignment was
     * completed.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * countByServerAndName is called with this server's info and the local node id. Its result is
     * only written to the fine log.
     */
    public void start() {
        String localNodeId = getController()
            .getMySelf().getId();
        int deconfigured = getSettingsDao().countByServerAndName(server.getServerInfo(),
            localNodeId);
        if (isFine()) {
            logFine("Deconfigured " + deconfigured + " FolderSettings");
        }
        // The repository handler is registered at once, so folders created from now on get a
        // listener and a settings refresh through folderCreated.
        repositoryListener = new FolderRepositoryHandler();
        folderListener = new FolderStatisticsListener();
        getController().getFolderRepository().addFolderRepositoryListener(
            repositoryListener);
        // Runs with zero delay on the controller scheduler. Folder listeners are attached only
        // after the bulk refresh, so scan and config events of existing folders are not handled
        // before their rows were refreshed. ready turns true before that attach loop.
        getController().schedule(() -> {
                updateAllFolderSettings();
            ready = true;
            for (Folder folder : getController().getFolderRepository()
                .getFolders(false))
            {
                folder.addFolderListener(folderListener);
            }
            // Update statistics and folder config dynamically (DAO)
            try {
                // Only with dynamic mounting and an enabled cluster, the task sleeps ten minutes
                // and then walks every stored settings row. An interrupt during the sleep ends the
                // task without an update.
                if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                    .getValueBoolean(getController())
                    && ServerPlugin.findInstance(getController())
                    .getUserDirectory().isClusterEnabled()) {
                    Thread.sleep(10 * 60 * 1000);
                    updateAllFolderStatistics();
                }
            } catch (InterruptedException ignore) {
                return;
            }

        }, 0);

    }

    /**
     * Does nothing unless start() ran, because repositoryListener is assigned only there. With
     * dynamic mounting, each folder's server is set to null through updateServer;
     * setServerIfChanged logs that unassignment at info level.
     */
    public void stop() {
        if (repositoryListener != null) {
            getController().getFolderRepository().removeFolderRepositoryListener(
                repositoryListener);
            for (Folder folder : getController().getFolderRepository().getFolders())
            {
                folder.removeFolderListener(folderListener);
                // Unassign server from folders if folders are mounted dynamically
                if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                    .getValueBoolean(getController())) {
                    updateServer(folder, (ServerInfo) null);
                }
            }
        }
    }

    /**
     * Refreshes every folder inside one session. If any step throws a RuntimeException, the whole
     * transaction is rolled back and all folders are redone by updateFolderSettingsInParallel with
     * one transaction each. A folder with no owner that is not the maintenance folder only gets an
     * info log listing its accounts.
     */
    private void updateAllFolderSettings() {
        ServerInfo serverInfo = server
            .getServerInfo();
        Session session = beginSession();
        ProfilingEntry profilingEntry = Profiling.start();
        try {
            Collection<Folder> folders = getController().getFolderRepository()
                .getFolders(false);
            for (Folder folder : folders) {
                // Any zero count is taken as "not yet calculated", so a folder that really is
                // empty gets calculate0 run on every pass.
                if (folder.getStatistic().getTotalFilesCount() == 0
                    || folder.getStatistic().getLocalFilesCount() == 0
                    || folder.getStatistic().getLocalSize() == 0)
                {
                    // Force calculation of the statistics.
                    folder.getStatistic().calculate0(false);
                }
                // Called in the shared session. The helpers it uses open their own sessions and
                // take the per-folder lock on top of it.
                refreshSettings(folder, serverInfo);
                if (ownership.findOwnerOfFolder(folder.getInfo()) == null && !server.getDatabase().getServerFolder().isMaintenanceFolder(folder)) {
                    Collection accounts = ownership.findAllByFolder(folder.getInfo());
                    logInfo(folder + " has no owner. Members: " + accounts);
                }
            }
            commitSession(session);
            logInfo("Updated " + folders.size() + " FolderSettings");
        } catch (RuntimeException e) {
            rollbackSession(session);
            logWarning("Unable to update all FolderSettings in one SQL transaction. Using fallback... Got: " + e, e);
            updateFolderSettingsInParallel();
        } finally {
            Profiling.end(profilingEntry);
        }
    }

    /**
     * Concurrency is the processor count minus two, but at least one. For example, 8 cores give 6
     * permits, and 2 cores give 0, which is raised to 1. The loop blocks on acquire until a
     * running folder releases its permit.
     */
    private void updateFolderSettingsInParallel() {
        ProfilingEntry pe = Profiling.start();
        ServerInfo serverInfo = server
            .getServerInfo();
        int availableProcessors = Runtime.getRuntime().availableProcessors() - 2;
        if (availableProcessors <= 0) {
            availableProcessors = 1;
        }
        Semaphore sema = new Semaphore(availableProcessors);
        AtomicInteger progress = new AtomicInteger();
        Collection<Folder> folders = getController().getFolderRepository()
            .getFolders(false);
        for (Folder folder : folders) {
            try {
                sema.acquire();
            } catch (InterruptedException e) {
                logFiner(e);
                // An interrupt while waiting for a permit returns at once. Runnables already
                // started keep running, and the total is not logged.
                return;
            }
            // Each folder gets its own transaction through updateFolderSettings. A
            // RuntimeException is logged for that folder only, so the others continue.
            Runnable runnable = () -> {
                try {
                    if (folder.getStatistic()
                        .getTotalFilesCount() == 0
                        || folder.getStatistic()
                        .getLocalFilesCount() == 0
                        || folder.getStatistic()
                        .getLocalSize() == 0)
                    {
                        // Force calculation of the statistics.
                        folder.getStatistic().calculate0(false);
                    }
                    updateFolderSettings(folder, serverInfo);
                } catch (RuntimeException e) {
                    logWarning(folder
                        + ": Problem while updating folder settings. "
                        + e);
                } finally {
                    // The permit and the progress count are both updated in finally, so a failed
                    // folder still frees a slot and still counts toward the total.
                    sema.release();
                    // notify is called while holding the progress monitor, which wakes the wait
                    // loop below early instead of letting it run to its 10 ms timeout.
                    synchronized (progress) {
                        progress.incrementAndGet();
                        progress.notify();

                    }
                }
            };
            getController().getIOProvider().startIO(runnable);
        }

        // Waits in 10 ms slices until every started runnable has counted itself. An interrupt
        // returns without the final log or Profiling.end.
        while (progress.get() < folders.size()) {
            synchronized (progress) {
                try {
                    progress.wait(10);
                } catch (InterruptedException e) {
                    logFiner(e);
                    return;
                }
            }
        }
        logInfo("Updated " + progress.get() + " FolderSettings");
        Profiling.end(pe);
    }

    /**
     * Goes over every stored row, not just the mounted folders. Each row's folder is mounted
     * first, skipped if it still can't be resolved locally, then its statistics are recalculated
     * and stored in a transaction of its own. A failing row is rolled back, logged and skipped.
     * dealt counts only successful stores.
     */
    private void updateAllFolderStatistics() {
        Collection<FolderSettings> all = getSettingsDao().findAll();
        if (isFine()) {
            logFine("Updating " + all.size() + " FolderSettings Statistics");
        }
        // Baseline for the throttle below. Example: with 100 folders at the start, once mounting
        // has raised the count to 201, each further row sleeps FOLDERS_MOUNT_KEEP_SECONDS, as long
        // as the count stays below 500.
        int totalFolders = getController().getFolderRepository()
            .getFoldersCount();
        int dealt = 0;
        for (FolderSettings folderSettings : all) {
            int folders = getController().getFolderRepository().getFoldersCount();
            if (folders > 2 * totalFolders && folders < 500) {
                // Folder count has grown a lot. Wait before going on.
                long sleepMS = 1000L * ConfigurationServerEntry.FOLDERS_MOUNT_KEEP_SECONDS
                    .getValueInt(getController());
                logFine("Sleeping " + sleepMS / 1000
                    + " seconds after processed " + dealt + " folders.");
                try {
                    Thread.sleep(sleepMS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // The folder is mounted before it is looked up, if it is meant for this server.
            ServerPlugin.findInstance(getController()).getFolderMounter().mount(
                folderSettings.getFolder());
            // A null result means the folder is not mounted on this node, even after the mount
            // call.
            Folder folder = folderSettings.getFolder().getFolder(getController());
            if (folder == null) {
                continue;
            }
            Session session = beginSession();
            try {
                if (folder.getStatistic().getTotalFilesCount() == 0
                    || folder.getStatistic().getLocalFilesCount() == 0
                    || folder.getStatistic().getLocalSize() == 0)
                {
                    // Force calculation of the statistics.
                    folder.getStatistic().calculate0(false);
                }

                updateStatistics(folder, folderSettings);

                getSettingsDao().store(folderSettings);
                commitSession(session);
                dealt++;
            } catch (RuntimeException e) {
                rollbackSession(session);
                logWarning("Unable to fix FolderSettings. Got: " + e);
            }
        }
        if (isFine()) {
            logFine("Updated " + all.size() + " FolderSettings Statistics");
        }
    }

    /**
     * Performs a full store/update of the settings.
     */
    private FolderSettings updateFolderSettings(Folder folder,
        ServerInfo serverInfo)
    {
        // Refreshes one row in its own session while holding the folder lock. On a duplicate-entry
        // error, it waits 100 ms and retries once in a fresh session. If the retry fails or the
        // wait is interrupted, the original exception is thrown, not the one from the retry. The
        // lock is released in finally on every path.
        FolderSettings folderSettings;
        String folderId = folder.getId();
        Session session = beginSession();
        ReentrantLock lock = lockFor(folderId);
        try {
            folderSettings = refreshSettings(folder, serverInfo);
            commitSession(session);
        } catch (RuntimeException e) {
            rollbackSession(session);
            if (Util.isDuplicateEntryException(e)) {
                try {
                    // try once more.
                    Thread.sleep(100);
                    session = beginSession();
                    folderSettings = refreshSettings(folder, serverInfo);
                    commitSession(session);
                } catch (InterruptedException e1) {
                    throw e;
                } catch (RuntimeException e1) {
                    rollbackSession(session);
                    throw e;
                }
            } else {
                throw e;
            }
        } finally {
            releaseLock(folderId, lock);
        }
        return folderSettings;
    }

    /**
     * Full refresh in the caller's session: load or create, then set folder info, server, config,
     * statistics and organization, then store. The null returns of setServerIfChanged and
     * updateFromFolderConfig are ignored on purpose. Both change the same settings object, and
     * null only means that nothing changed.
     */
    private FolderSettings refreshSettings(Folder folder,
        ServerInfo serverInfo)
    {
        FolderSettings settings = getOrCreateSettings(
            folder);
        settings.setFolder(folder.getInfo());
        setServerIfChanged(folder, serverInfo, settings);
        updateFromFolderConfig(folder, settings);
        updateStatistics(folder, settings);
        updateOrganization(folder, settings);
        getSettingsDao().store(settings);
        return settings;
    }

    /**
     * Updates relevant fields of the folder settings of the given folder if
     * an update is required.
     *
     * @param folder
     */
    private void onFolderSettingsChanged(Folder folder) {
        // A null from updateFromFolderConfig means dynamic mounting is off or no field changed.
        // Then the session is committed and nothing is stored.
        String id = folder.getId();
        Session session = beginSession();
        ReentrantLock lock = lockFor(id);
        try {
            FolderSettings settings = updateFromFolderConfig(folder,
                getOrCreateSettings(folder));

            if (settings == null) {
                // No update required. Abort.
                commitSession(session);
                return;
            }

            getSettingsDao().store(settings);
            if (isFine()) {
                logFine("Update " + settings.getFolder().getName() + " @ "
                    + settings.getStoragePathAsString());
            }
            commitSession(session);
        } catch (RuntimeException e1) {
            rollbackSession(session);
            throw e1;
        } finally {
            releaseLock(id, lock);
        }
    }

    /**
     * Works only with dynamic mounting; otherwise it returns null at once. Each setter reports
     * whether its value changed. All three setters are called as separate statements, so every
     * field gets written even when an earlier one already changed. The base path result is folded
     * into filterChanged.
     */
    private FolderSettings updateFromFolderConfig(Folder folder,
        FolderSettings settings)
    {
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController()))
        {
            return null;
        }
        String id = folder.getId();
        Session session = beginSession();
        ReentrantLock lock = lockFor(id);
        try {
            if (settings == null) {
                settings = getOrCreateSettings(
                    folder);
            }
            // The commit comes right after loading, before the setters. The new values reach the
            // database only when a caller stores the returned object.
            commitSession(session);
            boolean baseDirChanged = settings.setBasePath(folder
                .getPhysicalDir().toString());
            boolean filterChanged = settings.setSyncProfile(folder
                .getSyncProfile().getFieldList());
            filterChanged = filterChanged || baseDirChanged;
            boolean archiveChanged = settings.setArchiveVersions(folder
                .getFileArchiver().getVersionsPerFile());
            if (filterChanged || archiveChanged) {
                return settings;
            } else {
                // No update required
                return null;
            }
        } catch (RuntimeException e) {
            rollbackSession(session);
            throw e;
        } finally {
            releaseLock(id, lock);
        }
    }

    /**
     * Copies the archive size, local file count and local size into the settings without storing
     * them. The archive lookup is timed, and a lookup over ten seconds is logged as a warning.
     */
    private void updateStatistics(@NotNull Folder folder,
        FolderSettings settings)
    {
        long startTS = System.currentTimeMillis();
        long archiveSize = folder.getFileArchiver().getSize();
        long duration = System.currentTimeMillis() - startTS;
        if (duration > SLOW_RETRIEVAL_MILLIS) {
            logWarning(folder + ": 1 Retrieval of file archiver size took longer than expected: "
                + duration + " ms");
        }
        settings.setArchivedStorage(archiveSize);
        settings.setItemsCount(folder.getStatistic().getLocalFilesCount());
        settings.setUsedStorage(folder.getStatistic().getLocalSize());
        if (isFine()) {
            logFine(folder.getName() + "/" + folder.getId()
                + ": updateStatistics "
                + settings.getArchivedStorage() + "/" + settings.getItemsCount()
                + "/" + settings.getUsedStorage());
        }

    }

    /**
     * Update or remove server.
     */
    private void updateServer(Folder folder, ServerInfo serverInfo) {
        // A null serverInfo unassigns the folder. The row is stored only when setServerIfChanged
        // returns non-null, meaning the server actually differs.
        String id = folder.getId();
        Session session = beginSession();
        ReentrantLock lock = lockFor(id);
        try {
            FolderSettings settings = setServerIfChanged(folder, serverInfo,
                getOrCreateSettings(folder));

            if (settings == null) {
                // No update required. Abort.
                commitSession(session);
                return;
            }

            getSettingsDao().store(settings);
            commitSession(session);
        } catch (RuntimeException e1) {
            rollbackSession(session);
            throw e1;
        } finally {
            releaseLock(id, lock);
        }
    }

    /**
     * Sets the organization from the folder owner's name. If there is none, it uses the
     * organization of ServerSecurityManager when that service exists. A null result never overwrites a
     * stored value.
     */
    private void updateOrganization(Folder folder, FolderSettings settings) {
        // Runs in its own session under the folder lock. It only changes the settings object;
        // storing is left to the caller, which is refreshSettings.
        String id = folder.getId();
        Session session = beginSession();
        ReentrantLock lock = lockFor(id);
        try {
            String organizationId = server.getDatabase().getAccountDAO()
                .getFolderOwnerName(folder.getInfo());
            if (organizationId == null && ServerSecurityManager.forController(getController()) != null) {
                organizationId = ServerSecurityManager.forController(getController()).getOrganizationOID();
            }
            if (organizationId != null
                && !Util.equals(organizationId, settings.getOrganizationOID()))
            {
                settings.setOrganizationOID(organizationId);
            }
            commitSession(session);
        } catch (RuntimeException e) {
            rollbackSession(session);
            throw e;
        } finally {
            releaseLock(id, lock);
        }
    }

    /**
     * Update or remove server. Returns NULL if no update/store is required.
     *
     * @param folder
     * @param serverInfo
     * @return the folder settings.
     */
    private FolderSettings setServerIfChanged(Folder folder,
        ServerInfo serverInfo, FolderSettings settings)
    {
        // Only an equal non-null server counts as unchanged. An unassigned row receiving null
        // still returns the settings, so updateServer stores it again. Unassignment is logged at
        // info level and assignment at fine level. The storage path suffix is dropped when
        // unassigning a row that has a path.
        String id = folder.getId();
        Session session = beginSession();
        ReentrantLock lock = lockFor(id);
        try {
            if (settings == null) {
                settings =
                    getOrCreateSettings(
                        folder);
            }
            commitSession(session);

            if (settings.getServer() != null && settings
                .getServer().equals(serverInfo))
            {
                // No update required. Abort.
                return null;
            }
            if (isInfo()) {
                String bPath = " @ " + settings.getStoragePathAsString();
                if (serverInfo == null && settings.getStoragePathAsString() != null) {
                    bPath = "";
                }

                if (serverInfo == null) {
                    logInfo(folder
                        + " was mounted " + describeServer(settings.getServer())
                        + ". Now mounted " + describeServer(serverInfo) + bPath);
                } else {
                    logFine(folder
                        + " was mounted " + describeServer(settings.getServer())
                        + ". Now mounted " + describeServer(serverInfo) + bPath);
                }
            }
            settings.setServer(serverInfo);

            return settings;
        } catch (RuntimeException e) {
            rollbackSession(session);
            throw e;
        } finally {
            releaseLock(id, lock);
        }
    }

    /**
     * Measures the archive size and counts items through the folder DAO before taking the lock,
     * then does a full recalculation. The owner is queued for notification in finally, even when
     * the recalculation throws.
     */
    private void onArchivePurged(@NotNull Folder folder) {
        long startTS = System.currentTimeMillis();
        long archiveSize = folder.getFileArchiver().getSize();
        long duration = System.currentTimeMillis() - startTS;
        if (duration > SLOW_RETRIEVAL_MILLIS) {
            logWarning(folder + ": Retrieval of file archiver size took longer than expected: "
                + duration + " ms");
        }
        long items = folder.getDAO().count(null, false, true);
        String id = folder.getId();
        ReentrantLock lock = lockFor(id);
        try {
            recalculateStatistics(folder, archiveSize, items);
        } finally {
            releaseLock(id, lock);
            markAccountForNotification(folder);
        }
    }

    /**
     * Appends to the folder's buffer. If no runnable is registered for the folder, it starts one.
     * Empty collections return early, so they never start a runnable.
     */
    private void queueFileChanges(@NotNull Folder folder,
        @NotNull Collection<FileInfo> changes)
    {
        if (changes.isEmpty()) {
            return;
        }
        synchronized (pendingFileChanges) {
            Collection<FileInfo> infos = pendingFileChanges.get(folder);
            if (infos != null) {
                infos.addAll(changes);
            } else {
                // The changes are copied into a new LinkedList, so later addAll calls grow this
                // buffer and not the collection the caller passed in.
                infos = new LinkedList<>(changes);
                pendingFileChanges.put(folder, infos);
            }
        }
        synchronized (pendingRunnables) {
            // The check and the put happen in the same monitor block, so two concurrent callers
            // cannot both start a runnable for the same folder.
            if (!pendingRunnables.containsKey(folder)) {
                // Start an IO thread that processes the queued changes.
                Runnable ioRunnable = () -> {
                    processQueuedChanges(folder);
                };
                pendingRunnables.put(folder, ioRunnable);
                getController().getIOProvider().startIO(ioRunnable);
            }
        }
    }

    /**
     * Apply queued file changes for the folder.
     *
     * @param folder
     */
    private void processQueuedChanges(Folder folder) {
        // Waits 5 s, then about every 5 s drains the folder's buffer and applies it as one batch,
        // until the one-minute Waiter times out. A burst of scan events is therefore merged into a
        // few database updates.
        try {
            Waiter w = new Waiter(UPDATE_PERIOD_MILLIS);
            Waiter.waitABit(SLOW_RETRIEVAL_MILLIS / 2);
            while (!w.isTimeout()) {
                Collection<FileInfo> infos;
                synchronized (pendingFileChanges) {
                    infos = pendingFileChanges.get(folder);
                    pendingFileChanges.remove(folder);
                }
                if (infos != null) {
                    if (isFine()) {
                        logFine("updateStatistics R: " + folder + ": updated " + infos.size()
                            + " items");
                    }
                    applyFileChanges(folder, infos);
                }
                Waiter.waitABit(SLOW_RETRIEVAL_MILLIS / 2);
            }
        } catch (Waiter.WaiterInterruptedException e) {
            // Interrupted: the remaining changes are applied below.
        } finally {
            // Deregistering the runnable and taking the last batch happen in one block on
            // pendingFileChanges. A change queued after that finds no runnable registered and
            // starts a new one, so it is not stranded.
            Collection<FileInfo> infos;
            synchronized (pendingFileChanges) {
                pendingRunnables.remove(folder);
                infos = pendingFileChanges.get(folder);
                pendingFileChanges.remove(folder);
            }
            if (infos != null) {
                applyFileChanges(folder, infos);
                if (isFine()) {
                    logFine("updateStatistics L: " + folder + ": updated " + infos.size()
                        + " items");
                }
            }
        }
    }

    /**
     * Applies a batch as a delta of used storage plus absolute archive size and item count through
     * updateUsage. If calculateUsedDifference throws IllegalStateException, it does a full
     * recalculation instead. Other RuntimeExceptions are rethrown wrapped with the folder name, id
     * and connected members. The owner is marked for notification on every path that reaches a
     * lock.
     */
    private void applyFileChanges(@NotNull Folder folder,
        @NotNull Collection<FileInfo> changes)
    {
        if (changes.isEmpty()) {
            return;
        }

        long startTS = System.currentTimeMillis();
        long archiveSize = folder.getFileArchiver().getSize();
        long duration = System.currentTimeMillis() - startTS;
        if (duration > SLOW_RETRIEVAL_MILLIS) {
            logWarning(folder + ": 2 Retrieval of file archiver size took longer than expected: "
                + duration + " ms");
        }
        long items = folder.getDAO().count(null, false, true);
        long usedDifference;
        try {
            usedDifference = calculateUsedDifference(folder, changes);
        } catch (IllegalStateException e) {
            String id = folder.getId();
            ReentrantLock lock = lockFor(id);
            try {
                recalculateStatistics(folder, archiveSize, items);
            } finally {
                releaseLock(id, lock);
                markAccountForNotification(folder);
            }
            return;
        }
        String id = folder.getId();
        ReentrantLock lock = lockFor(id);
        try {
            if (isFine()) {
                logFine(folder.getName() + "/" + folder.getId()
                    + ": updateStatisticsDB " + archiveSize + "/" + items + "/ +/- "
                    + usedDifference);
            }
            if (isInfo()) {
                FolderSettings settings = getOrCreateSettings(folder);
                // The info log is written only when the row's primary host is a node other than
                // this one.
                if (settings.getServer() != null && settings.getServer().getNode() != null
                    && !settings.getServer().getNode().getNode(getController(), true).isMySelf())
                {
                    logInfo(folder + ": updateStatistics ("
                        + settings.getUsedStorage() + "+-" + usedDifference
                        + ", " + settings.getArchivedStorage() + "=>" + archiveSize
                        + ", " + settings.getItemsCount() + "=>" + items
                        + "). primary host: " + settings.getServer());
                }
            }

            getSettingsDao().updateUsage(folder.getId(), usedDifference,
                archiveSize, items);

        } catch (RuntimeException e) {
            throw new RuntimeException("Folder " + folder.getName() + "/" + folder.getId()
                + " connected=" + Arrays.asList(folder.getConnectedMembers()), e);
        } finally {
            releaseLock(id, lock);
            markAccountForNotification(folder);
        }
    }

    /**
     * The caller must hold the folder lock; no session is opened here. Statistics are recalculated
     * synchronously, then the three fields are overwritten with absolute values and stored.
     */
    private void recalculateStatistics(Folder folder, long archiveSize,
        long items)
    {
        folder.getStatistic().calculate0(false);
        FolderSettings settings = getSettingsDao().findById(folder.getId());
        if (settings.getServer() != null && settings.getServer().getNode().getNode(getController(), true).isMySelf()) {
            logInfo(folder + ": recalculateStatisticsForFolder ("
                + settings.getUsedStorage() + "=>" + folder.getStatistic().getLocalSize()
                + ", " + settings.getArchivedStorage() + "=>" + archiveSize
                + ", " + settings.getItemsCount() + "=>" + items
                + "). primary host: " + settings.getServer());
        }
        settings.setArchivedStorage(archiveSize);
        settings.setItemsCount(items);
        settings.setUsedStorage(folder.getStatistic().getLocalSize());
        getSettingsDao().store(settings);
        if (isFine()) {
            logFine(folder + ": recalculateStatisticsForFolder " + settings.getArchivedStorage() + "/" + settings
                .getItemsCount() + "/" + settings.getUsedStorage());
        }
    }

    /**
     * Folders without an owner add nothing, so no account is notified for them.
     */
    private void markAccountForNotification(Folder folder) {
        Account owner = ownership.findOwnerOfFolder(folder.getInfo());
        if (owner != null) {
            synchronized (accountsToNotify) {
                accountsToNotify.add(owner);
            }
        }
    }

    /**
     * Returns 0 when the folder has no row. Files excluded by the disk item filter are skipped. A
     * deleted file subtracts its size; any other change adds its size and subtracts its previous
     * size. Example: a file growing from 200 to 500 gives +300, and a deleted 100-byte file gives
     * -100, so the total is +200. With stored usage of 1000, a total of -1500 would go below zero
     * and throws IllegalStateException.
     */
    private long calculateUsedDifference(@NotNull Folder folder,
        @NotNull Collection<FileInfo> changes)
        throws IllegalStateException
    {
        Reject.ifNull(folder, "Folder");
        FolderSettings settings = getSettingsDao().findById(folder.getId());
        if (settings == null) {
            return 0;
        }
        long usedDifference = 0;
        for (FileInfo modified : changes) {
            if (isFiner()) {
                logFiner(folder.getName() + ": calculateAndCheckUsedDifference "
                    + modified.toDetailString());
            }
            if (folder.getDiskItemFilter().isExcluded(modified)) {
                continue;
            }

            if (modified.isDeleted()) {
                usedDifference -= modified.getSize(); // Deleted
            } else {
                // Changed / new
                usedDifference += modified.getSize(); // new filesize
                // Remove old filesize.
                usedDifference -= modified.getPreviousSize();
            }
        }
        if (usedDifference < 0) {
            if (settings.getUsedStorage() + usedDifference < 0) {
                throw new IllegalStateException();
            }
        }
        return usedDifference;
    }

    /**
     * Default settings created here are not stored; the caller must store them. Lookup failures
     * roll back the session and are rethrown.
     */
    private FolderSettings getOrCreateSettings(Folder folder) {
        Session session = beginSession();
        try {
            FolderSettings settings = getSettingsDao().findById(folder.getId());
            if (settings == null) {
                settings = FolderSettings.createDefaultSettings(folder.getInfo(), getController());
            }
            commitSession(session);
            return settings;
        } catch (RuntimeException e) {
            rollbackSession(session);
            throw e;
        }
    }

    /**
     * The lock is found or created under the map monitor but acquired outside it. A thread waiting
     * on one folder therefore does not block lookups for other folders. The call blocks until the
     * lock is free.
     */
    private static ReentrantLock lockFor(String id) {
        ReentrantLock lock;
        synchronized (folderLocks) {
            lock = folderLocks.get(id);
            if (lock == null) {
                lock = new ReentrantLock();
                folderLocks.put(id, lock);
            }
        }
        lock.lock();
        return lock;
    }

    /**
     * An IllegalMonitorStateException, thrown when this thread does not hold the lock, is ignored.
     * The map entry is then removed, so the next lockFor for this id creates a new lock.
     */
    private static void releaseLock(String id, ReentrantLock lock) {
        try {
            lock.unlock();
        } catch (IllegalMonitorStateException e) {
            // Don't care
        }

        synchronized (folderLocks) {
            folderLocks.remove(id);
        }
    }

    /**
     * Gives "on name/id" for a server and "nowhere" for null; both are used in the mount log
     * messages.
     */
    private String describeServer(ServerInfo serverInfo) {
        return serverInfo != null
            ? "on " + serverInfo.getName() + "/" + serverInfo.getId()
            : "nowhere";
    }

    private FolderSettingsDAO getSettingsDao() {
        return server.getDatabase().getFolderSettingsDAO();
    }

    private Session beginSession() {
        return server.getDatabase().getDatabaseConfig().openSession();
    }

    private void commitSession(Session session) {
        server.getDatabase().getDatabaseConfig().commit(session);
    }

    private void rollbackSession(Session session) {
        server.getDatabase().getDatabaseConfig().rollback(session);
    }

    /**
     * Reacts to folder creation, removal and move. fireInEventDispatchThread returns false, so
     * these database calls are not dispatched on the event dispatch thread.
     */
    private class FolderRepositoryHandler extends FolderRepositoryAdapter {

        @Override
        public boolean fireInEventDispatchThread() {
            // !!!!!!!!!!!!!!!
            // DONT FIRE THIS IN EDT!
            // !!!!!!!!!!!!!!!
            return false;
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            // The listener is attached before the refresh, so later scan events of the new folder
            // reach the queue.
            e.getFolder().addFolderListener(folderListener);

            // Refresh failures are logged as severe and not thrown, so the public web access step
            // below still runs.
            try {
                Folder folder = e.getFolder();
                if (folder.getStatistic().getTotalFilesCount() == 0
                    || folder.getStatistic().getLocalFilesCount() == 0
                    || folder.getStatistic().getLocalSize() == 0)
                {
                    // Force calculation. Statistics are used in updateFolderSettings()
                    folder.getStatistic().calculate0(false);
                }
                updateFolderSettings(e.getFolder(),
                    server.getServerInfo());
            } catch (RuntimeException e1) {
                logSevere(e.getFolder() + ": Problem while updating"
                    + " server assignment and settings to "
                    + server.getServerInfo() + ". " + e1, e1);
            }

            try {
                // Only the folder named "$public_shared_files" gets a read permission set as its
                // web permission, and only when WEB_PUBLIC_ACCESS_ALLOWED is on.
                if (ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
                    .getValueBoolean(getController())
                    && e.getFolder().getName().equals("$public_shared_files"))
                {
                    grantWebAccess(e);
                }
            } catch (RuntimeException ex) {
                logSevere("Problem while making folder publicly available "
                    + e.getFolder().getName() + "/" + e.getFolder().getId()
                    + " to " + server.getServerInfo() + ". "
                    + ex);
            }
        }

        private void grantWebAccess(FolderRepositoryEvent e) {
            FolderReadPermission webPermission = FolderPermission
                .read(e.getFolderInfo());
            RemoteServiceRegistry.getService(getController(), SecurityService.class)
                .setWebPermission(e.getFolderInfo(), webPermission);
        }

        /**
         * Acts only when the row is missing, unassigned or assigned to this server. A folder that
         * belongs to another server keeps its row and is left alone. The server is handed to a
         * completely connected remote server member; if there are several, the last one iterated
         * wins, and if there are none, null unassigns the folder.
         */
        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            // Un assign server
            // Update database state
            FolderSettings settings = getSettingsDao().findById(e
                .getFolder().getId());
            if (settings == null || settings.getServer() == null || settings
                .getServer().equals(server.getServerInfo()))
            {
                // Update normally.

                // Find last connected server in folder.
                ServerInfo serverInfo = null;
                for (Member member : e.getFolder().getMembersAsCollection()) {
                    if (!member.isMySelf() && member.isServer()
                        && member.isCompletelyConnected())
                    {
                        serverInfo = server.getDatabase()
                            .getServerDAO().findByID(member.getId());
                    }
                }
                try {
                    updateServer(e.getFolder(), serverInfo);
                } catch (RuntimeException err) {
                    logSevere(e.getFolder() + ": Unable to set/unset"
                        + " server to " + serverInfo + ". " + err, err);
                    return;
                } finally {
                    // The listener is removed in finally, so it is detached even when updateServer
                    // fails.
                    e.getFolder().removeFolderListener(folderListener);
                }
            }
        }

        /**
         * When the event carries a new Folder instance, that instance is handled like a newly
         * created folder.
         */
        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            e.getOldFolder().removeFolderListener(folderListener);
            if (e.getFolder() != e.getOldFolder()) {
                // New folder object. Add listeners.
                folderCreated(e);
            }
        }
    }

    /**
     * Config and archive setting changes rewrite the row, a purge forces a recalculation, and scan
     * or file events go to the per-folder queue. fireInEventDispatchThread returns false, so these
     * events are not fired on the event dispatch thread.
     */
    private class FolderStatisticsListener extends FolderAdapter {

        @Override
        public boolean fireInEventDispatchThread() {
            // !!!!!!!!!!!!!!!
            // DONT FIRE THIS IN EDT!
            // !!!!!!!!!!!!!!!
            return false;
        }

        @Override
        public void syncProfileChanged(FolderEvent e) {
            onFolderSettingsChanged(e.getFolder());
        }

        @Override
        public void archiveSettingsChanged(FolderEvent e) {
            onFolderSettingsChanged(e.getFolder());
        }

        @Override
        public void archivePurged(FolderEvent e) {
            onArchivePurged(e.getFolder());
        }

        @Override
        public void scanResultCommitted(FolderEvent e) {
            // New, changed and deleted files all go into the same folder buffer, so a single
            // runnable applies them together.
            ScanResult result = e.getScanResult();
            queueFileChanges(e.getFolder(), result.getNewFiles());
            queueFileChanges(e.getFolder(), result.getChangedFiles());
            queueFileChanges(e.getFolder(), result.getDeletedFiles());
        }

        @Override
        public void fileChanged(FolderEvent folderEvent) {
            queueFileChanges(folderEvent.getFolder(),
                folderEvent.getScannedFileInfos());
        }

        @Override
        public void filesDeleted(FolderEvent e) {
            queueFileChanges(e.getFolder(), e.getDeletedFileInfos());
        }
    }

    /**
     * Makes sure the {@link FolderSettings#getOrganizationOID()} is synchronized with the
     * {@link Account#getOrganizationOID()} of the owning account.
     */
    public static class AccountOrganizationUpdater extends PFComponent implements AccountListener {

        /**
         * Supplies both the settings DAO and the database config, so this class can work without a
         * ServerPlugin lookup.
         */
        private ServerServices daoProvider;

        public AccountOrganizationUpdater(Controller controller, ServerServices services) {
            super(controller);
            Reject.ifNull(services, "DAOProvider");
            daoProvider = services;
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        /**
         * Only added accounts are propagated. The update and remove callbacks have empty bodies.
         */
        @Override
        public void accountsAdded(Account... accounts) {
            updateOrganizationIds(Arrays.asList(accounts));
        }

        @Override
        public void accountUpdated(Account account) {
        }

        @Override
        public void accountsRemoved(Account... accounts) {
        }

        /**
         * Sets the organization ID of the accounts on the settings of all
         * folders they own.
         *
         * @param updatedAccount
         *      Accounts whose organization id has changed.
         */
        private void updateOrganizationIds(List<Account> updatedAccount) {
            // For each non-meta folder of each account, it opens a session and takes the shared
            // per-folder lock. The row is stored only when it exists, the account has owner
            // permission and the organization IDs differ. The first RuntimeException rolls back
            // and stops the remaining folders and accounts.
            FolderSettingsDAO settingsDao = daoProvider.getFolderSettingsDAO();
            for (Account account : updatedAccount) {

                for (FolderInfo i : account.getFolders()) {
                    if (i.isMetaFolder()) {
                        logWarning("User " + account.getUsername()
                            + " has meta folder is his folder list: " + i);
                        continue;
                    }
                    // The same id is used for locking and lookup, so this write is serialized with
                    // the updater's per-folder writes.
                    String folderId = i.id;
                    Session session = daoProvider.getDatabaseConfig().openSession();
                    ReentrantLock lock = lockFor(folderId);
                    try {
                        FolderSettings settings = settingsDao.findById(i.id);
                        // Only owned folders take over the org ID of the account.
                        if (settings != null && account.hasOwnerPermission(i)
                            && !Util.equals(settings.getOrganizationOID(), account.getOrganizationOID())) {
                            settings.setOrganizationOID(account.getOrganizationOID());
                            if (isFine()) {
                                logFine("Changed org ID of folder settings: " + settings
                                    + ". Account: " + account);
                            }
                            settingsDao.store(settings);
                        }
                        daoProvider.getDatabaseConfig().commit(session);
                    } catch (RuntimeException e) {
                        daoProvider.getDatabaseConfig().rollback(session);
                        throw e;
                    } finally {
                        releaseLock(folderId, lock);
                    }
                }
            }
        }
    }

}
