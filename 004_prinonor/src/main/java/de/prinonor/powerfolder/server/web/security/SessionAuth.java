/*
 * Resolves and holds the account behind a web request. Per-thread state lives in two ThreadLocals
 * set by bindAccount and emptied by clearSession. Per-request state lives in two request
 * attributes: the resolved account and an "auth checked" flag, so a failed check is not repeated.
 * resolveAccount tries sources in a fixed order: cached basic auth, user principal, credential
 * parameters, tokens, the HTTP session, the container's remote user, and finally
 * ShibbolethAuthenticator. Results from basic auth and tokens are cached for one minute, keyed by
 * the raw header or token string. Identical keys are serialized by locking on the interned string,
 * so concurrent identical requests authenticate once.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.directory.ShibbolethAuthenticator;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.federation.FederationServiceManager;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.security.Principal;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Bundles session helper methods related to security.
 */
public class SessionAuth {

    private static final Logger LOG = Logger.getLogger(SessionAuth.class
        .getName());

    /**
     * Parameter naming a session id; findAccountBySession uses it to look up that session through
     * WebUrls instead of the request's own session.
     */
    public static final String JSESSIONID_PARAM = "jsessionid";
    public static final String APP_VERSION_HEADER = "App-Version";

    /**
     * Holds the current account for a thread.
     */
    private static ThreadLocal<Account> accountHolder = new ThreadLocal<>();

    /**
     * Holds the current request for a thread.
     */
    private static ThreadLocal<HttpServletRequest> requestHolder = new ThreadLocal<>();

    /**
     * Request attribute (not a session attribute) that holds the account resolved for this
     * request.
     */
    private static final String SESSION_ACCOUNT_ATTR = "pf.session.account";

    /**
     * Set by storeAccount even when no account was found, which lets later checks in the same
     * request return null at once.
     */
    private static final String AUTH_CHECKED_ATTR = "pf.auth.check.done";

    /**
     * Keyed by the raw Authorization header value and built with a one-minute duration.
     */
    public static final SimpleCache<String, Account> BASIC_AUTH_CACHE = new SimpleCache<>(1L, TimeUnit.MINUTES);

    /**
     * Keyed by the token string as extracted by authenticateRequestToken.
     */
    public static final SimpleCache<String, Account> TOKEN_AUTH_CACHE = new SimpleCache<>(1L, TimeUnit.MINUTES);

    private SessionAuth() {
    }

    /**
     * Returns the account bound to the current thread.
     */
    public static final Account getAccount() {
        return accountHolder.get();
    }

    /**
     * Tests if the request is from a mobile browser.
     *
     * @return {@code true} if we've got a {@link HttpServletRequest} and it
     * comes from a mobile browser.
     */
    public static final boolean isMobileRequest() {
        HttpServletRequest request = getRequest();
        return request != null && RequestUtils.isMobileBrowser(request);
    }

    public static final HttpServletRequest getRequest() {
        return requestHolder.get();
    }

    /**
     * <p>
     * Binds an account to the session/thread.
     *
     * <p>
     * <strong>!!Always remember to clear in finally block</strong>
     *
     * @param account
     *            the account to bind for the request.
     */
    public static final void bindAccount(Account account,
        HttpServletRequest request)
    {
        // The warning fires only when a different, non-null account replaces a bound one; binding
        // null or the same account logs nothing, and the StackDump records the caller's stack.
        Account acc = getAccount();
        if (acc != null && account != null && !acc.equals(account)) {
            {
                String msg = " from " + describeSource();
                LOG.log(Level.SEVERE, "Overwriting session account "
                    + acc.getUsername() + " with account "
                    + account.getUsername() + msg, new StackDump());
            }
        }
        // Bind new user.
        accountHolder.set(account);
        // The request is replaced together with the account, so binding with a null request also
        // unbinds any earlier request.
        requestHolder.set(request);
    }

    public static final void bindAccount(Account account) {
        bindAccount(account, null);
    }

    public static final void clearSession() {
        // Clear account from threadlocal.
        bindAccount((Account) null, (HttpServletRequest) null);
    }

    /**
     * Stores an account as request attribute and marks the authentication
     * check of the request as done.
     *
     * @param request
     *            the request to store the account in.
     * @param account
     *            the account to store. {@code null} removes the account.
     */
    private static void storeAccount(HttpServletRequest request, Account account)
    {
        // The flag is set first and stays set whether the account is stored or removed.
        request.setAttribute(AUTH_CHECKED_ATTR, Boolean.TRUE);
        if (account != null) {
            request.setAttribute(SESSION_ACCOUNT_ATTR, account);
        } else {
            request.removeAttribute(SESSION_ACCOUNT_ATTR);
        }
    }

