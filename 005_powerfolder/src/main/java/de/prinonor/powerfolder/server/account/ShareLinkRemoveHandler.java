/*
 * Deletes a share link by id when the current account has admin permission on the link's folder.
 * The link is loaded first, so the permission check uses the folder stored with the link rather
 * than anything the request names; the reply is NOT_FOUND, FORBIDDEN or, after deletion, OK.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.message.clientserver.ShareLinkRemoveReply;
import de.prinonor.powerfolder.message.clientserver.ShareLinkRemoveRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

class ShareLinkRemoveHandler extends RequestHandler {

    ShareLinkRemoveHandler(Controller controller, Member requester,
        D2DRequestMessage message)
    {
        super(controller, requester, message);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ShareLinkRemoveReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }

        ShareLinkRemoveRequest request = (ShareLinkRemoveRequest) this.request;
        String shareLinkId = request.getShareLinkId();

        FileLink link = getDaoProvider().getFileLinkDAO().findById(shareLinkId);
        if (link == null) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }

        Account acc = getSecurityService().getAccountDetails().getAccount();

        if (!getSecurityService().hasPermission(acc.createInfo(),
            FolderPermission.admin(link.getFolderInfo())))
        {
            replyWithStatus(StatusCode.FORBIDDEN);
            return;
        }

        // Deletion runs before the OK reply is built, so OK is sent only once delete has returned.
        getDaoProvider().getFileLinkDAO().delete(link);
        sendMessage(new ShareLinkRemoveReply(request.getRequestCode(),
            StatusCode.OK));
    }
}
