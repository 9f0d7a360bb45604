/*
 * Persists a group of accounts together with the permissions its members share, stored as an
 * eagerly loaded collection in its own table keyed by the group OID. grant keeps one folder
 * permission per folder id by revoking earlier ones on that folder before adding, while revoke and
 * revokeAllFolderPermissions take them away again. hasPermission, getPermissionFor, getFolders and
 * getOrgAdminPermissions all read that one collection. Equality and hash code rest on the OID
 * alone, so groups with the same OID are equal whatever their names or permissions.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.GroupInfo;

/**
 * A group of accounts. The permissions of a group (e.g. on folders) are held by each of its
 * members.
 */
@Entity
@Table(name = "AGroup")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Group implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String oid;
    private String name;
    private String organizationOID;
    @Lob
    private String notes;
    private String ldapDN;
    /**
     * A LinkedHashSet, so an equal permission is not held twice and iteration follows grant order;
     * convertCollections restores this type after loading.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "AGroup_permissions", joinColumns = @JoinColumn(name = "AGroup_oid"))
    @Column(name = "element")
    @Type(type = "permissionType")
    private Collection<Permission> permissions = new LinkedHashSet<>();

    protected Group() {
        // For hibernate
    }

    public Group(String name) {
        // Generates a random UUID as OID; use the two-argument constructor to keep an existing
        // OID.
        this(UUID.randomUUID().toString(), name);
    }

    public Group(String oid, String name) {
        this.oid = oid;
        this.name = name;
    }

    public String getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name, the OID if it has none
     */
    public String getDisplayName() {
        // Falls back to the OID when the name is null, empty or only whitespace, e.g. a name of "
        // " shows the OID.
        return name != null && !name.isBlank() ? name : oid;
    }

    public String getOrganizationOID() {
        return organizationOID;
    }

    public void setOrganizationOID(String organizationOID) {
        this.organizationOID = organizationOID;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void addNotesWithDate(String note) {
        notes = Account.appendNoteWithDate(notes, note);
    }

    public String getLdapDN() {
        return ldapDN;
    }

    public void setLdapDN(String ldapDN) {
        this.ldapDN = ldapDN;
    }

    /**
     * Returns the live collection rather than a copy; adding to it directly does not revoke other
     * permissions on the same folder as grant does.
     */
    public Collection<Permission> getPermissions() {
        return permissions;
    }

    public void grant(Permission... newPermissions) {
        for (Permission permission : newPermissions) {
            // Replacing rather than adding means granting read-write on a folder that had read
            // leaves only read-write.
            if (permission instanceof FolderPermission) {
                // One permission per folder
                revokeAllFolderPermissions(((FolderPermission) permission).getFolder());
            }
            permissions.add(permission);
        }
    }

    public void revoke(Permission... revokePermissions) {
        for (Permission permission : revokePermissions) {
            // Removal goes by equals, so an equal permission is removed, not only the same object;
            // a permission not held is ignored.
            permissions.remove(permission);
        }
    }

    public void revokeAllFolderPermissions(FolderInfo folder) {
        // An explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Permission> it = permissions.iterator();
        while (it.hasNext()) {
            Permission permission = it.next();
            // Matches by folder id rather than by FolderInfo equality, so a permission of any mode
            // on that folder is removed.
            if (permission instanceof FolderPermission
                && ((FolderPermission) permission).getFolder().id.equals(folder.id))
            {
                it.remove();
            }
        }
    }

    public boolean hasPermission(Permission permission) {
        // A null request is never granted.
        if (permission == null) {
            return false;
        }
        for (Permission held : permissions) {
            // A held permission that implies the request is enough, so what counts depends on each
            // permission type's implies.
            if (held.equals(permission) || held.implies(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the permission the group holds on the folder, null if none
     */
    public FolderPermission getPermissionFor(FolderInfo folder) {
        FolderPermission best = null;
        for (Permission permission : permissions) {
            if (permission instanceof FolderPermission) {
                FolderPermission fp = (FolderPermission) permission;
                // Keeps the permission whose mode compares greatest; on a tie the first one found
                // stays.
                if (fp.getFolder().id.equals(folder.id)
                    && (best == null || fp.getMode().compareTo(best.getMode()) > 0))
                {
                    best = fp;
                }
            }
        }
        return best;
    }

    /**
     * @return the folders the group has a permission on
     */
    public Collection<FolderInfo> getFolders() {
        // Folders equal to one already collected are dropped, and the order follows the
        // permissions.
        Collection<FolderInfo> folders = new LinkedHashSet<>();
        for (Permission permission : permissions) {
            if (permission instanceof FolderPermission) {
                folders.add(((FolderPermission) permission).getFolder());
            }
        }
        return folders;
    }

    public Collection<OrganizationAdminPermission> getOrgAdminPermissions() {
        Collection<OrganizationAdminPermission> result = new ArrayList<>();
        for (Permission permission : permissions) {
            if (permission instanceof OrganizationAdminPermission) {
                result.add((OrganizationAdminPermission) permission);
            }
        }
        return result;
    }

    public GroupInfo createInfo() {
        // Uses the display name, so the info carries the OID as name when the group has none.
        return new GroupInfo(oid, getDisplayName());
    }

    /**
     * Replaces the collections loaded by the database with plain ones, so the group can be used
     * and sent after its session is closed.
     */
    public void convertCollections() {
        // Copies into a fresh LinkedHashSet, and a null collection becomes an empty one, so later
        // calls need not check for null.
        permissions = permissions != null ? new LinkedHashSet<>(permissions) : new LinkedHashSet<>();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares OIDs only and expects this group's OID to be non-null, else this throws
        // NullPointerException.
        return obj instanceof Group && oid.equals(((Group) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return "Group " + name + " (" + oid + ")";
    }
}