    public static Account resolveAccount(Controller controller,
        HttpServletRequest request)
    {
        Account acc = (Account) request.getAttribute(SESSION_ACCOUNT_ATTR);
        Boolean authChecked = (Boolean) request.getAttribute(AUTH_CHECKED_ATTR);

        // A valid account already stored for this request ends the lookup without touching any
        // other source.
        if (acc != null && acc.isValid()) {
            // Already resolved for this request.
            return acc;
        }

        // The flag without a valid account means an earlier check in this request failed, so the
        // sources are not tried again.
        if (authChecked != null && authChecked) {
            return null;
        }

        acc = authenticateCachedBasic(controller, request);
        // The flag is re-read because a failed basic check sets it; the principal and remote-user
        // sources are then skipped, while the others still run.
        Boolean authChecked2 = (Boolean) request.getAttribute(AUTH_CHECKED_ATTR);
        if (acc == null && authChecked2 == null) {
            acc = accountFromPrincipal(request);
        }
        // Parameter and token credentials are not read for URIs starting with "/login" (so
        // "/login/reset" too) or exactly "/activation".
        if (!request.getRequestURI().startsWith("/login")
            && !request.getRequestURI().equals("/activation"))
        {
            if (acc == null) {
                acc = authenticateParams(controller, request);
            }
            if (acc == null) {
                acc = authenticateRequestToken(controller, request);
            }
        }
        // The session lookup runs whatever the flag says.
        if (acc == null) {
            acc = findAccountBySession(controller, request);
        }
        if (acc == null && authChecked2 == null) {
            acc = findAccountByRemoteUser(controller, request);
        }

        if (acc == null) {
            acc = authenticateOAuth(controller, request);
        }
        // Only a valid account is stored in the request, so the short cut at the top works only
        // for valid accounts.
        if (acc != null && acc.isValid()) {
            // Reference in request.
            storeAccount(request, acc);
        }

        return acc;
    }

    /**
     * Looks up the account of the remote user set on the request.
     */
    private static Account findAccountByRemoteUser(Controller controller,
        HttpServletRequest request)
    {
        // getRemoteUser is the name the servlet container authenticated, if any; blank means no
        // such user.
        String remoteUser = request.getRemoteUser();
        if (StringUtils.isBlank(remoteUser)) {
            return null;
        }
        Account acc = ServerServices.getInstance(controller).getAccountCache()
            .findByUsername(remoteUser);
        if (acc != null) {
            return acc;
        }
        acc = ServerServices.getInstance(controller).getAccountCache()
            .findByUsername(remoteUser);
        return acc;
    }

    private static Account findAccountBySession(Controller controller,
        HttpServletRequest request)
    {
        Account acc = null;

        // A jsessionid parameter overrides the request's own session with the one WebUrls returns
        // for that id.
        HttpSession session = request.getSession(false);
        if (request.getParameter(JSESSIONID_PARAM) != null) {
            String jsessionid = request.getParameter(JSESSIONID_PARAM);
            session = WebUrls.getSession(controller, jsessionid);
        }
        AccountInfo user = null;
        if (session != null) { // Gather session fields
            // The session keeps an AccountInfo under "AuthFilter.user", and its OID is then looked
            // up in the account cache.
            user = (AccountInfo) session.getAttribute("AuthFilter.user");
        }

        if (user != null) {
            acc = ServerServices.getInstance(controller).getAccountCache()
                .findByOID(user.getOID());
        }

        return acc;
    }

    private static Account accountFromPrincipal(HttpServletRequest request) {
        Principal userPrincipal = request.getUserPrincipal();
        // Only an AccountPrincipal yields an account; any other principal type is ignored.
        if (userPrincipal instanceof AccountPrincipal) {
            AccountPrincipal ap = (AccountPrincipal) userPrincipal;
            return ap.getAccount();
        }
        return null;
    }

