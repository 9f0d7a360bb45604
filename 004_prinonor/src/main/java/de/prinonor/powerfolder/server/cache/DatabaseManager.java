/*
 * Sets up and runs the Hibernate persistence layer for the server. On startup it makes sure the
 * server config carries the Hibernate connection settings, importing them once from a templated
 * XML resource if they are absent. It then optionally starts an embedded H2 TCP server, builds a
 * SessionFactory over a fixed list of annotated classes and probes the database product version.
 * Callers get a session with an active transaction from openTransactionalSession and end it
 * through commitSession or rollbackSession, or their alias names; a per-thread depth counter lets
 * nested opens share one transaction. A static map of open sessions feeds periodic leak logging,
 * an hourly task logs statistics hotspots, and shutdownDatabase closes the factory, destroys c3p0
 * pools and stops H2.
 */
package de.prinonor.powerfolder.server.cache;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.DataSources;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.Debug;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.h2.tools.Server;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.context.ThreadLocalSessionContext;
import org.hibernate.stat.CollectionStatistics;
import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.QueryStatistics;
import org.hibernate.stat.SecondLevelCacheStatistics;
import org.hibernate.stat.Statistics;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.jetbrains.annotations.NotNull;

/**
 * Creates the database cfg file from the server configuration
 * SEE hibernate.cfg.xml
 * USAGE
 * - {@link #startDatabase()} before usage
 * - {@link #shutdownDatabase()} when done
 */
public class DatabaseManager extends PFComponent {

    public static final int DEFAULT_SESSION_LIMIT = 2000;

    /**
     * Token in the template that writeConfigFromTemplate replaces with the configured JDBC URL;
     * the line that holds it also sets databaseType and gets a dialect property written ahead of
     * it.
     */
    public static final String URL_PLACEHOLDER = "$URL$";

    /**
     * Properties in the hibernate.cfg.xml file which are overwritten
     */
    private static final String USERNAME_PLACEHOLDER = "$USERNAME$";
    private static final String PASSWORD_PLACEHOLDER = "$PASSWORD$";
    private static final String SHOW_SQL_PLACEHOLDER = "$SHOW_SQL$";
    /**
     * The placeholders are tested in an if/else chain in the order URL, username, password, show
     * SQL, max connections, so on a line holding two kinds only the first kind in that order is
     * replaced.
     */
    private static final String CONNECTIONS_MAX_PLACEHOLDER = "$CONNECTIONS_MAX$";

    /**
     * startDatabase checks whether this key is present in the server config to decide whether the
     * one-time import from the XML template still has to run.
     */
    private static final String HIBERNATE_URL_KEY = "hibernate.connection.url";
    private static final String HIBERNATE_USERNAME_KEY = "hibernate.connection.username";
    /**
     * Overwritten from DatabaseVersion whenever it knows a dialect class; otherwise the value must
     * already be in the server config.
     */
    private static final String HIBERNATE_DIALECT_KEY = "hibernate.dialect";

    // Annotated classes mapped by hibernate
    private static final Class<?>[] MAPPED_CLASSES = {
            de.prinonor.powerfolder.domain.SchemaVersion.class,
            de.prinonor.powerfolder.security.Account.class,
            de.prinonor.powerfolder.light.MemberInfo.class,
            de.prinonor.powerfolder.light.ServerInfo.class,
            de.prinonor.powerfolder.domain.StoragePath.class,
            de.prinonor.powerfolder.security.OnlineStorageSubscription.class,
            java.util.Date.class,
            java.net.InetSocketAddress.class,
            de.prinonor.powerfolder.light.FolderInfo.class,
            de.prinonor.powerfolder.security.Permission.class,
            de.prinonor.powerfolder.clientserver.Notification.class,
            de.prinonor.powerfolder.domain.FolderSettings.class,
            de.prinonor.powerfolder.domain.Session.class,
            de.prinonor.powerfolder.domain.Referral.class,
            de.prinonor.powerfolder.domain.TransferLogEntry.class,
            de.prinonor.powerfolder.security.Group.class,
            de.prinonor.powerfolder.security.Organization.class,
            de.prinonor.powerfolder.domain.FileLink.class,
            de.prinonor.powerfolder.domain.OnlyOfficeSession.class,
            de.prinonor.powerfolder.security.Token.class,
            de.prinonor.powerfolder.message.Invitation.class,
            de.prinonor.powerfolder.security.OAuthCredentials.class,
            de.prinonor.powerfolder.activity.domain.FileActivity.class,
            de.prinonor.powerfolder.activity.domain.PermissionActivity.class,
            de.prinonor.powerfolder.activity.domain.InvitationActivity.class,
            de.prinonor.powerfolder.activity.domain.ActivityItem.class,
            de.prinonor.powerfolder.security.CustomFields.class
    };

    /**
     * Kept after the factory is built so exportSchema can generate DDL from the same mappings.
     */
    private Configuration configuration;
    /**
     * Null until startDatabase or one of the other constructors has built it;
     * openTransactionalSession and all statistics methods dereference it.
     */
    private SessionFactory sessionFactory;
    /**
     * Set by startDatabase, from the configured URL or while the template is written. The Path and
     * Configuration constructors leave it null.
     */
    private DatabaseVersion databaseType;

