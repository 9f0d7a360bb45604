package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.FolderPermission;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The reply to a PermissionListRequest: its status, the permissions on the folder and its open
 * invitations.
 */
public class PermissionListReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The folder permission of each account or group (their infos) */
    private Map<Serializable, FolderPermission> permissions;
    /** The open invitations to the folder, by invited account */
    private Map<AccountInfo, ?> invitations;

    public PermissionListReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public PermissionListReply(String requestCode, StatusCode statusCode,
        Map<Serializable, FolderPermission> permissions, Map<AccountInfo, ?> invitations)
    {
        super(requestCode, statusCode);
        this.permissions = permissions != null ? new HashMap<>(permissions) : null;
        this.invitations = invitations != null ? new HashMap<>(invitations) : null;
    }
}
