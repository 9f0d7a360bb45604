package de.prinonor.powerfolder.server.web.setup;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.plugin.PluginWrapper;
import de.prinonor.powerfolder.plugin.WebPlugin;
import de.prinonor.powerfolder.server.mount.AccountStatusService;
import de.prinonor.powerfolder.server.mount.LdapConfigManager;
import de.prinonor.powerfolder.server.federation.v2.FederationAccountsServlet;
import de.prinonor.powerfolder.server.federation.v2.FederationInvitationServlet;
import de.prinonor.powerfolder.server.federation.v2.FederationServiceServlet;
import de.prinonor.powerfolder.server.federation.v2.FederationTableServlet;
import de.prinonor.powerfolder.server.federation.v2.FederationV2Servlet;
import de.prinonor.powerfolder.server.support.GzipFilter;
import de.prinonor.powerfolder.server.support.VelocityLogSystem;
import de.prinonor.powerfolder.server.web.account.AccountRecoverServlet;
import de.prinonor.powerfolder.server.web.account.ActivateServlet;
import de.prinonor.powerfolder.server.web.account.ChangePasswordServlet;
import de.prinonor.powerfolder.server.web.account.ConfirmationServlet;
import de.prinonor.powerfolder.server.web.account.LicenseServlet;
import de.prinonor.powerfolder.server.web.account.MyAccountServlet;
import de.prinonor.powerfolder.server.web.account.PasswordRecoverServlet;
import de.prinonor.powerfolder.server.web.account.RegisterServlet;
import de.prinonor.powerfolder.server.web.account.ResetPasswordServlet;
import de.prinonor.powerfolder.server.web.account.TosServlet;
import de.prinonor.powerfolder.server.web.base.FaviconServlet;
import de.prinonor.powerfolder.server.web.base.RootServlet;
import de.prinonor.powerfolder.server.web.computers.ComputerConfigServlet;
import de.prinonor.powerfolder.server.web.computers.ComputersJsonServlet;
import de.prinonor.powerfolder.server.web.computers.ComputersTableServlet;
import de.prinonor.powerfolder.server.web.config.ConfigTableServlet;
import de.prinonor.powerfolder.server.web.auth.AccessFilter;
import de.prinonor.powerfolder.server.web.auth.AuthSuccessServlet;
import de.prinonor.powerfolder.server.web.auth.ContextPathFilter;
import de.prinonor.powerfolder.server.web.auth.CookieFilter;
import de.prinonor.powerfolder.server.web.auth.FrameOptionsFilter;
import de.prinonor.powerfolder.server.web.auth.HeaderFilter;
import de.prinonor.powerfolder.server.web.auth.LoginServlet;
import de.prinonor.powerfolder.server.web.auth.LogoutServlet;
import de.prinonor.powerfolder.server.web.auth.NotFoundServlet;
import de.prinonor.powerfolder.server.web.auth.OAuthAllowPage;
import de.prinonor.powerfolder.server.web.auth.OAuthTokenServlet;
import de.prinonor.powerfolder.server.web.auth.PathTrackingServlet;
import de.prinonor.powerfolder.server.web.filter.RedirectFilter;
import de.prinonor.powerfolder.server.web.auth.SkinFilter;
import de.prinonor.powerfolder.server.web.auth.UnlockServlet;
import de.prinonor.powerfolder.server.web.mobile.MobileInviteServlet;
import de.prinonor.powerfolder.server.web.mobile.MobilePageServlet;
import de.prinonor.powerfolder.server.web.mobile.MobileUploadServlet;
import de.prinonor.powerfolder.server.web.licenses.OrganizationServlet;
import de.prinonor.powerfolder.server.web.remote.ProxyFilter;
import de.prinonor.powerfolder.server.web.remote.ProxyServlet;
import de.prinonor.powerfolder.server.web.remote.RpcServlet;
import de.prinonor.powerfolder.server.web.servers.ServersTableServlet;
import de.prinonor.powerfolder.server.web.servers.StoragesTableServlet;
import de.prinonor.powerfolder.server.web.servlet.DlPasswordServlet;
import de.prinonor.powerfolder.server.web.servlet.DownloadServlet;
import de.prinonor.powerfolder.server.web.servlet.FileLinkPage;
import de.prinonor.powerfolder.server.web.servlet.FilesJsonServlet;
import de.prinonor.powerfolder.server.web.servlet.FolderInviteServlet;
import de.prinonor.powerfolder.server.web.servlet.FolderListServlet;
import de.prinonor.powerfolder.server.web.servlet.FolderUploadFormPage;
import de.prinonor.powerfolder.server.web.servlet.FoldersTableServlet;
import de.prinonor.powerfolder.server.web.servlet.HomePageServlet;
import de.prinonor.powerfolder.server.web.servlet.LeaveFolderServlet;
import de.prinonor.powerfolder.server.web.servlet.LinksTableServlet;
import de.prinonor.powerfolder.server.web.servlet.NewJoinFolderServlet;
import de.prinonor.powerfolder.server.web.servlet.OnlyOfficeEditPage;
import de.prinonor.powerfolder.server.web.servlet.OnlyOfficeServlet;
import de.prinonor.powerfolder.server.web.servlet.OpenFileServlet;
import de.prinonor.powerfolder.server.web.servlet.PrepareFileLinkServlet;
import de.prinonor.powerfolder.server.web.servlet.PublicFileServlet;
import de.prinonor.powerfolder.server.web.servlet.PublicFolderRedirectServlet;
import de.prinonor.powerfolder.server.web.servlet.SyncServlet;
import de.prinonor.powerfolder.server.web.servlet.ThumbnailAvatarServlet;
import de.prinonor.powerfolder.server.web.servlet.UploadServlet;
import de.prinonor.powerfolder.server.web.servlet.VersionsServlet;
import de.prinonor.powerfolder.server.web.servlet.WebDavServlet;
import de.prinonor.powerfolder.server.web.servlet.WopiHandler;
import de.prinonor.powerfolder.server.web.shop.ShopServlet;
import de.prinonor.powerfolder.server.web.websocket.WebSocketClientServlet;
import de.prinonor.powerfolder.server.web.websocket.WebSocketServlet;
import de.prinonor.powerfolder.server.web.api.AccountsAPIServlet;
import de.prinonor.powerfolder.server.web.api.AutoCompleteAPIServlet;
import de.prinonor.powerfolder.server.web.api.ConfigAPIServlet;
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
import de.prinonor.powerfolder.server.web.api.SearchAPIServlet;
import de.prinonor.powerfolder.server.web.api.ServersAPIServlet;
import de.prinonor.powerfolder.server.web.api.StoragesAPIServlet;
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

