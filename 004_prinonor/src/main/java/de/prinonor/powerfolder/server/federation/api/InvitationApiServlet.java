/*
 * Serves the federation invitation API. One entry point reads the "action" request parameter and
 * routes to handlers that parse a JSON body and delegate to a FederationInvitationSync. A
 * FederationServiceManager maps the request to the federated server that sent it. Every request
 * first needs a non-blank action and then the federated-sharing setting switched on; only then is
 * the action matched. The JSON handlers turn the delegate's result into a message with a matching
 * HTTP status, and a JSONException inside them becomes a 400 reply.
 */
package de.prinonor.powerfolder.server.federation.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.federation.FederationInvitationSync;
import de.prinonor.powerfolder.server.federation.FederationServiceManager;
import de.prinonor.powerfolder.server.federation.Invitation2;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to process API calls for invitations / folders.
 */
public class InvitationApiServlet extends BaseServlet {

    /**
     * Receives, answers and deletes invitations and renames folders; the constructor creates it,
     * so each servlet instance holds its own.
     */
    private FederationInvitationSync invitationService;
    /**
     * Used here only to map an incoming request to the ServerInfo of the sending service; a null
     * result means no known service.
     */
    private FederationServiceManager serviceManager;

    public InvitationApiServlet(Controller controller) {
        super(controller);
        this.invitationService = new FederationInvitationSync(controller);
        this.serviceManager = new FederationServiceManager(controller);
    }

    /**
     * GET is handled exactly like POST, so every action is reachable with either method, though
     * the handlers that read a body still need one.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // The action name is matched case-insensitively below, so "Invite" and "INVITE" both reach
        // handleInvite.
        String action = request.getParameter("action");
        if (StringUtils.isBlank(action)) {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_action"),
                StatusCode.BAD_REQUEST);
            return;
        }

        // Checked after the blank test, so a missing action gets 400 even when sharing is off.
        // With sharing off, every named action gets 403, reusing the invalid-action message.
        if (!ConfigurationEntry.SERVER_FEDERATED_SHARING.getValueBoolean(getController())) {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_action"),
                StatusCode.FORBIDDEN);
            return;
        }

        if ("invite".equalsIgnoreCase(action)) {

            handleInvite(request, response);

        } else if ("accept".equalsIgnoreCase(action) || "decline".equalsIgnoreCase(action)) {

            // Accept and decline share one handler; whether the invitation is accepted comes from
            // the JSON "accepted" field, not from which action name was sent.
            handleInvitationResponse(request, response);

        } else if ("invitationDeletion".equalsIgnoreCase(action)) {

            handleInvitationDeletion(request, response);

        } else if ("getInvitationConfig".equalsIgnoreCase(action)) {

            handleInvitationConfig(response);

        } else if ("folderRename".equalsIgnoreCase(action)) {

            handleFolderRename(request, response);

        } else {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_action"),
                StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Send config depending on server setup.
     */
    private void handleInvitationConfig(HttpServletResponse response) {
        // Replies with a status and no body: 403 when agreeing to invitations is disabled and 200
        // otherwise, so callers must read the status code.
        if (!ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED
            .getValueBoolean(getController()))
        {
            response.setStatus(StatusCode.FORBIDDEN.getCode());
        } else {
            response.setStatus(StatusCode.OK.getCode());
        }
    }

    /**
     * Validates an invitation.
     */
    private void handleInvite(HttpServletRequest request,
                              HttpServletResponse response)
        throws IOException
    {
        try {
            JSONObject json = RequestUtils.getJsonBody(request);
            if (json == null) {
                sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_json"),
                    StatusCode.BAD_REQUEST);
                return;
            }
            // The sender must resolve to a known service before the invitation is built, because
            // Invitation2 takes that ServerInfo together with the JSON.
            ServerInfo server = serviceManager.getServiceFromRequest(request);
            if (server == null) {
                sendMessageWithStatus(request, response, t(request, "federation.api.error.service_not_found"),
                    StatusCode.NOT_FOUND);
                return;
            }
            Invitation2 invitation = new Invitation2(json, server);
            int errorCode = invitationService.receiveInvitation(invitation);
            // Only CONFLICT becomes an error reply; any other code from receiveInvitation falls
            // through to the success reply below.
            if (errorCode == StatusCode.CONFLICT.getCode()) {
                sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_invitation", invitation.getIdentifier()),
                    StatusCode.CONFLICT);
                return;
            }

