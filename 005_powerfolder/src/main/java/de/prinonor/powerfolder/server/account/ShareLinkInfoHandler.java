/*
 * Looks up the share link for one file and returns its info, built against this server's own
 * server info. The link id is computed from the folder id and the file's relative path and used
 * for a direct findById lookup instead of a search; an unknown id answers NOT_FOUND.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfoReply;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfoRequest;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.util.IdGenerator;

class ShareLinkInfoHandler extends RequestHandler {

    ShareLinkInfoHandler(Controller controller, Member requester,
        D2DRequestMessage message)
    {
        super(controller, requester, message);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ShareLinkInfoReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }

        ShareLinkInfoRequest request = (ShareLinkInfoRequest) this.request;

        // Generate link id
        String fileRelativePath = request.getFileRelativePath();
        String linkId = IdGenerator.generateFileLinkID(request.getFolderId(),
            fileRelativePath);

        FileLink link = getDaoProvider().getFileLinkDAO().findById(linkId);

        ServerInfo server = ServerPlugin.findServerInfo(getController());

        // Only an existing link produces an OK reply; the server info is fetched either way.
        if (link != null) {
            sendMessage(new ShareLinkInfoReply(request.getRequestCode(),
                StatusCode.OK, link.toShareLinkInfo(server)));
        } else {
            replyWithStatus(StatusCode.NOT_FOUND);
        }
    }
}
