/*
 * Sets up and runs the embedded Jetty web interface. It defines the URL paths the web interface
 * answers on, wires a chain of request filters, and maps page, API and plugin servlets onto those
 * paths. It also turns internal paths into absolute URLs. The constructor creates one
 * AuthenticationFilter2. Every public mapping and every secured path is reported to it, so it is
 * the shared state between route registration and request handling. start() must run first: it
 * initialises Velocity, creates the WebServer, adds the filters and then the routes. After that,
 * startServer() opens the socket and tunes the worker pool, and stop2() tears everything down. The
 * static helpers find the running instance through ServerPlugin.findInstance and defer to its
 * server info.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.server.web.setup.ResourceServlet;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.plugin.PluginWrapper;
import de.prinonor.powerfolder.plugin.WebPlugin;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cluster.ServiceMigrator;
import de.prinonor.powerfolder.server.federation.api.FederationApiServlet;
import de.prinonor.powerfolder.server.federation.api.InvitationApiServlet;
import de.prinonor.powerfolder.server.federation.api.ServiceApiServlet;
import de.prinonor.powerfolder.server.federation.api.FederationAuthFilter;
import de.prinonor.powerfolder.server.federation.api.FederationPage;
import de.prinonor.powerfolder.server.core.SkipGzipFilter;
import de.prinonor.powerfolder.server.support.VelocityLogger;
import de.prinonor.powerfolder.server.web.account.AccountUpgradeServlet;
import de.prinonor.powerfolder.server.web.account.ChangePasswordPage;
import de.prinonor.powerfolder.server.web.account.LicenseDownloadServlet;
import de.prinonor.powerfolder.server.web.account.LicenseKeyServlet;
import de.prinonor.powerfolder.server.web.account.MfaRecoveryServlet;
import de.prinonor.powerfolder.server.web.account.PasswordRecoverServlet;
import de.prinonor.powerfolder.server.web.account.ProfilePage;
import de.prinonor.powerfolder.server.web.account.RegisterCompletedPage;
import de.prinonor.powerfolder.server.web.account.RegisterPage;
import de.prinonor.powerfolder.server.web.account.TosPage;
import de.prinonor.powerfolder.server.web.intern.ServersPage;
import de.prinonor.powerfolder.server.web.intern.StoragePage;
import de.prinonor.powerfolder.server.web.common.ConnectionFilter;
import de.prinonor.powerfolder.server.web.common.FaviconServlet;
import de.prinonor.powerfolder.server.web.computers.ComputersJsonServlet;
import de.prinonor.powerfolder.server.web.computers.ComputersServlet;
import de.prinonor.powerfolder.server.web.computers.ComputersTableServlet;
import de.prinonor.powerfolder.server.web.admin2.ConfigurationPage;
import de.prinonor.powerfolder.server.web.views.FolderBrowsePage;
import de.prinonor.powerfolder.server.web.views.InvitePage;
import de.prinonor.powerfolder.server.web.views.UploadPage;
import de.prinonor.powerfolder.server.web.onlyoffice.CreateFolderPage;
import de.prinonor.powerfolder.server.web.onlyoffice.DownloadPasswordServlet;
import de.prinonor.powerfolder.server.web.onlyoffice.DownloadServlet;
import de.prinonor.powerfolder.server.web.onlyoffice.FileLinkPage;
import de.prinonor.powerfolder.server.web.onlyoffice.FileListJsonPage;
import de.prinonor.powerfolder.server.web.servlet.OpenFileServlet;
import de.prinonor.powerfolder.server.web.onlyoffice.FolderListJson;
import de.prinonor.powerfolder.server.web.onlyoffice.FolderRedirectServlet;
import de.prinonor.powerfolder.server.web.onlyoffice.FoldersTablePage;
import de.prinonor.powerfolder.server.web.onlyoffice.HomePage;
import de.prinonor.powerfolder.server.web.servlet.ThumbnailAvatarServlet;
import de.prinonor.powerfolder.server.web.onlyoffice.LeaveFolderServlet;
import de.prinonor.powerfolder.server.web.onlyoffice.LinksTablePage;
import de.prinonor.powerfolder.server.web.servlet.OnlyOfficeServlet;
import de.prinonor.powerfolder.server.web.onlyoffice.PrepareFileLinkServlet;
import de.prinonor.powerfolder.server.web.onlyoffice.PublicFolderPage;
import de.prinonor.powerfolder.server.web.onlyoffice.SendInvitationsPage;
import de.prinonor.powerfolder.server.web.onlyoffice.SyncFoldersPage;
import de.prinonor.powerfolder.server.web.onlyoffice.UploadFormPage;
import de.prinonor.powerfolder.server.web.onlyoffice.UploadServlet;
import de.prinonor.powerfolder.server.web.servlet.VersionsServlet;
import de.prinonor.powerfolder.server.web.onlyoffice.WebDavServlet;
import de.prinonor.powerfolder.server.web.servlet.WopiHandler;
import de.prinonor.powerfolder.server.web.admin.OrganizationPage;
import de.prinonor.powerfolder.server.web.tunnel.ReverseProxyFilter;
import de.prinonor.powerfolder.server.web.tunnel.ReverseProxyServlet;
import de.prinonor.powerfolder.server.web.proxy.RpcServlet;
import de.prinonor.powerfolder.server.web.auth.CookieFilter;
import de.prinonor.powerfolder.server.web.security.AuthSuccessServlet;
import de.prinonor.powerfolder.server.web.security.AuthenticationFilter2;
import de.prinonor.powerfolder.server.web.security.CorsFilter;
import de.prinonor.powerfolder.server.web.security.CspFilter;
import de.prinonor.powerfolder.server.web.security.LoginServlet;
import de.prinonor.powerfolder.server.web.security.LogoutServlet;
import de.prinonor.powerfolder.server.web.security.LoopbackGuardFilter;
import de.prinonor.powerfolder.server.web.auth.OAuthAllowPage;
import de.prinonor.powerfolder.server.web.security.OAuthTokenPage;
import de.prinonor.powerfolder.server.web.security.RequestAuditFilter;
import de.prinonor.powerfolder.server.web.security.RootRedirectFilter;
import de.prinonor.powerfolder.server.web.security.SecurityHeaderFilter;
import de.prinonor.powerfolder.server.web.security.SessionFilter;
import de.prinonor.powerfolder.server.web.security.UnlockServlet;
import de.prinonor.powerfolder.server.web.websocket.ClusterWebSocketServlet;
import de.prinonor.powerfolder.server.web.websocket.IosWebSocketServlet;
import de.prinonor.powerfolder.server.web.api.AccountsAPIServlet;
import de.prinonor.powerfolder.server.web.api.AutoCompleteAPIServlet;
import de.prinonor.powerfolder.server.web.api.ConfigurationAPIServlet;
import de.prinonor.powerfolder.server.web.api.CustomersAPIServlet;
import de.prinonor.powerfolder.server.web.api.DevicesAPIServlet;
import de.prinonor.powerfolder.server.web.api.FileLinkAPIServlet;
import de.prinonor.powerfolder.server.web.api.FilesAPIServlet;
import de.prinonor.powerfolder.server.web.api.FoldersAPIServlet;
import de.prinonor.powerfolder.server.web.api.GroupsAPIServlet;
import de.prinonor.powerfolder.server.web.api.IDPAPIServlet;
import de.prinonor.powerfolder.server.web.api.InvitationAPIServlet;
import de.prinonor.powerfolder.server.web.api.InvoicesAPIServlet;
import de.prinonor.powerfolder.server.web.api.LicenseAPIServlet;
import de.prinonor.powerfolder.server.web.api.LogAPIServlet;
import de.prinonor.powerfolder.server.web.api.MessagesAPIServlet;
import de.prinonor.powerfolder.server.web.api.NewsAPIServlet;
import de.prinonor.powerfolder.server.web.api.OAuthAPIServlet;
import de.prinonor.powerfolder.server.web.api.OrganizationsAPIServlet;
import de.prinonor.powerfolder.server.web.api.PreferencesAPIServlet;
import de.prinonor.powerfolder.server.web.api.PricingAPIServlet;
import de.prinonor.powerfolder.server.web.api.SearchAPIServlet;
import de.prinonor.powerfolder.server.web.api.ServerVersionAPIServlet;
import de.prinonor.powerfolder.server.web.api.ServersAPIServlet;
import de.prinonor.powerfolder.server.web.api.StoragesAPIServlet;
import de.prinonor.powerfolder.server.web.api.WingmanAPIServlet;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.http.HttpSession;

import org.apache.velocity.app.Velocity;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Simple jetty embedded http server.
 * 
 */