            // Send back the status of "allow invitations".
            JSONObject jsonResponse = new JSONObject();
            // The flag is read at reply time, so the sender learns whether invitations are agreed
            // to here right now, whatever receiveInvitation returned.
            jsonResponse.put("acceptInvitations",
                    ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED.getValueBoolean(getController()));
            sendJSONObject(request, response, jsonResponse);
        } catch (JSONException e) {
            // Reached when the body cannot be parsed or when building the Invitation2 throws; the
            // parser message is passed into the reply.
            sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_json_with_reason", e.getMessage()),
                StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Receives an invitation response (accept / decline).
     */
    private void handleInvitationResponse(HttpServletRequest request,
                                          HttpServletResponse response)
        throws IOException
    {
        try {
            JSONObject json = RequestUtils.getJsonBody(request);
            if (json == null) {
                sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_json"),
                    StatusCode.BAD_REQUEST);
                return;
            }

            // Both keys are required: getString and getBoolean throw JSONException when a key is
            // absent or has the wrong type, which ends in the 400 reply below.
            String invitationId = json.getString("invitationID");
            boolean accepted = json.getBoolean("accepted");
            int errorCode = invitationService.processInvitationResponse(invitationId, accepted);

            // Only NOT_FOUND stops the request; every other code is reported as success. This
            // message is a fixed English string with the id appended, not a translated key.
            if (errorCode == StatusCode.NOT_FOUND.getCode()) {
                // Invitation not found, cancel process.
                sendMessageWithStatus(request, response, "Invalid invitation (not found/already exists) " +
                        invitationId,
                    StatusCode.NOT_FOUND);
                return;
            }
            sendMessageWithStatus(request, response, t(request, "federation.api.success.invitation"), StatusCode.OK);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_json_with_reason", e.getMessage()),
                StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Deletes an invitation.
     */
    private void handleInvitationDeletion(HttpServletRequest request,
                                          HttpServletResponse response)
        throws IOException
    {
        try {
            JSONObject json = RequestUtils.getJsonBody(request);
            if (json == null) {
                sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_json"),
                    StatusCode.BAD_REQUEST);
                return;
            }

            // This action reads the id from the key "invitation", while accept and decline use
            // "invitationID".
            String invitationID = json.getString("invitation");
            int errorCode = invitationService.deleteInvitation(invitationID);
            // Any code other than OK is sent back as the HTTP status through StatusCode.getEnum,
            // so the caller sees the delegate's own code.
            if (errorCode != StatusCode.OK.getCode()) {
                sendMessageWithStatus(request, response, t(request, "federation.api.error.invitation_deletion", invitationID),
                    StatusCode.getEnum(errorCode));
                return;
            }
            sendMessageWithStatus(request, response, t(request, "federation.api.success.invitation_deletion"), StatusCode.OK);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_json_with_reason", e.getMessage()),
                StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Renames a folder.
     */
    private void handleFolderRename(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        try {
            JSONObject json = RequestUtils.getJsonBody(request);
            if (json == null) {
                sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_json"),
                    StatusCode.BAD_REQUEST);
                return;
            }

            // The whole JSON object goes to renameFolder, which returns a StatusCode directly
            // rather than an int.
            StatusCode errorCode = invitationService.renameFolder(json);
            if (errorCode != StatusCode.OK) {
                // The share id is read only for the error message. If "shareID" is missing,
                // getString throws, and the caller gets the 400 from the catch instead of
                // errorCode.
                sendMessageWithStatus(request, response, t(request, "federation.api.error.folder_rename", json.getString("shareID")), errorCode);
                return;
            }
            sendMessageWithStatus(request, response, t(request, "federation.api.success.folder_rename"), StatusCode.OK);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_json_with_reason", e.getMessage()),
                StatusCode.BAD_REQUEST);
        }
    }
}
