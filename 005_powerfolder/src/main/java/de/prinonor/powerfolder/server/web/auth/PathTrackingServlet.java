/*
 * Servlet filter that gates web requests in a fixed order: optional request dumping, refusal of
 * TRACE, an optional Host header check, basic-auth prefixes, unsecured prefixes, public folder
 * access, then session authentication with a redirect to login. Once authenticated, a request must
 * also pass an account-verification token check and, where requiresCsrfCheck says so, a CSRF token
 * comparison before the chain continues. The two prefix sets are filled through addUnsecuredPath
 * and addBasicAuthPath and read on every request. The SECURED_URI_ATTRIBUTE request attribute
 * records the secured/unsecured decision, and TosFilter reads it.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.pro.loader.LicensePlugin;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.accounts.TokenDAO;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.http.JsonRequests;
import de.prinonor.powerfolder.server.mount.LdapConfigManager;
import de.prinonor.powerfolder.server.mount.ServiceLocator;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.setup.WebInterface;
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
 * Filter to track some aspects of the request and keep info on request attributes
 */
public class PathTrackingServlet extends PFComponent implements Filter {
    /**
     * Query parameter name on the login URL that carries the originally requested path and its
     * parameters.
     */
    public static final String ORIGINAL_URI = "originalURI";
    /**
     * Session attribute holding a Boolean; when it is TRUE, the account lookup in doFilter is
     * skipped.
     */
    public static final String AUTHENTICATED_ATTRIBUTE = "AuthFilter.authenticated";
    public static final String USER_ATTRIBUTE = "AuthFilter.user";
    /** Indicates if a request comes from an endpoint that needs authentication. */
    public static final String SECURED_URI_ATTRIBUTE = "AuthFilter.isSecuredURI";
    /**
     * Session attribute holding the expected CSRF token, compared with the CSRFToken parameter or
     * the X-CSRFToken header.
     */
    public static final String CSRF_TOKEN_ATTRIBUTE = "AuthFilter.CSRFToken";

    /**
     * Normalized path prefixes (trailing '*' and '/' removed) whose requests skip all
     * authentication.
     */
    private final Set<String> unsecuredPaths;
    /**
     * Normalized prefixes served only through basic auth or a request token; they are checked
     * before unsecuredPaths, so a URI matching both is handled as basic auth.
     */
    private final Set<String> basicAuthPaths;

    /**
     * Read once in the constructor; a configuration change only takes effect for a new instance.
     */
    private boolean dumpRequests = false;

    // ///////////////
    // Constructor //
    // ///////////////

    public PathTrackingServlet(Controller controller) {
        super(controller);

        unsecuredPaths = new HashSet<>();
        basicAuthPaths = new HashSet<>();

        dumpRequests = ConfigurationServerEntry.WEB_DUMP_REQUESTS
            .getValueBoolean(controller);
    }

    // ////////////////////
    // Internal methods //
    // ////////////////////

    private TokenDAO getTokenService() {
        return ControllerServices.forController(getController()).getTokenDAO();
    }

    // ///////////////////
    // Filter Interface //
    // ///////////////////

    /**
     * Checks the requested URI: basic auth paths, unsecured paths, public
     * folder access and session authentication, followed by the CSRF token
     * check. Unauthenticated requests are redirected to the login page.
     */
    public void doFilter(
        ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        Reject.ifFalse(request instanceof HttpServletRequest,
            "Unable to authenticate request, invalid request");
        Reject.ifFalse(response instanceof HttpServletResponse,
            "Unable to authenticate request, invalid response");

        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Dumping needs both the setting and INFO logging. URIs containing "rpc" or "api/logs"
        // anywhere are dumped at FINER instead.
        if (dumpRequests && isInfo()) {
            String requestURI = httpRequest.getRequestURI();
            if (!(requestURI.contains("rpc") || requestURI.contains("api/logs"))) {
                logInfo(requestURI + "\n" + JsonRequests.dumpRequest(httpRequest));
            } else {
                logFiner(requestURI + "\n" + JsonRequests.dumpRequest(httpRequest));
            }
        }
        // Reject if METHOD TRACE
        if (HttpMethod.TRACE.is(httpRequest.getMethod())) {
            // 405 Method Not Allowed, sent before any authentication work.
            httpResponse.sendError(405);
            return;
        }

        // Reject if invalid/unexpected host header
        if (ConfigurationServerEntry.SECURITY_HOSTHEADER_CHECK_ENABLED
                .getValueBoolean(getController()))
        {
            // The Host header is compared with the configured web URL. A mismatch ends the request
            // with 400 and a warning that includes the full request dump.
            String baseUrl = LdapConfigManager.getInstance(getController())
                .getWebUrl();
            if (!JsonRequests.hasValidHost(httpRequest, baseUrl)) {
                // Invalid
                logWarning("Host header invalid - should contain web base URL: "
                    + baseUrl
                    + ". Request: "
                    + JsonRequests.dumpRequest(httpRequest));
                httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Host header invalid - should contain web base URL "
                        + baseUrl);
                return;
            }
        }

