/*
 * Lists all share links of one folder for callers with admin permission on it. The folder id is
 * resolved to a FolderInfo, the current account from the security service is checked for folder
 * admin permission, and every stored link of the folder is turned into share link info against
 * this server's info before the reply is sent.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.ShareLinkListReply;
import de.prinonor.powerfolder.message.clientserver.ShareLinkListRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;

import java.util.ArrayList;
import java.util.Collection;

class ShareLinkListHandler extends RequestHandler {

    ShareLinkListHandler(Controller controller, Member requester,
        D2DRequestMessage message)
    {
        super(controller, requester, message);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ShareLinkListReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }

        // The server info is read once and shared by every converted link.
        ServerInfo server = ServerPlugin.findServerInfo(getController());

        ShareLinkListRequest request = (ShareLinkListRequest) this.request;
        FolderInfo folderInfo = FolderInfoFactory.lookupInstance(request.getFolderId());

        Account acc = getSecurityService().getAccountDetails().getAccount();

        // Without admin permission on the folder the answer is FORBIDDEN and no links are read.
        if (!getSecurityService().hasPermission(acc.createInfo(),
            FolderPermission.admin(folderInfo)))
        {
            replyWithStatus(StatusCode.FORBIDDEN);
            return;
        }

        Collection<FileLink> linksList = getDaoProvider().getFileLinkDAO().findAllByFolder(
            folderInfo);

        // Create list of share link infos from the links of the folder.
        Collection shareLinks = new ArrayList<>();
        // A folder with no links yields an OK reply with an empty list, not NOT_FOUND.
        for (FileLink link : linksList) {
            shareLinks.add(link.toShareLinkInfo(server));
        }

        sendMessage(new ShareLinkListReply(request.getRequestCode(),
            StatusCode.OK, shareLinks));
    }
}
