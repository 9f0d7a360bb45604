/*
 * Sets up a share link for a file or folder and returns its details. After the folder id check and
 * the admin check, it asks the folder service for the file link of the target file. It then looks
 * up the link under an id generated from the folder id and the relative path, so getFileLink must
 * leave a link stored under that id, or the request ends as an internal error. The requested
 * settings are applied, the link is stored, and the reply is CREATED with link info built for this
 * server.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.ShareLinkCreateReply;
import de.prinonor.powerfolder.message.clientserver.ShareLinkCreateRequest;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfo;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.util.IdGenerator;

/**
 * A server-side handler of ShareLinkCreateRequest
 */
class ShareLinkCreateHandler extends RequestHandler
{
    ShareLinkCreateHandler(Controller controller, Member requester,
                           D2DRequestMessage request)
    {
        super(controller, requester, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ShareLinkCreateReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        ShareLinkCreateRequest req = (ShareLinkCreateRequest) request;

        ShareLinkInfo linkInfo = req.getShareLinkInfo();
        String folderId = linkInfo.getFolderId();
        // Without a folder id no folder can be resolved, so the request is rejected with
        // BAD_REQUEST.
        if (folderId == null) {
            replyWithStatus(StatusCode.BAD_REQUEST);
            return;
        }
        FolderInfo folderInfo = FolderInfoFactory.lookupInstance(linkInfo.getFolderId());
        if (!getSecurityService().hasPermission(getSecurityService().getAccountDetails().getAccount().createInfo(), FolderPermission.admin(folderInfo))) {
            replyWithStatus(StatusCode.FORBIDDEN);
            return;
        }
        String relativePath = linkInfo.getFileRelativePath();
        // A null relative path becomes the empty string, and this one value feeds both the file
        // lookup and the link id, so both use the same key.
        if (relativePath == null) {
            relativePath = "";
        }
        FileInfo fileInfo = FileInfoFactory.lookupInstance(folderInfo, relativePath);
        // Only the exception matters here, because the returned link is not used; a
        // SecurityException becomes FORBIDDEN.
        try {
            // throws exception if permission denied
            getFolderService().getFileLink(fileInfo);
        } catch (SecurityException e) {
            replyWithStatus(StatusCode.FORBIDDEN);
            return;
        }
        // The id is derived from the folder id and the possibly empty relative path, the same pair
        // used for the file lookup.
        String fileLinkId = IdGenerator.generateFileLinkID(folderId, relativePath);
        FileLink link = getDaoProvider().getFileLinkDAO().findById(fileLinkId);
        if (link == null) {
            replyInternalError();
            return;
        }
        link.setExpirationDate(linkInfo.getExpirationDate());
        link.setMaxDownloads(linkInfo.getMaxDownloads());
        // Unlike the change handler, this stores the password exactly as sent, including null or
        // blank values, with no hash-prefix check.
        link.setPassword(linkInfo.getPassword());
        if (linkInfo.isUploadEnabled()) {
            link.setPublicPermission(FolderPermission.readWrite(folderInfo), true);
        } else {
            link.setPublicPermission(FolderPermission.read(folderInfo), true);
        }
        getDaoProvider().getFileLinkDAO().store(link);
        // The server info is passed to toShareLinkInfo, so the returned link details are built for
        // this server.
        ServerInfo serverInfo = ServerPlugin.findServerInfo(getController());
        sendMessage(new ShareLinkCreateReply(req.getRequestCode(), StatusCode.CREATED, link.toShareLinkInfo(serverInfo)));
    }
}
