/*
 * Reads Stripe keys and a static directory from a JSON file in the user's home directory during
 * construction, and stores them in public mutable fields. If the file is absent, every field stays
 * null. If reading or parsing fails, construction throws IllegalStateException, which keeps only
 * the original message.
 */
package net.dratenix.nojs.feature.payments.stripe.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class StripeFileSetup {

    /**
     * Resolved once at class load. If HOME is unset, string concatenation makes this
     * "null/.stripe-server.json".
     */
    private static final String CONFIG_PATH = System.getenv("HOME") + "/.stripe-server.json";

    public String secretApiKey;
    public String staticDir;
    public String publishableKey;
    public String webhookSecret;

    private void init() {
        try {
            loadConfigFile();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load setup:" + e.getMessage());
        }
    }

    public StripeFileSetup() {
        init();
    }

    private void loadConfigFile() throws Exception {
        File machineSetupFile = new File(CONFIG_PATH);
        // A missing file is not an error here; loading simply returns.
        if (machineSetupFile.exists()) {
            try (InputStream is = new FileInputStream(machineSetupFile)) {
                mapConfig(retrieveJsonConfig(is));
            }
        }
    }

    private void mapConfig(String configJson) throws Exception {
        JSONObject config = new JSONObject(configJson);
        // Every key is required: getString throws if a key is absent or its value is not a string,
        // and init turns that into IllegalStateException.
        this.secretApiKey = config.getString("secretApiKey");
        this.staticDir = config.getString("staticDir");
        this.publishableKey = config.getString("publishableKey");
        this.webhookSecret = config.getString("webhookSecret");
    }

    private String retrieveJsonConfig(InputStream is) throws IOException {
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static String getConfigPath() {
        return CONFIG_PATH;
    }
}