public class WebUrls extends PFComponent {

    // ---- URL Definitions ------
    public static final String PATH_TEST_AVAILABILITY = "/testavailability";
    /**
     * These root paths are the servlet mount points used by registerRoutes.
     * PATH_TEST_AVAILABILITY, just above, is mapped to the speed test servlet, and
     * isPortalAvailable appends it to a base URL to probe a portal.
     */
    public static final String PATH_RPC = "/rpc";
    public static final String PATH_WEBSOCKET = "/websocket";
    public static final String PATH_WEBSOCKET_CLIENT = "/websocket_client";

    /**
     * Although marked deprecated, some of these are still live: folderUrl builds on PATH_FILES,
     * and registerRoutes still maps PATH_UPLOAD_FORM and PATH_NEW_JOIN_FOLDER.
     */
    @Deprecated
    public static final String PATH_FILES_TABLE = "/filestable";
    @Deprecated
    public static final String PATH_FILES = "/files";
    @Deprecated
    public static final String PATH_FOLDER_ALERTS = "/folderalerts";
    @Deprecated
    public static final String PATH_COMPUTERS_JSON = "/computersjson";
    @Deprecated
    public static final String PATH_NEW_JOIN_FOLDER = "/newjoinfolder";
    @Deprecated
    public static final String PATH_UPLOAD_FORM = "/uploadform";

    public static final String PATH_ACTIVATION = "/activation";
    public static final String PATH_FOLDERS_TABLE = "/folderstable";
    public static final String PATH_LINKS_TABLE = "/linkstable";
    public static final String PATH_VERSIONS = "/versions";
    public static final String PATH_UPLOAD = "/upload";
    public static final String PATH_UL = "/ul";
    public static final String PATH_DOWNLOAD = "/download";
    public static final String PATH_DOWNLOAD_CLIENT = "/download_client";
    public static final String PATH_TOS = "/tos";
    public static final String PATH_REGISTER_CHECK_MAILS = "/register_check_mails";
    public static final String PATH_REGISTER_APPROVAL_PENDING = "/register_approval_pending";
    public static final String PATH_CHANGE_PASSWORD = "/changepassword";
    public static final String PATH_PREPARE_FILE_LINK = "/preparefilelink";
    public static final String PATH_PUBLIC = "/public";
    public static final String PATH_PRICING = "/pricing";
    public static final String PATH_CSP_REPORT = "/csp-report";

    public static final String PATH_DL = "/dl";
    public static final String PATH_DLPW = "/dlpw";
    public static final String PATH_GET_LINK = "/getlink";
    public static final String PATH_THUMB = "/thumb";
    public static final String PATH_AVATARS = "/avatars";
    public static final String PATH_OPEN = "/open";
    public static final String PATH_ONLYOFFICE = "/onlyoffice";
    public static final String PATH_WOPI_FILES = "/wopi/files";
    public static final String PATH_API = "/api";
    public static final String PATH_API_FOLDERS = PATH_API + "/folders";
    public static final String PATH_API_VERSION = PATH_API + "/version";
    public static final String PATH_WAPI = "/wapi";
    public static final String PATH_WAPI_STORAGES = PATH_WAPI + "/storages";
    public static final String PATH_WAPI_FEDERATION = PATH_WAPI + "/federation";

    public static final String PATH_WAPI_FOLDERS = PATH_WAPI + "/folders";
    public static final String PATH_WAPI_FILES = PATH_WAPI + "/files";
    public static final String PATH_WAPI_ACCOUNTS = PATH_WAPI + "/accounts";
    public static final String PATH_WAPI_UPLOAD = PATH_WAPI + "/upload";

    @Deprecated
    public static final String PATH_API_IDPD = PATH_API + "/idpd";

