/*
 * Ends a web login by clearing the session's attributes and account binding and invalidating the
 * session. It then deletes the stored token named by the "token" cookie, expires login-related
 * cookies and logs the controller out. Finally it redirects either to the root or to the
 * Shibboleth logout URL. The account is read before anything is cleared, so the redirect choice
 * and the final log line can still use it.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.login.LoginState;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LogoutServlet extends BaseServlet {

    private static final String federationServiceUrlCookie = "federationServiceURL";
    private static final String idpSelectKeyCookie = "idpSelectKeyCookie";
    private static final String idpSelectValueCookie = "idpSelectValueCookie";
    private static final String lastUsernameCookie = "lastUsername";
    private static final String jsessionIdCookie = "JSESSIONID";

    public LogoutServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res)
        throws IOException
    {
        // Records whether a real session existed before this request; together with the server
        // count, it decides whether to pause.
        boolean hadSession = false;
        // Read before the session and the binding are cleared.
        Account account = getAccount();
        String sessionId;
        HttpSession session = req.getSession(false);
        if (session != null) {
            RequestUtils.removeAllSessionAttributes(session);
            sessionId = session.getId();
            hadSession = true;
        } else {
            sessionId = "n/a";
        }

        // Clear account binding
        SessionAuth.bindAccount(null, req);

        // Destroy session
        req.getSession().invalidate();

        // Only a non-blank id from Token.extractId leads to a DAO lookup; an unknown id is skipped
        // without error.
        String tokenValue = RequestUtils.getCookieValue(req, "token");
        if (StringUtils.isNotBlank(tokenValue)) {
            String tokenId = Token.extractId(tokenValue);
            if (StringUtils.isNotBlank(tokenId)) {
                Token token = getDAOProvider().getTokenDAO().findById(tokenId);
                if (token != null) {
                    logFine("Deleting " + token);
                    try {
                        getDAOProvider().getTokenDAO().delete(token);
                    } catch (RuntimeException e) {
                        // Ignore if the token was already deleted
                        if (!Util.isStaleStateException(e)) {
                            // Any other failure propagates, so the cookies below are not expired
                            // and no redirect is sent.
                            throw e;
                        }
                    }
                }
            }
        }

        // Expire login related cookies
        Cookie[] cookies = req.getCookies();
        // Names are matched exactly, except for the session cookie, where any name starting with
        // JSESSIONID matches.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(idpSelectKeyCookie)
                    || cookie.getName().equals(idpSelectValueCookie)
                    || cookie.getName().equals(federationServiceUrlCookie)
                    || cookie.getName().equals(lastUsernameCookie)
                    || cookie.getName().equals("token")
                    || cookie.getName().startsWith(jsessionIdCookie))
                {
                    // An empty value with max age 0 asks the browser to delete the cookie; path
                    // "/" targets cookies set at the root.
                    cookie.setValue("");
                    cookie.setPath("/");
                    cookie.setMaxAge(0);
                    res.setContentType("text/html");
                    res.addCookie(cookie);
                }
            }
        }

        // The login state and the security manager are reset only after the session and the token
        // are gone.
        LoginState.setLoggedIn(getController(), false);
        getController().getSecurityManager().logout();

        ServerPlugin plugin = ServerPlugin.findInstance(getController());
        // The 5 second pause happens only when there is more than one server and a real session
        // ended. An interrupt just shortens the wait.
        if (plugin.getUserDirectory().getServers().size() > 1 && hadSession) {
            try {
                Thread.sleep(5_000);
            } catch (InterruptedException e) {
                // Ignore exception
            }
        }

        // Shibboleth: Also logout on Shibboleth level, if Shibboleth is used
        if (account != null && account.authByShibboleth()) {
            res.sendRedirect(WebUrls.resolveUrl(getController(), "/Shibboleth.sso/Logout"));
        } else {
            res.sendRedirect(WebUrls.resolveUrl(getController(), "/"));
        }

        // Written after the redirect is sent and only when an account was known; the session id
        // reads "n/a" when no session existed.
        if (account != null) {
            logInfo("User logout: " + account + " from " + req.getRemoteAddr()
                + " session id: " + sessionId
                + " mobile? " + RequestUtils.isMobileBrowser(req));
        }
    }
}
