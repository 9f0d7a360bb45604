package de.prinonor.powerfolder.security;

import java.io.Serializable;

/**
 * Something an account or group may be granted. Permissions are stored by their id.
 */
public interface Permission extends Serializable {
    /**
     * @return the id this permission is stored under
     */
    String getId();

    /**
     * @param permission
     *            the permission to check
     * @return true if holding this permission also grants the given one
     */
    boolean implies(Permission permission);
}
