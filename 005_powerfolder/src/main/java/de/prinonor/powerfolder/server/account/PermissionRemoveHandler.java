/*
 * Removes a folder permission from one account or one group on behalf of a folder admin. It
 * applies the same subject and permission count check and admin check as a permission change. For
 * an account it deletes the matching invitation for the folder, notifies the account state
 * notifier, and clears the permission by passing null to the security service. For a group it sets
 * the folder mode to NO_ACCESS through the group controller and replies with that call's status.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.GroupInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.PermissionRemoveReply;
import de.prinonor.powerfolder.message.clientserver.PermissionRemoveRequest;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cache.InvitationDAO;
import de.prinonor.powerfolder.server.cluster.AccountStateNotifier;
import de.prinonor.powerfolder.server.mount.GroupController;

import java.util.Collection;

/**
 * A server-side handler of PermissionRemoveRequest
 */
class PermissionRemoveHandler extends RequestHandler
{
    PermissionRemoveHandler(Controller controller, Member requester,
                              D2DRequestMessage request)
    {
        super(controller, requester, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new PermissionRemoveReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        PermissionRemoveRequest req = (PermissionRemoveRequest) request;

        // Validate subjects and permissions
        if (req.getSubjects().size() != 1 ||
                req.getPermissions().size() != 1) {
            // Anything other than one subject and one permission, for example an empty subject
            // set, is answered as an internal error.
            replyInternalError();
            return;
        }

        D2DObject subject = req.getSubjects().iterator().next();
        FolderPermission permission = req.getPermissions().iterator().next();

        // Check permissions
        if (!checkAdminPermission(permission.getFolder())) {
            // When the admin check fails, this method sends no reply of its own.
            return;
        }

        // Account settings
        if (subject instanceof AccountInfo) {
            AccountInfo accountInfo = (AccountInfo) subject;

            // Update invitation
            Invitation invitation = null;
            InvitationDAO invitationDAO = ServerServices.getInstance(getController()).getInvitationDAO();
            Collection<Invitation> invitations = invitationDAO
                    .findByFolder(permission.getFolder());
            // Only the first invitation for the folder addressed to this username is deleted.
            for (Invitation inv : invitations) {
                if (inv.getRecipient().equals(accountInfo.getUsername())) {
                    invitation = inv;
                    break;
                }
            }
            if (invitation != null) {
                invitationDAO.delete(invitation);

                // Refresh the account
                Account account = ServerServices.getInstance(getController()).getAccountDAO()
                        .findByDisplayName(accountInfo.getUsername());
                AccountStateNotifier accountRefresher = new AccountStateNotifier(getController());
                // The account found by display name is passed to the notifier after the invitation
                // has been deleted.
                accountRefresher.notifyAccounts(account);
            }
            // Passing a null permission clears the account's permission on the folder; this step
            // runs whether or not an invitation was found.
            getSecurityService().setFolderPermission(accountInfo, permission.getFolder(), null);
            replyOk();
        }

        // Group settings
        else if (subject instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) subject;
            GroupController groupController = getGroupController();
            if (groupController == null) {
                // Without a group controller the request ends with no reply.
                return;
            }
            // Groups do not get a null mode; for them, removal is expressed as
            // AccessMode.NO_ACCESS.
            StatusCode code = groupController.setGroupFolderPermission(groupInfo,
                    permission.getFolder(), AccessMode.NO_ACCESS);
            replyWithStatus(code);
        } else {
            replyInternalError();
            return;
        }
    }
}
