/*
 * Handles a client login and takes one of several routes: token login, federation redirect, local
 * password login, or a redirect to another server. Requests without both a username and a password
 * go to a token-based session login. Otherwise, when federated login is enabled, AccountDiscovery
 * may answer NOT_FOUND or point the client to a federated service. A password-authenticated
 * account then either gets tokens from this server, after a terms-of-service check, or is sent
 * MOVED_PERMANENTLY to its connected home server.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.LoginReply;
import de.prinonor.powerfolder.message.clientserver.LoginRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.server.federation.AccountDiscovery;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Map;
import java.util.Optional;

class LoginRequestHandler extends RequestHandler {

    LoginRequestHandler(
            Controller controller, Member replyTo, D2DRequestMessage request)
    {
        super(controller, replyTo, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new LoginReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        LoginRequest loginRequest = (LoginRequest) request;
        String username = loginRequest.getUsername();
        String password = loginRequest.getPassword();
        String token = loginRequest.getToken();
        // A blank username or a blank password switches to token login; if the token is blank as
        // well, the answer is UNAUTHORIZED and the security service is never called.
        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            if (StringUtils.isBlank(token)) {
                replyWithStatus(StatusCode.UNAUTHORIZED);
                return;
            }

            try {
                // A false result from login(token) is an ordinary rejection. A SecurityException
                // also maps to UNAUTHORIZED, while any other runtime failure becomes an internal
                // error.
                boolean authedBySession = getSecurityService().login(token);
                if (authedBySession) {
                    replyOk();
                } else {
                    replyWithStatus(StatusCode.UNAUTHORIZED);
                }
            } catch (SecurityException e) {
                logSevere(e.getClass().getSimpleName()
                        + " thrown during login. Message: " + e.getMessage(), e);
                replyWithStatus(StatusCode.UNAUTHORIZED);
            } catch (RuntimeException e) {
                logSevere(e.getClass().getSimpleName()
                        + " thrown during login. Message: " + e.getMessage(), e);
                replyInternalError();
            }
            // Token login never falls through to password authentication.
            return;
        }

        // The federation lookup runs before local authentication, so a user held on a federated
        // service is redirected without the password being checked here. If serverInfo exists but
        // is not a federated service, processing continues locally.
        if (ConfigurationEntry.SERVER_FEDERATED_LOGIN.getValueBoolean(getController())) {
            AccountDiscovery federationDirectory
                    = new AccountDiscovery(getController());
            ServerInfo serverInfo = federationDirectory.findServerInfo(username);
            if (serverInfo == null) {
                replyWithStatus(StatusCode.NOT_FOUND);
                return;
            }
            if (serverInfo.isFederatedService()) {
                sendMessage(new LoginReply(loginRequest.getRequestCode(),
                        StatusCode.MOVED_PERMANENTLY, serverInfo));
                return;
            }
        }

        try {
            Account account = getController().getSecurityManager()
                    .authenticate(username, password.toCharArray());

            // A null account gets FORBIDDEN, and so does an account holding
            // SystemSettingsPermission.
            if (account == null
                    || account.hasPermission(SystemSettingsPermission.INSTANCE))
            {
                replyWithStatus(StatusCode.FORBIDDEN); // No Login for sys-admin.
                return;
            }

            // Find a responsible server
            ServerInfo server = account.getServer();

            // Check if the server is this one.
            // Or when automatic dynamic folders are used. -> No other server needs to be picked up.
            final MemberInfo myself = getController().getMySelf().getInfo();
            // Tokens are issued here when the account's server node equals this node, or whenever
            // FOLDERS_MOUNT_DYNAMICALLY is set, whatever server the account names.
            if (server.getNode().equals(myself) || ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                // Check TOS agreed
                if (ConfigurationServerEntry.SERVER_TOS_VERSION.hasNonBlankValue(getController())) {
                    // Example: required version 3 and the account agreed to 2. A request carrying
                    // 3 stores 3 on the account and continues; a request carrying 2 or 0 gets
                    // UNAVAILABLE_FOR_LEGAL_REASONS. A blank setting skips the whole check.
                    int reqTOS = ConfigurationServerEntry.SERVER_TOS_VERSION.getValueInt(getController());
                    if(account.getAgreedToSVersion() != reqTOS) {
                        if (loginRequest.getTosVersion() == reqTOS) {
                            // Update the tos version of the account
                            account.setAgreedToSVersion((int) loginRequest.getTosVersion());
                            // Commit
                            getDaoProvider().getAccountDAO().store(account);
                        } else {
                            // No agreement to the TOS. Reply with UNAVAILABLE_FOR_LEGAL_REASONS
                            sendMessage(createReply(request.getRequestCode(), StatusCode.UNAVAILABLE_FOR_LEGAL_REASONS));
                            return;
                        }
                    }
                }

                // A null token map is answered with an internal error after a warning.
                Map<String, String> tokens = getSecurityService().requestTokensIOS();
                if (tokens == null) {
                    logWarning("Cannot create tokens");
                    replyInternalError();
                    return;
                }

                sendMessage(new LoginReply(loginRequest.getRequestCode(), StatusCode.OK, tokens));
            } else {
                // Only currently connected nodes are candidates; the first whose info equals the
                // account's server node is chosen.
                Optional<Member> node = getController().getNodeManager()
                        .getConnectedNodes().stream()
                        .filter(n -> n.getInfo().equals(server.getNode()))
                        .findFirst();
                if (node.isPresent()) {
                    // Point to the server to login on
                    server.setNode(node.get().getInfo());
                    // The redirect carries the account's ServerInfo with its node set to the
                    // connected member's info.
                    sendMessage(new LoginReply(loginRequest.getRequestCode(),
                            StatusCode.MOVED_PERMANENTLY, server));
                } else {
                    // The home server is not connected, so the client is told the service is
                    // unavailable.
                    replyWithStatus(StatusCode.SERVICE_UNAVAILABLE);
                }
            }
        } catch (AuthenticationFailedException e) {
            // Wrong credentials are logged only at info level and answered UNAUTHORIZED.
            logInfo("Authentication failed: " + e.getMessage());
            replyWithStatus(StatusCode.UNAUTHORIZED);
        } catch (SecurityException e) {
            // Unlike the token path, a SecurityException here is answered as an internal error,
            // not UNAUTHORIZED.
            logWarning(e.getClass().getSimpleName()
                    + " thrown during login. Message: " + e.getMessage(), e);
            replyInternalError();
        } catch (RuntimeException e) {
            logSevere(e.getClass().getSimpleName()
                    + " thrown during login. Message: " + e.getMessage(), e);
            replyInternalError();
        }
    }
}
