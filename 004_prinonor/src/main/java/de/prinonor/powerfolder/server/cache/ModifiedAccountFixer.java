/*
 * Keeps the modified-by account on each folder's file records in line with that account's current
 * info from the server account cache. start registers a folder-repository listener and then sweeps
 * every existing folder. Folders created later are swept on an IO task started by the listener.
 * For each file, the account is looked up by OID and a replacement record is built through
 * FileInfoFactory. The record is written back only when the factory returns a different instance,
 * and a runtime failure is logged per file without stopping the sweep. The nested
 * AccountChangeHandler does the same for the folders of added accounts, matching files by
 * AccountInfo equality instead of an OID lookup.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountListener;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * Updates the modified account field of the file records in the folders with
 * the current info of the referenced account.
 */
public class ModifiedAccountFixer extends PFComponent {

    /**
     * Set by start and read by stop to unregister. It is null until start runs, so calling stop
     * first does nothing.
     */
    private FolderRepositoryListener folderRepositoryListener;

    public ModifiedAccountFixer(Controller controller) {
        super(controller);
    }

    public void start() {
        folderRepositoryListener = new ModifiedAccountFolderListener();
        // The listener is added before the sweep, so a folder created while the sweep runs still
        // gets an event.
        getController().getFolderRepository().addFolderRepositoryListener(folderRepositoryListener);
        // Check existing folders.
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            updateModifiedAccounts(folder);
        }
    }

    public void stop() {
        if (folderRepositoryListener != null) {
            getController().getFolderRepository().removeFolderRepositoryListener(folderRepositoryListener);
        }
    }

    /**
     * Runs on whatever thread calls it: the caller of start, or an IO task for a new folder. A
     * null folder is rejected at once.
     */
    private void updateModifiedAccounts(Folder folder) {
        Reject.ifNull(folder, "Folder");

        AccountDAO accountDAO = ServerServices.getInstance(getController()).getAccountCache();
        for (FileInfo fileInfo : folder.getDAO().findAllFiles(null)) {
            // Skip files without a modified account OID.
            if (fileInfo.getModifiedByAccount() == null
                    || StringUtils.isBlank(fileInfo.getModifiedByAccount().getOID())) {
                continue;
            }
            // The account comes from the server's account cache. Files whose OID matches no
            // account there are left unchanged.
            Account account = accountDAO.findByOID(fileInfo.getModifiedByAccount().getOID());
            // No such account?
            if (account == null) {
                continue;
            }
            AccountInfo accountInfo = account.createInfo();
            try {
                FileInfo changedInfo = FileInfoFactory.changeModifiedAccount(fileInfo, accountInfo);
                // The returned instance is compared by identity. The same object means nothing
                // differs, so nothing is written and nothing is logged.
                if (changedInfo == fileInfo) {
                    // No change -> next one.
                    continue;
                }
                folder.changeModifiedAccountFor(changedInfo);
                if (isFiner()) {
                    logFiner(accountInfo + " change for " + changedInfo.toDetailString());
                }
            } catch (RuntimeException e) {
                // Unable to change
                logWarning(fileInfo + ": " + e);
            }
        }
    }

    /**
     * Updates the modified accounts of newly created folders.
     */
    private class ModifiedAccountFolderListener extends FolderRepositoryAdapter {

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            // The sweep is handed to the IO provider so the callback returns without walking every
            // file of the new folder.
            getController().getIOProvider().startIO(() -> {
                updateModifiedAccounts(e.getFolder());
            });
        }
    }

    /**
     * Reacts only to added accounts; updated and removed events are ignored.
     */
    public static class AccountChangeHandler extends PFComponent implements AccountListener {
        public AccountChangeHandler(Controller controller) {
            super(controller);
        }

        private void changeModifiedAccountInFolders(Account account) {
            AccountInfo accountInfo = account.createInfo();
            for (FolderInfo folderInfo : account.getFolders()) {
                // Folders of the account that getFolder cannot resolve locally are skipped.
                Folder folder = folderInfo.getFolder(getController());
                if (folder == null) {
                    continue;
                }
                for (FileInfo fileInfo : folder.getDAO().findAllFiles(null)) {
                    // A file whose modified-by account is null never equals the info, so it is
                    // skipped.
                    if (!accountInfo.equals(fileInfo.getModifiedByAccount())) {
                        // other account
                        continue;
                    }
                    try {
                        FileInfo changedInfo = FileInfoFactory.changeModifiedAccount(fileInfo, accountInfo);
                        if (changedInfo == fileInfo) {
                            // No change -> next one.
                            continue;
                        }
                        folder.changeModifiedAccountFor(changedInfo);
                        if (isFiner()) {
                            logFiner(accountInfo + " change for " + changedInfo.toDetailString());
                        }
                    } catch (RuntimeException e) {
                        // Unable to change
                        logWarning(fileInfo + ": " + e);
                    }
                }
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void accountUpdated(Account account) {
            // unhandled
        }

        @Override
        public void accountsAdded(Account... account) {
            for (Account acc : account) {
                // A per-file failure inside this call is caught and logged, so later files and
                // later accounts are still processed.
                changeModifiedAccountInFolders(acc);
            }
        }

        @Override
        public void accountsRemoved(Account... account) {
            // Unhandled
        }
    }
}
