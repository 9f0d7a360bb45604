package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Proxy;

/**
 * An invitation of a user (the recipient, by username or email) to a folder with a permission,
 * sent by another user from one of their devices. It is stored until the recipient accepts or
 * declines it, and sent to the recipient's nodes.
 */
@Entity
@Proxy(lazy = false)
public class Invitation extends Message {

    private static final long serialVersionUID = 100L;

    @Id
    private String oid;

    /**
     * The folder the recipient is invited to. No proxy, since callers read the field directly.
     */
    @ManyToOne
    public FolderInfo folder;

    @Enumerated(EnumType.STRING)
    private AccessMode mode;

    private String sender;
    private String recipient;

    @ManyToOne
    private MemberInfo senderDevice;

    /**
     * The server the invitation comes from, if from another one.
     */
    @ManyToOne
    private ServerInfo server;

    @Column(length = 4096)
    private String invitationText;

    /**
     * The field list of the sync profile suggested to the recipient.
     */
    private String suggestedSyncProfile;

    protected Invitation() {
        // For hibernate
    }

    /**
     * @param permission
     *            the permission on the folder the recipient gets
     */
    public Invitation(FolderPermission permission) {
        this(permission, UUID.randomUUID().toString());
    }

    /**
     * @param permission
     *            the permission on the folder the recipient gets
     * @param oid
     *            the id of the invitation
     */
    public Invitation(FolderPermission permission, String oid) {
        this.oid = oid;
        setPermission(permission);
    }

    /**
     * A copy of another invitation under a new id.
     */
    public Invitation(Invitation other) {
        this.oid = UUID.randomUUID().toString();
        this.folder = other.folder;
        this.mode = other.mode;
        this.sender = other.sender;
        this.recipient = other.recipient;
        this.senderDevice = other.senderDevice;
        this.server = other.server;
        this.invitationText = other.invitationText;
        this.suggestedSyncProfile = other.suggestedSyncProfile;
    }

    public String getOID() {
        return oid;
    }

    public FolderPermission getPermission() {
        return FolderPermission.get(folder, mode);
    }

    public void setPermission(FolderPermission permission) {
        this.folder = permission.getFolder();
        this.mode = permission.getMode();
    }

    /**
     * @return the username of the user who invites
     */
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * @return the username or email of the invited user
     */
    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    /**
     * @return the device the invitation was sent from
     */
    public MemberInfo getSenderDevice() {
        return senderDevice;
    }

    public void setSenderDevice(MemberInfo senderDevice) {
        this.senderDevice = senderDevice;
    }

    public ServerInfo getServer() {
        return server;
    }

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    public String getInvitationText() {
        return invitationText;
    }

    public void setInvitationText(String invitationText) {
        this.invitationText = invitationText;
    }

    /**
     * @return the sync profile suggested to the recipient, null if none
     */
    public SyncProfile getSuggestedSyncProfile() {
        return suggestedSyncProfile != null
            ? SyncProfile.getSyncProfileByFieldList(suggestedSyncProfile)
            : null;
    }

    public void setSuggestedSyncProfile(SyncProfile syncProfile) {
        this.suggestedSyncProfile = syncProfile != null
            ? syncProfile.getFieldList()
            : null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Invitation && oid.equals(((Invitation) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return "Invitation " + oid + " to " + folder + " (" + mode + ") from "
            + sender + " to " + recipient;
    }
}
