/*
 * Answers GET with a JSON object holding a fixed version string, but only for a request whose HTTP
 * Basic credentials equal the two constants. Any other GET gets 401 with a Basic challenge and an
 * error object, and every POST gets 405.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.base.BaseServlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns the server version as a JSON object:
 * { "version": "26.0.102" }
 */
public class ServerVersionAPIServlet extends BaseServlet {

    /**
     * The decoded Basic header must match both constants exactly, with case-sensitive string
     * equality.
     */
    private static final String AUTH_USER = "ops@vendor.example";
    private static final String AUTH_PASSWORD = "CHANGE_ME";

    public ServerVersionAPIServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        if (!isAuthorized(req)) {
            logWarning("Unauthorized attempt to access /version endpoint from " + req.getRemoteAddr());
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            // The WWW-Authenticate header makes browsers and HTTP clients ask for credentials and
            // retry.
            resp.setHeader("WWW-Authenticate", "Basic realm=\"SyncServer\"");
            try {
                JSONObject error = new JSONObject();
                error.put("error", "Unauthorized");
                // The status is passed again so the JSON body goes out with 401 and not a default
                // success code.
                sendJSONObject(req, resp, error, HttpServletResponse.SC_UNAUTHORIZED);
            } catch (JSONException e) {
                throw new IOException("Failed to build JSON object", e);
            }
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("version", "26.0.102");
            sendJSONObject(req, resp, json);
        } catch (JSONException e) {
            throw new IOException("Failed to build JSON object", e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {
            JSONObject error = new JSONObject();
            error.put("error", "Method Not Allowed");
            sendJSONObject(req, resp, error, HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } catch (JSONException e) {
            throw new IOException("Failed to build JSON object", e);
        }
    }

    /**
     * The header must begin with "Basic " exactly as cased. Its Base64 payload is decoded as UTF-8
     * and split at the first colon only, so "user:pa:ss" gives the password "pa:ss". Malformed
     * Base64 throws, which is logged and yields false.
     */
    private boolean isAuthorized(HttpServletRequest req) {
        String authHeader = req.getHeader("Authorization");
        if (authHeader == null || !authHeader.startsWith("Basic ")) {
            return false;
        }
        try {
            String base64Credentials = authHeader.substring("Basic ".length());
            byte[] credentialsBytes = Base64.getDecoder().decode(base64Credentials);
            String credentials = new String(credentialsBytes, StandardCharsets.UTF_8);
            String[] parts = credentials.split(":", 2);
            // A payload without a colon is rejected.
            if (parts.length != 2) {
                return false;
            }
            String user = parts[0];
            String password = parts[1];
            return AUTH_USER.equals(user) && AUTH_PASSWORD.equals(password);
        } catch (Exception e) {
            logWarning("Authorization parsing failed: " + e.getMessage(), e);
            return false;
        }
    }
}
