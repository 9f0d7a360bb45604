package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Checks the answer of a reCAPTCHA widget ("g-recaptcha-response") at the verification service,
 * with the server's secret key. The service's address is the system property recaptcha.verify.url.
 */
public final class Recaptcha {
    private static final Logger LOG = Logger.getLogger(Recaptcha.class.getName());
    private static final String DEFAULT_VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";

    private Recaptcha() {
    }

    /**
     * @return true where the server's reCAPTCHA keys (server.recaptcha.site.key and
     *         server.recaptcha.secret.key) are both set.
     */
    public static boolean isEnabled(Controller controller) {
        String siteKey = controller.getConfig().getProperty("server.recaptcha.site.key");
        String secretKey = controller.getConfig().getProperty("server.recaptcha.secret.key");
        return siteKey != null && !siteKey.isBlank() && secretKey != null && !secretKey.isBlank();
    }

    /**
     * @return true only where the service confirms the answer; a blank answer, an unreachable
     *         service or an unreadable reply count as not verified.
     */
    public static boolean verify(String response, String secret) {
        if (response == null || response.isBlank() || secret == null || secret.isBlank()) {
            return false;
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(
                System.getProperty("recaptcha.verify.url", DEFAULT_VERIFY_URL)).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String body = "secret=" + URLEncoder.encode(secret, StandardCharsets.UTF_8)
                + "&response=" + URLEncoder.encode(response, StandardCharsets.UTF_8);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOG.warning("reCAPTCHA verification answered " + con.getResponseCode());
                return false;
            }
            try (InputStream in = con.getInputStream()) {
                return new JSONObject(new JSONTokener(in)).optBoolean("success", false);
            }
        } catch (IOException | JSONException e) {
            LOG.log(Level.WARNING, "reCAPTCHA verification failed: " + e, e);
            return false;
        }
    }
}
