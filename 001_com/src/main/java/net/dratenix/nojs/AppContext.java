/*
 * Keeps one process-wide AppConfiguration in a volatile static field, so request threads see the
 * value set at start. It is null until setAppConfiguration runs.
 */
package net.dratenix.nojs;

import net.dratenix.configure.AppConfiguration;

/**
 * Holds the application's configuration, set once at start.
 */
public final class AppContext {

    private static volatile AppConfiguration appConfiguration;

    private AppContext() {
    }

    public static AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    public static void setAppConfiguration(AppConfiguration configuration) {
        appConfiguration = configuration;
    }
}
