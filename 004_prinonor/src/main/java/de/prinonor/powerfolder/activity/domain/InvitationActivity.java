/*
 * Holds the folder permission that an invitation activity was about, under its own random key;
 * ActivityItem refers to it one-to-one.
 */
package de.prinonor.powerfolder.activity.domain;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Type;

import de.prinonor.powerfolder.security.FolderPermission;

/**
 * The folder permission an invitation activity was about.
 */
@Entity
public class InvitationActivity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String oid;
    /**
     * Mapped through the Hibernate type registered under the name permissionType, not as an entity
     * relation.
     */
    @Type(type = "permissionType")
    private FolderPermission permission;

    protected InvitationActivity() {
        // For hibernate
    }

    /**
     * The permission is stored as given, null included.
     */
    public InvitationActivity(FolderPermission permission) {
        this.oid = UUID.randomUUID().toString();
        this.permission = permission;
    }

    public String getOID() {
        return oid;
    }

    public FolderPermission getPermission() {
        return permission;
    }
}
