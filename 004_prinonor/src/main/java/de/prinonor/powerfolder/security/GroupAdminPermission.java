/*
 * Grants administration of one group identified by its OID. It implies only an equal permission,
 * and equality and hash code both follow the group OID, so two instances for the same group match
 * in a permission set.
 */
package de.prinonor.powerfolder.security;

import java.util.Objects;

/**
 * The holder administers one group: its members and folders.
 */
public class GroupAdminPermission implements Permission {
    private static final long serialVersionUID = 1L;

    private final String groupOID;

    public GroupAdminPermission(Group group) {
        this(group.getOID());
    }

    public GroupAdminPermission(String groupOID) {
        this.groupOID = groupOID;
    }

    public String getGroupOID() {
        return groupOID;
    }

    @Override
    public String getId() {
        // Joins the OID and the class simple name, e.g. "abc_GroupAdminPermission".
        return groupOID + "_" + getClass().getSimpleName();
    }

    @Override
    public boolean implies(Permission permission) {
        // Covers only the same group and nothing else.
        return equals(permission);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GroupAdminPermission
            && Objects.equals(groupOID, ((GroupAdminPermission) obj).groupOID);
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
