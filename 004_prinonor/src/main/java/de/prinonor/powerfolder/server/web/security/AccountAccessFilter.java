/*
 * Resolves the account for every request except an exact "/rpc" URI, and maps security exceptions
 * thrown further down the chain to HTTP errors. The account comes from the logged-in session
 * through SessionAuth. If no one is logged in and web public access is configured, it is instead
 * an anonymous "public" account holding the web permission of the requested folder. Accounts
 * without an activation date, or with an expired subscription, lose their login session attributes
 * and are redirected to login. The resolved account (possibly null) and the controller are
 * attached for the rest of the chain, and a finally block detaches both once the chain returns or
 * throws.
 */
package de.prinonor.powerfolder.server.web.security;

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
import de.prinonor.powerfolder.security.TooManyRequestException;
import de.prinonor.powerfolder.server.rest.exception.ForbiddenException;
import de.prinonor.powerfolder.server.rest.exception.UnauthorizedException;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.web.base.RequestContext;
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

/**
 * This class filters requests and (re)attaches the current user to the
 * request.
 */
public class AccountAccessFilter extends PFComponent implements Filter {

    /**
     * The attribute key is the Controller class's fully qualified name; controllerFromRequest
     * reads the same key.
     */
    private final static String CONTROLLER_ATTRIBUTE = Controller.class.getName();

    public AccountAccessFilter(Controller controller) {
        super(controller);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Returns a value only while doFilter is inside its try block for this request: the attribute
     * is set before the chain runs and removed in finally, so any other caller gets null.
     */
    public static Controller controllerFromRequest(ServletRequest servletRequest) {
        return (Controller) servletRequest.getAttribute(CONTROLLER_ATTRIBUTE);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain filterChain) throws IOException, ServletException {

        // Only the request type is checked; the response cast below assumes an HTTP response.
        Reject.ifFalse(request instanceof HttpServletRequest,
                "Unable to authenticate request, invalid request");
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        Account account = null;

        // Only the exact URI "/rpc" skips the lookup ("/rpc/x" does not). A null URI also leaves
        // the account null, so the request continues unauthenticated.
        if (httpRequest.getRequestURI() != null && !httpRequest.getRequestURI().equals("/rpc")) {
            // Try to find logged in account.
            account = SessionAuth.findAccount(getController(), httpRequest);

            if (account != null) {
                // Not yet activated or subscription expired: log out and
                // redirect to login.
                Date validTill = account.getOSSubscription().getValidTill();
                // A null validTill counts as no expiry. For example, validTill set to yesterday is
                // before now, so the user is logged out. A missing activation date logs out
                // regardless of the subscription.
                if (account.getActivationDate() == null
                        || (validTill != null
                        && validTill.before(new Date()))) {
                    // getSession(false) avoids creating a session only to clear it. The removed
                    // keys are AuthenticationFilter2's login flag and user attributes, plus the
                    // literal value of its ORIGINAL_URI_PARAM.
                    HttpSession session = httpRequest.getSession(false);
                    if (session != null) {
                        session.removeAttribute(AuthenticationFilter2.AUTHENTICATED_ATTRIBUTE);
                        session.removeAttribute(AuthenticationFilter2.USER_ATTRIBUTE);
                        session.removeAttribute("originalURI");
                    }
                    SessionAuth.clearAccount();
                    httpServletResponse.sendRedirect(WebUrls.getLoginUrl(getController()));
                    // Returning here skips the try block, so neither the chain nor the finally
                    // cleanup runs; clearAccount above does that cleanup instead.
                    return;
                }
            }

            if (account == null) {
                // Use public folder?
                RequestContext webcontxt = RequestContext.fromRequest(getController(), httpRequest);
                String folderId = webcontxt.getFolderId();
                // Public access needs both a non-blank folder id taken from the request context
                // and the WEB_PUBLIC_ACCESS_ALLOWED setting.
                if (StringUtils.isNotBlank(folderId) && ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
                        .getValueBoolean(getController())) {
                    // Check permission
                    SecurityService securityService = RemoteServiceRegistry.getService(getController(), SecurityService.class);
                    // A null permission means the folder has no web access, so the account stays
                    // null.
                    FolderPermission grant = securityService
                            .getWebPermission(FolderInfoFactory.lookupInstance(folderId));

                    if (grant != null) {
                        // In case its public -> implicitly grant access
                        // Public granted Account.
                        Account accountPublic = new AnonymousAccount();
                        accountPublic.setUsername("public");
                        accountPublic.grant(grant);
                        accountPublic.setServer(
                                ServerInfo.newClusterServer(getController().getMySelf().getInfo(),
                                        null, null));
                        account = accountPublic;
                        logFine("Public access granted to "
                                + request.getRemoteAddr() + ". folder: "
                                + grant.getFolder().intern().getLocalizedName()
                        );
                    }
                }
            }
        }

        // Now set the authenticated account
        try {
            SessionAuth.setAccount(account, httpRequest);
            request.setAttribute(CONTROLLER_ATTRIBUTE, getController());

            // The chain runs only if nothing has been committed to the response yet.
            if (!response.isCommitted()) {
                // Call filter chain, due UI or other servlets
                filterChain.doFilter(request, response);
            }
        } catch (de.prinonor.powerfolder.security.SecurityException |
                ForbiddenException |
                UnauthorizedException e) {
            String message = e.getClass().getSimpleName() + " for " + httpRequest.getRequestURI()
                    + ". " + e.getMessage()
                    + " from " + request.getRemoteAddr();
            Level level;

            // Not-logged-in and rate-limit exceptions are expected traffic and are logged at FINE;
            // every other caught exception is logged at WARNING.
            level = Level.WARNING;
            if (e instanceof NotLoggedInException) {
                level = Level.FINE;
            } else if (e instanceof TooManyRequestException) {
                level = Level.FINE;
            }
            logIt(level, message, null);

            String errorMessage = e.getMessage();
            boolean unauthorized = e instanceof NotLoggedInException
                    || e instanceof UnauthorizedException;

            // Order matters: the rate limit is checked first and gives 429. NotLoggedInException
            // and UnauthorizedException give 401. Anything else caught here (other
            // SecurityExceptions, ForbiddenException) gives 403.
            if (e instanceof TooManyRequestException) {
                httpServletResponse.sendError(429, errorMessage);
                return;
            }

            if (unauthorized) {
                httpServletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, errorMessage);
                return;
            }
            httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN, errorMessage);
        } finally {
            // Runs after a normal return, after an exception mapped above, and when the chain
            // throws something not caught here.
            SessionAuth.clearAccount();
            request.removeAttribute(CONTROLLER_ATTRIBUTE);
        }
    }

    @Override
    public void destroy() {
    }

}