    /**
     * Open hibernate session tracking
     */
    private final static Map<Integer, StackDump> openSessions = Util
            .createConcurrentHashMap();
    /**
     * Per-thread count of openTransactionalSession calls not yet ended; it is 0 when the thread
     * holds no transaction and is reset to 0 whenever a session really ends.
     */
    private static ThreadLocal<Integer> sessionDepth = ThreadLocal
            .withInitial(() -> 0);

    /**
     * Internal database service
     */
    private Server h2Server;

    /**
     * Leaves configuration and sessionFactory unset, so startDatabase must run before any session
     * is opened.
     */
    public DatabaseManager(Controller controller) {
        super(controller);
    }

    /**
     * The order is fixed: settle the connection properties and dialect, start H2, build the
     * factory, apply the statistics flag, schedule the periodic checks, then probe the version. It
     * is synchronized with shutdownDatabase so a start and a stop on one instance never
     * interleave.
     */
    public synchronized void startDatabase() throws IOException, SQLException {
        // Assigned first, before the session factory is built further down.
        ClusterCacheProvider.controller = getController();
        final Properties config = getController().getConfig();
        // DriverManager.setLoginTimeout is a static JDBC setting, so the 30 second limit applies
        // to every DriverManager connection in the JVM, not only this factory's.
        DriverManager.setLoginTimeout(30); // 30s

        // No connection URL among the server properties means the settings were never imported
        // into the server config, so they are read from the XML template.
        if (!config.stringPropertyNames().contains(HIBERNATE_URL_KEY)) {
            // Store settings that used to be in a separate hibernate.cfg.xml
            logInfo("Migrating from separate hibernate config file to server config");
            // Fills the passed Properties in place and sets databaseType while the template is
            // written; the dialect is written into the template there, so the dialect branch below
            // is not needed.
            migrateConfig(config);
        } else {
            // Migrated already
            logFine("No need to migrate hibernate config");
            // Derives the database kind from the JDBC URL prefix.
            databaseType = DatabaseVersion.fromJdbcUrl(config
                .getProperty(HIBERNATE_URL_KEY));
            // Set the dialect property
            if (databaseType.getDialectClass() != null) {
                // Overrides any dialect already in the server config whenever the detected type
                // has a dialect class.
                config.setProperty(HIBERNATE_DIALECT_KEY,
                    databaseType.getDialectName());
            } else if (!config.stringPropertyNames().contains(
                HIBERNATE_DIALECT_KEY)) {
                // Only logs; the factory is still built and Hibernate decides what happens without
                // a dialect.
                logSevere("No 'hibernate.dialect' in config for database specified");
            }
        }

        // Start database service if configured
        int databaseServerPort = ConfigurationServerEntry.HIBERNATE_SERVER_PORT
            .getValueInt(getController());

        // A port of 0 or below disables the embedded server. -tcpAllowOthers lets non-local
        // clients connect, and -baseDir makes relative database names resolve under the misc files
        // location.
        if (databaseServerPort > 0) {
            logInfo("Starting H2 Server Service on port " + databaseServerPort);
            h2Server = Server.createTcpServer("-tcp", "-tcpAllowOthers",
                "true", "-tcpPort", String.valueOf(databaseServerPort),
                "-baseDir", Controller.getMiscFilesLocation().toString())
                .start();
        }

        logFine("Building hibernate configuration");
        // A fresh Configuration on each start; the mapped classes are registered before the server
        // properties are applied.
        configuration = new Configuration();
        registerAnnotatedClasses(configuration);

        logFine("Building session factory");
        // The whole server config Properties object is handed to Hibernate, so every server entry,
        // not only the hibernate.* keys, is visible to it.
        sessionFactory = configuration
            .setProperties(config)
            .buildSessionFactory();

        // databaseType is null here if the import path never found the URL placeholder, and is
        // then logged as null.
        logInfo("Database URL '%s' username '%s' (is a %s)",
            config.getProperty(HIBERNATE_URL_KEY),
            config.getProperty(HIBERNATE_USERNAME_KEY), databaseType);

        boolean enableStatistics = ConfigurationServerEntry.HIBERNATE_LOG_STATISTICS.getValueBoolean(getController());
        // logStatisticsHotspots, the logging methods and shutdownDatabase all check this flag, so
        // with it off they log nothing beyond a FINE note.
        sessionFactory.getStatistics().setStatisticsEnabled(enableStatistics);

        // Schedule let's say every minute the open session check
        getController().scheduleAndRepeat(this::checkOpenSessions, 60 * 1000L);
        // Hotspot logging runs every 60 * 60 * 1000 = 3,600,000 ms, one hour; the open-session
        // check above runs every 60,000 ms, one minute.
        getController().scheduleAndRepeat(this::logStatisticsHotspots, 60 * 60 * 1000L);

        // Connect to db and detect version
        org.hibernate.Session session = openTransactionalSession();
        // The probe goes through a normal transactional session, so a working connection is proven
        // at startup. The commit in finally ends it even if doWork throws, which keeps
        // sessionDepth and openSessions balanced.
        try {
            session.doWork(this::detectDatabaseVersion);
        } finally {
            commitSession(session);
        }
    }

