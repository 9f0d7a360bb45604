package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.Collection;

/**
 * Takes the permission of an account or a group on a folder away.
 */
public class PermissionRemoveRequest extends FolderPermissionsRequest {

    private static final long serialVersionUID = 100L;

    public PermissionRemoveRequest(String requestCode, Collection<D2DObject> subjects,
        Collection<FolderPermission> permissions)
    {
        super(requestCode, subjects, permissions);
    }
}
