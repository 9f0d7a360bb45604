/*
 * Serves the federation service API that sets up and manages trust between this server and remote
 * services. One entry point requires federation to be enabled and a non-blank "action" parameter,
 * then routes to handlers that delegate to a FederationServiceManager and map its status code to a
 * translated message and HTTP status. The create, delete, getAll and confirm actions call
 * requiredAdminPermission first. The validate, invalidate and process actions skip that call and
 * are made by a remote service, identified from its headers or the request. In the trust steps,
 * create adds a remote URL, validate takes a remote validation request with its code, and confirm
 * and process send and receive the confirmation.
 */
package de.prinonor.powerfolder.server.federation.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.federation.FederationServiceManager;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class processes API calls for services on this server.
 */
public class ServiceApiServlet extends BaseServlet {

    /**
     * The constructor creates it, so each servlet instance holds its own service manager.
     */
    private FederationServiceManager serviceManager;

    public ServiceApiServlet(Controller controller) {
        super(controller);
        this.serviceManager = new FederationServiceManager(controller);
    }

    /**
     * GET is handled exactly like POST, so every action is reachable with either method.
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
        // Checked before anything else, so with federation off every request, even one without an
        // action, gets 403.
        if (!ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.federation_not_supported"),
                    StatusCode.FORBIDDEN);
            return;
        }

        String action = request.getParameter("action");
        if (StringUtils.isBlank(action)) {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_action"),
                    StatusCode.BAD_REQUEST);
            return;
        }

        // Action names are matched case-insensitively.
        if ("create".equalsIgnoreCase(action)) {

            handleCreate(request, response);

        } else if ("delete".equalsIgnoreCase(action)) {

            handleDelete(request, response);

        } else if ("getAll".equalsIgnoreCase(action)) {

            handleGetAll(request, response);

        } else if ("validate".equalsIgnoreCase(action)) {

            handleValidate(request, response);

        } else if ("invalidate".equalsIgnoreCase(action)) {

            handleInvalidate(request, response);

        } else if ("confirm".equalsIgnoreCase(action)) {

            // Send a confirm request for this server to remote service
            handleConfirm(request, response);

        } else if ("process".equalsIgnoreCase(action)) {

            // Receive a confirm request from a remote service for this server
            // on this server.
            handleProcess(request, response);

        } else {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.invalid_action"),
                    StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Creates a new entry, after validation.
     *
     * Form Parameter:
     * - serviceURL - the service URL
     */
    private void handleCreate(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // Called before any parameter is read, so the permission call comes first even for
        // requests that would fail later checks.
        requiredAdminPermission();

        String serviceUrl = request.getParameter("serviceURL");
        if (StringUtils.isBlank(serviceUrl)) {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.parameter_missing"),
                StatusCode.BAD_REQUEST);
            return;
        }

        // The normalized form is used both for the self-comparison below and for addService, so
        // both see the same spelling of the URL.
        serviceUrl = FederationServiceManager.normalizeServiceUrl(serviceUrl);

        // The URL is compared with this server's own URL as resolved by WebUrls with a null path.
        // On a match the reply is 200 with a notice and nothing is added.
        if (serviceUrl.equals(WebUrls.resolveUrl((getController()), (String) null))) {
            sendMessageWithStatus(request, response, t(request, "msg.entry.own_service"), StatusCode.OK);
            return;
        }

        int reply = serviceManager.addService(serviceUrl);