        // Handle basic authentication paths
        for (String basicAuthPath : basicAuthPaths) {
            // Plain string prefix test with no path-segment boundary. The first matching prefix
            // handles the request, and the method returns afterwards whatever the outcome.
            if (httpRequest.getRequestURI().startsWith(basicAuthPath)) {
                try {
                    Account account = SessionAuth.getBasicAuthAccount(getController(), httpRequest);
                    if (account == null) {
                        // Fallback to request token authentication
                        account = SessionAuth.authenticateRequestToken(getController(), httpRequest);
                    }
                    // When neither basic auth nor the request token yields an account, a 401 is
                    // sent with a WWW-Authenticate challenge whose realm is the configured web
                    // title.
                    if (account != null) {
                        request.setAttribute(SECURED_URI_ATTRIBUTE, Boolean.TRUE);
                        chain.doFilter(request, response);
                    } else {
                        httpResponse.setHeader("WWW-Authenticate", "BASIC realm=\""
                                + ConfigurationServerEntry.WEB_TITLE.getValue(getController()) + "\"");
                        try {
                            // sendError can throw, for example IllegalStateException on a
                            // committed response; the failure is logged and not passed to the
                            // container.
                            httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                        } catch (Exception e) {
                            logWarning("Unable to send error message", e);
                        }
                    }
                } finally {
                    // Clear basic auth request
                    SessionAuth.clearSession();
                }
                return;
            }
        }

        // Check if there is a match in the unsecured paths
        boolean matchUnsecured = false;
        // Any match stops the scan; HashSet order does not matter because every match leads to the
        // same outcome.
        for (String unsecure : unsecuredPaths) {
            if (httpRequest.getRequestURI().startsWith(unsecure)) {
                matchUnsecured = true;
                break;
            }
        }

        if (matchUnsecured) {
            // Marked FALSE, so TosFilter, which requires TRUE, lets these requests through
            // untouched.
            request.setAttribute(SECURED_URI_ATTRIBUTE, Boolean.FALSE);
            chain.doFilter(request, response);
            return;
        }

        // Every request past this point counts as secured, including the public-folder
        // pass-through below.
        request.setAttribute(SECURED_URI_ATTRIBUTE, Boolean.TRUE);

        // Handle public folder access
        if (request instanceof HttpServletRequest) {
            RequestContext rc = RequestContext.forRequest(getController(),
                (HttpServletRequest) request);
            // A folder with web permission is served without session authentication, verify-token
            // or CSRF checks.
            if (rc.getFolderId() != null) {
                SecurityService securityService = ServiceLocator
                    .getService(getController(), SecurityService.class);
                FolderPermission webPermission = securityService
                    .getWebPermission(FolderInfoFactory.lookupInstance(rc.getFolderId()));
                if (webPermission != null) {
                    chain.doFilter(request, response);
                    return;
                }
            }
        }

        // Pull session based attribute: AUTHENTICATED
        Object authenticatedObj = null;
        HttpSession session = httpRequest.getSession(false);
        // A jsessionid parameter replaces the cookie session with the one WebInterface finds for
        // that id. The CSRF check further down still reads the container's own session.
        if (request.getParameter("jsessionid") != null) {
            String jsessionid = request.getParameter("jsessionid");
            session = WebInterface.getSession(getController(), jsessionid);
        }
        if (session != null) {
            authenticatedObj = session.getAttribute(AUTHENTICATED_ATTRIBUTE);
        }

