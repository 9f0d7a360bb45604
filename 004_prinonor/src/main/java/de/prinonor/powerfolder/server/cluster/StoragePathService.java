/*
 * Chooses and maintains the disk storage paths that hold folders. It registers the repository's
 * base directory as a storage path, periodically re-picks the primary base directory by a
 * configured policy, and derives per-account base paths. start must run first: it stores the local
 * path, schedules SelectStorageTask (first after 30 seconds, then every 30 minutes) and, with
 * account stickiness on, gives existing accounts base paths in one batch save. stop cancels the
 * repeating check. An account's base path is taken from the parent directory of an existing
 * charged folder when that directory is named after the user; otherwise it is the base directory
 * plus the sanitized user name.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;

public class StoragePathService extends PFComponent {
    /**
     * 30 minutes between storage selections.
     */
    public static final long CHECK_INTERVAL_MILLIS = 30*60*1000;
    /**
     * Source of all DAOs used here; the constructor rejects null.
     */
    private ServerServices daoProvider;
    /**
     * Handle of the repeating selection; null until start runs.
     */
    private ScheduledFuture<?> scheduledCheck;

    /**
     * Values of STORAGE_SELECT_POLICY, matched by name ignoring case; any other non-blank value
     * leaves the base directory unchanged.
     */
    public enum StoragePolicy {
        MANUAL,
        MOST_FREE_SPACE,
        RANDOM
    }

    public StoragePathService(Controller controller, ServerServices daoProvider) {
        super( controller );
        Reject.ifNull( daoProvider, "DAOProvider" );
        this.daoProvider = daoProvider;
    }

    public void start() {
        // 1. Add local path if necessary
        String primaryPath = getController().getFolderRepository().getFoldersBasedirString();
        // Registers the current base directory as an enabled storage path once; an existing entry
        // is left as it is, including its enabled flag.
        StoragePath busy = storagePathDao().findByPath( primaryPath );
        if (busy == null) {
            busy = new StoragePath( primaryPath );
            busy.setEnabled( true );
            logInfo( "Added local base path to list of available storages: " + busy );
            storagePathDao().store( busy );
        }

        // 2. Select best storage
        scheduledCheck = getController().scheduleAndRepeat( new SelectStorageTask(),
                                                 30*1000,
                                               CHECK_INTERVAL_MILLIS);

        // 3. Initialize existing accounts with base path
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean( getController() )) {
            try {
                // initAccountBasePath returns true only when it set a base path, so only changed
                // accounts are saved, and they are saved in a single storeAll call.
                Collection<Account> allAccounts = accountDao().findAll();
                if (!allAccounts.isEmpty())
                    logInfo("Checking " + allAccounts.size() + " accounts for new base paths");
                Collection<Account> updatedAccounts = new LinkedList<>();
                for (Account account : allAccounts) {
                    if(initAccountBasePath( account ))
                        updatedAccounts.add(account);
                }
                if (!updatedAccounts.isEmpty()) {
                    accountDao().storeAll( updatedAccounts.toArray(new Account[0]) );
                    logInfo("Updated base path for " + updatedAccounts.size() + " accounts");
                }
            } catch (RuntimeException e) {
                // A failure here does not abort start; the selection task is already scheduled by
                // this point.
                logWarning("Unable to update/check base path for existing accounts. Will do it on login. " + e);
            }
        }
    }

    public void stop() {
        // Calling stop before start does nothing because the handle is still null.
        if (scheduledCheck != null)
            getController().removeScheduled( scheduledCheck );
    }

    public void selectFoldersBasedir() {
        Path oldBasedir = getController().getFolderRepository().getFoldersBasedir();
        Path newBasedir = oldBasedir;
        String policyString = ConfigurationServerEntry.STORAGE_SELECT_POLICY.getValue( getController() );

        // A blank policy turns selection off entirely.
        if (StringUtils.isBlank(policyString))
            return;
        if (policyString.equalsIgnoreCase( StoragePolicy.MOST_FREE_SPACE.name() )) {
            StoragePath largestStorage = null;
            // MOST_FREE_SPACE keeps the first path with the strictly largest free space. For
            // example, free spaces 10, 30, 30 pick the second path; with no paths, the base
            // directory stays the same.
            for (StoragePath storagePath : storagePathDao().findAll()) {
                long space = storagePath.getFreeSpace();
                if (largestStorage != null && (space <= largestStorage.getFreeSpace()))
                    continue;
                largestStorage = storagePath;
            }
            if (largestStorage != null)
                newBasedir = largestStorage.getPathObject();
        } else
        if (policyString.equalsIgnoreCase( StoragePolicy.RANDOM.name() )) {
            Collection<StoragePath> allStorage = storagePathDao().findAll();
            List<StoragePath> shuffeled = new ArrayList<>( allStorage );
            // RANDOM takes the first element of a shuffled copy, so each stored path is equally
            // likely to be chosen.
            Collections.shuffle( shuffeled, new Random() );
            if (!shuffeled.isEmpty())
                newBasedir = shuffeled.get(0).getPathObject();
        } else
        if (policyString.equalsIgnoreCase( StoragePolicy.MANUAL.name() )) {
            // MANUAL keeps the current base directory while it is among the stored paths.
            // Otherwise it moves to the last path in findAll order; if there are no paths at all,
            // it warns and stays.
            newBasedir = null;
            StoragePath anyStorage = null;
            for (StoragePath storagePath : storagePathDao().findAll()) {
                if (storagePath.getPathObject().equals(oldBasedir)) {
                    newBasedir = oldBasedir;
                    break;
                }
                anyStorage = storagePath;
            }
            if (newBasedir == null) {
                if (anyStorage != null)
                    newBasedir = anyStorage.getPathObject();
                else {
                    logWarning("Primary storage disabled: " + oldBasedir + ". Unable to choose new storage, did not find an enabled and connected alternative.");
                    newBasedir = oldBasedir;
                }
            }
        }
        // When nothing changes, nothing is updated or logged; a changed directory is handed to the
        // repository in absolute form.
        if (newBasedir.equals( oldBasedir ))
            return;
        getController().getFolderRepository().setFoldersBasedir( newBasedir.toAbsolutePath().toString() );
        logInfo("New primary storage path selected: " + newBasedir );
    }

    /**
     * Gives a base path to an account that has none and returns true when the caller must store
     * the account. It returns false, leaving the account as it is, when stickiness is off, the
     * account is federated, or a base path is already set; it also returns false on failure. A
     * blank user name throws via Reject before any of these checks.
     */
    public boolean initAccountBasePath(Account account) {
        Reject.ifBlank(account.getUsername(), "Username");
        if (!ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController()))
            return false;
        if (account.isFederatedAccount())
            return false;
        if (StringUtils.isNotBlank(account.getBasePath()))
            return false;
        try {
            String base = null;
            // A live folder gives its local base; otherwise the stored FolderSettings path is
            // used, and folders with neither are skipped.
            for (FolderInfo folderInfo : account.getFoldersCharged()) {
                Folder folder = folderInfo.getFolder(getController());
                Path localBase;
                if (folder != null) {
                    localBase = folder.getLocalBase();
                } else {
                    FolderSettings folderSettings = folderSettingsDao().findById(folderInfo.getId());
                    if (folderSettings == null || StringUtils.isBlank(folderSettings.getStoragePathAsString())) {
                        continue;
                    }
                    localBase = Paths.get(folderSettings.getStoragePathAsString());
                }
                Path folderStorageBase = localBase.getParent();
                // The parent directory is reused only when it is named after the user, ignoring
                // case, and the first match wins. For example, a folder at /data/alice/Docs for
                // user Alice gives /data/alice.
                if (folderStorageBase != null && folderStorageBase.getFileName() != null && folderStorageBase.getFileName().toString().equalsIgnoreCase(account.getUsername())) {
                    logInfo("Orienting " + account.getUsername() + " account's base path on existing folders @ " + folderStorageBase);
                    base = folderStorageBase.toString();
                    break;
                }
            }
            if (base == null) {
                // Fallback is the base directory plus the user name with invalid filename
                // characters removed; for example, /data plus alice gives /data/alice.
                base = getController().getFolderRepository().getFoldersBasedir().resolve(PathUtils.removeInvalidFilenameChars(account.getUsername())).toString();
            }
            account.setBasePath(base);
            logInfo("New account base path for " + account.getUsername() + " @ " + account.getBasePath());
            return true;
        } catch (RuntimeException e) {
            logWarning("Unable to set account base path of " + account.getUsername() + ". " + e, e);
            return false;
        }
    }

    /**
     * Computes the same kind of path as initAccountBasePath but does not store it on the account
     * and skips the stickiness and federated checks; a stored non-blank base path is returned
     * unchanged.
     */
    public String resolveAccountBasePath(Account account) {
        Reject.ifBlank(account.getUsername(), "Username");
        if (StringUtils.isNotBlank(account.getBasePath()))
            return account.getBasePath();
        try {
            String base = null;
            for (FolderInfo folderInfo : account.getFoldersCharged()) {
                Folder folder = folderInfo.getFolder(getController());
                Path localBase;
                if (folder != null) {
                    // This differs from initAccountBasePath: it uses the live folder's physical
                    // directory rather than its local base.
                    localBase = folder.getPhysicalDir();
                } else {
                    FolderSettings folderSettings = folderSettingsDao().findById(folderInfo.getId());
                    if (folderSettings == null || StringUtils.isBlank(folderSettings.getStoragePathAsString())) {
                        continue;
                    }
                    localBase = Paths.get(folderSettings.getStoragePathAsString());
                }
                Path folderStorageBase = localBase.getParent();
                if (folderStorageBase != null && folderStorageBase.getFileName() != null && folderStorageBase.getFileName().toString().equalsIgnoreCase(account.getUsername())) {
                    if (isFine())
                        logFine(account + ": Orienting account's base path on existing folders @ " + folderStorageBase);
                    base = folderStorageBase.toString();
                    break;
                }
            }
            if (base == null) {
                base = getController().getFolderRepository().getFoldersBasedir().resolve(PathUtils.removeInvalidFilenameChars(account.getUsername())).toString();
            }
            return base;
        } catch (RuntimeException e) {
            logWarning("Unable to resolve account base path of " + account.getUsername() + ". " + e);
            // On failure, falls back to the account's stored base path, which is blank at this
            // point.
            return account.getBasePath();
        }
    }

    /**
     * Storage paths are read and stored through the server maintenance DAO.
     */
    private de.prinonor.powerfolder.server.cache.AccountDAO storagePathDao() {
        return daoProvider.getServerMaintenance();
    }

    private FolderSettingsDAO folderSettingsDao() {
        return daoProvider.getFolderSettingsDAO();
    }

    private AccountDAO accountDao() {
        return daoProvider.getAccountCache();
    }

    /**
     * Calls selectFoldersBasedir on each scheduled run.
     */
    private class SelectStorageTask implements Runnable {
        @Override
        public void run() {
            selectFoldersBasedir();
        }
    }
}
