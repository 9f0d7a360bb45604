/*
 * Decides whether a request may proceed, based on registered path prefixes and login state. After
 * optional request dumping, TRACE rejection and an optional Host header check, URIs under a
 * secured prefix must authenticate on each request with cached Basic credentials or a request
 * token. URIs under a public prefix pass straight through. All other URIs pass if they address a
 * folder with web permission or the session is marked authenticated, otherwise they get 401 or a
 * redirect to activation or login carrying the original URI. Authenticated requests then face
 * verify-token and CSRF checks. SECURED_URI_ATTRIBUTE is set for later filters, and SessionAuth
 * session state is cleared in finally blocks.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.accounts.TokenDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.http.HttpMethod;

/**
 * A request filtering class used to determine if user has a valid login
 * session.
 * <p>
 * If not matching public request URL, ensure the application user has a
 * session.
 * <p>
 * If no valid login session is found, requesting client is redirected to login page.
 *
 */
public class AuthenticationFilter2 extends PFComponent implements Filter {

    /**
     * Query parameter in which the login redirect carries the URI to return to;
     * AccountAccessFilter removes a session attribute of the same literal name on forced logout.
     */
    public static final String ORIGINAL_URI_PARAM = "originalURI";
    /**
     * Session attribute holding a Boolean login flag; a missing or FALSE value makes doFilter fall
     * back to SessionAuth.resolveAccount.
     */
    public static final String AUTHENTICATED_ATTRIBUTE = "AuthFilter.authenticated";
    public static final String USER_ATTRIBUTE = "AuthFilter.user";
    /**
     * Request attribute: FALSE for public prefixes, TRUE for secured prefixes and for every
     * non-public URI (including public-folder access). TermsOfServiceFilter only acts when it is
     * TRUE.
     */
    public static final String SECURED_URI_ATTRIBUTE = "AuthFilter.isSecuredURI";
    /**
     * Session attribute holding the expected CSRF token that isCsrfTokenValid compares against.
     */
    public static final String CSRF_TOKEN_ATTRIBUTE = "AuthFilter.CSRFToken";

    /**
     * Prefixes normalized by addPublicPath/addSecuredPath and matched with startsWith, so "/api"
     * also matches "/apix". Secured prefixes are checked before public ones, so a secured prefix
     * wins when both match.
     */
    private final Set<String> publicPaths;
    private final Set<String> securedPaths;
    /**
     * Read once in the constructor; a later configuration change has no effect on this instance.
     */
    private boolean dumpRequests = false;

    public AuthenticationFilter2(Controller controller) {
        super(controller);
        publicPaths = new HashSet<String>();
        securedPaths = new HashSet<String>();
        dumpRequests = ConfigurationServerEntry.WEB_DUMP_REQUESTS
                .getValueBoolean(controller);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // No init
    }

