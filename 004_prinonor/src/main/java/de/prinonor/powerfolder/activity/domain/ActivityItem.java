/*
 * Describes one recorded activity as a persistent entity: its kind, creation time, the initiating
 * and receiving accounts, and links to up to three detail records. The package-private constructor
 * is called by ActivityItemFactory.ActivityBuilder.build(), which sets exactly one of the three
 * detail links. Hibernate uses the protected constructor when loading stored rows.
 */
package de.prinonor.powerfolder.activity.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import de.prinonor.powerfolder.security.Account;

/**
 * One activity: its type, when it happened, the account that did it, the account it was done
 * to, and the file, invitation or permission it was about.
 */
@Entity
public class ActivityItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A random UUID string set at construction, so an item has its key before it is stored.
     */
    @Id
    private String oid;
    /**
     * Stored as the constant's name, so renaming an ActivityType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ActivityType type;
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;
    @ManyToOne
    private Account initiator;
    @ManyToOne
    private Account recipient;
    @OneToOne
    private FileActivity fileActivity;
    @OneToOne
    private InvitationActivity invitationActivity;
    @OneToOne
    private PermissionActivity permissionActivity;

    /**
     * Leaves every field null; Hibernate fills them from the row.
     */
    protected ActivityItem() {
        // For hibernate
    }

    /**
     * Package-private, so code outside this package builds items through ActivityItemFactory.
     */
    ActivityItem(ActivityType type, Account initiator, Account recipient,
        FileActivity fileActivity, InvitationActivity invitationActivity,
        PermissionActivity permissionActivity)
    {
        this.oid = UUID.randomUUID().toString();
        // The creation date is the time of construction, not the time the item is stored.
        this.creationDate = new Date();
        this.type = type;
        this.initiator = initiator;
        this.recipient = recipient;
        this.fileActivity = fileActivity;
        this.invitationActivity = invitationActivity;
        this.permissionActivity = permissionActivity;
    }

    public String getOID() {
        return oid;
    }

    public ActivityType getType() {
        return type;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Account getInitiator() {
        return initiator;
    }

    public Account getRecipient() {
        return recipient;
    }

    public FileActivity getFileActivity() {
        return fileActivity;
    }

    public InvitationActivity getInvitationActivity() {
        return invitationActivity;
    }

    public PermissionActivity getPermissionActivity() {
        return permissionActivity;
    }

    @Override
    public String toString() {
        return "ActivityItem " + type + " by " + initiator + " at " + creationDate;
    }
}
