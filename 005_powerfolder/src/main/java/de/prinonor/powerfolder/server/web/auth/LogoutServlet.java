/*
 * Logs the user out of the web interface. It clears and invalidates the session, deletes the token
 * named by a "token" parameter, and expires login-related cookies in the browser. It then marks
 * the controller as logged out and redirects to either the Shibboleth logout endpoint or the login
 * page. The account is read before any of this, so the redirect choice and the closing log line
 * still know who logged out.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.login.LoginState;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.mount.LdapConfigManager;
import de.prinonor.powerfolder.server.request.JsonRequests;
import de.prinonor.powerfolder.server.web.setup.AbstractAdminServlet;
import de.prinonor.powerfolder.server.web.setup.WebInterface;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LogoutServlet extends AbstractAdminServlet {
    private static final String FEDERATION_SERVICE_URL_COOKIE = "federationServiceURL";
    private static final String IDP_SELECT_KEY_COOKIE = "idpSelectKeyCookie";
    private static final String IDP_SELECT_VALUE_COOKIE = "idpSelectValueCookie";
    private static final String LAST_USERNAME_COOKIE = "lastUsername";
    private static final String SESSION_ID_COOKIE = "JSESSIONID";

    public LogoutServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
        boolean hadSession = false;
        Account account = this.getAccount();
        String sessionId = "n/a";
        // Passing false means a request without a session is not given one just to clear it, and
        // hadSession records whether a session existed.
        HttpSession session = httpServletRequest.getSession(false);
        if (session != null) {
            JsonRequests.clearSessionData(session);
            sessionId = session.getId();
            hadSession = true;
        }

        // Rebinds the request with no account, so the rest of this request runs unauthenticated.
        // getSession() with no argument creates a session if none exists, so invalidate always has
        // a session to act on.
        SessionAuth.bindSession((Account)null, JsonRequests.isMobile(httpServletRequest), httpServletRequest);
        httpServletRequest.getSession().invalidate();
        String tokenParam = JsonRequests.readParam(httpServletRequest, "token");
        if (StringUtils.isNotBlank(tokenParam)) {
            // An id that comes back blank skips the lookup, so a malformed token parameter does
            // not stop the logout.
            String tokenId = Token.extractId(tokenParam);
            if (StringUtils.isNotBlank(tokenId)) {
                Token token = this.getDAOProvider().getTokenDAO().findById(tokenId);
                if (token != null) {
                    this.logFine("Deleting " + token);

                    try {
                        this.getDAOProvider().getTokenDAO().delete(token);
                    } catch (RuntimeException e) {
                        // Exceptions that Util.isStaleStateException recognises are ignored and
                        // the logout continues. Any other RuntimeException ends the request here.
                        if (!Util.isStaleStateException(e)) {
                            throw e;
                        }
                    }
                }
            }
        }

        Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies != null) {
            Cookie[] cookieArray = cookies;
            int count = cookies.length;

            for(int index = 0; index < count; ++index) {
                Cookie cookie = cookieArray[index];
                // Matches five exact names plus any name that begins with JSESSIONID, so both
                // "JSESSIONID" and "JSESSIONIDSSO" are expired.
                if (cookie.getName().equals("idpSelectKeyCookie") || cookie.getName().equals("idpSelectValueCookie") || cookie.getName().equals("federationServiceURL") || cookie.getName().equals("lastUsername") || cookie.getName().equals("token") || cookie.getName().startsWith("JSESSIONID")) {
                    // Expire the cookie on the client
                    cookie.setValue("");
                    // Cookies read from a request carry no path, so the path is set explicitly.
                    // Max age 0 tells the browser to drop the cookie.
                    cookie.setPath("/");
                    cookie.setMaxAge(0);
                    httpServletResponse.setContentType("text/html");
                    httpServletResponse.addCookie(cookie);
                }
            }
        }

        LoginState.setLoggedIn(this.getController(), false);
        this.getController().getSecurityManager().logout();
        // Wait a moment when more than one server is configured and a session existed
        if (LdapConfigManager.forController(this.getController()).getConfig().getServers().size() > 1 && hadSession) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                ;
            }
        }

        // Accounts that log in through Shibboleth are sent to that service's logout endpoint, and
        // all other accounts go to the login page.
        if (account != null && account.authByShibboleth()) {
            httpServletResponse.sendRedirect(WebInterface.getPublicUrl(this.getController(), "/Shibboleth.sso/Logout"));
        } else {
            httpServletResponse.sendRedirect(WebInterface.getLoginUrl(this.getController()));
        }

        // The log line uses the account captured before logout. Requests that had no account are
        // not logged.
        if (account != null) {
            this.logInfo("User logout: " + account + " from " + httpServletRequest.getRemoteAddr() + " session id: " + sessionId + " mobile? " + JsonRequests.isMobile(httpServletRequest));
        }

    }
}