public class WebInterface extends PFComponent {

    /**
     * Class loader passed in at construction; initVelocity hands it to the Velocity resource
     * loader setup so templates are looked up through it.
     */
    private final ClassLoader resourcesClassLoader;
    private final PathTrackingServlet pathTrackingServlet;
    /**
     * May stay null; resolveUrl then returns suffixes unchanged instead of building absolute URLs.
     */
    private ServerInfo serverInfo;
    /**
     * Null until startWebInterface runs; isRunning, launchServer, stopServer, getSession and every
     * mapping helper read it.
     */
    private JettyServerHolder serverHolder;

    /**
     * Rejects a null resources class loader right away, so initVelocity never has to check for it;
     * the path tracking servlet is created here so routes and plugins can record paths before the
     * server starts.
     */
    public WebInterface(Controller controller, ClassLoader resourcesClassLoader) {
        super(controller);

        Reject.ifNull(resourcesClassLoader, "Resources classloader null");
        this.resourcesClassLoader = resourcesClassLoader;
        pathTrackingServlet = new PathTrackingServlet(getController());

    }

    // Static **********************************************************************************************************

    public static String getLoginUrl(Controller controller) {
        // Goes through getPublicUrl, so the result is absolute only when a web interface with a
        // ServerInfo is reachable; otherwise it is just "/login".
        return getPublicUrl(controller, "/login");
    }

