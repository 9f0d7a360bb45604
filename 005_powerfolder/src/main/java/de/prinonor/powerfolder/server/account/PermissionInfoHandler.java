/*
 * Answers whether a single subject holds a single folder permission, replying OK on a match and
 * NOT_FOUND otherwise. The controller's SecurityManager checks a MemberInfo subject and the
 * SecurityService checks an AccountInfo subject. Any other subject type, or a request without
 * exactly one subject and one permission, falls through to NOT_FOUND.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.clientserver.PermissionInfoReply;
import de.prinonor.powerfolder.message.clientserver.PermissionInfoRequest;
import de.prinonor.powerfolder.security.FolderPermission;

class PermissionInfoHandler extends RequestHandler {

    PermissionInfoHandler(Controller controller, Member requester,
        D2DRequestMessage request)
    {
        super(controller, requester, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode status) {
        return new PermissionInfoReply(requestCode, status);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        
        PermissionInfoRequest req = (PermissionInfoRequest) request;
        // A wrong count of subjects or permissions gets NOT_FOUND, the same status as a denied
        // check, so the caller cannot tell the two cases apart.
        if (req.getSubjects().size() != 1 || req.getPermissions().size() != 1) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }

        // Check member
        D2DObject subject = req.getSubjects().iterator().next();
        FolderPermission permission = req.getPermissions().iterator().next();

        if (subject instanceof MemberInfo) {
            MemberInfo memberInfo = (MemberInfo) subject;
            if (getController().getSecurityManager().hasPermission(memberInfo,
                permission))
            {
                replyOk();
                return;
            }
        }

        if (subject instanceof AccountInfo) {
            AccountInfo ai = (AccountInfo) subject;
            if (getSecurityService().hasPermission(ai, permission)) {
                replyOk();
                return;
            }
        }
        
        // Reached whenever no check granted the permission, including for subjects of neither
        // type.
        replyWithStatus(StatusCode.NOT_FOUND);
    }
}
