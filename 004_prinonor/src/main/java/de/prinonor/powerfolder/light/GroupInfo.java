/*
 * Holds a group's OID and display name as a D2DObject value. Equality and hashing use only the
 * OID, so the name plays no part in map or set lookups.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.d2d.D2DObject;

import java.util.Objects;

/**
 * Short reference to a group: its OID and name. Equal if the OIDs are equal.
 */
public class GroupInfo implements D2DObject {

    private static final long serialVersionUID = 1L;

    private String oid;
    private String name;

    protected GroupInfo() {
        // For persistence
    }

    public GroupInfo(String oid, String name) {
        this.oid = oid;
        this.name = name;
    }

    public String getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof GroupInfo && Objects.equals(oid, ((GroupInfo) o).oid);
    }

    @Override
    public int hashCode() {
        // A null OID hashes to 0, which agrees with equals, since Objects.equals treats two null
        // OIDs as equal.
        return oid == null ? 0 : oid.hashCode();
    }

    @Override
    public String toString() {
        return "Group '" + name + "'";
    }
}
