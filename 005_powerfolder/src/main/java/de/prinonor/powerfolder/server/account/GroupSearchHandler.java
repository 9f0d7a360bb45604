/*
 * Answers group auto-complete searches with up to ten groups matching the keyword as query name.
 * The search runs only when web invite auto-complete is enabled in the server configuration; when
 * the organization-only option is also on, results are limited to groups of the calling account's
 * organization. Matching groups are converted to their info form before being sent.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.GroupSearchReply;
import de.prinonor.powerfolder.message.clientserver.GroupSearchRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Handler for group search requests on server.
 */
class GroupSearchHandler extends RequestHandler {

    GroupSearchHandler(Controller controller, Member requester,
        D2DRequestMessage message)
    {
        super(controller, requester, message);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new GroupSearchReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        GroupSearchRequest request = (GroupSearchRequest) this.request;
        String keyword = request.getKeyword();

        // Disabled auto-complete answers NOT_FOUND before any database access.
        if (!ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED.getValueBoolean(getController())) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }

        GroupFilterModel model = new GroupFilterModel();
        model.setQueryname(keyword);
        model.setMaxResults(10);
        // In organization-only mode, missing account details or account answer
        // INTERNAL_SERVER_ERROR, while an account without an organization answers NOT_FOUND, so
        // such users get no suggestions rather than unrestricted ones.
        if (ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED.getValueBoolean(getController())) {
            AccountDetails accountDetails = getSecurityService()
                    .getAccountDetails();
            if (accountDetails == null) {
                replyWithStatus(StatusCode.INTERNAL_SERVER_ERROR);
                return;
            }
            Account account = accountDetails.getAccount();
            if (account == null) {
                replyWithStatus(StatusCode.INTERNAL_SERVER_ERROR);
                return;
            }

            String organizationOID = account.getOrganizationOID();
            if (organizationOID == null) {
                replyWithStatus(StatusCode.NOT_FOUND);
                return;
            }

            model.setMemberOfOrganizationOID(organizationOID);
        }

        // The collection holds each group's info object, not the Group itself; an empty DAO result
        // still gives an OK reply with an empty list.
        Collection groups = new ArrayList<>();
        for (Group group : getDaoProvider().getGroupDAO().getGroups(model)) {
            groups.add(group.createInfo());
        }

        sendMessage(new GroupSearchReply(request.getRequestCode(),
            StatusCode.OK, groups));
    }

}
