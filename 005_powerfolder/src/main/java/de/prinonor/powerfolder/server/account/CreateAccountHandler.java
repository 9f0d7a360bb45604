/*
 * Registers a new account from the username and password of a create-account request, marks it
 * activated at once and replies CREATED, CONFLICT or an internal error.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.CreateAccountReply;
import de.prinonor.powerfolder.message.clientserver.CreateAccountRequest;
import de.prinonor.powerfolder.security.Account;

import java.util.Date;

/**
 * Handle creation of new user accounts on server.
 */
class CreateAccountHandler extends RequestHandler {

    CreateAccountHandler(Controller controller, Member requester,
        D2DRequestMessage message)
    {
        super(controller, requester, message);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new CreateAccountReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }

        CreateAccountRequest request = (CreateAccountRequest) this.request;

        try {
            Account account = getAccountService().register(
                request.getUsername(), request.getPassword(), false, null, null,
                false);
            // A null account from register is answered with CONFLICT, and nothing is stored.
            if (account != null) {
                // Confirm
                account.setActivationDate(new Date());
                getDaoProvider().getAccountDAO().store(account);

                replyWithStatus(StatusCode.CREATED);
            } else {
                replyWithStatus(StatusCode.CONFLICT);
            }
        } catch (RuntimeException e) {
            logSevere(e.getClass().getSimpleName()
                + " thrown during login. Message: " + e.getMessage(), e);
            replyInternalError();
        }
    }
}
