/*
 * Lists who has access to a folder. After validating the request and checking that the calling
 * node may read the folder, it fetches every folder permission and every pending invitation from
 * the SecurityService. Each AccountInfo found as a permission key or an invitation key is stamped
 * with the last-modified time of its size-256 avatar file. Both maps are then sent back in one
 * PermissionListReply.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.clientserver.PermissionListReply;
import de.prinonor.powerfolder.message.clientserver.PermissionListRequest;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.core.AvatarFiles;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
class PermissionListHandler extends RequestHandler {
    
    PermissionListHandler(Controller controller, Member requester,
        D2DRequestMessage request)
    {
        super(controller, requester, request);
    }
    
    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode status) {
        return new PermissionListReply(requestCode, status);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        
        PermissionListRequest req = (PermissionListRequest) request;
        // The folder is resolved from the id in the request through FolderInfoFactory, and that
        // instance is used for the permission check and for both lookups.
        FolderInfo folder = FolderInfoFactory.lookupInstance(
            req.getFolderId());
        if (!checkReadPermission(folder)) {
            replyWithStatus(StatusCode.FORBIDDEN);
            return;
        }
        
        Map<Serializable, FolderPermission> permissions = 
            getSecurityService().getAllFolderPermissions(folder);

        // Add avatar dates
        Path avatarFolder = getDaoProvider().getServerFolder().getMaintenanceFolder().getLocalBase()
            .resolve("resources/web-resources/avatars").resolve("user");

        // Keys are Serializable, so only keys that are AccountInfo get an avatar date; other key
        // types pass through unchanged.
        for (Map.Entry<Serializable, FolderPermission> entry : permissions.entrySet()) {
            if (entry.getKey() instanceof AccountInfo) {
                AccountInfo accountInfo = (AccountInfo) entry.getKey();
                Path avatarFile = AvatarFiles.getInstance(getController()).getAvatarFile(
                    accountInfo.getOID(), 256);
                // Zero stands for no avatar. If reading the file's modification time throws an
                // IOException, for example because the file is absent, the default stays.
                long time = 0;
                try {
                    time = Files.getLastModifiedTime(avatarFile).toMillis();
                } catch (IOException e) {
                    // Ignore. No avatar.
                }
                // The date is set on the key object held in the map, so it travels with the map in
                // the reply.
                accountInfo.setAvatarLastModifiedDate(time);
            }
        }

        // Add avatar dates
        Map<AccountInfo, ?> invitations = getSecurityService()
            .getInvitations(folder);

        // Invitation keys get the same treatment, so invited accounts also carry avatar dates,
        // with zero when none can be read.
        for (Map.Entry<AccountInfo, ?> entry : invitations.entrySet()) {
            AccountInfo accountInfo = entry.getKey();
            Path avatarFile = AvatarFiles.getInstance(getController()).getAvatarFile(
                accountInfo.getOID(), 256);
            long time = 0;
            try {
                time = Files.getLastModifiedTime(avatarFile).toMillis();
            } catch (IOException e) {
                // Ignore. No avatar.
            }
            accountInfo.setAvatarLastModifiedDate(time);
        }

        requester.sendMessagesAsynchron( new PermissionListReply(
            request.getRequestCode(), StatusCode.OK, permissions, invitations));
    }
}