        try {
            Boolean authenticated = null;

            if (authenticatedObj != null) {
                authenticated = (Boolean) authenticatedObj;
            }

            // A cached TRUE skips the lookup; a missing or FALSE flag falls back to
            // SessionAuth.resolveAccount, and only a non-null, valid account counts.
            if (authenticated == null || !authenticated) {
                // Authenticate
                Account account = SessionAuth.resolveAccount(getController(),
                    httpRequest);
                authenticated = account != null && account.isValid();
            }

            if (!authenticated) {
                // API clients get a bare 401 with an unauthorized marker instead of a redirect to
                // an HTML page.
                if (JsonRequests.isApiRequest(httpRequest)) {
                    JsonRequests.markUnauthorized(httpResponse);
                    httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }

                // Get originally requested URI
                String redirectUrl;
                redirectUrl = httpRequest.getRequestURI();

                // Example: "/files/list" with a=1 and b=x becomes "files/list?a=1&b=x", each value
                // passed through encodeValue. Only the first value of a repeated parameter
                // survives, since getParameter returns it.
                if (redirectUrl.startsWith("/")) {
                    // Cut of "/"
                    redirectUrl = redirectUrl.substring(1);
                }

                if (StringUtils.isNotBlank(redirectUrl)) {
                    logFine("Preserving original URI from request: '"
                        + redirectUrl + "'");

                    boolean first = true;
                    // Restore original parameters
                    Enumeration<?> parameterNames = request.getParameterNames();
                    while (parameterNames.hasMoreElements()) {
                        String key = (String) parameterNames.nextElement();
                        redirectUrl += first ? '?' : '&';
                        redirectUrl += key + '='
                            + JsonRequests.encodeValue(request.getParameter(key));
                        first = false;
                    }
                }

                // While the node manager has not started and the license is not valid, the user
                // goes to the activation page instead of login.
                if (!getController().getNodeManager().isStarted()) {
                    // Not started and no valid license: go to activation
                    if (!LicensePlugin.getPlugin(
                        getController()).isLicenseValid())
                    {
                        httpResponse.sendRedirect(WebInterface
                            .getPublicUrl(getController(), "/activation"));
                        return;
                    }
                }


                if (JsonRequests.isApiRequest(httpRequest)) {
                    httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }

                // The whole preserved string, including its own '?' and '&', is encoded into the
                // single originalURI value. A blank string, for a request to the root, gives a
                // bare login URL.
                String loginUrl = WebInterface.getLoginUrl(getController());
                if (StringUtils.isNotBlank(redirectUrl)) {
                    loginUrl += '?';
                    loginUrl += ORIGINAL_URI
                        + '='
                        + VelocityTools.URLEncode(redirectUrl);
                }
                httpResponse.sendRedirect(loginUrl);
                return;
            }

            // Runs only after authentication succeeds: an unknown, expired or revoked verify token
            // gives 400 before any CSRF test.
            if (isInvalidVerifyToken(httpRequest)) {
                httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Already completed action or request expired.");
                return;
            }

            if (requiresCsrfCheck(httpRequest)) {
                // Check CSRF token
                if (!isCsrfTokenValid(httpRequest)) {
                    httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "Unable to validate CSRFToken. Please re-login.");
                    return;
                }
            }
            chain.doFilter(request, response);

        } finally {
            // Clears SessionAuth state on every path after the secured-URI decision, including
            // redirects, error responses and exceptions.
            SessionAuth.clearSession();
        }
    }

    /**
     * Is this a verify account request with a missing, expired or revoked
     * token?
     */
    private boolean isInvalidVerifyToken(HttpServletRequest httpRequest) {
        // Only GET "/wapi/accounts" with action=verify is considered; any other request returns
        // false here.
        if (!isVerifyAccountRequest(httpRequest)) {
            return false;
        }

        String tokenStr = httpRequest.getParameter("token");
        // A blank or absent token returns false, so such a request is not rejected here and goes
        // on to the CSRF decision.
        if (StringUtils.isBlank(tokenStr)) {
            return false;
        }

        Token token = getTokenService().findToken(tokenStr);
        return token == null || token.isExpired() || token.isRevoked();
    }

    /**
     * Counterpart of isInvalidVerifyToken, used by requiresCsrfCheck, so a verify request with a
     * token triggers two findToken lookups. A blank token gives false in both, so neither the 400
     * nor the CSRF exemption applies.
     */
    private boolean isValidVerifyToken(HttpServletRequest httpRequest) {
        if (!isVerifyAccountRequest(httpRequest)) {
            return false;
        }

        String tokenStr = httpRequest.getParameter("token");
        if (StringUtils.isBlank(tokenStr)) {
            return false;
        }

        Token token = getTokenService().findToken(tokenStr);
        return token != null && !token.isExpired() && !token.isRevoked();

    }

    private boolean isVerifyAccountRequest(HttpServletRequest httpRequest) {
        String method = httpRequest.getMethod();
        if (!HttpMethod.GET.is(method)) {
            return false;
        }

        // Exact URI comparison, so a trailing slash or an extra path segment does not qualify; the
        // action value is compared case-insensitively.
        if (!"/wapi/accounts".equals(httpRequest.getRequestURI())) {
            return false;
        }

        String action = httpRequest.getParameter("action");
        if (StringUtils.isBlank(action)) {
            return false;
        }

        if (!"verify".equalsIgnoreCase(action)) {
            return false;
        }
        return true;
    }

    public void init(FilterConfig filterConfig) {
    }

    public void destroy() {
    }

    /** Adds an unsecured path to the list of unsecured path prefixes */
    public void addUnsecuredPath(String path) {
        if (path.endsWith("*")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        unsecuredPaths.add(path);
    }

    /**
     * Same normalization as addUnsecuredPath, applied to the basic-auth prefix set.
     */
    public void addBasicAuthPath(String path) {
        if (path.endsWith("*")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        basicAuthPaths.add(path);
    }

    /**
     * Order matters: the upload, /oauth/allow and valid-verify-token exemptions are checked before
     * the HTTP method, so they override the rule that PUT, POST and DELETE need a token.
     */
    private boolean requiresCsrfCheck(HttpServletRequest httpRequest) {
         String method = httpRequest.getMethod();

        String requestURI = httpRequest.getRequestURI();
        // Multipart uploads under /upload skip the check. Any other upload needs a token whatever
        // its HTTP method.
        if (requestURI.startsWith("/upload")) {
            // Only non-multipart uploads
            return !JsonRequests.isMultipartUpload(httpRequest);
        }

        if (requestURI.startsWith("/api") && basicAuthPaths.contains(requestURI)) {
            // All basic auth api requests do not require csrf
            return false;
        }

        if (requestURI.equals("/oauth/allow")) {
            // Exception: /oauth/allow does not require CSRF
            return false;
        }

        if (isValidVerifyToken(httpRequest)) {
            // Exception: GET on /wapi/accounts?action=verify does not
            // require CSRFToken if token is valid.
            return false;
        }

        if (HttpMethod.PUT.is(method) || HttpMethod.POST.is(method)
                || HttpMethod.DELETE.is(method))
        {
            return true;
        }

        // A GET with any non-blank action parameter needs a token: GET "/wapi/folders?action=x"
        // does, plain GET "/wapi/folders" does not. Other methods without an exemption, such as
        // HEAD or OPTIONS, return false.
        String action = httpRequest.getParameter("action");
        if (HttpMethod.GET.is(method) && StringUtils.isNotBlank(action)) {
            return true;
        }

        return false;
    }

    private boolean isCsrfTokenValid(HttpServletRequest request) {
        // Reads the container session, not one found through a jsessionid parameter; without a
        // session the token cannot match.
        if (request.getSession(false) == null) {
            return false;
        }
        String tokenFromSession = (String) request.getSession(false).getAttribute(CSRF_TOKEN_ATTRIBUTE);

        if (StringUtils.isBlank(tokenFromSession)) {
            logWarning("CSRFToken token not found on session for request : "
                + JsonRequests.dumpRequest(request));
            return false;
        }

        String tokenFromRequestParam = request.getParameter("CSRFToken");
        String tokenFromHeader = request.getHeader("X-CSRFToken");
        // Either source may carry the token; the check fails only when neither equals the session
        // value. A missing parameter or header is null, and equals(null) is false.
        if (!tokenFromSession.equals(tokenFromRequestParam) && !tokenFromSession.equals(tokenFromHeader)) {
            if (isFine()) {
                logFine("Unable to validate CSRFToken not found as parameter nor http header request :"
                                + JsonRequests.dumpRequest(request));
            }
            return false;
        }

        return true;
    }

}