    /**
     * The template is loaded through the context class loader; if it is absent the properties are
     * left unchanged and databaseType stays null.
     */
    private void migrateConfig(Properties properties) throws IOException {
        // Read hibernate configuration from file
        InputStream inputStream = Thread.currentThread()
            .getContextClassLoader().getResourceAsStream(
                "config/hibernate.cfg.xml");
        if (inputStream != null) {
            logFine("Preparing configuration file");
            // The template is first filled into a temporary file because Hibernate's configure
            // reads from a file.
            Path hibernateConfigFile = createConfigFile(inputStream);

            logFine("Building hibernate configuration");
            importHibernateConfig(properties, hibernateConfigFile);
        } else {
            logWarning("Could not load hibernate config file from bundle, not migrating to new config entries");
        }
    }

    /**
     * Imports the legacy config file into the server.config properties.
     */
    private void importHibernateConfig(@NotNull Properties properties,
        @NotNull Path hibernateConfigFile)
    {
        // A throwaway Configuration used only to parse the filled template into properties; it
        // never builds a factory.
        Configuration importConfiguration = new Configuration();
        importConfiguration.setProperties(new Properties()); // Circumvent: when no connection setup and a configuration
        // Parses the XML, adding its session-factory properties to the empty set supplied on the
        // line above.
        importConfiguration.configure(hibernateConfigFile.toFile());
        // Values read from the file overwrite server config keys of the same name.
        properties.putAll(importConfiguration.getProperties());

        // Remove the old separate settings
        ConfigurationServerEntry.DATABASE_URL.removeValue(properties);
        // These are exactly the per-field entries writeConfigFromTemplate substituted; after the
        // import their values live under the hibernate.* keys, so the next start takes the
        // already-migrated branch.
        ConfigurationServerEntry.HIBERNATE_DIALECT.removeValue(properties);
        ConfigurationServerEntry.HIBERNATE_USERNAME.removeValue(properties);
        ConfigurationServerEntry.HIBERNATE_PASSWORD.removeValue(properties);
        ConfigurationServerEntry.HIBERNATE_SHOW_SQL.removeValue(properties);
        ConfigurationServerEntry.HIBERNATE_CONNECTIONS_MAX
            .removeValue(properties);

        // Save server config
        getController().saveConfig();
        // Cleanup
        try {
            // The temporary file holds the substituted values, password included. A failed delete
            // is ignored because the config was already saved above.
            Files.deleteIfExists(hibernateConfigFile);
        } catch (IOException e) {
            // Whatever
        }
    }

    /**
     * Creates a temporary file on the system's default temporary-file directory
     * and writes the hibernate configuration from the template.
     *
     * @return A Java 7 path to the created file
     */
    @NotNull
    private Path createConfigFile(@NotNull InputStream templateStream)
        throws IOException
    {
        // Creates a uniquely named file in the default temporary directory, with "hibernate.cfg"
        // as prefix and ".xml" as suffix.
        Path tempFile = Files.createTempFile("hibernate.cfg", ".xml");
        logFine("Write hibernate config file form template to file at "
            + tempFile);
        writeConfigFromTemplate(templateStream, tempFile);

        return tempFile;
    }

