/*
 * Keeps the database's FolderSettings rows in line with the folders this server holds: server
 * assignment, base path, sync profile, archive versions, storage statistics and organization OID.
 * mountFolders attaches a repository listener. It then runs a scheduled task that writes settings
 * for every folder in one transaction, falling back to parallel per-folder transactions on
 * failure. After that pass it attaches a shared listener to each folder for profile, archive and
 * statistic events. Writes take a per-folder-id lock from a static map that the nested
 * OrganizationIdUpdater also uses. Changed statistics queue the owning account, and a repeating
 * task hands that queue to the SecurityService.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderReadPermission;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.account.AccountChangeListener;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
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
 * Has the sole responsibility to update the {@link FolderSettings} contents.
 *
 */
public class FolderSettingsUpdater extends PFComponent {

    /**
     * Period of the repeating notifyPendingAccounts task, 10000 ms or 10 seconds; the constructor
     * passes it for both timing arguments of scheduleAndRepeat.
     */
    private static final long REPEAT_PERIOD_MS = 10000L;

    private final ServerPlugin server;
    private FolderRepositoryListener repositoryListener;
    private FolderListener folderListener;
    /**
     * Static, so every instance and the nested OrganizationIdUpdater use the same lock for a
     * folder id. The map itself is guarded by synchronizing on it; lockFor creates an entry on
     * demand and unlockAndRelease removes it after each use.
     */
    private static final Map<String, ReentrantLock> folderLocks = new WeakHashMap<String, ReentrantLock>();
    /**
     * Owner accounts whose folder statistics changed, waiting for the next notifyPendingAccounts
     * run; being a set, an account queued several times within one period is sent once.
     */
    private final Set<Account> pendingAccounts;
    /**
     * Account cache, used here only to find a folder's owner and its members.
     */
    private final AccountDAO folderOwnership;
    /**
     * Resolved lazily in notifyPendingAccounts, because the handler registry may still be null
     * when the constructor runs.
     */
    private SecurityService securityService;
    /**
     * Set by the scheduled mount task after the first settings pass.
     */
    private boolean foldersMounted;

    /**
     * Default constructor
     * @param controller
     */
    public FolderSettingsUpdater(Controller controller) {
        super(controller);
        server = ServerPlugin.findInstance(controller);
        Reject.ifNull(server, "Server");
        // The synchronized wrapper locks on the set itself; addPendingAccount and
        // notifyPendingAccounts synchronize on the same object so that copying to an array and
        // clearing act as one step.
        pendingAccounts = Collections.synchronizedSet(new HashSet<Account>());
        folderOwnership = server.getDatabase().getAccountCache();

        // The notification task starts at construction, whether or not mountFolders is ever
        // called.
        getController().scheduleAndRepeat(new Runnable() {
            public void run() {
                notifyPendingAccounts();
            }
        }, REPEAT_PERIOD_MS, REPEAT_PERIOD_MS);
    }

    // Interface *************************************************************

    /**
     * Sets the {@link ServerInfo} for the given {@link Folder}. If the
     * corresponding {@link FolderSettings} does not exist, they are created.
     *
     * @param folder not null
     * @param serverInfo not null
     */
    public void assignServer(@NotNull FolderInfo folder,
        @NotNull ServerInfo serverInfo)
    {
        // Takes no folder lock. For an unknown folder it creates default settings and also stores
        // the FolderInfo itself before the settings.
        FolderSettings settings = settingsDao().findById(folder.getId());
        if (settings == null) {
            settings = FolderSettings.createDefaultSettings(folder,
                getController());
            server.getDatabase().getFolderInfoDAO().store(folder);
        }
        // The server is overwritten and the settings stored even when the same server was already
        // assigned.
        settings.setServer(serverInfo);
        settingsDao().store(settings);
    }

    private void notifyPendingAccounts() {
        // Until the registry yields a SecurityService, each run returns here and queued accounts
        // stay in the set for a later run.
        if (securityService == null && server.getHandlerRegistry() != null) {
            securityService = server.getHandlerRegistry().getLocalService(SecurityService.class);
        }
        if (securityService == null) {
            return;
        }
        // Unsynchronized early exit; an account added right after this check is sent on the next
        // run.
        if (pendingAccounts.isEmpty()) {
            return;
        }
        // Under the set's own lock, snapshot and clear cannot interleave with addPendingAccount,
        // so a concurrently added account is either in this batch or kept for the next.
        synchronized (pendingAccounts) {
            securityService.notifyAccountStateChanged(pendingAccounts
                .toArray(new Account[]{}));
            pendingAccounts.clear();
        }
    }