    /**
     * Verify tokens are looked up in the server license store, used here as the TokenDAO.
     */
    private TokenDAO getTokenManager() {
        return ServerServices.getInstance(getController()).getServerLicenseStore();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain filterChain) throws IOException, ServletException {
        Reject.ifFalse(request instanceof HttpServletRequest,
                "Unable to authenticate request, invalid request");
        Reject.ifFalse(response instanceof HttpServletResponse,
                "Unable to authenticate request, invalid response");
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        // Dumping needs both WEB_DUMP_REQUESTS and the info log level; URIs containing "rpc" or
        // "api/logs" are dumped at FINER only.
        if (dumpRequests && isInfo()) {
            String requestURI = httpRequest.getRequestURI();
            if (requestURI.contains("rpc") || requestURI.contains("api/logs")) {
                logFiner(requestURI + "\n"
                        + RequestUtils.dumpRequest(httpRequest));
            } else {
                logInfo(requestURI + "\n"
                        + RequestUtils.dumpRequest(httpRequest));
            }
        }

        // Reject trace requests
        if (HttpMethod.TRACE.is(httpRequest.getMethod())) {
            // TRACE is answered with 405 before any authentication or path matching.
            httpServletResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        if (ConfigurationServerEntry.SECURITY_HOSTHEADER_CHECK_ENABLED
                .getValueBoolean(getController())) {
            // The request's Host must match the configured web URL of this server; on mismatch the
            // full request is logged and 400 returned.
            String expected = ServerPlugin.findServerInfo(getController()).getWebUrl();
            boolean matches = RequestUtils.isHostMatching(httpRequest,
                    expected);
            if (!matches) {
                logWarning("Host header invalid - should contain web base URL: "
                        + expected + ". Request: "
                        + RequestUtils.dumpRequest(httpRequest));
                httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Host header invalid - should contain web base URL");
                return;
            }
        }

        // Check for secured path
        for (String path : securedPaths) {
            // Every iteration that gets past this check ends in return, so only the first matching
            // secured prefix is ever evaluated.
            if (!httpRequest.getRequestURI().startsWith(path)) {
                continue;
            }
            try {
                // Secured paths accept only per-request credentials: cached Basic auth first, then
                // a request token; the session login flag is not consulted here.
                Account account = SessionAuth.authenticateCachedBasic(getController(), httpRequest);
                if (account == null) {
                    account = SessionAuth.authenticateRequestToken(getController(), httpRequest);
                }
                if (account != null) {
                    request.setAttribute(SECURED_URI_ATTRIBUTE, Boolean.TRUE);
                    filterChain.doFilter(request, response);
                    return; // An authenticated user exists
                } else {
                    // An OPTIONS preflight (outside CORS-excluded paths) carries no credentials,
                    // so it is passed on rather than challenged.
                    if (CorsFilter.isPreflight(httpRequest)) {
                        // Continue 
                        filterChain.doFilter(request, response);
                    } else {
                        CorsFilter.applyCorsHeaders(httpRequest, httpServletResponse);
                        // The challenge uses the configured web title as realm; e.g. a title X
                        // yields BASIC realm="X".
                        httpServletResponse.setHeader("WWW-Authenticate",
                                "BASIC realm=\""
                                        + ConfigurationServerEntry.WEB_TITLE
                                        .getValue(getController()) + "\"");
                        httpServletResponse
                                .sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    }
                }
                return;
            } finally {
                // Runs whether the chain returned, sent 401, or threw.
                SessionAuth.clearSession();
            }
        }

        // No secured path. Check for public path.
        boolean isPublic = false;
        for (String path : publicPaths) {
            if (!httpRequest.getRequestURI().startsWith(path)) {
                continue;
            } else {
                isPublic = true;
                break;
            }
        }

        if (isPublic) {
            // Public prefixes skip the folder, session, verify-token and CSRF checks entirely.
            request.setAttribute(SECURED_URI_ATTRIBUTE, Boolean.FALSE);
            filterChain.doFilter(request, response);
            return; // The page is public.
        }

        // Not public -> Check if a valid user is on session.
        request.setAttribute(SECURED_URI_ATTRIBUTE, Boolean.TRUE);

        // Public Folder?
        if (request instanceof HttpServletRequest) {
            HttpServletRequest servletRequest = (HttpServletRequest) request;
            // Uses the setup package's RequestContext.forRequest, not the base RequestContext that
            // AccountAccessFilter uses.
            RequestContext webcontxt = RequestContext
                    .forRequest(getController(), servletRequest);
            // A folder with any web permission lets the request through without login or CSRF
            // check, while SECURED_URI_ATTRIBUTE stays TRUE.
            if (webcontxt.getFolderId() != null
                    && RemoteServiceRegistry.getService(getController(),
                            SecurityService.class).getWebPermission(
                            FolderInfoFactory.lookupInstance(webcontxt.getFolderId())) != null) {
                // Public access granted
                filterChain.doFilter(request, response);
                return;
            }
        }

        Boolean authenticated = null;
        HttpSession session = httpRequest.getSession(false);
        // if jsessionid is provided as request parameter, check in Session Storage
        if (request.getParameter("jsessionid") != null) {
            // A jsessionid parameter replaces the container session with the one WebUrls finds for
            // that id, even when a session cookie was sent.
            String jsessionid = request.getParameter("jsessionid");
            session = WebUrls.getSession(
                    getController(), jsessionid);
        }
        if (session != null) {
            authenticated = (Boolean) session.getAttribute(AUTHENTICATED_ATTRIBUTE);
        }
        try {
            if (authenticated == null || !authenticated) {
                // Try to fetch user from authentication
                Account account = SessionAuth.resolveAccount(getController(),
                        httpRequest);
                // Without a session flag the request counts as authenticated only when an account
                // resolves and reports itself valid.
                authenticated = account != null && account.isValid();
            }

            if (!authenticated) {
                // We are here if user is not logged in
                if (CorsFilter.isPreflight(httpRequest)) {
                    // Continue. No need to redirect.
                    filterChain.doFilter(request, response);
                } else {
                    CorsFilter.applyCorsHeaders(httpRequest, httpServletResponse);

                    // JSON clients get a bare 401 with JSON headers instead of a redirect they
                    // could not follow.
                    if (RequestUtils.isJsonRequest(httpRequest)) {
                        RequestUtils.setJsonResponseHeaders(httpServletResponse);
                        httpServletResponse.sendError(
                                HttpServletResponse.SC_UNAUTHORIZED);
                    } else {
                        // Example: GET /files/x?folder=a becomes "files/x", then
                        // "files/x?folder=a", with each parameter value URL-encoded. The root "/"
                        // becomes blank, so no parameters are appended and the login URL gets no
                        // originalURI.
                        String originalURI = httpRequest.getRequestURI();
                        if (originalURI.startsWith("/")) {
                            originalURI = originalURI.substring(1);
                        }

                        if (StringUtils.isNotBlank(originalURI)) {
                            logFine("Preserving original URI from request: '"
                                    + originalURI + "'");
                            // Append parameters
                            boolean firstParam = true;
                            Enumeration<String> e = request.getParameterNames();
                            while (e.hasMoreElements()) {
                                String param = e.nextElement();
                                originalURI += (firstParam ? '?' : '&') + param
                                        + "="
                                        + RequestUtils.urlEncode(request.getParameter(param));
                                firstParam = false;
                            }
                        }

                        // not activated -> activation
                        if (!getController().getNodeManager().isStarted()
                                && !LicenseManagerFactory
                                        .getLicenseManager(getController())
                                        .isActivated()) {
                            httpServletResponse.sendRedirect(WebUrls.resolveUrl(
                                    getController(), "/activation"));
                            return;
                        } else if (RequestUtils.isJsonRequest(httpRequest)) {
                            // it is a non-authenticated json request
                            httpServletResponse
                                    .sendError(HttpServletResponse.SC_UNAUTHORIZED);
                            return;
                        } else {
                            // it is a page request redirect to login page
                            String redirectURI = WebUrls.loginUrl(
                                    getController());
                            if (StringUtils.isNotBlank(originalURI)) {
                                redirectURI += "?";
                                redirectURI += ORIGINAL_URI_PARAM;
                                redirectURI += "=";
                                redirectURI += VelocityTools.URLEncode(originalURI);
                            }
                            httpServletResponse.sendRedirect(redirectURI);
                        }
                    }
                }

            } else if (isInvalidVerifyToken(httpRequest)) {
                httpServletResponse.sendError(
                        HttpServletResponse.SC_BAD_REQUEST,
                        "Already completed action or request expired.");

            } else {
                // User is logged in
                if (requiresCsrfCheck(httpRequest) && !isCsrfTokenValid(httpRequest)) {
                    // Invalid CSRF token. Send error and do not continue
                    httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN,
                            "Unable to validate CSRFToken. Please re-login.");
                } else {
                    // NO CSRF validation required OR CSRF token valid. Proceed
                    filterChain.doFilter(request, response);
                }
            }
        } finally {
            SessionAuth.clearSession();
        }
    }

