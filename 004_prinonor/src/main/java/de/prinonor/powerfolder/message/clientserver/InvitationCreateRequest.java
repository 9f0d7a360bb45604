/*
 * Invites accounts or groups to folders by handing the subjects and permissions to the shared
 * permissions request base, which copies both and requires both in isValid.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.Collection;

/**
 * Invites an account or a group to a folder.
 */
public class InvitationCreateRequest extends FolderPermissionsRequest {

    private static final long serialVersionUID = 100L;

    public InvitationCreateRequest(String requestCode, Collection<D2DObject> subjects,
        Collection<FolderPermission> permissions)
    {
        super(requestCode, subjects, permissions);
    }
}
