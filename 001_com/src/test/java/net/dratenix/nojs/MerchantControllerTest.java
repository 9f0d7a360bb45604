/*
 * Starts a Stripe stub server and the merchant server on free ports once for the class, then
 * drives the merchant endpoints over real HTTP. It covers the publishable key, session creation
 * with and without an account in the HTTP session, and the checkout page. For that page it checks
 * the headers, the static script and the case of a request with no Host header.
 */
package net.dratenix.nojs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import net.dratenix.configure.AppConfiguration;
import net.dratenix.nojs.telemetry.Telemetry;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.stripe.StripeApiServer;

class MerchantControllerTest {

    private static StripeApiServer stripe;
    private static Server server;
    private static int port;
    /**
     * The cookie manager carries JSESSIONID between calls within one test, so a sign-in reaches
     * the next create-session. JUnit makes a new instance, and so a new client, for each test
     * method.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        try (InputStream is = MerchantControllerTest.class.getResourceAsStream("/app.properties")) {
            settings.load(is);
        }
        stripe = StripeApiServer.start(0);
        // Points CheckoutService's Stripe calls at the stub instead of the real API.
        settings.setProperty("stripe_apiBase", stripe.baseUrl());
        settings.setProperty("port", "0");
        server = MerchantServer.start(new AppConfiguration(settings));
        // Stands in for the sign-in, which is not part of this service: puts the account into the session.
        ((ServletContextHandler) server.getHandler()).addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                // Stores the id parameter under id_account in the session, creating the session if
                // there is none.
                request.getSession().setAttribute("id_account", request.getParameter("id"));
            }
        }), "/test/sign-in");
        // With port 0 the real port is known only after start, read from the first connector.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        stripe.stop();
    }

    private HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void stripeKeyAnswersTheConfiguredPublishableKey() throws Exception {
        assertEquals("{ \"stripe-key\":\"pk_test_demo\"}", get("/merchant/stripe-key").body());
    }

    @Test
    void createSessionAnswersEmptyKeyWithoutAccountAndAStripeSessionWithOne() throws Exception {
        HttpResponse<String> response = get("/merchant/create-session");
        assertEquals(200, response.statusCode());
        // With no account in the session the key is empty, yet a session cookie is already issued.
        assertEquals("{ \"session-key\":\"\"}", response.body());
        assertTrue(response.headers().firstValue("Set-Cookie").orElse("").startsWith("JSESSIONID="));

        get("/test/sign-in?id=acct_42");
        String id = new JSONObject(get("/merchant/create-session").body()).getString("session-key");
        // The stub recorded the created session; its client_reference_id must be the signed-in
        // account, as CheckoutService sets it.
        assertEquals("acct_42", stripe.object(id).get("client_reference_id"));
    }

    @Test
    void checkoutAnswersThePageWithCspAndCorsOrNotFound() throws Exception {
        // Telemetry is a process-wide singleton, so the test compares against a baseline rather
        // than zero.
        long before = Telemetry.INSTANCE.count("checkout");
        HttpResponse<String> page = get("/merchant/checkout");
        assertEquals(200, page.statusCode());
        assertEquals("default-src 'self'; script-src 'self' js.stripe.com ; img-src 'self'; "
                + "style-src 'self' 'unsafe-inline'; font-src 'self'; form-action 'self'; "
                + "frame-src js.stripe.com; report-to default",
                page.headers().firstValue("Content-Security-Policy").orElseThrow());
        assertEquals("http://127.0.0.1:" + port, page.headers().firstValue("Access-Control-Allow-Origin").orElseThrow());
        assertTrue(page.body().contains("<script src=\"//127.0.0.1:" + port + "/static/checkout.js\""));
        assertTrue(get("/static/checkout.js").body().contains("/merchant/create-session"));

        // Without a Host header the page cannot be built for its host.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The raw HTTP/1.0 request is written by hand because HttpClient always sends a Host
            // header.
            socket.getOutputStream().write("GET /merchant/checkout HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Jetty answers with an HTTP/1.1 status line even to an HTTP/1.0 request.
            assertTrue(answer.startsWith("HTTP/1.1 404"), answer);
            assertTrue(answer.contains("<h1>Not found</h1>"), answer);
        }
        // Both checkout requests count: the one that got the page and the one that got 404.
        assertEquals(before + 2, Telemetry.INSTANCE.count("checkout"));
    }
}
