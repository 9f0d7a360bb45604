/*
 * Serves the browser side of the OAuth authorization-code flow in three cases. For an
 * authorization request it checks client_id, state and redirect_uri against a known client and an
 * existing session. It then stores state and redirect_uri as session attributes and puts the
 * client's host into the page context, so the user can allow or decline. A request carrying
 * "allow" makes OAuthService build the auth-code redirect, and the browser is sent there. A
 * request carrying "decline" ends the session and redirects to the login page. Failures map to 503
 * when OAuth is disabled, 401 for bad input or a missing session, and 500 for the caught
 * exceptions.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.auth.provider.OAuthService;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

public class OAuthAuthorizePage extends BaseWebHandler {

    /**
     * Message keys below are resolved through t() into the text passed to sendError.
     */
    private static final String NOT_SUPPORTED_KEY = "api.oauth.not_supported";
    private static final String PARAM_INVALID_KEY
        = "api.oauth.parameter_missing_or_invalid";
    private static final String SESSION_EXPIRED_KEY
        = "api.oauth.session_expired";
    /**
     * Only the presence of the "decline" and "allow" parameter names is tested, never their
     * values.
     */
    private static final String DECLINE_PARAM = "decline";
    private static final String LOGIN_PAGE = "login";
    private static final String WWW_PREFIX = "www.";
    private static final String ALLOW_PARAM = "allow";

    public OAuthAuthorizePage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/oauth_allow.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {

        // A new OAuthService is built for each request, and its enabled check is made before any
        // parameter is read.
        OAuthService oauth = new OAuthService(getController());
        if (!oauth.isEnabled()) {
            sendError(request, response, t(request, NOT_SUPPORTED_KEY), 503);
            return;
        }

        try {
            if (oauth.isAuthorizationRequest(request)) {

                String clientId = request.getParameter("client_id");
                String state = request.getParameter("state");
                String redirectUri = request.getParameter("redirect_uri");

                // All three parameters are required; any one that is blank ends the request with
                // 401.
                if (StringUtils.isBlank(clientId)
                    || StringUtils.isBlank(state)
                    || StringUtils.isBlank(redirectUri))
                {
                    sendError(request, response, t(request, PARAM_INVALID_KEY),
                        401);
                    return;
                }
                // An unknown client_id gets the same message and status as a missing parameter, so
                // the two cases look alike to the caller.
                if (!getDAOProvider().getOAuthClientDAO().isKnownClient(clientId)) {
                    sendError(request, response, t(request, PARAM_INVALID_KEY),
                        401);
                    return;
                }

                // getSession(false) never creates a session, so a request arriving without one is
                // rejected instead of starting a fresh one.
                HttpSession session = request.getSession(false);
                if (Objects.isNull(session)) {
                    sendError(request, response, t(request, SESSION_EXPIRED_KEY),
                        401);
                    return;
                }

                session.setAttribute("state", state);
                session.setAttribute("redirect_uri", redirectUri);
                String hostname = stripWwwHost(redirectUri);
                // everything is ok. Let user allow/decline the flow
                getContext().put("OAuthClient", hostname);
                logInfo("Incoming OAuth auth code request from " + hostname
                    + "/" + clientId
                    + ". Waiting for user " + getAccount() + " to allow/decline the request...");
                // Nothing is written to the response here; the session attributes and the
                // OAuthClient context entry are all this branch produces.
                return;
            } else if (request.getParameterMap().containsKey(ALLOW_PARAM)) {
                // A blank URL from the service ends the request without a redirect or any further
                // output.
                String redirectUrl = oauth.createAuthCodeRedirect(request, response);
                if (StringUtils.isBlank(redirectUrl)) {
                    return;
                }
                logInfo("Sending auth code to OAuth client "
                    + stripWwwHost(redirectUrl));
                response.sendRedirect(redirectUrl);
                return;
            } else if (request.getParameterMap().containsKey(DECLINE_PARAM)) {
                request.getSession(false).invalidate();
                response.sendRedirect(getURL(LOGIN_PAGE));
            }
        } catch (OAuthSystemException | URISyntaxException | IOException e) {
            // A redirect_uri that is not a valid URI throws URISyntaxException from stripWwwHost
            // after the session attributes were already set, and ends here as a 500.
            response.sendError(500);
        }
    }

    /**
     * Returns the host without a leading "www." if the host of the URL has
     * one, otherwise the URL itself.
     */
    private static String stripWwwHost(String url) throws URISyntaxException {
        // getHost returns null for a URI without a host, such as a relative one, and then the URL
        // itself is returned.
        String host = new URI(url).getHost();
        return host != null && host.startsWith(WWW_PREFIX)
            ? host.substring(WWW_PREFIX.length())
            : url;
    }
}
