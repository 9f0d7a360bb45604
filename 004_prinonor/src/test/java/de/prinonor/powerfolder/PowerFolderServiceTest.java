/*
 * Starts the whole server once for the class in a temporary folder, then drives it over HTTP on
 * 127.0.0.1. The settings file is the bundled server.config with the web port, bind address,
 * Stripe API base of a local server, folder base and H2 database URL appended; the start then
 * polls /login until it answers. All tests share the one running service, so the order annotations
 * matter: sign-in, page rendering, the folder, WebDAV, link and customer flow, then the stop, and
 * last a second start against the same database. Messages from the "de.prinonor" loggers are
 * gathered in a shared list that the last test searches.
 */
package de.prinonor.powerfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import stubs.stripe.StripeApiServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server as the README does, through PowerFolderService with the shipped settings (in
 * a temporary folder, on a free port of 127.0.0.1), signs in on its web interface and stops it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PowerFolderServiceTest {

    /**
     * Account the tests sign in with; the last test checks that exactly one Account row with this
     * username exists after the first start.
     */
    private static final String ADMIN = "admin";
    private static final String PASSWORD = "change-me";

    /**
     * Static, so every test of the class shares the same folders, settings and database; JUnit
     * removes it after the last test.
     */
    @TempDir
    static Path dir;

    /**
     * A copy-on-write list because server threads add to it while a test reads or clears it.
     */
    private static final List<String> log = new CopyOnWriteArrayList<>();
    private static final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only the message text is kept; String.valueOf turns a null message into "null" so
            // the list never holds null.
            log.add(String.valueOf(record.getMessage()));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * Redirects are never followed, so tests can assert a 302 and read its Location header
     * themselves.
     */
    private static final HttpClient http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * Read before the start so cleanUp can put it back afterwards.
     */
    private static String userHome;
    private static PowerFolderService service;
    private static StripeApiServer stripe;
    private static int port;
    /**
     * The ".server" folder that holds server.config and the H2 database; it becomes the misc.dir
     * system property.
     */
    private static Path misc;

    @BeforeAll
    static void start() throws Exception {
        userHome = System.getProperty("user.home");
        Logger.getLogger("de.prinonor").addHandler(logHandler);
        // Binding port 0 lets the system pick a free port; the socket is closed right away so the
        // server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        misc = Files.createDirectories(dir.resolve(".server"));
        // Port 0 here too; its actual address reaches the server through stripe.api.base.
        stripe = StripeApiServer.start(0);
        String settings;
        try (InputStream in = PowerFolderServiceTest.class.getResourceAsStream("/server.config")) {
            // Read and written with ISO-8859-1 so every byte of the bundled settings is kept as it
            // is.
            settings = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        // The shipped settings, with the folders, the database and the web port of this test
        Files.writeString(misc.resolve("server.config"), settings
            + "\nplugin.webinterface.port=" + port
            + "\nnet.bindaddress=127.0.0.1"
            + "\nstripe.secret.key=sk_test_server\nstripe.api.base=" + stripe.baseUrl()
            + "\nfolderbase=" + dir.resolve("Folders").toString().replace("\\", "/")
            + "\ndatabase.url=" + dbUrl() + ";LOCK_TIMEOUT=30000\n", StandardCharsets.ISO_8859_1);
        // Must be set before the service starts, since the service finds server.config under this
        // folder.
        System.setProperty("misc.dir", misc.toString());

        service = new PowerFolderService();
        service.start(new String[0]);
        // Allows up to 120 seconds, retrying every 250 ms; on timeout the assertion fails and
        // prints the captured log.
        long until = System.currentTimeMillis() + 120_000;
        while (!answers()) {
            assertTrue(System.currentTimeMillis() < until, "web interface did not start: " + log);
            Thread.sleep(250);
        }
    }

    /**
     * Stops the Stripe server, detaches the log handler, clears misc.dir and restores user.home;
     * the service itself is stopped by the fourth test.
     */
    @AfterAll
    static void cleanUp() {
        if (stripe != null) {
            stripe.stop();
        }
        Logger.getLogger("de.prinonor").removeHandler(logHandler);
        System.clearProperty("misc.dir");
        if (userHome != null) {
            System.setProperty("user.home", userHome);
        }
    }

    /**
     * A wrong password answers 401 with the form shown again. The right one answers 302, and
     * following its Location with the session cookie shows the admin's name and a logout link.
     */
    @Test
    @Order(1)
    void signInPageLetsTheAdminInAndRefusesAWrongPassword() throws Exception {
        HttpResponse<String> page = get("/login", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("name=\"Username\"") && page.body().contains("name=\"Password\""));

        HttpResponse<String> refused = signIn(PASSWORD + "x");
        assertEquals(401, refused.statusCode());
        assertTrue(refused.body().contains("name=\"Password\""));

        HttpResponse<String> signedIn = signIn(PASSWORD);
        assertEquals(302, signedIn.statusCode());
        String target = signedIn.headers().firstValue("Location").orElseThrow();
        String cookie = sessionCookie(signedIn);
        HttpResponse<String> start = get(URI.create(target).getRawPath() + "?" + URI.create(target).getRawQuery(), cookie);
        assertEquals(200, start.statusCode());
        assertTrue(start.body().contains(ADMIN) && start.body().contains("/logout"), start.body());
    }

    /**
     * Each page must answer 200, end its HTML and contain no "$t.get", which would be a template
     * expression left unresolved.
     */
    @Test
    @Order(2)
    void pagesOfTheUrlTableRenderTheirTemplates() throws Exception {
        String cookie = sessionCookie(signIn(PASSWORD));
        for (String path : List.of("/admin/dashboard", "/admin/account", "/admin/organizations",
            "/admin/preferences", "/admin/product", "/admin/license", "/admin/logs", "/admin/maintenance",
            "/folderstable", "/linkstable", "/computerstable", "/serverstable", "/storagestable", "/groups",
            "/news", "/myaccount", "/changepassword", "/download_client", "/pricing", "/m/files/"))
        {
            HttpResponse<String> page = get(path, cookie);
            assertEquals(200, page.statusCode(), path);
            assertTrue(page.body().contains("</html>") && !page.body().contains("$t.get"), path + ": " + page.body());
        }
        // These pages answer 200 with no session cookie at all.
        for (String path : List.of("/register", "/changepassword", "/pricing", "/download_client")) {
            assertEquals(200, get(path, null).statusCode(), path);
        }
        // Without a licence the pages behind it send a visitor to the activation
        HttpResponse<String> unlicensed = get("/admin/license", null);
        assertEquals(302, unlicensed.statusCode());
        assertTrue(unlicensed.headers().firstValue("Location").orElseThrow().endsWith("/activation"));
    }

    @Test
    @Order(3)
    void adminCreatesAFolderStoresAFileOverWebDavAndSharesItByLink() throws Exception {
        // With Accept set to application/json the sign-in answers with JSON, whose account object
        // carries the CSRF token that every /wapi call below passes as a query parameter.
        HttpResponse<String> signedIn = http.send(HttpRequest.newBuilder(URI.create(url("/login")))
            .header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("Username=" + ADMIN + "&Password=" + PASSWORD))
            .build(), HttpResponse.BodyHandlers.ofString());
        String cookie = sessionCookie(signedIn);
        String csrf = new JSONObject(signedIn.body()).getJSONObject("account").getString("CSRFToken");

        HttpResponse<String> created = send(cookie, "POST", "/wapi/folders?action=create&name=Docs&CSRFToken=" + csrf, null);
        assertEquals(201, created.statusCode(), created.body());
        String folderId = new JSONObject(created.body()).getString("id");
        // The folder id as unpadded URL-safe Base64 forms the folder segment of /wapi/filelink
        // paths; a 4-byte id, for example, gives 6 characters.
        String resource = Base64.getUrlEncoder().withoutPadding().encodeToString(folderId.getBytes(StandardCharsets.UTF_8));

        String basic = "Basic " + Base64.getEncoder().encodeToString((ADMIN + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        // WebDAV authenticates with HTTP Basic rather than the session cookie; the PUT answers 201
        // and a GET of the same path returns the stored text.
        assertEquals(201, http.send(HttpRequest.newBuilder(URI.create(url("/webdav/Docs/a.txt"))).header("Authorization", basic)
            .PUT(HttpRequest.BodyPublishers.ofString("hello")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals("hello", http.send(HttpRequest.newBuilder(URI.create(url("/webdav/Docs/a.txt"))).header("Authorization", basic)
            .build(), HttpResponse.BodyHandlers.ofString()).body());
        assertTrue(send(cookie, "GET", "/wapi/folders?action=getFiles&folderID=" + resource + "==&CSRFToken=" + csrf, null)
            .body().contains("\"relativeName\":\"a.txt\""));

        HttpResponse<String> link = send(cookie, "POST", "/wapi/filelink/" + resource + "/a.txt?action=createLink&CSRFToken=" + csrf, null);
        // downloadUrl is handed to get as a path, so the server has to return it relative to its
        // own root; fetching it without a cookie must still return "hello".
        String download = new JSONObject(link.body()).getJSONObject("ResultSet").getJSONArray("Result").getJSONObject(0)
            .getString("downloadUrl");
        HttpResponse<String> shared = get(download, null);
        assertEquals(200, shared.statusCode());
        assertEquals("hello", shared.body());

        // The admin's billing details go to Stripe (its stand-in) as a customer of the account
        assertEquals(201, send(cookie, "POST", "/wapi/customers?action=storeCustomer&name=Ann%20Admin&email=ann@example.com&CSRFToken="
            + csrf, null).statusCode());
        // Reading the customer back and finding the e-mail shows the stored details came back from
        // the Stripe server.
        HttpResponse<String> customer = send(cookie, "GET", "/wapi/customers?action=getCustomer&CSRFToken=" + csrf, null);
        assertEquals(200, customer.statusCode(), customer.body());
        assertTrue(customer.body().contains("ann@example.com"), customer.body());
    }

    /**
     * stop(0) must return 0, and a connection to the web port must then be refused, proving the
     * listener is closed.
     */
    @Test
    @Order(4)
    void serviceStopsCleanly() {
        assertEquals(0, service.stop(0));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    /**
     * Runs after the stop. It first checks what the first start logged and stored, then starts a
     * second controller on the same settings and expects neither a new layout nor a migration.
     */
    @Test
    @Order(5)
    void firstStartCreatedDatabaseAndAdminSecondStartMigratesNothing() throws Exception {
        assertTrue(log.stream().anyMatch(m -> m.contains("Created empty database layout")),
            "no new database: " + log);
        assertTrue(log.stream().anyMatch(m -> m.contains("http") && m.contains(":" + port + "/")),
            "no web address in the log");
        // Opens the database file directly as user "sa" with an empty password, using the URL
        // without the LOCK_TIMEOUT option.
        try (Connection db = DriverManager.getConnection(dbUrl(), "sa", "");
            PreparedStatement admins = db.prepareStatement("SELECT COUNT(*) FROM Account WHERE username = ?"))
        {
            admins.setString(1, ADMIN);
            try (ResultSet count = admins.executeQuery()) {
                count.next();
                assertEquals(1, count.getInt(1));
            }
        }

        // Cleared so the checks below only see what the second start logs.
        log.clear();
        Controller again = Controller.createController();
        again.startConfig(Controller.DEFAULT_CONFIG_NAME);
        try {
            assertTrue(answers());
            assertFalse(log.stream().anyMatch(m -> m.contains("Created empty database layout")
                || m.contains("Starting database migration")), "migrated again: " + log);
            assertEquals(302, signIn(PASSWORD).statusCode());
        } finally {
            // Shut down in finally so the second controller gives up the port and the database
            // even when an assertion fails.
            again.shutdown();
        }
    }

    private static String sessionCookie(HttpResponse<String> signedIn) {
        // Each Set-Cookie value is cut at its first ';' to drop the attributes, and the first
        // JSESSIONID pair is returned; orElseThrow fails the test if the server set none.
        return signedIn.headers().allValues("Set-Cookie").stream()
            .map(c -> c.substring(0, c.indexOf(';'))).filter(c -> c.startsWith("JSESSIONID="))
            .findFirst().orElseThrow();
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /**
     * Sends any method with the cookie; a null body becomes an empty body.
     */
    private static HttpResponse<String> send(String cookie, String method, String path, String body)
        throws IOException, InterruptedException
    {
        return http.send(HttpRequest.newBuilder(URI.create(url(path))).header("Cookie", cookie)
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String dbUrl() {
        // Backslashes become slashes so the H2 URL is the same on every platform, e.g.
        // C:\t\.server\Accounts gives jdbc:h2:C:/t/.server/Accounts.
        return "jdbc:h2:" + misc.resolve("Accounts").toString().replace("\\", "/");
    }

    /**
     * True only when /login answers 200; an IOException such as a refused connection during
     * startup gives false, and an interrupt is passed on by setting the thread's flag again.
     */
    private static boolean answers() {
        try {
            return get("/login", null).statusCode() == 200;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static HttpResponse<String> get(String path, String cookie)
        throws IOException, InterruptedException
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends no Accept header, so the server answers with a redirect or an HTML page rather than
     * JSON. Username and password go into the form body without URL encoding.
     */
    private static HttpResponse<String> signIn(String password) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/login"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("Username=" + ADMIN + "&Password=" + password))
            .build(), HttpResponse.BodyHandlers.ofString());
    }
}
