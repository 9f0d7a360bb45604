/*
 * Checks Recaptcha.verify against a loopback HTTP server that records each request body and
 * answers with the status and body the test last set. Setup points Recaptcha at it through the
 * recaptcha.verify.url system property; teardown stops the server and clears the property.
 */
package de.prinonor.powerfolder.server.web.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The registration's reCAPTCHA check against a verification service on this machine: only the
 * service's "success" lets a registration through.
 */
class RecaptchaTest {
    private HttpServer server;
    /**
     * Volatile since the handler thread and the test thread each write some of these and read the
     * others.
     */
    private volatile String received;
    private volatile int status = 200;
    private volatile String reply;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/verify", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("recaptcha.verify.url",
            "http://127.0.0.1:" + server.getAddress().getPort() + "/verify");
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.clearProperty("recaptcha.verify.url");
    }

    @Test
    void passesOnlyWhatTheServiceConfirms() {
        reply = "{\"success\": true}";
        assertTrue(Recaptcha.verify("answer+1", "secret"));
        // The plus sign arrives as %2B; left unencoded it would decode as a space.
        assertEquals("secret=secret&response=answer%2B1", received);

        reply = "{\"success\": false, \"error-codes\": [\"invalid-input-response\"]}";
        assertFalse(Recaptcha.verify("answer", "secret"));
    }

    @Test
    void refusesWithoutAnswerOrOnServiceErrors() {
        reply = "{\"success\": true}";
        // Cleared so the check below proves an empty answer sends no request.
        received = null;
        assertFalse(Recaptcha.verify("", "secret"));
        assertEquals(null, received);

        // A server error refuses even though the body says success.
        status = 500;
        assertFalse(Recaptcha.verify("answer", "secret"));

        status = 200;
        reply = "not json";
        assertFalse(Recaptcha.verify("answer", "secret"));
    }
}