    public static Account authenticateCachedBasic(Controller controller,
        HttpServletRequest request)
    {
        String authHeader = request.getHeader("Authorization");
        if (StringUtils.isBlank(authHeader)) {
            return null;
        }

        // The same short cuts as in resolveAccount are repeated because this method is public and
        // may be called directly.
        Account acc = (Account) request.getAttribute(SESSION_ACCOUNT_ATTR);
        Boolean authChecked = (Boolean) request.getAttribute(AUTH_CHECKED_ATTR);
        if (acc != null && acc.isValid()) {
            // Already resolved for this request.
            return acc;
        }
        if (authChecked != null && authChecked) {
            return null;
        }

        // Interning makes equal header strings share one lock object, so only one of several
        // identical concurrent requests authenticates, while different headers never block each
        // other.
        synchronized (authHeader.intern()) {
            // A cached account is reused only while it still passes isValid; otherwise full
            // authentication runs again.
            acc = BASIC_AUTH_CACHE.getValidEntry(authHeader);
            if (acc != null && acc.isValid()) {
                storeAccount(request, acc);
                return acc;
            }

            acc = authenticateBasic(controller, request);
            if (acc != null) {
                BASIC_AUTH_CACHE.put(authHeader, acc);
                storeAccount(request, acc);
            } else {
                // A failed authentication drops any cached entry for this header.
                BASIC_AUTH_CACHE.invalidate(authHeader);
            }
        }
        return acc;
    }

