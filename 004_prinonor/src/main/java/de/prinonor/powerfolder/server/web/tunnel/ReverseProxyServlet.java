/*
 * Forwards requests to another server, chosen per request from the ServerInfo stored under the
 * TARGET_SERVER attribute, building on the MITRE ProxyServlet. getTargetHost resolves the
 * destination in one of two ways: as a federation service URL, which marks the request with the
 * FEDERATED attribute, or as a cluster node reached over its tunnel URL or network address.
 * doExecute then reads that attribute to choose between the two HTTP clients made in
 * createHttpClient. copyRequestHeaders counts hops in the PF-Proxied header for cluster servers
 * and strips session credentials before requests go to other servers. The remaining overrides
 * rebuild form posts, outgoing URLs and response bodies.
 */
package de.prinonor.powerfolder.server.web.tunnel;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.directory.AuthenticationMethods;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.federation.FederationServiceManager;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.io.ContentLengthInputStream;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicNameValuePair;
import org.mitre.dsmiley.httpproxy.ProxyServlet;

/**
 * Proxies requests designated for particular servers.
 */
public class ReverseProxyServlet extends ProxyServlet {

    private static final Logger LOG
            = Logger.getLogger(ReverseProxyServlet.class.getName());

    /** An attribute containing the ServerInfo of the target server. */
    static final String targetServerAttribute = "TARGET_SERVER";

    /** An attribute declaring the request federated. */
    private static final String federatedAttribute = "FEDERATED";

    /**
     * A header that declares the count of how many servers proxied this
     * request.
     */
    private static final String proxiedHeader = "PF-Proxied";

    private final Controller controller;
    private final boolean dumpRequests; // for debugging
    /**
     * Set in createHttpClient and used only for requests marked FEDERATED.
     */
    private HttpClient federatedClient;
    /** Read (socket) timeout of proxied requests in milliseconds; -1 keeps the client's default. */
    private int readTimeout = -1;

    /**
     * Both timeouts are configured in seconds and stored in milliseconds, so 30 becomes 30000; a
     * blank setting leaves readTimeout at -1 and the inherited connectTimeout unchanged.
     */
    public ReverseProxyServlet(final Controller controller) {
        super();
        this.controller = controller;
        dumpRequests = ConfigurationServerEntry.WEB_DUMP_REQUESTS.getValueBoolean(controller);
        if (ConfigurationServerEntry.HTTP_REVERSE_PROXY_READ_TIMEOUT_SECONDS.hasNonBlankValue(controller)) {
            readTimeout = 1000 * ConfigurationServerEntry.HTTP_REVERSE_PROXY_READ_TIMEOUT_SECONDS.getValueInt(controller);
        }
        if (ConfigurationServerEntry.HTTP_REVERSE_PROXY_CONNECT_TIMEOUT_SECONDS.hasNonBlankValue(controller)) {
            connectTimeout = 1000 * ConfigurationServerEntry.HTTP_REVERSE_PROXY_CONNECT_TIMEOUT_SECONDS.getValueInt(controller);
        }
    }

    @Override
    protected RequestConfig buildRequestConfig() {
        // Only the socket timeout is overridden; every other setting comes from the base
        // configuration.
        return RequestConfig.copy(super.buildRequestConfig()).setSocketTimeout(readTimeout).build();
    }

    @Override
    protected HttpClient createHttpClient(RequestConfig requestConfig) {
        // Limit max connections.
        final int maxConnections
                = ConfigurationServerEntry.HTTP_REVERSE_PROXY_THREADS.getValueInt(controller);

        // Both counts are raised to at least 1 so the per-route divisions below never divide by
        // zero.
        int serverCount = ServerServices.getInstance(controller).getCacheRegistry().findAll().size();
        if (serverCount == 0) {
            serverCount = 1;
        }
        int federatedCount = ServerServices.getInstance(controller).getCacheRegistry().findValidatedFederationServices().size();
        if (federatedCount == 0) {
            federatedCount = 1;
        }

        // Federation client.
        final HttpClientBuilder byFederatedClientBuilder = Util.createHttpClientBuilder(controller);
        byFederatedClientBuilder.setDefaultRequestConfig(requestConfig);
        byFederatedClientBuilder.setMaxConnTotal(maxConnections);
        // The total is split evenly per route: 100 connections over 4 federation services allow 25
        // to each, and integer division drops any remainder.
        byFederatedClientBuilder.setMaxConnPerRoute(maxConnections / federatedCount);
        federatedClient = byFederatedClientBuilder.build();

        // Regular proxy client.
        final HttpClientBuilder builder = HttpClientBuilder.create();
        builder.setDefaultRequestConfig(requestConfig);
        builder.setMaxConnTotal(maxConnections);
        builder.setMaxConnPerRoute(maxConnections / serverCount);
        return builder.build();
    }

