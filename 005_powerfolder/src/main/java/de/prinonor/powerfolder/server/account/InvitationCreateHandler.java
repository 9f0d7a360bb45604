/*
 * Creates a folder invitation from a request that carries exactly one subject and one folder
 * permission. After the caller's admin right on the folder is checked, an account subject gets a
 * single invitation. That invitation is built by the folder's own FolderService and sent through
 * the registry's FolderService. A group subject is passed to the GroupController, and its status
 * code becomes the reply. Any other subject type, or a request with more or fewer than one subject
 * or permission, ends in an internal-error reply.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.GroupInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.InvitationCreateReply;
import de.prinonor.powerfolder.message.clientserver.InvitationCreateRequest;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.mount.GroupController;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;

@SuppressWarnings("unchecked")
class InvitationCreateHandler extends RequestHandler {
    
    InvitationCreateHandler(Controller controller, Member requester,
        D2DRequestMessage request)
    {
        super(controller, requester, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode status) {
        return new InvitationCreateReply(requestCode, status);
    }
    

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        
        InvitationCreateRequest req = (InvitationCreateRequest) request;
        if (req.getSubjects().size() != 1 || req.getPermissions().size() != 1) {
            replyInternalError();
            return;
        }
        
        D2DObject subject = req.getSubjects().iterator().next();
        FolderPermission permission = req.getPermissions().iterator().next();
        // checkAdminPermission sends FORBIDDEN itself when the check fails, so returning here is
        // enough.
        if (!checkAdminPermission(permission.getFolder())) {
            return;
        }
        
        FolderInfo fo = permission.getFolder();
        if (subject instanceof AccountInfo) {
            AccountInfo ai = (AccountInfo) subject;
            
            // The service is looked up for this particular folder, and that service builds the
            // invitation object.
            FolderService fs = getFolderServiceFor(fo);
            
            // Create a single invite
            Invitation invite = fs.createInvitation(permission);
            if (invite == null) {
                replyInternalError();
                return;
            }
            // The sender is the logged-in caller's username and the recipient is the subject
            // account's username.
            invite.setSender(getSecurityService().getAccountDetails().getAccount().getUsername());
            invite.setRecipient(ai.getUsername());
            RemoteServiceRegistry.getService(getController(), 
                FolderService.class).sendInvitation(invite, false);
            
            replyOk();
        } else if (subject instanceof GroupInfo) {
            GroupInfo gi = (GroupInfo) subject;
            GroupController controller = getGroupController();
            // A null controller means getGroupController has already logged and replied with an
            // error, so nothing more is sent.
            if (controller == null) {
                return;
            }
            StatusCode sc = controller.inviteGroup(
                gi, fo, permission.getMode());
            replyWithStatus(sc);
        } else {
            replyInternalError();
        }
    }
    
    
}
