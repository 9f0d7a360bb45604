/*
 * Sets a group's access mode on one folder and then pushes the change to the accounts in that
 * group. Accounts come from the account cache and groups from the group DAO, both taken from
 * ServerServices at construction. One AccountStateNotifier is created with the instance and reused
 * for every notification.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.GroupInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;

import org.jetbrains.annotations.NotNull;

public class ServerFolders {

    private final AccountDAO accountDAO;
    private final GroupDAO groupDAO;
    private final AccountStateNotifier accountStateNotifier;

    /**
     * Package-private, so instances are created only within this package, with the server services
     * already available.
     */
    ServerFolders(Controller controller, ServerServices services) {
        this.accountDAO = services.getAccountCache();
        this.groupDAO = services.getGroupDAO();
        this.accountStateNotifier = new AccountStateNotifier(controller);
    }

    public void removeGroupMembers(GroupInfo groupInfo,
                                            AccountInfo... members) {
    }

    public void addGroupMembers(GroupInfo groupInfo,
                                         AccountInfo... members) {
    }

    public void updateAccount(AccountInfo aInfo, String pw) {
    }


    public void deleteGroup(GroupInfo gInfo) {
    }

    public void renameGroup(GroupInfo gInfo, String name) {
    }

    public void setGroupMembers(GroupInfo gInfo, AccountInfo... aInfos) {
    }

    public void clearGroupMembers(GroupInfo gInfo, AccountInfo... aInfos) {
    }

    public StatusCode setGroupFolderAccess(@NotNull GroupInfo gInfo,
                                           @NotNull FolderInfo folderInfo,
                                           @NotNull AccessMode accessMode) {
        // An unknown group OID returns NOT_FOUND without storing anything or notifying anyone.
        Group group = groupDAO.findByOID(gInfo.getOID());
        if (group == null) {
            return StatusCode.NOT_FOUND;
        }

        // All of the group's permissions on this folder are revoked before granting, so the call
        // replaces the previous mode. NO_ACCESS therefore just removes access: a group that had
        // some mode on the folder ends up with no permission on it.
        group.revokeAllFolderPermissions(folderInfo);
        if (accessMode != AccessMode.NO_ACCESS) {
            group.grant(FolderPermission.get(folderInfo, accessMode));
        }
        groupDAO.store(group);

        // Notification runs after the group is stored, with one notifyAccounts call per account,
        // so each member's nodes see the stored permission state.
        notifyGroupAccounts(group);
        return StatusCode.OK;
    }

    private void notifyGroupAccounts(Group group) {
        for (Account account : accountDAO.findAllByGroup(group)) {
            accountStateNotifier.notifyAccounts(account);
        }
    }

}