    @Override
    protected HttpResponse doExecute(HttpServletRequest servletRequest,
            HttpServletResponse servletResponse, HttpRequest proxyRequest) throws IOException {
        if (doLog) {
            log("proxy " + servletRequest.getMethod() + " uri: "
                    + servletRequest.getRequestURI() + " -- "
                    + proxyRequest.getRequestLine().getUri());
        }

        // Resolving the host comes first because that is what sets the FEDERATED attribute tested
        // below; a null host is answered with 503 and the method returns null.
        HttpHost target = getTargetHost(servletRequest);
        if (target == null) {
            // Addressed server temporarily unavailable.
            servletResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return null;
        }

        // Choose the HTTP client.
        HttpClient client = getProxyClient();
        if (servletRequest.getAttribute(federatedAttribute) != null) {
            client = federatedClient;
            if (dumpRequests && LOG.isLoggable(Level.FINE)) {
                LOG.fine("Using federated proxy client: " + servletRequest.getMethod()
                        + " uri: " + servletRequest.getRequestURI() + " -- "
                        + proxyRequest.getRequestLine().getUri());
            }
        } else {
            if (dumpRequests && LOG.isLoggable(Level.FINE)) {
                LOG.fine("Using regular proxy client: " + servletRequest.getMethod()
                        + " uri: " + servletRequest.getRequestURI() + " -- "
                        + proxyRequest.getRequestLine().getUri());
            }
        }
        try {
            // A protocol error is logged at FINE and answered with 400; any other IOException is
            // logged and rethrown.
            HttpResponse response = client.execute(target, proxyRequest);
            return response;
        } catch (ClientProtocolException e) {
            // HTTP protocol problem.
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine(target + servletRequest.getRequestURI() + ": " + e + ". "
                        + RequestUtils.dumpRequest(servletRequest));
            }
            servletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        } catch (IOException e) {
            LOG.warning(target + servletRequest.getRequestURI() + ": " + e);
            throw e;
        }
    }

    @Override
    protected void copyProxyCookie(HttpServletRequest servletRequest,
            HttpServletResponse servletResponse, String headerValue) {
        // Each cookie from the upstream header is copied to the servlet response with its name and
        // value as given, and the long max age is narrowed to int.
        List<HttpCookie> cookies = HttpCookie.parse(headerValue);
        for (HttpCookie cookie : cookies) {
            Cookie servletCookie = new Cookie(cookie.getName(), cookie.getValue());
            servletCookie.setComment(cookie.getComment());
            servletCookie.setHttpOnly(cookie.isHttpOnly());
            //the servlet api only allows ints
            servletCookie.setMaxAge((int) cookie.getMaxAge());
            servletCookie.setPath(cookie.getPath());
            servletCookie.setSecure(cookie.getSecure());
            servletCookie.setVersion(cookie.getVersion());
            servletResponse.addCookie(servletCookie);
        }
    }

    @Override
    protected String getTargetUri(HttpServletRequest servletRequest) {
        ServerInfo targetServerInfo
                = (ServerInfo) servletRequest.getAttribute(targetServerAttribute);
        // Requires the TARGET_SERVER attribute, since it is dereferenced unconditionally; for
        // federation services String.replace rewrites every /wapi in the servlet path.
        return targetServerInfo.isFederatedService()
                ? servletRequest.getServletPath().replace("/wapi", "/api")
                : servletRequest.getServletPath();
    }

    @Override
    protected HttpHost getTargetHost(HttpServletRequest servletRequest) {
        // Has a side effect: for a federation service, resolving the host sets the FEDERATED
        // attribute on the request.
        ServerInfo targetServerInfo
                = (ServerInfo) servletRequest.getAttribute(targetServerAttribute);
        return resolveTargetHost(servletRequest, targetServerInfo);
    }

    @Override
    protected void copyResponseEntity(HttpResponse proxyResponse,
                                      HttpServletResponse servletResponse, HttpRequest proxyRequest,
                                      HttpServletRequest servletRequest) throws IOException {
        // Without an entity, nothing is written to the servlet response.
        HttpEntity entity = proxyResponse.getEntity();
        if (entity == null) {
            return;
        }
        try {
            OutputStream servletOutputStream
                    = servletResponse.getOutputStream();
            InputStream inputStream = entity.getContent();
            // Streams the body in 64 KiB chunks; on an IOException the upstream response is closed
            // and the exception is swallowed, so the client gets whatever was already written.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                servletOutputStream.write(buffer, 0, read);
            }
            inputStream.close();
        } catch (IOException e) {
            // Copying failed: close the proxy response.
            if (proxyResponse instanceof CloseableHttpResponse) {
                ((CloseableHttpResponse) proxyResponse).close();
            }
        }
    }

    @Override
    protected void consumeQuietly(HttpEntity entity) {
        if (entity == null) {
            return;
        }
        try {
            if (!(entity.getContent() instanceof ContentLengthInputStream)) {
                return;
            }
        } catch (IOException e) {
            log(e.getMessage(), e);
        }
    }

    @Override
    protected void copyRequestHeaders(HttpServletRequest servletRequest,
                                      HttpRequest proxyRequest) {
        // The base class copies the headers first, so the removals below act on the copied values.
        super.copyRequestHeaders(servletRequest, proxyRequest);

        ServerInfo targetServerInfo
                = (ServerInfo) servletRequest.getAttribute(targetServerAttribute);
        if (targetServerInfo != null) {
            if (targetServerInfo.isClusterServer()) {
                // The hop count grows by one per proxy: a request with no PF-Proxied header, or an
                // unparseable one, goes out with 1, and one arriving with 1 goes out with 2.
                int proxied = getProxiedCount(servletRequest);
                proxied++;
                proxyRequest.addHeader(proxiedHeader, String.valueOf(proxied));

                // Introduce always the target host
                String host = targetServerInfo.getWebUrl().toLowerCase().
                        replaceAll("https://", "").
                        replaceAll("http://", "");
                proxyRequest.setHeader("Host", host);
            } else {
                // Don't send cookies to external servers!
                proxyRequest.removeHeaders("Cookie");

                // Don't send X-CSRF-Token headers to external servers!
                proxyRequest.removeHeaders("CSRFToken");

                // Don't send authorization header to external servers!
                proxyRequest.removeHeaders("Token");

                // Don't send host header to external servers!
                proxyRequest.removeHeaders("Host");

                // Don't send forwarded host header to external servers!
                proxyRequest.removeHeaders("X-Forwarded-Host");

                // If federation, set the access token.
                if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(controller)) {
                    // The access token is looked up per target server for the current session's
                    // account; with no account no Token is set, and a blank token only logs a
                    // warning.
                    Account account = SessionAuth.getAccount();
                    if (account != null) {
                        String Token = account.getToken(targetServerInfo);
                        if (StringUtils.isNotBlank(Token)) {
                            proxyRequest.setHeader("Token", Token);
                        } else {
                            LOG.warning("No Access-Token for "
                                    + account.getUsername() + " to " +
                                    targetServerInfo + ": " + servletRequest.getRequestURI());
                        }
                    }

                    // To recognize the service again.
                    if (servletRequest.getAttribute("serviceURL") != null) {
                        String url = (String) servletRequest.getAttribute("serviceURL");
                        proxyRequest.addHeader("serviceURL", FederationServiceManager.normalizeServiceUrl(url));
                    }
                }
            }
        }

        // Check if we need to add additional headers like the Shibboleth users
        // attributes
        if (AuthenticationMethods.chainContains(controller, AuthenticationMethods.AuthenticatorType.SHIBBOLETH)) {
            // Every String-valued request attribute, not only SAML ones, becomes a header named
            // SAML plus the upper-cased name with hyphens turned into underscores, so given-name
            // becomes SAMLGIVEN_NAME.
            Enumeration<String> attrNames = servletRequest.getAttributeNames();
            while (attrNames.hasMoreElements()) {
                String attribute = attrNames.nextElement();
                Object value = servletRequest.getAttribute(attribute);
                if (value instanceof String) {
                    attribute = "SAML" + attribute.toUpperCase().replace('-', '_');
                    proxyRequest.addHeader(attribute, String.valueOf(value));
                }
            }
        }
    }

    // Form posts are rebuilt from the parameters not already in the query string
    @Override
    protected HttpRequest newProxyRequestWithEntity(String method,
                                                    String proxyRequestUri, HttpServletRequest servletRequest)
            throws IOException {
        HttpEntityEnclosingRequest eProxyRequest = new BasicHttpEntityEnclosingRequest(method,
                proxyRequestUri);
        // The content type is matched with contains, so a charset suffix still qualifies; only
        // POST form bodies are rebuilt here, and everything else goes to the base implementation.
        final String contentType = servletRequest.getContentType();
        boolean entityRequest = contentType != null &&
                contentType.contains("application/x-www-form-urlencoded") &&
                "POST".equalsIgnoreCase(servletRequest.getMethod());

        if (entityRequest) {
            List<NameValuePair> eparams = Collections.emptyList();
            String queryString = servletRequest.getQueryString();
            if (queryString != null) {
                eparams = URLEncodedUtils.parse(queryString, Consts.UTF_8);
            }

            // getParameterMap merges query and body values, so a name that also appears in the
            // query string is skipped entirely: with query a=1 and body a=2&b=3 the new body is
            // b=3, and a travels only in the URL.
            Map<String, String[]> parameterMap = servletRequest.getParameterMap();
            final List<NameValuePair> already = new ArrayList<>();
            ParamEntry: for (String key : parameterMap.keySet()) {
                for (NameValuePair e : eparams) {
                    if (key.equals(e.getName())) {
                        continue ParamEntry;
                    }
                }
                for (String value : parameterMap.get(key)) {
                    already.add(new BasicNameValuePair(key, value));
                }
            }
            // The list is re-encoded as UTF-8 whatever charset the request declared.
            eProxyRequest.setEntity(new UrlEncodedFormEntity(already, "UTF-8"));
        } else {
            return super.newProxyRequestWithEntity(method, proxyRequestUri, servletRequest);
        }

        return eProxyRequest;
    }

    private HttpHost resolveTargetHost(HttpServletRequest servletRequest,
                                       ServerInfo targetServerInfo) {
        // Map proxied URI.
        String targetUrl;
        // A request without TARGET_SERVER falls back to the base class's configured target URI.
        if (targetServerInfo == null) {
            targetUrl = super.getTargetUri(servletRequest);
        } else if (targetServerInfo.isFederatedService()) {
            targetUrl = buildFederatedUri(targetServerInfo, servletRequest);
        } else {
            targetUrl = buildLocalUri(targetServerInfo, servletRequest);
        }

        // A blank URL, including the null returned for dead or unreachable nodes, becomes a null
        // host, which doExecute answers with 503.
        if (StringUtils.isBlank(targetUrl)) {
            LOG.warning(targetServerInfo + ": Failed to create URI for proxy request. Not proxying request.");
            return null;
        }

        int slashAfterAuthority = targetUrl.indexOf("//");
        if (slashAfterAuthority > 0) {
            targetUrl = targetUrl.substring(0, targetUrl.indexOf("/", slashAfterAuthority + 2));
        }
        return HttpHost.create(targetUrl);
    }

    private String buildFederatedUri(final ServerInfo targetServerInfo,
                                     final HttpServletRequest servletRequest) {
        // Joins the web URL to the request URI with one slash between, then turns the first /wapi
        // after the host into /api, so a request for /wapi/files is sent to the service's
        // /api/files.
        String uri = servletRequest.getRequestURI();
        if (uri.startsWith("/")) {
            uri = Util.removeLastSlashFromURI(targetServerInfo.getWebUrl()) + uri;
        } else {
            uri = Util.removeLastSlashFromURI(targetServerInfo.getWebUrl()) + "/" + uri;
        }

        // URI replacements
        if (uri.indexOf("/wapi") > 0) {
            uri = uri.replaceFirst("/wapi", "/api");
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Proxying request to federation service URL: " + uri
                    + ": " + RequestUtils.dumpRequest(servletRequest));
        }
        // Setting FEDERATED here is what makes doExecute pick the federated client for this
        // request.
        servletRequest.setAttribute(federatedAttribute, true);

        return uri;
    }

    private String buildLocalUri(final ServerInfo targetServerInfo,
                                 final HttpServletRequest servletRequest) {
        // A node that the user directory reports as dead gets no URL, so the request ends with
        // 503.
        if (ServerPlugin.findInstance(controller).getUserDirectory().isServerDead(targetServerInfo)) {
            LOG.warning("Failed to create URI for proxy request. Target server "
                    + targetServerInfo.getName()
                    + "/" + targetServerInfo.getId() + " is dead.");
            return null;
        }

        final String uri = servletRequest.getRequestURI();

        // See if we are going to use the rpc Url, depends on the configuration
        boolean useHttpTunnel = ConfigurationServerEntry.HTTP_REVERSE_PROXY_USE_RPC_URL.getValueBoolean(controller);
        String httpTunnelUrl = null;
        if (useHttpTunnel) {
            httpTunnelUrl = targetServerInfo.getHTTPTunnelUrl();
            useHttpTunnel = httpTunnelUrl != null
                    && !httpTunnelUrl.equals(ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL.getDefaultValue())
                    && httpTunnelUrl.endsWith("/rpc");
            // Do not use for HTTPS connections.
            if (useHttpTunnel && httpTunnelUrl.startsWith("https")) {
                useHttpTunnel = false;
            }
            // Do not use for its own server
            if (useHttpTunnel && ConfigurationServerEntry.WEB_BASE_URL.hasNonBlankValue(controller)) {
                String myHttpTunnel = WebUrls.resolveUrl(controller, "rpc");
                String myHttpTunnelHttp = myHttpTunnel.replace("https", "http");
                useHttpTunnel = !(myHttpTunnel.equalsIgnoreCase(httpTunnelUrl) || myHttpTunnelHttp.equalsIgnoreCase(httpTunnelUrl));
            }
        }

        String uriModified;
        if (useHttpTunnel) {
            uriModified = httpTunnelUrl.toLowerCase().replace("/rpc", uri);
        } else {
            // Forward to local IP.
            String targetServerName = null;
            // The node's connect address is taken first, unless only connected servers may be
            // used; the remote address of a live peer connection then overrides it.
            if (!ConfigurationServerEntry.HTTP_REVERSE_PROXY_CONNECTED_SERVER_IPS_ONLY.getValueBoolean(controller)) {
                if (targetServerInfo.getNode() != null
                        && targetServerInfo.getNode().getConnectAddress() != null
                        && targetServerInfo.getNode().getConnectAddress().getAddress() != null) {
                    targetServerName = NetworkUtil.getHostAddressNoResolve(
                            targetServerInfo.getNode().getConnectAddress().getAddress());
                }
            }

            if (targetServerInfo.getNode() != null) {
                ConnectionHandler peer = targetServerInfo.getNode().getNode(controller, true).getPeer();
                if (peer != null && peer.isConnected() && peer.getRemoteAddress() != null
                        && peer.getRemoteAddress().getAddress() != null) {
                    targetServerName = peer.getRemoteAddress().getAddress().getHostAddress();
                }
            }

            int port = ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(controller);

            // With no address found, connected-only mode refuses the request; otherwise the bind
            // address is used, or localhost when none is set.
            if (StringUtils.isBlank(targetServerName)) {
                // Not known node

                // Report if not found / not connected
                if (ConfigurationServerEntry.HTTP_REVERSE_PROXY_CONNECTED_SERVER_IPS_ONLY.getValueBoolean(controller)) {
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.warning("Server " + targetServerInfo.getName()
                                + " not found or not connected. Not proxying request.");
                    }
                    return null;
                }

                // Fallback if not connected.
                if (ConfigurationEntry.NET_BIND_ADDRESS.hasNonBlankValue(controller)) {
                    targetServerName = ConfigurationEntry.NET_BIND_ADDRESS.getValue(controller);
                } else {
                    targetServerName = "localhost";
                }
            }

            uriModified = servletRequest.getScheme() + "://" + targetServerName + ":" + port + uri;
        }

        if (dumpRequests && LOG.isLoggable(Level.FINE)) {
            LOG.fine("Proxying request to new URL: " + uriModified
                    + ": " + RequestUtils.dumpRequest(servletRequest));
        }

        return uriModified;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected String rewriteUrlFromRequest(HttpServletRequest servletRequest) {
        // Appends, in order, the target URI, the path info, the query and the optional fragment;
        // only the path info also gets '%' escaped, while the query and fragment keep their
        // existing percent sequences.
        StringBuilder uri = new StringBuilder(500);
        uri.append(getTargetUri(servletRequest));
        // Handle the path given to the servlet
        String pathInfo = servletRequest.getPathInfo();
        if (pathInfo != null) {//ex: /my/path.html
            // getPathInfo() returns decoded string, so we need encodeUriQuery
            // to encode any weird characters.
            uri.append(encodeUriQuery(pathInfo, true));
        }
        // Handle the query string & fragment
        String queryString = servletRequest.getQueryString();//ex:(following '?'): name=value&foo=bar#fragment
        String fragment = null;
        //split off fragment, if any
        if (queryString != null) {
            // A query such as a=1#top splits into query a=1 and fragment top; the fragment is
            // appended only when doSendUrlFragment is set.
            int fragIdx = queryString.indexOf('#');
            if (fragIdx >= 0) {
                fragment = queryString.substring(fragIdx + 1);
                queryString = queryString.substring(0, fragIdx);
            }
        }

        queryString = rewriteQueryStringFromRequest(servletRequest, queryString);
        // An empty rewritten query adds no '?'.
        if (queryString != null && !queryString.isEmpty()) {
            uri.append('?');
            uri.append(encodeUriQuery(queryString, false));
        }

        if (doSendUrlFragment && fragment != null) {
            uri.append('#');
            uri.append(encodeUriQuery(fragment, false));
        }
        return uri.toString();
    }

    protected static CharSequence encodeUriQuery(CharSequence in, boolean encodePercent) {
        // The output buffer is created only at the first character that needs escaping, copying
        // the untouched prefix, so input with nothing to escape is returned as the same object.
        StringBuilder outBuf = null;
        Formatter formatter = null;
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            boolean escape = true;
            // ASCII characters stay only if asciiQueryChars allows them, except that '+' always
            // becomes %2B and '%' becomes %25 when encodePercent is set; non-ASCII characters stay
            // unless they are control or space characters.
            if (c < 128) {
                // '+' is always escaped
                if (asciiQueryChars.get(c) && !(encodePercent && c == '%')
                        && c != '+') {
                    escape = false;
                }
            } else if (!Character.isISOControl(c) && !Character.isSpaceChar(c)) {//not-ascii
                escape = false;
            }
            if (!escape) {
                if (outBuf != null)
                    outBuf.append(c);
            } else {
                //escape
                if (outBuf == null) {
                    outBuf = new StringBuilder(in.length() + 15);
                    outBuf.append(in, 0, i);
                    formatter = new Formatter(outBuf);
                }
                // Writes a percent sign and at least two upper-case hex digits of the char value,
                // so a no-break space U+00A0 becomes %A0.
                formatter.format("%%%02X", (int) c);//escaped
            }
        }
        return outBuf != null ? outBuf : in;
    }

    public static boolean isProxied(HttpServletRequest servletRequest) {
        return getProxiedCount(servletRequest) > 0;
    }

    /**
     * A missing or non-numeric PF-Proxied header counts as 0, so isProxied is false for requests
     * arriving directly.
     */
    static int getProxiedCount(HttpServletRequest servletRequest) {
        String proxiedHeader = servletRequest.getHeader(ReverseProxyServlet.proxiedHeader);
        int proxiedCount = 0;
        if (proxiedHeader != null) {
            try {
                proxiedCount = Integer.parseInt(proxiedHeader);
            } catch (Exception ignore) {
            }
        }
        return proxiedCount;
    }
}
