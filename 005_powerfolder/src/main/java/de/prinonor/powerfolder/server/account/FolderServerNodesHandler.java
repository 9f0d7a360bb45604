/*
 * Tells a device which servers host the folders it lists, using the folder service's hosting
 * lookup. A null folder list answers NOT_FOUND and a null result an internal error. When folders
 * were listed but no hosting server was found, each folder is mounted on this server before the
 * reply is sent.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.clientserver.FolderServerNodesReply;
import de.prinonor.powerfolder.message.clientserver.FolderServerNodesRequest;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;

import java.util.Arrays;
import java.util.Collection;

/**
 * Returns list of servers that this folder is mounted on.
 */
class FolderServerNodesHandler extends RequestHandler {

    FolderServerNodesHandler(Controller controller, Member requester,
        D2DRequestMessage message)
    {
        super(controller, requester, message);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new FolderServerNodesReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }

        FolderServerNodesRequest request = (FolderServerNodesRequest) this.request;
        FolderInfo[] foInfos = request.getFolderInfos();
        if (foInfos == null) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }

        Collection<MemberInfo> servers = getFolderService().getHostingServers(
            foInfos);

        // The isFine check avoids building the log string, which joins every server, unless fine
        // logging is on.
        if (isFine()) {
            logFine(requester.getNick() + ": Retrieved servers for "
                + foInfos.length + " folders: "
                + servers);
        }

        if (servers == null) {
            replyInternalError();
            return;
        }

        // The reply still carries the list found before mounting, so in this case the device
        // receives an empty server array; an empty folder array never triggers mounting and simply
        // yields the servers returned for it.
        if (foInfos.length > 0 && servers.isEmpty()) {
            logWarning(requester.getNick()
                + ": Severs not found for folders of device: "
                + Arrays.asList(foInfos) + ". Mounting here now.");

            // If not found a node then mount here
            for (FolderInfo fi : foInfos) {
                ServerPlugin.findInstance(getController()).getFolderMounter().mount(fi);
            }
        }

        sendMessage(new FolderServerNodesReply(request.getRequestCode(),
            StatusCode.OK, servers.toArray(new MemberInfo[0])));
    }
}
