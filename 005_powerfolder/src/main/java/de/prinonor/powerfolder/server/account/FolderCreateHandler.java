/*
 * Creates a folder on the server for a client request and replies with the outcome. The folder
 * service performs the creation. An empty file list for the new folder is then passed to the
 * requesting member's own message handling. The reply status depends on whether the requester can
 * read the folder afterwards.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.message.FileList;
import de.prinonor.powerfolder.message.clientserver.FolderCreateReply;
import de.prinonor.powerfolder.message.clientserver.FolderCreateRequest;
import de.prinonor.powerfolder.security.FolderPermission;

/**
 * A server-side handler of FolderCreateRequest
 */
class FolderCreateHandler extends RequestHandler
{
    FolderCreateHandler(Controller controller, Member requester,
                        D2DRequestMessage request)
    {
        super(controller, requester, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new FolderCreateReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        FolderCreateRequest req = (FolderCreateRequest) request;
        // throws exception if fails to create
        try {
            getFolderService().createFolder(req.getFolderInfo());
            // The file list carries an empty FileInfo array because the folder has just been
            // created.
            FileList fileList = new FileList(req.getFolderInfo(), new FileInfo[0], 0);
            requester.handleMessage(fileList, null);
        } catch (IllegalStateException ise) {
            logSevere(ise.getClass().getSimpleName() + " thrown during folder creation. Message: " +  ise.getMessage(), ise);
            replyInternalError();
            return;
        }
        // The reply is CREATED when the requester holds read permission on the new folder and
        // CONFLICT when not. For example, a folder that was created but is not readable by the
        // requester still yields CONFLICT.
        if (getSecurityService().hasPermission(requester.getAccountInfo(), FolderPermission.read(req.getFolderInfo()))) {
            replyWithStatus(StatusCode.CREATED);
        } else {
            replyWithStatus(StatusCode.CONFLICT);
        }

    }
}
