/*
 * Implements the server side of the OAuth 2 authorization-code and refresh-token flows on top of
 * BaseServlet. buildAuthorizationRedirect reads state and redirect_uri from the existing HTTP
 * session, issues a code prefixed with the logged-in account's OID, and returns the redirect
 * location. exchangeAuthorizationCode checks the client, recovers the account from the code
 * prefix, deletes that account's tokens noted as access tokens, and returns a new access and
 * refresh token as JSON. refreshAccessToken validates a stored refresh token and issues a new
 * access token the same way. Failures are written with sendError and reported to callers as a null
 * return.
 */
package de.prinonor.powerfolder.server.directory;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.oltu.oauth2.as.issuer.MD5Generator;
import org.apache.oltu.oauth2.as.issuer.OAuthIssuerImpl;
import org.apache.oltu.oauth2.as.response.OAuthASResponse;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.common.message.types.ResponseType;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthHandler extends BaseServlet {

    /**
     * Static, so all instances share it and each constructor replaces it. It produces
     * authorization code values through MD5Generator.
     */
    private static OAuthIssuerImpl oauthIssuer;

    private static final String AUTHORIZATION_CODE_GRANT = "authorization_code";

    public OAuthHandler(Controller controller) {
        super(controller);
        oauthIssuer = new OAuthIssuerImpl(new MD5Generator());
    }

    /**
     * Creates a new authorization code for the logged in account and returns
     * the redirect location carrying it, or null if the session expired.
     */
    public String buildAuthorizationRedirect(HttpServletRequest request,
        HttpServletResponse response) throws IOException, OAuthSystemException
    {

        // Both values must already be in the session, because getSessionAttribute never creates a
        // session. A missing session therefore reads as expired.
        String state = getSessionAttribute(request, "state");
        String redirectUri = getSessionAttribute(request, "redirect_uri");

        if (StringUtils.isBlank(state) || StringUtils.isBlank(redirectUri)) {
            sendError(request, response, t(request, "api.oauth.session_expired"));
            return null;
        }

        // <account_id>_<oauth_authorization_code>
        final String code = getAccount().getOID() + "_" + oauthIssuer
            .authorizationCode();

        OAuthASResponse.OAuthAuthorizationResponseBuilder builder = OAuthASResponse
            .authorizationResponse(request, HttpServletResponse.SC_FOUND);
        builder.setCode(code);
        builder.setParam("state", state);
        OAuthResponse authResponse = builder.location(redirectUri)
            .buildQueryMessage();

        return authResponse.getLocationUri();
    }

    public JSONObject handleCodeExchangeRequest(JSONObject json,
        HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        // With org.json, getString throws JSONException when a key is missing, so absent fields
        // propagate to the caller instead of reaching the blank checks.
        return exchangeAuthorizationCode(json.getString("client_id"),
            json.getString("client_secret"), json.getString("code"), request,
            response);
    }

    /**
     * Exchanges an initial authorization code for an access token
     */
    public JSONObject exchangeAuthorizationCode(String clientId,
        String clientSecret, String authorizationCode,
        HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {

        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(clientSecret)
            || StringUtils.isBlank(authorizationCode))
        {
            sendError(request, response, t(request, "api.oauth.parameter_missing_or_invalid"));
            return null;
        }

        // An unknown client id is answered with 401.
        if (!getDAOProvider().getOAuthClientDAO().existsByClientId(clientId)) {
            sendError(request, response, t(request, "api.oauth.invalid_client"), HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }

        if (!getDAOProvider().getOAuthClientDAO().existsByClientSecret(clientSecret)) {
            sendError(request, response, t(request, "api.oauth.invalid_client"), HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }

        // The first substring as delineated by '_' before the actual oauth
        // authorization code ({accountOid}_{oauthCode}) is the account
        // identifier
        final int separatorIndex = authorizationCode.indexOf("_");
        if (separatorIndex < 0) {
            sendError(request, response, t(request, "api.oauth.parameter_missing_or_invalid"), HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }
        final String accountOid = authorizationCode
            .substring(0, separatorIndex);
        Account account = getDAOProvider().getAccountCache().findByOID(accountOid);
        if (account == null) {
            sendError(request, response, t(request, "api.oauth.parameter_missing_or_invalid"), HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }

        // Delete if older access token still exists
        Collection<Token> existingOAuthAccessTokens = getDAOProvider().getTokenDAO()
            .findByAccount(account.getOID());
        // Only tokens whose notes equal "access_token" are deleted, so refresh tokens survive.
        if (existingOAuthAccessTokens != null && !existingOAuthAccessTokens.isEmpty()) {
            existingOAuthAccessTokens.stream()
                    .filter(token -> token.getNotes() != null && token.getNotes().equals("access_token"))
                    .forEach(token -> getDAOProvider().getTokenDAO().delete(token));
        }

        // Create access token and refresh token
        final Token accessToken = Token
            .newOAuthAccessToken(account.createInfo());
        final Token refreshToken = Token
            .newOAuthRefreshToken(account.createInfo());

        JSONObject responseJson = new JSONObject();

        try {
            responseJson.put("access_token", accessToken.generateSecret());
            // Remaining validity is converted to whole seconds and truncated, so 3 600 500 ms left
            // gives 3600.
            responseJson.put("expires_in", TimeUnit.MILLISECONDS.toSeconds(accessToken.getValidTo().getTime() - System.currentTimeMillis()));
            responseJson.put("refresh_token", refreshToken.generateSecret());
        } catch (JSONException e) {
            logWarning("Failed to setup JSON response to oauth client " + request.getRequestURL());
            sendError(request, response, t(request, "api.oauth.processing_error"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }

        // Tokens are stored only after the JSON has been built. A JSON failure leaves no new
        // tokens, although old access tokens are already deleted.
        getDAOProvider().getTokenDAO().store(accessToken);
        getDAOProvider().getTokenDAO().store(refreshToken);
        getDAOProvider().getAccountCache().store(account);

        logInfo("User " + account + " has agreed to an OAuth access request from oauth client " + clientId + ". Sending access token.");

        return responseJson;
    }

    public JSONObject handleRefreshTokenRequest(JSONObject json,
        HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        return refreshAccessToken(json.getString("client_id"),
            json.getString("refresh_token"), request, response);
    }

    public JSONObject refreshAccessToken(String clientId, String refreshToken,
        HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {

        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(refreshToken))
        {
            sendError(request, response, t(request, "api.oauth.parameter_missing_or_invalid"));
            return null;
        }

        if (!getDAOProvider().getOAuthClientDAO().existsByClientId(clientId)) {
            sendError(request, response, t(request, "api.oauth.invalid_client"), HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }

        // Authenticate the refresh token
        final Account account = SessionAuth.authenticateToken(getController(), refreshToken);
        final String refreshTokenId = Token.extractId(refreshToken);
        final Token storedRefreshTokenInfo = getDAOProvider().getTokenDAO()
            .findById(refreshTokenId);
        if (account == null || storedRefreshTokenInfo == null) {
            sendError(request, response, t(request, "api.oauth.parameter_missing_or_invalid"), HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }

        // It's not a refresh token, it's an access token
        if (!storedRefreshTokenInfo.getNotes().equals("refresh_token")) {
            sendError(request, response, t(request, "api.oauth.parameter_missing_or_invalid"), HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }

        // Delete if older access token still exists
        Collection<Token> existingOAuthAccessTokens = getDAOProvider().getTokenDAO()
            .findByAccount(account.getOID());
        if (existingOAuthAccessTokens != null && !existingOAuthAccessTokens.isEmpty()) {
            existingOAuthAccessTokens.stream()
                    .filter(token -> token.getNotes() != null && token.getNotes().equals("access_token"))
                    .forEach(token -> getDAOProvider().getTokenDAO().delete(token));
        }

        final Token newAccessToken = Token.newOAuthAccessToken(account.createInfo());
        // The note marks this token as an access token, so the next exchange or refresh deletes
        // it.
        newAccessToken.setNotes("access_token");
        JSONObject responseJson = new JSONObject();

        try {
            responseJson.put("access_token", newAccessToken.generateSecret());
            responseJson.put("expires_in", TimeUnit.MILLISECONDS.toSeconds(newAccessToken.getValidTo().getTime() - System.currentTimeMillis()));
        } catch (JSONException e) {
            logWarning("Failed to setup JSON response to oauth client " + request.getRequestURL());
            sendError(request, response, t(request, "api.oauth.processing_error"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }

        // No new refresh token is issued, so the client keeps using the one it sent.
        getDAOProvider().getTokenDAO().store(newAccessToken);
        logInfo("Successfully generated a new OAuth access token for service by refresh token for user " + account);

        return responseJson;
    }

    public boolean isOAuthEnabled() {
        return ConfigurationServerEntry.WEB_OAUTH_ENABLED
            .getValueBoolean(getController());
    }

    public boolean isAuthorizationCodeRequest(HttpServletRequest request) {
        final String responseType = request.getParameter("response_type");
        // Matches ResponseType.CODE without regard to case. A missing or blank parameter gives
        // false.
        return StringUtils.isNotBlank(responseType) && responseType.equalsIgnoreCase(ResponseType.CODE.toString());
    }

    public boolean isAuthorizationCodeGrant(JSONObject json) throws JSONException {
        // Unlike the request check above, grant types must match exactly, including case.
        return json.has("grant_type")
                && json.getString("grant_type").equals("authorization_code");
    }

    public boolean isRefreshTokenGrant(JSONObject json) throws JSONException {
        return json.has("grant_type")
                && json.getString("grant_type").equals("refresh_token");
    }

    public boolean isAuthorizationCodeGrantType(String grantType) {
        // Comparing from the constant side makes a null grant type return false.
        return AUTHORIZATION_CODE_GRANT.equals(grantType);
    }

    public boolean isRefreshTokenGrantType(String grantType) {
        return "refresh_token".equals(grantType);
    }

    public String getSessionAttribute(HttpServletRequest request, String key) {
        // Passing false keeps a lookup from creating a session, so null is returned when none
        // exists.
        HttpSession session = request.getSession(false);
        if (session != null) {
            return (String) session.getAttribute(key);
        }
        return null;
    }
}