    // General ***************************************************************

    /**
     * @return true if {@link #mountFolders()} has been performed.
     */
    public boolean isFoldersMounted() {
        return foldersMounted;
    }

    /**
     * Mounts all Folders and keeps track of changes.
     */
    public void mountFolders() {
        // The count is used only for the fine log below; it is queried with this server's info and
        // the server folder's id.
        String serverFolderName = ServerServices.getInstance(getController())
            .getServerFolder().getFolderInfo().getId();
        int count = settingsDao().countByServerAndName(server.getServerInfo(),
            serverFolderName);

        if (isFine()) {
            logFine("Deconfigured " + count + " FolderSettings");
        }
        // Both listeners are created here; unmountFolders treats a non-null repositoryListener as
        // the sign that mounting happened.
        repositoryListener = new RepositoryListener();
        folderListener = new FolderStatisticsListener();
        // Attach listener
        getController().getFolderRepository().addFolderRepositoryListener(
            repositoryListener);
        // The repository listener is already attached, so folders created meanwhile go through
        // folderCreated; the heavy pass runs as a scheduled task with delay 0 instead of on the
        // caller's thread.
        getController().schedule(new Runnable() {
            public void run() {
                updateSettingsInTransaction();
                
                // Marked mounted after the settings pass but before existing folders get their
                // listener, so isFoldersMounted can be true while some folders still lack it.
                foldersMounted = true;
                // Attach listeners to existing folders
                for (Folder folder : getController().getFolderRepository()
                    .getFolders(false))
                {
                    // Each folder gets the one shared listener instance, the same object that
                    // unmountFolders and folderRemoved remove.
                    folder.addFolderListener(folderListener);
                }
                try {
                    // With dynamic mounting and the user directory both enabled, the task waits
                    // 600000 ms (10 minutes) and then runs refreshStatistics, which also mounts
                    // every active folder; an interrupt during the wait skips the refresh.
                    if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())
                            && ServerPlugin.findInstance(getController()).getUserDirectory().isEnabled()) {
                        // Sleep 10 mins
                        Thread.sleep(600000);
                        refreshStatistics();
                    }
                } catch (InterruptedException e) {
                    // Quick break
                }
            }
        }, 0L);
    }

    /**
     * Unregisters listeners and other cleanup actions.
     */
    public void unmountFolders() {
        // Does nothing if mountFolders never ran. With dynamic mounting, each folder's settings
        // get a null server, each in its own locked transaction.
        if (repositoryListener != null) {
            getController().getFolderRepository().removeFolderRepositoryListener(
                repositoryListener);
            for (Folder folder : getController().getFolderRepository().getFolders())
            {
                folder.removeFolderListener(folderListener);
                if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                    assignServerForFolder(folder, null);
                }
            }
        }
    }

    /**
     * Blasts the FolderSettings with folder settings in one transaction {@link #storeSettings(Folder, ServerInfo)}.
     */
    private void updateSettingsInTransaction() {
        // One session covers every folder. Any RuntimeException rolls back all of them and
        // switches to updateSettingsConcurrently, which repeats the work per folder.
        ServerInfo serverInfo = server.getServerInfo();
        Session session = beginSession();
        ProfilingEntry e = Profiling.start();
        try {
            Collection<Folder> folders = getController().getFolderRepository().getFolders(false);
            for (Folder folder : folders) {

                // Fix folder statistics if blank
                if (folder.getStatistic().getTotalFilesCount() == 0
                        || folder.getStatistic().getLocalFilesCount() == 0
                        || folder.getStatistic().getLocalSize() == 0) {
                    // Recalculated when any of total files, local files or local size is zero.
                    // Example: a folder with 10 files but local size 0 is recalculated; an empty
                    // folder is recalculated on every pass.
                    folder.getStatistic().calculate0(false);
                }

                FolderInfo foInDB = server.getDatabase().getFolderInfoDAO().findById(folder.getId());
                // Despite its name, vinDB is the version of the folder's own FolderInfo; the
                // database version is foInDB's.
                int vinDB = folder.getInfo().getVersion();
                // Consistent when the folder's FolderInfo, its interned instance and any stored
                // FolderInfo share one version. Example: 5, 5 and 7 clears hasNewVersion; a
                // missing database row alone does not.
                boolean hasNewVersion = true;
                if (vinDB != folder.getInfo().intern().getVersion()
                        || foInDB != null && vinDB != foInDB.getVersion()) {
                    hasNewVersion = false;
                }

                // Only the log level depends on the check: fine when consistent, warning on a
                // mismatch. The settings are stored either way.
                if (hasNewVersion)  {
                    logFine("Storing " + folder.getInfo() + ", intern: " + folder.getInfo().intern() + ", DB: " + foInDB);
                } else {
                    logWarning("Storing " + folder.getInfo() + ", intern: " + folder.getInfo().intern() + ", DB: " + foInDB);
                }

                storeSettings(folder, serverInfo);

                // Log missing folder ownership data
                if (folderOwnership.findOwner(folder.getInfo()) == null
                        && !server.getDatabase().getServerFolder().hasOwner(folder))
                    logInfo(folder + " has no owner. Members: " + folderOwnership.findMembers(folder.getInfo()));
            }
            // Commits all folders at once; the log counts folders visited, not rows changed.
            commitSession(session);
            logInfo("Updated " + folders.size() + " FolderSettings");
        } catch (RuntimeException ex) {
            rollbackSession(session);
            logWarning("Unable to update all FolderSettings in one SQL transaction. Using fallback... Got: " + ex, ex);

            // If in one transaction did not work: Update one by one.
            updateSettingsConcurrently();
        } finally {
            Profiling.end(e);
        }
    }

    private void updateSettingsConcurrently() {
        ProfilingEntry e = Profiling.start();
        final ServerInfo serverInfo = server.getServerInfo();
        // Leaves two processors free. Example: 8 processors give 6 permits; with 2 or fewer the
        // result is zero or negative and is raised to 1.
        int lpoolSize = Runtime.getRuntime().availableProcessors() - 2;
        if (lpoolSize <= 0) {
            lpoolSize = 1;
        }

        // Caps how many updaters run at once; the loop blocks in acquire until a running task
        // releases in its finally block.
        final Semaphore semaphore = new Semaphore(lpoolSize);
        // Counts finished tasks, successful or not; its monitor also serves the wait and notify
        // between tasks and the wait loop.
        final AtomicInteger counter = new AtomicInteger();
        Collection<Folder> folders = getController().getFolderRepository().getFolders(false);
        for (final Folder folder : folders) {

            try {
                semaphore.acquire();
            } catch (InterruptedException ie) {
                logFiner(ie);
                // An interrupt while waiting for a permit returns at once, without waiting for
                // started tasks and without the final log.
                return;
            }

            Runnable updater = new Runnable() {
                public void run() {
                    try {
                        // Fix folder statistics if blank
                        if (folder.getStatistic().getTotalFilesCount() == 0
                                || folder.getStatistic().getLocalFilesCount() == 0
                                || folder.getStatistic().getLocalSize() == 0) {
                            folder.getStatistic().calculate0(false);
                        }
                        updateSettings(folder, serverInfo);

                    } catch (RuntimeException ex) {
                        // A failing folder is only logged; the other folders continue.
                        logWarning(folder + ": Problem while updating folder settings. " + ex);
                    } finally {
                        // Releasing and counting in finally means a failed folder still frees its
                        // permit and counts as done; otherwise the wait loop could never reach
                        // folders.size().
                        semaphore.release();
                        synchronized (counter) {
                            counter.incrementAndGet();
                            counter.notify();
                        }
                    }
                }
            };
            // Each task runs through the controller's IO provider; updateSettings gives it its own
            // session, folder lock and one retry on duplicate entries.
            getController().getIOProvider().startIO(updater);
        }
        // Wait for all updaters to finish
        while (counter.get() < folders.size()) {
            synchronized (counter) {
                try {
                    counter.wait(10);
                } catch (InterruptedException ie) {
                    logFiner(ie);
                    return;
                }
            }
        }
        // The count includes folders whose update failed.
        logInfo("Updated " + counter.get() + " FolderSettings");
        Profiling.end(e);
    }

    /**
     * Refreshes the FolderSettings statistics from all locally available
     * Folders.
     * IMPORTANT: Additionally every Folder will be mounted.
     * NOTE: This is a long running operation!
     */
    private void refreshStatistics() {
        // The active settings drive this loop, not the repository's folders, and ensureMounted is
        // called for each, so folders not yet held locally get mounted here.
        Collection<FolderSettings> folderSettings = settingsDao()
                .findAllActive();
        if (isFine()) {
            logFine("Updating " + folderSettings.size() + " FolderSettings Statistics");
        }

        int startFolders = getController().getFolderRepository().getFoldersCount();
        int fidx = 0;
        for (FolderSettings settings : folderSettings) {
            int nowFolders = getController().getFolderRepository().getFoldersCount();
            // Throttles once more than twice the starting number of folders is mounted but fewer
            // than 500, sleeping FOLDERS_MOUNT_KEEP_SECONDS before each further folder. Example:
            // starting from 100, it pauses at 201; at 500 or more it stops pausing; starting from
            // 0, any mounted folder below 500 triggers a pause.
            if (nowFolders > 2 * startFolders && nowFolders < 500) {
                long pause = 1000L * ConfigurationServerEntry.FOLDERS_MOUNT_KEEP_SECONDS.getValueInt(getController());
                logFine("Sleeping " + pause / 1000 + " seconds after processed " + fidx + " folders.");
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                    // An interrupt ends the whole refresh, not just this pause.
                    return;
                }
            }

            ServerPlugin.findInstance(getController()).getFolderMounter().ensureMounted(settings.getFolder());

            Folder folder = settings.getFolder().getFolder(getController());
            // If ensureMounted left no local folder, these settings are skipped and not counted.
            if (folder == null) {
                continue;
            }
            // One transaction per folder: a failure rolls back and logs only that folder and the
            // loop goes on; fidx counts only commits and appears in the sleep log.
            Session session = beginSession();
            try {
                // Fix folder statistics if blank
                if (folder.getStatistic().getTotalFilesCount() == 0
                        || folder.getStatistic().getLocalFilesCount() == 0
                        || folder.getStatistic().getLocalSize() == 0) {
                    folder.getStatistic().calculate0(false);
                }
                updateStatistics(folder, settings);
                settingsDao().store(settings);
                // SQL transaction per Folder
                commitSession(session);
                fidx++;
            } catch (RuntimeException e) {
                rollbackSession(session);
                logWarning("Unable to fix FolderSettings. Got: " + e);
            }
        }
        if (isFine()) {
            // Reports the size of the settings list, not the number of folders actually committed.
            logFine("Updated " + folderSettings.size() + " FolderSettings Statistics");
        }
    }

    /**
     * Updates the settings for the given {@link Folder}. If no settings exists,
     * new ones are created.
     *
     * @param folder not null
     * @param serverInfo
     * @return the folder settings
     */
    private FolderSettings updateSettings(Folder folder, ServerInfo serverInfo) {
        String folderId = folder.getId();
        Session session = beginSession();
        // The lock is taken after the session is opened and released in finally.
        ReentrantLock lock = lockFor(folderId);
        try {
            FolderSettings settings = storeSettings(folder, serverInfo);
            commitSession(session);
            return settings;
        } catch (RuntimeException e) {
            rollbackSession(session);
            // Retry once on a duplicate entry.
            if (Util.isDuplicateEntryException(e)) {
                try {
                    Thread.sleep(100);
                    session = beginSession();
                    FolderSettings settings = storeSettings(folder, serverInfo);
                    commitSession(session);
                    return settings;

                } catch (InterruptedException ee) {
                } catch (RuntimeException ee) {
                    rollbackSession(session);
                    throw e;
                }
            }
            throw e;
        } finally {
            unlockAndRelease(folderId, lock);
        }
    }

    /**
     * Fixed order: load or create, repair a blank name, point the settings at the current
     * FolderInfo, then server, properties, statistics and organization OID, with one store at the
     * end. The helpers' return values are ignored, so the settings are stored even when a helper
     * reports no change.
     */
    private FolderSettings storeSettings(Folder folder, ServerInfo serverInfo) {
        FolderSettings settings;
        
        settings = loadOrCreateSettings(folder);
        fixBlankFolderName(folder);
        settings.setFolder(folder.getInfo());
        assignServerToSettings(folder, serverInfo, settings);
        applyFolderProperties(folder, settings);
        updateStatistics(folder, settings);
        updateOrganizationOID(folder, settings);

        settingsDao().store(settings);
        return settings;
    }

    /**
     * Repairs only a blank name, taking the last element of the local base path (a base of
     * /data/Projects gives "Projects") and renaming the folder in the repository; if that is blank
     * too it only logs.
     */
    private void fixBlankFolderName(Folder folder) {
        if (StringUtils.isNotBlank(folder.getInfo().getName())) {
            // Name is fine! No need to do something
            return;
        }
        // Name is missing, let's see if we can figure out
        String phantomName = folder.getLocalBase().getFileName().toString();
        if (StringUtils.isBlank(phantomName)) {
            logWarning(folder + ": Name is blank on disk @ " + folder.getLocalBase());
            return;
        }
        // Finally re-set name!
        getController().getFolderRepository().renameFolder(folder.getInfo(),
                phantomName);
        logInfo(folder + ": Corrected blank folder name to " + phantomName);
    }

    /**
     * Updates the settings for the given {@link Folder}. If no settings exists,
     * new ones are created.
     *
     * @param folder not null
     */
    private void updateSettingsOnChange(Folder folder) {
        // Called by the folder listener for sync-profile and archive-setting events. It stores
        // only when applyFolderProperties reports a change; otherwise it commits without writing.
        String folderId = folder.getId();
        Session session = beginSession();
        ReentrantLock lock = lockFor(folderId);
        try {
            FolderSettings settings = loadOrCreateSettings(folder);
            settings = applyFolderProperties(folder, settings);
            if (settings == null) {
                commitSession(session);
                return;
            }
            settingsDao().store(settings);
            if (isFine()) {
                logFine("Update " + settings.getFolder().getName() + " @ " + settings.getStoragePathAsString());
            }
            commitSession(session);
        } catch (RuntimeException e) {
            rollbackSession(session);
            throw e;
        } finally {
            unlockAndRelease(folderId, lock);
        }
    }

    /**
     * Updates base path, sync profile and archive versions. In case of no
     * changes, this method returns null.
     *
     * @param folder
     * @param settings
     *            if null new {@link FolderSettings} are created, if necessary
     * @return the modified or new {@link FolderSettings}. Null if there are no
     *         modifications.
     */
    private FolderSettings applyFolderProperties(Folder folder, FolderSettings settings) {
        // Nothing is synced without dynamic mounting, and callers read the null as "no change".
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            return null;
        }
        String folderId = folder.getId();
        Session session = beginSession();
        ReentrantLock lock = lockFor(folderId);
        try {
            if (settings == null) {
                settings = loadOrCreateSettings(folder);
            }
            // The session covers only the load; the setters below change the object in memory and
            // callers decide whether to store it.
            commitSession(session);
            boolean modified = false;
            // Each setter is evaluated before the flag is or-ed in, so every property is updated
            // even after an earlier one changed; modified || set... would skip later setters.
            modified = settings.setBasePath(folder.getPhysicalDir().toString())
                    || modified;
            modified = settings.setSyncProfile(
                folder.getSyncProfile().getFieldList()) || modified;
            // Sync Archive settings
            modified = settings.setArchiveVersions(folder.getFileArchiver()
                .getVersionsPerFile())
                || modified;
            if (modified) {
                return settings;
            }
            return null;
        } catch (RuntimeException e) {
            rollbackSession(session);
            throw e;
        } finally {
            unlockAndRelease(folderId, lock);
        }
    }

    private void updateStatistics(@NotNull Folder folder, FolderSettings settings) {
        // Times only the archiver size lookup; above 10000 ms it logs a warning but still uses the
        // value.
        long now = System.currentTimeMillis();
        long archiverSize = folder.getFileArchiver().getSize();
        long took = System.currentTimeMillis() - now;
        if (took > 10000) {
            logWarning(folder + ": 1 Retrieval of file archiver size took longer than expected: " + took + " ms");
        }
        settings.setArchivedStorage(archiverSize);
        // Items and used storage come from the local file count and local size, not from totals.
        settings.setItemsCount((long) folder.getStatistic()
            .getLocalFilesCount());
        settings.setUsedStorage(folder.getStatistic().getLocalSize());
        if (isFine()) {
            logFine(folder.getName() + "/" + folder.getId() + ": updateStatistics " + settings.getArchivedStorage() + "/" + settings.getItemsCount() + "/" + settings.getUsedStorage());
        }
    }

    /**
     * Changes only the server assignment, in its own session under the folder lock; a null
     * serverInfo clears it. Stores only when assignServerToSettings reports a change.
     */
    private void assignServerForFolder(Folder folder,
        ServerInfo serverInfo)
    {
        String folderId = folder.getId();
        Session session = beginSession();
        ReentrantLock lock = lockFor(folderId);
        try {
            FolderSettings settings = loadOrCreateSettings(folder);
            settings = assignServerToSettings(folder, serverInfo, settings);
            if (settings == null) {
                // No changes needed here
                commitSession(session);
                return;
            }
            settingsDao().store(settings);
            commitSession(session);
        } catch (RuntimeException e) {
            rollbackSession(session);
            throw e;
        } finally {
            unlockAndRelease(folderId, lock);
        }
    }

    private void updateOrganizationOID(Folder folder, FolderSettings settings) {
        final String folderId = folder.getId();
        final Session session = beginSession();
        final ReentrantLock lock = lockFor(folderId);
        try {
            // Prefers the organization recorded for the folder in the account cache. Only when
            // none is found does it fall back to the current account from ServerSecurityManager,
            // if there is one.
            String orgId = server.getDatabase().getAccountCache().findOrganizationOID(folder.getInfo());
            if (orgId == null) {
                // Fall back to the organization of the current account
                if (ServerSecurityManager.getCurrentAccount(getController()) != null) {
                    orgId = ServerSecurityManager.getCurrentAccount(getController()).getOrganizationOID();
                }
            }
            // A null result never clears an existing OID, and an equal one is not rewritten. The
            // change reaches the database only when the caller stores the settings.
            if (orgId != null && !Util.equals(orgId, settings.getOrganizationOID())) {
                settings.setOrganizationOID(orgId);
            }
            commitSession(session);
        } catch (RuntimeException re) {
            rollbackSession(session);
            throw re;
        } finally {
            unlockAndRelease(folderId, lock);
        }
    }

    /**
     * @param folder
     * @param serverInfo
     * @param settings
     *            maybe null
     * @return the modified {@link FolderSettings}. Null if the server is
     *         already assigned.
     */
    private FolderSettings assignServerToSettings(Folder folder,
        ServerInfo serverInfo, FolderSettings settings)
    {
        String folderId = folder.getId();
        Session session = beginSession();
        ReentrantLock lock = lockFor(folderId);
        try {
            if (settings == null) {
                settings = loadOrCreateSettings(folder);
            }
            commitSession(session);
            // Null means "no change" only when a server is assigned and equals the requested one.
            // With no server assigned, even a null request falls through, logs and returns the
            // settings.
            if (settings.getServer() != null
                 && settings.getServer().equals(serverInfo))
             {
                // => No changes to make
                return null;
            }

            // The suffix is empty only when clearing the server on settings without a storage
            // path; otherwise " @ " plus the path is added. Clearing logs at info and assigning at
            // fine, both inside the isInfo check.
            if (isInfo()) {
                String message;
                if (serverInfo == null && settings.getStoragePathAsString() == null) {
                    message = "";
                } else {
                    message = " @ " + settings.getStoragePathAsString();
                }
                if (serverInfo == null) {
                    logInfo(folder + " was mounted "
                            + describeServer(settings.getServer())
                            + ". Now mounted " + describeServer(null) + message);
                } else {
                    logFine(folder + " was mounted "
                            + describeServer(settings.getServer())
                            + ". Now mounted " + describeServer(serverInfo) + message);

                }
            }

            // Update server
            settings.setServer(serverInfo);
        } catch (RuntimeException e) {
            rollbackSession(session);
            throw e;
        } finally {
            unlockAndRelease(folderId, lock);
        }
        // Returns the same object with its server replaced; storing is left to the caller.
        return settings;
    }

    /**
     * Queues the owner {@link Account} of the folder for a state change
     * notification.
     * @param folder
     */
    private void addPendingAccount(Folder folder) {
        // Only folders with a known owner queue anything; the periodic task sends the queue later.
        Account account = folderOwnership.findOwner(folder.getInfo());
        if (account != null) {
            synchronized (pendingAccounts) {
                pendingAccounts.add(account);
            }
        }
    }

    /**
     * @param folder
     *            the folder to set/create the settings for.
     * @return the created or loaded settings
     */
    private FolderSettings loadOrCreateSettings(Folder folder) {
        // New default settings are not stored here; each caller stores them along with its other
        // changes.
        Session session = beginSession();
        try {
            FolderSettings settings = settingsDao().findById(folder.getId());
            if (settings == null) {
                // Create default entry
                settings = FolderSettings.createDefaultSettings(
                    folder.getInfo(), getController());
            }
            commitSession(session);
            return settings;
        } catch (RuntimeException e) {
            rollbackSession(session);
            throw e;
        }
    }

    /**
     * Finds or creates the lock while holding the map monitor, but blocks in lock() outside it, so
     * waiting on one folder does not hold up callers for other folders. The returned lock is
     * already held and must go to unlockAndRelease.
     */
    private static ReentrantLock lockFor(String folderId) {
        ReentrantLock lock;
        synchronized (folderLocks) {
            lock = folderLocks.get(folderId);
            if (lock == null) {
                lock = new ReentrantLock();
                folderLocks.put(folderId, lock);
            }
        }
        
        lock.lock();
        return lock;
    }

    /**
     * Unlocks, then drops the id's map entry, so the next lockFor for that id creates a new lock.
     */
    private static void unlockAndRelease(String folderId, ReentrantLock lock) {
        try {
            lock.unlock();
        } catch (IllegalMonitorStateException e) {
        }
        synchronized (folderLocks) {
            folderLocks.remove(folderId);
        }
        
    }

    /**
     * Log text: "on name/id" for a server, "nowhere" for null.
     */
    private String describeServer(ServerInfo serverInfo) {
        return serverInfo != null ? "on " + serverInfo.getName() + "/"
            + serverInfo.getId() : "nowhere";
    }
    
    /**
     * Looked up from the database on every call rather than kept in a field.
     */
    private FolderSettingsDAO settingsDao() {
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
     * Listener for/to
     * <ul>
     * <li>Folder creation</li>
     * <li>Folder deletion</li>
     * <li>which updates the related FolderSettings
     * <li>Attaches the {@link FolderStatisticsListener} to every Folder.
     */
    private class RepositoryListener extends FolderRepositoryAdapter {

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            // The listener is attached before the settings update, so the new folder's events are
            // received even if the update below fails.
            e.getFolder().addFolderListener(folderListener);
            try {
                Folder folder = e.getFolder();
                // Fix folder statistics if blank
                if (folder.getStatistic().getTotalFilesCount() == 0
                        || folder.getStatistic().getLocalFilesCount() == 0
                        || folder.getStatistic().getLocalSize() == 0) {
                    // Unlike the mount pass, a new folder with a zero value only schedules a
                    // calculation; the settings are then written with the values present now.
                    folder.getStatistic().scheduleCalculate();
                }
                // Failures here are logged at severe and do not stop the public-access step below.
                updateSettings(e.getFolder(), server.getServerInfo());
            } catch (RuntimeException ee) {
                logSevere(e.getFolder() + ": Problem while updating server assignment and settings to "
                    + server.getServerInfo() + ". " + ee, ee);
            }

            // Web read permission is granted only to the folder named "$public_shared_files", and
            // only when public web access is configured.
            try {
                // Grant public web access
                if (ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(
                        getController()) && e.getFolder().getName()
                        .equals("$public_shared_files")) {
                    grantWebPermission(e);
                }
            } catch (RuntimeException ee) {
                logSevere("Problem while making folder publicly available "
                    + e.getFolder().getName() + "/" + e.getFolder().getId()
                    + " to " + server.getServerInfo() + ". " + ee);
            }
        }

        private void grantWebPermission(FolderRepositoryEvent e) {
            FolderReadPermission permission = FolderPermission
                .read(e.getFolderInfo());
            // The SecurityService comes from RemoteServiceRegistry here, not from the local
            // handler registry used in notifyPendingAccounts.
            RemoteServiceRegistry.getService(getController(), SecurityService.class)
                .setWebPermission(e.getFolderInfo(), permission);
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            // Check if we have an assigned server
            FolderSettings settings = settingsDao().findById(
                e.getFolder().getId());
            // Ignored when the settings belong to another server; with no settings or no assigned
            // server it goes on to reassign.
            if (settings != null && settings.getServer() != null
                && !settings.getServer().equals(server.getServerInfo()))
            {
                // Ignore folder removed events, when server not assigned
                return;
            }
            ServerInfo newServerInfo = null;
            // Look for another connected server of this folder
            for (Member member : e.getFolder().getMembersAsCollection()) {
                if (!member.isMySelf()) {
                    if (member.isServer() && member.isCompletelyConnected()) {
                        newServerInfo = server.getDatabase().getCacheRegistry().findByID(
                                member.getId());
                    }
                }
            }
            try {
                assignServerForFolder(e.getFolder(), newServerInfo);
            } catch (RuntimeException ee) {
                logSevere(e.getFolder()
                    + ": Unable to set/unset server to " + newServerInfo + ". " + ee, ee);
            } finally {
                // Removed in finally, whether or not the reassignment succeeded.
                e.getFolder().removeFolderListener(folderListener);
            }
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            e.getOldFolder().removeFolderListener(folderListener);
            // The old folder always loses the listener; a different Folder object in the event is
            // handled as a newly created folder.
            if (e.getFolder() != e.getOldFolder()) {
                folderCreated(e);
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            // Returning false keeps these callbacks, which read and write the database, off the
            // event dispatch thread.
            return false;
        }
    }

    /**
     * Listener for/to:
     * <ul>
     * <li>syncprofile changes
     * <li>Archive changes
     * <li>Purge of archive
     * with an update of the storage quota stats and appropriate updates of the
     * {@link FolderSettings}.
     * This listener is attached to every {@link Folder} of this server.
     * </ul>
     */
    private class FolderStatisticsListener extends FolderAdapter {

        @Override
        public boolean fireInEventDispatchThread() {
            // Same reason as in RepositoryListener: these callbacks do database work.
            return false;
        }

        @Override
        public void syncProfileChanged(FolderEvent folderEvent) {
            // Sync-profile and archive-setting changes both go through updateSettingsOnChange,
            // which writes only with dynamic mounting on.
            updateSettingsOnChange(folderEvent.getFolder());
        }

        @Override
        public void archiveSettingsChanged(FolderEvent folderEvent) {
            updateSettingsOnChange(folderEvent.getFolder());
        }

        /**
         * Purges and recalculations save the statistic directly; only when saveStatistic reports a
         * change is the owner queued.
         */
        @Override
        public void archivePurged(FolderEvent folderEvent) {
            // Update quota data on database
            if (settingsDao().saveStatistic(folderEvent.getFolder().getStatistic()))
            {
                // Changed -> queue owner account notification
                addPendingAccount(folderEvent.getFolder());
            }
        }

        @Override
        public void statisticsCalculated(FolderEvent folderEvent) {
            // Update quota data on database
            if (settingsDao().saveStatistic(folderEvent.getFolder().getStatistic()))
            {
                // Changed -> queue owner account notification
                addPendingAccount(folderEvent.getFolder());
            }
        }
    }

    /**
     * Copies an owning account's organization OID into its folders' settings whenever accounts are
     * updated; removal and deletion events are left alone.
     */
    public static class OrganizationIdUpdater extends PFComponent implements AccountChangeListener {
        private final ServerServices serverServices;

        public OrganizationIdUpdater(Controller controller, ServerServices daoProvider) {
            super(controller);
            Reject.ifNull(daoProvider, "DAOProvider");
            serverServices = daoProvider;
        }

        @Override
        public boolean fireInEventDispatchThread() {
            // Runs off the event dispatch thread because updates open database sessions.
            return false;
        }

        @Override
        public void onAccountsUpdated(Account... accounts) {
            updateOrganizationIds(Arrays.asList(accounts));
        }

        @Override
        public void onAccountRemoved(Account account) {
            // Not needed here
        }

        @Override
        public void onAccountsDeleted(Account... accounts) {
            // Not needed here
        }

        /**
         * Each folder gets its own session and the shared static folder lock, so it does not
         * interleave with FolderSettingsUpdater writes for the same id. Meta folders are skipped
         * with a warning. Settings change only when they exist, the account owns the folder and
         * the OIDs differ. A failure rolls back that folder and rethrows, ending the loop for
         * remaining folders and accounts.
         */
        private void updateOrganizationIds(List<Account> accounts) {
            FolderSettingsDAO settingsDAO = serverServices.getFolderSettingsDAO();
            for (Account account : accounts) {
                for (FolderInfo folderInfo : account.getFolders()) {
                    if (folderInfo.isMetaFolder()) {
                        logWarning("User " + account.getUsername() + " has meta folder is his folder list: " + folderInfo);
                        continue;
                    }

                    String folderId = folderInfo.id;
                    Session session = serverServices.getDatabaseConfig().openSession();
                    ReentrantLock lock = lockFor(folderId);
                    try {
                        FolderSettings settings = settingsDAO.findById(folderInfo.id);
                        if (settings != null
                                && account.hasOwnerPermission(folderInfo)
                                && !Util.equals(settings.getOrganizationOID(), account.getOrganizationOID())) {
                            settings.setOrganizationOID(account.getOrganizationOID());
                            if (isFine()) {
                                logFine("Changed org ID of folder settings: " + settings + ". Account: " + account);
                            }
                            settingsDAO.store(settings);
                        }
                        serverServices.getDatabaseConfig().commit(session);
                    } catch (RuntimeException ee) {
                        serverServices.getDatabaseConfig().rollback(session);
                        throw ee;
                    } finally {
                        unlockAndRelease(folderId, lock);
                    }
                }
            }
        }
    }
}