        // CREATED and OK share the success message, and the reply keeps whichever of the two codes
        // addService returned.
        if (reply == StatusCode.CREATED.getCode() || reply == StatusCode.OK.getCode()) {
            sendMessageWithStatus(request, response, t(request, "federation.api.success.service_validation_sent"), StatusCode.getEnum(reply));
        } else {
            // Return more userfriendly error codes.
            if (reply == StatusCode.ACCEPTED.getCode()) {
                sendMessageWithStatus(
                    request,
                    response,
                    t(request, "federation.api.success.service_already_validated_at_remote"),
                    StatusCode.ACCEPTED);
            }
            else if (reply == StatusCode.CONFLICT.getCode()) {
                sendMessageWithStatus(request, response, t(request, "federation.api.error.service_already_exists"),
                    StatusCode.CONFLICT);
            }
            else {
                sendMessageWithStatus(request, response, t(request, "federation.api.error.service_validation"), StatusCode.getEnum(reply));
            }
        }
    }

    /**
     * Deletes a federated service on this server.
     */
    private void handleDelete(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        requiredAdminPermission();

        ServerInfo service = serviceManager.getServiceFromRequest(request);
        if (service == null) {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.service_not_found"),
                StatusCode.NOT_FOUND);
            return;
        }

        // Only entries marked as federated services can be deleted through this action; any other
        // entry gets 400.
        if (!service.isFederatedService()) {
            sendMessageWithStatus(request, response, t(request, "federation.api.not_a_federated_service"),
                StatusCode.BAD_REQUEST);
            return;
        }

        // The acting account's display name is logged together with the service before the
        // removal.
        logInfo("FederationAPI#delete - called by " + "[Account : " + getAccount().getDisplayName() + "] " +
            service);
        int reply = serviceManager.removeService(service);

        if (reply == StatusCode.OK.getCode()) {
            sendMessageWithStatus(request, response, t(request, "federation.api.success.service_deletion"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.service_deletion"),
                    StatusCode.getEnum(reply));
        }
    }

    /**
     * Returns a list of all services.
     */
    private void handleGetAll(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        requiredAdminPermission();

        List<ServerInfo> servers = serviceManager.listServices();
        JSONArray jArray = new JSONArray();
        try {
            for (ServerInfo server : servers) {

                JSONObject jo = new JSONObject();

                jo.put("id", server.getName());
                jo.put("webURL", server.getWebUrl());

                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

                // The shown date is the later of the sent and received validation timestamps.
                // Received wins on a tie, because before() is false for equal times. Services that
                // are not validated get an empty string.
                if (server.isValidated()) {
                    if (server.getValidationReceived().before(
                        server.getValidationSend()))
                    {
                        jo.put("validationDate", df.format(server
                            .getValidationSend()));
                    } else {
                        jo.put("validationDate", df.format(server
                            .getValidationReceived()));
                    }
                } else {
                    jo.put("validationDate", "");
                }

                // The folder count is taken with a null path, and both counts are queried for each
                // server, so the listing makes two DAO calls per service.
                jo.put("nFolders", getDAOProvider().getFolderSettingsDAO().countByServerAndPath(server, null));
                jo.put("nAccounts", getDAOProvider().getAccountDAO().countForServer(
                    server));

                // A validated service is reported online only when both timestamps are set and
                // isOnline is true; otherwise it is offline.
                if (server.isValidated()) {
                    if (server.getValidationSend() == null
                        || server.getValidationReceived() == null
                        || !FederationServiceManager.isOnline(server))
                    {
                        jo.put("status", "offline");
                    } else {
                        jo.put("status", "online");
                    }
                } else {
                    // An unvalidated service is classified by which timestamp exists: only sent
                    // gives remote, only received gives local, and neither gives dissolved. With
                    // both set, no status key is written.
                    if ((server.getValidationSend() != null)
                        && (server.getValidationReceived() == null))
                    {
                        jo.put("status", "remote");
                    }
                    if ((server.getValidationSend() == null)
                        && (server.getValidationReceived() != null))
                    {
                        jo.put("status", "local");
                    }
                    if ((server.getValidationSend() == null)
                        && (server.getValidationReceived() == null))
                    {
                        jo.put("status", "dissolved");
                    }
                }
                jArray.put(jo);
            }

            sendResultSet(request, response, jArray);
        }
        catch (JSONException e) {
            // A JSON failure on any entry drops the whole listing and answers 500.
            sendMessageWithStatus(request, response, t(request, "federation.api.error.failed_to_write_json", e.getMessage()),
                StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Processes a validation request from a remote service.
     * Reads the headers serviceURL and serviceRequestToken and the
     * parameter validationCode.
     */
    private void handleValidate(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // The sender and token come from headers and the code from a parameter. Only the sender
        // and the code are checked for blankness, so the token may be absent.
        String sender = request.getHeader("serviceURL");
        String apiToken = request.getHeader("serviceRequestToken");
        String validationCode = request.getParameter("validationCode");

        if (StringUtils.isBlank(sender) || StringUtils.isBlank(validationCode)) {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.parameter_missing"),
                StatusCode.BAD_REQUEST);
            return;
        }

        // Normalized in the same way handleCreate normalizes its URL before handing it on.
        sender = FederationServiceManager.normalizeServiceUrl(sender);

        int reply = serviceManager.receiveValidationRequest(sender, validationCode, apiToken);

        // FORBIDDEN and CREATED keep their codes; every other reply from receiveValidationRequest
        // is answered as an update with 200.
        if (reply == StatusCode.FORBIDDEN.getCode()) {
            sendMessageWithStatus(request, response, t(request, "federation.api.success.service_failed"), StatusCode.FORBIDDEN);
        } else if (reply == StatusCode.CREATED.getCode()) {
            sendMessageWithStatus(request, response, t(request, "federation.api.success.service_created"), StatusCode.CREATED);
        } else {
            sendMessageWithStatus(request, response, t(request, "federation.api.success.service_updated"), StatusCode.OK);
        }
    }


    /**
     * Dissolves the trust to the requesting service.
     */
    private void handleInvalidate(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // There is no admin call here: the service is resolved from the request, and only a
        // resolved service reaches dissolveTrust.
        ServerInfo service = serviceManager.getServiceFromRequest(request);
        if (service == null) {
           sendMessageWithStatus(request, response, t(request, "federation.api.error.service_not_found"),
                   StatusCode.NOT_FOUND);
         return;
        }
        // dissolveTrust returns no code, so once the service is found the reply is always 200.
        serviceManager.dissolveTrust(service);
        sendMessageWithStatus(request, response, t(request, "federation.api.success.service_invalidated"),
            StatusCode.OK);
    }

    /**
     * Sends a process request to remote service.
     */
    private void handleConfirm(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        requiredAdminPermission();

        ServerInfo service = serviceManager.getServiceFromRequest(request);
        if (service == null) {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.service_not_found"),
                    StatusCode.NOT_FOUND);
            return;
        }

        // Started by an admin, this sends the confirmation outward to the remote service. Any code
        // other than OK is echoed as the HTTP status.
        int reply = serviceManager.sendProcessConfirmation(service);
        if (reply == StatusCode.OK.getCode()) {
            sendMessageWithStatus(request, response, t(request, "federation.api.success.service_confirmation"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.service_confirmation"),
                    StatusCode.getEnum(reply));
        }
    }

    /**
     * Receives a process request from a remote service.
     */
    private void handleProcess(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // The remote service names itself in the serviceURL header, and its validationCode
        // parameter is passed on as the authentication token.
        String serviceURL = request.getHeader("serviceURL");
        String authToken = request.getParameter("validationCode");

        serviceURL = FederationServiceManager.normalizeServiceUrl(serviceURL);

        // Only OK counts as success; other codes become the HTTP status through
        // StatusCode.getEnum.
        int reply = serviceManager.receiveValidationConfirmation(serviceURL, authToken);
        if (reply == StatusCode.OK.getCode()) {
            sendMessageWithStatus(request, response, t(request, "federation.api.success.service_confirmation"),
                StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "federation.api.error.service_confirmation"),
                    StatusCode.getEnum(reply));
        }
    }
}
