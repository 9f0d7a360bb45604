/*
 * Authenticates logins on the server and answers permission checks for client nodes and web
 * sessions. A token login, a username-and-credentials login and a post-SAML login each run their
 * account checks and then completeLogin. completeLogin binds the account to the calling node in
 * the session store, updates the account and starts follow-up work on background threads.
 * Permission checks map the caller's session to an account and weigh its grants against
 * configuration switches and folder default permissions. init creates a configured admin account
 * and installs static permission hooks, and activate starts the periodic account check. deactivate
 * stops that check, clears the active flag and clears the organization hook.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.server.accounts.LoginScriptRunner;
import de.prinonor.powerfolder.server.accounts.TokenDAO;
import de.prinonor.powerfolder.server.accounts.SessionDAO;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.d2d.D2DSocketConnectionHandler;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountExpiredException;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AccountNotActiveException;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AllFoldersAdminPermission;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.ChangePreferencesPermission;
import de.prinonor.powerfolder.security.ChangeTransferModePermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderDeletePermission;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderRemovePermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.security.SecurityManagerEvent;
import de.prinonor.powerfolder.security.SecurityManagerListener;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.directory.AuthenticationMethods;
import de.prinonor.powerfolder.server.directory.AuthenticationProvider;
import de.prinonor.powerfolder.server.directory.DatabaseAuthenticator;
import de.prinonor.powerfolder.server.directory.LdapAccountImporter;
import de.prinonor.powerfolder.server.directory.LdapAuthenticator;
import de.prinonor.powerfolder.server.account.directory.NoPasswordAuthenticator;
import de.prinonor.powerfolder.server.directory.RadiusSettings;
import de.prinonor.powerfolder.server.cache.ConfigRepository;
import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.cache.ServerInfoDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.crm.SugarCrmClient;
import de.prinonor.powerfolder.server.crm.SugarLead;
import de.prinonor.powerfolder.server.folder.AccountServiceImpl;
import de.prinonor.powerfolder.server.accountcheck.CloudFolderCleanupTask;
import de.prinonor.powerfolder.server.accountcheck.FederationMergeTask;
import de.prinonor.powerfolder.server.check.LoginPostWorker;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.net.AddressRange;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of a security manager on the server.
 *
 */