    @Override
    public void destroy() {
        // No destroy
    }

    public void addPublicPath(String path) {
        String newPath = path;
        if (newPath.endsWith("*")) {
            newPath = newPath.substring(0, newPath.length() - 1);
        }
        if (newPath.endsWith("/")) {
            newPath = newPath.substring(0, newPath.length() - 1);
        }
        publicPaths.add(newPath);
    }

    public void addSecuredPath(String path) {
        String newPath = path;
        if (newPath.endsWith("*")) {
            newPath = newPath.substring(0, newPath.length() - 1);
        }
        if (newPath.endsWith("/")) {
            newPath = newPath.substring(0, newPath.length() - 1);
        }
        securedPaths.add(newPath);
    }

    /**
     * @return true if the request must carry a valid CSRF token
     */
    private boolean requiresCsrfCheck(HttpServletRequest request) {

        String method = request.getMethod();
        String requestUri = request.getRequestURI();

        // Add exemptions here
        if (requestUri.startsWith("/api") && securedPaths.contains(requestUri)) {
            return false;
        }
        if (requestUri.equals("/oauth/allow")) {
            // Exception for oauth flow
            return false;
        }
        // A GET verify request with a live token is exempt, even though it carries an action
        // parameter that would otherwise require a token.
        if (isValidVerifyToken(request)) {
            return false;
        }

        // PUT, POST and DELETE always need a token; GET needs one only with a non-blank action
        // parameter; other methods such as HEAD or PATCH never do.
        if (HttpMethod.PUT.is(method)
                || HttpMethod.POST.is(method)
                || HttpMethod.DELETE.is(method)) {
            return true;
        } else {
            // GET with an action parameter needs a check as well
            String action = request.getParameter("action");
            return HttpMethod.GET.is(method)
                    && StringUtils.isNotBlank(action);
        }
    }

