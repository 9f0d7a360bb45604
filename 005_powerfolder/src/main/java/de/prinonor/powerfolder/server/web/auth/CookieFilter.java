/*
 * Servlet filter that looks up the caller's account from the session for every request except
 * /rpc. It sends accounts with no activation date or an expired subscription to the login page.
 * When no account is found and public web access is enabled, it builds a one-off anonymous account
 * holding the web permission of the requested folder. The chosen account (possibly null) and the
 * controller are bound for the rest of the chain and cleared in a finally block. Security
 * exceptions thrown further down the chain are logged and turned into HTTP 429, 401 or 403
 * responses.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.server.web.security.AuthenticationFilter2;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.NotLoggedInException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.TooManyRequestException;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.rest.exception.ForbiddenException;
import de.prinonor.powerfolder.server.rest.exception.UnauthorizedException;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CookieFilter extends PFComponent implements Filter {
    /**
     * Request attribute key: the fully qualified name of the Controller class. doFilter sets it
     * around the chain call and getControllerFromRequest reads it.
     */
    private static final String controllerAttributeName = Controller.class
        .getName();

    // ///////////////
    // Constructor //
    // ///////////////

    public CookieFilter(Controller controller) {
        super(controller);
    }

    // //////////////////
    // Static methods //
    // //////////////////

    public static Controller getControllerFromRequest(ServletRequest request) {
        // Returns null outside the span of doFilter's chain call, because the attribute is removed
        // again in its finally block.
        return (Controller) request.getAttribute(controllerAttributeName);
    }

    // ///////////////////
    // Filter Interface //
    // ///////////////////

    /**
     * Resolves the account of the request and binds it for the duration of
     * the request. Grants anonymous access to public folders if allowed.
     */
    public void doFilter(
        ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        Reject.ifFalse(request instanceof HttpServletRequest,
            "Unable to authenticate request, invalid request");

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        Account sessionAccount = null;
        // A null URI or exactly "/rpc" skips account lookup, license and public-folder handling
        // entirely, so null is bound; "/rpc/x" does not match this test.
        if (httpRequest.getRequestURI() == null || httpRequest.getRequestURI()
            .equals("/rpc"))
        {
            // Ignore
        } else {
            sessionAccount = SessionAuth.resolveAccount(getController(),
                httpRequest);

            if (sessionAccount != null) {
                Date validTill = sessionAccount.getOSSubscription()
                    .getValidTill();
                // A missing activation date, or an end date before now, counts as invalid; a null
                // end date means no expiry. Example: an end date of yesterday gives true and the
                // user is redirected.
                final boolean licensInvalid = sessionAccount.getActivationDate() == null
                    || validTill != null && validTill.before(new Date());
                if (licensInvalid) {
                    // Invalidate user's session
                    HttpSession session = httpRequest.getSession(false);
                    // getSession(false) avoids creating a session just to strip it; without one,
                    // only the SessionAuth state is purged.
                    if (session != null) {
                        // Remove attributes
                        session
                            .removeAttribute(AuthenticationFilter2.AUTHENTICATED_ATTRIBUTE);
                        session.removeAttribute(AuthenticationFilter2.USER_ATTRIBUTE);
                        session.removeAttribute("originalURI");
                    }

                    // Purge session auth stuff
                    SessionAuth.clearSession();

                    // Goto login page
                    httpResponse.sendRedirect(WebUrls.loginUrl(getController()));
                    // Returns before binding or calling the chain, so no later filter or servlet
                    // sees this request.
                    return;
                }
            }

            if (sessionAccount == null) {
                RequestContext rc = RequestContext.forRequest(getController(),
                    httpRequest);
                final String folderId = rc.getFolderId();
                // Public access needs both a non-blank folder id in the request and the
                // server-wide setting; otherwise the account stays null.
                if (StringUtils.isNotBlank(folderId) &&
                    ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(getController()))
                {
                    SecurityService securityService = RemoteServiceRegistry
                        .getService(getController(), SecurityService.class);
                    FolderPermission permission = securityService
                        .getWebPermission(FolderInfoFactory.lookupInstance(folderId));
                    // A null permission means the folder has no web permission, and the request
                    // stays without an account.
                    if (permission != null) {
                        // Create temporary session
                        sessionAccount = new AnonymousAccount();
                        sessionAccount.setUsername("public");
                        sessionAccount.grant(permission);
                        sessionAccount.setServer(ServerInfo.newClusterServer(
                            getController().getMySelf().getInfo(), null, null));

                        logFine("Public access granted to " + request.getRemoteAddr() + ". folder: "
                            + permission.getFolder().intern().getLocalizedName());
                    }
                }
            }
        }
        try {
            // Called for every request, including /rpc and requests with no resolved account,
            // where null is bound; the finally block undoes it.
            SessionAuth.bindAccount(sessionAccount, httpRequest);
            request.setAttribute(controllerAttributeName, getController());

            // If something earlier has already committed the response, the chain is skipped, but
            // the finally cleanup still runs.
            if (!response.isCommitted()) {
                chain.doFilter(request, response);
            }
        } catch (SecurityException | ForbiddenException | UnauthorizedException e) {
            // The log line names the exception type, URI, message and client address; the client
            // receives only the exception message.
            String err = e.getClass().getSimpleName() + " for "
                + httpRequest.getRequestURI() + ". " + e.getMessage() + " from "
                + request.getRemoteAddr();

            Level logLevel = Level.WARNING;
            boolean auth = false;
            // Not-logged-in and too-many-requests cases are logged at FINE; any other caught
            // exception is logged as a warning.
            if (e instanceof NotLoggedInException) {
                auth = true;
                logLevel = Level.FINE;
            } else if (e instanceof TooManyRequestException) {
                logLevel = Level.FINE;
            }

            logIt(logLevel, err, null);

            String error = e.getMessage();

            // Resulting status: TooManyRequestException gives 429, NotLoggedInException or
            // ForbiddenException gives 401, and any other caught exception gives 403. The 429 test
            // is checked first.
            final boolean isAuthF = e instanceof NotLoggedInException
                || e instanceof ForbiddenException;
            final boolean isTooManyRequestsF = e instanceof TooManyRequestException;
            if (isAuthF) {
                auth = true;
            }

            if (isTooManyRequestsF) {
                // Actually use a nice Status code
                httpResponse.sendError(429, error);
            } else if (auth) {
                httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                    error);
            } else {
                httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, error);
            }
        } finally {
            // Runs after success, error responses and uncaught exceptions alike, so the bound
            // account and controller attribute end with the request.
            SessionAuth.clearSession();
            request.removeAttribute(controllerAttributeName);
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }

}