    /**
     * Check for basic auth credentials.
     *
     * @param request the request holding the password headers.
     * @return the user if login was successful, null if no login was done or
     *         failed.
     */
    private static Account authenticateBasic(Controller controller,
        HttpServletRequest request)
    {
        String authHeader = request.getHeader("Authorization");
        if (StringUtils.isBlank(authHeader)) {
            return null;
        }

        Account acc = null;
        // g is true only when no request is bound to the thread; the request is then bound for the
        // duration of authentication and unbound in finally, making it reachable through
        // getRequest().
        final boolean g = requestHolder.get() == null;
        try {
            // The first six characters, the length of a "Basic " scheme prefix, are dropped
            // unchecked; a header shorter than that throws an index exception, which lands in the
            // generic catch.
            String base64 = authHeader.substring(6);
            byte[] decoded = Base64.decode(base64);
            String temp = new String(decoded, "UTF-8");
            // The split is at the first colon, so "alice:pa:ss" gives user "alice" and password
            // "pa:ss"; no colon returns null without marking the request checked.
            int p = temp.indexOf(':');
            if (p < 0) {
                return null;
            }
            String username = temp.substring(0, p);
            char[] password = temp.substring(p + 1).toCharArray();

            if (g) {
                requestHolder.set(request);
            }
            // A blank username or empty password skips authentication and returns null, again
            // without setting the checked flag.
            if (StringUtils.isNotBlank(username) && password != null
                && password.length > 0)
            {
                acc = controller.getSecurityManager().authenticate(username,
                    password);
                LoginUtil.clear(password);

                if (acc == null) {
                    // Throwing routes the failure into the catch below, which records the request
                    // as checked with no account.
                    throw new SecurityException("Invalid credentials");
                }
            }

            if (acc != null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Basic auth: " + username + " from "
                        + request.getRemoteAddr() + " successful");
                }
                storeAccount(request, acc);
            }
        } catch (IllegalArgumentException | SecurityException e) {
            LOG.fine("Basic access authentication failed: " + e);
            storeAccount(request, null);
            return null;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unable to check basic authorization header: "
                + e, e);
            return null;
        } finally {
            if (g) {
                requestHolder.set(null);
            }
        }
        return acc;
    }

    /**
     * Check for login credentials in the actual get params.
     *
     * @param request The request holding the password parameters.
     * @return the user if login was successful, null if no login was done or
     *         failed.
     */
    private static Account authenticateParams(Controller controller,
        HttpServletRequest request)
    {
        String username = request.getParameter("Username");
        String obfuscatedPassword = request.getParameter("PasswordOBF");
        String pw = request.getParameter("Password");
        char[] password = Util.toCharArray(pw);
        if (password == null) {
            password = LoginUtil.deobfuscate(obfuscatedPassword);
        }
        if (StringUtils.isBlank(username) || password == null
            || password.length == 0)
        {
            return null;
        }

        Account acc = null;
        try {
            acc = controller.getSecurityManager().authenticate(username,
                password);
            // The password array is cleared after use, and the catch clears it too when
            // authenticate throws.
            LoginUtil.clear(password);
            if (acc == null) {
                return null;
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Param auth: " + username + " from "
                    + request.getRemoteAddr() + " successful");
            }
        } catch (Exception e) {
            LOG.warning("Unable to check parameter authorization: " + e);
            e.printStackTrace();
            acc = null;
            LoginUtil.clear(password);
        }
        return acc;
    }

    /**
     * Check whether client sent any tokens that needs to be verified. This can
     * come from "Token" Parameter or from Token or Authorization header.
     *
     * @param request The request holding the password parameters.
     * @return the user if login was successful, null if no login was done or
     *         failed.
     */
    static Account authenticateRequestToken(Controller controller,
        HttpServletRequest request)
    {
        String tokenStr = null;
        boolean useFederated = false;
        // A federatedToken parameter is used only when the serviceURL header names a known server
        // other than this one.
        if (request.getHeader("serviceURL") != null) {

            String serviceUrl = request.getHeader("serviceURL");
            ServerInfo remoteServerInfo = null;
            if (StringUtils.isNotBlank(serviceUrl)) {
                serviceUrl = FederationServiceManager
                    .normalizeServiceUrl(serviceUrl);
                remoteServerInfo = ServerServices.getInstance(controller)
                    .getCacheRegistry().findByWebUrl(serviceUrl);
            }
            useFederated = remoteServerInfo != null && !remoteServerInfo
                    .equals(
                        ServerPlugin.findInstance(controller).getServerInfo());
            if (useFederated) {
                tokenStr = request.getParameter("federatedToken");
            }
        }
        // Fallback or first attempt
        if (StringUtils.isBlank(tokenStr)) {
            tokenStr = request.getParameter("Token");
        }

        // Fallback
        if (StringUtils.isBlank(tokenStr)) {
            tokenStr = request.getHeader("Token");
        }

        // Fallback
        if (StringUtils.isBlank(tokenStr)) {
            tokenStr = request.getHeader("Authorization");
            if (StringUtils.isNotBlank(tokenStr)
                && tokenStr.startsWith("Bearer"))
            {
                // "Bearer abc" becomes "abc"; an Authorization value without that prefix, such as
                // Basic credentials, is used as the token unchanged.
                tokenStr = tokenStr.replace("Bearer", "").trim();
            }

        }

        // Fallback
        if (StringUtils.isBlank(tokenStr)) {
            tokenStr = request.getHeader("PasswordOBF");
        }
        if (StringUtils.isBlank(tokenStr)) {
            return null;
        }

        Account acc = null;
        try {
            // Ensure the request has the account unbound:
            bindAccount((Account) null, request);

            // The interned string serves as the lock for the same reason as in
            // authenticateCachedBasic: equal tokens authenticate once.
            synchronized (tokenStr.intern()) {

                acc = TOKEN_AUTH_CACHE.getValidEntry(tokenStr);
                if (acc == null) {
                    acc
                        = controller.getSecurityManager().authenticate(tokenStr);
                    if (acc != null) {
                        TOKEN_AUTH_CACHE.put(tokenStr, acc);
                    } else {
                        TOKEN_AUTH_CACHE.invalidate(tokenStr);
                    }
                }
            }

            if (acc != null) {
                // On success the account and request stay bound to the thread until the caller
                // runs clearSession.
                bindAccount(acc, request);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Token auth: " + acc.getUsername() + " from "
                        + request.getRemoteAddr() + " successful");
                }
            } else {
                // Every failure path leaves the thread with neither account nor request bound.
                clearSession();
            }
        } catch (SecurityException e) {
            LOG.log(Level.FINE,
                e.getClass().getSimpleName() + ": " + e.getMessage());
            acc = null;
            clearSession();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Check of token failed: " + e, e);
            acc = null;
            clearSession();
        }
        return acc;
    }

    public static Account authenticateToken(Controller controller,
        String tokenStr)
    {
        // Unlike authenticateRequestToken, this neither reads the cache nor binds anything to the
        // thread.
        Reject.ifBlank(tokenStr, "String is blank");

        Account acc = null;
        try {

            acc = controller.getSecurityManager().authenticate(tokenStr);
            if (acc != null && LOG.isLoggable(Level.FINE)) {
                LOG.fine("Token auth: " + acc.getUsername() + " successful");
            }
        } catch (Exception e) {
            LOG.warning("Check of token failed: " + e);
            e.printStackTrace();
            acc = null;
        }
        return acc;
    }

    public static Account authenticateOAuth(Controller controller,
        HttpServletRequest request)
    {
        // A new authenticator is created on each call.
        ShibbolethAuthenticator shibbolethAuthenticator
            = new ShibbolethAuthenticator(controller);
        return shibbolethAuthenticator.authenticateRequest(request);

    }

    public static String describeSource() {
        try {
            String msg;

            Member c = RemoteServiceRegistry.getCurrentCaller();
            if (getRequest() != null) {
                msg = (RequestUtils.isMobileBrowser(getRequest())
                    ? "mobile "
                    : "web ") + "(" + getRequest().getRemoteAddr() + ")"
                    + " to uri " + getRequest().getRequestURI();
            } else if (c != null) {
                msg = "client " + c.getNick() + "/" + c.getReconnectAddress();
            } else {
                msg = "";
            }
            return msg;
        } catch (Exception e) {
            // Any exception while building the text yields "unknown " followed by the exception
            // message instead of propagating.
            return "unknown " + e.getMessage();
        }
    }
}