    private boolean isCsrfTokenValid(HttpServletRequest request) {
        // Without a session or a non-blank stored token, validation fails even if the client sends
        // a token.
        if (request.getSession(false) == null) {
            return false;
        }
        String csrfTokenOnSession = (String) request.getSession(false)
                .getAttribute(CSRF_TOKEN_ATTRIBUTE);
        if (StringUtils.isBlank(csrfTokenOnSession)) {
            logWarning("CSRFToken token not found on session for request : "
                    + RequestUtils.dumpRequest(request));
            return false;
        }

        // Check if correct CSRF is send as parameter or header
        String csrfTokenParam = request.getParameter("CSRFToken");
        String csrfTokenHeader = request.getHeader("X-CSRFToken");

        // The stored token must equal the "CSRFToken" parameter or the "X-CSRFToken" header
        // exactly; a missing parameter or header compares as unequal.
        boolean valid = csrfTokenOnSession.equals(csrfTokenParam)
                || csrfTokenOnSession.equals(csrfTokenHeader);
        if (!valid) {
            if (isFine()) {
                logFine("Unable to validate CSRFToken not found as parameter nor http header request :"
                        + RequestUtils.dumpRequest(request));
            }
            return false;
        }
        return true;
    }

    /**
     * True only for a verify request with a non-blank token that is unknown, expired or revoked.
     */
    private boolean isInvalidVerifyToken(HttpServletRequest request) {
        if (!isVerifyRequest(request)) {
            return false;
        }
        String activationToken = request.getParameter("token");
        if (StringUtils.isBlank(activationToken)) {
            return false;
        }
        Token token = getTokenManager().findById(activationToken);
        return token == null
                || token.isExpired()
                || token.isRevoked();
    }

    /**
     * True only for a verify request with a non-blank token that exists and is neither expired nor
     * revoked. A blank token makes both this and isInvalidVerifyToken false, so the two are not
     * exact opposites.
     */
    private boolean isValidVerifyToken(HttpServletRequest request) {
        if (!isVerifyRequest(request)) {
            return false;
        }
        String activationToken = request.getParameter("token");
        if (StringUtils.isBlank(activationToken)) {
            return false;
        }
        Token token = getTokenManager().findById(activationToken);
        return token != null
                && !token.isExpired()
                && !token.isRevoked();
    }

    /**
     * A verify request is a GET to exactly "/wapi/accounts" with an action parameter equal to
     * "verify", ignoring case.
     */
    private boolean isVerifyRequest(HttpServletRequest request) {
        String method = request.getMethod();
        if (!HttpMethod.GET.is(method)) {
            return false; // Not a GET actually
        }
        if (!"/wapi/accounts".equals(request.getRequestURI())) {
            return false; // not a accounts request
        }
        String action = request.getParameter("action");
        if (StringUtils.isBlank(action)) {
            return false; // no action
        }
        if (!"verify".equalsIgnoreCase(action)) {
            return false; // not a verify
        }
        return true;
    }
}
