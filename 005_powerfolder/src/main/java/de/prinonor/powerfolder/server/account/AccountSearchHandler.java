/*
 * Answers an account search request from the web invite auto-complete. After validation and two
 * configuration switches, it builds an AccountFilterModel from the keyword, queries the account
 * DAO and replies with light AccountInfo objects. Every early exit sends its own status reply
 * through the RequestHandler helpers, so process ends right after each one. When the org-only
 * switch is on, the logged-in caller's organization narrows the filter before the query runs.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.AccountSearchReply;
import de.prinonor.powerfolder.message.clientserver.AccountSearchRequest;
import de.prinonor.powerfolder.security.Account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
class AccountSearchHandler extends RequestHandler {

    AccountSearchHandler(Controller controller, Member requester, 
        D2DRequestMessage request) 
    {
        super(controller, requester, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode status) {
        return new AccountSearchReply(requestCode, status);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        
        AccountSearchRequest req = (AccountSearchRequest) request;
        String keyword = req.getKeyword();
        
        // With auto-complete switched off, the caller gets NOT_FOUND rather than an empty OK list.
        if (!ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED.getValueBoolean(getController()))
        {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }

        AccountFilterModel filterModel = new AccountFilterModel();
        filterModel.setQueryname(keyword);
        // Caps the result at ten accounts, so a short keyword that matches many users still yields
        // a small list.
        filterModel.setMaxResults(10);

        if (ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED.getValueBoolean(getController())) {
            AccountDetails caller = getSecurityService().getAccountDetails();
            // A missing caller details object or account counts as a server fault. A caller with
            // no organization simply gets NOT_FOUND, since there is no organization to search
            // within.
            if (caller == null) {
                replyWithStatus(StatusCode.INTERNAL_SERVER_ERROR);
                return;
            }
            Account callerAcc = caller.getAccount();
            if (callerAcc == null) {
                replyWithStatus(StatusCode.INTERNAL_SERVER_ERROR);
                return;
            }
            String callerOrgID = callerAcc.getOrganizationOID();
            if (callerOrgID == null) {
                replyWithStatus(StatusCode.NOT_FOUND);
                return;
            }
            filterModel.setMemberOfOrganizationOID(callerOrgID);
        }

        Collection<AccountInfo> foundAccountInfo = 
            new ArrayList<AccountInfo>();
        Collection<Account> foundAccounts = getDaoProvider().getAccountDAO()
            .findByFilter(filterModel);
        
        for (Account a : foundAccounts) {
            AccountInfo ai = a.createInfo();
            // Merges the account's email list with its primary address into a set. If the primary
            // address is already in the list, the set keeps one copy, so an account listing two
            // addresses, one of them the primary, reports two.
            Set<String> emails = new HashSet<String>(a.getEmails());
            if (a.getEmail() != null) {
                emails.add(a.getEmail());
            }
            ai.setEmails(emails);
            foundAccountInfo.add(ai);
        }
        sendMessage(new AccountSearchReply(
            request.getRequestCode(), StatusCode.OK, foundAccountInfo));
    }
}
