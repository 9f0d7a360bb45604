/*
 * Applies a profile change request from a client to the logged-in account on the server and
 * answers with a status. After the base-class validation it reads the requested fields and fetches
 * the current account from the security service. It copies each non-null field onto that account,
 * hands any new e-mail list to the account service, and saves the account through the account DAO.
 * The reply status comes from the e-mail update when that returned ACCEPTED or FORBIDDEN, and is
 * OK otherwise.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.AccountChangeReply;
import de.prinonor.powerfolder.message.clientserver.AccountChangeRequest;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountDAO;

import java.util.Collection;

/**
 * A server-side handler of AccountChangeRequest
 */
class AccountChangeHandler extends RequestHandler
{
    AccountChangeHandler(Controller controller, Member requester,
                         D2DRequestMessage request)
    {
        super(controller, requester, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        // Builds a reply of this handler's reply type that carries only the request code and a
        // status.
        return new AccountChangeReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        AccountChangeRequest req = (AccountChangeRequest) request;
        String firstname = req.getFirstname();
        String surname = req.getSurname();
        String telephone = req.getTelephone();
        Collection<String> emails = req.getEmails();

        AccountDetails accountDetails = getSecurityService().getAccountDetails();
        if (accountDetails == null) {
            replyInternalError();
            return;
        }
        Account account = accountDetails.getAccount();
        if (account == null) {
            replyInternalError();
            return;
        }

        // Null means the field is left unchanged; an empty string is not null, so it would be
        // stored.
        if (firstname != null) {
            account.setFirstname(firstname);
        }
        if (surname != null) {
            account.setSurname(surname);
        }
        if (telephone != null) {
            account.setTelephone(telephone);
        }
        // Stays null when no e-mail list was sent, which leads the flow to the plain OK reply at
        // the end.
        StatusCode accountServiceCode = null;
        if (emails != null) {
            accountServiceCode = getAccountService().updateEmails(account, emails.toArray(new String[0])).getStatus();
        }
        AccountDAO accountDao = getDaoProvider().getAccountDAO();
        if (accountDao == null) {
            replyInternalError();
            return;
        }
        // The account is stored even when the e-mail update returned FORBIDDEN, so name and
        // telephone changes are kept in that case.
        accountDao.store(account);

        // Report the outcome of the email update
        if (accountServiceCode == StatusCode.ACCEPTED ||
                accountServiceCode == StatusCode.FORBIDDEN) {
            replyWithStatus(accountServiceCode);
            return;
        }
        replyOk();

    }
}
