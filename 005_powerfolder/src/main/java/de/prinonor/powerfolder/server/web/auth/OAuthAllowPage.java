/*
 * Web page handler for the OAuth consent step, rendered from the oauth_allow template. An
 * authorization-code request is checked, its state and redirect URI are kept in the caller's
 * existing HTTP session, and the client is put into the template context. A request carrying
 * "allow" is redirected to the URI that OAuthHandler builds. One carrying "decline" ends the
 * session and goes back to the login page. Disabled OAuth answers 503, and OAuth, URI or I/O
 * failures answer 500.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.directory.OAuthHandler;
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

public class OAuthAllowPage extends BaseWebHandler {
    private static final String NOT_SUPPORTED_KEY = "api.oauth.not_supported";
    private static final String PARAM_INVALID_KEY =
            "api.oauth.parameter_missing_or_invalid";
    private static final String SESSION_EXPIRED_KEY =
            "api.oauth.session_expired";
    private static final String DECLINE_PARAM = "decline";
    private static final String LOGIN_PAGE = "login";
    private static final String WWW_PREFIX = "www.";
    private static final String ALLOW_PARAM = "allow";

    public OAuthAllowPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/oauth_allow.vm";
    }

    @Override
    public void doRequest(
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // A new OAuthHandler is built for each request, and nothing else runs unless it reports
        // OAuth as enabled.
        OAuthHandler oAuthRequestHandler =
                new OAuthHandler(getController());
        if (!oAuthRequestHandler.isOAuthEnabled()) {
            sendError(request, response,
                    t(request, NOT_SUPPORTED_KEY), HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        try {
            if (oAuthRequestHandler.isAuthorizationCodeRequest(request)) {
                String uiClientId = request.getParameter("client_id");
                String state = request.getParameter("state");
                String redirectUri = request.getParameter("redirect_uri");

                // client_id, state and redirect_uri must all be non-blank. A missing value and a
                // client_id with no registered client both answer 401 with the same parameter
                // message.
                if (StringUtils.isBlank(uiClientId) ||
                        StringUtils.isBlank(state) ||
                        StringUtils.isBlank(redirectUri)) {
                    sendError(request, response,
                                    t(request, PARAM_INVALID_KEY),
                                    HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }

                if (!getDAOProvider().getOAuthClientDAO().existsByClientId(uiClientId)) {
                    sendError(request, response,
                            t(request, PARAM_INVALID_KEY), HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }

                // getSession(false) never creates a session, so the request must belong to one
                // that already exists. Otherwise it answers 401 with the session-expired message.
                HttpSession session = request.getSession(false);
                if (Objects.isNull(session)) {
                    sendError(request, response,
                                    t(request, SESSION_EXPIRED_KEY),
                            HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }

                // The raw redirect URI is stored before stripWwwHost replaces the local variable,
                // so the session keeps exactly the value the client sent.
                session.setAttribute("state", state);
                session.setAttribute("redirect_uri", redirectUri);

                redirectUri = stripWwwHost(redirectUri);
                getContext().put("OAuthClient", redirectUri);
                logInfo("Incoming OAuth auth code request from " +
                        redirectUri + "/" + uiClientId +
                        ". Waiting for user " + getAccount() +
                        " to allow/decline the request...");
            } else if (request.getParameterMap().containsKey(ALLOW_PARAM)) {
                String redirectUri =
                        oAuthRequestHandler.buildAuthorizationRedirect(request, response);
                // A blank redirect from OAuthHandler makes the method return without sending any
                // redirect.
                if (StringUtils.isBlank(redirectUri)) {
                    return;
                }
                logInfo("Sending auth code to OAuth client " +
                        stripWwwHost(redirectUri));
                response.sendRedirect(redirectUri);
            } else if (request.getParameterMap().containsKey(DECLINE_PARAM)) {
                // Declining invalidates any existing session, which drops the stored state and
                // redirect URI along with it.
                HttpSession session = request.getSession(false);
                if (session != null) {
                    session.invalidate();
                }
                response.sendRedirect(getURL(LOGIN_PAGE));
            }
        } catch (OAuthSystemException | URISyntaxException | IOException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private static String stripWwwHost(String redirectUri)
            throws URISyntaxException {
        URI uri = new URI(redirectUri);
        String host = uri.getHost();
        if (host != null && host.startsWith(WWW_PREFIX)) {
            host = host.substring(4);
        } else {
            host = redirectUri;
        }
        return host;
    }
}