public class ServerSecurityManager extends PFComponent
    implements SecurityManager {

    /** Minimum time between two logins of the same account before a login is delayed */
    public static final long LOGIN_DELAY_MILLIS = 2500;

    /**
     * Used by installDefaultAdmin and by installWebAdminIfConfigured when no username is
     * configured; init logs a severe message while the stored account with this username still
     * matches this password.
     */
    public static final String DEFAULT_ADMIN_USERNAME = "admin";
    public static final String DEFAULT_ADMIN_PASSWORD = "password";

    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms; activate passes this as the repeat period of
     * AccountCheckTask, after a first delay of five minutes.
     */
    private static final long ACCOUNT_CHECK_PERIOD_MILLIS = 3 * 60 * 60 * 1000L; // 3 hrs

    /**
     * Single dispatch object built by ListenerSupportFactory; addListener and removeListener
     * register on it, and fireNodeAccountStateChanged calls through it to reach every registered
     * listener.
     */
    private SecurityManagerListener listeners;
    private AccountDAO accountManager;
    /**
     * Written by activate and deactivate and read on other threads by nodeAccountStateChanged and
     * AccountCheckTask, hence volatile.
     */
    private volatile boolean active;
    private ServerInfo serverInfo;
    private SessionDAO sessionManager;
    private ConfigRepository configRepository;
    private ServerInfoDAO folderRepository;
    private TokenDAO tokenManager;
    private FolderSettingsDAO folderSettingsRepository;
    /**
     * In-memory account holding admin and all-folders-admin grants, returned by
     * getAccountForMember for servers of this cluster and bound by AccountCheckTask while it
     * checks accounts.
     */
    private Account systemAccount;
    /**
     * Static, so it is shared by every instance and only grows; it records folders already
     * reported as hosted, unsuspended and ownerless, so each gets only one warning.
     */
    private static Set<FolderInfo> foldersWithoutOwner = new HashSet<FolderInfo>();
    private ServerPlugin server;

    /**
     * Handle of the repeating account check, kept so that deactivate can unschedule it; it stays
     * null until activate runs.
     */
    private ScheduledFuture<?> accountCheckFuture;

    /**
     * All stores come from the server plugin's database, so this manager holds no account or
     * session data itself beyond the system account and the owner-less folder set.
     */
    public ServerSecurityManager(Controller controller, ServerPlugin server) {
        super(controller);
        Reject.ifNull(server, "Server");
        this.serverInfo = server.getServerInfo();
        this.accountManager = server.getDatabase().getAccountCache();
        this.sessionManager = server.getDatabase().getSessionThirdLevelCache();
        this.folderRepository = server.getDatabase().getCacheRegistry();
        this.configRepository = server.getDatabase().getDeploymentStore();
        this.tokenManager = server.getDatabase().getServerLicenseStore();
        this.folderSettingsRepository = server.getDatabase()
            .getFolderSettingsDAO();
        this.server = server;
        listeners = ListenerSupportFactory
            .createListenerSupport(SecurityManagerListener.class);

        // The system account is never stored; it exists only in memory with unlimited storage and
        // both admin grants.
        systemAccount = new AnonymousAccount();
        systemAccount.setUsername("SYSTEM");
        systemAccount.grant(AdminPermission.INSTANCE);
        systemAccount.grant(AllFoldersAdminPermission.INSTANCE);
        systemAccount.getOSSubscription().setStorageSizeUnlimited();

        createAuthenticator(); // Initialize the authenticator once before logging it
        if (isInfo()) {
            logInfo("Using auth " + createAuthenticator());
        }
    }

    /**
     * @param controller
     * @return the server security manager if used on this controller, else
     *         <code>null</code>
     */
    public static ServerSecurityManager forController(Controller controller) {
        // Returns null instead of failing when another SecurityManager implementation is
        // installed, so callers must check the result.
        Reject.ifNull(controller, "Controller");
        SecurityManager secMan = controller.getSecurityManager();
        if (!(secMan instanceof ServerSecurityManager)) {
            return null;
        }
        return (ServerSecurityManager) secMan;
    }

    // SecurityManager interface **********************************************
    @Override
    public Account authenticate(String token) {
        // Token login: blank or expired tokens return null, then the app version, the token's
        // account, subscription, activation, admin IP range and validity dates are checked in that
        // order before completeLogin binds the session. Any failure removes the caller's session.
        ProfilingEntry e = Profiling.start();
        if (StringUtils.isBlank(token)) {
            return null;
        }
        // Expiry is judged from the token string alone, so expired tokens never reach the token
        // store.
        if (Token.isExpired(token)) {
            return null;
        }
        checkAppVersion();
        // Null for web requests; only remote client calls have a current caller.
        Member nodeToLogin = RemoteServiceRegistry.getCurrentCaller();
        try {
            MemberInfo nodeInfo = nodeToLogin != null
                ? nodeToLogin.getInfo()
                : null;
            // A web request may name a node by the nodeID parameter, which lets a token bound to
            // that node be used from the browser.
            if (nodeInfo == null
                && SessionAuth.getRequest() != null
                && SessionAuth.getRequest().getParameter("nodeID") != null)
            {
                Member requestedNode = getController()
                    .getNodeManager()
                    .getNode(SessionAuth.getRequest().getParameter("nodeID"));
                MemberInfo requestedInfo = requestedNode != null
                    ? requestedNode.getInfo()
                    : null;
                // The named node is adopted only if the token record is bound to exactly that
                // node, so passing another node's ID leaves nodeInfo null and findAccountByToken
                // then rejects node-bound tokens.
                if (requestedInfo != null
                    && isTokenBoundToNode(token, requestedInfo))
                {
                    nodeToLogin = requestedNode;
                    nodeInfo = requestedInfo;
                }
            }
            // Check if given token is valid
            Account a = findAccountByToken(token, nodeInfo);
            // A missing account becomes an exception so the catch block below removes the session
            // and logs the request origin.
            if (a == null) {
                throw new AuthenticationFailedException("Authentication failed. Please re-login");
            }

            // Check os valid
            if (!a.getOSSubscription().isValid()) {
                throw new AccountExpiredException(a);
            }

            // A null activation date means the account has not been verified yet.
            if (a.getActivationDate() == null) {
                // No yet verified. Do not allow to login yet
                throw new AccountNotActiveException();
            }

            // Admin accounts may only log in from the configured IP ranges; non-admin accounts
            // pass straight through.
            verifyAdminLogin(a);

            // Validate
            checkAccountValidity(a);

            logSuccess(a, null, "TOKEN");
            // Only reached when every check passed; completeLogin binds the session and may block
            // the thread for a duplicate login.
            completeLogin(a, nodeToLogin);
            return a;
        } catch (Exception ex) {
            // Login failed, remove session
            if (nodeToLogin != null) {
                // Clears any session the node may already hold, so a failed login leaves the node
                // logged out.
                removeSession(nodeToLogin);
            }
            // Authentication failures are logged at fine level and other security exceptions at
            // warning level; both are rethrown. Any other exception is logged and turned into a
            // null return.
            if (ex instanceof AuthenticationFailedException) {
                logFine("Unable to authenticate user by token. "
                    + ex.getMessage() + describeRequestOrigin());
                throw (SecurityException) ex;
            }
            if (ex instanceof SecurityException) {
                logWarning("Unable to authenticate user by token. "
                    + ex.getMessage() + describeRequestOrigin());
                throw (SecurityException) ex;
            }
            if (ex instanceof RuntimeException) {
                logSevere("RuntimeException while authenticate user by token. "
                    + ex.getMessage() + describeRequestOrigin(), ex);
            } else {
                logWarning("Unable to authenticate user by token. " + ex
                    + describeRequestOrigin());
                logFiner(ex);
            }
            return null;
        } finally {
            Profiling.end(e);
        }
    }

    @Override
    public Account authenticate(String username, Object credentials) {
        // Blank username, null credentials or an empty char array return null before any
        // profiling, version check or logging.
        if (StringUtils.isBlank(username)
            || credentials == null
            || credentials instanceof char[] && ((char[]) credentials).length == 0)
        {
            return null;
        }
        ProfilingEntry t = Profiling.start();
        checkAppVersion();
        // A char array password is first tried as a token: a valid, unexpired token whose account
        // matches the username or any of its emails (case-insensitive) returns that account here.
        // None of the later checks and no completeLogin run on this path.
        if (credentials instanceof char[]) {
            String tokenStr = new String((char[]) credentials);
            if (!Token.isExpired(tokenStr)) {
                Account accountForToken = findAccountByToken(tokenStr, null);
                if (null != accountForToken
                    && (accountForToken.getUsername()
                        .equalsIgnoreCase(username) || accountForToken
                        .getEmails().stream()
                        .anyMatch(s -> s.equalsIgnoreCase(username))))
                {
                    return accountForToken;
                }
            }
        }
        // Captured outside the try so the catch clauses can remove that node's session.
        Member nodeToLogin = RemoteServiceRegistry.getCurrentCaller();
        try {
            // Check credentials of the given user
            Account a = createAuthenticator().authenticate(username,
                credentials);

            // Check user
            if (a == null) {
                // A plain SecurityException, not an AuthenticationFailedException, so the general
                // catch below removes the session.
                throw new SecurityException("Unable to authenticate user "
                    + username + ". Account not found");
            }
            // Check os valid
            if (!a.getOSSubscription().isValid()) {
                throw new AccountExpiredException(a);
            }

            // For an unverified account an asynchronous activation notice is triggered before the
            // login is refused.
            if (a.getActivationDate() == null) {
                // No yet verified. Do not allow to login yet
                refreshAccountAsync(a);
                throw new AccountNotActiveException();
            }

            // Same order as the token login: admin IP range first, then subscription dates.
            verifyAdminLogin(a);

            // Check account status
            checkAccountValidity(a);

            // The typed username is logged, which may be an email rather than the account's
            // username.
            logSuccess(a, username, null);
            completeLogin(a, nodeToLogin);
            return a;
        } catch (AuthenticationFailedException e) {
            // This clause runs before the general one, so for this exception the session is kept
            // and the message is logged at info level. Failures for the username hotline, compared
            // case-insensitively, are not logged.
            if (!"hotline".equalsIgnoreCase(username)) {
                logInfo("Unable to authenticate user " + username + ": "
                    + e.getMessage() + describeRequestOrigin());
            }
            throw e;
        } catch (Exception e) {
            // Any other failure removes the caller's session before the exception is rethrown or
            // turned into null.
            if (nodeToLogin != null) {
                // Login failed, remove session
                removeSession(nodeToLogin);
            }
            if (e instanceof SecurityException) {
                if (!"hotline".equalsIgnoreCase(username)) {
                    logWarning("Unable to authenticate user " + username + ": "
                        + e.getMessage() + describeRequestOrigin());
                }
                throw (SecurityException) e;
            }
            if (e instanceof RuntimeException) {
                logSevere("RuntimeException while authenticate user "
                    + username + ". " + e.getMessage() + describeRequestOrigin(), e);
            } else {
                logWarning("Unable to authenticate user " + username + ": " + e
                    + describeRequestOrigin());
                logFiner(e);
            }
            return null;
        } finally {
            Profiling.end(t);
        }
    }

    @Override
    public void processAfterShibbolethLogin(Account a) {
        // After a SAML login only the subscription dates are checked; the subscription-valid,
        // activation and admin IP checks of the other login paths do not run here.
        Reject.ifNull(a, "Shibboleth account is null");
        ProfilingEntry t = Profiling.start();

        // Check account status
        checkAccountValidity(a);

        Member nodeToLogin = RemoteServiceRegistry.getCurrentCaller();
        logSuccess(a, null, "SAML");
        completeLogin(a, nodeToLogin);
        Profiling.end(t);
    }

    /**
     * Acts only on requests from the Android app when a non-blank minimum version is configured
     * and the app sent a version; it throws when Util.compareVersions returns true for the minimum
     * and the app version.
     */
    private void checkAppVersion() {
        HttpServletRequest request = SessionAuth.getRequest();
        if (request == null || !RequestUtils.isAndroidApp(request)) {
            return;
        }
        if (!ConfigurationEntry.NET_VERSION_MINIMUM
                .hasNonBlankValue(getController())) {
            return;
        }
        String minimumVersion =
                ConfigurationEntry.NET_VERSION_MINIMUM.getValue(getController());
        String appVersion = RequestUtils.getAppVersion(request);
        if (appVersion == null) {
            return;
        }
        if (StringUtils.isNotBlank(appVersion) &&
                Util.compareVersions(minimumVersion, appVersion)) {
            throw new SecurityException("Version of App too old. Minimum " +
                    "required version: " + minimumVersion);
        }
    }

    /**
     * Only accounts holding AdminPermission are checked; the login is refused when
     * isLoginIpAllowed returns false.
     */
    private void verifyAdminLogin(Account a) {
        // Only admins
        if (!a.hasPermission(AdminPermission.INSTANCE)) {
            return;
        }
        // Check IP range
        if (isLoginIpAllowed()) {
            return;
        }
        throw new SecurityException("Unable to authenticate user "
                + a.getUsername() + ". Login from IP forbidden");
    }

    /**
     * Checks that the current date is within the validity period of the
     * account's subscription. Admins are not checked. An exception is thrown
     * if the checks fail, so callers don't need to evaluate the result.
     * 
     * @param account
     * @throws AuthenticationFailedException if the account is not valid
     */
    private void checkAccountValidity(Account account) {
        // Admins skip the date checks entirely, so an admin whose subscription window is closed
        // still logs in here.
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            // Admins may login.
            return;
        }
        OnlineStorageSubscription os = account.getOSSubscription();
        Date now = new Date();
        Date validFrom = os.getValidFrom();
        Date validTill = os.getValidTill();
        // Null dates mean no bound. For example, validFrom tomorrow gives the not-yet-valid
        // message, and validTill yesterday gives the expired message; both messages come from
        // configuration.
        if (validFrom != null && now.before(validFrom)) {
            throw new AuthenticationFailedException(
                ConfigurationServerEntry.REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE
                    .getValue(getController()));
        }
        if (validTill != null && now.after(validTill)) {
            throw new AuthenticationFailedException(
                ConfigurationServerEntry.REGISTER_ACCOUNT_EXPIRED_MESSAGE
                    .getValue(getController()));
        }
    }

    /**
     * Checks if the login is allowed from the current source IP. If no list of
     * IP ranges is configured, always allowed. If a list of IP Ranges is
     * configured (LOGIN_ADMIN_IP_LIST) then verifies that the caller IP is
     * inside the range.
     *
     * @return true if login for the current IP is allowed.
     */
    private boolean isLoginIpAllowed() {
        String ipAllowed =
                ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST
                        .getValue(getController());
        if (StringUtils.isBlank(ipAllowed)) {
            // no limits
            return true;
        }
        try {
            InetAddress clientAddress = null;
            // A client connection takes the address the node reconnects from; a web request takes
            // the request's remote address.
            Member nodeToLogin = RemoteServiceRegistry.getCurrentCaller();
            if (nodeToLogin != null) {
                // Client connection:
                clientAddress = nodeToLogin.getReconnectAddress().getAddress();
            }
            // Also reached for a client connection whose reconnect address has no resolved
            // InetAddress.
            if (clientAddress == null) {
                // Browser connection
                HttpServletRequest currentRequest = SessionAuth.getRequest();
                if (currentRequest != null) {
                    try {
                        clientAddress = InetAddress
                                .getByName(currentRequest.getRemoteAddr());
                    } catch (UnknownHostException e) {
                        logWarning("Unable to determine source IP address for " +
                                        "login request: " +
                                currentRequest.getRemoteAddr() + ". " + e);
                        return false;
                    }
                }
            }
            if (clientAddress == null) {
                logWarning("Unable to determine source IP address for " +
                        "login request");
                return false;
            }
            // Localhost always allowed.
            if (InetAddress.getLoopbackAddress().equals(clientAddress)) {
                return true;
            }
            // Check if ip/ranges inside ip:
            for (String ipOrRange: ipAllowed.split(",")) {
                String ipOrRangeStr = ipOrRange.trim();
                if (ipOrRangeStr.length() > 0) {
                    try {
                        AddressRange range = AddressRange.parseRange(ipOrRangeStr);
                        // Ranges are tested only against IPv4 clients, so a non-loopback IPv6
                        // caller matches no entry and is refused.
                        if (clientAddress instanceof Inet4Address) {
                            if (range.contains((Inet4Address) clientAddress)) {
                                return true;
                            }
                        }
                    } catch (ParseException e) {
                        logWarning("Invalid IP range format: " + ipOrRangeStr +
                                " in setting: " + ConfigurationServerEntry
                                .LOGIN_ADMIN_IP_LIST.getConfigKey());
                    }
                }
            }
            return false;
        } catch (RuntimeException e) {
            logSevere("Unable to determine if login allowed by IP range. " + e);
            return false;
        }
    }

    /**
     * @param token
     * @return The account attached to that token, or {@code null} if token is
     *         invalid OR authentication by token is not allowed.
     */
    private Account findAccountByToken(String token, MemberInfo nodeInfo) {
        // A token with an extractable ID is looked up in the token store; any other non-blank
        // string is treated as a one-time login key. LDAP accounts found either way are then
        // re-read from LDAP.
        ProfilingEntry t = Profiling.start();
        Account a = null;
        String id = Token.extractId(token);
        if (StringUtils.isNotBlank(id)) {
            // real token
            // return null if tokens are deactivated
            if (!ConfigurationServerEntry.SECURITY_TOKENS_ENABLED
                .getValueBoolean(getController()))
            {
                return null;
            }
            // The token must validate against its record and have an account. If the record is
            // bound to a node, the caller's nodeInfo must equal it, so a null nodeInfo only passes
            // unbound tokens.
            Token tokenObj = tokenManager.findById(id);

            // Check if token found and is valid, has an account and matches
            // the node
            if (tokenObj != null && tokenObj.validate(token)
                && tokenObj.getAccountInfo() != null
                && (tokenObj.getNodeInfo() == null || tokenObj.getNodeInfo()
                    .equals(nodeInfo)))
            {
                a = accountManager.findByOID(tokenObj.getAccountInfo().getOID());
            }
        } else {
            // temporary token
            a = accountManager.findByLoginKey(token);
            // The one-time key is invalidated and the account stored at once, so each key works
            // only for a single lookup.
            if (a != null) {
                a.invalidateOTP();
                accountManager.store(a);
            }
        }

        // Each LDAP configuration is queried in turn; the account is dropped if one that still
        // returns it no longer finds its username or any of its emails. Configurations that do not
        // return the account are skipped.
        if (a != null && a.authByLDAP()) {
            // check if still in LDAP
            for (LDAPConfiguration ldapConfig : ServerPlugin
                .findInstance(getController()).getLdapConfigurations())
            {
                // refresh account with data from LDAP
                Account accountImport = new LdapAccountImporter(
                    getController(), ldapConfig).retrieveAccount(a.getUsername(), a.getLdapDN());
                if (accountImport != null) {
                    LdapAuthenticator accountLookup = new LdapAuthenticator(getController(), ldapConfig);
                    // check if not deleted on ldap /moved out of search scope
                    boolean stillExistsOnLDAP = matchesLdapEntry(accountLookup, accountImport
                        .getUsername());
                    for (String emailAddress : accountImport.getEmails()) {
                        // The username alone suffices; otherwise any single email that still
                        // resolves keeps the account.
                        stillExistsOnLDAP |= matchesLdapEntry(accountLookup, emailAddress);
                    }
                    if (!stillExistsOnLDAP) {
                        logInfo(
                            accountImport + ": Not longer matches LDAP search query on " +
                                "username (" + accountImport.getUsername() + ") or any " +
                                "email (" + accountImport.getEmails() + ")");
                        return null;
                    }
                    // The freshly imported account replaces the stored one, so with several
                    // matching configurations the last one wins.
                    a = accountImport;
                }
            }
        }
        Profiling.end(t);
        return a;
    }

    /**
     * True only for a real token whose stored record is bound to exactly the given node; one-time
     * login keys are never bound.
     */
    private boolean isTokenBoundToNode(String token, MemberInfo nodeInfo) {
        String id = Token.extractId(token);
        if (StringUtils.isBlank(id)) {
            return false;
        }
        Token tokenObj = tokenManager.findById(id);
        return tokenObj != null && nodeInfo.equals(tokenObj.getNodeInfo());
    }

    /**
     * A lookup failure is treated the same as no match.
     */
    private boolean matchesLdapEntry(LdapAuthenticator accountLookup, String userName) {
        try {
            return accountLookup.findDistinguishedName(userName) != null;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Runs on an IO thread so the login does not wait for the CRM. It writes a lead carrying the
     * account's custom3 value and its last login date, and logs any failure as a warning.
     */
    private void updateSugarCrmLastLogin(final Account account) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    SugarCrmClient sugar = SugarCrmClient
                        .fromConfig(getController());
                    if (sugar.hasUrl()) {
                        SugarLead sl = new SugarLead();
                        sl.setCustomField(account.getCustom3());
                        sl.setLastLoginDate(account.getLastLoginDate());
                        sugar.storeLead(sl);
                    }
                } catch (Exception e) {
                    logWarning("Unable to update last login date SugarCRM ("
                        + e + ") " + account);
                }
            }
        };
        getController().getIOProvider().startIO(r);
    }

    @Override
    public void logout() {
        ProfilingEntry t = Profiling.start();
        // Web logouts have no calling node; they only clear the web session.
        Member node = RemoteServiceRegistry.getCurrentCaller();
        // Remove session binding
        if (node != null) {
            // The session is removed before the state-change handling, so nodeAccountStateChanged
            // already sees the node without an account.
            removeSession(node);
            nodeAccountStateChanged(node, true);
        }
        logFine("Logout from " + (node != null ? node.getNick() : "web"));
        SessionAuth.clearSession();
        Profiling.end(t);
    }

    /**
     * Completes login. Binds the account to the session of the node and runs
     * the post-login work.
     * 
     * @param account
     * @param nodeToLogin
     */
    private void completeLogin(Account account, Member nodeToLogin) {
        // Runs before anything else, so a duplicate login from a node is held up before the
        // account is changed or stored.
        delayIfRecentLogin(nodeToLogin, account);

        ProfilingEntry t = Profiling.start();
        boolean mustSave = false;
        // Read before any change, so firstLogin and oldLoginDate show the state before this login.
        boolean firstLogin = account.getLastLoginDate() == null;
        Date oldLoginDate = account.getLastLoginDate();

        // The account counts as this server's when the login comes from the web, the account has
        // no server, or its server is this one. Federated accounts never count.
        boolean isMyAccount = (nodeToLogin == null ||
                account.getServer() == null ||
                account.getServer().equals(server.getServerInfo())) &&
                !account.isFederatedAccount();
        // When the login script must be awaited, the account is stored first so the script sees
        // it. It is then reloaded, so changes the script made are not lost by later stores.
        if (isMyAccount && LoginScriptRunner.isLoginScriptConfigured(getController()) &&
                !LoginScriptRunner.isApiRequest() &&
                ConfigurationServerEntry.LOGIN_SCRIPT_WAIT.getValueBoolean(getController())) {

            accountManager.store(account);

            LoginScriptRunner.runLoginScript(getController(), account, firstLogin);
            // re-retrieve account
            account = accountManager.findByOID(account.getOID());
        }

        // Configure storage stickyness
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS
            .getValueBoolean(getController()))
        {
            // initAccountBasePath reports whether it changed the account, which decides below
            // between a full store and a last-login update.
            mustSave = server.getFolderManager().initAccountBasePath(
                account);
        }

        // A client login records the node and binds the session; a web login clears the
        // last-login-from value.
        if (nodeToLogin != null) {
            // Client login
            mustSave |= account.setLastLoginFrom(nodeToLogin.getInfo());

            bindAccountToSession(nodeToLogin, account);
        } else {
            // Web UI
            account.setLastLoginFrom(null);
        }

        // account may have been reassigned above, so the lambdas below capture this final copy.
        final Account finalAccount = account;

        // Runs 500 ms later on a scheduler thread and reloads the account by OID, so it works on
        // the stored state rather than this copy.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
                .getValueBoolean(getController()) &&
            ConfigurationEntry.SERVER_FEDERATED_MERGE
                .getValueBoolean(getController()))
        {
            // Merge account into local DB
            getController().schedule(() -> {
                try {
                    Account merged = accountManager.findByOID(finalAccount.getOID());
                    FederationMergeTask merger = FederationMergeTask.create(getController());
                    if (merged != null && merger.isConditionMet(merged)) {
                        merger.applyCondition(merged);
                    }
                } catch (Exception e) {
                    logWarning("Exception while checking federated account merge for "
                            + finalAccount.getUsername() + ". " + e.getMessage(), e);
                }
            }, 500L);
        }
        // Auto configure
        if (!account.isFederatedAccount()) {
            // No auto configuration for federated account.
            try {
                // Failures are logged and skipped, so a broken profile never blocks a login.
                mustSave |= Config.autoConfigure(getController(), account, nodeToLogin, firstLogin);
            } catch (RuntimeException e) {
                // Be lenient to errors, not so crucial.
                logSevere("Failed to automatically apply profile to user "
                    + account.getUsername() + ". " + e, e);
            }
        }

        // Folder mounting runs on an IO thread. A client login also schedules folder-membership
        // sync after LOGIN_DELAY_MILLIS, i.e. 2,500 ms.
        if (server.getFolderMounter() != null) {
            // Retrieve folders
            getController().getIOProvider().startIO(() -> server
                    .getFolderMounter().mountAccountFolders(finalAccount));

            if (nodeToLogin != null) {
                // Trigger post login work
                final Member finalNodeToLogin = nodeToLogin;
                long delay = LOGIN_DELAY_MILLIS;
                getController().schedule(() -> {
                    try {
                        finalNodeToLogin.synchronizeFolderMemberships();
                    } catch (Exception e) {
                        logWarning("Problem with post login work. " + e, e);
                    }
                }, delay);
            }
        }
        // A full store is done only if something above changed the account; otherwise just the
        // last-login date is written, and a failure there does not fail the login.
        if (mustSave) {
            accountManager.store(account);
        } else {
            try {
                accountManager.updateLastLogin(account);
            } catch (RuntimeException e) {
                logWarning("Unable to update last login date of "
                    + account.getUsername() + ": " + e);
            }
        }
        // The IO thread gets the account bound in its own web session so the post-login worker,
        // the mandatory-sync cleanup and the referral confirmation run as that user. The finally
        // clears the binding again so the pooled thread does not keep it.
        getController().getIOProvider().startIO(() -> {
            try {
                // Silent login SessionAuth
                SessionAuth.bindAccount(finalAccount);
                // Run follow-up tasks in scope of logged in account.
                new LoginPostWorker(getController()).process(finalAccount);
                if (ConfigurationEntry.SERVER_SYNC_MANDATORY
                        .getValueBoolean(getController())) {
                    new CloudFolderCleanupTask(getController())
                            .checkAccount(finalAccount);
                }
                ReferralService ac = RemoteServiceRegistry
                        .getService(getController(), ReferralService.class);
                ac.confirmReferral(finalAccount, nodeToLogin);
            } catch (Exception e) {
                logWarning("Problem with post login work. " + e, e);
            } finally {
                SessionAuth.clearSession();
            }
        });
        // With dynamic folder mounting, an account whose previous login is not recent may be
        // switched to another server, which keeps logins that follow each other closely from
        // bouncing between servers.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController()))
        {
            long checkDelay = 1000L * ConfigurationServerEntry.CLUSTER_NEW_CONNECTS_SWITCH_DELAY
                .getValueInt(getController());
            // checkDelay is the setting times 1000. For example, a setting of 10 gives checkDelay
            // 10,000 ms, and a login counts as recent within the larger of twice the setting's
            // default value and 20,000 ms. A first login is never recent.
            long recentLoginMillis = Math.max(
                Long.parseLong(ConfigurationServerEntry.CLUSTER_NEW_CONNECTS_SWITCH_DELAY.getDefaultValue()) * 2,
                checkDelay * 2);
            boolean recentLogin = oldLoginDate != null
                && !oldLoginDate.before(new Date(System.currentTimeMillis()
                    - recentLoginMillis));
            if (!recentLogin) {
                // Switch server of account
                Runnable runnable = () -> {
                    Account accountCopy = accountManager.findByOID(finalAccount.getOID());
                    if (accountCopy != null) {
                        // The switch works on a freshly loaded copy and is stored only if
                        // switchAccount reports a change. A failed store is logged unless its root
                        // cause is a deadlock.
                        if (server.getUserDirectory().switchAccount(accountCopy)) {
                            try {
                                accountManager.store(accountCopy);
                            } catch (RuntimeException e) {
                                if (!Util.isMySQLDeadlock(Util.getRootCause(e))) {
                                    logWarning(accountCopy + ": Unable to switch to new server. Now served by this server. Root cause: " + Util.getRootCause(e));
                                }
                            }
                        }
                    }
                };
                // A zero or negative delay runs the switch on the login thread before this method
                // returns.
                if (checkDelay > 0) {
                    getController().schedule(runnable, checkDelay);
                } else {
                    // Switch immediately
                    runnable.run();
                }
            }
        }

        // Re-evaluate, the account may have changed meanwhile
        isMyAccount = (nodeToLogin == null ||
                account.getServer() == null ||
                account.getServer().equals(server.getServerInfo())) &&
                !account.isFederatedAccount();
        // The non-waiting variant of the login script, started asynchronously, and only when the
        // waiting variant above was not used.
        if (isMyAccount && LoginScriptRunner.isLoginScriptConfigured(getController()) &&
                !LoginScriptRunner.isApiRequest() &&
                !ConfigurationServerEntry.LOGIN_SCRIPT_WAIT.getValueBoolean(getController())) {

            LoginScriptRunner.startLoginScriptAsync(getController(), account, firstLogin);
        }

        // The CRM is updated only for accounts with a custom3 value.
        if (SugarCrmClient.isConfigured(getController())
                && StringUtils.isNotBlank(account.getCustom3())) {
            updateSugarCrmLastLogin(account);
        }
        Profiling.end(t);
    }

    @Override
    public AccountInfo getAccountInfo(Member node) {
        // The server's own node never has an account; other nodes are looked up by node ID in the
        // session store.
        if (node.isMySelf()) {
            // No account for myself
            return null;
        }
        ProfilingEntry t = Profiling.start();
        Session data = sessionManager.findById(node.getId());
        Profiling.end(t);
        if (data == null) {
            return null;
        }
        return data.getAccountInfo();
    }

    @Override
    public void nodeAccountStateChanged(Member nodeThatChanged,
        boolean joinAllFolders)
    {
        // Ignored until activate has run, and while the controller is not started or is shutting
        // down.
        if (!active || getController().isShuttingDown()
                || !getController().isStarted()) {

            return;
        }
        ProfilingEntry p = Profiling.start();
        try {
            // Invalidate if account does not has OS anymore.
            if (nodeThatChanged.isConnected() && !nodeThatChanged.isMySelf()) {
                // A connected node whose account lost its valid subscription or was never
                // activated loses its session.
                Account a = getAccountForMember(nodeThatChanged);
                if (a != null && (!a.getOSSubscription().isValid()
                    || a.getActivationDate() == null))
                {
                    removeSession(nodeThatChanged);
                }
            }
        } catch (RuntimeException e) {
            logWarning("Unable process account changed event for "
                + nodeThatChanged + ". " + e);
        }
        Reject.ifNull(nodeThatChanged, "Node is null");
        // Mount folders from server.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                .getValueBoolean(getController())
                && nodeThatChanged.isCompletelyConnected()) {
            // Trigger own considering of folder mount
            Account account = getAccountForMember(nodeThatChanged);
            // Mounting runs synchronously here, unlike in completeLogin.
            if (account != null) {
                server.getFolderMounter().mountAccountFolders(account);
            }
        }

        // Immediate attempt to join new folders on this node
        if (joinAllFolders && nodeThatChanged.isCompletelyConnected()) {
            // Runs only when the caller asked for it and the node is completely connected.
            nodeThatChanged.synchronizeFolderMemberships();
        }

        // Safty belts.
        if (!nodeThatChanged.isConnected() && !nodeThatChanged.isMySelf()) {
            Account a = getAccountForMember(nodeThatChanged);
            // A disconnected node's session is dropped only when its account has no server or is
            // served by this server; sessions of accounts on other servers are kept.
            if (a != null
                && (a.getServer() == null || a.getServer().equals(
                    this.serverInfo)))
            {
                removeSession(nodeThatChanged);
            }
        }

        // Invalidate stats and permissions caches
        for (Folder folder : getController().getFolderRepository().getFolders(
            true))
        {
            // Every folder, including meta folders, drops its cached data for the node so
            // permissions and stats are recomputed.
            folder.clearNodeCache(nodeThatChanged);
        }

        // Listeners are notified after all session and cache changes are done.
        fireNodeAccountStateChanged(nodeThatChanged);
        Profiling.end(p);
    }

    /**
     * Creates the configured admin account first, then installs the two static permission hooks
     * and marks this node as a server.
     */
    public void init() {
        installWebAdminIfConfigured();

        // Only a warning: the login still works with these values.
        Account adminAccount = accountManager.findByUsername(DEFAULT_ADMIN_USERNAME);
        if (adminAccount != null && adminAccount.passwordMatches(DEFAULT_ADMIN_PASSWORD.toCharArray())) {
            logSevere("Admin account still has default password. Please urgently change it at Web/Preferences/General.");
        }

        // Static hook deciding which folder permissions AdminPermission implies. The maintenance
        // folder and folder-delete permissions are always implied; any other folder permission
        // depends on the admin folder access setting.
        AdminPermission.ADMIN_PERMISSION_FOLDER_IMPLICATION = (p, target) -> {
            String foldersMaintenance = ConfigurationServerEntry.MAINTENANCE_FOLDER_ID
                .getValue(getController());
            if (target.getFolder().getId().equals(foldersMaintenance)) {
                // Admin has access to the maintenance folder
                return true;
            }
            if (target instanceof FolderDeletePermission) {
                return true;
            }
            return ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
                .getValueBoolean(getController());
        };
        // Static hook for organization admins. Folder owner permission is never implied. Folder
        // permissions resolve to their folder's organization only when org-admin folder access is
        // enabled or the permission is a delete. Group admin permissions resolve to the group's
        // organization.
        OrganizationAdminPermission.ORGANIZATION_PERMISSION_HELPER = (p, target) -> {
            if (target instanceof FolderOwnerPermission) {
                return false;
            }
            String toCheck = null;
            if (target instanceof FolderPermission) {
                if (ConfigurationServerEntry
                    .SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS
                    .getValueBoolean(getController())
                    || target instanceof FolderDeletePermission)
                {
                    FolderPermission fPerm = (FolderPermission) target;
                    FolderSettings folderSettings = server.getDatabase()
                        .getFolderSettingsDAO()
                        .findById(fPerm.getFolder().getId());
                    if (folderSettings != null) {
                        toCheck = folderSettings.getOrganizationOID();
                    }
                }
            }
            if (target instanceof GroupAdminPermission) {
                GroupAdminPermission gPerm = (GroupAdminPermission) target;
                Group group = server.getDatabase().getGroupDAO()
                    .findById(gPerm.getGroupOID());
                if (group == null) {
                    return false;
                }
                toCheck = group.getOrganizationOID();
            }
            // toCheck stays null for other permission types, folders without stored settings, or
            // folder permissions that are not resolved above.
            return Util.equals(toCheck, p.getOrganizationOID());
        };

        // mark this node as server
        getController().getMySelf().setServer(true);
    }

    /**
     * Sets the flag that nodeAccountStateChanged and AccountCheckTask check, then refreshes each
     * folder's member caches and statistics.
     */
    public void activate() {
        active = true;

        // Schedule calculating of stats for all folders
        for (Folder folder : getController().getFolderRepository().getFolders(
            true))
        {
            for (Member m : folder.getMembersAsCollection()) {
                folder.clearNodeCache(m);
            }
            folder.getStatistic().scheduleCalculate();
        }
        // First check after 5 * 60 * 1000 = 300,000 ms, then every ACCOUNT_CHECK_PERIOD_MILLIS.
        accountCheckFuture = getController().scheduleAndRepeat(
            new AccountCheckTask(),
            5 * 60 * 1000L,
            ACCOUNT_CHECK_PERIOD_MILLIS);

    }

    public void deactivate() {
        if (accountCheckFuture != null) {
            getController().removeScheduled(accountCheckFuture);
        }
        active = false;
        // Only the organization hook is cleared here; the admin folder hook stays installed.
        OrganizationAdminPermission.ORGANIZATION_PERMISSION_HELPER = null;

        // mark this node as client
        getController().getMySelf().setServer(false);
    }

    @Override
    public boolean hasPermission(MemberInfo nodeInfo, Permission permission) {
        // Server nodes get every permission. For other nodes an active session is required, and
        // its account is then checked by hasPermission(AccountInfo).
        ProfilingEntry t = Profiling.start(getClass(), "hasPermission(MI)",
            permission.getClass().getSimpleName());
        // Servers always have permissions
        if (nodeInfo.getNode(getController(), true).isServer()) {
            return true;
        }

        // A missing or inactive session denies the permission.
        Session data = sessionManager.findById(nodeInfo.getId());
        if (data == null) {
            logFine("Permission denied (no session). Not logged in from "
                + nodeInfo);
            return false;
        }
        if (!data.isActive()) {
            logFine("Permission denied (inactive). Not logged in from "
                + nodeInfo);
            return false;
        }

        boolean pm = hasPermission(data.getAccountInfo(), permission);
        Profiling.end(t);
        return pm;
    }

    @Override
    public boolean hasPermission(AccountInfo accountInfo, Permission permission)
    {
        // Reloads the account by OID so the check sees the stored grants; a null info is passed on
        // as a null account.
        return hasPermission(
            accountInfo != null ? accountManager.findByOID(accountInfo.getOID())
                : null,
            permission);
    }

    @Override
    public boolean hasPermission(Account account, Permission permission) {
        // Checks the account's own grants first, adjusted by the strict-permissions setting. For
        // folder permissions the folder's default permission is then tried, unless the account
        // already has read access to that folder.
        Reject.ifNull(permission, "Permission is null");

        ProfilingEntry t = Profiling.start(getClass(), "hasPermission(A)",
            permission.getClass().getSimpleName());
        try {
            boolean accountPermission = account != null
                && account.hasPermission(permission);

            // In strict mode an invalid subscription denies everything, and folder creation
            // without a grant is allowed only through canCreateFolders for the calling node.
            if (ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController()))
            {
                // Nobody gets permissions if account is not valid
                if (account != null && !account.getOSSubscription().isValid()) {
                    return false;
                }

                if (account != null
                    && permission.equals(FolderCreatePermission.INSTANCE)
                    && !accountPermission)
                {
                    accountPermission = canCreateFolders(account,
                        RemoteServiceRegistry.getCurrentCaller());
                }
            } else {
                // In non-strict mode these four permissions are granted to every caller, including
                // a null account.
                accountPermission = accountPermission
                    || permission.equals(FolderCreatePermission.INSTANCE)
                    || permission.equals(ChangeTransferModePermission.INSTANCE)
                    || permission.equals(ChangePreferencesPermission.INSTANCE)
                    || permission.equals(FolderRemovePermission.INSTANCE);
            }

            if (accountPermission) {
                if (isFiner()) {
                    // Reached only when accountPermission is true, which in non-strict mode can
                    // happen with a null account.
                    logFiner(account.getUsername() + " has " + permission);
                }
                return true;
            }

            boolean granted = false;
            if (permission instanceof FolderPermission) {
                FolderInfo fi = ((FolderPermission) permission).getFolder();

                // If the user may read the folder, defaults do not apply
                boolean hasReadS = account != null
                    && account.hasPermission(FolderPermission.read(fi));

                // An account that can read the folder is limited to its explicit grants; defaults
                // cannot raise it further.
                if (hasReadS) {
                    // NOK. defaults not applicable
                    return false;
                }

                if (fi.isMetaFolder()) {
                    logFine("Checking default permission for meta folder. This should not happen "
                        + fi);
                }

                // Check against the default permission of the folder
                FolderPermission permission2Check = getDefaultFolderPermission(fi);
                // Granted when the default permission equals or implies the requested one; for
                // example a default that implies read grants a read request on that folder.
                granted = permission2Check != null
                    && (permission2Check.equals(permission) || permission2Check
                        .implies(permission));
                if (granted) {
                    if (isFiner()) {
                        logFiner("Access granted (" + permission + ") to "
                            + account + ". Used default permission ("
                            + permission2Check + ")");
                    }
                } else {
                    // Show hint
                    if (isInfo()) {
                        if (permission2Check != null) {
                            logFine("Access denied (" + permission + ") to "
                                + account + ". Tried default permission ("
                                + permission2Check + ")");
                        } else {
                            logFine("Access denied (" + permission + ") to "
                                + account + ".");
                        }
                    }
                    // The owner lookup is skipped for folders already reported. A folder is only
                    // reported and recorded when it has no owner, is not suspended and is hosted.
                    if (!foldersWithoutOwner.contains(fi)) {
                        if (accountManager.findOwnerOfFolder(fi) == null) {
                            // No log for suspended folders
                            boolean suspended = folderSettingsRepository
                                .isSuspended(fi);

                            if (!suspended && folderSettingsRepository
                                .isHosted(fi)) {
                                foldersWithoutOwner.add(fi);
                                logWarning(account
                                    + ": Access denied to folder without owner: "
                                    + fi.getName() + " / " + fi.getId() + " ("
                                    + foldersWithoutOwner.size() + " total).");
                            }
                        }
                    }
                }
            }
            if (isFiner()) {
                logFiner((account != null ? account.getUsername() : "Default")
                    + " has " + (granted ? "" : "NOT ") + permission);
            }
            return granted;
        } catch (Exception e) {
            logWarning("Exception while checking " + account + " " + permission
                + ". " + e);
            logFine(e);
            return false;
        } finally {
            Profiling.end(t);
        }
    }

    /**
     * @param account
     * @return Collection of nodes (members) currently logged in of an account
     */
    public Collection<Member> getMembersOfAccount(Account account) {
        ProfilingEntry t = Profiling.start();
        Reject.ifNull(account, "Account is null");

        // The session store maps the account to the nodes bound to it; each is resolved to a
        // Member.
        Collection<MemberInfo> memberInfos = sessionManager
            .findByAccount(account.createInfo());
        if (memberInfos.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<Member> members = new ArrayList<Member>(memberInfos.size());
        for (MemberInfo memberInfo : memberInfos) {
            Member member = memberInfo.getNode(getController(), true);
            members.add(member);
        }
        if (isFiner()) {
            logFiner(account + " is logged in from " + members.size()
                + " computers: " + members);
        }
        Profiling.end(t);
        return members;
    }

    /**
     * Returns the system account for servers of this cluster, else the account
     * bound to the session of the member.
     * 
     * @param member
     * @return the Account of that member, or <code>null</code> if not found.
     */
    public Account getAccountForMember(Member member) {
        // Only servers that belong to this cluster get the system account; other servers are
        // looked up by session like clients.
        if (member.isServer()
            && ServerPlugin.findInstance(getController()).getUserDirectory()
                .isClusterMember(member))
        {
            return systemAccount;
        }
        ProfilingEntry t = Profiling.start();

        // No session entry means not logged in, so null is returned.
        String oid = sessionManager.getAccountOID(member.getInfo());

        if (oid != null) {
            Account acc = accountManager.findByOID(oid);
            Profiling.end(t);
            return acc;
        }
        Profiling.end(t);
        return null;
    }

    public Account getSystemAccount() {
        return systemAccount;
    }

    @Nullable
    public static Account getCurrentAccount(@NotNull Controller controller) {
        // An account bound to the web session takes precedence over the remote caller.
        if (SessionAuth.getAccount() != null) {
            return SessionAuth.getAccount();
        }
        Member currentCaller = RemoteServiceRegistry.getCurrentCaller();
        if (currentCaller == null) {
            return null;
        }
        // A remote call whose node has no session yields null.
        return forController(controller)
                .getAccountForMember(currentCaller);
    }

    /**
     * @return the organization of the account calling currently, <code>null</code> if there is
     *         none or it belongs to no organization.
     */
    @Nullable
    public String getOrganizationOID() {
        Account account = getCurrentAccount(getController());
        return account != null ? account.getOrganizationOID() : null;
    }

    /**
     * Returns whether the user, who is calling currently a remote service, is
     * logged in.
     * 
     * @return true if logged in
     */
    public static boolean isCurrentUserLoggedIn(Controller controller) {
        Reject.ifNull(controller, "Controller");
        // For web sessions the bound account must also be valid. For remote calls any server node
        // counts as logged in, and any other node needs a session entry.
        if (SessionAuth.getAccount() != null) {
            return SessionAuth.getAccount() != null
                && SessionAuth.getAccount().isValid();
        }
        Member node = RemoteServiceRegistry.getCurrentCaller();
        if (node == null) {
            return false;
        }
        if (node.isServer()) {
            return true;
        }
        SessionDAO sessionManager = ServerServices.getInstance(controller)
                .getSessionThirdLevelCache();
        return sessionManager.getAccountOID(node.getInfo()) != null;
    }

    /**
     * Assigns an account to a member for a session.
     * 
     * @param member
     * @param account
     */
    private void bindAccountToSession(Member member, Account account) {

        // Called by completeLogin only for client logins; web logins are bound through the web
        // session instead.
        sessionManager.addSession(member.getInfo(), account.createInfo());
    }

    /**
     * Removes a session of a member.
     * 
     * @param nodeToLogin
     */
    private void removeSession(Member nodeToLogin) {

        sessionManager.removeSession(nodeToLogin.getInfo());
    }

    /**
     * De-duplicates logins, by suspending the current thread if the account has
     * just logged in.
     * 
     * @param node
     * @param account
     */
    private void delayIfRecentLogin(Member node, Account account) {
        // Applies only to client logins of accounts that have logged in before.
        if (node == null || account.getLastLoginDate() == null) {
            return;
        }
        ProfilingEntry t = Profiling.start();
        // The lock is the interned OID string, so concurrent logins of the same account run one
        // after another while others proceed.
        synchronized (account.getOID().intern()) {
            long diff = System.currentTimeMillis()
                - account.getLastLoginDate().getTime();
            // For example, a login 1,000 ms after the previous one gives diff 1000 < 2500, and the
            // thread sleeps 5,000 ms while holding the lock.
            if (diff < LOGIN_DELAY_MILLIS) {
                if (isFine()) {
                    logFine("Last login of " + account.getUsername()
                        + " from " + node.getNick() + " was just "
                        + (diff / 1000) + "s ago. Delaying login by 5s");
                }
                try {
                    // Block thread to delay the login.
                    Thread.sleep(LOGIN_DELAY_MILLIS * 2);
                } catch (InterruptedException e) {
                    // IGNORE
                }
            }
        }
        Profiling.end(t);
    }

    /**
     * @return the authenticator to use on this node.
     */
    private AuthenticationProvider createAuthenticator() {
        // Built anew on each call, so configuration changes apply to the next login. A configured
        // chain wins if it yields authenticators, then RADIUS, then the no-password option, and
        // the database is the fallback.
        if (StringUtils.isNotBlank(ConfigurationServerEntry.AUTHENTICATOR_CHAIN
                        .getValue(getController())))
        {
            AuthenticationMethods m = new AuthenticationMethods(getController());
            if (m.hasAuthenticators()) {
                return m;
            }
        }
        if (StringUtils.isNotBlank(ConfigurationServerEntry.RADIUS_SERVER
            .getValue(getController())))
        {
            return new RadiusSettings(getController());
        }
        if (ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED
            .getValueBoolean(getController()))
        {
            return new NoPasswordAuthenticator(getController(), accountManager);
        }
        return new DatabaseAuthenticator(accountManager);
    }

    /**
     * @param folderInfo
     * @return the resolved default permission for a folder
     */
    private FolderPermission getDefaultFolderPermission(FolderInfo folderInfo) {
        // Default permissions come from the registered SecurityService, not from this class.
        return RemoteServiceRegistry.getService(
            getController(), SecurityService.class).getDefaultPermission(folderInfo);
    }

    /**
     * Returns an empty string outside a web request, so log lines for remote calls carry no
     * origin.
     */
    private String describeRequestOrigin() {
        if (SessionAuth.getRequest() != null) {
            return " from " + SessionAuth.getRequest().getRemoteAddr()
                + " to uri " + SessionAuth.getRequest().getRequestURI();
        }
        return "";
    }

    /**
     * Builds one tab-separated line: user, method and origin. For example, a token login from a
     * client reads "Successfully
     * authenticated:\tname\tby:\tTOKEN\tfrom:\tClient(nick/version/os/host)".
     */
    public void logSuccess(Account a, String username, String mode) {
        String logMsg = "Successfully authenticated:\t";
        if (username == null) {
            logMsg += a.getUsername();
        } else {
            logMsg += username;
        }
        logMsg += "\t";
        logMsg += "by:\t";
        // An explicit mode wins; otherwise the account's own authentication source is named, and
        // an account with none of these leaves the field empty.
        if (mode != null) {
            logMsg += mode;
        } else if (a.authByDatabase()) {
            logMsg += "DATABASE";
        } else if (a.authByLDAP()) {
            logMsg += "LDAP";
        } else if (a.authByShibboleth()) {
            logMsg += "SAML";
        } else if (a.authByRADIUS()) {
            logMsg += "RADIUS";
        }
        logMsg += "\t";
        logMsg += "from:\t";
        try {
            Member node = RemoteServiceRegistry.getCurrentCaller();
            HttpServletRequest request = SessionAuth.getRequest();
            if (node != null) {
                String versionString = "";
                Identity identity = node.getIdentity();
                if (identity != null) {
                    versionString += "/" + identity.getProgramVersion();
                    if (identity.getOperatingSystem() != null) {
                        versionString += "/" + identity.getOperatingSystem();
                    }
                }
                // Nodes connected through a D2D socket handler are labelled iOS and shown without
                // a host address.
                if (node.getPeer() instanceof D2DSocketConnectionHandler) {
                    logMsg += "iOS";
                    logMsg += "(" + node.getNick() + versionString + ")";
                } else {
                    String hostString = "";
                    if (node.getReconnectAddress() != null
                            && node.getReconnectAddress().getAddress() != null) {
                        hostString = "/" + node.getReconnectAddress().getAddress().getHostAddress();
                    }
                    if (node.isServer() || node.isSupernode()) {
                        logMsg += "Server";
                    } else {
                        logMsg += "Client";
                    }
                    logMsg += "(" + node.getNick() + versionString + hostString + ")";
                }
            } else if (request != null) {
                String versionString = "";
                // A serviceURL header marks the request as coming from another server, and that
                // URL is logged in place of the remote address.
                String serviceURL = request.getHeader("serviceURL");
                if (RequestUtils.isAndroidApp(request)) {
                    logMsg += "Android";
                    if (RequestUtils.getAppVersion(request) != null) {
                        versionString = RequestUtils.getAppVersion(request) + "/";
                    }
                    String platform = RequestUtils.getAndroidPlatformString(request);
                    if (platform != null) {
                        versionString += platform + "/";
                    }
                } else if (RequestUtils.isMobileBrowser(request)) {
                    logMsg += "Mobile";
                } else if (request.getRequestURI() != null
                    && request.getRequestURI().startsWith("/webdav")) {
                    logMsg += "WebDAV";
                } else {
                    if (serviceURL != null) {
                        logMsg += "Federation";
                    } else {
                        logMsg += "Web";
                    }
                }
                if (serviceURL != null) {
                    logMsg += "(" + versionString + serviceURL + ")";
                } else {
                    logMsg += "(" + versionString + request.getRemoteAddr() + ")";
                }
            } else {
                // Thrown only to be caught below, so a login with neither a caller nor a request
                // ends with "unknown" and logs a warning with its trace.
                throw new StackDump("web or client access");
            }
        } catch (Exception e) {
            logMsg += "unknown " + e.getMessage();
            logWarning(e.toString(), e);
        }
        // Every successful login is also reported to the tracker.
        AmplitudeTracker.getInstance().track(a, "login");
        logInfo(logMsg);
    }

    private Account installWebAdminIfConfigured() {
        // Counted before any deletion, so an empty store always gets an admin account.
        boolean noAccountsYet = accountManager.countAccounts() == 0;
        // Create admin account
        String username = ConfigurationServerEntry.WEBINTERFACE_USERNAME
            .getValue(getController());
        String password = ConfigurationServerEntry.WEBINTERFACE_PASSWORD
            .getValue(getController());
        // An account is created when both username and password are configured, or when no
        // accounts exist; && binds tighter than ||.
        if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password)
            || noAccountsYet)
        {
            // The default pair replaces both values only when the username is blank; a configured
            // username keeps whatever password was configured.
            if (StringUtils.isBlank(username)) {
                username = DEFAULT_ADMIN_USERNAME;
                password = DEFAULT_ADMIN_PASSWORD;
            }
            return createAdminAccount(username, password);
        }
        return null;
    }

    /**
     * Always recreates the default admin, with the same deletions as createAdminAccount.
     */
    public Account installDefaultAdmin() {
        String username = DEFAULT_ADMIN_USERNAME;
        String password = DEFAULT_ADMIN_PASSWORD;
        return createAdminAccount(username, password);
    }

    /**
     * Deletes every account with the same username and every account holding both admin and system
     * settings permissions, then stores a new account with both permissions. The configured
     * credentials are removed afterwards, so this runs only once per configuration.
     */
    private Account createAdminAccount(String username, String password) {
        username = username.trim();
        logWarning("Installing admin account '" + username + "'. Resetting password.");
        // Delete accounts with same username or Admin/System setting permissions
        for (Account anyAccount : accountManager.findAll()) {
            // The username comparison is case-sensitive and uses the trimmed name.
            if (anyAccount.getUsername().equals(username)) {
                accountManager.delete(anyAccount);
            } else if (anyAccount.hasPermission(AdminPermission.INSTANCE)
                && anyAccount.hasPermission(SystemSettingsPermission.INSTANCE))
            {
                accountManager.delete(anyAccount);
            }
        }
        // Create new admin account
        Account admin = AccountFactory.createAccountWithLanguage(getController());

        admin.setUsername(username.trim());
        admin.setPasswordSalted(password);
        admin.setServer(this.serverInfo);
        admin.getOSSubscription().setStorageSizeUnlimited();
        // Activated immediately, so the admin passes the activation checks of both login paths.
        admin.setActivationDate(new Date());
        admin.setAutoRenew(ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS.getValueInt(getController()), null, true);
        // Give all perms
        admin.grant(AdminPermission.INSTANCE);
        admin.grant(SystemSettingsPermission.INSTANCE);
        // Stored before the configuration is changed; if the store fails, the credentials stay
        // configured.
        accountManager.store(admin);

        // One shot.
        ConfigurationServerEntry.WEBINTERFACE_USERNAME.removeValue(getController());
        ConfigurationServerEntry.WEBINTERFACE_PASSWORD.removeValue(getController());

        // Persists the removal of the credentials so a restart does not recreate the account.
        getController().saveConfig();
        return admin;
    }

    /**
     * Internal helper to decide whether the calling node is allowed to create
     * folders. The node must be logged in with the given account and run a
     * config deployed by this server that contains backup folders.
     * 
     * @param account
     * @param forNode
     * @return true if the calling node is allowed to create NEW folders.
     */
    private boolean canCreateFolders(Account account, Member forNode) {
        // The node must be logged in as this same account and must run a configuration served from
        // this server's client deployment URL that contains backup folders.
        if (forNode == null) {
            // No calling node
            return false;
        }
        Reject.ifNull(account, "Account");

        // Current login of node
        AccountInfo aInfo = forNode.getAccountInfo();
        if (aInfo == null) {
            logWarning("Not logged in at " + forNode.getNick()
                + ". Disallowing to create folders");
            return false;
        }
        // A node logged in as another account is refused.
        if (!aInfo.getOID().equals(account.getOID())) {
            logWarning("Login mismatch at " + forNode.getNick()
                + ". Disallowing to create folders for " + forNode.getAccountInfo() + ", " + account.getUsername() + ")");
            return false;
        }

        Identity identity = forNode.getIdentity();
        // No identity = no rights to create stuff
        if (identity == null || StringUtils.isBlank(identity.getConfigURL())) {
            return false;
        }

        String configURL = identity.getConfigURL();
        // Only allow creating folders if config url is from this server
        String deploymentBase = WebUrls.resolveUrl(getController(),
            "client_deployment");
        // The config URL must contain the deployment base. The base is removed and one leading
        // slash stripped, so base B and URL "B/sales" yield the config name "sales".
        if (StringUtils.isBlank(deploymentBase)
            || !configURL.contains(deploymentBase))
        {
            logWarning("Config of client not from this server: " + configURL);
            return false;
        }
        configURL = configURL.replace(deploymentBase, "");
        if (configURL.startsWith("/")) {
            configURL = configURL.substring(1); // remove leading slash
        }

        // Find config by URL
        Config config = configRepository.findByName(configURL);
        // An unknown config name refuses creation.
        if (config == null) {
            logWarning("Config of client not found on server: " + configURL);
            return false;
        }

        // Allowed only if the config contains backup folders
        return config.containsBackupFolders();
    }

    /**
     * Runs on an IO thread and does nothing if the account service is not registered.
     */
    private void refreshAccountAsync(final Account a) {
        Runnable r = () -> {
            AccountServiceImpl as = (AccountServiceImpl) RemoteServiceRegistry
                .getService(getController(), AccountService.class);
            if (as != null) {
                as.notifyActivation(a, true);
            }
        };
        getController().getIOProvider().startIO(r);
    }

    /**
     * Fired by nodeAccountStateChanged after its session and cache updates.
     */
    protected void fireNodeAccountStateChanged(Member node) {
        SecurityManagerEvent e = new SecurityManagerEvent(node);
        listeners.nodeAccountStateChanged(e);
    }

    @Override
    public void addListener(SecurityManagerListener listener) {
        ListenerSupportFactory.addListener(listeners, listener);
    }

    @Override
    public void removeListener(SecurityManagerListener listener) {
        ListenerSupportFactory.removeListener(listeners, listener);
    }

    /**
     * Checks every account hosted on this server in pages, then those without a server, all while
     * bound as the system account.
     */
    private class AccountCheckTask extends TimerTask {
        /**
         * Keeps overlapping runs from checking accounts at the same time; it is reset in the
         * finally block.
         */
        private java.util.concurrent.atomic.AtomicBoolean running =
                new AtomicBoolean(false);

        @Override
        public void run() {
            if (!active) {
                return;
            }
            if (!ConfigurationServerEntry.ACCOUNT_CHECKS_ENABLED
                    .getValueBoolean(getController())) {
                return;
            }
            if (running.get()) {
                return;
            }
            if (!active) {
                return;
            }
            // compareAndSet settles a race between two runs that both passed the get above.
            if (!running.compareAndSet(false, true)) {
                return;
            }
            long startTime = System.currentTimeMillis();
            // Pages hold 10 accounts at offsets page * 10, e.g. the third page starts at offset
            // 20.
            int page = 0;
            int pageSize = 10;
            int nEntries = 0;
            logInfo("Starting to check accounts");
            ProfilingEntry t = Profiling.start(getClass(), "checkAccounts");
            try {
                SessionAuth.bindAccount(systemAccount);
                AccountService accs = RemoteServiceRegistry.getService(
                    getController(), AccountService.class);
                while (true) {
                    Collection<Account> accounts = accountManager.findPage(
                        getController().getMySelf().getId(),
                        page * pageSize,
                        pageSize);
                    if (accounts.isEmpty()) {
                        break;
                    }

                    // Deactivation stops the loop between pages; the unassigned accounts are then
                    // not checked.
                    if (!active) {
                        return;
                    }
                    if (isFine()) {
                        logFine("Checking accounts hosted on this server ("
                            + accounts.size() + ")");
                    }
                    nEntries += accounts.size();
                    page++;
                    // Run
                    accs.checkAccounts(accounts);

                    try {
                        // Pauses 50 * 10 = 500 ms between pages; an interrupt ends the run early.
                        Thread.sleep(50L * pageSize);
                    } catch (InterruptedException e) {
                        // Exit
                        return;
                    }
                }
                // Also find accounts that do not have a server assigned
                Collection<Account> accounts = accountManager.findPage(null, 0, -1);
                // Accounts without a server are fetched with offset 0 and size -1 and checked in
                // one call; more than 99 are not listed in the warning.
                if (!accounts.isEmpty()) {
                    logWarning("Found " + accounts.size() + " accounts that are not assigned to any server: " + (accounts.size() < 100 ? accounts.toString() : "..."));
                    nEntries += accounts.size();
                    accs.checkAccounts(accounts);
                }

            } finally {
                // Runs on every exit, so the system account binding is cleared and the running
                // flag reset even after an early return or an exception.
                SessionAuth.clearSession();
                long checkTime = System.currentTimeMillis() - startTime;
                logInfo("Checked " + nEntries + " accounts. Took "
                    + (checkTime / 1000L) + " seconds");
                Profiling.end(t);
                running.set(false);
            }
        }
    }
}
