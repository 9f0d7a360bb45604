/*
 * Handles every login request from browsers and client apps by trying a fixed chain of login
 * routes in doGet until one of them has fully answered the response. The chain runs request
 * throttling, the browser and Android version gates, the federated-server redirect, admin "login
 * as", Shibboleth token confirmation, token re-login, Shibboleth login and username/password
 * login, and falls back to rendering the login template. Successful routes reach completeLogin,
 * either directly or through loginAccount. completeLogin resets the session, stores the CSRF token
 * and user info, sets cookies, and then either redirects a browser or writes a JSON body for app
 * clients. The SessionAuth binding of the account is cleared in finally blocks, so it is held only
 * while the login request is being processed.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.server.web.auth.XssEscapeHandler;
import com.gdssecurity.utils.AntiXSS;
import com.stripe.model.Customer;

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
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountExpiredException;
import de.prinonor.powerfolder.security.AccountNotActiveException;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.server.billing.stripe.StripeInvoiceGateway;
import de.prinonor.powerfolder.server.billing.stripe.StripePortal;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.crm.CustomerGateway;
import de.prinonor.powerfolder.server.crm.InvoiceDAO;
import de.prinonor.powerfolder.server.directory.AuthenticationMethods;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.directory.ShibbolethAuthenticator;
import de.prinonor.powerfolder.server.federation.AccountDiscovery;
import de.prinonor.powerfolder.server.web.account.TwoFactorUtil;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.configuration.DeploymentMessages;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Date;
import java.util.List;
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
 * "Interface" login servlet. Used for these clients: Browser, Java, Android,
 * iPhone.
 */
public class LoginServlet extends BaseServlet {

    /**
     * Name of the cookie that carries a keep-logged-in token. completeLogin writes it for browser
     * and app logins, and tryTokenLogin reads it as its last token source.
     */
    public static final String tokenCookieName = "token";

    /**
     * Cookie holding the last username for 10 days. getRequestedUsername falls back to it, so the
     * login page can prefill the name and decide whether to show the TOTP field.
     */
    private static final String lastUsernameCookieName = "lastUsername";

    /**
     * Velocity template merged by showLoginPage into the response writer.
     */
    private static final String loginTemplate =
        "web-resources/templates/picasso/pages/extern/login.vm";

    /**
     * Parameter naming the target account of an admin "login as". Its mere presence also turns off
     * the federated redirect in isSupportedLoginRequest.
     */
    private static final String loginAsParam = "loginAs";

    /**
     * Stays null unless the Stripe portal was configured when this servlet was built;
     * checkDueInvoices treats null as "no invoices to check".
     */
    private InvoiceDAO billingService;

    /**
     * The billing gateway is decided once, here, so a later change of the Stripe configuration
     * does not affect this servlet instance.
     */
    public LoginServlet(Controller controller) {
        super(controller);
        if (StripePortal.isConfigured(controller)) {
            billingService = new StripeInvoiceGateway(controller);
        }
    }

    /**
     * POST takes the same route as GET; getParameter reads both form bodies and query strings, so
     * both kinds of login reach the same chain.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        doGet(req, resp);
    }

    /**
     * Each try* step returns true only after it has fully answered the response; false means "not
     * handled, continue". A false return may already have set a status such as 401, and
     * showLoginPage later passes that status to the template as statusCode.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {
        // Throttling runs before any authentication work, so rejected or repeated requests are
        // slowed before they reach the account store.
        RequestUtils.throttleRequest(req);
        if (!checkBrowserSupported(req, resp)) {
            return;
        }

        // Only Android apps can be stopped here; for them a 412 has already been sent when this
        // returns false.
        if (!checkAppVersion(req, resp)) {
            return;
        }

        // Federated redirect runs before any local credential check, so a user whose account lives
        // on a federated server is sent there without the password being tested here.
        if (isFederatedLoginEnabled()) {
            if (tryFederatedLogin(req, resp)) {
                return;
            }
        }

        // Must run before token and classic login because it relies on the caller already being an
        // authenticated admin in this session.
        if (tryLoginAs(req, resp)) {
            return;
        }

        // Second leg of redirectWithToken: the Shibboleth browser/android/ios endpoint is called
        // again with "?Token=...", and only a confirmation text is returned.
        if (isShibbolethRequest(req) && hasTokenParameter(req)) {
                sendLoginSuccess(resp);
                return;
        }

        // try re-login via token (Token, Cookie, Header)
        if (tryTokenLogin(req, resp)) {
            return;
        }

        // When Shibboleth is enabled and no Username parameter is sent, this step answers every
        // non-Shibboleth URI with the login page, so classic login is then only reached with a
        // Username parameter.
        if (tryShibbolethLogin(req, resp)) {
            return;
        }

        // Classic login of web page, app, third party client
        if (tryClassicLogin(req, resp)) {
            return;
        }

        // The last escape for the poor user: The login page.
        showLoginPage(req, resp);

    }

    /**
     * Writes a plain-text confirmation without setting a content type; used once a Shibboleth
     * client already holds its token.
     */
    private void sendLoginSuccess(HttpServletResponse response)
            throws IOException {
        PrintWriter writer = response.getWriter();
        writer.println("Login successful. You may close this browser window now.");
    }

