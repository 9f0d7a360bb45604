/*
 * Answers a client's request for the activities of the logged-in account since a given date. The
 * account comes from the security service's account details. Its activities are fetched from the
 * server's activity controller and sent back asynchronously in a reply that carries the list with
 * status OK.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.ActivityListReply;
import de.prinonor.powerfolder.message.clientserver.ActivityListRequest;
import de.prinonor.powerfolder.security.SecurityException;

import java.util.Date;
import java.util.List;

class ActivityListHandler extends RequestHandler
{
    ActivityListHandler(Controller controller, Member requester,
                        D2DRequestMessage request)
    {
        super(controller, requester, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ActivityListReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        ActivityListRequest activityListRequest = (ActivityListRequest) request;
        AccountDetails accountDetails;
        // A SecurityException while resolving the logged-in account becomes an internal-error
        // reply instead of propagating out of process.
        try {
            accountDetails = getSecurityService().getAccountDetails();
        } catch (SecurityException e) {
            replyInternalError();
            return;
        }

        Date since = activityListRequest.getStartDate();
        // When the request has no start date, no lookup is made and this method sends nothing.
        if (since != null) {
            List activities = getServer().getActivityController().getActivitySince(accountDetails.getAccount(), since);
            requester.sendMessagesAsynchron(new ActivityListReply(activityListRequest.getRequestCode(), StatusCode.OK, activities));
        }
    }
}
