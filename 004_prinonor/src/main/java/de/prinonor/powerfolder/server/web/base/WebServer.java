/*
 * Builds an embedded Jetty server at construction. It adds a plain HTTP connector, a TLS connector
 * when an SSL port is configured and a keystore file exists, a single servlet context at "/" with
 * sessions, and an error page bean. Session data goes to the database through Jetty's JDBC session
 * store, using the C3P0 pooled data source whose description contains the configured Hibernate
 * URL; for embedded H2, Jetty's default session handling stays. Order matters: httpConfig must
 * exist before the connectors use it, and configureSessions sets embeddedH2 before
 * configureSessionCookie reads it. Filters and servlets are added afterwards through the
 * package-level methods.
 */
package de.prinonor.powerfolder.server.web.base;

import com.mchange.v2.c3p0.C3P0Registry;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.logging.Loggable;
import de.prinonor.powerfolder.server.core.CertificateManager;
import de.prinonor.powerfolder.server.cache.ServerServices;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.sql.DataSource;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionIdManager;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.session.DatabaseAdaptor;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.HouseKeeper;
import org.eclipse.jetty.server.session.JDBCSessionDataStoreFactory;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Main HTTP(S) server for the PowerFolder builtin HTTP(S) server.
 * </p>
 *
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class WebServer extends Loggable {

    /**
     * Size of http request + respone header
     */
    private static final int HEADER_SIZE_BYTES = 32 * 1024;

    // 24 * 60 * 60 = 86400 seconds. It is applied only when sessions are stored in the database.
    private static final int SESSION_MAX_INACTIVE_SECONDS = 24 * 60 * 60;

    /** Max. java int */
    private static final int UNLIMITED_SIZE = Integer.MAX_VALUE;

    /** Default idle timeout: 10 min. */
    private static final long IDLE_TIMEOUT_MILLIS = 600000;

    /* Database specific constants */

    /**
     * SQL server type :-(
     */
    private static final String BLOB_TYPE = "varbinary(max)";

    // 8 * 60 * 60 = 28800 seconds between house keeper scavenge runs.
    private static final int SCAVENGE_INTERVAL_SECONDS = 8 * 60 * 60;

    private static final String HTTPS_SCHEME = "https";

    /**
     * Base URL of the server, without trailing slash.
     */
    private final String serverUrl;

    // Set only when the server URL has a path and the database is not embedded H2; otherwise it
    // stays null.
    private String contextPath;

    private final Controller controller;

    private final Server server;

    private ServerConnector connector;

    private ServerConnector sslConnector;

    /**
     * Main HTTP config.
     */
    private HttpConfiguration httpConfig;

    private ServletContextHandler contextHandler;

    // Written by configureSessions and read by configureSessionCookie to decide whether the URL
    // path becomes the cookie path.
    private boolean embeddedH2;

    WebServer(
            @NotNull final Controller controller,
            @NotNull final String serverUrl)
    {
        this.controller = controller;
        this.embeddedH2 = false;
        this.serverUrl = Util.removeLastSlashFromURI(serverUrl.trim().toLowerCase());
        server = new Server();
        configureHttpConfig();
        configureHttp();
        // TLS is added only when the port is positive and configureSsl found a keystore; otherwise
        // the server runs HTTP only.
        if (ConfigurationServerEntry.SSL_WEBINTERFACE_PORT.getValueInt(controller) > 0) {
            if (configureSsl()) {
                server.addConnector(sslConnector);
            }
        }
        // The plain HTTP connector is always added, whether or not TLS is active.
        server.addConnector(connector);
        configureContext();
        server.addBean(new ErrorPageHandler(controller));
    }

    /**
     * Configure the base HTTP configuration.
     */
    private void configureHttpConfig() {
        httpConfig = new HttpConfiguration();
        // disable server version for security reasons
        httpConfig.setSendServerVersion(false);
        httpConfig.setRequestHeaderSize(HEADER_SIZE_BYTES);
        httpConfig.setResponseHeaderSize(HEADER_SIZE_BYTES);
    }

    private boolean configureSsl() {
        int sslPort = ConfigurationServerEntry.SSL_WEBINTERFACE_PORT.getValueInt(controller);
        // A copy is made so the secure scheme and port do not leak into the plain connector's
        // configuration.
        HttpConfiguration sslConfig = new HttpConfiguration(httpConfig); // Copy to edit
        sslConfig.setSecureScheme(HTTPS_SCHEME);
        sslConfig.setSecurePort(sslPort);

        CertificateManager certificateManager = CertificateManager.getInstance(controller);
        Path keyStorePath = certificateManager.getServerKeyStorePath();

        if (Files.notExists(keyStorePath)) {
            if (ConfigurationServerEntry.WEB_BASE_URL.hasNonBlankValue(controller)) {
                logInfo("No valid SSL keystore found. Server continues running in HTTP only mode. If SSL is required please see https://docs.example/ssl-configuration");
            } else {
                logWarning("No valid SSL keystore found. Server continues running in HTTP only mode. If SSL is required please see https://docs.example/ssl-configuration");
            }
            return false;
        }


        SslContextFactory sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStorePath(keyStorePath.toString());
        // The regex drops every suite whose name ends in _MD5, _SHA or _SHA1.
        sslContextFactory.setExcludeCipherSuites("^.*_(MD5|SHA|SHA1)$");
        // Every protocol older than TLS 1.2 is excluded.
        sslContextFactory.addExcludeProtocols("SSL", "SSLv2", "SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1");
        sslContextFactory.setKeyStorePassword("password");

        sslConnector = new ServerConnector(server,
                new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.toString()),
                new HttpConnectionFactory(sslConfig));

        // The TLS connector gets the same idle timeout, bind address and queue settings as the
        // plain connector.
        configureConnector(sslConnector, sslPort);

        return true;
    }

    /**
     * Configure the plain HTTP connector.
     */
    private void configureHttp() {
        int port = ConfigurationServerEntry.WEBINTERFACE_PORT
                .getValueInt(controller);

        connector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
        configureConnector(connector, port);
    }

    private void configureConnector(@NotNull ServerConnector serverConnector,
                                    int port)
    {
        serverConnector.setPort(port);
        serverConnector.setIdleTimeout(IDLE_TIMEOUT_MILLIS);
        // Without a bind address the host stays unset, and Jetty then listens on all interfaces.
        if (ConfigurationEntry.NET_BIND_ADDRESS.hasNonBlankValue(controller)) {
            serverConnector.setHost(ConfigurationEntry.NET_BIND_ADDRESS
                    .getValue(controller));
        }
        // The configured value sets the connector's accept queue size.
        if (ConfigurationServerEntry.WEB_ACCEPTORS
                .hasNonBlankValue(controller))
        {
            serverConnector
                    .setAcceptQueueSize(ConfigurationServerEntry.WEB_ACCEPTORS
                            .getValueInt(controller));
        }
    }

    /**
     * Configure the handler context.
     */
    private void configureContext() {
        contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextHandler.setContextPath("/");
        // Integer.MAX_VALUE removes the limit on form content size.
        contextHandler.setMaxFormContentSize(UNLIMITED_SIZE);
        configureSessions();

        server.setHandler(contextHandler);
    }

    private void configureSessions() {
        String hibernateUrl = ConfigurationServerEntry.HIBERNATE_URL
                .getValue(controller);

        // A blank database URL fails construction of the whole server.
        if (StringUtils.isBlank(hibernateUrl)) {
            logWarning("Unable to initialize web session store. No database URL found in config.");
            throw new IllegalStateException("Unable to initialize web session store. No database URL found in config.");
        }
        if (hibernateUrl.startsWith("jdbc:h2:") && !hibernateUrl.startsWith("jdbc:h2:tcp")) {
            // Embedded H2: do not use the Jetty database session store
            embeddedH2 = true;
        } else {
            logInfo("Using DATABASE for session storage");

            SessionIdManager sessionIdManager = createSessionIdManager();
            SessionCache cache = createSessionCache(hibernateUrl);
            // The 24-hour inactivity limit is set only in this database branch.
            contextHandler.getSessionHandler().setMaxInactiveInterval(SESSION_MAX_INACTIVE_SECONDS);
            contextHandler.getSessionHandler().setSessionCache(cache);
            contextHandler.getSessionHandler().setSessionIdManager(sessionIdManager);
        }

        // Runs for both branches, so cookie flags apply even with embedded H2.
        configureSessionCookie(contextHandler.getSessionHandler());
    }

    /**
     * Creates the session id manager with this node's id as worker name and
     * a periodic house keeper, and registers it at the server.
     */
    @NotNull
    private SessionIdManager createSessionIdManager() {
        SessionIdManager sessionIdManager = new DefaultSessionIdManager(server);
        ((DefaultSessionIdManager) sessionIdManager).setWorkerName(
                PathUtils.removeInvalidFilenameChars(controller.
                        getMySelf().getId()).replace("+", "").replace(".", ""));
        HouseKeeper houseKeeper = new HouseKeeper();
        houseKeeper.setSessionIdManager(sessionIdManager);
        // A failure here is only logged, and the house keeper is installed anyway.
        try {
            houseKeeper.setIntervalSec(SCAVENGE_INTERVAL_SECONDS);
        } catch (Exception e) {
            logWarning("Failed to configure Jetty session house keeping "
                    + "SESSION_SCAVENGE_INTERVAL_SECONDS: " + e.getMessage());
        }
        ((DefaultSessionIdManager) sessionIdManager).setSessionHouseKeeper(houseKeeper);
        // Registering the id manager on the server makes it server-wide rather than tied to this
        // one context.
        server.setSessionIdManager(sessionIdManager);
        return sessionIdManager;
    }

    /**
     * Creates the session cache backed by the JDBC session data store.
     */
    @NotNull private SessionCache createSessionCache(@NotNull final String hibernateUrl) {
        // The cache and its data store are both bound to the same session handler of the context.
        SessionCache sessionCache = new SessionCache2(contextHandler.getSessionHandler());
        sessionCache.setSessionDataStore(
                createSessionDataStoreFactory(hibernateUrl).getSessionDataStore(contextHandler.getSessionHandler()));
        return sessionCache;
    }

    @NotNull
    private JDBCSessionDataStoreFactory createSessionDataStoreFactory(@NotNull final String hibernateUrl) {
        JDBCSessionDataStoreFactory sessionDataStoreFactory = new JDBCSessionDataStoreFactory();
        DatabaseAdaptor adaptor = new DatabaseAdaptor();
        adaptor.setDatasource(findDataSource(hibernateUrl));
        // When the database config flags that server type, the session BLOB column uses
        // varbinary(max).
        if (ServerServices.getInstance(controller).getDatabaseConfig().isMsSql()) {
            adaptor.setBlobType(BLOB_TYPE);
        }
        sessionDataStoreFactory.setDatabaseAdaptor(adaptor);
        return sessionDataStoreFactory;
    }

    /**
     * Cycles through all data sources registered with C3P0
     * and returns the one where the embedded connection with
     * the hibernate URL matches.
     *
     * @return the data source of the data store
     */
    @NotNull
    private DataSource findDataSource(@NotNull final String hibernateUrl) {
        // Fails early if no pooled data source exists yet; the pools must be created before this
        // server.
        Set allDataSources = C3P0Registry.getPooledDataSources();
        if (allDataSources.isEmpty()) {
            throw new IllegalStateException("Unable to initialize session store. database connection not available");
        }

        // Strips "amp;" so a URL written with XML escapes matches, e.g. "a=1&amp;b=2" becomes
        // "a=1&b=2".
        String searchUrl = hibernateUrl.replace("amp;", "");
        DataSource dataSource = null;
        // Matching is by substring of each source's toString; if several match, the last one
        // iterated wins.
        for (Object dataSourceObject : allDataSources) {
            if (dataSourceObject != null
                    && dataSourceObject.toString().contains(searchUrl)) {
                dataSource = (DataSource) dataSourceObject;
            }
        }
        if (dataSource == null) {
            logWarning("Unable to initialize web session store. No suitable database connection found. Search for '"
                    + searchUrl + "', but found: " + allDataSources);
            throw new IllegalStateException(
                    "Unable to initialize web session store. " +
                    "No suitable database connection found. Search for '"
                            + searchUrl + "', but found: " + allDataSources);
        }
        return dataSource;
    }

    /**
     * Configures path/domain, name and security flags of the session cookie
     * from the server URL.
     *
     * @param handler
     */
    private void configureSessionCookie(@NotNull SessionHandler handler) {
        // With a blank URL, no cookie settings are made at all, not even HttpOnly.
        if (StringUtils.isBlank(serverUrl)) {
            return;
        }
        URL u;
        try {
            u = new URL(serverUrl);
        } catch (MalformedURLException e) {
            logWarning("Failed to parse server URL while setting Jetty server cookie "
                    + "config: " + e.getMessage());
            return;
        }

        // The URL path takes priority; the configured cookie domain is used only when there is no
        // path or the database is embedded H2.
        if (StringUtils.isNotBlank(u.getPath()) && !embeddedH2) {
            // Also configure context from base URL
            contextPath = u.getPath();
            logInfo("Using session/web login context path: " + contextPath);
            handler.getSessionCookieConfig().setPath(contextPath);
        } else if (ConfigurationServerEntry.WEB_COOKIE_DOMAIN
                .hasNonBlankValue(controller))
        {
            String domain = ConfigurationServerEntry.WEB_COOKIE_DOMAIN
                    .getValue(controller).trim().toLowerCase();
            logInfo("Using session/web login context domain: " + domain);
            handler.getSessionCookieConfig().setDomain(domain);
        }
        if (u.getPort() > 0 && u.getPort() != 80 && u.getPort() != 443) {
            // Workaround: Adjust session cookie name by port
            handler.setSessionCookie("JSESSIONID_" + u.getPort());
        }
        handler.getSessionCookieConfig().setHttpOnly(true);
        // Only https URLs get the Secure flag and SameSite=Lax.
        if (serverUrl.startsWith(HTTPS_SCHEME)) {
            handler.getSessionCookieConfig().setSecure(true);
            handler.setSameSite(HttpCookie.SameSite.LAX);
        }
    }

    @NotNull
    public Server getServer() {
        return server;
    }

    // Null unless configureSessionCookie took a path from the server URL.
    String getContextPath() {
        return contextPath;
    }

    ServerConnector getConnector() {
        return connector;
    }

    SessionHandler getSessionHandler() {
        return contextHandler.getSessionHandler();
    }

    void addFilter(@NotNull final Filter filter, @NotNull final String path) {
        // Registers the filter for every dispatcher type.
        addFilter(filter, path, EnumSet.allOf(DispatcherType.class));
    }

    void addFilter(@NotNull final Filter filter,
                   @NotNull final String path,
                   @NotNull final EnumSet<DispatcherType> dispatches)
    {
        contextHandler.addFilter(new FilterHolder(filter), path, dispatches);
    }

    void addClassFilter(@NotNull final Class<? extends Filter> filterClass) {
        addClassFilter(filterClass, "/*", EnumSet.allOf(DispatcherType.class));
    }

    void addClassFilter(@NotNull final Class<? extends Filter> filterClass,
                        @NotNull final String path,
                        @NotNull final EnumSet<DispatcherType> dispatches)
    {
        contextHandler.addFilter(filterClass, path, dispatches);
    }

    void addServlet(@NotNull Servlet servlet, @NotNull String path) {
        contextHandler.addServlet(new ServletHolder(servlet), path);
    }

    void addServlet(@NotNull ServletHolder servletHolder,
                    @NotNull String path)
    {
        contextHandler.addServlet(servletHolder, path);
    }
}
