/*
 * Lets the logged-in account accept or decline an invitation to a folder. The request must carry
 * exactly one subject and one permission, and the subject must be an AccountInfo whose username
 * matches the logged-in account. The invitation is looked up by recipient name among those stored
 * for the permission's folder. It is then passed to the security service's accept or decline call
 * according to the request flag, and the reply is OK.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.InvitationAcceptReply;
import de.prinonor.powerfolder.message.clientserver.InvitationAcceptRequest;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cache.ServerServices;

import java.util.Collection;

/**
 * A server-side handler of InvitationAcceptRequest
 */
class InvitationAcceptHandler extends RequestHandler
{
    InvitationAcceptHandler(Controller controller, Member requester,
                               D2DRequestMessage request)
    {
        super(controller, requester, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new InvitationAcceptReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        InvitationAcceptRequest req = (InvitationAcceptRequest) request;

        // Validate subjects and permissions
        if (req.getSubjects().size() != 1 ||
                req.getPermissions().size() != 1) {
            // Zero or several subjects or permissions, for example two permissions, are answered
            // as an internal error rather than as a bad request.
            replyInternalError();
            return;
        }

        // Each collection holds exactly one element at this point, so the first iterator element
        // is the only one.
        D2DObject subject = req.getSubjects().iterator().next();
        FolderPermission permission = req.getPermissions().iterator().next();
        if (!(subject instanceof AccountInfo)) {
            replyInternalError();
            return;
        }

        // Lookup the invitation
        Invitation invitation = null;
        AccountInfo accountInfo = (AccountInfo) subject;

        // The invitation must be addressed to the logged in account
        AccountDetails accountDetails = getSecurityService().getAccountDetails();
        // Missing account details or a missing account is treated as not allowed rather than as an
        // internal error.
        if (accountDetails == null || accountDetails.getAccount() == null) {
            replyWithStatus(StatusCode.FORBIDDEN);
            return;
        }
        String ownUsername = accountDetails.getAccount().createInfo().getUsername();
        // Comparing usernames keeps one account from accepting or declining an invitation
        // addressed to another; a null own username is rejected as well.
        if (ownUsername == null || !ownUsername.equals(accountInfo.getUsername())) {
            replyWithStatus(StatusCode.FORBIDDEN);
            return;
        }
        Collection<Invitation> invitations = ServerServices
                .getInstance(getController())
                .getInvitationDAO()
                .findByFolder(permission.getFolder());
        // The first invitation for the folder whose recipient equals the username is used, and any
        // further matches are ignored.
        for (Invitation inv : invitations) {
            if (inv.getRecipient().equals(accountInfo.getUsername())) {
                invitation = inv;
                break;
            }
        }
        // When there is no matching invitation for this folder and user, the reply is an internal
        // error.
        if (invitation == null) {
            replyInternalError();
            return;
        }
        if (req.isAccept()) {
            getSecurityService().acceptInvitation(invitation);
        } else {
            getSecurityService().declineInvitation(invitation);
        }
        replyOk();
    }

}
