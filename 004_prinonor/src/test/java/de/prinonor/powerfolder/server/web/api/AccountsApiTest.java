/*
 * Starts the whole server once for the class. It writes the shipped server.config, extended with a
 * free port, a loopback bind address, a folder base and an H2 database file, into a temporary
 * folder. It then points misc.dir and user.home there and starts the controller. Sign-in as admin
 * is retried until the login form answers 200, and the session cookie and CSRF token from that
 * answer are kept in static fields. api() sends both with every /wapi call, and post() also serves
 * visitor calls without a session. All tests share this one server and database, so records
 * created in one test stay visible to later ones.
 */
package de.prinonor.powerfolder.server.web.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.prinonor.powerfolder.Controller;

/**
 * The accounts side of the web API as the web interface calls it: the server's controller starts
 * with the shipped settings (in a temporary folder, on a free port of 127.0.0.1), the admin signs in and
 * the actions of /wapi/accounts, organizations and groups run with the session and its CSRF token.
 */
class AccountsApiTest {

    @TempDir
    static Path dir;

    /**
     * Redirects are not followed, so the tests can check the 302 status and its Location header.
     */
    private static final HttpClient http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER).build();
    private static String userHome;
    private static Controller controller;
    private static String base;
    private static String cookie;
    private static String csrf;

    @BeforeAll
    static void start() throws Exception {
        // The original user.home is kept here so that stop can restore it.
        userHome = System.getProperty("user.home");
        int port;
        // The socket is opened only to obtain a free port number and is closed right away, leaving
        // the port for the web interface.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        Path misc = Files.createDirectories(dir.resolve(".server"));
        String settings;
        try (InputStream in = AccountsApiTest.class.getResourceAsStream("/server.config")) {
            // Properties files are read as ISO-8859-1, and writing in the same charset keeps the
            // shipped bytes unchanged.
            settings = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        // The appended keys come after the shipped ones; when a properties file is loaded, the
        // last value for a key wins. Backslashes become slashes because properties treat a
        // backslash as an escape, and LOCK_TIMEOUT lets H2 wait up to 30 s for a lock.
        Files.writeString(misc.resolve("server.config"), settings
            + "\nplugin.webinterface.port=" + port
            + "\nnet.bindaddress=127.0.0.1"
            + "\nfolderbase=" + dir.resolve("Folders").toString().replace("\\", "/")
            + "\ndatabase.url=jdbc:h2:" + misc.resolve("Accounts").toString().replace("\\", "/")
            + ";LOCK_TIMEOUT=30000\n", StandardCharsets.ISO_8859_1);
        System.setProperty("misc.dir", misc.toString());
        System.setProperty("user.home", dir.toString());
        // The controller as the service starts it, started here itself, since the service keeps
        // its one controller for the whole JVM
        controller = Controller.createController();
        controller.startConfig(Controller.DEFAULT_CONFIG_NAME);

        // The deadline is 120 s, with 250 ms between attempts; an IOException while the server is
        // not yet listening counts as "not yet" and leads to another try.
        long until = System.currentTimeMillis() + 120_000;
        HttpResponse<String> signedIn = null;
        while (signedIn == null || signedIn.statusCode() != 200) {
            assertTrue(System.currentTimeMillis() < until, "no sign-in: " + signedIn);
            Thread.sleep(250);
            try {
                signedIn = http.send(HttpRequest.newBuilder(URI.create(base + "/login"))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("Username=admin&Password=change-me")).build(),
                    HttpResponse.BodyHandlers.ofString());
            } catch (java.io.IOException notYet) {
                signedIn = null;
            }
        }
        // The CSRF token comes from the JSON account object. The session cookie is the JSESSIONID
        // Set-Cookie value cut at its first ';', which leaves only name=value.
        csrf = new JSONObject(signedIn.body()).getJSONObject("account").getString("CSRFToken");
        cookie = signedIn.headers().allValues("Set-Cookie").stream()
            .map(c -> c.substring(0, c.indexOf(';'))).filter(c -> c.startsWith("JSESSIONID="))
            .findFirst().orElseThrow();
    }

    @AfterAll
    static void stop() {
        // controller stays null if start failed before the controller was created.
        if (controller != null) {
            controller.shutdown();
        }
        System.clearProperty("misc.dir");
        if (userHome != null) {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void accountIsCreatedReadAndDeleted() throws Exception {
        // A store without an id creates the account and answers 201 with the new id.
        HttpResponse<String> created = api("accounts", "store", "username", "alice",
            "password", "Secret123!x", "emails", "alice@example.com", "firstname", "Alice");
        assertEquals(201, created.statusCode(), created.body());
        String id = new JSONObject(created.body()).getString("id");

        JSONObject info = result(api("accounts", "getInfo", "id", id)).getJSONObject(0);
        assertEquals("alice", info.getString("username"));
        assertEquals("alice@example.com", info.getJSONArray("emails").getString(0));
        // Storing an existing username again answers 409.
        assertEquals(409, api("accounts", "store", "username", "alice").statusCode());
        // A store with an id updates that account; an unreadable validTill answers 400 with the
        // message checked below.
        HttpResponse<String> badDate = api("accounts", "store", "id", id, "validTill", "soon");
        assertEquals(400, badDate.statusCode());
        assertEquals("The expiry date could not be read.", new JSONObject(badDate.body()).getString("message"));

        assertEquals(200, api("accounts", "delete", "id", id).statusCode());
        // After the delete, exists reports false for the username.
        assertFalse(new JSONObject(api("accounts", "exists", "username", "alice").body()).getBoolean("exists"));
    }

    @Test
    void organizationTakesMembersAndIsReported() throws Exception {
        // The organization's id is read back through getAll's name query, where the key is "ID".
        assertEquals(201, api("organizations", "store", "name", "Acme", "maxUsers", "5").statusCode());
        String org = result(api("organizations", "getAll", "query", "Acme")).getJSONObject(0).getString("ID");
        assertEquals(200, api("organizations", "changeSize", "id", org, "storageSizeGB", "10").statusCode());
        String bob = new JSONObject(api("accounts", "store", "username", "bob", "spaceAllowed", "1000")
            .body()).getString("id");

        // accountID[], isMember[] and isOrgAdmin[] are parallel arrays, so index 0 of each
        // describes the same account.
        assertEquals(200, api("organizations", "saveAccountsToOrganization", "id", org,
            "accountID[]", bob, "isMember[]", "true", "isOrgAdmin[]", "true").statusCode());
        JSONObject member = result(api("organizations", "getAccounts", "id", org)).getJSONObject(0);
        assertEquals("bob", member.getString("username"));
        assertTrue(member.getBoolean("isOrgAdmin"));
        assertEquals(org, result(api("accounts", "getOrganizations", "id", bob)).getJSONObject(0).getString("ID"));

        HttpResponse<String> report = api("organizations", "downloadReport");
        assertEquals(200, report.statusCode(), report.body());
        // The report row is quoted CSV with the name, the member count 1 and the maximum of 5
        // users.
        assertTrue(report.body().contains("\"Acme\",\"1\",\"5\""), report.body());
    }

    @Test
    void organizationCreatedByNameHasItsCreatorAsAdmin() throws Exception {
        // simplifiedCreate makes the signed-in admin an organization admin but not a member, so
        // nUsers is 0.
        HttpResponse<String> created = api("organizations", "simplifiedCreate", "name", "Beta");
        assertEquals(201, created.statusCode(), created.body());
        JSONObject beta = result(api("organizations", "getAll", "query", "Beta")).getJSONObject(0);
        assertEquals(0, beta.getInt("nUsers"));
        JSONArray own = result(api("accounts", "getOrganizations", "id", adminId()));
        JSONObject admin = null;
        // The admin may belong to organizations from other tests, so the new one is picked by its
        // ID.
        for (int i = 0; i < own.length(); i++) {
            if (own.getJSONObject(i).getString("ID").equals(beta.getString("ID"))) {
                admin = own.getJSONObject(i);
            }
        }
        assertTrue(admin != null && admin.getBoolean("isOrgAdmin") && !admin.getBoolean("isMember"), own.toString());
    }

    @Test
    void groupTakesAccountsAndFolderRights() throws Exception {
        String carol = new JSONObject(api("accounts", "store", "username", "carol").body()).getString("id");
        HttpResponse<String> created = api("groups", "store", "name", "Team", "notes", "");
        assertEquals(201, created.statusCode(), created.body());
        String group = new JSONObject(created.body()).getString("id");

        assertEquals(200, api("groups", "addAccount", "id", group, "accountID", carol).statusCode());
        assertEquals("carol", result(api("groups", "getAccounts", "id", group)).getJSONObject(0).getString("username"));
        assertEquals(group, result(api("accounts", "getGroups", "id", carol)).getJSONObject(0).getString("ID"));

        String folder = new JSONObject(api("folders", "create", "name", "Docs").body()).getString("id");
        assertEquals(201, api("groups", "grant", "id", group, "folderID", folder, "permission", "READ").statusCode());
        assertEquals("READ", result(api("groups", "getFolders", "id", group)).getJSONObject(0).getString("permission"));
        assertEquals(200, api("groups", "delete", "id", group).statusCode());
        // After the group is deleted, the account has no groups and the answer is 204, which
        // result() would reject, so only the status is checked.
        assertEquals(204, api("accounts", "getGroups", "id", carol).statusCode());
    }

    @Test
    void refusalsAndDevicesCarryTheirTexts() throws Exception {
        // The organization is the first one getAll returns, and "nobody" is no account, so the
        // answer is 404 with its message.
        HttpResponse<String> unknown = api("organizations", "removeAdmin", "id",
            result(api("organizations", "getAll")).getJSONObject(0).getString("ID"), "accountId", "nobody");
        assertEquals(404, unknown.statusCode());
        assertEquals("Account not found.", new JSONObject(unknown.body()).getString("message"));

        // A too-weak new password answers 406, and the message must not start with a "- " list
        // marker.
        HttpResponse<String> weak = api("accounts", "changePassword", "oldPassword", "change-me", "newPassword", "x");
        assertEquals(406, weak.statusCode());
        assertFalse(new JSONObject(weak.body()).getString("message").startsWith("- "), weak.body());

        JSONArray devices = result(api("accounts", "getDeviceList", "id", adminId()));
        // The last device listed is this client's own session, shown under the nick checked here.
        assertEquals("This web browser", devices.getJSONObject(devices.length() - 1).getString("nick"));
    }

    @Test
    void visitorRegistersAndAsksForANewPassword() throws Exception {
        // A null session posts as a visitor; registration redirects to the page asking the visitor
        // to check their mails, and the email becomes the username.
        HttpResponse<String> registered = post("/register", null, "Email", "dave@example.com",
            "Password", "Secret123!x", "Firstname", "Dave");
        assertEquals(302, registered.statusCode());
        assertTrue(registered.headers().firstValue("Location").orElseThrow().endsWith("/register_check_mails"));
        assertTrue(new JSONObject(api("accounts", "exists", "username", "dave@example.com").body()).getBoolean("exists"));

        // An empty username redirects to the login page with an error parameter.
        HttpResponse<String> empty = post("/password_recover", null, "Username", "");
        assertEquals(302, empty.statusCode());
        String location = empty.headers().firstValue("Location").orElseThrow();
        assertTrue(location.contains("/login?error=Please"), location);
    }

    /**
     * This helper fails on any status other than 200, then unwraps the ResultSet.Result array.
     */
    private static JSONArray result(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONObject("ResultSet").getJSONArray("Result");
    }

    private static HttpResponse<String> api(String servlet, String action, String... params) throws Exception {
        // The action and the CSRF token are placed before the caller's pairs, so every /wapi call
        // carries them.
        String[] all = Stream.concat(Stream.of("action", action, "CSRFToken", csrf), Stream.of(params))
            .toArray(String[]::new);
        return post("/wapi/" + servlet, cookie, all);
    }

    private static String adminId() throws Exception {
        return result(api("accounts", "getInfo")).getJSONObject(0).getString("ID");
    }

    /** A form POST, with the admin's session cookie or as a visitor (null). */
    private static HttpResponse<String> post(String path, String session, String... params) throws Exception {
        // params must come as name/value pairs; each even index is a name and the following index
        // its value.
        String form = Stream.iterate(0, i -> i < params.length, i -> i + 2)
            .map(i -> enc(params[i]) + "=" + enc(params[i + 1])).collect(Collectors.joining("&"));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
            .header("Content-Type", "application/x-www-form-urlencoded");
        if (session != null) {
            request.header("Cookie", session);
        }
        return http.send(request.POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Names and values are URL-encoded in UTF-8 before they are joined into the form body.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
