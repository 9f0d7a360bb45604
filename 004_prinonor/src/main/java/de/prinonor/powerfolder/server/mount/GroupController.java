package de.prinonor.powerfolder.server.mount;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.GroupInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * Changes what the groups may do on folders, for the requests of the clients.
 */
public class GroupController extends PFComponent {

    public GroupController(Controller controller) {
        super(controller);
    }

    /**
     * Gives the group the mode on the folder in place of what it had; no
     * access removes its permissions on the folder.
     *
     * @return OK, NOT_FOUND for an unknown group, NOT_ACCEPTABLE for owner
     *         (not given to groups).
     */
    public StatusCode setGroupFolderPermission(GroupInfo groupInfo,
        FolderInfo folder, AccessMode mode)
    {
        if (mode == AccessMode.OWNER) {
            return StatusCode.NOT_ACCEPTABLE;
        }
        GroupDAO groupDAO = ServerServices.getInstance(getController())
            .getGroupDAO();
        Group group = groupDAO.findByOID(groupInfo.getOID());
        if (group == null) {
            return StatusCode.NOT_FOUND;
        }
        group.revokeAllFolderPermissions(folder);
        FolderPermission permission = FolderPermission.get(folder, mode);
        if (permission != null) {
            group.grant(permission);
        }
        groupDAO.store(group);
        logInfo(group + ": " + (permission != null
            ? permission.toString()
            : "no access") + " on " + folder);
        return StatusCode.OK;
    }

    /**
     * Invites the group to the folder: its members get the mode on it.
     */
    public StatusCode inviteGroup(GroupInfo groupInfo, FolderInfo folder,
        AccessMode mode)
    {
        if (mode == null || mode == AccessMode.NO_ACCESS) {
            return StatusCode.BAD_REQUEST;
        }
        return setGroupFolderPermission(groupInfo, folder, mode);
    }
}
