/*
 * Removes the folder named in the request through the folder service and replies OK. The folder's
 * owner account is read first, before removal; if that owner differs from the account of the
 * current call, the owner is handed to an AccountStateNotifier after the reply has gone out. An
 * IllegalStateException at any step is logged and answered with an internal error.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.FolderRemoveReply;
import de.prinonor.powerfolder.message.clientserver.FolderRemoveRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.AccountStateNotifier;

/**
 * Handle folder removal.
 */
class FolderRemoveHandler extends RequestHandler {

    FolderRemoveHandler(Controller controller, Member requester,
        D2DRequestMessage message)
    {
        super(controller, requester, message);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new FolderRemoveReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }

        FolderRemoveRequest request = (FolderRemoveRequest) this.request;

        try {
            // Find the account linked to the folder.
            Account account = getDaoProvider().getAccountDAO().findOwnerOfFolder(
                request.getFolderInfo());

            // Remove the folder.
            getFolderService().removeFolder(request.getFolderInfo(), true, true);

            replyOk();

            // Refresh owner account if required.
            if (account != null
                && !account.getOID().equals(
                    getSecurityService().getAccountDetails().getAccount()
                        .getOID()))
            {
                new AccountStateNotifier(getController()).notifyAccounts(account);
            }
        } catch (IllegalStateException ex) {
            logSevere(ex.getClass().getSimpleName()
                + " thrown during folder creation. Message: " + ex.getMessage(),
                ex);
            replyInternalError();
        }
    }
}