    public static final String PATH_OAUTH_ALLOW = "/oauth/allow";
    public static final String PATH_OAUTH_TOKEN = "/oauth/token";

    /**
     * Resolves to "/api/federation", the /api mount that addApiServlet gives the ServiceApiServlet
     * registered under the name "federation".
     */
    public static final String PATH_API_FEDERATION = PATH_API + "/federation";

    /**
     * Federation validation service.
     */
    public static final String PATH_FEDERATION_VALIDATION = "/federation/validation";

    /**
     * Values are "/ocm", "/ocm/shares" and "/ocm/invitation".
     */
    public static final String PATH_OCM = "/ocm";
    public static final String PATH_OCM_SHARES = PATH_OCM + "/shares";
    public static final String PATH_OCM_INVITATION = PATH_OCM + "/invitation";

    /**
     * Used for federation version 2
     */
    public static final String PATH_FEDERATION_V2 = "/federation/v2";
    /**
     * Values are "/federation/v2/service" and "/federation/v2/invitation". Both are mapped as
     * exact public paths. The FederationAuthFilter added in setupHandlers covers every path under
     * PATH_FEDERATION_V2.
     */
    public static final String PATH_FEDERATION_V2_SERVICE = PATH_FEDERATION_V2 + "/service";
    public static final String PATH_FEDERATION_V2_INVITATION = PATH_FEDERATION_V2 + "/invitation";

    /**
     * The table path is "/federation/v2/service/table". It is mapped as an exact path distinct
     * from the service path, so the two resolve to different ServiceApiServlet instances.
     */
    public static final String PATH_FEDERATION_V2_ACCOUNTS = PATH_FEDERATION_V2 + "/accounts";
    public static final String PATH_FEDERATION_V2_SERVICE_TABLE = PATH_FEDERATION_V2_SERVICE + "/table";

    // ---- END URL Defs --------

    /**
     * The class loader for web resources and templates
     */
    private final ClassLoader classLoader;

    /**
     * The main WEB filter.
     */
    private final AuthenticationFilter2 resourceHandler;

    /**
     * The <strong>internal</strong> server info.
     */
    private ServerInfo serverInfo;

    /**
     * Stays null until start() runs on an enabled interface. isRunning checks for null, but
     * startServer, getSession and route registration expect it to be set.
     */
    private WebServer jettyServer;

    /**
     * Constructor
     *
     * @param controller
     *            the controller which this web interface is running.
     */
    public WebUrls(Controller controller, ClassLoader classLoader) {
        // The filter is built here, before any route exists, so that mapServlet and addSecuredPath
        // can feed it paths as soon as start() begins registering them.
        super(controller);

        // The class loader must be non-null. It is handed to the Velocity template loader and to
        // the favicon servlets.
        Reject.ifNull(classLoader, "Resources classloader null");
        this.classLoader = classLoader;
        resourceHandler = new AuthenticationFilter2(getController());
    }

    /**
     * Gets the URL to the login page. This method calls
     * {@link #resolveUrl(Controller, String)}.
     *
     * @param controller
     *            the controller to resolve the url for.
     * @return the URL to the loginpage of the node.
     */
    public static String loginUrl(Controller controller) {
        // The result is "/login" made absolute through the running web server, or plain "/login"
        // when no server is found.
        return resolveUrl(controller, "/login");
    }

