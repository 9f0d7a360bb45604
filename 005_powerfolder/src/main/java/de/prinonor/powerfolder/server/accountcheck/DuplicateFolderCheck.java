/*
 * Finds accounts holding two folders with the same name but different ids and removes the
 * redundant copy where that is unambiguous. isConditionMet only detects such a name clash;
 * applyCondition walks the folders again and, for each clash, loads both folder settings, requires
 * equal base paths, counts members and removes the copy that only this account holds and owns,
 * through the folder service. Clashes that cannot be resolved are skipped or logged.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.Util;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Check for account with duplicate folders via 2 different IDs.
 */
public class DuplicateFolderCheck extends AccountChecker {

    public DuplicateFolderCheck(Controller controller) {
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
        // Remembers the first id seen per name; a later folder with that name and a different id
        // is a clash, while repeats with the same id are not.
        Map<String, String> folderIdsByName = new HashMap<>(
            account.getPermissions().size());
        for (FolderInfo folderInfo : account.getFolders()) {
            if (!folderIdsByName.containsKey(folderInfo.getName())) {
                folderIdsByName.put(folderInfo.getName(), folderInfo.getId());
                continue;
            }

            String otherId = folderIdsByName.get(folderInfo.getName());
            if (!otherId.equals(folderInfo.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void applyCondition(Account account) {
        Map<String, FolderInfo> folderIdsByName = new HashMap<>(
            account.getPermissions().size());
        for (FolderInfo folderInfo : account.getFolders()) {
            if (!folderIdsByName.containsKey(folderInfo.getName())) {
                folderIdsByName.put(folderInfo.getName(), folderInfo);
                continue;
            }

            // Each later folder is compared only with the first one of its name; the map is not
            // updated after a removal.
            FolderInfo otherFolderInfo = folderIdsByName.get(folderInfo
                .getName());
            if (otherFolderInfo.equals(folderInfo)) {
                continue;
            }
            ServerServices domainProvider = ServerServices.getInstance(getController());
            // Both settings must be found, else the pair is skipped; their order in the result
            // does not matter because only base-path equality is tested next.
            Collection<FolderSettings> folderSettings = domainProvider
                .getFolderSettingsDAO().findByIds(folderInfo.getId(),
                    otherFolderInfo.getId());
            if (folderSettings.size() != 2) {
                continue;
            }
            Iterator<FolderSettings> it = folderSettings.iterator();
            Path basePath1 = it.next().getBasePath();
            Path basePath2 = it.next().getBasePath();
            // Continues only when both base paths are set and equal, so both ids point at the same
            // storage.
            if (basePath1 == null && basePath2 == null
                || !Util.equals(basePath1, basePath2))
            {
                continue;
            }
            // Counts accounts that have each folder; a count of 1 means only this account holds
            // it.
            int members1 = domainProvider.getAccountDAO().findAllByFolder(folderInfo)
                .size();
            int members2 = domainProvider.getAccountDAO().findAllByFolder(otherFolderInfo)
                .size();

            // Only remove folders that have no other members.
            if (members1 > 1 && members2 > 1) {
                logWarning("Unable to automatically clean up duplicate folder for "
                    + account.getUsername()
                    + ": "
                    + folderInfo.getLocalizedName()
                    + ". Folder IDs: "
                    + folderInfo.getId()
                    + ", "
                    + otherFolderInfo.getId()
                    + " @ "
                    + basePath1
                    + ". Both folders have multiple members. Manual cleanup is recommended.");
                continue;
            }
            FolderService service = RemoteServiceRegistry.getService(getController(),
                                                                 FolderService.class);
            // The first folder is preferred; if it has a single member that this account does not
            // own, the second folder is not tried.
            if (members1 == 1) {
                if (!account.equals(domainProvider.getAccountDAO()
                        .findOwnerOfFolder(folderInfo)))
                {
                    continue;
                }
                // Removes only the copy whose sole member owns it, leaving the other id in place.
                service.removeFolder(folderInfo, false, true);
                logWarning("Cleaned up duplicate folder for "
                    + account.getUsername() + ": "
                    + folderInfo.getLocalizedName() + ". Folder IDs: "
                    + folderInfo.getId() + ", "
                    + otherFolderInfo.getId()
                    + " @ " + basePath1);
            } else if (members2 == 1
                && account.equals(domainProvider.getAccountDAO().findOwnerOfFolder(
                    otherFolderInfo)))
            {
                service.removeFolder(otherFolderInfo,
                    false,
                    true);
                logWarning("Cleaned up duplicate folder for "
                    + account.getUsername() + ": "
                    + folderInfo.getLocalizedName() + ". Folder IDs: "
                    + otherFolderInfo.getId() + ", " + folderInfo.getId()
                    + " @ " + basePath1);
            }
        }
    }
}
