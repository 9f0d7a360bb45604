/*
 * Builds and configures an embedded Jetty server for the web interface: an HTTP connector, an
 * HTTPS connector when a port and keystore are available, and one servlet context at "/" with its
 * session handling. It then exposes the server and lets other code register servlets and filters.
 * The constructor's order matters: the shared HttpConfiguration must exist before the connectors
 * use or copy it, and the context handler must exist before session store and cookie settings are
 * applied to its session handler. Sessions go to the database through an existing C3P0 pool unless
 * the URL names an embedded H2; a missing URL or pool makes the constructor throw
 * IllegalStateException.
 */
package de.prinonor.powerfolder.server.web.setup;

import com.mchange.v2.c3p0.C3P0Registry;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.ssl.SslKeyStore;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.logging.Loggable;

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
 * Holds server configuration and provides access to jetty server.
 */
public class JettyServerHolder extends Loggable
{
    /**
     * 32 KiB limit for request and response headers; the HTTPS configuration copies it from the
     * HTTP one.
     */
    private final static int MAX_HEADER_SIZE = 32 * 1024;
    private final static int SESSION_MAX_INACTIVE_SECONDS = 60 * 60 * 24; // 24h
    /**
     * Used as the maximum form content size, so forms are limited only by int range.
     */
    private final static int MAX_INT = Integer.MAX_VALUE; // 2GB
    private final static long IDLE_TIMEOUT_MILLIS = 1000 * 60 * 10L; // 10min
    /**
     * Session data column type, applied only when the database is SQL Server.
     */
    private final static String BLOB_TYPE = "varbinary(max)";
    private final static int HOUSEKEEPING_INTERVAL_SECONDS = 3600 * 8; // 8h
    private final static String SECURE_SCHEME = "https";

    private final String baseUrl;
    private final Controller controller;
    private final Server server;

    private ServerConnector httpConnector;
    private ServerConnector sslConnector;

    private HttpConfiguration httpConfiguration;
    /**
     * Set only by configureSessionCookie when the base URL carries a path; null otherwise.
     */
    private String contextPath;
    private ServletContextHandler contextHandler;
    /**
     * True for an embedded H2 URL; besides skipping the database store, it stops the base URL path
     * from becoming the cookie path.
     */
    private boolean embeddedH2;

    JettyServerHolder(@NotNull Controller controller, @NotNull String baseUrl)
    {
        this.controller = controller;
        embeddedH2 = false;
        // Trimmed, lowercased and without a trailing slash, so URL parsing and the https prefix
        // check in configureSessionCookie see a normalised value.
        this.baseUrl = Util.removeLastSlashFromURI(baseUrl.trim()
            .toLowerCase());

        server = new Server();
        configureHttp();
        createHttpConnector();
        // HTTPS is added only when its port is positive and createSslConnector found a keystore;
        // otherwise the server runs HTTP only.
        if (ConfigurationServerEntry.SSL_WEBINTERFACE_PORT.getValueInt(controller) > 0
            && createSslConnector())
        {
            server.addConnector(sslConnector);
        }
        server.addConnector(httpConnector);
        initServletContext();

        server.addBean(new ControllerBean(controller));
    }

    private void configureHttp()
    {
        httpConfiguration = new HttpConfiguration();
        httpConfiguration.setSendServerVersion(false);
        httpConfiguration.setRequestHeaderSize(MAX_HEADER_SIZE);
        httpConfiguration.setResponseHeaderSize(MAX_HEADER_SIZE);
    }

