/*
 * Removes folders charged to an account when the folder settings store does not mark them as
 * hosted, through the cluster's FolderService. isConditionMet returns true as soon as one charged
 * folder is not hosted, and only while the server plugin runs. applyCondition repeats the hosted
 * test for each folder and removes every folder that fails it. The near-condition hooks never
 * fire.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;

/**
 * Cleans up folders, that are of cloud user but not synced to cloud.
 */
public class CloudFolderCleanupTask extends AccountChecker {

    public CloudFolderCleanupTask(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean isConditionNear(Account account) {
        return false;
    }
    
    @Override
    protected void warnNearCondition(Account account) {
        
    }

    @Override
    protected boolean isConditionMet(Account account) {
        // With the plugin stopped, no account qualifies, so no removal is triggered through this
        // check.
        if (!ServerPlugin.isRunning(getController())) {
            return false;
        }

        for (FolderInfo fi : account.getFoldersCharged()) {
            if (!ServerServices.getInstance(getController()).getFolderSettingsDAO().isHosted(fi)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void applyCondition(Account account) {
        for (FolderInfo fi : account.getFoldersCharged()) {
            // The hosted state is read again here rather than taken over from isConditionMet, so a
            // folder that became hosted in between is kept.
            if (ServerServices.getInstance(getController()).getFolderSettingsDAO().isHosted(fi)) {
                continue;
            }
            logInfo(account + ": Removing " + fi
                + ". Not synced to the cloud");
            RemoteServiceRegistry.getService(getController(), FolderService.class)
                .removeFolder(fi, true, true);
        }
    }
}
