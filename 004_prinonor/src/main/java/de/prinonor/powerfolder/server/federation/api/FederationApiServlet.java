/*
 * Serves the federation API to other servers. doPost sends each request to one handler by its
 * "action" parameter. Most handlers read a JSON body, find the local account and often the calling
 * federated service, then hand the work to the FederatedAccountService, FederationServiceManager
 * or AccountDiscovery built in the constructor. The handlers answer with a translated message and
 * a status code, or with a JSON object. The three helpers are created once per servlet and shared
 * by every request it serves.
 */
package de.prinonor.powerfolder.server.federation.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.federation.AccountDiscovery;
import de.prinonor.powerfolder.server.federation.FederatedAccountService;
import de.prinonor.powerfolder.server.federation.FederationInvitationSync;
import de.prinonor.powerfolder.server.federation.FederationServiceManager;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.StringJoiner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "id"-then-"mail" account lookup is repeated in several handlers. A JSONException from a
 * missing key is mostly answered with 400 Bad Request, but processGetDetails answers 500 instead.
 */
public class FederationApiServlet extends BaseServlet {
    /**
     * Does the account-side federation work: token checks, permission and detail updates,
     * deletion, merging, detail lookup, and the account listener.
     */
    private FederatedAccountService serviceSync;
    /**
     * Finds which federated service sent a request, using only the request.
     */
    private FederationServiceManager serverResolver;
    private AccountDiscovery discovery;

