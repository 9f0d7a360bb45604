/*
 * Handles every login request to the web server, for both GET and POST. doGet tries a fixed
 * sequence of strategies, and the first that returns true owns the response: federated redirect,
 * admin "login as", token, Shibboleth, then username/password. If none succeeds, the login page is
 * rendered. Each successful strategy goes through loginAccount or straight to completeLogin.
 * completeLogin writes the authenticated attributes into the HTTP session and then either
 * redirects a browser or writes a JSON description of the session for app and JSON clients. Failed
 * strategies leave an HTTP status on the response, and showLoginPage later passes that status to
 * the template as statusCode.
 */
package de.prinonor.powerfolder.server.web.auth;

import com.gdssecurity.utils.AntiXSS;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.pro.loader.LicensePlugin;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountExpiredException;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.mount.LdapConfigManager;
import de.prinonor.powerfolder.server.federation.FederationDirectory;
import de.prinonor.powerfolder.server.identity.AccountEventLog;
import de.prinonor.powerfolder.server.identity.provider.AccountProvider;
import de.prinonor.powerfolder.server.identity.provider.AuthChecker;
import de.prinonor.powerfolder.server.identity.provider.FederationUtil;
import de.prinonor.powerfolder.server.util.AccountDetailsProvider;
import de.prinonor.powerfolder.server.util.EmailUtil;
import de.prinonor.powerfolder.server.util.JsonRequests;
import de.prinonor.powerfolder.server.web.setup.AbstractAdminServlet;
import de.prinonor.powerfolder.server.web.licenses.settings.text.ConfigMessageResolver;
import de.prinonor.powerfolder.server.web.mfa.TotpUtil;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Servlet to service logins.
 */
public class LoginServlet extends AbstractAdminServlet {

    /**
     * Cookie written by completeLogin for browser logins and read back by getLoginUsername, so the
     * form can prefill the user name and decide whether to ask for a TOTP code.
     */
    private static final String LAST_USERNAME_COOKIE = "lastUsername";

    /**
     * Name of the cookie that carries a keep-logged-in token; completeLogin writes it and
     * tryTokenLogin reads it as the last fallback source for a token.
     */
    static final String TOKEN_PARAM = "token";
    private static final String LOGIN_PAGE_TEMPLATE = "web-resources/templates/picasso/pages/extern/login.vm";
    /**
     * Request parameter naming the account an admin wants to act as; isIdpSelectionValid checks
     * the same literal name to keep a loginAs request away from the federated redirect.
     */
    private static final String LOGIN_AS_PARAM = "loginAs";

    public LoginServlet(Controller controller) {
        super(controller);
    }