    /**
     * Adds the server string as a "ref" query parameter, using "&" when the base already has a
     * query and "?" otherwise. For example, with no reachable web interface the base stays
     * "/register", and serverString "x y" gives "/register?ref=x+y". A null serverString returns
     * the bare base URL.
     */
    public static String getRegisterUrl(Controller controller, String serverString) {
        String baseUrl = getPublicUrl(controller, "/register");
        if (serverString == null) {
            return baseUrl;
        } else {
            try {
                if (baseUrl.contains("?")) {
                    baseUrl += "&";
                } else {
                    baseUrl += "?";
                }
                // URLEncoder escapes spaces, "&", "=" and similar characters, so the value cannot
                // split into extra parameters; the encoding exception path returns null instead of
                // a URL.
                String refId = URLEncoder.encode(serverString, "UTF-8");
                return baseUrl += "ref=" + refId;
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
    }

    /**
     * Returns the absolute URL of a file.
     */
    public static String getFileLinkUrl(Controller controller,
                                        FileLink fileLink) {
        Reject.ifNull(controller, "Controller");
        Reject.ifNull(fileLink, "FileLink");
        // The link's download URI is the path part; getPublicUrl turns it into an absolute URL
        // when it can.
        String downloadPage = fileLink.getDownloadURI();

        String resultLink = getPublicUrl(controller, downloadPage);
        FileInfo fInfo = fileLink.getFileInfo(controller);
        String extension = fInfo.getExtension();
        // The directory case is checked first and returns at once, so a directory link never gets
        // the "?inline" marker, whatever its extension.
        if (fInfo.isDiretory()) {
            resultLink += ".dir";
            return resultLink;
        }
        // Files whose extension the gallery or browser inline viewer handles get "?inline"
        // appended; every other file returns the plain download URL.
        if (InlineViewProvider.GALLERY.handlesExtension(extension, controller)
            || InlineViewProvider.BROWSER.handlesExtension(extension, controller)) {
            resultLink += "?inline";
            return resultLink;
        }
        return resultLink;

    }

    /**
     * Returns the absolute URL of a folder.
     */
    public static String getFolderUrl(Controller controller,
        FolderInfo folder)
    {
        // Folder links are built under the files path, which the PublicFolderRedirectServlet route
        // serves.
        String resultLink = FILES_PATH + "/";

        // Base64

        String base64FolderLink = VelocityTools.base64Encode(folder.getId());
        // Removes one trailing "=" pad character; the identical check below removes a second. For
        // example, "abcd==" becomes "abcd" and "abcde=" becomes "abcde", while a value with no
        // padding passes through unchanged.
        if (base64FolderLink.endsWith("=")) {
            base64FolderLink = base64FolderLink.substring(0,
                base64FolderLink.length() - 1);
        }
        if (base64FolderLink.endsWith("=")) {
            base64FolderLink = base64FolderLink.substring(0,
                base64FolderLink.length() - 1);
        }
        // The trimmed Base64 text can still contain "+" or "/", so it is URL-encoded before being
        // appended to the path.
        resultLink += VelocityTools.URLEncode(base64FolderLink);

        // The relative "/files/<id>" path is made absolute only when a web interface with server
        // info is available.
        String folderPage = getPublicUrl(controller, resultLink);
        return folderPage;

    }

    /**
     * Central resolver used by all the static URL helpers: it finds the running WebInterface
     * through LdapConfigManager and lets it resolve the suffix. If either the manager or its web
     * interface is missing, the suffix comes back unchanged, so callers must accept relative
     * paths.
     */
    public static String getPublicUrl(Controller controller, String suffix) {
        LdapConfigManager ldapConfigManager = LdapConfigManager.getInstance(controller);
        WebInterface webInterface = null;
        if(ldapConfigManager != null){
            webInterface = ldapConfigManager.getWebInterface();
        }
        return webInterface != null ? webInterface.resolveUrl(suffix) : suffix;
    }

    /**
     * Looks up a Jetty session by ID on the session handler of the running server. An ID with a
     * node suffix after the last dot is retried without it, so "abc123.node0" matches the stored
     * "abc123". Returns null when neither form matches, and throws NullPointerException after
     * logging a warning when no LdapConfigManager instance exists.
     */
    public static HttpSession getSession(Controller controller, String sessionID) {
        LdapConfigManager ldapConfigManager = LdapConfigManager.getInstance(controller);
        HttpSession session = null;
        if (ldapConfigManager != null) {
            SessionHandler sessionHandler = ldapConfigManager.getWebInterface().serverHolder.getSessionHandler();
            session = sessionHandler.getSession(sessionID);
            if(session != null){
                return session;
            }
            // Retry without the suffix after the last dot
            int idx = sessionID.lastIndexOf('.');
            // idx > 0 leaves an ID that has no dot, or only a leading dot, unchanged; the second
            // lookup then repeats the first.
            if(idx > 0){
                sessionID = sessionID.substring(0, idx);
            }
            session = sessionHandler.getSession(sessionID);
        } else {
            Logger.getLogger(WebInterface.class.getName()).
                    warning("Cannot create server for session "+ sessionID + ". The server is null.");
            throw new NullPointerException("Cannot create server for session "+ sessionID +
                    ". The server is null.");
        }
        return session;
    }

    // Accessors *******************************************************************************************************

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * Changes how resolveUrl builds URLs from the next call on; until it is set, relative suffixes
     * are returned as given.
     */
    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * Suffixes that already start with "http", checked case-insensitively and so also matching
     * "https", are treated as absolute and returned as they are. With no server info the suffix is
     * also returned unchanged; otherwise ServerInfo builds the full URL. startWebInterface calls
     * this with "/" to get the base URL for the context path filter.
     */
    private String resolveUrl(String suffix) {

        if (suffix != null && suffix.toLowerCase().startsWith("http")) {
            return suffix;
        }

        if (serverInfo == null && suffix != null) {
            return suffix;
        }

        return serverInfo.getURL(suffix);
    }

    /**
     * Used both for the AvailabilityServlet route in registerRoutes and by isPortalAvailable when
     * probing another server, so both sides stay on the same path.
     */
    public static final String TEST_AVAILABILITY_PATH = "/testavailability";

    // Urls for Webinterface *******************************************************************************************
    public static final String RPC_PATH = "/rpc";
    public static final String WEBSOCKET_PATH = "/websocket";
    public static final String WEBSOCKET_CLIENT_PATH = "/websocket_client";
    @Deprecated
    public final static String FILES_TABLE_PATH = "/filestable";
    /**
     * Though deprecated, this path is still used by getFolderUrl and by the
     * PublicFolderRedirectServlet route.
     */
    @Deprecated
    public final static String FILES_PATH = "/files";
    @Deprecated
    public final static String FOLDER_ALERTS_PATH = "/folderalerts";
    @Deprecated
    public final static String COMPUTERS_JSON_PATH = "/computersjson";
    @Deprecated
    public final static String NEW_JOIN_FOLDER_PATH = "/newjoinfolder";
    @Deprecated
    public final static String EDIT_PATH = "/edit";
    @Deprecated
    public final static String UPLOAD_FORM_PATH = "/uploadform";
    public final static String ACTIVATION_PATH = "/activation";
    public final static String FOLDERS_TABLE_PATH = "/folderstable";
    public final static String LINKS_TABLE_PATH = "/linkstable";
    public final static String VERSIONS_PATH = "/versions";
    public final static String UPLOAD_PATH = "/upload";
    public final static String UL_PATH = "/ul";
    public final static String DOWNLOAD_PATH = "/download";
    public final static String DOWNLOAD_CLIENT_PATH = "/download_client";
    public final static String TOS_PATH = "/tos";
    public final static String CHANGE_PASSWORD_PATH = "/changepassword";
    public final static String PREPARE_FILE_LINK_PATH = "/preparefilelink";
    public final static String PUBLIC_PATH = "/public";
    public final static String DL_PATH = "/dl";
    public final static String DL_PASSWORD_PATH = "/dlpw";
    public final static String GET_LINK_PATH = "/getlink";

    public final static String THUMB_PATH = "/thumb";
    public final static String AVATARS_PATH = "/avatars";
    public final static String OPEN_PATH = "/open";
    public final static String ONLY_OFFICE_PATH = "/onlyoffice";
    /**
     * Path prefix under which WopiHandler is mapped in registerRoutes.
     */
    public final static String WOPI_FILES_PATH = "/wopi/files";

    public final static String API_PATH = "/api";
    public final static String API_FOLDERS_PATH = "/api/folders";

    /**
     * Every API servlet added through addApiServlet or addLegacyApiServlet is mapped under both
     * this prefix and "/api".
     */
    public final static String WAPI_PATH = "/wapi";
    public final static String WAPI_STORAGES_PATH = "/wapi/storages";
    public final static String WAPI_FEDERATION_PATH = "/wapi/federation";
    public final static String WAPI_FOLDERS_PATH = "/wapi/folders";
    public final static String WAPI_FILES_PATH = "/wapi/files";
    public final static String WAPI_ACCOUNTS_PATH = "/wapi/accounts";
    public final static String WAPI_UPLOAD_PATH = "/wapi/upload";

    @Deprecated
    public final static String API_IDPD_PATH = "/api/idpd";
    public final static String OAUTH_ALLOW_PATH = "/oauth/allow";
    public final static String OAUTH_TOKEN_PATH = "/oauth/token";


    public static final String API_FEDERATION_PATH = "/api/federation";
    public static final String FEDERATION_VALIDATION_PATH =
        "/federation/validation";
    public static final String OCM_PATH = "/ocm";
    /**
     * The OCM paths, and the federation v2 paths below, are built by appending to a base constant,
     * so changing the base moves all of its sub-paths.
     */
    public static final String OCM_SHARES_PATH = OCM_PATH + "/shares";
    public static final String OCM_INVITATION_PATH = OCM_PATH + "/invitation";

    // Federation V2
    public static final String FEDERATION_V2_PATH = "/federation/v2";
    public static final String FEDERATION_V2_SERVICE_PATH = FEDERATION_V2_PATH + "/service";
    public static final String FEDERATION_V2_INVITATION_PATH = FEDERATION_V2_PATH + "/invitation";
    public static final String FEDERATION_V2_ACCOUNTS_PATH = FEDERATION_V2_PATH + "/accounts";
    public static final String FEDERATION_V2_SERVICE_TABLE_PATH = FEDERATION_V2_SERVICE_PATH + "/table";

    // Life & Setup **************************************************************************************************

    public boolean isRunning() {
        // False before startWebInterface has created the holder, and false while the Jetty server
        // is not in the started state.
        return serverHolder != null && serverHolder.getServer().isStarted();
    }

    /**
     * Does nothing when the port is not positive. Velocity is set up before any servlet exists,
     * because pages may render templates as soon as they are mapped. Filters come before routes,
     * and plugin routes are added inside registerRoutes. The server is not started here;
     * launchServer does that.
     */
    public void startWebInterface() {
        if (!isEnabled()) {
            return;
        }

        initVelocity();

        // At finer log levels the DEBUG system property is set for the whole JVM, not only for
        // this server.
        if (isFiner()) {
            System.setProperty("DEBUG", "true");
        }

        // resolveUrl("/") is the public base URL; registerServlets passes it to ContextPathFilter
        // as the context path.
        serverHolder = new JettyServerHolder(getController(), resolveUrl("/"));

        registerServlets(serverHolder.getBaseUrl());

        registerRoutes();
    }

    /**
     * Expects startWebInterface to have created the holder. Returns without starting anything when
     * there is no connector or the interface is disabled.
     */
    public void launchServer() {
        ServerConnector connector = serverHolder.getConnector();
        if (!isEnabled() || connector == null) {
            return;
        }

        try {
            Server server = serverHolder.getServer();

            // The server is started first; thread pool limits from the configuration are applied
            // to the already running pool afterwards.
            server.start();
            if (ConfigurationServerEntry.WEB_THREADPOOL_MIN.hasNonBlankValue(getController())) {
                int min = ConfigurationServerEntry.WEB_THREADPOOL_MIN.getValueInt(getController());
                // Limits are applied only when the server pool is a QueuedThreadPool and is the
                // same object the connector uses as its executor; in any other setup a warning is
                // logged and Jetty's default is kept. The maximum below goes through the same
                // check.
                if (!(server.getThreadPool() instanceof QueuedThreadPool) || connector.getExecutor() != server.getThreadPool()) {
                    logWarning("Failed to configure minimum number of worker threads. Using default");
                } else {
                    ((QueuedThreadPool) server.getThreadPool()).setMinThreads(min);
                    logFine("Configured minimum number of worker threads: " + min);
                }
            }

            if (ConfigurationServerEntry.WEB_THREADPOOL_MAX.hasNonBlankValue(getController())) {
                int max = ConfigurationServerEntry.WEB_THREADPOOL_MAX.getValueInt(getController());
                if (!(server.getThreadPool() instanceof QueuedThreadPool) || connector.getExecutor() != server.getThreadPool()) {
                    logWarning("Failed to configure maximum number of worker threads. Using default");
                } else {
                    ((QueuedThreadPool) server.getThreadPool()).setMaxThreads(max);

                    logFine("Configured maximum number of worker threads: " + max);
                }
            }
        } catch (Exception e) {
            // Any start failure, such as a port already in use, is treated as fatal: it is logged
            // and the whole controller exits with status 1.
            logSevere("Unable to open web interface on port "
                + getPort() + ". Shuting down. " + e, e);
            getController().exit(1);
        }
    }

    /**
     * Collects the host addresses of all local IPv4 interfaces as one comma-separated string, such
     * as "A, B" for two addresses. Returns an empty string when none qualify; if the lookup
     * throws, the text built so far is returned.
     */
    public String getLocalAddresses() {
        String localHosts = "";
        try {
            for (InterfaceAddress address : NetworkUtil.getAllLocalNetworkAddresses().keySet()) {
                InetAddress inetAddress = address.getAddress();
                // Loopback and multicast addresses are skipped, as are IPv6 addresses just below.
                if (inetAddress.isLoopbackAddress() || inetAddress.isMulticastAddress()) {
                    continue;
                }
                if (!(inetAddress instanceof Inet4Address)) {
                    continue;
                }
                localHosts += inetAddress.getHostAddress();
                localHosts += ", ";
            }
            // Each address was followed by ", ", so the last two characters are cut to drop the
            // trailing separator.
            if (localHosts.length() > 0) {
                localHosts = localHosts.substring(0, localHosts.length() - 2);
            }
        } catch (Exception e) {
            // ignore
        }
        return localHosts;
    }

    /**
     * Web plugins are unregistered before Jetty stops, so their components are removed while the
     * server is still up. Only plugins that are themselves WebPlugin instances are handled here,
     * whereas registerRoutes also reaches WebPlugin delegates inside a PluginWrapper.
     */
    public void stopServer() {

        for (Plugin plugin : getController().getPluginManager().getPlugins()) {
            if (plugin instanceof WebPlugin) {
                ((WebPlugin) plugin).unregisterWebComponents(this);
            }
        }

        // Nothing to stop when startWebInterface never ran. The session ID manager, if present, is
        // stopped before the server itself.
        if (serverHolder != null) {
            try {
                if (serverHolder.getServer().getSessionIdManager() != null) {
                    serverHolder.getServer().getSessionIdManager().stop();
                }
                serverHolder.getServer().stop();
            } catch (InterruptedException e) {
                logFine("Interrupted while shutdown jetty web server: " + e);
            } catch (Exception e) {
                logWarning("Unable to shutdown jetty web server gracefully: "
                    + e, e);
            }
        }
    }

    // Helpers *********************************************************************************************************

    public boolean isEnabled() {
        // A port of zero or less in the configuration turns off the whole web interface, both
        // startWebInterface and launchServer.
        return ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(getController()) > 0;
    }

    public int getPort() {
        return ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(getController());
    }

    public int getSslPort() {
        return ConfigurationServerEntry.SSL_WEBINTERFACE_PORT.getValueInt(getController());
    }

    private void registerServlets(String contextPath) {
        serverHolder.addFilter(ResourceServlet.class);

        // compression
        if (ConfigurationServerEntry.WEB_ZIP_COMPRESSION.getValueBoolean(getController())) {
            // Gzip compression is added only when it is enabled in the configuration.
            serverHolder.addFilter(GzipFilter.class);
        }

        ProxyServlet remoteRequestHelper = new ProxyServlet(getController());
        ServletHolder remoteRequestHelperHolder = new ServletHolder(remoteRequestHelper);
        // Jetty init parameters for the proxy: target URI "/", logging on, and cookies passed
        // through.
        remoteRequestHelperHolder.setInitParameter("targetUri", "/");
        remoteRequestHelperHolder.setInitParameter("log", "true");
        remoteRequestHelperHolder.setInitParameter("preserveCookies", "true");
        serverHolder.addServletHolder(remoteRequestHelperHolder, "/proxy/*");

        serverHolder.addServlet(new ContextPathFilter(contextPath), "/*");

        serverHolder.addFilter(HeaderFilter.class);
        serverHolder.addServlet(new FrameOptionsFilter(getController()), "/*");
        serverHolder.addServlet(new SkinFilter(getController()), "/*");
        serverHolder.addServlet(new DefaultServlet(), "/*");
        serverHolder.addServlet(new RootServlet(getController()), "/*");

        // The shared path tracking servlet is mounted here, so the paths and prefixes recorded
        // later in registerRoutes and by plugins are the ones it sees at runtime.
        serverHolder.addServlet(pathTrackingServlet, "/*");
        serverHolder.addServlet(new CookieFilter(getController()), "/*");
        serverHolder.addServlet(new ProxyFilter(getController(), remoteRequestHelper), "/*");
        serverHolder.addServlet(new RedirectFilter(getController()), "/*");

        // Access control comes after the proxy and redirect handling and before NotFoundServlet in
        // this sequence.
        AccessFilter accessFilter = new AccessFilter(getController());
        serverHolder.addServlet(accessFilter, "/*");
        serverHolder.addServlet(new NotFoundServlet(), "/*");
        serverHolder.addServlet(new FederationV2Servlet(getController()), FEDERATION_V2_PATH + "/*");

    }

    /**
     * Maps every page, resource and API route. addRegisteredServlet also records the path in the
     * path tracking servlet; addUnregisteredServlet only maps it. Some servlets are mapped more
     * than once, either as a shared instance or as separate instances. Web plugins register
     * part-way through, after the API routes and before the remaining page routes.
     */
    private void registerRoutes() {

        // One HomePageServlet instance serves both "/index.html" and "/", so both paths share its
        // state.
        HomePageServlet homePageServlet = new HomePageServlet(getController());
        addUnregisteredServlet(homePageServlet, "/index.html");
        addUnregisteredServlet(homePageServlet, "/");
        addRegisteredServlet(new ShopServlet(getController()), "/shop/*");
        addUnregisteredServlet(new ResetPasswordServlet(getController()), "/myaccount/reset");


        addRegisteredServlet(new UnlockServlet(getController()), "/unlock");

        // Two separate SyncServlet instances, one for each path, neither recorded in the path
        // tracking servlet.
        addUnregisteredServlet(new SyncServlet(getController()), "/syncallfolders");
        addUnregisteredServlet(new SyncServlet(getController()), "/sync");

        addRegisteredServlet(new AvailabilityServlet(getController()), TEST_AVAILABILITY_PATH);
        addRegisteredServlet(new AuthSuccessServlet(getController()), "/authsuccess");

        // resources
        addRegisteredServlet(new StaticResourceServlet(getController()), "/js/*");
        // Each static resource prefix gets its own StaticResourceServlet instance, and each path
        // is recorded because these are registered mappings.
        addRegisteredServlet(new StaticResourceServlet(getController()), "/css/*");
        addRegisteredServlet(new StaticResourceServlet(getController()), "/icon/*");
        addRegisteredServlet(new StaticResourceServlet(getController()), "/images/*");
        addRegisteredServlet(new StaticResourceServlet(getController()), "/html/*");
        addRegisteredServlet(new StaticResourceServlet(getController()), "/locales/*");
        addRegisteredServlet(new StaticResourceServlet(getController()), "/skins/*");
        addRegisteredServlet(new StaticResourceServlet(getController()), "/fonts/*");
        addRegisteredServlet(new StaticResourceServlet(getController()), "/yui/*");
        addRegisteredServlet(new ThumbnailAvatarServlet(getController()), AVATARS_PATH + "/*");
        addRegisteredServlet(new FaviconServlet(getController()), "/favicon.ico");
        addRegisteredServlet(new FaviconServlet(getController()), "/apple-touch-icon.png");
        addRegisteredServlet(new TosServlet(getController()), TOS_PATH + "/*");

        // LoginService
        addRegisteredServlet(new LoginServlet(getController()), "/login" + "/*");
        // LogoutService
        addRegisteredServlet(new LogoutServlet(getController()), "/logout" + "/*");
        // A second LogoutServlet instance also handles the single sign-out path, so logging out
        // from there goes through the same servlet code as "/logout".
        addRegisteredServlet(new LogoutServlet(getController()), "/Shibboleth.sso/Logout/*");

        // ActivationService
        addRegisteredServlet(new ActivationServlet(getController()), ACTIVATION_PATH + "/*");

        addRegisteredServlet(new PasswordRecoverServlet(getController()), "/password_recover/*");
        addRegisteredServlet(new AccountRecoverServlet(getController()), "/account_recover/*");
        addRegisteredServlet(new RegisterServlet(getController()), "/register");
        addRegisteredServlet(new ConfirmationServlet(getController()), "/confirmation");
        addRegisteredServlet(new ChangePasswordServlet(getController()), "/changepassword");

        // Download the client
        ClientDownloadServlet clientDownloadServlet = new ClientDownloadServlet(
            getController());
        addRegisteredServlet(clientDownloadServlet, "/download_client/*");

        // My account page
        addUnregisteredServlet(new MyAccountServlet(getController()), "/myaccount/*");

        addUnregisteredServlet(new FoldersTableServlet(getController()), FOLDERS_TABLE_PATH + "/*");

        addUnregisteredServlet(new VersionsServlet(getController()), VERSIONS_PATH + "/*");

        addUnregisteredServlet(new LinksTableServlet(getController()), LINKS_TABLE_PATH + "/*");

        addUnregisteredServlet(
            new ConfigTableServlet(getController()), "/configtable/*");

        // Servers and storages
        addUnregisteredServlet(
            new ServersTableServlet(getController()), "/serverstable/*");
        addUnregisteredServlet(
            new StoragesTableServlet(getController()), "/storagestable/*");
        addUnregisteredServlet(
            new FederationTableServlet(getController()), "/federationtable/*");

        // News
        addUnregisteredServlet(new NewsServlet(getController()), "/news/*");

        // Thumbnails
        addRegisteredServlet(new ThumbnailAvatarServlet(getController()), THUMB_PATH + "/*");

        // Open file link
        addRegisteredServlet(new OpenFileServlet(getController()), OPEN_PATH + "/*");
        // Upload and download are also mapped under "/ul" and "/dl" further down as registered
        // routes, each with its own instance.
        addUnregisteredServlet(new UploadServlet(getController()), UPLOAD_PATH + "/*");
        addUnregisteredServlet(new DownloadServlet(getController()), DOWNLOAD_PATH + "/*");

        //OnlyOffice and WOPI
        addRegisteredServlet(new OnlyOfficeServlet(getController()), ONLY_OFFICE_PATH + "/*");
        addRegisteredServlet(new WopiHandler(getController()), WOPI_FILES_PATH + "/*");
        // Download of a file link
        addRegisteredServlet(new DownloadServlet(getController()), DL_PATH + "/*");

        // Download with password authentication
        addRegisteredServlet(new DlPasswordServlet(getController()), DL_PASSWORD_PATH + "/*");

        addRegisteredServlet(new FileLinkPage(getController()),
            GET_LINK_PATH + "/*");

        // Mapped to the exact path with no wildcard, so sub-paths do not match this servlet.
        addRegisteredServlet(new PrepareFileLinkServlet(getController()), PREPARE_FILE_LINK_PATH);

        // Upload file
        addRegisteredServlet(new UploadServlet(getController()), UL_PATH + "/*");

        // The RPC servlet is also an exact-path mapping.
        addRegisteredServlet(new RpcServlet(getController()), RPC_PATH);

        // The activation and license service routes exist only when the internal-use feature is
        // on.
        if (Feature.INTERNAL_USE.isEnabled()) {
            // Activation
            addRegisteredServlet(new ActivateServlet(getController()), "/activate");
            addRegisteredServlet(new LicenseServlet(getController()), "/service/license");
        }

        // Federation Services
        addUnregisteredServlet(
            new FederationServiceServlet(getController()),
            FEDERATION_V2_SERVICE_TABLE_PATH);
        // FederationServiceServlet is mapped three times with separate instances: the service
        // table (unregistered), the service path (registered) and the "federation" API route
        // further down.
        addRegisteredServlet(
            new FederationServiceServlet(getController()),
            FEDERATION_V2_SERVICE_PATH);
        // Federation Invitation service
        addRegisteredServlet(
            new FederationInvitationServlet(getController()),
            FEDERATION_V2_INVITATION_PATH);
        // Federation Accounts service
        addRegisteredServlet(
            new FederationAccountsServlet(getController()),
            FEDERATION_V2_ACCOUNTS_PATH);

        addUnregisteredServlet(
            new OAuthAllowPage(getController()), OAUTH_ALLOW_PATH);
        addRegisteredServlet(
            new OAuthTokenServlet(getController()), OAUTH_TOKEN_PATH);

        // WebDAV
        addRegisteredServlet(new WebDavServlet(getController()), "/webdav/*");
        addPathPrefix("/webdav/*");

        // API
        final AccountStatusService accountStatusService = new AccountStatusService(getController());
        addApiServlet(new UploadServlet(getController()), "upload");
        addApiServlet(new OrganizationsAPIServlet(getController(), accountStatusService), "organizations");
        addApiServlet(new AccountsAPIServlet(getController(), accountStatusService), "accounts");
        addApiServlet(new CustomersAPIServlet(getController()), "customers");
        addApiServlet(new InvoicesAPIServlet(getController()), "invoices");
        addApiServlet(new AutoCompleteAPIServlet(getController()), "autocomplete");
        addApiServlet(new FoldersAPIServlet(getController()), "folders");
        addApiServlet(new FilesAPIServlet(getController()), "files");
        addApiServlet(new StoragesAPIServlet(getController()), "storages");
        addApiServlet(new GroupsAPIServlet(getController(), accountStatusService), "groups");
        addApiServlet(new OAuthAPIServlet(getController()), "oauth");
        addApiServlet(new ServersAPIServlet(getController()), "servers");
        addApiServlet(new InvitationAPIServlet(getController()), "invitations");
        addApiServlet(new PreferencesAPIServlet(getController()), "preferences");
        addApiServlet(new DevicesAPIServlet(getController()), "devices");
        addApiServlet(new NewsAPIServlet(getController()), "news");
        addApiServlet(new SearchAPIServlet(getController()), "search");
        addApiServlet(new LogAPIServlet(getController()), "logs");

        // legacy
        addLegacyApiServlet(new ConfigAPIServlet(getController()), "config");
        // configurations and federation go through the current API helper, while config, messages,
        // idpd, filelink and license use the legacy helper, whose paths are recorded but which
        // adds no prefix.
        addApiServlet(new ConfigurationAPIServlet(getController()), "configurations");
        addApiServlet(new FederationServiceServlet(getController()), "federation");
        addLegacyApiServlet(new MessagesAPIServlet(getController()), "messages");
        addLegacyApiServlet(new IDPAPIServlet(getController()), "idpd");
        addLegacyApiServlet(new FileLinkAPIServlet(getController()), "filelink");
        // filelink is the only legacy API that also gets an explicit prefix, added here by hand.
        addPathPrefix("/api/filelink/*");
        addLegacyApiServlet(new LicenseAPIServlet(getController()), "license");

        // register web components of plugins now
        for (Plugin plugin : getController().getPluginManager().getPlugins()) {
            // Plugins register through this same WebInterface, so they can use
            // addRegisteredServlet, addUnregisteredServlet and addPathPrefix. A PluginWrapper is
            // unwrapped once, and its delegate is used when it is a WebPlugin.
            if (plugin instanceof WebPlugin) {
                ((WebPlugin) plugin).registerWebComponents(this);
            } else if (plugin instanceof PluginWrapper) {
                Plugin deligate = ((PluginWrapper) plugin).getDeligate();
                if (deligate instanceof WebPlugin) {
                    ((WebPlugin) deligate).registerWebComponents(this);
                }
            }
        }

        // These page routes come after the plugin registration loop, so they are mapped after
        // anything the plugins added.
        addUnregisteredServlet(
            new FolderUploadFormPage(getController()), UPLOAD_FORM_PATH);

        addUnregisteredServlet(
            new OnlyOfficeEditPage(getController()), EDIT_PATH + "/*");

        // Folder list json
        addUnregisteredServlet(
            new FolderListServlet(getController()), "/foldersjson");

        // New Join Folder
        addUnregisteredServlet(
            new NewJoinFolderServlet(getController()), NEW_JOIN_FOLDER_PATH);

        // Files of the folder in json list
        addUnregisteredServlet(
            new FilesJsonServlet(getController()), "/filesjson/*");

        // Serves the "/files/<id>" links that getFolderUrl builds.
        addUnregisteredServlet(
            new PublicFolderRedirectServlet(getController()), FILES_PATH + "/*");
        addRegisteredServlet(
            new PublicFileServlet(getController()), PUBLIC_PATH + "/*");

        // Organization servlet
        addUnregisteredServlet(
            new OrganizationServlet(getController()), "/organization/*");

        // Computers
        addUnregisteredServlet(
            new ComputersTableServlet(getController()), "/computerstable/*");

        addUnregisteredServlet(
            new ComputersJsonServlet(getController()), COMPUTERS_JSON_PATH + "/*");
        addUnregisteredServlet(new ComputerConfigServlet(getController()), "/computerconfig/*");

        // Folder invitation
        addUnregisteredServlet(
            new FolderInviteServlet(getController()), "/folderinvite/*");

        // Leave device from folder
        addUnregisteredServlet(
            new LeaveFolderServlet(getController()), "/leavefolder/*");

        addApiServlet(new ComputerConfigServlet(getController()), "computers");

        // MOBILE ***************************************************************

        MobilePageServlet mobilePageServlet = new MobilePageServlet(
            getController());
        addUnregisteredServlet(mobilePageServlet, "/m");
        addUnregisteredServlet(mobilePageServlet, "/m/");
        addUnregisteredServlet(new MobilePageServlet(getController()), "/m/files/*");

        // Each mobile variant is a separate MobilePageServlet whose options are set before
        // mapping; the gallery hides navigation and header.
        MobilePageServlet mobileGallery = new MobilePageServlet(getController());
        mobileGallery.getOptions().setShowNavigation(false);
        mobileGallery.getOptions().setShowHeader(false);
        addUnregisteredServlet(mobileGallery, "/m/gallery/*");

        // The music player variant hides navigation, upload and download but shows the header.
        MobilePageServlet mobileMusicPlayer = new MobilePageServlet(getController());
        mobileMusicPlayer.getOptions().setShowNavigation(false);
        mobileMusicPlayer.getOptions().setShowUpload(false);
        mobileMusicPlayer.getOptions().setShowDownload(false);
        mobileMusicPlayer.getOptions().setShowHeader(true);
        addUnregisteredServlet(mobileMusicPlayer, "/m/musicplayer/*");

        // The test variant explicitly shows both navigation and header.
        MobilePageServlet mobileTest = new MobilePageServlet(getController());
        mobileTest.getOptions().setShowNavigation(true);
        mobileTest.getOptions().setShowHeader(true);
        addUnregisteredServlet(mobileTest, "/m/test/*");
        addUnregisteredServlet(new MobileInviteServlet(getController()), "/m/invite/*");
        addUnregisteredServlet(new MobileUploadServlet(getController()), "/m/upload/*");
        // Mobile static resources get their own StaticResourceServlet instances and registered
        // paths, apart from the desktop resource prefixes.
        addRegisteredServlet(new StaticResourceServlet(getController()), "/m/js/*");
        addRegisteredServlet(new StaticResourceServlet(getController()), "/m/css/*");
        addRegisteredServlet(new StaticResourceServlet(getController()), "/m/images/*");

        // WebSocket endpoints are registered last, under their own path constants.
        addRegisteredServlet(new WebSocketServlet(getController()), WEBSOCKET_PATH + "/*");
        addRegisteredServlet(new WebSocketClientServlet(getController()), WEBSOCKET_CLIENT_PATH + "/*");
    }

    public void addPathPrefix(String prefix) {
        pathTrackingServlet.addPrefix(prefix);
    }

    /**
     * Maps without recording the path in the path tracking servlet; addRegisteredServlet below is
     * the recording variant.
     */
    public void addUnregisteredServlet(Servlet servlet, String path) {
        addServletMapping(servlet, path, true);
    }

    public void addRegisteredServlet(Servlet servlet, String path) {
        addServletMapping(servlet, path, false);
    }

    private void addApiServlet(Servlet servlet, String path) {
        addServletMapping(servlet, WAPI_PATH + "/" + path + "/*", true);
        addUnregisteredServlet(servlet, API_PATH + "/" + path + "/*");

        addPathPrefix(API_PATH + "/" + path + "/*");
    }

    /**
     * Unlike addApiServlet, both the "/wapi" and "/api" paths are recorded, and no prefix is
     * added.
     */
    private void addLegacyApiServlet(Servlet servlet, String path) {
        addServletMapping(servlet, WAPI_PATH + "/" + path + "/*", false);
        addServletMapping(servlet, API_PATH + "/" + path + "/*", false);
    }

    /**
     * Every route helper ends here. It needs serverHolder, so it may only run after
     * startWebInterface has created it, as during registerRoutes or plugin registration.
     */
    private void addServletMapping(Servlet servlet, String path, boolean unregistered) {
        serverHolder.mapServlet(servlet, path);
        if (!unregistered) {
            pathTrackingServlet.addPath(path);
        }
    }

    /**
     * Configures Velocity to load templates through a class-based resource loader, with a parser
     * pool of five and logging routed to VelocityLogSystem. A failure is logged as severe but not
     * rethrown, so startup goes on without working templates.
     */
    private void initVelocity() {
        try {
            Properties properties = new Properties();
            properties.setProperty("resource.loader", "class");
            properties.setProperty(
                "class.resource.loader.description",
                "Velocity Classpath Resource Loader");
            C.setClassLoader(resourcesClassLoader);
            properties.setProperty(
                "class.resource.loader.class",
                "de.prinonor.powerfolder.server.web.F.C");
            properties.setProperty("parser.pool.size", "5");
            properties.setProperty("runtime.log.logsystem.class", VelocityLogSystem.class.getName());
            Velocity.init(properties);
        } catch (Exception e) {
            logSevere("Unable to initialize Velocity. " + e, e);
        }
    }

    /**
     * Tests the URL for a correct powerfolder peer response.
     */
    public boolean isPortalAvailable(String url) {
        // Appends the availability path to the trimmed URL, so a trailing slash in the input
        // produces a double slash.
        URL u;
        try {
            u = new URL(url.trim() + WebInterface.TEST_AVAILABILITY_PATH);
        } catch (MalformedURLException e) {
            logWarning("Web portal not accessible on " + url + ". " + e);
            return false;
        }

        InputStream in = null;
        try {
            URLConnection urlc = u.openConnection();
            // Connect and read timeouts of two seconds each keep a slow or unreachable host from
            // blocking the caller for long.
            urlc.setConnectTimeout(2000);
            urlc.setReadTimeout(2000);
            urlc.connect();
            in = urlc.getInputStream();
            // Only the first response line is read. The portal counts as available when that line
            // contains this node's own ID, so a server that answers but returns a different ID
            // yields false.
            String myId = getController().getMySelf().getId();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in, Convert.UTF8));
            String avail = rd.readLine();
            return avail.contains(myId);
        } catch (Exception e) {
            // Any failure, including timeouts, connection errors or a missing first line, is
            // logged at fine level and reported as unavailable.
            logFine("Web portal not available on " + url + ". " + e);
            logFiner(e);
            return false;
        } finally {
            // The input stream is closed in every case, and errors while closing are ignored so
            // they cannot change the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
