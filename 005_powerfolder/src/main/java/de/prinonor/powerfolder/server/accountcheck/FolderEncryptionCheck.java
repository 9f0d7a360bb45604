/*
 * Ensures every charged folder of an account is encrypted by asking each folder's remote service.
 * The condition is met once any folder with a reachable service reports unencrypted; folders with
 * no service are ignored in both steps.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;

public class FolderEncryptionCheck extends AccountChecker {

    public FolderEncryptionCheck(Controller controller) {
        super(controller);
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

        for (FolderInfo folderInfo : account.getFoldersCharged()) {
            FolderService folderService =
                    RemoteServiceRegistry.getFolderService(getController(), folderInfo);
            if (folderService == null) {
                continue;
            }
            if (!folderService.isEncrypted(folderInfo)) {
                return true;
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
            // Calls encrypt for every charged folder that has a service, including those already
            // encrypted.
            folderService.encrypt(folderInfo, account);
        }

    }
}
