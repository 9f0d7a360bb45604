/*
 * Holds per-thread authentication state and finds the Account behind an HTTP request.
 * resolveAccount tries sources in a fixed order: request attributes, the Basic header, an OAuth
 * principal, login parameters, tokens, the HTTP session, the remote user and AccountProvider. A
 * valid result is recorded as request attributes so later calls for the same request return at
 * once. Basic headers and tokens go through per-value locks and one-minute caches. bindSession and
 * clearSession set the thread-local account, flag and request that the getters and
 * describeRequester read, and these stay on the thread until the next bind or clear.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.auth.oauth.AccountProvider;
import de.prinonor.powerfolder.server.federation.ServerInfoChecks;
import de.prinonor.powerfolder.server.mount.LdapConfigManager;
import de.prinonor.powerfolder.server.mount.ServiceLocator;
import de.prinonor.powerfolder.server.requests.JsonRequests;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.web.setup.WebInterface;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.security.Principal;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionAuth {
    private static final Logger log = Logger.getLogger(SessionAuth.class.getName());

    public static final String SESSION_ID_PARAM = "jsessionid";

    public static final String APP_VERSION_HEADER = "App-Version";

    /**
     * The current {@link Account}.
     */
    private static ThreadLocal<Account> currentAccount
            = new ThreadLocal<>();
    /**
     * Per-thread flag; the token path sets it from JsonRequests.isMobileClient. A thread that
     * never bound one reads false through isSessionFlagSet.
     */
    private static ThreadLocal<Boolean> sessionFlag
            = new ThreadLocal<>();
    /**
     * Request bound to the current thread so that describeRequester can report its address and
     * URI.
     */
    private static ThreadLocal<HttpServletRequest> currentRequest
            = new ThreadLocal<>();

    /**
     * The account attribute holds the resolved account. The done attribute marks that a check
     * already ran, even a failed one, so repeat lookups on the same request can stop early.
     */
    private static final String SESSION_ACCOUNT_ATTR = "pf.session.account";
    private static final String AUTH_CHECK_DONE_ATTR = "pf.auth.check.done";

    /**
     * Caches accounts of recently authenticated Authorization headers.
     */
    public static final SimpleCache<String, Account> headerAccountCache = new SimpleCache<String, Account>(
            1L, TimeUnit.MINUTES);

    /**
     * Caches accounts of recently authenticated tokens.
     */
    public static final SimpleCache<String, Account> tokenAccountCache = new SimpleCache<String, Account>(
            1L, TimeUnit.MINUTES);

    private SessionAuth() {
    }

    public static final Account getSessionAccount() {
        return currentAccount.get();
    }

    public static final boolean isSessionFlagSet() {
        Boolean b = sessionFlag.get();
        if (b == null) {
            return false;
        }
        return b;
    }

    public static final HttpServletRequest getCurrentRequest() {
        return currentRequest.get();
    }

    public static final void bindSession(Account a, boolean flag, HttpServletRequest req) {
        Account orig = getSessionAccount();
        // Rebinding the same account, or binding to or from null, is silent. Replacing one
        // non-null account with a different one is logged at SEVERE with a stack dump and the
        // requester, and then proceeds anyway.
        if (Objects.nonNull(orig) && Objects.nonNull(a)
                && !orig.equals(a)) {
            String msg = " from " + describeRequester();
            log.log(Level.SEVERE, "Overwriting session account "
                    + orig.getUsername() + " with account "
                    + a.getUsername() + msg,
                    new StackDump());
        }
        // All three thread-locals are overwritten, so passing null for req drops any request bound
        // earlier.
        currentAccount.set(a);
        sessionFlag.set(flag);
        currentRequest.set(req);
    }

    public static final void bindSession(Account a, boolean flag) {
        bindSession(a, flag, null);
    }

    public static final void clearSession() {
        // Thread-local values otherwise remain for the next task run on a reused thread.
        bindSession(null, false, null);
    }

    private static void storeAccountInRequest(
            HttpServletRequest request, Account account) {
        // The done flag is set in every case, so a null account records a failed check rather than
        // an unchecked request.
        request.setAttribute(AUTH_CHECK_DONE_ATTR, Boolean.TRUE);
        if (Objects.nonNull(account)) {
            request.setAttribute(SESSION_ACCOUNT_ATTR, account);
        } else {
            request.removeAttribute(SESSION_ACCOUNT_ATTR);
        }
    }

    public static Account resolveAccount(Controller controller,
                                         HttpServletRequest request) {
        Account account = (Account) request.getAttribute(SESSION_ACCOUNT_ATTR);
        Boolean authCheckAlreadyDone = (Boolean) request.getAttribute(AUTH_CHECK_DONE_ATTR);

        // storeAccountInRequest always sets the done flag as well. A stored account that has
        // become invalid therefore gets null at the next check rather than a new lookup.
        if (Objects.nonNull(account) && account.isValid()) {
            return account;
        }

        // A request already checked without a valid account ends here with null, for example after
        // a rejected Basic header.
        if (Objects.nonNull(authCheckAlreadyDone) && authCheckAlreadyDone) {
            return null;
        }

        account = getBasicAuthAccount(controller, request);

        // The flag is re-read because the Basic check may have just set it. The principal here and
        // the remote user below are consulted only when no check was recorded by then; the
        // remote-user step uses this same value.
        authCheckAlreadyDone = (Boolean) request.getAttribute(AUTH_CHECK_DONE_ATTR);
        if (Objects.isNull(account) && Objects.isNull(authCheckAlreadyDone)) {
            account = findAccountFromPrincipal(request);
        }

        // Parameter and token authentication are skipped for URIs starting with "/login" and for
        // exactly "/activation". "/login/reset" skips them, while "/activation/x" does not.
        if (!request.getRequestURI().startsWith("/login")
                && !request.getRequestURI().equals("/activation")) {
            if (Objects.isNull(account)) {
                account = authenticateParams(controller, request);
            }

            if (Objects.isNull(account)) {
                account = authenticateRequestToken(controller, request);
            }
        }

        if (Objects.isNull(account)) {
            account = findAccountFromHttpSession(controller, request);
        }

        if (Objects.isNull(account) && Objects.isNull(authCheckAlreadyDone)) {
            account = findAccountByRemoteUser(controller, request);
        }

        if (Objects.isNull(account)) {
            account = authenticateViaProvider(controller, request);
        }
        // Only a valid account is recorded; an invalid one is still returned to the caller.
        if (Objects.nonNull(account) && account.isValid()) {
            storeAccountInRequest(request, account);
        }
        return account;
    }

    private static Account findAccountByRemoteUser(
            Controller controller, HttpServletRequest request) {
        // The remote user is looked up as a username first and, if that finds nothing, as an OID.
        String username = request.getRemoteUser();
        if (StringUtils.isBlank(username)) {
            return null;
        }
        Account account = ControllerServices.get(controller).getAccountDAO()
                .findByUsername(username);
        if (Objects.nonNull(account)) {
            return account;
        }
        return ControllerServices.get(controller).getAccountDAO()
                .findByOID(username);
    }

    private static Account findAccountFromHttpSession(
            Controller controller, HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        // A jsessionid parameter replaces the container's session with the one WebInterface finds
        // for that id. The account is then reloaded by OID from the AccountInfo stored under
        // "AuthFilter.user".
        if (request.getParameter(SESSION_ID_PARAM) != null) {
            session = WebInterface.getSession(controller,
                    request.getParameter(SESSION_ID_PARAM));
        }
        AccountInfo accountInfo = (AccountInfo) (session != null
                ? session.getAttribute("AuthFilter.user")
                : null);

        if (Objects.nonNull(accountInfo)) {
            return ControllerServices.get(controller).getAccountDAO()
                    .findByOID(accountInfo.getOID());
        }
        return null;
    }

    private static Account findAccountFromPrincipal(HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();
        // Only an OAuthPrincipal yields an account; any other principal, or none, gives null.
        if (principal instanceof OAuthPrincipal) {
            return ((OAuthPrincipal) principal).getAccount();
        }
        return null;
    }

    /**
     * Checks the request to fetch the account from HTTP Basic Authorization.
     */
    public static Account getBasicAuthAccount(
            Controller controller, HttpServletRequest request) {
        String authHeader = request.getHeader("Authorization");
        if (StringUtils.isBlank(authHeader)) {
            return null;
        }

        // This is the same request-attribute shortcut as in resolveAccount, so direct callers also
        // avoid a second check on one request.
        Account account = (Account) request.getAttribute(SESSION_ACCOUNT_ATTR);
        Boolean authCheckAlreadyDone = (Boolean) request.getAttribute(AUTH_CHECK_DONE_ATTR);

        if (Objects.nonNull(account) && account.isValid()) {
            return account;
        }

        if (Objects.nonNull(authCheckAlreadyDone) && authCheckAlreadyDone) {
            return null;
        }

        // Locking on the interned header makes concurrent requests with the same header wait for a
        // single authentication and then reuse its cache entry. Different headers do not block
        // each other. Success refreshes the cache and failure removes the entry.
        synchronized (authHeader.intern()) {
            account = headerAccountCache.getValidEntry(authHeader);
            if (Objects.nonNull(account) && account.isValid()) {
                storeAccountInRequest(request, account);
                return account;
            }

            account = authenticateBasicHeader(controller, request);
            if (Objects.nonNull(account)) {
                headerAccountCache.put(authHeader, account);
                storeAccountInRequest(request, account);
            } else {
                headerAccountCache.invalidate(authHeader);
            }
        }
        return account;
    }

    private static Account authenticateBasicHeader(Controller controller, HttpServletRequest request) {
        String authHeader = request.getHeader("Authorization");
        if (StringUtils.isBlank(authHeader)) {
            return null;
        }
        Account account = null;
        boolean publishedRequestSet = false;
        try {
            byte[] raw = Base64.decode(authHeader.substring(6));
            String emailAndPassword = new String(raw, "UTF-8");
            int colonIdx = emailAndPassword.indexOf(':');
            // Without a colon the method returns null and does not mark the request as checked.
            if (colonIdx < 0) {
                return null;
            }
            String email = emailAndPassword.substring(0, colonIdx);
            String password = emailAndPassword.substring(colonIdx + 1);

            char[] passwordChars = password.toCharArray();
            // The request is bound only if the thread has none, so code reached from the security
            // manager can see it. The finally block unbinds it only when this method bound it,
            // leaving a caller's binding in place.
            if (Objects.isNull(currentRequest.get())) {
                currentRequest.set(request);
                publishedRequestSet = true;
            }
            // A blank email or empty password skips authentication and returns null without
            // marking the request.
            if (StringUtils.isNotBlank(email)
                    && Objects.nonNull(passwordChars) && passwordChars.length > 0) {
                account = controller.getSecurityManager().authenticate(
                        email, passwordChars);
                LoginUtil.clear(passwordChars);
                // A rejected login is turned into SecurityException, so the catch below records
                // the request as checked with no account.
                if (Objects.isNull(account)) {
                    throw new de.prinonor.powerfolder.security.SecurityException("Invalid credentials");
                }
            }

            if (Objects.nonNull(account)) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Basic auth: " + email + " from " + request.getRemoteAddr() + " successful");
                }
                storeAccountInRequest(request, account);
            }
        } catch (IllegalArgumentException | de.prinonor.powerfolder.security.SecurityException e) {
            log.fine("Basic access authentication failed: " + e);
            storeAccountInRequest(request, null);
            return null;
        } catch (Exception e) {
            // Any other failure logs a warning and returns null without marking the request, so a
            // later call on the same request tries again.
            log.log(Level.WARNING, "Unable to check basic authorization header: " + e, e);
            return null;
        } finally {
            if (publishedRequestSet) {
                currentRequest.set(null);
            }
        }
        return account;
    }

    private static Account authenticateParams(Controller controller, HttpServletRequest request) {
        String email = request.getParameter("Username");
        String obfuscatedPassword = request.getParameter("PasswordOBF");
        char[] password = Util.toCharArray(request.getParameter("Password"));
        if (Objects.isNull(password)) {
            password = LoginUtil.deobfuscate(obfuscatedPassword);
        }

        if (StringUtils.isBlank(email)
                || Objects.isNull(password) || password.length == 0) {
            return null;
        }
        Account account;
        try {
            account = controller.getSecurityManager().authenticate(email, password);
            LoginUtil.clear(password);
            if (Objects.nonNull(account) && log.isLoggable(Level.FINE)) {
                log.fine("Param auth: " + email + " from " + request.getRemoteAddr() + " successful");
            }
        } catch (Exception e) {
            log.warning("Unable to check parameter authorization: " + e);
            e.printStackTrace();
            account = null;
            LoginUtil.clear(password);
        }
        return account;
    }

    /**
     * @return the account if authorized or null if denied.
     */
    static Account authenticateRequestToken(Controller controller, HttpServletRequest request) {
        String token = null;
        // A federatedToken parameter is used only when the serviceURL header normalizes to a
        // server known to the server DAO that is not this server's own entry in LdapConfigManager.
        if (Objects.nonNull(request.getHeader("serviceURL"))) {
            String sourceServiceURL =
                    request.getHeader("serviceURL");
            ServerInfo sourceServer = null;
            if (StringUtils.isNotBlank(sourceServiceURL)) {
                String serviceURL = ServerInfoChecks
                        .normalizeServiceURL(sourceServiceURL);
                sourceServer = ControllerServices.get(controller)
                        .getServerDAO().findByServiceURL(serviceURL);
            }
            if (Objects.nonNull(sourceServer)
                    && !sourceServer.equals(LdapConfigManager.get(controller)
                    .getServerInfo())) {
                token = request.getParameter("federatedToken");
            }
        }
        // Without a federated token the order is: Token parameter, Token header, Authorization
        // header with "Bearer" removed ("Bearer abc" gives "abc"), then the PasswordOBF header.
        if (StringUtils.isBlank(token)) {
            token = request.getParameter("Token");
        }
        if (StringUtils.isBlank(token)) {
            token = request.getHeader("Token");
        }
        if (StringUtils.isBlank(token)) {
            token = request.getHeader("Authorization");
            if (StringUtils.isNotBlank(token) && token.startsWith("Bearer")) {
                token = token.replace("Bearer", "").trim();
            }
        }
        if (StringUtils.isBlank(token)) {
            token = request.getHeader("PasswordOBF");
        }
        if (StringUtils.isBlank(token)) {
            return null;
        }
        Account account;
        try {
            // The request and mobile flag are bound before authenticating, with no account, so the
            // thread already describes the requester during the check. Binding null also clears
            // any earlier account without the overwrite warning.
            bindSession(null, JsonRequests.isMobileClient(request), request);
            // Same per-value locking and one-minute cache as the Basic path; a null from
            // authenticate removes the token from the cache.
            synchronized (token.intern()) {
                account = tokenAccountCache
                        .getValidEntry(token);
                if (Objects.isNull(account)) {
                    account = controller.getSecurityManager().authenticate(token);
                    if (Objects.nonNull(account)) {
                        tokenAccountCache.put(token, account);
                    } else {
                        tokenAccountCache.invalidate(token);
                    }
                }
            }
            if (Objects.nonNull(account)) {
                bindSession(account, JsonRequests.isMobileClient(request), request);
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Token auth: " + account.getUsername() + " from " + request.getRemoteAddr() + " successful");
                }
            } else {
                // Every failing path ends in clearSession, so the thread then holds neither an
                // account nor the request.
                clearSession();
            }
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            log.log(Level.FINE, e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            account = null;
            clearSession();
        } catch (Exception e) {
            log.log(Level.WARNING, "Check of token failed: " + e, e);
            account = null;
            clearSession();
        }
        return account;
    }

    /**
     * @return the account if authorized or null if denied.
     */
    public static Account authenticateToken(Controller controller, String token) {
        // Unlike authenticateRequestToken, this uses no cache and binds nothing to the thread. A
        // blank token is rejected by Reject before any check, and any exception from authenticate
        // yields null.
        Reject.ifBlank(token, "String is blank");
        Account account;
        try {
            account = controller.getSecurityManager().authenticate(token);
            if (Objects.nonNull(account) && log.isLoggable(Level.FINE)) {
                log.fine("Token auth: " + account.getUsername() + " successful");
            }
        } catch (Exception e) {
            log.warning("Check of token failed: " + e);
            e.printStackTrace();
            account = null;
        }
        return account;
    }

    public static Account authenticateViaProvider(Controller controller, HttpServletRequest request) {
        // A new AccountProvider is created for each call.
        return new AccountProvider(controller).authenticate(request);
    }

    public static String describeRequester() {
        try {
            Member member = ServiceLocator.getCurrentMember();
            String user;
            if (Objects.nonNull(getCurrentRequest())) {
                user = JsonRequests.isMobileClient(getCurrentRequest()) ? "mobile " : "web ";
                user += "(";
                user += getCurrentRequest().getRemoteAddr();
                user += ")";
                user += " to uri ";
                user += getCurrentRequest().getRequestURI();
            } else if (Objects.nonNull(member)) {
                user = "client " + member.getNick() + "/" + member.getReconnectAddress();
            } else {
                user = "";
            }
            return user;
        } catch (Exception e) {
            return "unknown " + e.getMessage();
        }
    }
}