    private void writeConfigFromTemplate(@NotNull InputStream templateStream,
        @NotNull Path path) throws IOException
    {
        // Reader and writer both use UTF-8; try-with-resources closes the template stream as well
        // as the output file, even on failure.
        try (BufferedWriter out = Files.newBufferedWriter(path,
            Charset.forName("UTF-8"))) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                templateStream, Charset.forName("UTF-8")))) {

                String line;
                // URL and username are read once before the loop; the other values are read only
                // when their placeholder line is met.
                String url = ConfigurationServerEntry.DATABASE_URL
                    .getValue(getController());
                String username = ConfigurationServerEntry.HIBERNATE_USERNAME
                    .getValue(getController());
                // readLine drops line terminators and write adds none, so the written file holds
                // the template's lines joined end to end.
                while ((line = in.readLine()) != null) {
                    if (line.contains(URL_PLACEHOLDER)) {
                        line = line.replace(URL_PLACEHOLDER, url);
                        // This is the databaseType that startDatabase later logs and fills with
                        // the detected version.
                        databaseType = DatabaseVersion.fromJdbcUrl(url);
                        // Written before the line holding the URL, so the dialect element lands
                        // just ahead of the URL property. Nothing is written when the type has no
                        // dialect class.
                        writeDialectProperty(out);
                    } else if (line.contains(USERNAME_PLACEHOLDER)) {
                        line = line.replace(USERNAME_PLACEHOLDER, username);
                    } else if (line.contains(PASSWORD_PLACEHOLDER)) {
                        line = line.replace(PASSWORD_PLACEHOLDER,
                            ConfigurationServerEntry.HIBERNATE_PASSWORD
                                .getValue(getController()));
                    } else if (line.contains(SHOW_SQL_PLACEHOLDER)) {
                        line = line.replace(SHOW_SQL_PLACEHOLDER,
                            ConfigurationServerEntry.HIBERNATE_SHOW_SQL
                                .getValue(getController()));
                    } else if (line.contains(CONNECTIONS_MAX_PLACEHOLDER)) {
                        line = line
                            .replace(CONNECTIONS_MAX_PLACEHOLDER,
                                ConfigurationServerEntry.HIBERNATE_CONNECTIONS_MAX
                                    .getValue(getController()));
                    }

                    out.write(line);
                }
            }
        }
    }

    /**
     * Reads databaseType, so it may only be called after that field is set, as on the URL line.
     */
    private void writeDialectProperty(@NotNull BufferedWriter out)
        throws IOException
    {
        if (databaseType.getDialectClass() != null)
            out.write(String.format("\n<property name=\"hibernate.dialect\">%s</property>",
                databaseType.getDialectName()));
    }

    /**
     * Run through Session.doWork with the session's JDBC connection. It stores the raw product
     * version string on the databaseType object, the same object the is* checks compare against.
     */
    private void detectDatabaseVersion(Connection connection)
        throws SQLException
    {
        final String rawVersion = connection.getMetaData()
            .getDatabaseProductVersion();
        logFine("Database is a " + databaseType.name() + " v" + rawVersion);
        databaseType.setVersion(rawVersion);
    }

    /**
     * Safe to call when startDatabase never built a factory: the factory block is skipped and only
     * a running H2 server is stopped.
     */
    public synchronized void shutdownDatabase() {
        logInfo("Shutting down");
        if (sessionFactory != null) {
            // The summary is logged before close because the statistics belong to the factory.
            if (sessionFactory.getStatistics().isStatisticsEnabled()) {
                sessionFactory.getStatistics().logSummary();
            }

            try {
                // A failed close is only logged so that pool cleanup and the H2 stop still run.
                sessionFactory.close();
            } catch (Exception e) {
                logWarning("Unable to close database. " + e);
                logFiner(e);
            }

            // Some cleanup of pooled connections
            for (Object o : C3P0Registry.getPooledDataSources()) {
                try {
                    // Destroys every pooled data source registered with c3p0 in this JVM, not only
                    // the one this factory used.
                    DataSources.destroy((DataSource) o);
                } catch (SQLException e2) {
                    logWarning("Unable to close database connections: " + e2);
                }
            }
        }
        // Stopped last, after the connections that may point at it have been released.
        if (h2Server != null) {
            h2Server.stop();
        }
    }

    /**
     * Create a manager with a given configuration file.
     */
    public DatabaseManager(Path cfg) {
        // Builds a factory straight from an XML file, skipping the server config, migration, H2,
        // scheduling and version probe, so databaseType stays null.
        this.configuration = new Configuration();
        registerAnnotatedClasses(this.configuration);
        this.sessionFactory = this.configuration.configure(cfg.toFile())
            .buildSessionFactory();
    }

    public DatabaseManager(Configuration configuration) {
        // Uses the caller's Configuration as given plus the mapped classes; as with the Path
        // constructor, none of the startDatabase steps run.
        this.configuration = configuration;
        registerAnnotatedClasses(this.configuration);
        this.sessionFactory = this.configuration.buildSessionFactory();
    }

    /**
     * Opens a session and starts a transaction.
     *
     * @return the session with an active transaction.
     * @throws HibernateException
     *             on problems
     */
    public org.hibernate.Session openTransactionalSession() {
        // Fails fast after shutdownDatabase has closed the factory, instead of handing out a
        // session that cannot work.
        if (sessionFactory.isClosed()) {
            throw new HibernateException(
                "Database session factory closed already");
        }

        // The bind and unbind calls in this class go through ThreadLocalSessionContext, so within
        // one thread nested calls get back the same session until it is unbound.
        org.hibernate.Session session = sessionFactory.getCurrentSession();

        // Reopen if session is not open
        if (!session.isOpen()) {
            // A closed current session is replaced by a new one and bound to the thread, so later
            // getCurrentSession calls on this thread return it.
            session = sessionFactory.openSession();
            ThreadLocalSessionContext.bind(session);
        }

        Transaction t = null;
        try {
            // Transaction active?
            t = session.getTransaction();
            // Only a newly begun transaction is registered. Example: an outer open makes depth 1;
            // an inner open finds the transaction active and makes depth 2; the inner commit
            // commits nothing and lowers depth to 1; the outer commit at depth 1 really commits
            // and resets depth to 0.
            if (!t.isActive()) {
                t = session.beginTransaction();
                registerOpenSession(session);
            }
            sessionDepth.set(sessionDepth.get() + 1);
        } catch (HibernateException e) {
            // On failure the thread's depth is cleared, a transaction that did begin is rolled
            // back, the session is closed and the exception is rethrown to the caller.
            sessionDepth.set(0);
            logSevere("Unable to start database transaction - closing session. "
                + e);
            // Logs the sessions still open, with the stacks that opened them, at FINE level.
            logOpenSessions(Level.FINE);
            if (isFine()) {
                logFine(Debug.dumpCurrentStacktraces(false));
                logFine(e);
            }

            if (t != null && t.isActive()) {
                t.rollback();
            }

            session.close();
            throw e;
        }

        return session;
    }

    /**
     * These compare against the type found by startDatabase; with the other constructors
     * databaseType is null and all four return false.
     */
    public boolean isMsSql() {
        return databaseType == DatabaseVersion.MS_SQL;
    }

    public boolean isPostgreSql() {
        return databaseType == DatabaseVersion.POSTGRESQL;
    }

    public boolean isMySql() {
        return databaseType == DatabaseVersion.MYSQL;
    }

    public boolean isH2() {
        return databaseType == DatabaseVersion.H2;
    }

    /**
     * Null unless startDatabase determined the type.
     */
    public DatabaseVersion getDatabaseType() {
        return databaseType;
    }

    /**
     * The StackDump records where the transaction began and is logged if the session stays open.
     * An existing entry for the same hash code is kept, so the first stack wins.
     */
    private void registerOpenSession(org.hibernate.Session s) {
        synchronized (openSessions) {
            if (!openSessions.containsKey(s.hashCode())) {
                openSessions.put(s.hashCode(), new StackDump());
            }
        }
    }

    /**
     * Synchronizing on the map makes the lookup and the put or remove here and in
     * registerOpenSession happen as one step relative to each other.
     */
    private void unregisterOpenSession(org.hibernate.Session s) {
        synchronized (openSessions) {
            // No entry means the session was ended without being registered, for example a second
            // end of the same session.
            if (openSessions.remove(s.hashCode()) == null) {
                StackDump dump = new StackDump();
                // When exactly one other session is open its stack is logged instead of the
                // current one, since it is the likely counterpart.
                if (openSessions.size() == 1) {
                    dump = openSessions.values().iterator().next();
                }
                // The warning level is used only when more than 50 entries remain; otherwise the
                // message goes out at FINE.
                if (openSessions.size() > 50) {
                    logWarning("Closed non-opened session: " + s.hashCode()
                            + " remaining:" + openSessions, dump);
                } else {
                    logFine(
                            "Closed non-opened session: " + s.hashCode()
                                    + " remaining:" + openSessions, dump);
                }
            }
        }
    }

    /**
     * Runs every minute. Example: 120 open sessions give FINE, 30 give FINER, and 600 give WARNING
     * plus a dump of all thread stacks.
     */
    private void checkOpenSessions() {
        if (openSessions.isEmpty()) {
            return;
        }

        Level logLevel = openSessions.size() > 50 ? Level.FINE : Level.FINER;
        if (openSessions.size() > 500) {
            logLevel = Level.WARNING;
        }
        logOpenSessions(logLevel);

        if (openSessions.size() > 500) {
            // Dump all current running threads
            logWarning(Debug.dumpCurrentStacktraces(false));
        }
    }

    /**
     * Returns before iterating when the level is not loggable, so the per-minute check costs
     * almost nothing at normal log levels.
     */
    private void logOpenSessions(Level logLevel) {
        if (!isLog(logLevel)) {
            return;
        }

        logIt(logLevel, openSessions.size() + " open sessions found:", null);
        for (Map.Entry<Integer, StackDump> openSession : openSessions.entrySet()) {
            // Age is now minus the recorded creation time; an entry created 90,000 ms ago is
            // logged as running for 90000ms.
            long delta = System.currentTimeMillis() - openSession.getValue().getCreated().getTime();
            logIt(logLevel,
                  "Open database session " + openSession.getKey() + " started " + openSession.getValue().getCreated() +
                  " running for " + delta + "ms: ", openSession.getValue());
        }
    }

    /**
     * Runs hourly, but only once uptime exceeds 1000 * 60 * 5 = 300,000 ms. Thresholds: queries
     * with at least 10% of executions; queries averaging over 250 ms or peaking over 5000 ms;
     * caches with hit rates under 10%; entities with at least 40% of operations; collections with
     * at least 25%.
     */
    private void logStatisticsHotspots() {
        if (!sessionFactory.getStatistics().isStatisticsEnabled())
            return;
        long uptime = getController().getUptime();
        if (uptime > 1000 * 60 * 5) {
            logStatistics();
            logHotQueries(10.0);
            logSlowQueries(250, 5000);
            logIneffectiveCaches(10.0);
            logEntityHotspots(40.0);
            logCollectionHotspots(25.0);
        }
    }

    /**
     * Logs various Hibernate statistics.
     */
    public void logStatistics() {
        // Every line goes out at FINE, so nothing is printed unless FINE logging is on for this
        // component.
        Statistics stats = sessionFactory.getStatistics();
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }
        if (isFine()) {
            logFine("=== Hibernate Statistics ===");
            logFine("Open sessions: " + stats.getSessionOpenCount());
            logFine("Closed sessions: " + stats.getSessionCloseCount());
            logFine("Flush count: " + stats.getFlushCount());
            logFine("Transactions: " + stats.getTransactionCount());
            logFine("Successful transactions: " + stats.getSuccessfulTransactionCount());
            logFine("Queries executed: " + stats.getQueryExecutionCount());
            logFine("Entities loaded: " + stats.getEntityLoadCount());
            logFine("Entities inserted: " + stats.getEntityInsertCount());
            logFine("Entities updated: " + stats.getEntityUpdateCount());
            logFine("Entities deleted: " + stats.getEntityDeleteCount());
            logFine("Collections fetched: " + stats.getCollectionFetchCount());
            logFine("Collections loaded: " + stats.getCollectionLoadCount());
            logFine("Second level cache hits: " + stats.getSecondLevelCacheHitCount());
            logFine("Second level cache misses: " + stats.getSecondLevelCacheMissCount());
            logFine("Second level cache puts: " + stats.getSecondLevelCachePutCount());
            logFine("============================");
        }
    }

    /**
     * Logs the most frequently executed queries that account for a significant percentage of total executions.
     *
     * @param thresholdPercent minimum percentage to consider relevant (e.g., 5.0 for > 5%)
     */
    public void logHotQueries(double thresholdPercent) {
        Statistics stats = sessionFactory.getStatistics();
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }
        long totalExecutions = stats.getQueryExecutionCount();
        // Returning early on zero executions keeps the percentage division below from dividing by
        // zero.
        if (totalExecutions == 0) {
            logFine("No queries executed yet.");
            return;
        }
        // Blank query strings are skipped and the rest sorted by execution count, highest first.
        // Example: a query run 30 times out of 200 is 15.0%, at least the 10.0 the hourly task
        // passes, so it is logged as a warning.
        Arrays.stream(stats.getQueries())
                .filter(StringUtils::isNotBlank)
                .map(q -> new AbstractMap.SimpleEntry<>(q, stats.getQueryStatistics(q)))
                .sorted((e1, e2) -> Long.compare(e2.getValue().getExecutionCount(), e1.getValue().getExecutionCount()))
                .forEach(entry -> {
                    String query = entry.getKey();
                    QueryStatistics qs = entry.getValue();
                    long count = qs.getExecutionCount();
                    double percentage = totalExecutions > 0 ? (100.0 * count / totalExecutions) : 0;
                    if (percentage >= thresholdPercent) {
                        logWarning(
                            String.format("HotQuery: executions=%d (%.1f%%), avg=%dms, max=%dms, rows=%d, sql=[%s]",
                                count, percentage,
                                qs.getExecutionAvgTime(),
                                qs.getExecutionMaxTime(),
                                qs.getExecutionRowCount(),
                                query));
                    }
                });
    }

    /**
     * Logs slow queries with high average or maximum execution times.
     */
    public void logSlowQueries(long avgThresholdMs, long maxThresholdMs) {
        Statistics stats = sessionFactory.getStatistics();
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }
        if (stats.getQueryExecutionCount() == 0) {
            logFine("No queries executed yet.");
            return;
        }
        // Sorted by maximum time, highest first; either limit triggers a warning. Example: avg 100
        // ms, max 6000 ms passes the 5000 ms maximum and is logged.
        Arrays.stream(stats.getQueries())
                .filter(StringUtils::isNotBlank)
                .map(q -> new AbstractMap.SimpleEntry<>(q, stats.getQueryStatistics(q)))
                .sorted((e1, e2) -> Long.compare(e2.getValue().getExecutionMaxTime(), e1.getValue().getExecutionMaxTime()))
                .forEach(entry -> {
                    String query = entry.getKey();
                    QueryStatistics qs = entry.getValue();
                    long avg = qs.getExecutionAvgTime();
                    long max = qs.getExecutionMaxTime();
                    if (avg > avgThresholdMs || max > maxThresholdMs) {
                        logWarning(
                            String.format("SlowQuery: avg=%dms, max=%dms, executions=%d, rows=%d, sql=[%s]",
                                avg, max,
                                qs.getExecutionCount(),
                                qs.getExecutionRowCount(),
                                query));
                    }
                });
    }

    /**
     * Logs ineffective second-level cache regions.
     */
    public void logIneffectiveCaches(double minEffectivenessPercent) {
        Statistics stats = sessionFactory.getStatistics();
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }
        // Each region is judged by hit rate = hits / (hits + misses). Regions with under 1,000
        // lookups are only noted at FINE. Example: 50 hits and 1,950 misses give 2,000 lookups and
        // 2.5%, below 10%, so a warning.
        String[] byRegion = stats.getSecondLevelCacheRegionNames();
        for (String r : byRegion) {
            SecondLevelCacheStatistics secondLevel = stats.getSecondLevelCacheStatistics(r);
            long hitCount = secondLevel.getHitCount();
            long missCount = secondLevel.getMissCount();
            long putCount = secondLevel.getPutCount();
            double effectiveness = (hitCount + missCount) > 0 ? (100.0 * hitCount / (hitCount + missCount)) : 0;
            if (hitCount + missCount < 1_000) {
                logFine("Cache region " + r + " not relevant.");
            } else if (effectiveness < minEffectivenessPercent) {
                logWarning(String.format("IneffectiveCache: region=%s, hits=%d, misses=%d, puts=%d, effectiveness=%.1f%%",
                        r, hitCount, missCount, putCount, effectiveness));
            } else if (isFine())  {
                logFine(String.format("Cache: region=%s, hits=%d, misses=%d, puts=%d, effectiveness=%.1f%%",
                        r, hitCount, missCount, putCount, effectiveness));
            }
        }
    }

    /**
     * Logs entity types that account for a significant percentage of total entity operations.
     * (load, delete, update, insert counts)
     *
     * @param minPercentOfTotal minimum percentage of total entity operations to consider relevant (e.g., 5.0 for > 5%)
     */
    public void logEntityHotspots(double minPercentOfTotal) {
        Statistics stats = sessionFactory.getStatistics();
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }
        // The grand total adds load, insert, update and delete counts over all entities; zero
        // means there is nothing to rank and the division below would be by zero.
        long globalTotal = Arrays.stream(stats.getEntityNames())
                .map(stats::getEntityStatistics)
                .mapToLong(es -> (es.getLoadCount()
                                + es.getInsertCount()
                                + es.getUpdateCount()
                                + es.getDeleteCount()))
                .sum();
        if (globalTotal == 0) {
            logFine("No entity operations recorded yet.");
            return;
        }

        // Each Object[] holds the statistics, the total as a boxed Long and the share as a Double;
        // the comparator and the casts in forEach rely on that order and those types. Example: 500
        // of 1,000 operations is 50.0%, above the hourly 40.0, so it is logged at INFO.
        Arrays.stream(stats.getEntityNames())
                .map(r -> new AbstractMap.SimpleEntry<>(r, stats.getEntityStatistics(r)))
                .map(entry -> {
                        String role = entry.getKey();
                        EntityStatistics entityStats = entry.getValue();
                        long entityTotal = (entityStats.getLoadCount()
                                + entityStats.getInsertCount()
                                + entityStats.getUpdateCount()
                                + entityStats.getDeleteCount());
                        return new AbstractMap.SimpleEntry<>(role, new Object[]{entityStats, entityTotal,
                                (double) (100.0 * entityTotal / globalTotal)});
                })
                .sorted((e1, e2) -> Long.compare((Long) e2.getValue()[1], (Long) e1.getValue()[1]))
                .forEach(entry -> {
                        String role = entry.getKey();
                        EntityStatistics entityStats = (EntityStatistics) entry.getValue()[0];
                        long entityTotal = (long) entry.getValue()[1];
                        double percentage = (double) entry.getValue()[2];
                        if (percentage >= minPercentOfTotal){
                            logInfo(
                            String.format("EntityHotspot: entity=%s, totalOps=%d (%.1f%%), loads=%d, inserts=%d, updates=%d, deletes=%d",
                                role,
                                entityTotal,
                                percentage,
                                entityStats.getLoadCount(),
                                entityStats.getInsertCount(),
                                entityStats.getUpdateCount(),
                                entityStats.getDeleteCount()));
                        }
                });
    }

    /**
     * Logs collection roles that account for a significant percentage of total collection operations.
     * (load, update, remove, recreate, fetch counts)
     *
     * @param minPercentOfTotal minimum percentage of total collection operations to consider relevant (e.g., 5.0 for > 5%)
     */
    public void logCollectionHotspots(double minPercentOfTotal) {
        Statistics stats = sessionFactory.getStatistics();
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }

        // The collection total adds load, fetch, update, remove and recreate counts; a zero total
        // returns early, as with entities.
        long globalTotal = Arrays.stream(stats.getCollectionRoleNames())
                .map(stats::getCollectionStatistics)
                .mapToLong(cs -> (cs.getLoadCount()
                    + cs.getFetchCount()
                    + cs.getUpdateCount()
                    + cs.getRemoveCount()
                    + cs.getRecreateCount()))
                .sum();
        if (globalTotal == 0) {
            logFine("No collection operations recorded yet.");
            return;
        }

        // Same ranking as for entities, with the same Object[] layout. Example: 300 of 1,000
        // collection operations is 30.0%, above the hourly 25.0, so it is logged.
        Arrays.stream(stats.getCollectionRoleNames())
                .map(r -> new AbstractMap.SimpleEntry<>(r, stats.getCollectionStatistics(r)))
                .map(entry -> {
                    String role = entry.getKey();
                    CollectionStatistics collStats = entry.getValue();
                    long collTotal = collStats.getLoadCount()
                            + collStats.getFetchCount()
                            + collStats.getUpdateCount()
                            + collStats.getRemoveCount()
                            + collStats.getRecreateCount();
                    return new AbstractMap.SimpleEntry<>(role, new Object[]{collStats, collTotal,
                            (double) (100.0 * collTotal / globalTotal)});
                })
                .sorted((e1, e2) -> Long.compare((Long) e2.getValue()[1], (Long) e1.getValue()[1]))
                .forEach(entry -> {
                    String role = entry.getKey();
                    CollectionStatistics collStats = (CollectionStatistics) entry.getValue()[0];
                    long collTotal = (long) entry.getValue()[1];
                    double percentage = (double) entry.getValue()[2];
                    if (percentage >= minPercentOfTotal) {
                        logInfo(
                                String.format("CollectionHotspot: role=%s, totalOps=%d (%.1f%%), loads=%d, fetches=%d, updates=%d, removes=%d, recreates=%d",
                                        role,
                                        collTotal,
                                        percentage,
                                        collStats.getLoadCount(),
                                        collStats.getFetchCount(),
                                        collStats.getUpdateCount(),
                                        collStats.getRemoveCount(),
                                        collStats.getRecreateCount()));
                    }
                });
    }

    /**
     * Commit a session.
     *
     * @param session
     *            the session to end/release
     * @return true if committal was nicely
     */
    public boolean commitSession(org.hibernate.Session session) {
        // Really commits only when the thread's depth is 1; at a deeper level it just lowers the
        // depth. A failed commit throws a RuntimeException wrapping the cause instead of returning
        // false.
        return endSession(session, true);
    }

    /**
     * Rolls back an ongoing DB transaction.
     *
     * @param session
     *            the session to end/release
     * @return true if rollback was nicely
     */
    public boolean rollbackSession(org.hibernate.Session session) {
        // A null session is reported with the caller's stack and returns false instead of
        // throwing.
        if (session == null) {
            logWarning("releaseAndRollback failed. No session",
                new StackDump());
            return false;
        }
        // Rolls back and closes at once whatever the depth, so an inner rollback ends the whole
        // outer transaction; the outer commit then finds the session closed and returns true.
        return endSession(session, false);
    }

    // The DAOs call the session methods under these names as well.

    public org.hibernate.Session openSession() {
        return openTransactionalSession();
    }

    public boolean commit(org.hibernate.Session session) {
        return commitSession(session);
    }

    /** Ends a session after reads: commits and releases it like {@link #commitSession}. */
    public boolean closeSession(org.hibernate.Session session) {
        return commitSession(session);
    }

    public boolean rollback(org.hibernate.Session session) {
        return rollbackSession(session);
    }

    /**
     * Same effect as rollbackSession: the shared transaction ends regardless of nesting.
     */
    public boolean abortSession(org.hibernate.Session session) {
        return rollbackSession(session);
    }

    private boolean endSession(org.hibernate.Session session, boolean commit) {
        // An already closed session, for example one closed by an inner rollback, only has the
        // thread and tracking state cleared and counts as success.
        if (!session.isOpen()) {
            sessionDepth.set(0);
            unregisterOpenSession(session);
            ThreadLocalSessionContext.unbind(sessionFactory);
            return true;
        }

        boolean success = true;
        Exception exception = null;
        final Transaction t = session.getTransaction();
        if (commit) {
            // At a depth other than 1 nothing is committed; the decrement further down is the only
            // effect.
            if (sessionDepth.get() == 1) {
                try {
                    t.commit();
                } catch (Exception e) {
                    // Deadlocks and stale-state conflicts are logged at FINE and others as
                    // warnings, but both mark the commit as failed.
                    if (Util
                            .isMySQLDeadlock(e) || Util.isStaleStateException(e)) {
                        logFine("Problem while committing to database. " + e + ' ' + e.getCause());
                    } else {
                        logWarning("Problem while committing to database. " + e + ' ' + e.getCause());
                    }
                    logOpenSessions(Level.FINE);
                    success = false;
                    exception = e;
                } finally {
                    // End no matter what happens
                    sessionDepth.set(0);
                    // Cleanup runs in finally so the depth, the tracking map and the thread
                    // binding are cleared even when the commit throws.
                    unregisterOpenSession(session);
                    ThreadLocalSessionContext.unbind(sessionFactory);
                    try {
                        if (session.isOpen()) {
                            session.close();
                        }
                    } catch (Exception e) {
                        logWarning("Problem while closing session. " + e, e);
                    }
                }
            }
        } else { // Rollback
            try {
                // There is no depth check here; the rollback is always carried out.
                t.rollback();
            } catch (Exception e) {
                logWarning("Problem while rolling back. " + e + ' ' + e.getCause());
                logFine(e);
                logOpenSessions(Level.FINE);
                success = false;
                exception = e;
            } finally {
                // End no matter what happens
                sessionDepth.set(0);
                unregisterOpenSession(session);
                try {
                    if (session.isOpen()) {
                        session.close();
                    }
                } catch (Exception e) {
                    logWarning("Problem while closing session. " + e, e);
                }
                // Unbinding happens after close in this branch and before close in the commit
                // branch; either way it always runs.
                ThreadLocalSessionContext.unbind(sessionFactory);
            }
        }

        // After a real end the depth is already 0, so this decrement only matters for nested
        // commits, for example from 2 to 1.
        if (sessionDepth.get() > 0) {
            sessionDepth.set(sessionDepth.get() - 1);
        }

        // Commit failures are rethrown so callers cannot mistake them for success; rollback
        // failures only return false.
        if (commit && !success) {
            throw new RuntimeException("Database commit failed. See logs for more information.", exception);
        }

        return success;
    }

    /**
     * Registers all annotated mapped classes
     */
    private void registerAnnotatedClasses(Configuration configuration) {
        ServiceLoader.load(Driver.class);

        // Each Configuration built by this class gets the same full list of mapped classes.
        for (Class<?> cl : MAPPED_CLASSES) {
            configuration.addAnnotatedClass(cl);
        }
    }

    /**
     * Export the expected database schema, creating it in the database
     *
     * @param toFile
     *          true if the sql should also be written to a file
     */
    public void exportSchema(boolean toFile) {
    	// Needs configuration, so it works only after startDatabase or one of the other
    	// constructors.
    	final SchemaExport export = new SchemaExport(configuration);
    	if (toFile) {
        	// The relative name is resolved against the process working directory.
        	final String outputFilename = "expected_database_schema_v184.sql";
        	logInfo("Writing database sql schema to " + outputFilename);
        	export.setOutputFile(outputFilename);
    	}

    	// No script output, export to database, create only
    	export.execute(false, true, false, true);
    }
}
