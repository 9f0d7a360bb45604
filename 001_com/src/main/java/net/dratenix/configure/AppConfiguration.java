/*
 * Loads key/value settings from the class-path resource /app.properties into a Properties object
 * and answers lookups by key. The public constructor takes settings built in code instead.
 */
package net.dratenix.configure;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application's key/value settings, read from app.properties on the class path.
 */
public final class AppConfiguration {

    private final Properties settings;

    public AppConfiguration(Properties settings) {
        this.settings = settings;
    }

    public static AppConfiguration load() throws IOException {
        Properties settings = new Properties();
        try (InputStream is = AppConfiguration.class.getResourceAsStream("/app.properties")) {
            // If the resource is missing, the stream is null and Properties.load throws
            // NullPointerException.
            settings.load(is);
        }
        return new AppConfiguration(settings);
    }

    public String getAsString(String key) {
        return settings.getProperty(key);
    }
}
