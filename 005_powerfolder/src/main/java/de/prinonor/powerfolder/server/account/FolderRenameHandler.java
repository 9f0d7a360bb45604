/*
 * Renames a folder for a client request through the folder service and maps the outcome to a reply
 * status. Success gives OK and a SecurityException from the service gives FORBIDDEN. An
 * IllegalStateException is logged as severe and answered as an internal error.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.FolderRenameReply;
import de.prinonor.powerfolder.message.clientserver.FolderRenameRequest;
import de.prinonor.powerfolder.security.SecurityException;

/**
 * A server-side handler of FolderRenameRequest
 */
class FolderRenameHandler extends RequestHandler
{
    FolderRenameHandler(Controller controller, Member requester,
                              D2DRequestMessage request)
    {
        super(controller, requester, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new FolderRenameReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        FolderRenameRequest req = (FolderRenameRequest) request;
        FolderService folderService = getFolderService();
        // Without a folder service the method returns here and sends no reply.
        if (folderService == null) {
            return;
        }
        try {
            folderService.renameFolder(req.getFolderInfo(), req.getName());
            // replyOk sits inside the try, so it is reached only when renameFolder returned
            // without throwing.
            replyOk();
        } catch (SecurityException e) {
            replyWithStatus(StatusCode.FORBIDDEN);
        } catch (IllegalStateException ise) {
            logSevere(ise.getClass().getSimpleName() + " thrown during folder creation. Message: " +  ise.getMessage(), ise);
            replyInternalError();
        }
    }
}
