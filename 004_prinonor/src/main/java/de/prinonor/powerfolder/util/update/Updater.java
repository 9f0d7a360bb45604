package de.prinonor.powerfolder.util.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.logging.Loggable;

/**
 * Checks for a new version: reads the newest version (first line of the text) from the URL of the
 * setting {@link ConfigurationEntry#UPDATE_VERSION_URL} and compares it with the version of this
 * program. Without that URL there is nothing to check.
 */
public class Updater extends Loggable {

    private static final long CHECK_PERIOD_MS = 24L * 60 * 60 * 1000;

    private final Controller controller;
    private final UpdaterHandler handler;

    public Updater(Controller controller, UpdaterHandler handler) {
        this.controller = controller;
        this.handler = handler;
    }

    /**
     * Checks now and then once a day.
     */
    public static void installPeriodicalUpdateCheck(Controller controller, UpdaterHandler handler) {
        Updater updater = new Updater(controller, handler);
        controller.scheduleAndRepeat(updater::check, 0, CHECK_PERIOD_MS);
    }

    /**
     * @return the version of this program, from its jar, or "0" if unknown.
     */
    public static String getProgramVersion() {
        String version = Updater.class.getPackage().getImplementationVersion();
        return version != null ? version : "0";
    }

    void check() {
        String url = ConfigurationEntry.UPDATE_VERSION_URL.getValue(controller);
        if (StringUtils.isBlank(url) || !handler.shouldCheckForNewVersion()) {
            return;
        }
        try {
            HttpClient client = Util.createHttpClientBuilder(controller).build();
            HttpResponse response = client.execute(new HttpGet(url));
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            String newest = body.trim().split("\\s+")[0];
            UpdaterEvent event = new UpdaterEvent(this, newest);
            if (Util.compareVersions(newest, getProgramVersion())) {
                handler.newReleaseAvailable(event);
            } else {
                handler.noNewReleaseAvailable(event);
            }
        } catch (IOException | RuntimeException e) {
            logWarning("Unable to check for a new version at " + url + ": " + e);
        }
    }
}