    public FederationApiServlet(Controller controller) {
        super(controller);
        serviceSync = new FederatedAccountService(controller);
        serverResolver = new FederationServiceManager(controller);
        discovery = new AccountDiscovery(controller);
        // Registers the service's account listener on the account DAO as soon as the servlet is
        // built, so account changes reach serviceSync.
        getDAOProvider().getAccountDAO().addListener(serviceSync.createAccountListener());
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // GET is handled exactly like POST, so every action can also be reached with a GET
        // request.
        doPost(req, res);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        String action = req.getParameter("action");

        // A missing or blank action gets the same 400 answer as an unknown action.
        if (StringUtils.isBlank(action)) {
            sendMessageWithStatus(req, res, t(req, "federation.api.error.invalid_action"), StatusCode.BAD_REQUEST);
            return;
        }
        // Actions are matched without regard to case; for example "EXISTS" still reaches
        // processAccountExists.
        if ("changePermission".equalsIgnoreCase(action)) {
            processChangePermission(req, res);
        } else if ("changeDetails".equalsIgnoreCase(action)) {
            processChangeDetails(req, res);
        } else if ("accountDeletion".equalsIgnoreCase(action)) {
            processAccountDeletion(req, res);
        } else if ("getDetails".equalsIgnoreCase(action)) {
            processGetDetails(req, res);
        } else if ("exists".equalsIgnoreCase(action)) {
            processAccountExists(req, res);
        } else if ("mergeAccounts".equalsIgnoreCase(action)) {
            processMergeAccounts(req, res);
        } else if ("accountTokenValidation".equalsIgnoreCase(action)) {
            processAccountTokenValidation(req, res);
        } else if ("convertAccount".equalsIgnoreCase(action)) {
            processConvertAccount(req, res);
        } else {
            sendMessageWithStatus(req, res, t(req, "federation.api.error.invalid_action"), StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Checks if the access token of the given account is still valid for the
     * requesting federated service.
     */
    private void processAccountTokenValidation(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        try {
            JSONObject requestJson = RequestUtils.getJsonBody(req);
            if (requestJson == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json"), StatusCode.BAD_REQUEST);
                return;
            }
            // getString throws when "id" is absent, which leads to 400 through the catch. The key
            // must therefore be present even when the account can only be found by mail.
            String accountID = requestJson.getString("id");
            Account account = getDAOProvider().getAccountDAO().findById(accountID);
            if (account == null) {
                // "mail" is read only when no account has the given ID; a missing "mail" key then
                // also ends in 400.
                String email = requestJson.getString("mail");
                account = getDAOProvider().getAccountDAO().findByEmail(email);
            }
            if (account == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.account_not_found"), StatusCode.NOT_FOUND);
                return;
            }

            // The account is checked before the calling service; an unresolved service gives 400.
            ServerInfo fedServerInfo = serverResolver.getServiceFromRequest(req);
            if (fedServerInfo == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.parameter_missing"), StatusCode.BAD_REQUEST);
                return;
            }
            String tokenHashedSalted = requestJson.getString("tokenHashedSalted");
            if (StringUtils.isBlank(tokenHashedSalted)) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.parameter_missing"), StatusCode.BAD_REQUEST);
                return;
            }
            // A token that fails the check is answered with the same 404 message as an unknown
            // account.
            boolean tokenValid = serviceSync.verifyAccessToken(fedServerInfo, account, tokenHashedSalted);
            logFine(account + ": processAccountTokenValidation from " + fedServerInfo + ". Token still valid? " + tokenValid);
            if (tokenValid) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.success.service_confirmation",
                                account.getUsername()), StatusCode.OK);
            } else {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.account_not_found"), StatusCode.NOT_FOUND);
            }
        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json_with_reason", e.getMessage()), StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Moves an account to the calling federated service and returns JSON with its folders,
     * unexpired tokens, pending invitations and a new access token. Admin accounts are refused.
     */
    private void processConvertAccount(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        try {
            // Counts the changes made to the account below. Any non-zero value causes a dated
            // note, a store and an info-level log line; the exact count is not used. Example: an
            // account already on this service with an activation date, no subscription dates and
            // one ADMIN folder ends at 1, so it is stored.
            int millisToKickOut = 0; 
            JSONObject requestJson = RequestUtils.getJsonBody(req);
            if (requestJson == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json"), StatusCode.BAD_REQUEST);
                return;
            }
            ServerInfo fedServerInfo = serverResolver.getServiceFromRequest(req);
            if (fedServerInfo == null) {
                logWarning("processConvertToFederatedAccount. Federated Service not found " + RequestUtils.dumpRequest(req));
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.parameter_missing"), StatusCode.BAD_REQUEST);
                return;
            }
            String accountID = requestJson.getString("id");
            Account account = getDAOProvider().getAccountDAO().findById(accountID);
            if (account == null) {
                String email = requestJson.getString("mail");
                account = getDAOProvider().getAccountDAO().findByEmail(email);
            }
            if (account == null) {
                logWarning("processConvertToFederatedAccount. Account not found " + RequestUtils.dumpRequest(req));
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.account_not_found"), StatusCode.NOT_FOUND);
                return;
            }
            // Admin accounts are not converted/merged.
            if (account.hasPermission(AdminPermission.INSTANCE)) {
                logWarning("processConvertToFederatedAccount. Not converting/merging admin account " + RequestUtils.dumpRequest(req));
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.parameter_missing"), StatusCode.BAD_REQUEST);
                return;
            }
            // Set service in case it did not happen before.
            if (!fedServerInfo.equals(account.getServer())) {
                account.setServer(fedServerInfo);
                millisToKickOut++;
            }

            // Set activationDate in case it did not happen before.
            if (account.getActivationDate() == null) {
                account.setActivationDate(new Date());
                millisToKickOut++;
            }

            // Reset the account's subscription limits.
            if (account.getOSSubscription().getValidTill() != null) {
                account.getOSSubscription().setValidTill(null);
                millisToKickOut++;
            }
            // The two disabled dates are cleared one by one, so only fields that were actually set
            // add to the count.
            if (account.getOSSubscription().getDisabledUsageDate() != null) {
                account.getOSSubscription().setDisabledUsageDate(null);
                millisToKickOut++;
            }
            if (account.getOSSubscription().getDisabledExpirationDate() != null) {
                account.getOSSubscription().setDisabledExpirationDate(null);
                millisToKickOut++;
            }

            JSONObject resultJson = new JSONObject();

            // Lists every folder that is not blocked, with the permission it has after conversion.
            JSONArray backports = new JSONArray();
            for (FolderInfo folder: account.getFolders()) {
                // Skip withheld folders
                FolderSettings settings = getDAOProvider().getFolderSettingsDAO().findById(folder.getId());
                // A folder with no settings record counts as not blocked and is listed.
                if (settings != null && settings.isBlocked()) {
                    continue;
                }
                FolderPermission permission = account.getPermissionFor(folder);
                // The ADMIN permission is revoked and read/write is granted before the JSON entry
                // is built, so the reported permission is "read write", not ADMIN.
                if (permission.getMode() == AccessMode.ADMIN) {
                    // Convert ADMIN Folder permissions to read write.
                    account.revoke(permission);
                    permission = FolderPermission.readWrite(permission.getFolder());
                    account.grant(permission);
                    millisToKickOut++;
                }
                backports.put(new JSONObject()
                        .put("ID", folder.getId())
                        .put("name", folder.getName())
                        .put("permission", permission.getMode().toString()));
            }
            resultJson.put("folders", backports);

            // The account is stored only when something changed; the note records the new
            // service's web URL.
            if (millisToKickOut != 0) {
                account.addNotesWithDate("Now hosted at " + fedServerInfo.getWebUrl());
                getDAOProvider().getAccountDAO().store(account);
            }

            // Backport tokens for other federated services.
            JSONArray tokenArray = new JSONArray();
            // Each stored token is checked for expiry, and only unexpired ones are reported, keyed
            // by their service's web URL.
            for (ServerInfo fedService : account.getTokens().keySet()) {
                String token = account.getToken(fedService);
                if (Token.isExpired(token)) {
                    continue;
                }
                JSONObject fedServiceToken = new JSONObject()
                        .put("fedService", fedService.getWebUrl())
                        .put("token", token);
                tokenArray.put(fedServiceToken);
            }
            resultJson.put("tokens", tokenArray);

            // ... also add pending invitations to the result
            JSONArray pendingInvitationsArray = new JSONArray();
            // For each invitation, "sender" is added only when it is not blank and "serverID" only
            // when the invitation has a server.
            for (Invitation inviation : getDAOProvider().getInvitationDAO().findByAccount(account)) {
                JSONObject invitationJSON = new JSONObject();
                invitationJSON.put("ID", inviation.getOID());
                FolderInfo folder = inviation.folder;
                FolderPermission folderPermission = inviation.getPermission();
                invitationJSON.put("folder",
                        new JSONObject()
                        .put("ID", folder.getId())
                        .put("name", folder.getName())
                        .put("permission", folderPermission.getMode().toString()));
                if (StringUtils.isNotBlank(inviation.getSender())) {
                    invitationJSON.put("sender", inviation.getSender());
                }
                invitationJSON.put("recipient", inviation.getRecipient());
                if (inviation.getServer() != null) {
                    invitationJSON.put("serverID", inviation.getServer().getId());
                }
                pendingInvitationsArray.put(invitationJSON);
            }
            resultJson.put("invitations", pendingInvitationsArray);

            // Return initial access token
            String accessToken = new FederationInvitationSync(getController()).createAccessToken(fedServerInfo, account);
            resultJson.put("access_token", accessToken);

            // The response is sent before logging. An info line marks a real change; a fine line
            // marks a repeat request that changed nothing.
            sendJSONObject(req, resp, resultJson);

            if (millisToKickOut != 0) {
                logInfo(account + ": Converted/Merged federated account. Now hosted at " + fedServerInfo);
            } else {
                logFine(account + ": Updated merged federated account. Now hosted at " + fedServerInfo);
            }
        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json_with_reason", e.getMessage()), StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Sets one folder permission on the account. The permission name and folder ID are passed to
     * serviceSync as strings, and it returns an HTTP-style code.
     */
    private void processChangePermission(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        try {
            JSONObject requestJson = RequestUtils.getJsonBody(req);
            if (requestJson == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json"), StatusCode.BAD_REQUEST);
                return;
            }
            String accountID = requestJson.getString("id");
            Account account = getDAOProvider().getAccountDAO().findById(accountID);
            if (account == null) {
                String email = requestJson.getString("mail");
                account = getDAOProvider().getAccountDAO().findByEmail(email);
            }
            if (account == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.account_not_found"), StatusCode.NOT_FOUND);
                return;
            }

            String permName = requestJson.getString("permission");
            String folderID = requestJson.getString("folder");
            int processResponse = serviceSync
                    .setFolderPermission(permName, folderID, account);

            // FORBIDDEN gets its own invalid-permission message.
            if (processResponse == StatusCode.FORBIDDEN.getCode()) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_permission"), StatusCode.FORBIDDEN);
                return;
            }

            // Any other code that is not OK is sent back as it is, with a general message; for
            // example a 404 from setFolderPermission reaches the caller as 404.
            if (processResponse != StatusCode.OK.getCode()) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.permission_change",
                                account.getUsername()),
                        StatusCode.getEnum(processResponse));
                return;
            }
            sendMessageWithStatus(req, resp, t(req, "federation.api.success.permission_changed",
                            account.getUsername()), StatusCode.OK);
        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json_with_reason", e.getMessage()), StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Replaces an account's profile details with the values in the JSON body.
     */
    private void processChangeDetails(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {

        try {
            JSONObject requestJson = RequestUtils.getJsonBody(req);
            if (requestJson == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json"), StatusCode.BAD_REQUEST);
                return;
            }

            String accountID = requestJson.getString("id");
            Account account = getDAOProvider().getAccountDAO().findById(accountID);
            if (account == null) {
                String email = requestJson.getString("mail");
                account = getDAOProvider().getAccountDAO().findByEmail(email);
            }

            if (account == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.account_not_found"), StatusCode.NOT_FOUND);
                return;
            }

            // All six string keys and the "mails" array must be present, because getString and
            // getJSONArray throw when a key is missing, which gives 400.
            String username = requestJson.getString("username");
            String title = requestJson.getString("title");
            String firstName = requestJson.getString("firstname");
            String lastname = requestJson.getString("surname");
            String phone = requestJson.getString("telephone");
            String avatarUrl = requestJson.getString("avatar");
            JSONArray mailJsonArray = requestJson.getJSONArray("mails");

            StringJoiner mails = new StringJoiner(",");
            for (int i = 0; i < mailJsonArray.length(); i++) {
                mails.add(mailJsonArray.getString(i));
            }

            int response = serviceSync.updateAccountDetails(account,
                    username, title, firstName, lastname, phone,
                    mails.toString(), avatarUrl);
            // A code other than OK from updateAccountDetails is passed on as the response status.
            if (response != StatusCode.OK.getCode()) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.details_change",
                                account.getUsername()),
                        StatusCode.getEnum(response));
                return;
            }
            sendMessageWithStatus(req, resp, t(req, "federation.api.success.details_changed", account.getUsername()), StatusCode.OK);
        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json_with_reason", e.getMessage()), StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Deletes an account for the calling service. Unlike the token check, the service is resolved
     * before the account lookup, so an unknown service gives 400 even for an unknown account.
     */
    private void processAccountDeletion(HttpServletRequest req, HttpServletResponse resp)
                    throws IOException {
        try {
            JSONObject requestJson = RequestUtils.getJsonBody(req);
            if (requestJson == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json"), StatusCode.BAD_REQUEST);
                return;
            }

            ServerInfo fedServerInfo = serverResolver.getServiceFromRequest(req);
            if (fedServerInfo == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.parameter_missing"), StatusCode.BAD_REQUEST);
                return;
            }

            String accountID = requestJson.getString("id");
            Account account = getDAOProvider().getAccountDAO().findById(accountID);
            if (account == null) {
                String email = requestJson.getString("mail");
                account = getDAOProvider().getAccountDAO().findByEmail(email);
            }

            if (account == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.account_not_found"), StatusCode.NOT_FOUND);
                return;
            }

            // The requesting service is passed along, so the deletion is handled for that service.
            int response = serviceSync.processAccountDeletion(account, fedServerInfo);
            if (response != StatusCode.OK.getCode()) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.account_deletion",
                                account.getUsername()), StatusCode.getEnum(response));
                return;
            }

