package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A request about folder permissions of accounts, groups or devices: the subjects and the
 * permissions it is about.
 */
public abstract class FolderPermissionsRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final Collection<D2DObject> subjects;
    private final Collection<FolderPermission> permissions;

    protected FolderPermissionsRequest(String requestCode, Collection<D2DObject> subjects,
        Collection<FolderPermission> permissions)
    {
        super(requestCode);
        this.subjects = subjects != null ? new ArrayList<>(subjects) : null;
        this.permissions = permissions != null ? new ArrayList<>(permissions) : null;
    }

    /**
     * @return the accounts, groups or devices the request is about
     */
    public Collection<D2DObject> getSubjects() {
        return subjects;
    }

    /**
     * @return the folder permissions the request is about
     */
    public Collection<FolderPermission> getPermissions() {
        return permissions;
    }

    /**
     * @return true if the request code and the subjects and the permissions are set
     */
    @Override
    public boolean isValid() {
        return super.isValid() && subjects != null && permissions != null;
    }
}
