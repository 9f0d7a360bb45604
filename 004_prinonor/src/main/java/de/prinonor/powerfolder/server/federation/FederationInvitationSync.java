package de.prinonor.powerfolder.server.federation;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * Shares folders with the accounts of federated services: sends invitations to them and tells them
 * when an invitation was accepted, declined or a folder was renamed; takes the invitations,
 * answers and renames they send.
 */
public class FederationInvitationSync extends BaseServiceManager {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * What each service answered to the last invitation: true if it keeps the
     * invitation for its account to accept.
     */
    private final Map<ServerInfo, Boolean> acceptedBy = new ConcurrentHashMap<>();

    private final ServerServices dataStore;

    public FederationInvitationSync(Controller controller) {
        super(controller);
        dataStore = ServerServices.getInstance(controller);
    }

    /**
     * Creates the secret with which the federated service acts for the
     * account. The account keeps it per service.
     *
     * @return the secret.
     */
    public String createAccessToken(ServerInfo server, Account account) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String secret = Base64.getUrlEncoder().withoutPadding().encodeToString(
            bytes);
        account.getTokens().put(server, secret);
        dataStore.getAccountCache().store(account);
        return secret;
    }

    // Sending ////////////////////////////////////////////////////////////////

    /**
     * Sends the invitation of the sender to the target account at the
     * service.
     *
     * @return the HTTP status of the answer, 503 if the service did not
     *         answer.
     */
    public int sendInvite(ServerInfo server, Invitation invitation,
        Account targetAccount, Account senderAccount)
    {
        JSONObject json = new JSONObject();
        try {
            FolderInfo folder = invitation.folder;
            json.put(FederationPaths.INVITATION_ID, invitation.getOID());
            json.put(FederationPaths.FOLDER, new JSONObject()
                .put(Invitation2.FOLDER_ID, folder.getId())
                .put(FederationPaths.NAME, folder.getName())
                .put(FederationPaths.PERMISSION, invitation.getPermission()
                    .getMode().name()));
            json.put(FederationPaths.SENDER, senderAccount.getUsername());
            json.put(FederationPaths.SENDER_ID, senderAccount.getOID());
            JSONObject details = new FederatedAccountService(getController())
                .buildAccountDetailsJson(senderAccount);
            if (details != null) {
                json.put(FederationPaths.SENDER_DETAILS, details);
            }
            json.put(Invitation2.RECIPIENT, targetAccount != null
                ? targetAccount.getUsername()
                : invitation.getRecipient());
            if (invitation.getInvitationText() != null) {
                json.put(Invitation2.INVITATION_TEXT, invitation
                    .getInvitationText());
            }
        } catch (JSONException e) {
            logWarning("Unable to build invitation " + invitation + ": " + e);
            return StatusCode.BAD_REQUEST.getCode();
        }
        HttpResponse response = post(server,
            FederationPaths.FEDERATION_INVITATION_PATH,
            FederationPaths.INVITE_ACTION, json);
        if (response == null) {
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }
        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_OK) {
            JSONObject answer = readJson(response);
            acceptedBy.put(server, answer != null && answer.optBoolean(
                FederationPaths.ACCEPT_INVITATIONS, false));
        }
        return status;
    }

    /**
     * @return true if the service keeps the last invitation sent to it for
     *         its account to accept.
     */
    public boolean wasAccepted(ServerInfo server) {
        return Boolean.TRUE.equals(acceptedBy.get(server));
    }

    /**
     * Tells the service the invitation came from that it was accepted here.
     */
    public void syncInvitation(Invitation invitation) {
        sendResponse(invitation, true);
    }

    /**
     * Tells the service the invitation came from that it was declined here.
     */
    public void removeInvitation(Invitation invitation) {
        sendResponse(invitation, false);
    }

    /**
     * Tells the federated services the new name of the folder.
     */
    public void syncFolder(FolderInfo folder) {
        JSONObject json = new JSONObject();
        try {
            json.put(FederationPaths.SHARE_ID, folder.getId());
            json.put(FederationPaths.NAME, folder.getName());
        } catch (JSONException e) {
            return;
        }
        for (ServerInfo partner : dataStore.getCacheRegistry()
            .findValidatedFederationServices())
        {
            HttpResponse response = post(partner,
                FederationPaths.FEDERATION_FOLDER_RENAME_PATH,
                FederationPaths.FOLDER_RENAME_ACTION, json);
            if (response == null) {
                logWarning("Folder rename of " + folder + " not sent to "
                    + partner + ". Service not reachable");
            } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
                && response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND)
            {
                logWarning("Folder rename of " + folder + " refused by "
                    + partner + ". Status code: "
                    + response.getStatusLine().getStatusCode());
            }
        }
    }

    private void sendResponse(Invitation invitation, boolean accepted) {
        ServerInfo server = invitation.getServer();
        if (server == null || !server.isFederatedService()) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put(FederationPaths.INVITATION_ID, invitation.getOID());
            json.put(FederationPaths.ACCEPTED, accepted);
        } catch (JSONException e) {
            return;
        }
        HttpResponse response = post(server,
            FederationPaths.FEDERATION_INVITATION_ACCEPT_DECLINE_PATH,
            accepted
                ? FederationPaths.INVITE_ACCEPT_ACTION
                : FederationPaths.INVITE_DECLINE_ACTION, json);
        if (response == null
            || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
            logWarning("Answer to invitation " + invitation.getOID()
                + " not taken by " + server + ". Status: "
                + (response == null ? "not reachable" : String
                    .valueOf(response.getStatusLine().getStatusCode())));
        }
    }

    private HttpResponse post(ServerInfo server, String pathKey,
        String actionKey, JSONObject json)
    {
        FederationUrlBuilder url = new FederationUrlBuilder(server, pathKey)
            .withAction(actionKey);
        if (url == null) {
            logInfo("Action " + actionKey + " not supported by federation version "
                + server.getFederationVersion() + " of " + server);
            return null;
        }
        return doPost(url, json);
    }

    private JSONObject readJson(HttpResponse response) {
        try {
            if (response.getEntity() == null) {
                return null;
            }
            return new JSONObject(EntityUtils.toString(response.getEntity()));
        } catch (IOException | JSONException e) {
            logFine("Unreadable answer: " + e);
            return null;
        }
    }

    // Receiving //////////////////////////////////////////////////////////////

    /**
     * Takes an invitation of a federated service to an account of this
     * service. The folder is known here as stored at that service. The
     * invitation is kept for the account to accept if invitations need to be
     * agreed to, else the account gets the permission at once.
     *
     * @return 200, 400 for an incomplete invitation, 409 if the account is
     *         unknown or the invitation known already.
     */
    public int receiveInvitation(Invitation2 received) {
        FolderInfo folder = received.getFolderInfo();
        if (received.getIdentifier() == null || folder == null
            || received.getRecipient() == null)
        {
            return StatusCode.BAD_REQUEST.getCode();
        }
        Account recipient = findAccount(received.getRecipient());
        if (recipient == null
            || dataStore.getServerSettingsDAO().load(received.getIdentifier()) != null)
        {
            return StatusCode.CONFLICT.getCode();
        }
        new FederatedAccountService(getController())
            .createProxySenderAccount(received);

        FolderSettings settings = dataStore.getFolderSettingsDAO().load(
            folder.getId());
        if (settings == null) {
            settings = FolderSettings.createDefaultSettings(folder,
                getController());
        }
        settings.setServer(received.getServer());
        dataStore.getFolderInfoDAO().store(folder);
        dataStore.getFolderSettingsDAO().store(settings);

        FolderPermission permission = FolderPermission.get(folder, received
            .getMode());
        if (permission == null) {
            return StatusCode.BAD_REQUEST.getCode();
        }
        if (ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED
            .getValueBoolean(getController()))
        {
            Invitation invitation = new Invitation(permission, received
                .getIdentifier());
            invitation.setSender(received.getSenderUsername());
            invitation.setRecipient(recipient.getUsername());
            invitation.setServer(received.getServer());
            invitation.setInvitationText(received.getInvitationText());
            dataStore.getServerSettingsDAO().store(invitation);
            logInfo(received + ": kept for " + recipient + " to accept");
        } else {
            recipient.grant(permission);
            dataStore.getAccountCache().store(recipient);
            logInfo(received + ": " + recipient + " got " + permission);
        }
        return StatusCode.OK.getCode();
    }

    /**
     * Takes the answer of a federated service to an invitation sent from
     * here: if accepted, its recipient gets the permission. The invitation is
     * done either way.
     *
     * @return 200, 404 if the invitation is unknown.
     */
    public int processInvitationResponse(String invitationId, boolean accepted) {
        Invitation invitation = dataStore.getServerSettingsDAO().load(
            invitationId);
        if (invitation == null) {
            return StatusCode.NOT_FOUND.getCode();
        }
        if (accepted) {
            Account recipient = findAccount(invitation.getRecipient());
            if (recipient == null) {
                return StatusCode.NOT_FOUND.getCode();
            }
            recipient.grant(invitation.getPermission());
            dataStore.getAccountCache().store(recipient);
            logInfo(recipient + " accepted invitation " + invitationId
                + " at a federated service");
        }
        dataStore.getServerSettingsDAO().delete(invitation);
        return StatusCode.OK.getCode();
    }

    /**
     * Deletes an invitation a federated service withdrew.
     *
     * @return 200, 404 if the invitation is unknown.
     */
    public int deleteInvitation(String invitationId) {
        Invitation invitation = dataStore.getServerSettingsDAO().load(
            invitationId);
        if (invitation == null) {
            return StatusCode.NOT_FOUND.getCode();
        }
        dataStore.getServerSettingsDAO().delete(invitation);
        return StatusCode.OK.getCode();
    }

    /**
     * Renames a folder that is stored at a federated service (shareID, name).
     */
    public StatusCode renameFolder(JSONObject json) {
        String id = json.optString(FederationPaths.SHARE_ID, null);
        String name = json.optString(FederationPaths.NAME, null);
        if (id == null || name == null || name.trim().isEmpty()) {
            return StatusCode.BAD_REQUEST;
        }
        FolderSettings settings = dataStore.getFolderSettingsDAO().load(id);
        if (settings == null || !settings.isStoredInFederation()) {
            return StatusCode.NOT_FOUND;
        }
        FolderInfo renamed = FolderInfoFactory.lookupInstance(id, name.trim());
        dataStore.getFolderInfoDAO().store(renamed);
        settings.setFolder(renamed);
        dataStore.getFolderSettingsDAO().store(settings);
        return StatusCode.OK;
    }

    private Account findAccount(String usernameOrEmail) {
        if (usernameOrEmail == null) {
            return null;
        }
        String name = usernameOrEmail.trim().toLowerCase();
        Account account = dataStore.getAccountCache().findByUsername(name);
        if (account == null) {
            account = dataStore.getAccountCache().findByEmail(name);
        }
        return account;
    }
}