            sendMessageWithStatus(req, resp, t(req, "federation.api.success.account_deletion"), StatusCode.OK);
        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json_with_reason", e.getMessage()), StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Passes the raw IDs and mail values of both accounts to mergeFederatedAccounts, which does
     * all the lookups; this handler finds no accounts itself.
     */
    private void processMergeAccounts(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            JSONObject requestJson = RequestUtils.getJsonBody(req);
            if (requestJson == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json"), StatusCode.BAD_REQUEST);
                return;
            }

            String proxyAccountID = requestJson.getString("proxyAccountID");
            String proxyAccountMail = requestJson.getString("proxyAccountMail"); 

            String mergeAccountID = requestJson.getString("mergeAccountID");
            // The merge account's mail value is read from the "mergeAccountUsername" key.
            String mergeAccountMail = requestJson.getString("mergeAccountUsername");

            ServerInfo fedServerInfo = serverResolver.getServiceFromRequest(req);
            if (fedServerInfo == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.parameter_missing"), StatusCode.BAD_REQUEST);
                return;
            }

            StatusCode response = serviceSync
                            .mergeFederatedAccounts(
                                            fedServerInfo,
                                            proxyAccountID, proxyAccountMail,
                                            mergeAccountID, mergeAccountMail);

            // The fixed text "processMergeAccounts" is the message, and the status comes straight
            // from the merge result.
            sendMessageWithStatus(req, resp, "processMergeAccounts", response);
        } catch (JSONException e) {
            // Here a missing key is answered with the parameter-missing message, not the
            // invalid-JSON one.
            sendMessageWithStatus(req, resp, t(req, "federation.api.error.parameter_missing"), StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Returns the account-detail JSON for a mail address. This method declares no IOException, so
     * it catches write failures itself.
     */
    private void processGetDetails(HttpServletRequest req, HttpServletResponse resp) {
        try {
            JSONObject requestJson = RequestUtils.getJsonBody(req);
            if (requestJson == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.invalid_json"), StatusCode.BAD_REQUEST);
                return;
            }

            String email = requestJson.getString("mail");
            if (StringUtils.isBlank(email)) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.parameter_missing"), StatusCode.BAD_REQUEST);
                return;
            }

            // The account is found through serviceSync, not directly through the account DAO as in
            // the other handlers.
            Account account = serviceSync.findAccountByEmail(email);
            if (account == null) {
                sendMessageWithStatus(req, resp, t(req, "federation.api.error.account_not_found"), StatusCode.NOT_FOUND);
                return;
            }

            sendJSONObject(req, resp, serviceSync.buildAccountDetailsJson(account));
           
        } catch (JSONException e) {
            // Both JSON and IO failures are logged and answered with 500 and no message; a failure
            // while sending that error is ignored.
            logWarning("Failed to write JSON object for federation account sync request: " + e);
            try {
                sendMessageWithStatus(req, resp, null, StatusCode.INTERNAL_SERVER_ERROR);
            } catch (IOException e1) {
                // Ignore
            }
        } catch (IOException e) {
            logWarning("Failed to write JSON object for federation account sync request: " + e);
            try {
                sendMessageWithStatus(req, resp, null, StatusCode.INTERNAL_SERVER_ERROR);
            } catch (IOException e1) {
                // Ignore
            }
        }
    }

    /**
     * Answers only from query parameters and a header; no JSON body is read.
     */
    private void processAccountExists(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // First look for id param. If there is one, this is a local account, check
        // in DB.
        String accountId = req.getParameter("id");
        if (StringUtils.isNotBlank(accountId)) {
            if (discovery.isLocalAccount(accountId)) {
                // Only the status is set for an ID check, with no body.
                resp.setStatus(StatusCode.OK.getCode());
            } else {
                resp.setStatus(StatusCode.NOT_FOUND.getCode());
            }
            return;
        }

        // This is not a local account, check if federation.
        String emailAddress = req.getParameter("email");
        // The calling service's URL comes from the "serviceURL" header, not from a parameter.
        String serviceUrl = req.getHeader("serviceURL");

        if (StringUtils.isBlank(emailAddress) || StringUtils.isBlank(serviceUrl)) {
            sendMessageWithStatus(req, resp, t(req, "federation.api.email_missing"), StatusCode.BAD_REQUEST);
            return;
        }
        emailAddress = emailAddress.toLowerCase().trim();
        serviceUrl = FederationServiceManager.normalizeServiceUrl(serviceUrl);

        AccountDiscovery.DiscoveryResult result = discovery.discoverOn(serviceUrl, emailAddress);

        if (isFine()) {
            logFine(emailAddress + ": Received account discovery request from " + serviceUrl +
                    ". Returning: " + result);
        }
        // The same result JSON is sent either way: with the default status when the account is
        // hosted, and with 404 otherwise.
        if (result.hosted) {
            sendJSONObject(req, resp, result.toJson());
        } else {
            sendJSONObject(req, resp, result.toJson(), StatusCode.NOT_FOUND.getCode());
        }
    }
}