    public static String registerUrl(Controller controller, String refId) {
        String url = resolveUrl(controller, "/register");
        // With no referral id the resolved register URL is returned unchanged.
        if (refId == null) {
            return url;
        }
        try {
            String appendChar;
            // The separator depends on whether the resolved URL already carries a query string.
            // "…/register" gets "?ref=", while "…/register?x=1" gets "&ref=".
            if (url.contains("?")) {
                appendChar = url + "&";
            } else {
                appendChar = url + "?";
            }
            // URLEncoder uses form encoding, so a referral id "a b" is appended as "ref=a+b".
            return appendChar + "ref=" + URLEncoder.encode(refId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice;
            // callers would receive null if it were.
            return null;
        }
    }

    /**
     * Returns the pathname to this file LINK as a URL.
     *
     * @param controller
     * @param link
     * @return the URL representing this file link
     */
    public static String fileLinkUrl(Controller controller, FileLink link) {
        // Both arguments are required; Reject.ifNull fails fast on either being null before any
        // lookup.
        Reject.ifNull(controller, "Controller");
        Reject.ifNull(link, "FileLink");
        // The link's download URI is made absolute first. The directory marker is then appended to
        // the already absolute URL.
        String url = resolveUrl(controller, link.getDownloadURI());

        FileInfo fileInfo = link.getFileInfo(controller);
        String ext = fileInfo.getExtension();
        // For directories, ".dir" is added at the very end, so "…/dl/abc" becomes "…/dl/abc.dir".
        if (fileInfo.isDiretory()) {
            url += ".dir";
        }

        return url;
    }

    /**
     * Returns the URL to the folder, essentially a call to
     * {@link #resolveUrl(Controller, String)} with the correct pathname to reach
     * this folder inside the Web UI.
     *
     * @param controller
     * @param folderInfo
     *            the folder
     * @return the URL to access the folder (not encoded)
     */
    public static String folderUrl(Controller controller, FolderInfo folderInfo) {
        String urlPath = PATH_FILES + "/";
        String encodedUuid = VelocityTools.base64Encode(folderInfo.getId());
        // Up to two trailing '=' characters are removed by the two checks. An encoded id "abc=="
        // becomes "abc", "abc=" becomes "abc", and "abc" is left alone.
        if (encodedUuid.endsWith("=")) {
            encodedUuid = encodedUuid.substring(0, encodedUuid.length() - 1);
        }
        if (encodedUuid.endsWith("=")) {
            encodedUuid = encodedUuid.substring(0, encodedUuid.length() - 1);
        }
        // URL-encoding runs after the '=' trimming, so only the trimmed text is encoded.
        urlPath += VelocityTools.URLEncode(encodedUuid);
        return resolveUrl(controller, urlPath);
    }

    /**
     * Resolves an internal web interface path into an external reachable
     * (absolute) http/https URL if possible. If no web server is available,
     * the <code>path</code> is echoed back.
     *
     * @param controller
     *            the controller to resolve the URL for.
     * @param path
     *            the path to the resource to get http/https URL from.
     * @return the URL to the resource
     */
    public static String resolveUrl(Controller controller, String path) {
        // The lookup goes through ServerPlugin rather than any field, which is why this can be
        // static.
        String url = null;

        // With no ServerPlugin, or one whose web server is null, the path is returned as given.
        ServerPlugin serverClient = ServerPlugin.findInstance(controller);
        WebUrls web = null;
        if (serverClient != null) {
            web = serverClient.getWebServer();
        }

        // toAbsoluteUrl itself passes through paths that already start with "http" and paths when
        // no server info is set.
        url = web != null ? web.toAbsoluteUrl(path) : path;
        return url;
    }

    /**
     * Looks up a live Jetty session of the running web server by id. There is a fallback for ids
     * that carry an extra suffix after the last dot.
     */
    public static HttpSession getSession(Controller controller, String id) {
        HttpSession session;
        ServerPlugin serverClient = ServerPlugin.findInstance(controller);
        if (serverClient != null) {
            // The session handler is read from this class's private jettyServer on the instance
            // that ServerPlugin returns.
            SessionHandler sHandler = serverClient.getWebServer().jettyServer.getSessionHandler();
            // An exact match on the given id is tried first and returned right away.
            session = sHandler.getSession(id);
            if (session != null) {
                return session;
            }
            // On a miss, the text after the last dot is dropped and the lookup repeated, so
            // "abc123.node0" is retried as "abc123". The pos > 0 test leaves ids with no dot, or
            // only a leading dot, as they are.
            int pos = id.lastIndexOf('.');
            if (pos > 0) {
                id = id.substring(0, pos);
            }
            session = sHandler.getSession(id);
        } else {
            // Without a ServerPlugin no handler exists. A warning is logged and a
            // NullPointerException carrying the same message is thrown instead of returning null.
            String message = "Cannot create server for session " + id + ". The server is null.";
            Logger.getLogger(WebUrls.class.getName()).warning(message);
            throw new NullPointerException(message);
        }
        return session;
    }

    /**
     * @return the <strong>internal</strong> server info of this web server.
     */
    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * @param serverInfo
     *            the <strong>internal</strong> server info to use for this web
     *            server.
     */
    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * @param path
     *            the path to the resource to get http/https URL from.
     * @return the absolute URL to access the resource.
     */
    private String toAbsoluteUrl(String path) {
        if (path != null && path.toLowerCase().startsWith("http")) {
            return path;
        }
        // Until setServerInfo has been called, a non-null path is echoed back unchanged.
        if (serverInfo == null && path != null) {
            return path;
        }
        // Otherwise the internal server info builds the absolute URL for the path.
        return serverInfo.getURL(path);
    }

    /**
     * @return true if the web interface server is running
     */
    public boolean isRunning() {
        // False both before start() has created the server and after Jetty reports it is no longer
        // started.
        return jettyServer != null && jettyServer.getServer().isStarted();
    }

    /**
     * Initializes the jetty server.
     */
    public void start() {
        // A port of zero or below disables the interface entirely. jettyServer then stays null and
        // no route is registered.
        if (!isEnabled()) {
            return;
        }
        // Velocity is initialised before any page servlet is constructed in registerRoutes. Its
        // class loader is set from this instance.
        initVelocity();

        // At finer log levels the JVM-wide "DEBUG" system property is set to "true".
        if (isFiner()) {
            System.setProperty("DEBUG", "true");
        }

        // The web server instance
        jettyServer = new WebServer(getController(), toAbsoluteUrl("/"));
        // Filters are installed before any route. Both steps read jettyServer and add to
        // resourceHandler, so they run only after the WebServer exists.
        setupHandlers(jettyServer.getContextPath());
        registerRoutes();
    }

    /**
     * Starts, i.e. opens TCP socket of the web server.
     */
    public void startServer() {
        // Requires start() to have run, because jettyServer is read without a null check.
        ServerConnector ni = jettyServer.getConnector();
        // Nothing is opened when the interface is disabled or the WebServer has no connector.
        if (!isEnabled() || ni == null) {
            return;
        }
        try {

            // The Jetty server is started first; the worker pool sizes are adjusted afterwards on
            // the running pool.
            final Server server = jettyServer.getServer();
            server.start();

            // The minimum is changed only when the setting has a non-blank value, leaving the pool
            // default otherwise.
            if (ConfigurationServerEntry.WEB_THREADPOOL_MIN.hasNonBlankValue(getController())) {
                int min = ConfigurationServerEntry.WEB_THREADPOOL_MIN.getValueInt(getController());
                // The size is applied only when the server pool is a QueuedThreadPool and is the
                // same executor the connector uses. In any other setup a warning is logged and the
                // default stays.
                if (server.getThreadPool() instanceof QueuedThreadPool
                        && ni.getExecutor() == server.getThreadPool()) {
                    ((QueuedThreadPool) server.getThreadPool()).setMinThreads(min);
                    logFine("Configured minimum number of worker threads: " + min);
                } else {
                    logWarning("Failed to configure minimum number of worker threads. Using default");
                }
            }

            // The same rules as for the minimum apply to the maximum thread count. The minimum is
            // always set before the maximum.
            if (ConfigurationServerEntry.WEB_THREADPOOL_MAX.hasNonBlankValue(getController())) {
                int max = ConfigurationServerEntry.WEB_THREADPOOL_MAX.getValueInt(getController());
                if (server.getThreadPool() instanceof QueuedThreadPool
                        && ni.getExecutor() == server.getThreadPool()) {
                    ((QueuedThreadPool) server.getThreadPool()).setMaxThreads(max);
                    logFine("Configured maximum number of worker threads: " + max);
                } else {
                    logWarning("Failed to configure maximum number of worker threads. Using default");
                }
            }

        } catch (Exception ex) {
            // Any failure while starting or configuring is logged with the configured port. The
            // whole controller is then shut down with exit status 1.
            logSevere("Unable to open web interface on port " + getPort()
                    + ". Shuting down. " + ex, ex);
            getController().exit(1);
        }
    }

    /**
     * @return returns all local IPv4 addresses except loopback and multicast,
     *         separated by comma
     */
    public String getLocalIpAddresses() {
        // Returns the addresses joined by ", ", or an empty string when none qualify.
        String str = "";
        try {
            // Each local interface address is checked; only the key set of the network address map
            // is used.
            for (InterfaceAddress address : NetworkUtil.getAllLocalNetworkAddresses().keySet()) {
                InetAddress addr = address.getAddress();
                // Loopback, multicast and every non-IPv4 address are skipped.
                if (addr.isLoopbackAddress() || addr.isMulticastAddress()
                        || !(addr instanceof Inet4Address)) {
                    continue;
                }
                str += addr.getHostAddress();
                str += ", ";
            }
            if (str.length() > 0) {
                str = str.substring(0, str.length() - 2);// remove last 2
                // characters
            }
        } catch (Exception e) {
            // gobble
        }

        return str;
    }

    /**
     * Stops the jetty (web) server.
     */
    public void stop2() {
        // Web plugins get to unregister their components before the server stops.
        for (Plugin plugin : getController().getPluginManager().getPlugins()) {
            if (plugin instanceof WebPlugin) {
                final WebPlugin webPlugin = (WebPlugin) plugin;
                webPlugin.unregisterWebComponents(this);
            }
        }

        // If start() never created the server, only the plugin step runs.
        if (jettyServer != null) {
            try {

                // The session id manager, when present, is stopped before the server itself.
                if (jettyServer.getServer().getSessionIdManager() != null) {
                    jettyServer.getServer().getSessionIdManager().stop();
                }
                // Stopping errors are logged and not rethrown, so shutdown of the caller carries
                // on. An interrupt is logged only at fine level.
                jettyServer.getServer().stop();
            } catch (InterruptedException e) {
                logFine("Interrupted while shutdown jetty web server: " + e);
            } catch (Exception e) {
                logWarning(
                        "Unable to shutdown jetty web server gracefully: " + e,
                        e);
            }
        }
    }

    /**
     * Answers if the WebInterface is enabled, and thus should be started.
     *
     * @return true if a web interface port is configured
     */
    public boolean isEnabled() {
        // The interface counts as enabled only for a configured port above zero; 0 or a negative
        // value disables it.
        return ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(getController()) > 0;
    }

    /**
     * Returns the same configured value that isEnabled tests, so it can be 0 or negative when the
     * interface is off.
     */
    public int getPort() {
        return ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(getController());
    }

    /**
     * Read from a separate configuration entry. Nothing in this class decides enablement from it.
     */
    public int getSslPort() {
        return ConfigurationServerEntry.SSL_WEBINTERFACE_PORT.getValueInt(getController());
    }

    // Internal helpers **********************************************************

    /**
     * Setups the handlers of jetty and adds filters/servlets.
     *
     * @param contextPath
     *            the context path of the web server.
     */
    private void setupHandlers(String contextPath) {
        // Filters are registered here in a fixed sequence. Servlet containers build a request's
        // filter chain in mapping order, so inserting a filter changes when it sees requests
        // relative to the others.
        jettyServer.addClassFilter(ResourceServlet.class);
        // The gzip skip filter is added only when web zip compression is configured.
        boolean zipCompression = ConfigurationServerEntry.WEB_ZIP_COMPRESSION.getValueBoolean(getController());
        if (zipCompression) {
            jettyServer.addClassFilter(SkipGzipFilter.class);
        }

        // Tunneling
        ReverseProxyServlet proxyServlet = new ReverseProxyServlet(getController());
        ServletHolder proxyServletHolder = new ServletHolder(proxyServlet);
        proxyServletHolder.setInitParameter("targetUri", "/");
        proxyServletHolder.setInitParameter("log", "true");
        proxyServletHolder.setInitParameter("preserveCookies", "true");
        jettyServer.addServlet(proxyServletHolder, "/proxy/*");
        // The loopback guard is given the context path of the WebServer and applies to every path.
        LoopbackGuardFilter loopbackGuardFilter = new LoopbackGuardFilter(contextPath);
        jettyServer.addFilter(loopbackGuardFilter, "/*");

        ProfilingFilter profilerFilter = new ProfilingFilter();
        jettyServer.addFilter(profilerFilter, "/*");

        // The connection filter is registered before the authentication filter.
        ConnectionFilter connectionFilter = new ConnectionFilter(getController());
        jettyServer.addFilter(connectionFilter, "/*");
        // This AuthenticationFilter2 is the one that mapServlet and addSecuredPath fill with
        // public and secured paths. Paths registered later in registerRoutes or by plugins still
        // reach it.
        jettyServer.addFilter(resourceHandler, "/*");

        // The cookie filter comes right after the authentication filter in registration order.
        CookieFilter accountAccessFilter = new CookieFilter(getController());
        jettyServer.addFilter(accountAccessFilter, "/*");

        // This filter receives the proxy servlet created above rather than building its own.
        ReverseProxyFilter rpFilter = new ReverseProxyFilter(getController(), proxyServlet);
        jettyServer.addFilter(rpFilter, "/*");
        // The session filter is added by class rather than as a prepared instance.
        jettyServer.addClassFilter(SessionFilter.class);

        // The security header, CORS, audit, CSP and root redirect filters all apply to every path,
        // in this order.
        SecurityHeaderFilter securityFilter = new SecurityHeaderFilter(getController());
        jettyServer.addFilter(securityFilter, "/*");

        CorsFilter corsFilter = new CorsFilter(getController());
        jettyServer.addFilter(corsFilter, "/*");

        RequestAuditFilter auditFilter = new RequestAuditFilter(getController());
        jettyServer.addFilter(auditFilter, "/*");

        CspFilter cspFilter = new CspFilter(getController());
        jettyServer.addFilter(cspFilter, "/*");

        RootRedirectFilter rootRedirectFilter = new RootRedirectFilter();
        jettyServer.addFilter(rootRedirectFilter, "/*");

        FederationAuthFilter fedUserInjectFilter = new FederationAuthFilter(getController());
        jettyServer.addFilter(fedUserInjectFilter, PATH_FEDERATION_V2 + "/*");
    }

    /**
     * Adds the servlets of the web interface and the plugins.
     */
    private void registerRoutes() {
        // addServlet mappings stay out of the public list, while addPublicServlet ones are added
        // to it. A single HomePage instance answers both "/index.html" and "/".
        HomePage homePage = new HomePage(getController());
        addServlet(homePage, "/index.html");
        addServlet(homePage, "/");

        // "/myaccount/reset" is a non-public mapping, while the unlock servlet is public.
        AccountUpgradeServlet upgradeServlet = new AccountUpgradeServlet(getController());
        addServlet(upgradeServlet, "/myaccount/reset");
        UnlockServlet unlockServlet = new UnlockServlet(getController());
        addPublicServlet(unlockServlet, "/unlock");

        // Two separate SyncFoldersPage instances serve "/syncallfolders" and "/sync".
        addServlet(new SyncFoldersPage(getController()), "/syncallfolders");
        addServlet(new SyncFoldersPage(getController()), "/sync");
        // This public servlet answers the availability path that isPortalAvailable probes.
        SpeedTestServlet speedTestServlet = new SpeedTestServlet(getController());
        addPublicServlet(speedTestServlet, PATH_TEST_AVAILABILITY);

        AuthSuccessServlet authSuccessServlet = new AuthSuccessServlet(getController());
        addPublicServlet(authSuccessServlet, "/authsuccess");

        // Each static resource directory gets its own StaticResourceServlet instance, and every
        // one of them is public.
        addPublicServlet(new StaticResourceServlet(getController()), "/js/*");
        addPublicServlet(new StaticResourceServlet(getController()), "/css/*");
        addPublicServlet(new StaticResourceServlet(getController()), "/icon/*");
        addPublicServlet(new StaticResourceServlet(getController()), "/images/*");
        addPublicServlet(new StaticResourceServlet(getController()), "/html/*");
        addPublicServlet(new StaticResourceServlet(getController()), "/locales/*");
        addPublicServlet(new StaticResourceServlet(getController()), "/skins/*");
        addPublicServlet(new StaticResourceServlet(getController()), "/fonts/*");
        addPublicServlet(new StaticResourceServlet(getController()), "/yui/*");
        addPublicServlet(new ThumbnailAvatarServlet(getController()), "/avatars/*");

        // The favicon and the touch icon are served by two FaviconServlet instances, both given
        // the resource class loader and "/".
        addPublicServlet(new FaviconServlet(getController(), classLoader, "/"), "/favicon.ico");
        addPublicServlet(new FaviconServlet(getController(), classLoader, "/"), "/apple-touch-icon.png");
        addPublicServlet(new TosPage(getController()), "/tos/*");
        addPublicServlet(new LoginServlet(getController()), "/login/*");
        addPublicServlet(new LogoutServlet(getController()),
                "/logout/*");
        addPublicServlet(new LogoutServlet(getController()),
                "/Shibboleth.sso/Logout/*");
        // Activation, password recovery, account recovery, registration and password change are
        // all public pages.
        addPublicServlet(new ActivationPage(getController()), PATH_ACTIVATION + "/*");
        addPublicServlet(new PasswordRecoverServlet(getController()),
                "/password_recover/*");
        addPublicServlet(new MfaRecoveryServlet(getController()),
                "/account_recover/*");
        addPublicServlet(new RegisterPage(getController()), "/register");
        addPublicServlet(
                RegisterCompletedPage.newMailConfirmationPage(getController()),
                PATH_REGISTER_CHECK_MAILS);
        addPublicServlet(RegisterCompletedPage
                .newPendingApprovalPage(getController()),
                PATH_REGISTER_APPROVAL_PENDING);
        addPublicServlet(new ChangePasswordPage(getController()),
                PATH_CHANGE_PASSWORD);
        addPublicServlet(new DownloadClientPage(getController()),
                PATH_DOWNLOAD_CLIENT + "/*");

        // CSP report receiver
        addPublicServlet(new CspReportHandler(getController()), PATH_CSP_REPORT + "/*");

        // Account, folder table, versions and link table pages are mapped without being added to
        // the public list.
        addServlet(new ProfilePage(getController()), "/myaccount/*");
        addServlet(new FoldersTablePage(getController()), "/folderstable/*");
        addServlet(new VersionsServlet(getController()), "/versions/*");
        addServlet(new LinksTablePage(getController()), "/linkstable/*");

        // The configuration, servers, storage, federation, news and chat tables are likewise
        // non-public mappings.
        addServlet(new ConfigurationPage(getController()), "/configtable/*");
        addServlet(new ServersPage(getController()), "/serverstable/*");
        addServlet(new StoragePage(getController()), "/storagestable/*");
        addServlet(new FederationPage(getController()), "/federationtable/*");
        addServlet(new NewsPage(getController()), "/news/*");
        addServlet(new ChatPage(getController()), "/chat/*");

        addPublicServlet(new PricingPage(getController()), "/pricing/*");

        // Thumbnails and open-file requests are public.
        addPublicServlet(new ThumbnailAvatarServlet(getController()), "/thumb/*");
        addPublicServlet(new OpenFileServlet(getController()), "/open/*");
        addServlet(new UploadServlet(getController()), "/upload/*");
        addServlet(new DownloadServlet(getController()), "/download/*");

        // OnlyOffice routes
        addPublicServlet(new OnlyOfficeServlet(getController()), "/onlyoffice/*");
        // The OnlyOffice and WOPI endpoints are added to the public list.
        addPublicServlet(new WopiHandler(getController()), "/wopi/files/*");

        // Public download, password download, link page, link preparation and short upload paths
        // each get their own servlet instance. A public RPC servlet follows at "/rpc".
        addPublicServlet(new DownloadServlet(getController()), "/dl/*");
        addPublicServlet(new DownloadPasswordServlet(getController()), "/dlpw/*");
        addPublicServlet(new FileLinkPage(getController()), "/getlink/*");
        addPublicServlet(new PrepareFileLinkServlet(getController()), "/preparefilelink");
        addPublicServlet(new UploadServlet(getController()), "/ul/*");

        // RPC path
        addPublicServlet(new RpcServlet(getController()), "/rpc");

        // License activation
        if (Feature.INTERNAL_USE.isEnabled()) {
            // The license download and key servlets exist only when Feature.INTERNAL_USE is
            // enabled.
            addPublicServlet(new LicenseDownloadServlet(getController()),
                    "/activate");
            addPublicServlet(new LicenseKeyServlet(getController()),
                    "/service/license");
        }

        // Federation v2
        addServlet(new ServiceApiServlet(getController()), PATH_FEDERATION_V2_SERVICE_TABLE);
        // Three ServiceApiServlet instances exist. One is the non-public table mapping just above,
        // one is the public service path here, and one is the "federation" API servlet below. The
        // invitation and accounts paths are public too.
        addPublicServlet(new ServiceApiServlet(getController()), PATH_FEDERATION_V2_SERVICE);
        addPublicServlet(new InvitationApiServlet(getController()), PATH_FEDERATION_V2_INVITATION);
        addPublicServlet(new FederationApiServlet(getController()), PATH_FEDERATION_V2_ACCOUNTS);

        // OAuth
        addServlet(new OAuthAllowPage(getController()), "/oauth/allow");
        // The OAuth allow page is non-public, while the token endpoint is public.
        addPublicServlet(new OAuthTokenPage(getController()), "/oauth/token");

        // WebDAV
        addPublicServlet(new WebDavServlet(getController()), "/webdav/*");
        addSecuredPath("/webdav/*");


        // API Connector servlets

        // Server version info
        addPublicServlet(new ServerVersionAPIServlet(getController()), PATH_API_VERSION + "/*");

        // One ServiceMigrator is shared by the organizations, accounts and groups API servlets.
        ServiceMigrator migrator = new ServiceMigrator(getController());

        addApiServlet(new UploadServlet(getController()), "upload");
        addApiServlet(new OrganizationsAPIServlet(getController(), migrator),
                "organizations");
        addApiServlet(new AccountsAPIServlet(getController(), migrator),
                "accounts");
        addApiServlet(new CustomersAPIServlet(getController()), "customers");
        addApiServlet(new InvoicesAPIServlet(getController()), "invoices");
        addApiServlet(new AutoCompleteAPIServlet(getController()),
                "autocomplete");
        addApiServlet(new FoldersAPIServlet(getController()), "folders");
        addApiServlet(new FilesAPIServlet(getController()), "files");
        addUnauthApiServlet(new PricingAPIServlet(getController()), "pricing");
        addApiServlet(new StoragesAPIServlet(getController()), "storages");
        addApiServlet(new GroupsAPIServlet(getController(), migrator), "groups");
        addApiServlet(new OAuthAPIServlet(getController()), "oauth");
        addApiServlet(new ServersAPIServlet(getController()), "servers");

        addApiServlet(new InvitationAPIServlet(getController()), "invitations");
        addApiServlet(new PreferencesAPIServlet(getController()), "preferences");
        addApiServlet(new DevicesAPIServlet(getController()), "devices");
        addApiServlet(new NewsAPIServlet(getController()), "news");
        addApiServlet(new WingmanAPIServlet(getController()), "wingman");
        addApiServlet(new SearchAPIServlet(getController()), "search");
        addApiServlet(new LogAPIServlet(getController()), "logs");

        addUnauthApiServlet(new StripeWebhookServlet(getController()),
                "stripe/webhook");

        // Configuration is exposed as a normal API servlet under "configurations".
        addApiServlet(new ConfigurationAPIServlet(getController()),
                "configurations");

        addApiServlet(new ServiceApiServlet(getController()), "federation");

        // Bulk messages
        addUnauthApiServlet(new MessagesAPIServlet(getController()), "messages");

        // Unauthenticated requests
        addUnauthApiServlet(new IDPAPIServlet(getController()), "idpd");

        addUnauthApiServlet(new FileLinkAPIServlet(getController()), "filelink");
        addSecuredPath("/api/filelink/*");

        // License information is exposed through addUnauthApiServlet, so neither of its mounts is
        // secured.
        addUnauthApiServlet(new LicenseAPIServlet(getController()), "license");

        // Call plugins to register their servlets
        for (Plugin plugin : getController().getPluginManager().getPlugins()) {
            // Plugins register after the core routes through this instance. A plugin that is
            // itself a WebPlugin is called directly.
            if (plugin instanceof WebPlugin) {
                final WebPlugin webPlugin = (WebPlugin) plugin;
                webPlugin.registerWebComponents(this);
            }
            else if (plugin instanceof PluginWrapper) {
                // For a PluginWrapper, the object from getDeligate is checked and called instead
                // when it is a WebPlugin.
                PluginWrapper w = (PluginWrapper) plugin;
                plugin = w.getDeligate();
                if (plugin instanceof WebPlugin) {
                    WebPlugin webPlugin = (WebPlugin) plugin;
                    webPlugin.registerWebComponents(this);
                }
            }
        }

        // The deprecated upload form and new-folder paths are mapped as exact paths, together with
        // the folder and file JSON lists.
        addServlet(new UploadFormPage(getController()), PATH_UPLOAD_FORM);
        addServlet(new FolderListJson(getController()), "/foldersjson");
        addServlet(new CreateFolderPage(getController()), PATH_NEW_JOIN_FOLDER);
        addServlet(new FileListJsonPage(getController()), "/filesjson/*");
        addServlet(new FolderRedirectServlet(getController()), "/files/*");

        // Public folder pages are the only public mapping in this group.
        addPublicServlet(new PublicFolderPage(getController()), "/public/*");

        // The organization page is mapped without being added to the public list.
        addServlet(new OrganizationPage(getController()), "/organization/*");

        addServlet(new ComputersTableServlet(getController()), "/computerstable/*");
        addServlet(new ComputersJsonServlet(getController()), "/computersjson/*");
        addServlet(new ComputersServlet(getController()), "/computerconfig/*");

        addServlet(new SendInvitationsPage(getController()), "/folderinvite/*");
        addServlet(new LeaveFolderServlet(getController()), "/leavefolder/*");

        // A second ComputersServlet instance is also mounted as the "computers" API.
        addApiServlet(new ComputersServlet(getController()), "computers");

        FolderBrowsePage searchPage = new FolderBrowsePage(getController());
        addServlet(searchPage, "/m");
        addServlet(searchPage, "/m/");
        addServlet(new FolderBrowsePage(getController()), "/m/files/*");

        // The gallery view turns off both folder and file display in its sorter.
        FolderBrowsePage galleryPage = new FolderBrowsePage(getController());
        galleryPage.getSorter().setShowFolders(false);
        galleryPage.getSorter().setShowFiles(false);
        addServlet(galleryPage, "/m/gallery/*");

        // The music player shows files only, without descriptions or thumbnails.
        FolderBrowsePage musicPage = new FolderBrowsePage(getController());
        musicPage.getSorter().setShowFolders(false);
        musicPage.getSorter().setShowDescriptions(false);
        musicPage.getSorter().setShowThumbnails(false);
        musicPage.getSorter().setShowFiles(true);
        addServlet(musicPage, "/m/musicplayer/*");

        // The test view shows both folders and files.
        FolderBrowsePage testPage = new FolderBrowsePage(getController());
        testPage.getSorter().setShowFolders(true);
        testPage.getSorter().setShowFiles(true);
        addServlet(testPage, "/m/test/*");

        // Mobile invite and upload pages are non-public; the mobile static resources after them
        // are public.
        addServlet(new InvitePage(getController()), "/m/invite/*");
        addServlet(new UploadPage(getController()), "/m/upload/*");
        addPublicServlet(new StaticResourceServlet(getController()), "/m/js/*");
        addPublicServlet(new StaticResourceServlet(getController()), "/m/css/*");
        addPublicServlet(new StaticResourceServlet(getController()), "/m/images/*");

        // Web-Socket!
        addPublicServlet(new IosWebSocketServlet(getController()),
                PATH_WEBSOCKET + "/*");
        addPublicServlet(new ClusterWebSocketServlet(getController()),
                PATH_WEBSOCKET_CLIENT + "/*");
    }

    /**
     * Public so that plugins, which receive this instance, can add secured paths to the shared
     * authentication filter.
     */
    public void addSecuredPath(final String e) {
        resourceHandler.addSecuredPath(e);
    }

    /**
     * Maps the servlet without adding the path to the public list.
     */
    public void addServlet(final Servlet e, final String s) {
        mapServlet(e, s, true);
    }

    /**
     * Maps the servlet and adds the path to the public list of the authentication filter.
     */
    public void addPublicServlet(final Servlet e, final String s) {
        mapServlet(e, s, false);
    }

    private void addApiServlet(final Servlet e, final String s) {
        // The /wapi mount is not added to the public list and is not put on the secured list
        // either.
        mapServlet(e, PATH_WAPI + "/" + s + "/*", true);
        // The /api mount goes through addServlet and is then added to the secured list as well.
        addServlet(e, PATH_API + "/" + s + "/*");
        // Secured path
        addSecuredPath(PATH_API + "/" + s + "/*");
    }

    /**
     * Both mounts are added to the public list and neither to the secured list.
     */
    private void addUnauthApiServlet(final Servlet e, final String s) {
        mapServlet(e, PATH_WAPI + "/" + s + "/*", false);
        mapServlet(e, PATH_API + "/" + s + "/*", false);
    }

    /**
     * Maps a servlet to the PATH. Installs the mapping to the jetty server.
     *
     * @param servlet
     * @param path
     * @param secured
     *            if false the path is registered as public
     */
    private void mapServlet(final Servlet servlet,
            final String path, final boolean secured) {
        // The servlet is mapped on Jetty first, before the public-path bookkeeping.
        jettyServer.addServlet(servlet, path);
        // A true value for secured adds nothing to the filter; only public paths are reported
        // here. Secured paths come from addSecuredPath.
        if (!secured) {
            resourceHandler.addPublicPath(path);
        }
    }

    /**
     * Setup velocity for jetty.
     */
    private void initVelocity() {
        // Configures the global Velocity singleton to load templates through the class path
        // resource loader.
        try {
            Properties props = new Properties();

            props.setProperty("resource.loader", "class");
            props.setProperty("class.resource.loader.description",
                    "Velocity Classpath Resource Loader");

            // The class loader is handed over through a static setter because Velocity creates the
            // loader instance itself. It must be set before Velocity.init.
            TemplateResourceLoader.setClassLoader(classLoader);
            // Velocity loads the template loader by its class name
            props.setProperty("class.resource.loader.class",
                    TemplateResourceLoader.class.getName());

            // The parser pool is fixed at 5, and Velocity logging is routed to VelocityLogger.
            props.setProperty("parser.pool.size", "5");
            props.setProperty("runtime.log.logsystem.class",
                    VelocityLogger.class.getName());
            // Velocity.init runs once per start() call on the process-wide Velocity runtime.
            Velocity.init(props);
        } catch (Exception e) {
            // Failures are only logged, so start() continues and registers routes even without
            // Velocity.
            logSevere("Unable to initialize Velocity. " + e, e);
        }
    }

    /**
     * Tries to make a test connection to the web interface and
     * returns if ok
     *
     * @param path
     * @return true if web portal is accessible
     */
    public boolean isPortalAvailable(String path) {
        // Returns true only when the probed portal answers with this node's own id, so an answer
        // from some other server does not count.
        URL url;
        try {
            url = new URL(path.trim() + PATH_TEST_AVAILABILITY);
        } catch (MalformedURLException e) {
            logWarning("Web portal not accessible on " + path + ". " + e);
            return false;
        }
        InputStream is = null;
        try {
            URLConnection connection = url.openConnection();
            // Connect and read timeouts of 2000 ms each keep the check short.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.connect();
            is = connection.getInputStream();
            // The response is read as UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, Convert.UTF8));
            // Only the first line of the response is read.
            String line = reader.readLine();
            // The check passes when that line contains the id of this node as returned by
            // getMySelf().
            return line.contains(getController().getMySelf().getId());
        } catch (Exception e) {
            // Any failure during connect or read gives false, logged at fine level with details at
            // finer.
            logFine("Web portal not available on " + path + ". " + e);
            logFiner(e);
            return false;
        } finally {
            // The stream is closed in every case once it has been opened. Errors on close are
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // INGORE
                }
            }
        }
    }

}
