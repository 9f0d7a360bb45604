/*
 * Servlet filter that decides, for each HTTP request, whether this server handles it, the browser
 * is redirected, or the request goes through ReverseProxyServlet to another server. doFilter lets
 * non-HTTP requests and URIs starting with a PASSTHROUGH_PATHS prefix through at once. Otherwise
 * it mounts the folders the request refers to, then routes by folder hosting server, then by
 * account server for non-admins or chosen target server for admins, unless a local override is
 * set. Every proxy path stores the chosen ServerInfo in the "TARGET_SERVER" request attribute
 * before calling proxyServlet.service. A nonzero proxied count stops a second hop. Requests
 * handled here get the server ID and name headers.
 */
package de.prinonor.powerfolder.server.web.tunnel;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.ClusterBalancer;
import de.prinonor.powerfolder.server.cluster.FolderMounter;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.federation.FederationServiceManager;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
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

import org.apache.http.client.ClientProtocolException;

/**
 * Reverse proxy request with {@link de.prinonor.powerfolder.security.AdminPermission}
 * to the target (remote) server. E.g. an server administrator can asign the
 * parameter <code>targetServerID</code> to a request to inspect another server
 * from the web interface of this server.
 * <p/>
 * Requests to the {@link #PASSTHROUGH_PATHS} are always served locally.
 * <p/>
 * FolderServer tries to proxy request if :
 * <p/>
 * - folder ID given
 * <p/>
 * - folder is hosted by a different server
 * <p/>
 */
public class ReverseProxyFilter extends PFComponent implements Filter {

    /**
     * Response header names that addServerHeaders fills with this server's ID and name on every
     * request passed down the local chain.
     */
    private static final String SERVER_ID_HEADER = "PF-Server-ID";
    private static final String SERVER_NAME_HEADER = "PF-Server-Name";

    /**
     * Request parameter to indicate the proxy to the server
     */
    public static final String TARGET_SERVER_ID_PARAM = "targetServerID";

    /**
     * Receives each request routed away from this server, always after the "TARGET_SERVER"
     * attribute has been set on that request.
     */
    private ReverseProxyServlet proxyServlet;
    /**
     * Obtained from the plugin's user directory and used for server liveness checks (isServerDead,
     * isServerAlive) and for moving an account to the server it is online on.
     */
    private ClusterBalancer clusterManager;
    /**
     * Used by mountRequestFolders before routing, and by proxyToFolderServer to take over folders
     * of a dead cluster server.
     */
    private FolderMounter folderMounter;
    /**
     * Read once at construction from HTTP_REVERSE_PROXY_TO_SELF. When true, a request that no
     * routing step handled and that was not yet proxied goes through the proxy servlet to this
     * server instead of the local chain.
     */
    private boolean reverseProxyToSelf;

    /**
     * Entries are matched with startsWith, so they act as prefixes: "/css" covers "/css/main.css"
     * but also any URI such as "/cssx". Being public and mutable, entries added elsewhere take
     * effect on the next request.
     */
    public static Set<String> PASSTHROUGH_PATHS = new HashSet<String>();

    // DO NOT proxy these requests
    static {
        PASSTHROUGH_PATHS.add("/rpc");
        PASSTHROUGH_PATHS.add("/payment");
        PASSTHROUGH_PATHS.add("/activate");
        PASSTHROUGH_PATHS.add("/service");
        PASSTHROUGH_PATHS.add("/login");
        PASSTHROUGH_PATHS.add("/logout");
        PASSTHROUGH_PATHS.add("/favicon.ico");
        PASSTHROUGH_PATHS.add("/js");
        PASSTHROUGH_PATHS.add("/css");
        PASSTHROUGH_PATHS.add("/icon");
        PASSTHROUGH_PATHS.add("/skin");
        PASSTHROUGH_PATHS.add("/yui");
        PASSTHROUGH_PATHS.add("/admin/images");
        PASSTHROUGH_PATHS.add("/admin/css");
        PASSTHROUGH_PATHS.add("/admin/js");
        PASSTHROUGH_PATHS.add("/admin/groups");
        PASSTHROUGH_PATHS.add("/admin/groups.edit");
        PASSTHROUGH_PATHS.add("/register/server");
        PASSTHROUGH_PATHS.add("/m/js");
        PASSTHROUGH_PATHS.add("/m/css");
        PASSTHROUGH_PATHS.add("/m/images");
        PASSTHROUGH_PATHS.add("/invite");
        PASSTHROUGH_PATHS.add("/download_client");
        PASSTHROUGH_PATHS.add("/client_deployment");
        PASSTHROUGH_PATHS.add("/cluster");
        PASSTHROUGH_PATHS.add("/cmp/monitor");
        PASSTHROUGH_PATHS.add("/testavailability");
        PASSTHROUGH_PATHS.add("/branding");
        PASSTHROUGH_PATHS.add("/locales");
        PASSTHROUGH_PATHS.add("/images");
        PASSTHROUGH_PATHS.add("/fonts");
        PASSTHROUGH_PATHS.add("/avatars");
        PASSTHROUGH_PATHS.add("/websocket");
        PASSTHROUGH_PATHS.add("/websocket_client");
        PASSTHROUGH_PATHS.add("/d2d");
        PASSTHROUGH_PATHS.add("/api/idpd");
        PASSTHROUGH_PATHS.add("/folderstable");
        PASSTHROUGH_PATHS.add("/wapi/messages");
    }

