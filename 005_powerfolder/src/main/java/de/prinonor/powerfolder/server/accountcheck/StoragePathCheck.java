/*
 * Detects and corrects charged cloud folders whose storage path differs from the path built for
 * the account. On the primary server, and only if path checking or reporting is enabled,
 * isConditionMet tests each folder locally with isStoragePathCorrect and, for folders that fail,
 * asks the folder's service, falling back to the generic one; one confirmed mismatch is enough.
 * applyCondition then lets each folder's own service correct its path, passing whether checking,
 * not just reporting, is on.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.folder.ServerFolderService;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

public class StoragePathCheck extends AccountChecker {

    public StoragePathCheck(Controller controller) {
        super(controller);
    }

    /**
     * @return true: the check builds and compares paths and moves folders through the server's
     *         own folder services, so it needs no optional part of the platform.
     */
    public static boolean isSupported() {
        return true;
    }

    @Override
    public boolean isConditionNear(Account account) {
        return false;
    }

    @Override
    protected void warnNearCondition(Account account) {
    }

    @Override
    public boolean isConditionMet(Account account) {

        // Non-primary servers never report a mismatch, so corrections only start from the primary
        // one.
        if (!ServerPlugin.findInstance(getController()).getUserDirectory().isPrimaryServer()) {
            return false;
        }

        boolean checkOrReport = ConfigurationServerEntry.FOLDER_STORAGE_PATH_CHECK
                .getValueBoolean(getController()) || ConfigurationServerEntry.FOLDER_STORAGE_PATH_REPORT
                .getValueBoolean(getController());

        if (!checkOrReport) {
            return false;
        }

        // Reporting only logs the resolved account base path; it does not change the result.
        if (ConfigurationServerEntry.FOLDER_STORAGE_PATH_REPORT
                .getValueBoolean(getController())) {
            logInfo(account + " resolved basePath for account: "
                    + ServerPlugin.findInstance(getController()).getFolderManager().resolveAccountBasePath(account));
        }

        for (FolderInfo folderInfo : account.getFoldersCharged()) {
            // Maintenance folders are never checked.
            if (ServerServices.getInstance(getController())
                    .getServerFolder().isMaintenanceFolderInfo(folderInfo)) {
                continue;
            }
            // A local pass avoids a service call; a local false can also mean the folder is not in
            // cloud or has no path, so the service gets the final word.
            if (isStoragePathCorrect(folderInfo, account)) {
                continue;
            }
            FolderService folderService =
                RemoteServiceRegistry.getFolderService(getController(), folderInfo);
            // Without a service for this folder the generic folder service does the check, but
            // applyCondition skips such folders.
            if (folderService == null) {
                folderService = RemoteServiceRegistry.getService(getController(),
                                                             FolderService.class);
            }

            if (!folderService.isStoragePathCorrect(folderInfo, account)) {
                logFine("Checked storage path for " + account.getUsername()
                        + " folder " + folderInfo + " requires migration");
                return true;
            } else {
                if (isFine()) {
                    logFine("Checked storage path for " + account.getUsername()
                            + " folder " + folderInfo + " is ok");
                }
            }
        }

        return false;
    }

    @Override
    protected void applyCondition(Account account) {

        for (FolderInfo folderInfo : account.getFoldersCharged()) {
            FolderService folderService =
                RemoteServiceRegistry.getFolderService(getController(), folderInfo);
            if (folderService == null) {
                continue;
            }
            if (!folderService.isStoragePathCorrect(folderInfo, account)) {
                // The flag is the check setting, so with only reporting enabled the call receives
                // false.
                folderService.correctStoragePath(folderInfo, account,
                        ConfigurationServerEntry.FOLDER_STORAGE_PATH_CHECK
                                .getValueBoolean(getController()));
            }
        }
    }

    /**
     * Checks if the current storage path of this folder/account association is
     * correct. Compares the current path with the paths built for the account,
     * taking folder encryption and storage stickyness into account.
     *
     * @param folderInfo
     *            the folder to check
     * @param account
     *            the account the folder belongs to
     * @return true if the path is correct. false if it is not, or if the
     *         folder is not stored in cloud or has no storage path.
     */
    public boolean isStoragePathCorrect(FolderInfo folderInfo,
                                        Account account) {
        Reject.ifNull(folderInfo, "FolderInfo");
        Reject.ifNull(account, "Account");
        FolderSettings settings = ServerServices.getInstance(getController())
                .getFolderSettingsDAO().findById(folderInfo.id);

        // Missing settings, non-cloud folders and blank paths all count as incorrect here.
        if (settings == null) {
            return false;
        }

        if (!settings.isStoredInCloud()) {
            // Only care for folder in cloud
            return false;
        }

        if (StringUtils.isBlank(settings.getStoragePathAsString())) {
            return false;
        }

        FolderRepository repo = getController().getFolderRepository();

        Path currentStoragePath = Paths.get(settings.getStoragePathAsString());
        // Encryption is read from the current path's suffix, so the expected path is built in the
        // same encrypted or plain form.
        boolean encrypted = EncryptedFileSystemUtils
                .endsWithEncryptionSuffix(currentStoragePath);

        Path basedir = repo.getFoldersBasedir();

        // With account stickiness on and a base path set on the account, that path replaces the
        // repository base directory.
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS
                .getValueBoolean(getController()) && StringUtils
                .isNotBlank(account.getBasePath())) {
            basedir = Paths.get(account.getBasePath());
        }

        // Two candidate paths are tried, built with the fourth argument false and then true;
        // matching either counts as correct.
        Path correctStoragePath = basedir.resolve(ServerFolderService
                .createFolderDirPath(getController(), account, folderInfo, false,
                        encrypted));

        // Path.equals compares paths without resolving them, so the same location written
        // differently does not match.
        boolean correct = currentStoragePath.equals(correctStoragePath);

        if (!correct) {
            correctStoragePath = basedir.resolve(ServerFolderService
                    .createFolderDirPath(getController(), account, folderInfo, true,
                            encrypted));
            correct = currentStoragePath.equals(correctStoragePath);
        }

        if (correct) {
            if (isFine()) {
            logFine("isStoragePathCorrect for " + account.getUsername() + " "
                    + folderInfo + " currentStoragePath=" + currentStoragePath
                    + " correctStoragePath=" + correctStoragePath + " correct? "
                    + correct);
            }

        } else {
            if (isFine()) {
            logFine("isStoragePathCorrect for " + account.getUsername() + " "
                    + folderInfo + " currentStoragePath=" + currentStoragePath
                    + " correctStoragePath=" + correctStoragePath + " is INCORRECT");
            }
        }

        return correct;
    }
}
