package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.Collection;

/**
 * Asks whether an account or a device has a folder permission.
 */
public class PermissionInfoRequest extends FolderPermissionsRequest {

    private static final long serialVersionUID = 100L;

    public PermissionInfoRequest(String requestCode, Collection<D2DObject> subjects,
        Collection<FolderPermission> permissions)
    {
        super(requestCode, subjects, permissions);
    }
}