    /**
     * Resolves the folder mounter and cluster manager from the server plugin and checks each with
     * Reject.ifNull right after lookup, so construction needs both to exist. The
     * reverse-proxy-to-self flag is fixed for the filter's lifetime.
     */
    public ReverseProxyFilter(Controller controller,
        ReverseProxyServlet proxyServlet)
    {
        super(controller);
        this.proxyServlet = proxyServlet;
        this.folderMounter = ServerPlugin.findInstance(getController()).getFolderMounter();
        Reject.ifNull(folderMounter, "Folder mounter");
        this.clusterManager =
            ServerPlugin.findInstance(getController()).getUserDirectory();
        Reject.ifNull(clusterManager, "Cluster manager");
        this.reverseProxyToSelf =
            ConfigurationServerEntry.HTTP_REVERSE_PROXY_TO_SELF.getValueBoolean(getController());
    }

    /**
     * Routing order is fixed: passthrough prefixes, folder mounting, folder server, then account
     * or target server, then proxy-to-self, then the local chain. Each proxying or redirecting
     * branch returns without calling chain.doFilter.
     */
    @Override
    public void doFilter(ServletRequest servletRequest,
        ServletResponse servletResponse, FilterChain chain)
        throws IOException, ServletException
    {
        // Non-HTTP requests continue down the chain unchanged and get no server headers, since the
        // header code needs HttpServletResponse.
        if (!(servletRequest instanceof HttpServletRequest)
            || !(servletResponse instanceof HttpServletResponse))
        {
            chain.doFilter(servletRequest, servletResponse);
            return;
        }

        // Resolve components that were not available yet
        if (folderMounter == null) {
            // Looked up again on each request for as long as the field is still null.
            folderMounter = ServerPlugin.findInstance(getController()).getFolderMounter();
        }
        if (clusterManager == null) {
            clusterManager = ServerPlugin.findInstance(getController()).getUserDirectory();
        }

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String requestURI = request.getRequestURI();

        // DO NOT proxy pass through request
        for (String pass : PASSTHROUGH_PATHS) {
            // Example: "/admin/js/app.js" starts with "/admin/js", so it is served locally with
            // server headers and no folder mounting. HashSet iteration order does not matter
            // because any match has the same outcome.
            if (requestURI.startsWith(pass)) {
                addServerHeaders(response);
                chain.doFilter(servletRequest, servletResponse);
                return;
            }
        }

        // Null for requests without an authenticated session. Such requests skip account and
        // target routing and can only be routed by folder ID.
        Account account = SessionAuth.getAccount();

        // The folder ID may be blank. proxyToFolderServer is then skipped.
        RequestContext context = RequestContext.fromRequest(request);
        String folderId = context.getFolderId();

        // Try to mount a folder
        mountRequestFolders(request);

        // A non-null local override skips folder, account and target routing. Proxy-to-self below
        // still applies.
        if (context.getLocalOverride() == null) {
            if (StringUtils.isNotBlank(folderId)) {
                // Folder routing comes first. A false result falls through to account-based
                // routing for the same request.
                if (proxyToFolderServer(request, response, chain, folderId)) {
                    return;
                }
            }
            if (account != null) {
                // Accounts without AdminPermission always go to the server hosting their account.
                // Admins may choose any server through the targetServerID parameter.
                if (!account.hasPermission(AdminPermission.INSTANCE)) {
                    if (proxyToAccountServer(request, response, account)) {
                        return;
                    }
                } else {
                    if (proxyToTargetServer(request, response, account)) {
                        return;
                    }
                }
            }
        }

        // A nonzero count means the request already came through a reverse proxy hop. Proxying it
        // again could bounce it between servers endlessly.
        boolean alreadyProxied = ReverseProxyServlet.getProxiedCount(request) != 0;
        if (reverseProxyToSelf && !alreadyProxied) {
            // Targets this server's own ServerInfo, so the request passes through the proxy
            // servlet back to this node.
            request.setAttribute("TARGET_SERVER",
                    ServerPlugin.findInstance(getController()).getServerInfo());
             try {
                 // A ClientProtocolException is swallowed. The response holds whatever the proxy
                 // servlet wrote, and the local chain is not run.
                 proxyServlet.service(request, response);
             } catch (ClientProtocolException e) {
                 // ignore - proxy failed
             }
             return;
        }

        // Reached when nothing proxied or redirected: served by this server.
        addServerHeaders(response);
        chain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Tries to determine a proxy target server which is not dead (maybe
     * disconnected).
     * <p>
     * First this uses the {@link #TARGET_SERVER_ID_PARAM} request attribute or
     * parameter.
     * <p>
     * If no server found from this: Use session attribute.
     * <p>
     * If no server found from this: Use server of the given account.
     * <p>
     * If server found and requires reverse proxying, then generate proxy
     * request.
     * <p>
     * Requests that were already proxied or target this server are served
     * locally to avoid an endless loop.
     * 
     * @return true if request has been proxied. Serve request locally
     *         otherwise.
     */
    private boolean proxyToTargetServer(HttpServletRequest request,
        HttpServletResponse response, Account account) throws ServletException,
        IOException
    {
        boolean alreadyProxied = ReverseProxyServlet.getProxiedCount(request) != 0;
        // Only the value found first is used. A blank or missing value moves on to the next
        // source.
        String targetServerIDParameter =
            (String) request.getAttribute(TARGET_SERVER_ID_PARAM);
        if (StringUtils.isBlank(targetServerIDParameter)) {
            targetServerIDParameter = request
                .getParameter(TARGET_SERVER_ID_PARAM);
        }
        if (StringUtils.isBlank(targetServerIDParameter)) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                targetServerIDParameter = (String) session
                    .getAttribute(TARGET_SERVER_ID_PARAM);
            }
        }
        if (StringUtils.isBlank(targetServerIDParameter) && account != null) {
            targetServerIDParameter = account.getServer() != null
                ? account.getServer().getId()
                : null;
        }
        if (StringUtils.isBlank(targetServerIDParameter)) {
            return false;
        }

        // Storing the resolved ID in an existing session makes later requests without the
        // parameter go to the same server. getSession(false) never creates a session here.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.setAttribute(TARGET_SERVER_ID_PARAM,
                targetServerIDParameter);
        }

        // Checked after the session update, so the chosen server is still remembered when this hop
        // is served locally.
        if (alreadyProxied) {
            if (isFine()) {
                logFine("Request from " + request.getRemoteAddr()
                    + " already proxied by PowerFolder, serving local");
            }
            return false;
        }

        ServerInfo localServer = ServerPlugin.findInstance(getController())
            .getServerInfo();
        // Example: an admin on server "S1" passing targetServerID=S1 is served locally without a
        // proxy hop.
        if (localServer.getId().equals(targetServerIDParameter)) {
            // Don't proxy to myself
            return false;
        }

        // IDs unknown to the cache registry give null and are served locally. Servers the cluster
        // manager reports dead are skipped as well.
        ServerInfo targetServer = ServerServices.getInstance(getController())
            .getCacheRegistry().findByID(targetServerIDParameter);
        if (targetServer == null || clusterManager.isServerDead(targetServer)) {
            if (targetServer != null && isFine()) {
                logFine("Serving request locally. Won't reverse proxy from "
                    + request.getRemoteAddr() + " to dead server "
                    + targetServer.getName());
            }
            return false;
        }
        request.setAttribute("TARGET_SERVER", targetServer);
        try {
            proxyServlet.service(request, response);
        } catch (ClientProtocolException e) {
            // ignore - proxy failed
        }
        // True even when the proxy threw ClientProtocolException, so doFilter never runs the local
        // chain for this request.
        return true;
    }

    /**
     * Moves a non-admin account's request to the server hosting the account. It redirects when
     * that server has a different web URL, and proxies when the URL is the same. Returns true when
     * the response has been handled.
     */
    private boolean proxyToAccountServer(HttpServletRequest request,
        HttpServletResponse response, Account account) throws IOException,
        ServletException
    {
        boolean alreadyProxied = ReverseProxyServlet.getProxiedCount(request) != 0;
        ServerInfo accountServer = account.getServer();
        ServerInfo localServer = ServerPlugin.findInstance(getController())
            .getServerInfo();
        // Before routing, the account may be switched to a server where it is currently online.
        // The updated account is written to the account cache so later lookups see the new server.
        if (accountServer != null && !localServer.equals(accountServer)) {
            // Maybe account is online now on a different server
            boolean switched = clusterManager.switchAccountIfOnline(account);
            if (switched) {
                accountServer = account.getServer();
                ServerServices.getInstance(getController()).getAccountCache()
                    .store(account);
            }
        }
        // Redirect if not ya server
        if (accountServer != null && !localServer.equals(accountServer)) {
            // Redirect to account server
            if (StringUtils.isBlank(localServer.getWebUrl())
                || StringUtils.isBlank(accountServer.getWebUrl()))
            {
                // If no target url here at all, just serve the request local.
                return false;
            }

            // The target URL is derived by text replacement. With local web URL "A", account web
            // URL "B" and resolved URL "A/files", the target becomes "B/files". If the resolved
            // URL does not contain "A", nothing changes.
            String requestUrl = WebUrls.resolveUrl(getController(),
                request.getRequestURI());
            String targetUrl = requestUrl
                .replace(localServer.getWebUrl(), accountServer.getWebUrl());

            // Different URLs mean a browser redirect. The query string is appended again because
            // only the request URI was resolved, so "?id=5" is kept.
            if (!targetUrl.equals(requestUrl)) {
                if (StringUtils.isNotBlank((request.getQueryString()))) {
                    targetUrl = targetUrl + "?";
                    targetUrl = targetUrl + request.getQueryString();
                }
                if (isFine()) {
                    logFine(account.getUsername() + " is hosted on "
                        + accountServer.getName() + ". Requested URI: "
                        + request.getRequestURI()
                        + ". Sending redirect to " + targetUrl);
                }
                response.sendRedirect(targetUrl);
                return true;
            }

            // Equal URLs, for example servers sharing one public web URL, cannot be told apart by
            // redirect. The request is proxied if the account server is alive and this is not
            // already a proxied hop.
            boolean canProxy = clusterManager.isServerAlive(accountServer);
            if (canProxy) {
                if (!alreadyProxied) {
                    if (isFine()) {
                        logFine("" + account.getUsername() + " is served by "
                            + accountServer.getName()
                            + ". Proxing request to node: "
                            + request.getRequestURI());
                    }
                    request.setAttribute("TARGET_SERVER", accountServer);
                    try {
                        proxyServlet.service(request, response);
                    } catch (ClientProtocolException e) {
                        // ignore - proxy failed
                    }
                    return true;
                }
                if (isFine()) {
                    logFine("Request from " + request.getRemoteAddr()
                        + " already proxied by PowerFolder, serving local");
                }
            } else {
                logFine("Serving request locally. Won't reverse proxy from "
                    + request.getRemoteAddr() + " to dead server "
                    + accountServer.getName());
            }
        }
        // False means doFilter continues and normally serves the request locally.
        return false;
    }

    /**
     * Determine folder server and if not myself reverse proxy.
     * 
     * @return true if request has been served already. Serve request
     *         locally otherwise.
     */
    private boolean proxyToFolderServer(HttpServletRequest request,
        HttpServletResponse response, FilterChain chain, String folderId)
        throws ServletException, IOException
    {
        // Unlike the target path, this loop guard is only consulted when the folder's server has
        // the same URL as this one and must be proxied.
        boolean alreadyProxied = ReverseProxyServlet.getProxiedCount(request) != 0;
        ServerInfo folderServer = ServerServices.getInstance(getController())
            .getFolderSettingsDAO().findHostingServer(folderId);
        // A null hosting server means no hosting record for the folder, so the request is served
        // locally.
        boolean mountedLocally = folderServer != null;
        if (!mountedLocally) {
            return false;
        }

        if (isFine()) {
            logFine("Folder (" + folderId + ") is mounted on " + folderServer);
        }

        ServerInfo localServer = ServerPlugin.findInstance(getController())
            .getServerInfo();

        // If dead server and not self -> try self-mount once
        if (!folderServer.equals(localServer) && folderServer.isClusterServer()
            && clusterManager.isServerDead(folderServer))
        {
            // A folder on a dead cluster node is mounted here. On success this server counts as
            // the folder server, so the request is served locally instead of sent to the dead
            // node.
            FolderInfo mountInfo = FolderInfoFactory.lookupInstance(folderId);
            boolean mounted = folderMounter.mount(mountInfo);
            if (mounted) {
                folderServer = localServer;
            }
        }

        boolean notMine = !folderServer.equals(localServer);
        if (!notMine) {
            return false;
        }

        // Redirect if not ya server
        // Redirect to folder server
        String localUrl = WebUrls.resolveUrl(getController(),
            request.getRequestURI());
        // With a local web URL, the target is built by replacing it with the folder server's web
        // URL. Without one, the folder server builds the URL from the request URI.
        String targetUrl = null;
        if (localServer.getWebUrl() != null) {
            targetUrl = localUrl.replace(localServer.getWebUrl(),
                folderServer.getWebUrl());
        } else {
            targetUrl = folderServer.getURL(request.getRequestURI());
        }
        // Identical URLs mean both servers answer at the same address, so only an internal proxy
        // hop can reach the folder server. NullPointerException is swallowed here as well as
        // ClientProtocolException.
        if (targetUrl.equals(localUrl)) {
            // Same URL: proxy instead of redirect
            boolean canProxy = clusterManager.isServerAlive(folderServer);
            if (canProxy) {
                if (!alreadyProxied) {
                    if (isFine()) {
                        logFine("" + folderServer + " is mounted on "
                            + folderServer.getName()
                            + ". Proxing request to node: "
                            + request.getRequestURI());
                    }
                    request.setAttribute("TARGET_SERVER", folderServer);
                    try {
                        proxyServlet.service(request, response);
                    } catch (ClientProtocolException | NullPointerException e) {
                        // ignore this. Proxy failed.
                    }
                    return true;
                }
                if (isFine()) {
                    logFine("Request from " + request.getRemoteAddr()
                        + " already proxied by PowerFolder, serving local. Folder " + folderServer);
                }
            } else if (isFine()) {
                logFine("Won't reverse proxy request from "
                    + request.getRemoteAddr() + " to server "
                    + folderServer.getName() + ". Server is dead.");
            }
            // Falls back to local serving when the folder server is dead or the request was
            // already proxied once.
            return false;
        }

        if (isFine()) {
            logFine(folderServer + " is hosted on " + folderServer.getName()
                + ". Requested URI: " + request.getRequestURI()
                + ". Sending redirect to " + targetUrl);
        }
        // An offline federated service gets status 503, but false is returned. doFilter then
        // continues with account routing and may still run the local chain with that status
        // already set.
        if (folderServer.isFederatedService()
            && !FederationServiceManager.isOnline(folderServer)) {
            response.setStatus(StatusCode.SERVICE_UNAVAILABLE.getCode());
            return false;
        }
        // Without an Access-Token for the federated service answer these actions locally
        if (folderServer.isFederatedService()) {
            // For a federated server where the session account has no access token, the
            // "removeFolder" and "leave" actions run on the local chain. Returning true keeps
            // doFilter from processing the request again. The assembled URL is only logged.
            Account acc = SessionAuth.getAccount();
            if (acc != null && StringUtils.isBlank(acc.getToken(folderServer))) {
                if ("removeFolder".equals(request.getParameter("action"))) {
                    String answerLocal = targetUrl;
                    if (StringUtils.isNotBlank((request.getQueryString()))) {
                        answerLocal = answerLocal + "?"
                            + request.getQueryString();
                    }
                    logInfo(acc.getUsername()
                        + " has no Access-Token, answering local: "
                        + answerLocal);
                    addServerHeaders(response);
                    chain.doFilter(request, response);
                    return true;
                }
                if ("leave".equals(request.getParameter("action"))) {
                    String answerLocal = targetUrl;
                    if (StringUtils.isNotBlank((request.getQueryString()))) {
                        answerLocal = answerLocal + "?"
                            + request.getQueryString();
                    }
                    logInfo(acc.getUsername()
                        + " has no Access-Token, answering local: "
                        + answerLocal);
                    addServerHeaders(response);
                    chain.doFilter(request, response);
                    return true;
                }
            }
        }

        // Different URLs also end in a proxy hop here, not sendRedirect. The local web URL is
        // passed as the "serviceURL" attribute alongside the target server.
        request.setAttribute("serviceURL", localServer.getWebUrl());
        request.setAttribute("TARGET_SERVER", folderServer);
        try {
            proxyServlet.service(request, response);
        } catch (ClientProtocolException e) {
            // ignore this. Proxy failed.
        }
        return true;
    }

    /**
     * Tries to mount folders related the the request. If public applicable
     * folders are mounted.
     */
    private void mountRequestFolders(HttpServletRequest request) {
        // Builds its own RequestContext from the request. The folder ID may be replaced below for
        // WOPI requests.
        RequestContext context = RequestContext.fromRequest(request);
        String folderId = context.getFolderId();

        // 1. Account
        Account account = SessionAuth.getAccount();
        // Only authenticated accounts mount here: every folder of the account when no folder ID is
        // given, otherwise just the requested folder.
        if (account != null) {
            if (StringUtils.isBlank(folderId)) {
                // No folder, but mount as much as possible from account
                int mounted = folderMounter.mountAccountFolders(account);
                if (mounted > 0 && isFine()) {
                    logFine(request.getRequestURI() + " -> mounted "
                        + mounted + " folders of " + account.getUsername());
                }
            } else {
                FolderInfo foInfo = FolderInfoFactory.lookupInstance(folderId);
                boolean mounted = folderMounter.mount(foInfo);
                if (mounted && isFine()) {
                    logFine(request.getRequestURI() + " -> mounted folder "
                        + foInfo.getFolder(getController()).getName());
                }
            }
        }

        // 2. Public file web-link
        FileLink fileLink = context != null ? context.getFileLink() : null;
        // Public file links mount their folder only when the link has a public permission and
        // WEB_PUBLIC_ACCESS_ALLOWED is enabled, so anonymous link visitors can reach the file.
        if (fileLink != null && fileLink.getPublicPermission() != null && ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(getController())) {
            folderMounter.mount(fileLink.getFolderInfo());
        }

        // 3. Preparefilelink + OnlyOffice + WOPI
        if ((request.getRequestURI().startsWith("/preparefilelink"))
                || context.isOnlyOfficeRequest() || context.isWopiRequest())
        {
            // WOPI requests take their folder ID from the WOPI token rather than the request
            // context. No token means a null folder ID.
            if (context.isWopiRequest()) {
                WOPIToken wopiToken = WOPIToken.create(request);
                folderId = wopiToken != null ? wopiToken.getFolderId() : null;
            }
            // Runs for "/preparefilelink" URIs and OnlyOffice or WOPI requests whether or not an
            // account is logged in.
            folderMounter.mount(FolderInfoFactory.lookupInstance(folderId));
        }

    }

    /**
     * Adds the servers ID and Name to the response.
     */
    private void addServerHeaders(HttpServletResponse response) {
        // Applied on every local-chain path of doFilter, and on the federated local-answer path,
        // so clients can tell which node served them.
        ServerInfo localServer = ServerPlugin.findInstance(getController())
            .getServerInfo();
        response.setHeader(SERVER_ID_HEADER, localServer.getId());
        response.setHeader(SERVER_NAME_HEADER, localServer.getName());
    }

    /**
     * No filter init parameters are read. All setup happens in the constructor.
     */
    @Override
    public void init(FilterConfig filterConfig) {
        // NOP
    }

    /**
     * Nothing to release. The filter holds only references to shared components.
     */
    @Override
    public void destroy() {
        // NOP
    }
}
