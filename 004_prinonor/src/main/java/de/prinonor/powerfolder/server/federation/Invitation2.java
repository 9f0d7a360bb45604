package de.prinonor.powerfolder.server.federation;

import org.json.JSONObject;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.AccessMode;

/**
 * An invitation to a folder that a federated service sent to one of the accounts of this service,
 * as read from its JSON: invitationID, folder (ID, name, permission), sender, senderID,
 * senderDetails, recipient and the invitation text.
 */
public class Invitation2 {

    static final String RECIPIENT = "recipient";
    static final String INVITATION_TEXT = "invitationText";
    static final String FOLDER_ID = "ID";

    private final String identifier;
    private final String folderId;
    private final String folderName;
    private final AccessMode mode;
    private final String senderUsername;
    private final String senderId;
    private final JSONObject senderDetails;
    private final String recipient;
    private final String invitationText;
    private final ServerInfo server;

    /**
     * @param server
     *            the service the invitation comes from.
     */
    public Invitation2(JSONObject json, ServerInfo server) {
        this.server = server;
        this.identifier = json.optString(FederationPaths.INVITATION_ID, null);
        JSONObject folder = json.optJSONObject(FederationPaths.FOLDER);
        this.folderId = folder != null ? folder.optString(FOLDER_ID, null) : null;
        this.folderName = folder != null ? folder.optString(FederationPaths.NAME, null) : null;
        String permission = folder != null
            ? folder.optString(FederationPaths.PERMISSION, null)
            : null;
        AccessMode m = FederationPaths.DEFAULT_ACCESS_MODE;
        if (permission != null) {
            try {
                m = AccessMode.valueOf(permission.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                // Unknown mode: the default
            }
        }
        this.mode = m;
        this.senderUsername = json.optString(FederationPaths.SENDER, null);
        this.senderId = json.optString(FederationPaths.SENDER_ID, null);
        this.senderDetails = json.optJSONObject(FederationPaths.SENDER_DETAILS);
        this.recipient = json.optString(RECIPIENT, null);
        this.invitationText = json.optString(INVITATION_TEXT, null);
    }

    /**
     * @return the id of the invitation, the same on both services.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return the folder, null if the invitation names none.
     */
    public FolderInfo getFolderInfo() {
        if (folderId == null || folderName == null) {
            return null;
        }
        return FolderInfoFactory.lookupInstance(folderId, folderName);
    }

    public AccessMode getMode() {
        return mode;
    }

    public String getSenderUsername() {
        return senderUsername;
    }

    public String getSenderId() {
        return senderId;
    }

    public JSONObject getSenderDetails() {
        return senderDetails;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getInvitationText() {
        return invitationText;
    }

    public ServerInfo getServer() {
        return server;
    }

    @Override
    public String toString() {
        return "Invitation " + identifier + " of " + senderUsername + " to "
            + recipient + " for " + folderName + " from " + server;
    }
}