    private boolean createSslConnector()
    {
        int port = ConfigurationServerEntry.SSL_WEBINTERFACE_PORT.getValueInt(controller);
        // Copies the HTTP settings, header sizes and hidden server version included, then adds the
        // secure scheme and port.
        final HttpConfiguration httpsConfig = new HttpConfiguration(httpConfiguration);
        httpsConfig.setSecureScheme(SECURE_SCHEME);
        httpsConfig.setSecurePort(port);

        Path sslKeyStorePath = SslKeyStore.of(controller).getKeyStorePath();
        if (Files.notExists(sslKeyStorePath))
        {
            // With a base URL configured the missing keystore is logged as info; without one it is
            // a warning. Either way the caller skips the HTTPS connector.
            if (ConfigurationServerEntry.WEB_BASE_URL.hasNonBlankValue(controller))
            {
                logInfo("No valid SSL keystore found. Server continues running in HTTP only mode. If SSL is required please see https://wiki.docs.example/display/docs/SSL+Configuration");
            }
            else
            {
                logWarning("No valid SSL keystore found. Server continues running in HTTP only mode. If SSL is required please see https://wiki.docs.example/display/docs/SSL+Configuration");
            }
            return false;
        }
        else
        {
            SslContextFactory sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(sslKeyStorePath.toString());

            // The regex drops every cipher suite whose name ends in _MD5, _SHA or _SHA1.
            sslContextFactory.setExcludeCipherSuites("^.*_(MD5|SHA|SHA1)$");
            // Disable SSL and TLS v1.0 / v1.1
            sslContextFactory.addExcludeProtocols("SSL", "SSLv2", "SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1");
            sslContextFactory.setKeyStorePassword("password");
            sslConnector = new ServerConnector(server, new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.toString()), new HttpConnectionFactory(httpsConfig));
            configureConnector(sslConnector, port);
            return true;
        }
    }

    private void createHttpConnector()
    {
        int port = ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(controller);

        httpConnector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
        configureConnector(httpConnector, port);
    }

    private void configureConnector(@NotNull ServerConnector connector, int port)
    {
        connector.setPort(port);
        connector.setIdleTimeout(IDLE_TIMEOUT_MILLIS);

        // A blank bind address leaves Jetty's default host, so the connector listens on all
        // interfaces.
        if (ConfigurationEntry.NET_BIND_ADDRESS.hasNonBlankValue(controller))
        {
            connector.setHost(ConfigurationEntry.NET_BIND_ADDRESS.getValue(controller));
        }

        if (ConfigurationServerEntry.WEB_ACCEPTORS.hasNonBlankValue(controller))
        {
            // The WEB_ACCEPTORS value is applied as the connector's accept queue size.
            connector.setAcceptQueueSize(ConfigurationServerEntry.WEB_ACCEPTORS.getValueInt(controller));
        }
    }

    private void initServletContext()
    {
        // SESSIONS creates the session handler that initSessionStore and configureSessionCookie
        // then configure.
        contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextHandler.setContextPath("/");
        contextHandler.setMaxFormContentSize(MAX_INT);

        initSessionStore();
        server.setHandler(contextHandler);
    }

    private void initSessionStore()
    {
        String url = ConfigurationServerEntry.HIBERNATE_URL.getValue(controller);
        if (StringUtils.isBlank(url))
        {
            logWarning("Unable to initialize web session store. No database URL found in config.");
            throw new IllegalStateException(
                "Unable to initialize web session store. No database URL found in config.");
        }
        if (url.startsWith("jdbc:h2:") && !url.startsWith("jdbc:h2:tcp"))
        {
            // Use default unless there's a H2 over TCP connection
            embeddedH2 = true;
        }
        else
        {
            logInfo("Using DATABASE for session storage");

            SessionIdManager sessionIdManager = createSessionIdManager();
            SessionCache cache = createSessionCache(url);
            // The 24-hour inactivity limit is set only on the database path; embedded H2 keeps
            // Jetty's default.
            contextHandler.getSessionHandler().setMaxInactiveInterval(
                SESSION_MAX_INACTIVE_SECONDS);
            contextHandler.getSessionHandler().setSessionCache(cache);
            contextHandler.getSessionHandler().setSessionIdManager(sessionIdManager);
        }

        // NO CHANGES WHILE WEBSERVER IS RUNNING!
        configureSessionCookie(contextHandler.getSessionHandler());
    }

    @NotNull
    private SessionIdManager createSessionIdManager()
    {
        DefaultSessionIdManager sessionIdManager = new DefaultSessionIdManager(server);
        // The worker name is this node's id with invalid filename characters, '+' and '.' removed;
        // Jetty appends the worker name to the session ids it generates.
        sessionIdManager.setWorkerName(
            PathUtils.removeInvalidFilenameChars(controller.getMySelf().getId())
                .replace("+", "")
                .replace(".", ""));
        HouseKeeper scavenger = new HouseKeeper();
        scavenger.setSessionIdManager(sessionIdManager);
        try
        {
            scavenger.setIntervalSec(HOUSEKEEPING_INTERVAL_SECONDS);
        }
        catch (Exception e)
        {
            // A failed interval is only logged; the house keeper is still attached below with its
            // default interval.
            logWarning("Failed to configure Jetty session house keeping SESSION_SCAVENGE_INTERVAL_SECONDS: " + e.getMessage());
        }
        sessionIdManager.setSessionHouseKeeper(scavenger);
        server.setSessionIdManager(sessionIdManager);
        return sessionIdManager;
    }

    @NotNull
    private SessionCache createSessionCache(@NotNull String url)
    {
        // The cache is bound to the context's session handler and backed by a JDBC data store
        // built from the same database URL.
        SessionCache sessionCache = new HandlerSessionCache(contextHandler.getSessionHandler());
        JDBCSessionDataStoreFactory jdbcSessionDataStoreFactory = createDataStoreFactory(url);
        sessionCache.setSessionDataStore(jdbcSessionDataStoreFactory.getSessionDataStore(contextHandler.getSessionHandler()));
        return sessionCache;
    }

    @NotNull
    private JDBCSessionDataStoreFactory createDataStoreFactory(@NotNull String url)
    {
        JDBCSessionDataStoreFactory jdbcSessionDataStoreFactory = new JDBCSessionDataStoreFactory();
        DatabaseAdaptor db = new DatabaseAdaptor();
        DataSource ds = findDataSource(url);
        db.setDatasource(ds);
        // Only for SQL Server is the blob type overridden; other databases keep the adaptor's
        // default.
        if (ControllerServices.of(controller).getDatabase().isSqlServer())
        {
            db.setBlobType(BLOB_TYPE);
        }
        jdbcSessionDataStoreFactory.setDatabaseAdaptor(db);
        return jdbcSessionDataStoreFactory;
    }

    @NotNull
    private DataSource findDataSource(@NotNull String url)
    {
        // Reuses a pool already registered with C3P0, so the application's database pool must
        // exist before this holder is built.
        Set pooledDataSources = C3P0Registry.getPooledDataSources();
        if (pooledDataSources.isEmpty())
        {
            throw new IllegalStateException(
                "Unable to initialize session store. database connection not available");
        }
        // Turns an XML-escaped "&amp;" into "&", for example "a=1&amp;b=2" becomes "a=1&b=2", so
        // it can match the pool's URL.
        String strippedUrl = url.replace("amp;", "");
        DataSource dataSource = null;
        for (Object pds : pooledDataSources)
        {
            if (pds == null)
            {
                continue;
            }
            String dsString = pds.toString();
            // Matching is by the pool's toString containing the URL; when several pools match, the
            // last one iterated wins.
            if (dsString.contains(strippedUrl))
            {
                dataSource = (DataSource) pds;
            }
        }
        if (dataSource == null)
        {
            logWarning("Unable to initialize web session store. No suitable database connection found. Search for '" + strippedUrl + "', but found: " + pooledDataSources);
            throw new IllegalStateException(
                "Unable to initialize web session store. No suitable database connection found. Search for '" + strippedUrl + "', but found: " + pooledDataSources
            );
        }
        return dataSource;
    }

    private void configureSessionCookie(@NotNull SessionHandler sessionHandler)
    {
        // With no base URL none of the cookie settings below apply, HttpOnly and Secure included.
        if (StringUtils.isBlank(baseUrl))
        {
            return;
        }

        URL url;
        try
        {
            url = new URL(baseUrl);
        }
        catch (MalformedURLException e)
        {
            logWarning("Failed to parse server URL while setting Jetty server cookie config: " + e.getMessage());
            return;
        }

        // Set context path on URL oder config
        // Path on baseURL always wins
        if (StringUtils.isNotBlank(url.getPath()) && !embeddedH2)
        {
            contextPath = url.getPath();
            logInfo("Using session/web login context path: " + contextPath);
            sessionHandler.getSessionCookieConfig().setPath(contextPath);
        }
        else if (ConfigurationServerEntry.WEB_COOKIE_DOMAIN.hasNonBlankValue(controller))
        {
            String domain = ConfigurationServerEntry.WEB_COOKIE_DOMAIN.getValue(controller).trim().toLowerCase();
            logInfo("Using session/web login context domain: " + domain);
            sessionHandler.getSessionCookieConfig().setDomain(domain);
        }

        // Setup cookie name with port
        if (url.getPort() > 0 && url.getPort() != 80 && url.getPort() != 443)
        {
            sessionHandler.setSessionCookie("JSESSIONID_" + url.getPort());
        }

        sessionHandler.getSessionCookieConfig().setHttpOnly(true);

        if (baseUrl.startsWith(SECURE_SCHEME))
        {
            // Secure and SameSite=Lax are set only for an https base URL; the prefix match works
            // because baseUrl is lowercased.
            sessionHandler.getSessionCookieConfig().setSecure(true);
            sessionHandler.setSameSite(HttpCookie.SameSite.LAX);
        }
    }

    @NotNull
    public Server getServer()
    {
        return server;
    }

    String getContextPath()
    {
        // Null unless configureSessionCookie took the path from the base URL.
        return contextPath;
    }

    ServerConnector getHttpConnector()
    {
        return httpConnector;
    }

    SessionHandler getSessionHandler()
    {
        return contextHandler.getSessionHandler();
    }

    void addFilter(@NotNull Filter filter, @NotNull String mapping)
    {
        // Without explicit dispatcher types the filter runs for every dispatch kind: request,
        // forward, include, async and error.
        addFilter(filter, mapping, EnumSet.allOf(DispatcherType.class));
    }

    void addFilter(@NotNull Filter filter, @NotNull String mapping, @NotNull EnumSet<DispatcherType> dispatcherTypes)
    {
        contextHandler.addFilter(new FilterHolder(filter), mapping,
            dispatcherTypes);
    }

    void addDefaultFilter(@NotNull Class<? extends Filter> filterClass)
    {
        // Maps the filter class to every path of the context for all dispatcher types.
        addFilter(filterClass, "/*", EnumSet.allOf(DispatcherType.class));
    }

    void addFilter(@NotNull Class<? extends Filter> filterClass, @NotNull String mapping, @NotNull EnumSet<DispatcherType> dispatcherTypes)
    {
        contextHandler.addFilter(filterClass, mapping, dispatcherTypes);
    }

    void addServlet(@NotNull Servlet servlet, @NotNull String mapping)
    {
        contextHandler.addServlet(new ServletHolder(servlet), mapping);
    }

    void addServlet(@NotNull ServletHolder servletHolder, @NotNull String mapping)
    {
        contextHandler.addServlet(servletHolder, mapping);
    }
}