    /** Map post requests to doGet(). */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        // POST and GET share one code path, so form posts and plain link or query-string logins
        // are processed identically.
        doGet(req, resp);
    }

    /** General single servlet " multiplex ". */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        // The order of the checks below matters. The federated redirect comes first so a user
        // homed on another server never authenticates here. Token login runs before the Shibboleth
        // and classic logins, and the login page is the fallback when every try* method returns
        // false.
        JsonRequests.prepareRequest(request);
        if (!checkBrowserSupported(request, response)) {
            return;
        }

        if (!checkAppVersion(request, response)) {
            return;
        }

        // Check federation
        if (isFederatedLoginEnabled() && tryFederatedLogin(request, response)) {
            return;
        }

        // Runs only for an admin who is already logged in; a non-admin or a missing loginAs
        // parameter simply falls through to the other login methods.
        if (tryLoginAs(request, response)) {
            return;
        }

        // App shibboleth requests with token: login already done
        if (isAppShibbolethRequest(request) && hasTokenParameter(request)) {
            // Second leg of the app Shibboleth flow: redirectWithToken sent the app back to this
            // same URI with a Token parameter, so only a plain-text confirmation is needed here.
            writeLoginSuccess(response);
            return;
        }

        if (tryTokenLogin(request, response)) {
            return;
        }

        // When Shibboleth is enabled and no Username parameter is present, this call always ends
        // the request: it either authenticates or renders the login page. The classic login below
        // is therefore reached only when the provider is disabled or a Username is posted.
        if (tryShibbolethLogin(request, response)) {
            return;
        }

        if (tryClassicLogin(request, response)) {
            return;
        }

        showLoginPage(request, response);
    }

    /**
     * Plain-text body meant for a browser window an app opened for Shibboleth; no session data is
     * written.
     */
    private void writeLoginSuccess(HttpServletResponse response) throws IOException {
        response.getWriter().println(
            "Login successful. You may close this browser window now.");
    }

    /**
     * Returns false only after sending 412 to an app client whose version is below the configured
     * minimum. Non-app requests, and servers with no minimum configured, always pass.
     */
    private boolean checkAppVersion(HttpServletRequest request,
                                    HttpServletResponse response) throws IOException {
        if (!JsonRequests.isAppRequest(request)) {
            return true;
        }

        // Check version of client
        if (!ConfigurationEntry.NET_VERSION_MINIMUM.hasNonBlankValue(getController())) {
            return true;
        }

        // When the App-Version header is absent, a fixed default version is compared instead. A
        // header that is present but blank skips the comparison entirely and the request is
        // accepted.
        String requiredVersion = ConfigurationEntry.NET_VERSION_MINIMUM.getValue(getController());
        // Default version if the "App-Version" header is missing
        String appVersion = "20.1.103";
        String headerValue = request.getHeader("App-Version");
        if (headerValue != null) {
            appVersion = headerValue;
        }

        if (StringUtils.isNotBlank(appVersion)) {
            // A true result from compareVersions for the required/app pair is treated as "app too
            // old"; the response is then an error and doGet stops.
            if (Util.compareVersions(requiredVersion, appVersion)) {
                response.sendError(412,
                    "Version of App too old. Minimum required version: "
                        + requiredVersion);
                if (isFine()) {
                    logFine(request.getRemoteAddr()
                        + ": Closing connection to Android App. Version too old. Required version: "
                        + requiredVersion + ", remote version: " + appVersion);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts account and finishes login.
     */
    private void completeLogin(HttpServletRequest request,
                               HttpServletResponse response, Account account,
                               boolean keepLoggedIn, String message)
        throws IOException {

        // Every caller passes an authenticated account; a null here throws instead of creating a
        // session.
        Reject.ifNull(account, "Illegal login, user not authenticated");

        // Creates the session if needed, so later attribute writes always have a target. When the
        // session has been taken over and the LDAP config lists more than one server, the thread
        // waits 5 seconds before continuing.
        HttpSession session = request.getSession(true);
        // Session takeover in a cluster: wait before continuing.
        if (session != null && JsonRequests.getTakeoverCount(session) > 0
            && /* clustered */LdapConfigManager.getInstance(getController())
                .getConfig().getServers().size() > 1)
        {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                // That's ok.
            }
        }

        // Got successful account. Login
        if (isFine()) {
            logFine("User login: " + account + " from "
                + request.getRemoteAddr() + " session id: " + session.getId()
                + " mobile? " + JsonRequests.isMobileRequest(request) + " "
                + (message != null ? message : ""));
        }

        // Set language if not set
        if (StringUtils.isBlank(account.getLanguage())) {
            // Only the first Accept-Language entry is used, cut at the first hyphen. For example
            // "de-DE,de;q=0.9" gives "de-DE" and then "de", which is stored on the account so
            // later logins skip this step.
            String acceptLanguageValue = request
                .getHeader("Accept-Language");
            if (acceptLanguageValue != null) {
                String language = acceptLanguageValue.split(",")[0];
                if (language != null && language.contains("-")) {
                    language = language.substring(0, language.indexOf("-"));
                }
                account.setLanguage(language);
                logInfo("Detected language (" + language
                    + ") from browser for user " + account.getUsername());
                getDAOProvider().getAccountDAO().store(account);
            }
        }

        // Trigger calculation of folder statistic
        for (FolderInfo fi : account.getFolders()) {
            // Folders whose statistic still shows zero files get a calculation scheduled, so the
            // UI has counts after login; folders not loaded on this node return null and are
            // skipped.
            Folder folder = fi.getFolder(getController());
            if (folder != null) {
                if (folder.getStatistic().getTotalFilesCount() == 0) {
                    folder.getStatistic().scheduleCalculate();
                }
            }
        }

        // A fresh CSRF token per login; it is stored in the session here and also returned to JSON
        // clients under account.CSRFToken, so both sides hold the same value.
        String csrfToken = IdGenerator.makeId();

        session.setAttribute("AuthFilter.CSRFToken", csrfToken);
        session.setAttribute("AuthFilter.authenticated",
            Boolean.TRUE);
        session.setAttribute("AuthFilter.user",
            account.createInfo());
        try {

            // Any previous binding is cleared before binding this account, so the skin lookup and
            // token requests below run as this account; the finally block clears it again on every
            // exit path.
            SessionAuth.clearSession();
            SessionAuth.bindSession(account,
                JsonRequests.isMobileRequest(request), request);

            // Update skin
            String skinName = skinManager
                .getSkinName(account);
            // An account without its own skin gets the default skin written, which overrides any
            // custom skin left in the browser from an earlier user.
            if (StringUtils.isNotBlank(skinName)) {
                skinManager.setSkin(response, skinName);
            } else {
                // this is reset skin if there was a custom skin set before.
                skinManager.setSkin(response, skinManager.getDefaultSkinName());
            }

            String requestURI = request.getRequestURI();
            // Shibboleth client logins are answered with JSON even though they come from a
            // browser-like flow; this flag also adds the shibboleth section and the nodeID
            // fallback below.
            boolean isShibboleth = requestURI
                .contains("/login/shibboleth/client");

            if (!JsonRequests.isJsonRequest(request)
                && !isShibboleth)
            {
                // Redirect for browser user agents
                String lastUsername = account.getUsername();
                // For LDAP accounts with a non-email username, the first email is remembered when
                // the server treats usernames as emails. This matches what the user typed in the
                // email-style login field.
                if (!EmailUtil.isEmail(lastUsername)) {
                    // Not an email, check if we have username=email setting
                    boolean usernameEmail = ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                        .getValueBoolean(getController());
                    // LDAP accounts: remember the email instead of the username
                    if (usernameEmail && account.getEmails().size() > 0
                        && account.authByLDAP()) {
                        lastUsername = account.getEmails().get(0);
                    }
                }

                // Remember last username
                Cookie cookie = new Cookie(LAST_USERNAME_COOKIE, lastUsername);
                if (ConfigurationServerEntry.WEB_COOKIE_DOMAIN
                    .hasNonBlankValue(getController()))
                {
                    cookie.setDomain(ConfigurationServerEntry.WEB_COOKIE_DOMAIN
                        .getValue(getController()).trim());
                }
                cookie.setPath("/");
                // 864000 seconds is 10 days.
                cookie.setMaxAge(864000); // 10 days
                response.addCookie(cookie);
                // Check for redirect
                String uri = request.getParameter("originalURI");
                if (StringUtils.isBlank(uri)) {
                    // Alternative check for originalURI a attribute in session
                    uri = (String) session.getAttribute("originalURI");
                }

                // Remove original uri for next time
                session.removeAttribute("originalURI");
                if (StringUtils.isNotBlank(uri)) {
                    // Absolute targets are reduced to their path, which also drops any query. For
                    // example a full URL ending in "/files?x=1" becomes "/files", so the redirect
                    // stays on this server.
                    URI uriObj = URI.create(uri);
                    if (uriObj.isAbsolute()) {
                        uri = uriObj.getPath();
                    }
                }

                boolean tokenEnabled = ConfigurationServerEntry.SECURITY_TOKENS_ENABLED
                    .getValueBoolean(getController());
                // Keep-logged-in tokens are issued only when tokens are enabled server-wide and
                // the user asked for it; a blank token from the service silently skips this step.
                if (tokenEnabled && keepLoggedIn) {
                    SecurityService secService = getService(SecurityService.class);
                    String token = secService.requestToken();
                    if (StringUtils.isNotBlank(token)) {
                        // If the client sent an absolute originalURI, the token travels in the
                        // redirect URL as a Token parameter; otherwise it is stored in a cookie.
                        if (request.getParameter("originalURI") != null
                            && URI.create(request.getParameter("originalURI"))
                                .isAbsolute())
                        {
                            uri += uri.contains("?") ? "&" : "?";
                            uri += "Token=" + token;
                        } else {
                            // Remember last token
                            Cookie tokenCookie = new Cookie(TOKEN_PARAM, "");
                            tokenCookie.setHttpOnly(true);
                            String serverURL = getURL(null);
                            if (StringUtils.isNotBlank(serverURL)
                                && serverURL.toLowerCase().startsWith("https"))
                            {
                                // SECURE: If we are on HTTPS.
                                tokenCookie.setSecure(true);
                            }
                            if (ConfigurationServerEntry.WEB_COOKIE_DOMAIN
                                .hasNonBlankValue(getController()))
                            {
                                tokenCookie
                                    .setDomain(ConfigurationServerEntry.WEB_COOKIE_DOMAIN
                                        .getValue(getController()).trim());
                            }
                            tokenCookie.setPath("/");
                            // Token cookie lifetime in seconds comes from separate configuration
                            // entries for mobile requests and web browsers.
                            int valid;
                            if (JsonRequests.isMobileRequest(request)) {
                                valid = ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS
                                    .getValueInt(getController());
                            } else {
                                valid = ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS
                                    .getValueInt(getController());
                            }
                            tokenCookie.setMaxAge(valid);
                            tokenCookie.setValue(token);
                            response.addCookie(tokenCookie);
                            logFine("Keep logged in for " + account.getUsername());
                        }
                    }
                }

                // Reset redirect URI if it points to any log dashboard
                if (uri != null) {
                    // Any log dashboard target is dropped, so the user falls through to the
                    // default landing page instead.
                    if (uri.contains("logdashboard")
                        || uri.contains("admin/log"))
                    {
                        uri = null;
                    }
                }

                String indexUrl = ConfigurationServerEntry.WEB_INDEX_URI
                    .getValue(getController());
                // True when the account belongs to a different cluster server than this one; the
                // user is then sent to that server's web URL instead of being served here.
                boolean localLogin = account.getServer() != null
                    && !getService(ClusterService.class).getServerInfo()
                        .equals(account.getServer());

                if (localLogin) {
                    if (StringUtils.isNotBlank(account.getServer().getWebUrl()))
                    {
                        // A trailing slash is added and a leading slash is stripped from uri. With
                        // a web URL W and uri "/files", the result is W + "/files". A uri that
                        // already starts with W + "/" is used unchanged.
                        String serverURL = account.getServer().getWebUrl() + "/";
                        if (StringUtils.isNotBlank(uri)) {
                            // Check uri for absolute url
                            if (uri.startsWith("/")) {
                                uri = uri.substring(1);
                            }
                            if (uri.startsWith(serverURL)) {
                                // Absolute, on the server of the account
                                indexUrl = uri;
                            } else {
                                indexUrl = serverURL + uri;
                            }
                        } else {
                            // Without a target, admins, organization creators and organization
                            // admins land on the other server's admin dashboard; everyone else
                            // gets the configured index URI appended to that server's URL.
                            if (account.hasPermission(AdminPermission.INSTANCE)
                                || account.hasPermission(
                                    OrganizationCreatePermission.INSTANCE)
                                || account.isAdminOfAnyOrganization())
                            {
                                // Except admin users to go directly to the
                                // admin
                                // console
                                indexUrl = serverURL + "admin/dashboard";

                            } else {
                                indexUrl = serverURL + indexUrl;
                            }
                        }
                        logFine("Redirecting web login for " + account
                            + " to server " + account.getServer().getName()
                            + ": " + indexUrl);
                        response.sendRedirect(indexUrl);
                        return;
                    } else {
                        logSevere("Unable to redirect user ("
                            + account.getUsername() + ") to correct server: "
                            + account.getServer());
                    }
                }

                if (StringUtils.isNotBlank(uri)) {
                    logFine("Redirecting to original requestURI: " + uri);
                }

                // A specific target is used only when it is non-empty, not "/", and storage usage
                // is below 90 percent. Otherwise the else branch picks, in order: myaccount with a
                // storage warning, the admin dashboard for admin-type accounts, or the folder
                // table.
                if (StringUtils.isNotEmpty(uri) && !"/".equals(uri)
                    && !isStorageQuotaExceeded(account))
                {

                    // Relative Shibboleth targets without a leading slash and any target
                    // containing "oauth" are resolved against this server's URL without encoding.
                    if ((request.getRequestURI()
                        .contains("/login/shibboleth")
                        && !uri.startsWith("/")) || uri.contains("oauth"))
                    {
                        // Shibboleth / oauth login: redirect within this server
                        response.sendRedirect(getURL(uri));
                    } else if (URI.create(uri).isAbsolute()
                        && uri.startsWith("http"))
                    {

                        // Absolute URIs are only redirected to the web client port
                        if (ConfigurationEntry.WDNAS_CLIENT
                            .getValueBoolean(getController())
                            && ConfigurationEntry.WEB_CLIENT_PORT
                                .getValueInt(getController()) != 0
                            && uri.contains(ConfigurationEntry.WEB_CLIENT_PORT
                                .getValue(getController())))
                        {
                            // Absolute http targets are followed as-is only in WDNAS client mode
                            // with a non-zero web client port whose digits appear in the target.
                            // All other absolute targets are URL-encoded and resolved against this
                            // server.
                            response.sendRedirect(uri);
                        } else {
                            // Block all absolute URIs that point out of context.
                            response.sendRedirect(getURL(VelocityTools.URLEncode(uri)));
                        }
                    } else {
                        response.sendRedirect(getURL(VelocityTools.URLEncode(uri)));
                    }
                } else {
                    // No specific URI given to redirect to
                    // check Storage
                    if (isStorageQuotaExceeded(account)) {
                        // Redirect to my account to warn about quota
                        response.sendRedirect(getURL("myaccount?storageWarning=true"));
                    } else if (account.hasPermission(AdminPermission.INSTANCE)
                        || account
                            .hasPermission(OrganizationCreatePermission.INSTANCE)
                        || account.isAdminOfAnyOrganization()) {
                        // Except admin users to go directly to the
                        // admin console
                        response.sendRedirect(getURL("admin/dashboard"));
                    } else {
                        // Redirect to folder table
                        response.sendRedirect(getURL("folderstable"));
                    }
                }
            } else {
                // JSON for other clients
                JsonRequests.setJsonContentType(response);
                try {
                    // JSON clients get the session id, the account's server URL when it has one, a
                    // version string, an account object and, for Shibboleth clients, a shibboleth
                    // object.
                    JSONWriter json = new JSONWriter(response.getWriter());
                    json.object();
                    json.key("jsessionid").value(session.getId());

                    // rebound session
                    if (account.getServer() != null && StringUtils
                        .isNotBlank(account.getServer().getWebUrl()))
                    {
                        // If server is available, transmit server address
                        String serverURL = account.getServer().getWebUrl();
                        json.key("serverURL").value(serverURL);
                    }

                    // The version sent to clients is a fixed literal, separate from the one shown
                    // on the login page.
                    json.key("version").value("22.1.102");

                    json.key("account");
                    json.object();
                    json.key("ID").value(account.getOID());
                    json.key("username").value(account.getUsername());
                    json.key("displayName").value(account.getDisplayName());
                    AccountDetails details = AccountDetailsProvider
                        .getDetails(getController(), account);
                    // Tells the client whether the user must still accept the terms of service
                    // before continuing.
                    json.key("agreeToS").value(details.needsToAgreeToS());
                    json.key("CSRFToken").value(csrfToken);

                    boolean tokenEnabled = ConfigurationServerEntry.SECURITY_TOKENS_ENABLED
                        .getValueBoolean(getController());
                    if (tokenEnabled) {
                        try {
                            String token;
                            // With keep-logged-in a new token is requested. Otherwise the token
                            // that tryTokenLogin stored as the "Token" request attribute is echoed
                            // back. If both are blank, a new token is requested so a JSON login
                            // always tries to return one.
                            if (keepLoggedIn) {
                                SecurityService secService = getService(
                                    SecurityService.class);
                                token = secService.requestToken();
                            } else {
                                token = (String) request.getAttribute("Token");
                            }
                            if (StringUtils.isBlank(token)) {
                                // Always generate a token
                                SecurityService secService = getService(
                                    SecurityService.class);
                                token = secService.requestToken();
                            }
                            if (StringUtils.isNotBlank(token)) {
                                json.key("token");
                                json.value(token);
                            }
                        } catch (Exception e) {
                            // A token failure is only logged; the JSON response still completes
                            // without the token key.
                            logWarning("Exception while generating token login for "
                                + account.getUsername() + ". " + e);
                        }
                    }
                    json.endObject();

                    if (isShibboleth) {
                        AccountProvider idp = new AccountProvider(
                            getController());
                        // The shibboleth object repeats the identity provider attributes for the
                        // client. Accounts whose stored password carries the "SHIBBOLETH-TOKEN:"
                        // prefix also get their username and the text after that prefix as token.
                        json.key("shibboleth").object();
                        json.key("sessionID")
                            .value(idp.getSessionId(request));
                        json.key("persistentID").value(idp.getPersistentId(request));
                        json.key("eppn").value(idp.getEppn(request));
                        json.key("email").value(idp.getEmail(request));

                        // Shibboleth token accounts: send username and token
                        if (account.getPassword() != null && account.getPassword().startsWith("SHIBBOLETH-TOKEN:")) {
                            // set username
                            json.key("username").value(account.getUsername());

                            // set token
                            String token = account.getPassword()
                                .replace("SHIBBOLETH-TOKEN:", "");
                            json.key("token").value(token);
                        }

                        json.endObject();
                    }
                    json.endObject();

                    // Set last connect time of device
                    String nodeID = request.getParameter("nodeID");
                    // Shibboleth clients may send their node id as the last URI path segment
                    // instead of a parameter; that segment is URL-decoded before use.
                    if (StringUtils.isBlank(nodeID) && isShibboleth) {
                        // Fallback: from last path parameter
                        int idx = requestURI.lastIndexOf('/');
                        if (idx > 0 && idx < requestURI.length()) {
                            String lastParam = requestURI.substring(idx + 1);
                            nodeID = VelocityTools.URLDecode(lastParam);
                        }
                    }
                    // A blank nodeID leaves all device records untouched.
                    updateDeviceLastConnect(account, nodeID);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        } finally {
            // Runs on success, early return and exception alike, so no account binding outlives
            // this request.
            SessionAuth.clearSession();
        }
    }
    
    /**
     * Usage of 90 percent or more counts as exceeded. Missing account details yield 0 used out of
     * Long.MAX_VALUE, which is never exceeded.
     */
    private boolean isStorageQuotaExceeded(Account account) {
        AccountDetails aDetail = AccountDetailsProvider
            .getDetails(getController(), account);
        long folderSize = aDetail == null ? 0 : aDetail.getSpaceUsed();
        long storageSize = aDetail == null ? Long.MAX_VALUE : aDetail.getAccount().getOSSubscription().getStorageSize();
        // For example 9,000 used of 10,000 gives 90.0 and returns true, while 8,999 gives 89.99
        // and returns false. With a storage size of 0, any positive usage becomes Infinity under
        // double division and counts as exceeded.
        double quotaPercentage = (double) folderSize / storageSize * 100;
        return quotaPercentage >= 90;
    }

    /**
     * Redirects users who belong to another federated server before any local credential check.
     * Shibboleth client requests are excluded, as are requests that fail the identity provider
     * selection check.
     */
    private boolean tryFederatedLogin(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        if (request.getRequestURI().contains("/login/shibboleth/client")) {
            return false;
        }
        // The username may come from the lastUsername cookie when no parameter was sent, so a
        // returning browser can be redirected on its first visit.
        String username = getLoginUsername(request);
        if (!isIdpSelectionValid(request)) {
            return false;
        }
        return redirectFederatedUser(username, response);
    }

    /**
     * Returns true only after a redirect was sent. A blank name or a server that is not a
     * federated service leaves the response untouched.
     */
    private boolean redirectFederatedUser(String username,
        HttpServletResponse response) throws IOException
    {
        if (StringUtils.isBlank(username)) {
            return false;
        }
        // Lookup and redirect both use the lower-cased, trimmed name: " Alice@Example " becomes
        // "alice@example".
        String cleanedUsername = username.toLowerCase().trim();
        FederationDirectory federationDirectory = new FederationDirectory(getController());
        ServerInfo redirectServer = federationDirectory
            .findServer(cleanedUsername);

        if (redirectServer != null && redirectServer.isFederatedService()) {
            // Got a server for the username, redirect.
            String redictURL = redirectServer.getWebUrl() + "/login?Username="
                + cleanedUsername;
            response.sendRedirect(redictURL);
            logInfo(cleanedUsername + " redirected to " + redictURL);
            return true;
        }
        return false;
    }

    /**
     * Lets an admin with server folder access take over another, non-admin account; the admin's
     * own permissions are checked against the current session before the target is loaded.
     */
    private boolean tryLoginAs(HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        // Check login as
        String loginAsUsername = request.getParameter(LOGIN_AS_PARAM);
        if (loginAsUsername == null) {
            return false;
        }

        // Forbid if not admin with folder access
        if (!hasPermission(AdminPermission.INSTANCE)
            || !ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
                .getValueBoolean(getController()))
        {
            return false;
        }

        // Load user to login as
        Account loginAs = getDAOProvider().getAccountDAO().findByUsername(
            loginAsUsername);
        if (loginAs == null) {
            return false;
        }

        // The 403 is sent but false is returned, so doGet still continues through the remaining
        // login attempts.
        if (loginAs.hasPermission(AdminPermission.INSTANCE)) {
            // Unable to login as other admin
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                "Unable to login as different admin");
            return false;
        }

        // Logged against the target account, so its event history shows the takeover.
        AccountEventLog eventLog = AccountEventLog.getInstance(getController());
        eventLog.logEvent(loginAs, null, "LOGIN_AS");

        // Drops the admin account from the current binding while keeping the mobile flag and
        // request, before completeLogin rebinds the session to the target account.
        SessionAuth.bindSession(
            null, SessionAuth.isSessionFlagSet(),
            SessionAuth.getCurrentRequest());

        // Exchange with real user
        completeLogin(request, response, loginAs, false,
            "Login as user by admin " + loginAs.getUsername());
        return true;
    }

    /**
     * Returns false when a Username is posted, leaving the credentials to tryClassicLogin, and
     * when the Shibboleth provider is disabled.
     */
    private boolean tryShibbolethLogin(HttpServletRequest request,
                                       HttpServletResponse response) throws IOException {
        if (request.getParameterMap().containsKey("Username")) {
            return false;
        }
        AccountProvider accountProvider = new AccountProvider(getController());
        if (!accountProvider.isEnabled()) {
            return false;
        }
        // Only the Shibboleth URIs actually authenticate; any other URI shows the login page and
        // returns true, ending doGet.
        if (request.getRequestURI().contains("/login/shibboleth")) {
            try {
                Account account = accountProvider.authenticate(request);
                if (account != null) {
                    // On a license failure a 403 has already been sent; true is still returned, so
                    // no later attempt overwrites that response.
                    if (checkLicenseForLogin(request, response, account)) {
                        getController().getSecurityManager()
                            .processAfterShibbolethLogin(account);
                        // Apps first get a redirect that carries a new token and come back with
                        // Token set, which ends in writeLoginSuccess.
                        if (isAppShibbolethRequest(request)) {
                            if (hasTokenParameter(request)) {
                                // shibboleth successfully logged in to mobile
                                // apps
                                writeLoginSuccess(response);
                            } else {
                                // Redirect app with a new token
                                redirectWithToken(request, response, account);
                            }
                        } else {
                            completeLogin(request, response, account, false,
                                "by shibboleth");
                        }
                    }
                    return true;
                } else {
                    logWarning("Shibboleth login failed from "
                        + request.getRemoteAddr() + ". Full request dump: "
                        + JsonRequests.dumpRequest(request));
                    // Returning false lets doGet continue to the classic login and the login page,
                    // which then receives 401 as statusCode.
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return false;
                }
            } catch (de.prinonor.powerfolder.security.SecurityException e) {
                logWarning("Shibboleth login failed from "
                    + request.getRemoteAddr() + ". " + e);
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            }
        } else {
            // Request hit without authentication.
            showLoginPage(request, response);
            return true;
        }
    }

    /**
     * Detects the Android and iOS Shibboleth entry points by their URI paths.
     */
    private boolean isAppShibbolethRequest(HttpServletRequest request) {
        return request.getRequestURI().contains("/login/shibboleth/android")
            || request.getRequestURI().contains("/login/shibboleth/ios");
    }

    /**
     * Only the Token parameter counts here; headers and cookies are ignored.
     */
    private boolean hasTokenParameter(HttpServletRequest request) {
        return StringUtils.isNotBlank(request.getParameter("Token"));
    }

    /**
     * Requires tokens to be enabled and throws otherwise. The account is bound only around
     * requestToken, and the redirect goes back to this same request URI with the token appended as
     * Token.
     */
    private void redirectWithToken(HttpServletRequest request,
                                   HttpServletResponse response, Account account) throws IOException {
        Reject.ifFalse(ConfigurationServerEntry.SECURITY_TOKENS_ENABLED
                .getValueBoolean(getController()),
            "Tokens need to be enabled");

        try {
            SessionAuth.clearSession();
            SessionAuth.bindSession(account,
                JsonRequests.isMobileRequest(request), request);
            SecurityService secService = getService(SecurityService.class);
            String token = "Token=" + secService.requestToken();
            response.sendRedirect(getURL(request.getRequestURI() + "?" + token));
        } finally {
            SessionAuth.clearSession();
        }
    }

    /**
     * Accepts a token from, in order: the PasswordOBF parameter, the Token parameter, the Token
     * header, then the token cookie. The first non-blank value wins.
     */
    private boolean tryTokenLogin(HttpServletRequest request,
                                  HttpServletResponse response) throws IOException {
        // Check token parameter
        String tokenStr = request.getParameter("PasswordOBF");
        if (StringUtils.isBlank(tokenStr)) {
            tokenStr = request.getParameter("Token");
        }
        if (StringUtils.isBlank(tokenStr)) {
            tokenStr = request.getHeader("Token");
        }
        
        if (StringUtils.isBlank(tokenStr)) {
            tokenStr = JsonRequests.getCookieValue(request, TOKEN_PARAM);
        }
        if (!StringUtils.isBlank(tokenStr)) {
            Account account;
			try {
				account = getController().getSecurityManager().authenticate(tokenStr);

	            if (account == null) {
	                // An unknown or rejected token sets 401 and returns false, so doGet still
	                // tries the remaining login methods.
	                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	                return false;
	            }
	            // Recycled tokens won't end up in log.
	            request.setAttribute("Token", tokenStr);
			} catch (de.prinonor.powerfolder.security.SecurityException e) {
	             response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	             return false;
			}

            String username = account.getUsername();

            // Token logins for users homed on a federated server are redirected there instead of
            // being completed here.
            if (isFederatedLoginEnabled()
                && redirectFederatedUser(username, response))
            {
                return true;
            }

            try {
                // Tokens never set keep-logged-in; the JSON branch of completeLogin reuses the
                // "Token" request attribute instead.
                return loginAccount(request, response, account, false);
            } catch (IOException e) {
                logWarning("Token login failed for account "
                    + account.getUsername(), e);
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            }
        }
        return false;
    }

    /**
     * Username/password login; returns false, usually with a status set, whenever the login page
     * should be shown again.
     */
    private boolean tryClassicLogin(HttpServletRequest request,
                                    HttpServletResponse response) {
        String usernameObf = request.getParameter("Username");
        if (StringUtils.isBlank(usernameObf)) {
            return false;
        }
        // Classic Login with user credentials

        // Clean username data and support completion
        String username = usernameObf.trim();

        char[] password = getPasswordChars(request);

        // 401 is set only when a Password parameter was actually sent, so a first visit with just
        // a Username shows the form without an error status.
        if (password == null || password.length == 0) {
            if (request.getParameter("Password") != null) {
                // User not first time here
                logFine("Login failed. No password entered.");
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return false;
        }

        // Check captcha
        boolean coAuth = JsonRequests.isAppRequest(request);
        // App requests skip the reCAPTCHA check; a failed or missing reCAPTCHA response returns
        // 412.
        if (isRecaptchaEnabled() && !coAuth) {
            final String gRecaptchaResponse = request
                .getParameter("g-recaptcha-response");
            boolean valid = RecaptchaVerifier.verify(gRecaptchaResponse,
                getServerRegisterRecaptchaSecretKeyValue());
            if (!valid) {
                response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                return false;
            }
        }
        /*  end captcha check */

        Account account;
		try {
			 // The password array is wiped after a successful authenticate call, so it is not kept
			 // in memory once it has been checked.
			 account = getController().getSecurityManager().authenticate(username,
			    password);
	
	        LoginUtil.clear(password);
	      if (account == null) {
	            return false;
	        }
		} catch(AccountExpiredException e) {
             // Expired accounts get 402 and other security failures get 401, so the login page can
             // tell the two apart through statusCode.
             response.setStatus(402);
             return false;
		} 		
		catch(de.prinonor.powerfolder.security.SecurityException e) {
             response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
             return false;
		} 		

        // KeepLoggedIn parses as true only for the text "true", ignoring case; anything else or a
        // missing parameter means false.
        boolean forever = Boolean.parseBoolean(request.getParameter("KeepLoggedIn"));
        try {
            // Accounts with a stored TOTP secret must send a matching Totp code unless the request
            // comes from an app. A missing code returns false with no status, so the form is shown
            // again asking for it; a wrong code returns 400.
            if (!StringUtils.isEmpty(account.getTwoFactorAuthenticationToken()) && !coAuth) {
                String mfaToken = request.getParameter("Totp");
                if(StringUtils.isBlank(mfaToken)) {
                    return false;
                }else if(!Objects.equals(mfaToken, TotpUtil.generateCode(account.getTwoFactorAuthenticationToken()))) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return false;
                }
            }
            return loginAccount(request, response, account, forever);
        } catch (IOException e) {
            logWarning("Classic login failed for account "
                + account.getUsername(), e);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }

    }

    /**
     * Builds the Velocity context for the login form from configuration, skin and request data and
     * writes the page. Template and other errors are only logged, so the response may end up
     * partial.
     */
    private void showLoginPage(HttpServletRequest request, HttpServletResponse response) {
        VelocityContext context = new VelocityContext();

        final String skin = skinManager
            .getCurrentSkin(request, getAccount());
        // Carries any status set by an earlier failed attempt in doGet, such as 401, 402 or 412,
        // into the template.
        context.put("statusCode", response.getStatus());
        context.put("Email",
            VelocityTools.escapeXSite(request.getParameter("Email")));
        context.put("idpSelect",
            VelocityTools.escapeXSite(request.getParameter("idpSelect")));
        context.put("PowerFolderVersion", "22.1.102.57");
        context.put("skinTitle",
            skinManager.getSkinTitle(skin));
        context.put("currentSkin", skin);
        context.put("isRecaptchaEnabled", isRecaptchaEnabled());
        context.put("recaptchaSiteKey", getRegisterRecaptchaSiteKeyValue());
                 
        context.put("registerEnabled", ConfigurationEntry.SERVER_REGISTER_ENABLED.getValueBoolean(getController()));
        if (ConfigurationServerEntry.LOGIN_MESSAGE.getValue(getController()) != null) {
            context.put("messageLogin",
                new ConfigMessageResolver(getController()).resolve(ConfigurationServerEntry.LOGIN_MESSAGE.getConfigKey()));
        }
        boolean shibbolethEnabled = new AccountProvider(getController()).isEnabled();
        context.put("isShibbolethEnabled", shibbolethEnabled);
        context.put("isMultiPageLogin",
            isFederatedLoginEnabled() || isMfaEnabled());
        if (request.getAttribute("discovered") != null) {
            context.put("discovered", true);
        }

        // Show password recover when auth by DB/FED/shib
        boolean recoverEnabled = AuthChecker.isEnabled(getController(),
            AuthChecker.AuthType.DATABASE)
            || !FederationUtil.isEnabled(getController())
                && !shibbolethEnabled
            || ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED.getValueBoolean(
                getController());

        // By operator precedence, the recover link is offered when database auth is enabled, or
        // when neither federation nor Shibboleth is enabled, or when inviting new users is
        // enabled. An explicitly configured recover setting overrides this result either way.
        if (ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED.hasValue(getController())) {
            recoverEnabled = ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED
                .getValueBoolean(getController());
        }

        context.put("recoverPasswordEnabled", recoverEnabled);
        context.put("showPoweredBy", ConfigurationServerEntry.WEB_SHOW_POWERED_BY.getValueBoolean(getController()));
        context.put("downloadAppEnabled", ConfigurationServerEntry.WEB_DOWNLOAD_APP_ENABLED.getValueBoolean(getController()));
        context.put("provider_url_wiki", ConfigurationEntry.PROVIDER_WIKI_URL.getValue(getController()));
        context.put("tosEnabled", ConfigurationServerEntry.SERVER_TOS_VERSION.hasNonBlankValue(getController()));
        context.put("provider_url_accessibility", ConfigurationEntry.PROVIDER_ACCESSIBILITY_URL.getValue(getController()));
        context.put("provider_accessibility_report_problem_url",
                ConfigurationEntry.PROVIDER_ACCESSIBILITY_REPORT_PROBLEM_URL.getValue(getController()));
        context.put("provider_url_cookies_policy", ConfigurationEntry.PROVIDER_COOKIES_POLICY_URL.getValue(getController()));
        // Only the text "true", ignoring case, hides the login form; any other value leaves it
        // visible.
        context.put("hideLogin", request.getParameter("hideLogin") != null && Boolean.parseBoolean(request.getParameter("hideLogin")));
                        
        skinManager.fillContext(context, skin);
        
        // I18N: Language depending, cookie Language
        Translator t = Translator
            .findOrCreate(request, getDAOProvider().getSettingsDAO().getDefaultLanguage(), getAccount());
        context.put("usernameText", getUsernameLabel(t));
        context.put("t", t);
        context.put("language", t.getLocale().getLanguage());

        // URL of the mobile site
        String mobileURL = getURL("/m");
        context.put("mobileURL", mobileURL);
        context.put("mobileName",
            mobileURL.replace("http://", "").replace("https://", ""));

        // Popup to display once
        context.put("popupHTML", "popup_welcome.html");
        context.put("webImprintURL", ConfigurationServerEntry.WEB_IMPRINT_URL.getValue(getController()));
        context.put("webPrivacyPolicyURL", ConfigurationServerEntry.WEB_PRIVACY_POLICY_URL.getValue(getController()));
        // Fill form with bad login hints
        if (request.getHeader("Referer") != null) {
            // Coming from a page that is not the login page suppresses the error display and
            // passes logInfo through to the template.
            if (!request.getHeader("Referer").contains("login")) {
                context.put("ShowError", false);

                context.put("logInfo", request.getParameter("logInfo"));
            }
        }

        if (request.getParameter("startClient") != null) {
            context.put("startClientChecked", "checked='checked'");
        }

        // Show Totp?
        String username = getLoginUsername(request);
        // Decides whether the form shows the TOTP field for the remembered or posted user name.
        if (StringUtils.isNotBlank(username)) {
            context.put("showTotp", usernameRequiresTotp(username));
        }

        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");

        try {
            context.put("vt", VelocityTools.getInstance());
            context.put("Username", VelocityTools.escapeXSite(username));

            HttpSession session = request.getSession(false);
            String originalURI = request.getParameter("originalURI");
            if (StringUtils.isBlank(originalURI) && session != null) {
                originalURI = (String) session.getAttribute("originalURI");
            }
            if (StringUtils.isNotBlank(originalURI)) {
                // After escaping, slashes and percent signs are turned back so the redirect path
                // still works when posted again; script tags are then removed.
                originalURI = VelocityTools.escapeXSite(originalURI)
                    .replace("&#47;", "/").replace("&#37;", "%");
            }

            if (StringUtils.isNotBlank(originalURI)) {
                // Check for script tags
                originalURI = AntiXSS.removeScriptTags(originalURI);
                context.put("originalURI", originalURI);
            }
            LoginTemplateSupport.addDefaults(getController(), context);
            Velocity.mergeTemplate(LOGIN_PAGE_TEMPLATE, "UTF-8", context,
                response.getWriter());
            // The writer is closed after merging, so nothing else can be written to this response.
            response.getWriter().close();
        } catch (RuntimeException e) {
            logWarning(e.toString(), e);

        } catch (Exception e) {
            logWarning(e.toString());
        }
    }

    /**
     * Falls back to the lastUsername cookie when the Username parameter is blank; the result may
     * still be null.
     */
    private String getLoginUsername(HttpServletRequest request) {
        String username = request.getParameter("Username");
        if (StringUtils.isBlank(username)) {
            username = JsonRequests.getCookieValue(request, LAST_USERNAME_COOKIE);
        }
        return username;
    }

    /**
     * Looks up the account by login name first, then through the federation directory. Returns
     * true only when the account found has a TOTP secret.
     */
    private boolean usernameRequiresTotp(String username) {
        if (StringUtils.isBlank(username)) {
            return false;
        }
        Account account = getDAOProvider().getAccountDAO().findByLogin(username);
        if (account == null) {
            // Check federation mail
            FederationDirectory federationDirectory = new FederationDirectory(getController());
            String federationUsername = federationDirectory.findUsername(username);
            if (StringUtils.isNotBlank(federationUsername)) {
                account = getDAOProvider().getAccountDAO()
                    .findByFederatedName(federationUsername);
            }
        }
        return account != null && account.hasTwoFactorAuthenticationToken();
    }

    /**
     * Chooses the username field label from the login mode. If no known mode matches, the raw
     * SERVER_USERNAME_IS_EMAIL configuration value is used as the label.
     */
    private String getUsernameLabel(Translator t) {
        String usernameLabel;
        if (LoginUtil.isUsernameEmailOnly(getController())) {
            usernameLabel = t.get("general.email");
        } else if (LoginUtil.isUsernameAny(getController())) {
            usernameLabel = t.get("general.username") + "/"
                + t.get("general.email");
        } else if (LoginUtil.isBoolConfValue(getController())) {

            usernameLabel = t.get("general.username");
        } else {
            usernameLabel = ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                .getValue(getController());
        }
        return usernameLabel;

    }

    /**
     * Returns false after redirecting unsupported browsers to a static notice page.
     */
    private boolean checkBrowserSupported(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        if (JsonRequests.isUnsupportedBrowser(request)) {
            // Not supported, redirect
            if (log().isLoggable(Level.FINE)) {
                log().fine("Browser not supported from "
                    + request.getRemoteAddr() + ". User-Agent: "
                    + JsonRequests.getUserAgent(request));
            }
            response.sendRedirect(getURL("html/unsupportedbrowser.html"));
            return false;
        }
        return true;
    }

    /**
     * May return null when neither Password nor PasswordOBF yields characters.
     */
    private char[] getPasswordChars(HttpServletRequest request) {
        char[] password = Util.toCharArray(request.getParameter("Password"));
        if (password == null || password.length == 0) {
            password = LoginUtil.deobfuscate(request.getParameter("PasswordOBF"));
        }
        return password;
    }

    /**
     * Returns true when the response has been handled: completed login or a license rejection
     * already sent. A null account gets 401 and a delay of about one second before false is
     * returned; an interrupt during that delay becomes an IOException.
     */
    private boolean loginAccount(HttpServletRequest request,
                                 HttpServletResponse response, Account account, boolean forever)
        throws IOException {
        // Login successful
        if (account != null) {

            // When web login is disabled, only JSON requests and admin accounts may proceed;
            // admins skip the license check in this branch.
            if (!ConfigurationEntry.WEB_LOGIN_ALLOWED
                .getValueBoolean(getController())
                && !JsonRequests.isJsonRequest(request))
            {
                // Disallow if not admin
                if (account.hasPermission(AdminPermission.INSTANCE)) {
                    completeLogin(request, response, account, forever, null);
                } else {
                    logWarning("Web login disabled. Disallowed login of '"
                        + account.getUsername() + "' from "
                        + request.getRemoteHost());
                    response
                        .setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return false;
                }
            } else if (checkLicenseForLogin(request, response, account)) {
                completeLogin(request, response, account, forever, null);
            }
            return true;
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            // Wait before returning
            try {
                Thread.sleep(987);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }

            return false;
        }
    }

    /**
     * With the Shibboleth provider enabled, federated redirects happen only when idpSelect is "db"
     * or "ldap". Without it, any request carrying a loginAs value is excluded.
     */
    private boolean isIdpSelectionValid(HttpServletRequest req) {
        AccountProvider accountProvider = new AccountProvider(getController());
        if (accountProvider.isEnabled()) {
            String idpSelect = req.getParameter("idpSelect");
            return StringUtils.isNotBlank(idpSelect) && (idpSelect.equals("db")
                || idpSelect.equals("ldap"));
        }
        if (StringUtils.isNotBlank(req.getParameter("loginAs"))) {
            return false;
        }
        return true;
    }

    /**
     * Both federation and federated login must be enabled.
     */
    private boolean isFederatedLoginEnabled() {
        return ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController()) && ConfigurationEntry.SERVER_FEDERATED_LOGIN.getValueBoolean(getController());
    }

    private boolean isMfaEnabled() {
        return ConfigurationServerEntry.MFA_ENABLED.getValueBoolean(getController());
    }

    /**
     * Admins always pass. Other users are rejected with 403 only when the node manager has not
     * started and the license plugin reports an invalid license.
     */
    private boolean checkLicenseForLogin(HttpServletRequest request,
                                         HttpServletResponse response, Account account) throws IOException {

        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            // Check license
            if (!getController().getNodeManager().isStarted()
                && !LicensePlugin.getPlugin(getController()).isLicenseValid())
            {
                logSevere(
                    "Server license invalid. User login disallowed for "
                    + account.getUsername());
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Server license invalid. Please contact your server administrator.");
                return false;
            }
        }
        return true;

    }

    /**
     * Every device of the account whose id equals nodeID gets the current time as last connect
     * time and is stored.
     */
    private void updateDeviceLastConnect(Account account, String nodeID) {
        if (StringUtils.isBlank(nodeID)) {
            return;
        }
        for (MemberInfo memberInfo : account.getDevices()) {
            if (memberInfo.getId().equals(nodeID)) {
                memberInfo.setLastConnectTime(new Date());
                getDAOProvider().getMemberDAO().store(memberInfo);
                logInfo("Login set last connect time of device: "
                    + memberInfo + ". User: " + account.getUsername());
            }
        }
    }

}
