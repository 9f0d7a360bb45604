/*
 * Updates an existing share link for a folder admin. It resolves the folder from the link's folder
 * id and requires admin permission on that folder for the logged-in account. It then loads the
 * link by its id, copies the expiration, download limit, password and upload setting onto it,
 * stores it, and replies OK. A missing folder id yields BAD_REQUEST, and a missing or unknown link
 * id yields NOT_FOUND.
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
import de.prinonor.powerfolder.message.clientserver.ShareLinkChangeReply;
import de.prinonor.powerfolder.message.clientserver.ShareLinkChangeRequest;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfo;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * A server-side handler of ShareLinkChangeRequest
 */
class ShareLinkChangeHandler extends RequestHandler
{
    ShareLinkChangeHandler(Controller controller, Member requester,
                           D2DRequestMessage request)
    {
        super(controller, requester, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ShareLinkChangeReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        ShareLinkChangeRequest req = (ShareLinkChangeRequest) request;

        ShareLinkInfo linkInfo = req.getShareLinkInfo();
        if (linkInfo.getFolderId() == null) {
            replyWithStatus(StatusCode.BAD_REQUEST);
            return;
        }
        FolderInfo folderInfo = FolderInfoFactory.lookupInstance(linkInfo.getFolderId());
        // The admin check uses the account from the security service's account details, not the
        // requesting member.
        if (!getSecurityService().hasPermission(getSecurityService().getAccountDetails().getAccount().createInfo(), FolderPermission.admin(folderInfo))) {
            replyWithStatus(StatusCode.FORBIDDEN);
            return;
        }
        String fileLinkId = linkInfo.getId();
        if (fileLinkId == null) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }
        FileLink link = getDaoProvider().getFileLinkDAO().findById(fileLinkId);
        if (link == null) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }

        // All good, make all the changes.
        link.setExpirationDate(linkInfo.getExpirationDate());
        link.setMaxDownloads(linkInfo.getMaxDownloads());
        // A blank or missing password clears the link password. A non-blank password is stored
        // unless it carries a hash prefix: for example, a value starting with "SHA-256" leaves the
        // stored password unchanged.
        if (StringUtils.isNotBlank(linkInfo.getPassword())) {
            // Only update if not already an MD5 or SHA-256 hash
            String sentPass = linkInfo.getPassword();
            if (!sentPass.startsWith("MD5") && !sentPass.startsWith("SHA-256")) {
                link.setPassword(sentPass);
            }
        } else {
            link.setPassword(null);
        }
        // When upload is enabled, the public permission is read-write on the whole folder;
        // otherwise it is read only. The second argument is true in both cases.
        if (linkInfo.isUploadEnabled()) {
            link.setPublicPermission(FolderPermission.readWrite(folderInfo), true);
        } else {
            link.setPublicPermission(FolderPermission.read(folderInfo), true);
        }

        getDaoProvider().getFileLinkDAO().store(link);
        sendMessage(new ShareLinkChangeReply(req.getRequestCode(), StatusCode.OK));
    }
}