    /**
     * Returns false only after sending 412. Non-Android requests, an unset minimum and a missing
     * version pass. When Util.compareVersions(minVersion, remoteVersion) is true the app is
     * treated as too old, e.g. minimum "5.0" against an older app gives the message "Minimum
     * required version: 5.0".
     */
    private boolean checkAppVersion(HttpServletRequest req,
                                    HttpServletResponse resp) throws IOException {
        if (!RequestUtils.isAndroidApp(req)) {
            // Only for Android
            return true;
        }
        if (!ConfigurationEntry.NET_VERSION_MINIMUM
                .hasNonBlankValue(getController()))
        {
            return true;
        }
        String minVersion = ConfigurationEntry.NET_VERSION_MINIMUM
                .getValue(getController());
        String remoteVersion = RequestUtils.getAppVersion(req);

        // A missing version header lets the app through; a blank but present value also passes
        // because of the isNotBlank test below.
        if (remoteVersion == null) {
            return true;
        }

        if (StringUtils.isNotBlank(remoteVersion)
                && Util.compareVersions(minVersion, remoteVersion))
        {
            resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
                    "Version of App too old. Minimum required version: "
                            + minVersion);
            // The isFine guard avoids building the log string when fine logging is off.
            if (isFine()) {
                logFine(req.getRemoteAddr()
                        + ": Closing connection to Android App. Version too old. Required version: "
                        + minVersion + ", remote version: " + remoteVersion);
            }
            return false;
        }
        return true;
    }

    /**
     * Shared end of every successful login. The caller must pass an authenticated, non-null
     * account (Reject.ifNull). The method resets the session, sets the CSRF and auth attributes,
     * binds the account for service calls, sets the skin and username cookies, and then either
     * redirects or writes JSON.
     */
    private void completeLogin(HttpServletRequest req,
                               HttpServletResponse resp,
                               Account account, boolean keepLoggedIn, String loginLog)
        throws IOException
    {
        Reject.ifNull(account, "Illegal login, user not authenticated");

        // Complete logins are always "fresh" logins. No matter if reloaded
        // page. Reset old CSRFToken , session and attributes
        HttpSession session = req.getSession(true);
        if (session != null) {
            int att = RequestUtils.removeAllSessionAttributes(session);
            // Counts attributes of a previous session; only a re-login in a cluster with more than
            // one server waits 5000 ms here. An interrupt just ends the wait early.
            if (att > 0) {
                if (ServerPlugin.findInstance(getController())
                        .getUserDirectory().getServers().size() > 1) {
                    try {
                        // Time to process any disconnection events of last
                        // session.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // session is non-null here because getSession(true) creates one when none exists.
        if (isFine()) {
            logFine("User login: " + account + " from "
                    + req.getRemoteAddr() + " session id: "
                    + session.getId() + " mobile? "
                    + RequestUtils.isMobileBrowser(req) + " "
                    + (loginLog != null ? loginLog : ""));
        }

        // Detect language from browser
        if (StringUtils.isBlank(account.getLanguage())) {
            // Accept-Language is reduced to its first entry and primary tag, e.g. "de-DE,de;q=0.9"
            // gives "de-DE" and then "de". An unsupported result becomes "en". The value is
            // stored, so this runs only while the account has no language yet.
            String _lang = req.getHeader("Accept-Language");
            if (_lang != null) {
                String lang = _lang.split(",")[0];
                if (lang != null && lang.contains("-")) {
                    lang = lang.substring(0, lang.indexOf("-"));
                }
                if (!Translator.isSupported(lang)) {
                    lang = "en";
                }
                account.setLanguage(lang);
                logInfo("Detected language (" + lang
                        + ") from browser for user " + account.getUsername());
                getDAOProvider().getAccountDAO().store(account);
            }
        }

        // recalc statistic
        for (FolderInfo foInfo : account.getFolders()) {
            // Folders that are not present on this server are skipped.
            Folder folder = foInfo.getFolder(getController());
            if (folder == null) {
                continue;
            }
            // A total of zero files counts as "not yet calculated", so only those folders get a
            // statistics calculation scheduled.
            if (folder.getStatistic().getTotalFilesCount() == 0) {
                folder.getStatistic().scheduleCalculate();
            }
        }


        // A new CSRF token is made on every login; the JSON branch also returns it to app clients
        // as "CSRFToken".
        String csrfToken = IdGenerator.makeId();

        // Set the Session data
        session.setAttribute("AuthFilter.CSRFToken",
                csrfToken);
        session.setAttribute("AuthFilter.authenticated",
                Boolean.TRUE);
        session.setAttribute("AuthFilter.user",
                account.createInfo());

        try {
            // The binding is cleared first and bound again, so the service calls below
            // (requestToken) act for this account. The finally block clears it again.
            SessionAuth.clearSession();
            SessionAuth.bindAccount(account, req);

            // A stored skin is used if the account has one; otherwise the default skin name is
            // written, so the cookie is always refreshed.
            String skin = skinManager.getSkinName(account);
            if (StringUtils.isNotBlank(skin)) {
                skinManager.setSkinCookie(resp, skin);
            } else {
                skinManager.setSkinCookie(resp, skinManager
                        .getDefaultSkinName());
            }

            String jUri = req.getRequestURI();
            // Shibboleth desktop clients get the JSON answer even when the request is not marked
            // as JSON.
            boolean isShibbolethClient = jUri.contains("/login/shibboleth/client");

            if (!RequestUtils.isJsonRequest(req) && !isShibbolethClient) {

                // LDAP accounts whose username is not an email, on servers where usernames must be
                // emails, remember their first email instead. For example, LDAP user "abc" with
                // one email stores that email in the cookie.
                String usernameToUse = account.getUsername();
                if (!MailSender.isValidEmail(usernameToUse)
                        && ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                        .getValueBoolean(getController())
                        && account.getEmails().size() > 0
                        && account.authByLDAP()) {
                    usernameToUse = account.getEmails().get(0);
                }
                // Save last username
                Cookie cookie = RequestUtils.createCookie(getController(),
                        lastUsernameCookieName, usernameToUse);
                cookie.setMaxAge(864000); // 10 days
                resp.addCookie(cookie);

                // Where to go after the login
                String originalRequestURI = req.getParameter("originalURI");

                if (StringUtils.isBlank(originalRequestURI)) {
                    originalRequestURI = (String) session
                        .getAttribute("originalURI");
                }

                session.removeAttribute("originalURI");

                if (StringUtils.isNotBlank(originalRequestURI)) {
                    // Absolute targets are reduced to their path, so a value like
                    // "<host>/files/a?x=1" becomes "/files/a" and the query is dropped. URI.create
                    // throws IllegalArgumentException for a malformed value, and that leaves
                    // completeLogin.
                    URI _uri = URI.create(originalRequestURI);
                    if (_uri.isAbsolute()) {
                        originalRequestURI = _uri.getPath();
                    }
                }

                // Keep the user logged in by issuing a token
                if (ConfigurationServerEntry.SECURITY_TOKENS_ENABLED
                        .getValueBoolean(getController()))
                {
                    // Keep-logged-in only issues a token when tokens are enabled. An absolute
                    // originalURI parameter gets the token appended as a query parameter; all
                    // other clients receive it as a cookie.
                    if (keepLoggedIn) {
                        String token = getService(SecurityService.class)
                                .requestToken();
                        if (StringUtils.isNotBlank(token)) {
                            if (req.getParameter("originalURI") != null
                                    && URI.create(req.getParameter("originalURI"))
                                            .isAbsolute()) {
                                // URL for normal clients bookmarked, token is
                                // passed in parameter
                                originalRequestURI += originalRequestURI
                                        .contains("?") ? "&" : "?";
                                originalRequestURI += "Token=" + token;
                            } else {
                                // Web browser and apps =>
                                // pass token through cookie
                                Cookie tokenCookie = RequestUtils
                                        .createCookie(getController(),
                                                tokenCookieName, token);
                                // Lifetime is read in seconds; Android apps use the apps setting
                                // and every other client uses the web setting.
                                int tokenValidityTime = 0;
                                if (RequestUtils.isAndroidApp(req)) {
                                    // Apps
                                    tokenValidityTime = ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS
                                            .getValueInt(getController());
                                } else {
                                    // Default
                                    tokenValidityTime = ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS
                                            .getValueInt(getController());
                                }
                                tokenCookie.setMaxAge(tokenValidityTime); // in
                                // seconds.
                                resp.addCookie(tokenCookie);
                                logFine("Keep logged in for "
                                        + account.getUsername());
                            }
                        }
                    }
                }

                // Log dashboard targets are dropped, so the login falls back to the default
                // landing page instead.
                if (originalRequestURI != null && (originalRequestURI
                    .contains("logdashboard") || originalRequestURI
                    .contains("admin/log"))) {
                    originalRequestURI = null;
                }

                // Only used when building a redirect to the account's home server.
                String indexUri = ConfigurationServerEntry.WEB_INDEX_URI
                    .getValue(getController());

                // Past-due invoices take priority over the cluster redirect and the normal target;
                // if the check redirected, nothing else is sent.
                if (checkDueInvoices(account, resp)) {
                    return;
                }


                // Check if the account lives on another server
                boolean needsRedirect = account.getServer() != null
                        && !Objects.equals(getService(ClusterService.class)
                                .getServerInfo().getWebUrl(),
                                account.getServer().getWebUrl());

                if (needsRedirect) {
                    if (StringUtils.isNotBlank(account.getServer().getWebUrl()))
                    {
                        // Builds "<webUrl>/" plus the target without its leading slash, e.g.
                        // "/folders" gives "<webUrl>/folders". Without a target, admins go to
                        // "admin/dashboard" and other users go to the configured index URI.
                        String url = account.getServer().getWebUrl()
                                + "/";
                        if (StringUtils.isNotBlank(originalRequestURI))
                        {
                            if (originalRequestURI.startsWith("/")) {
                                originalRequestURI = originalRequestURI
                                        .substring(1);
                            }
                            url += originalRequestURI;
                        } else {
                            if (account
                                    .hasPermission(AdminPermission.INSTANCE)
                                || account.hasPermission(
                                    OrganizationCreatePermission.INSTANCE)
                                || account.isAdminOfAnyOrganization())
                            {
                                url += "admin/dashboard";
                            } else {
                                url += indexUri;
                            }
                        }
                        logFine("Redirecting web login for " + account + " to server "
                                + account.getServer().getName() + ": " + url);
                        resp.sendRedirect(url);
                        return;
                    } else {
                        // With no usable web URL the user stays on this server and falls through
                        // to the local redirect below.
                        logSevere("Unable to redirect user ("
                                + account.getUsername()
                                + ") to correct server: "
                                + account.getServer());
                    }
                }

                if (StringUtils.isNotBlank(originalRequestURI)) {
                    logFine("Redirecting to original requestURI: "
                            + originalRequestURI);
                }

                String target;
                // An empty target or "/" leads to the default landing page below.
                if (StringUtils.isNotEmpty(originalRequestURI)
                        && !"/".equals(originalRequestURI)) {

                    // && binds tighter than ||, so this redirects when (the Shibboleth path and a
                    // target without a leading slash) or the target contains "oauth". getURL then
                    // turns the raw target into the redirect address.
                    if (req.getRequestURI().contains("/login/shibboleth")
                            && !originalRequestURI.startsWith("/") ||
                            originalRequestURI.contains("oauth") ) {
                        // Do redirect if shibboleth sent us here

                        resp.sendRedirect(getURL(originalRequestURI));
                        return;
                    }

                    URI uri = URI.create(originalRequestURI);
                    // An absolute http target that contains the configured web client port is
                    // redirected verbatim, but only when WDNAS_CLIENT is on and that port is
                    // non-zero.
                    if (uri.isAbsolute()
                            && originalRequestURI.startsWith("http")
                            && ConfigurationEntry.WDNAS_CLIENT
                            .getValueBoolean(getController()) && ConfigurationEntry.WEB_CLIENT_PORT
                            .getValueInt(getController()) != 0
                            && originalRequestURI
                            .contains(ConfigurationEntry.WEB_CLIENT_PORT
                                    .getValue(getController())))
                    {
                        // Special case: absolute URL pointing to the web
                        // client port
                        resp.sendRedirect(originalRequestURI);
                        return;
                    }
                    // Other targets are URL-encoded with VelocityTools and passed through getURL.
                    target = originalRequestURI;
                    target = VelocityTools.URLEncode(target);
                    resp.sendRedirect(getURL(target));
                } else {
                    // Tell user that the storage is nearly full
                    if (isStorageNearlyFull(account)) {
                        target = getURL("/myaccount?storageWarning=true");
                        resp.sendRedirect(target);
                    } else if (isMfaSetupRequired(account)) {
                        target = getURL("/myaccount?adminMFAWarning=true");
                        resp.sendRedirect(target);
                } else {
                    if ((account.hasPermission(AdminPermission.INSTANCE)
                            || account.hasPermission(OrganizationCreatePermission.INSTANCE)
                            || account.isAdminOfAnyOrganization())) {
                        target = getURL("admin/dashboard");
                        } else {
                            target = getURL("/folderstable");
                        }
                        resp.sendRedirect(target);
                    }
                }

            } else {
                // Normal credential login with isJson request. Apps.
                RequestUtils.setJsonResponseHeaders(resp);
                String jSessionId = session.getId();

                try {
                    JSONWriter jWriter = new JSONWriter(resp.getWriter());

                    jWriter.object();
                    jWriter.key("jsessionid").value(jSessionId);

                    // serverURL tells the client which server hosts the account; it is omitted
                    // when the account has no server or a blank URL.
                    if (account.getServer() != null
                            && StringUtils
                            .isNotBlank(account.getServer().getWebUrl()))
                    {
                        String url = account.getServer().getWebUrl();
                        jWriter.key("serverURL").value(url);
                    }

                    // A fixed version string, written as is.
                    jWriter.key("version").value("26.0.102");
                    jWriter.key("account").object();
                    jWriter.key("ID").value(account.getOID());
                    jWriter.key("username").value(account.getUsername());
                    jWriter.key("displayName").value(account.getDisplayName());
                    // agreeToS tells the client whether the account still has to accept the terms
                    // of service.
                    AccountDetails ad = AccountDetailsFactory.create(
                            getController(), account);
                    jWriter.key("agreeToS").value(ad.needsToAgreeToS());
                    jWriter.key("CSRFToken").value(csrfToken);



                    // TOKEN

                    if (ConfigurationServerEntry.SECURITY_TOKENS_ENABLED
                            .getValueBoolean(getController())) {

                        // Provide a token for this account.
                        try {
                            String token;
                            if (keepLoggedIn) {
                                token = getService(SecurityService.class).requestToken();
                            } else {
                                token = (String) req.getAttribute("Token");
                            }
                            if (StringUtils.isBlank(token)) {
                                token = getService(SecurityService.class)
                                    .requestToken();
                            }
                            if (StringUtils.isNotBlank(token)) {
                                jWriter.key("token").value(token);
                            }
                        } catch (Exception e) {
                            logWarning("Exception while generating token login for "
                                + account.getUsername() + ". " + e);
                            }
                        }

                    // Closes the "account" object, so "shibboleth" below is a sibling of "account"
                    // at the top level.
                    jWriter.endObject();



                    if (isShibbolethClient) {

                        ShibbolethAuthenticator sauth = new ShibbolethAuthenticator(
                                getController());
                        jWriter.key("shibboleth").object();
                        jWriter.key("sessionID").value(
                                sauth.getSessionId(req));
                        jWriter.key("persistentID").value(
                                sauth.getPersistentId(req));
                        jWriter.key("eppn").value(
                                sauth.getUsername(req));
                        jWriter.key("email").value(
                                sauth.getMail(req));

                        // A password of the form "SHIBBOLETH-TOKEN:xyz" yields the token "xyz" for
                        // the client.
                        if (account.getPassword() != null && account.getPassword().startsWith("SHIBBOLETH-TOKEN:")) {
                            jWriter.key("username").value(
                                    account.getUsername());
                            String token = account.getPassword().replace("SHIBBOLETH-TOKEN:", "");
                            jWriter.key("token").value(token);
                        }

                        jWriter.endObject();

                    }

                    jWriter.endObject();

                    // The device id comes from the nodeID parameter. For Shibboleth clients
                    // without it, the URL-decoded last path segment is used, e.g.
                    // ".../client/AB%2B1" gives "AB+1".
                    String nId = req.getParameter("nodeID");
                    if( StringUtils.isBlank(nId) && isShibbolethClient){
                        String url = jUri;
                        int last = url.lastIndexOf('/');
                        if(last > 0 && last < url.length()){
                            nId = VelocityTools.URLDecode(url.substring(last+1));
                        }
                    }
                    // A blank id leaves device records unchanged.
                    updateDeviceLastConnect(account, nId);

                } catch (JSONException e) {
                    // JSON errors surface to the caller as IOException.
                    throw new IOException(e);
                }
            }
        } finally {
            // Runs on every exit, including the early returns after redirects, so the account
            // binding never outlives this call.
            SessionAuth.clearSession();
        }

    }

    /**
     * Checks a account that is associated with the stripe customer if he has
     * due invoices. If they are due he is informed with redirect and the text
     * why he got a info over due invoices.
     *
     * @return true if a message was send to the customer.
     */
    private boolean checkDueInvoices(Account account, HttpServletResponse resp) {
        try {
            // Only restricted organization admins are checked: they hold the organization-create
            // permission, the restriction setting is on, and they are not server admins. All other
            // accounts return false at once.
            boolean isOrgaAdmin = account
                    .hasPermission(OrganizationCreatePermission.INSTANCE);
            boolean isOrgaAdminControlOn = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                    .getValueBoolean(getController());
            boolean isAdmin = account.hasPermission(AdminPermission.INSTANCE);
            boolean isOrgaAdminRestricted = isOrgaAdmin && isOrgaAdminControlOn
                    && !isAdmin;

            // no need to check user account.
            if (!isOrgaAdminRestricted) {
                return false;
            }

            if (!StripePortal.isConfigured(getController())) {
                return false;
            }

            // Each missing piece (portal, gateway, customer DAO, customer record) means there is
            // nothing to check, and login goes on normally.
            if (billingService == null) {
                return false;
            }

            CustomerGateway customerGateway = getDAOProvider()
                    .getCustomerGateway();

            if (customerGateway == null) {
                return false;
            }
            if (!customerGateway.hasCustomer(account)) {
                return false;
            }

            Customer customer = customerGateway.getCustomer(account);

            List pastDueInvoices;

            // A non-empty result counts as past-due invoices; the 0 argument is passed through
            // unchanged.
            pastDueInvoices = billingService.findInvoicesByCustomer(customer
                    .getId(), 0);

            if (pastDueInvoices.isEmpty()) {
                logFine("No due invoices found for " + account.getUsername());
                return false;
            }

            logInfo(account + " has " + pastDueInvoices.size()
                    + " past due invoice(s).");

            // The redirect target is relative and is not passed through getURL.
            String target = "/myaccount?invoicesDue=true";
            resp.sendRedirect(target);
            return true;
        } catch (Exception ex) {
            logSevere("Failed to check due invoices for "
                    + account.getUsername() + ": " + ex.getMessage());
        }
        return false;
    }

    private boolean isStorageNearlyFull(Account account) {
        // Example: 9.5 GB used of a 10 GB subscription gives 95%, which is nearly full. Without
        // details the result is 0 / Long.MAX_VALUE = 0%. A storage size of 0 gives Infinity (true)
        // or, with nothing used, NaN (false).
        AccountDetails ad = AccountDetailsFactory.create(getController(),
                account);
        double percentage = (((double) (ad == null ? 0L : ad.getSpaceUsed()) / (ad == null ? Long.MAX_VALUE : ad
                .getAccount().getOSSubscription().getStorageSize())) * 100d);
        return percentage >= 90d;
    }

    private boolean isMfaSetupRequired(Account account) {
        // Only server admins without a TOTP token are asked to set up MFA, and only when MFA is
        // enabled.
        if (!isMfaEnabled()) {
            return false;
        }
        return account.hasPermission(AdminPermission.INSTANCE)
                && account.getTwoFactorAuthenticationToken() == null;
    }

    private boolean tryFederatedLogin(HttpServletRequest req,
                                      HttpServletResponse resp) throws IOException
    {

        // Shibboleth desktop clients never take the federated route.
        if (req.getRequestURI().contains("/login/shibboleth/client")) {
            // Skip for shibboleth clients
            return false;
        }

        // The username may come from the last-username cookie, so a returning user can be
        // redirected even before entering credentials.
        String username = getRequestedUsername(req);
        if (!isSupportedLoginRequest(req)) {
            return false;
        }
        if (redirectFederatedServer(username, resp)) {
            return true;
        }

        return false;
    }

    private boolean redirectFederatedServer(String username,
                                            HttpServletResponse resp) throws IOException
    {
        // Lowercases and trims the name before the lookup. Only servers marked as a federated
        // service cause a redirect to "<webUrl>/login?Username=<name>"; any other result leaves
        // the login here.
        if (StringUtils.isBlank(username)) {
            return false;
        }

        username = username.toLowerCase().trim();
        AccountDiscovery discover = new AccountDiscovery(getController());
        ServerInfo accountServerInfo = discover.findServerInfo(username);
        if (accountServerInfo != null && accountServerInfo.isFederatedService())
        {
            String newUrl = accountServerInfo.getWebUrl() + "/login"
                    + "?Username=" + username;
            resp.sendRedirect(newUrl);
            logInfo(username + " redirected to " + newUrl);
            return true;
        }
        return false;
    }

    private boolean tryLoginAs(HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {
        // Check if login "as" feature is requested
        String loginAs = req.getParameter(loginAsParam);

        // Login as not requested
        if (loginAs == null) {
            return false;
        }

        // Login as rejected - server admin?
        if (!hasPermission(AdminPermission.INSTANCE)
                || !ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
                        .getValueBoolean(getController()))
        {
            return false;
        }

        // Login as rejected, rejected account not valid
        Account account = getDAOProvider().getAccountDAO().findByUsername(loginAs);
        // An unknown username silently falls through to the next login route.
        if (account == null) {
            return false;
        }

        // Login as rejected, don't login as a another admin
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            // Impersonating another admin is refused with 403, but false is still returned to the
            // chain.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Unable to login as different admin");
            return false;
        }

        // The impersonation is recorded as a successful "LOGIN_AS" login of the target account,
        // then completed without keep-logged-in.
        ServerSecurityManager.forController(getController()).logSuccess(
                account, null, "LOGIN_AS");

        completeLogin(req, resp, account, false, "Login as user by admin "
                + account.getUsername());

        return true;
    }

    /**
     * Try shibboleth login
     *
     * @return true if the request has been answered
     */
    private boolean tryShibbolethLogin(HttpServletRequest req,
            HttpServletResponse resp) throws IOException
    {

        // try shibboleth login

        if (req.getParameterMap().containsKey("Username")) {
            // A Username parameter means a form or app login, which is left to classic login.
            return false;
        }

        ShibbolethAuthenticator shibbolethAuthenticator = new ShibbolethAuthenticator(
                getController());
        if (!shibbolethAuthenticator.isShibbolethEnabled()) {
            return false;
        }

        // With Shibboleth enabled, every other URI gets the login page here, which ends the chain.
        if (!req.getRequestURI().contains("/login/shibboleth")) {
                showLoginPage(req, resp);
                return true;
        }

        try {
            Account account = shibbolethAuthenticator.authenticateRequest(req);
            if (account != null) {

                // A license refusal has already sent 403, so the request counts as handled.
                if (!checkLicenseAllowsLogin(req, resp, account)) {
                    return true;
                }

                String nodeID = req.getParameter("nodeID");
                String nodeNick = req.getParameter("nodeNick");

                // With both nodeID and nodeNick the calling device is registered as the current
                // remote caller while the account is processed; finally resets it to null.
                if (StringUtils.isNotBlank(nodeID)
                        && StringUtils.isNotBlank(nodeNick))
                {
                    MemberInfo caller = new MemberInfo(nodeNick, nodeID,
                        getController().getMySelf().getInfo().getNetworkId());
                    RemoteServiceRegistry.setCurrentCaller(caller.getNode(
                        getController(), true));
                }


                getController().getSecurityManager()
                        .processAfterShibbolethLogin(account);

                // Browser/android/ios endpoints get the token through a redirect first and a plain
                // confirmation once the token is present; other Shibboleth paths, such as the
                // client path, complete a full login.
                if (isShibbolethRequest(req)) {
                    if (hasTokenParameter(req)) {
                        sendLoginSuccess(resp);
                        return true;
                        } else {
                            redirectWithToken(req, resp, account);
                        return true;
                    }
                }

                completeLogin(req, resp, account, false, "by shibboleth");
                return true;
            } else {
                logWarning("Shibboleth login failed from "
                    + req.getRemoteAddr()
                    + ". Full request dump: " + RequestUtils.dumpRequest(req));

                // A failed Shibboleth login sets 401 and returns false; with no Username, classic
                // login also returns false, so the login page is shown with status 401.
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            }
        } catch (SecurityException e) {
            logWarning("Shibboleth login failed from " + req.getRemoteAddr()
                    + ". " + e);
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        } finally {
            RemoteServiceRegistry.setCurrentCaller(null);
        }
    }

    private boolean isShibbolethRequest(HttpServletRequest req) {
        return req.getRequestURI().contains("/login/shibboleth/browser") ||
            req.getRequestURI().contains("/login/shibboleth/android") ||
            req.getRequestURI().contains("/login/shibboleth/ios");
    }

    private boolean hasTokenParameter(HttpServletRequest req) {
        return StringUtils.isNotBlank(req.getParameter("Token"));
    }

    private void redirectWithToken(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   Account account) throws IOException {
        // Tokens must be enabled, otherwise Reject refuses the call. The account is bound only
        // long enough to request a token.
        Reject.ifFalse(ConfigurationServerEntry.SECURITY_TOKENS_ENABLED.getValueBoolean(getController()),
                "Tokens need to be enabled");
        String redirectURI;
        try {
            SessionAuth.clearSession();
            SessionAuth.bindAccount(account, req);
            String tokenString = "Token=" + getService(SecurityService.class).requestToken();
            String nodeToken = req.getParameter("nodeConsumeTokenURL");
            // Only a consume URL with the localhost prefix checked here (case-insensitive)
            // receives the token directly. Otherwise the same URI is requested again with
            // "?Token=", e.g. getURL("/login/shibboleth/android?Token=<t>"), which doGet answers
            // with the confirmation text.
            if (StringUtils.isNotBlank(nodeToken) && nodeToken.toLowerCase().startsWith("http://localhost")) {
                redirectURI = nodeToken + "?" + tokenString;
        } else {
                redirectURI = getURL(req.getRequestURI() + "?" + tokenString);
            }
            resp.sendRedirect(redirectURI);
        } finally {
            RemoteServiceRegistry.setCurrentCaller(null);
            SessionAuth.clearSession();
        }
    }

    private boolean tryTokenLogin(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {

        // try token login

        String token = req.getParameter("PasswordOBF");
        if (StringUtils.isBlank(token)) {
            token = req.getParameter("Token");
        }
        if (StringUtils.isBlank(token)) {
            token = req.getHeader("Token");
        }
        if (StringUtils.isBlank(token)) {
            token = RequestUtils.getCookieValue(req, tokenCookieName);
        }
        if (StringUtils.isBlank(token)) {
            return false;
        }

        Account account;
        try {
            // No account is bound while the token is checked, so a binding left from earlier does
            // not influence authentication.
            SessionAuth.bindAccount((Account) null, req);
            account = getController().getSecurityManager().authenticate(token);
            if (account != null) {
                // Kept as a request attribute so the JSON answer in completeLogin can return the
                // same token instead of issuing a new one.
                req.setAttribute("Token", token);
            } else {
                // An unknown or rejected token sets 401 and lets the chain continue with classic
                // login.
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            }
        } catch (SecurityException e) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        String username = account.getUsername();

        // Token logins are also sent on to a federated home server when one is found.
        if (isFederatedLoginEnabled()) {
            if (redirectFederatedServer(username, resp)) {
                return true;
            }
        }

        try {
            // Token logins never set keep-logged-in; a browser relies on its existing token
            // cookie.
            return loginAccount(req, resp, account, false);
        } catch (IOException e) {
            logWarning("Token login failed for account "
                + account.getUsername(), e);
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }

    }

    private boolean tryClassicLogin(HttpServletRequest req, HttpServletResponse resp) {

        // Without a Username parameter this route does not apply.
        String u = req.getParameter("Username");
        if (StringUtils.isBlank(u)) {
            return false;
        }
        u = u.trim();
        char[] password = getPasswordChars(req);
        boolean emptyPwd = (password == null || password.length == 0);

        // An empty password sets 401 only when a Password field was actually submitted; a first
        // visit without one just falls through to the login page.
        if (emptyPwd) {
            if (req.getParameter("Password") != null) {
                logFine("Login failed. No password entered.");
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                // Web browser, Java client, Smartphone app get this.
            }
            return false;
        }

        // reCAPTCHA is skipped for Android apps; a failed check answers 412.
        if (isRecaptchaEnabled() && !RequestUtils.isAndroidApp(req)) {
            if (!Recaptcha.verify(req.getParameter("g-recaptcha-response"), getServerRegisterRecaptchaSecretKeyValue())) {
                resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                return false;
            }
        }

        Account account;
        try {
            // The password array is cleared right after a successful authenticate call.
            account = getController().getSecurityManager().authenticate(u, password);
            LoginUtil.clear(password);
        } catch (AccountExpiredException e) {
            // Expired accounts are sent to the buy URL with "?expired=true", or get 402 when no
            // buy URL is configured. Redirect failures are ignored.
            if (ConfigurationEntry.PROVIDER_BUY_URL.hasNonBlankValue(getController())) {
                String url = ConfigurationEntry.PROVIDER_BUY_URL.getValue(getController());
                url += "?expired=true";
                try {
                    resp.sendRedirect(url);
                } catch (IOException ignored) {
                    // Ignore
                }
            } else {
                resp.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
            }
            return false;
        } catch (AccountNotActiveException e) {
            // 423 Locked
            resp.setStatus(423);
            return false;
        } catch (SecurityException e) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
            }

        if (account != null) {
            // Only the literal "true" (case-insensitive) enables keep-logged-in, as
            // Boolean.parseBoolean defines.
            boolean keepLoggedIn = Boolean.parseBoolean(req.getParameter("KeepLoggedIn"));
            try {
                // Accounts with a TOTP secret need a matching code, except from Android apps. A
                // missing code returns false without a status, so the login page is shown again,
                // with showTotp set.
                if (StringUtils.isNotEmpty(account.getTwoFactorAuthenticationToken()) && !RequestUtils.isAndroidApp(req)) {
                    String totpParam = req.getParameter("Totp");
                    if (StringUtils.isBlank(totpParam)) {
                        return false;
                    }
                    // Only the code for the current time step is accepted; a wrong code answers
                    // 400.
                    if (!Objects.equals(totpParam, TwoFactorUtil.currentTotp(account.getTwoFactorAuthenticationToken()))) {
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        return false;
                    }
                }

                return loginAccount(req, resp, account, keepLoggedIn);
            } catch (IOException e) {
                logWarning("Classic login failed for account "
                        + account.getUsername(), e);
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            }
                }

        return false;

    }

    private void showLoginPage(HttpServletRequest req, HttpServletResponse resp) {

        VelocityContext context = new VelocityContext();
        // Attaches the CSP nonce, and sets report-only mode only when CSP is both enabled and
        // configured as report-only.
        CspFilter.attachNonce(context, req);
        context.put("web_csp_report_only",
                ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(getController()) &&
                        ConfigurationServerEntry.WEB_CSP_REPORT_ONLY.getValueBoolean(getController()));

        String originalRequestURI = null;
        String currentSkin = skinManager.getSkinName(req, getAccount());

        // Status already set by failed login steps (401, 412, 423, ...) lets the template show the
        // matching error.
        context.put("statusCode", resp.getStatus());
        context.put("Email", VelocityTools.escapeXSite(req.getParameter("Email")));
        context.put("Password", VelocityTools.escapeXSite(req.getParameter("Password")));
        context.put("idpSelect", VelocityTools.escapeXSite(req.getParameter("idpSelect")));
        context.put("skinTitle", skinManager.getSkinTitle(currentSkin));
        context.put("currentSkin", currentSkin);
        context.put("isRecaptchaEnabled", isRecaptchaEnabled());
        context.put("recaptchaSiteKey", getRegisterRecaptchaSiteKeyValue());
        context.put("registerEnabled", ConfigurationEntry.SERVER_REGISTER_ENABLED.getValueBoolean(getController()));
        if (ConfigurationServerEntry.LOGIN_MESSAGE.getValue(getController()) != null) {
            context.put("messageLogin", new DeploymentMessages(getController()).getMessage(ConfigurationServerEntry.LOGIN_MESSAGE.getConfigKey()));
        }

        boolean shibbolethEnabled = new ShibbolethAuthenticator(
                getController()).isShibbolethEnabled();
        context.put("isShibbolethEnabled", shibbolethEnabled);

        // if this is enabled more than one page
        context.put("isMultiPageLogin", isFederatedLoginEnabled() || isMfaEnabled());
        if (req.getAttribute("discovered") != null) {
            context.put("discovered", Boolean.TRUE);
        }

        // Password recovery is on by default when database login is in the chain, when neither
        // LDAP nor Shibboleth is enabled, or when inviting new users is enabled. An explicit
        // recover-password setting overrides this.
        boolean recoverPasswordEnabled = AuthenticationMethods.chainContains(getController(), AuthenticationMethods.AuthenticatorType.DATABASE)
                || (!LdapClient.isEnabled(getController()) && !shibbolethEnabled) || ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED.getValueBoolean(getController());
        if (ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED.hasValue(getController())) {
            recoverPasswordEnabled = ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED.getValueBoolean(getController());
        }
        context.put("recoverPasswordEnabled", recoverPasswordEnabled);

        context.put("showPoweredBy", ConfigurationServerEntry.WEB_SHOW_POWERED_BY.getValueBoolean(getController()));

        context.put("downloadAppEnabled", ConfigurationServerEntry.WEB_DOWNLOAD_APP_ENABLED.getValueBoolean(getController()));

        context.put("provider_url_wiki", ConfigurationEntry.PROVIDER_WIKI_URL.getValue(getController()));
        context.put("tosEnabled", ConfigurationServerEntry.SERVER_TOS_VERSION.hasNonBlankValue(getController()));
        context.put("provider_url_accessibility", ConfigurationEntry.PROVIDER_ACCESSIBILITY_URL.getValue(getController()));
        context.put("provider_accessibility_report_problem_url", ConfigurationEntry.PROVIDER_ACCESSIBILITY_REPORT_PROBLEM_URL.getValue(getController()));
        context.put("provider_url_cookies_policy", ConfigurationEntry.PROVIDER_COOKIES_POLICY_URL.getValue(getController()));
        context.put("provider_url_buy", ConfigurationEntry.PROVIDER_BUY_URL.getValue(getController()));
        context.put("hideLogin", req.getParameter("hideLogin") != null && Boolean.parseBoolean(req.getParameter("hideLogin")));

        skinManager.addSkinToContext(context, currentSkin);

        Translator t = Translator.findOrCreate(req, getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), getAccount());
        context.put("usernameText", getUsernameLabel(t));
        context.put("t", t);
        context.put("language", Translator.getLanguage(req));
        context.put("supportedLanguages", Translator.getLanguagesList());

        String mobileURL = getURL("/m");
        context.put("mobileURL", mobileURL);
        context.put("mobileName", mobileURL.replace("http://", "")
            .replace("https://", ""));

        context.put("popupHTML", "popup_welcome.html");
        context.put("webImprintURL", ConfigurationServerEntry.WEB_IMPRINT_URL.getValue(getController()));
        context.put("webPrivacyPolicyURL", ConfigurationServerEntry.WEB_PRIVACY_POLICY_URL.getValue(getController()));

        // Error message. Not on just opened? Sets the ShowError value
        if (req.getHeader("Referer") != null && !req.getHeader("Referer").contains("login")) {
            context.put("ShowError", false);
            context.put("logInfo", req.getParameter("logInfo"));
        }

        // manually start the client after browser login
        if (req.getParameter("startClient") != null) {
            context.put("startClientChecked", "checked='checked'");
        }

        // Parameter first, then the last-username cookie; the TOTP field is decided only when a
        // name is known.
        String username = getRequestedUsername(req);
        if (StringUtils.isNotBlank(username)) {
            context.put("showTotp", isTwoFactorRequired(username));
        }

        // Google Ads Conversion Tracking ID
        if (ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.hasNonBlankValue(getController())) {
            context.put("googleAdsConversionTrackingID",
                ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.getValue(getController()));
        }
        AmplitudeTracker.getInstance().populateContext(context, getAccount());

        resp.setContentType("text/html");
        resp.setCharacterEncoding("UTF-8");

        try {
            context.put("vt", VelocityTools.getInstance());
            context.put("Username", VelocityTools.escapeXSite(username));

            HttpSession session = req.getSession(false);
            // The target comes from the parameter, else from the session. It is XSS-escaped, the
            // "/" and "%" entities are turned back so paths and percent-encoding survive, and
            // script tags are then stripped.
            String orgUri = req.getParameter("originalURI");
            if (StringUtils.isNotBlank(orgUri)) {
                originalRequestURI = orgUri;
            } else if (session != null) {
                originalRequestURI = (String) session.getAttribute("originalURI");
            }
            if (StringUtils.isNotBlank(originalRequestURI)) {
                originalRequestURI = VelocityTools.escapeXSite(originalRequestURI);
                originalRequestURI = originalRequestURI.replace("&#47;", "/");
                originalRequestURI = originalRequestURI.replace("&#37;", "%");
            }

            if (StringUtils.isNotBlank(originalRequestURI)) {
                String src = AntiXSS.removeScriptTags(originalRequestURI);
                context.put("originalURI", src);
            }

            XssEscapeHandler.attachTo(getController(), context);

            // Template errors are caught below and only logged, so the client may receive a
            // partial or empty page.
            Velocity.mergeTemplate(loginTemplate, "UTF-8", context, resp.getWriter());

            resp.getWriter().close();
        } catch (RuntimeException re) {
            logWarning(re.toString(), re);
        } catch (Exception e) {
            logWarning(e.toString());
        }
    }

    private String getRequestedUsername(HttpServletRequest req) {
        // The form value wins; the last-username cookie fills in only when the parameter is blank.
        String username = req.getParameter("Username");
        if (StringUtils.isBlank(username)) {
            username = RequestUtils.getCookieValue(req, lastUsernameCookieName);
        }
        return username;
    }

    private boolean isTwoFactorRequired(String username) {
        if (StringUtils.isBlank(username)) {
            return false;
        }
        // The account is looked up by email first. If none is found, the name is resolved through
        // LDAP discovery and the account is looked up by LDAP DN. An unknown name means no TOTP
        // field.
        Account account = getDAOProvider().getAccountDAO().findByEmail(username);
        if (account == null) {
            String ldapUsername = new AccountDiscovery(getController()).findLdapAttribute(username);
            if (StringUtils.isNotBlank(ldapUsername)) {
                account = getDAOProvider().getAccountDAO().findByLdapDN(ldapUsername);
            }
        }
        return account != null && account.hasTwoFactorAuthenticationToken();
    }

    private String getUsernameLabel(Translator t) {
        // The label follows the username mode: email only, username or email, or plain username.
        // When none of these match, the configured value itself is returned as the label.
        if (LoginUtil.isUsernameEmailOnly(getController())) {
            return t.get("general.email");
        } else if (LoginUtil.isUsernameAny(getController())) {
            return t.get("general.username") + "/" + t.get("general.email");
        } else if (LoginUtil.isBoolConfValue(getController())) {
            return t.get("general.username");
        } else {
            return ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.getValue(getController());
        }
    }

    private boolean checkBrowserSupported(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        // Only Internet Explorer 6 is redirected to the unsupported-browser page; false tells
        // doGet the response is done.
        if (!RequestUtils.isInternetExplorer6(req)) {
            return true;
        } else {
            if (log().isLoggable(Level.FINE)) {
                log()
                    .fine(
                        "Browser not supported from " + req.getRemoteAddr()
                            + ". User-Agent: "
                            + RequestUtils.getUserAgent(req));
            }
            resp.sendRedirect(getURL("html/unsupportedbrowser.html"));
            return false;
        }
    }

    private char[] getPasswordChars(HttpServletRequest req) {
        String p = req.getParameter("Password");
        char[] password = Util.toCharArray(p);
        if (password == null || password.length == 0) {
            password = LoginUtil.deobfuscate(req.getParameter("PasswordOBF"));
        }
        return password;
    }

    private boolean loginAccount(HttpServletRequest req, HttpServletResponse resp,
                                 Account account, boolean keepLoggedIn) throws IOException
    {
        if (account != null) {
            // When web login is disabled, non-JSON requests are allowed only for server admins,
            // who also skip the license check below. Everyone else gets 401.
            if (!ConfigurationEntry.WEB_LOGIN_ALLOWED
                    .getValueBoolean(getController()) && !RequestUtils.isJsonRequest(req)) {
                // Local web login disallowed...
                if (!account.hasPermission(AdminPermission.INSTANCE)) {
                    logWarning("Web login disabled. Disallowed login of '"
                            + account.getUsername() + "' from "
                            + req.getRemoteHost());
                    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return false;
                }
                completeLogin(req, resp, account, keepLoggedIn, null);
                return true;
            }

            // Normal login. Authenticate locally
            if (checkLicenseAllowsLogin(req, resp, account)) {
                completeLogin(req, resp, account, keepLoggedIn, null);
            }
            return true;
        }

        // Authentication failed
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        try {
            // Slow down failed logins
            Thread.sleep(987);
            } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return false;
    }

    private boolean isSupportedLoginRequest(HttpServletRequest req) {
        // Shibboleth login?
        if (new ShibbolethAuthenticator(getController())
                .isShibbolethEnabled()) {
            String idpSelect = req.getParameter("idpSelect");
            if (StringUtils.isBlank(idpSelect)
                    || (!idpSelect.equals("db") && !idpSelect.equals("ldap"))) {
                return false;
            }
            return true;
            }
        String loginAs = req.getParameter(loginAsParam);

        // Not supported if login as is requested
        return StringUtils.isBlank(loginAs);

    }

    private boolean isFederatedLoginEnabled() {
        // Both the federation setting and the federated-login setting must be on.
        return ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())
                && ConfigurationEntry.SERVER_FEDERATED_LOGIN.getValueBoolean(getController());
    }

    private boolean isMfaEnabled() {
        return ConfigurationServerEntry.MFA_ENABLED.getValueBoolean(getController());
    }

    private boolean checkLicenseAllowsLogin(HttpServletRequest req,
            HttpServletResponse resp, Account account) throws IOException
    {
        // Server admins always pass. The license is only checked while the node manager is not
        // started; an invalid license then gives 403 and false.
        boolean isAdmin = account.hasPermission(AdminPermission.INSTANCE);
        if (isAdmin) {
            return true;
        }

        Controller controller = getController();
        boolean controllerStarted = controller.getNodeManager().isStarted();
        if (!controllerStarted
                && !LicenseManagerFactory.forController(controller).isValid()) {
            logSevere("Server license invalid. User login disallowed for "
                + account.getUsername());
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,
                "Server license invalid. Please contact your server administrator.");
            return false;
        }
        return true;
    }


    private void updateDeviceLastConnect(Account account, String id) {
        // Every device of the account whose id equals the given id gets the current time stored; a
        // blank id changes nothing.
        if (StringUtils.isBlank(id)) {
            return;
        }
        for (MemberInfo device : account.getDevices()) {
            if (device.getId().equals(id)) {
                device.setLastConnectTime(new Date());
                getDAOProvider().getMemberInfoDAO().store(device);
                logInfo("Login set last connect time of device: " + device
                        + ". User: " + account.getUsername());
            }
        }
    }
}
