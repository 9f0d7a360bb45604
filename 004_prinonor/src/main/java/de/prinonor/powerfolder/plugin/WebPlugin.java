package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.server.web.base.WebUrls;

/**
 * A plugin that adds pages to the web server: registers them when the web server starts and
 * removes them when it stops.
 */
public interface WebPlugin extends Plugin {

    /**
     * Prepares the plugin before its pages are registered.
     */
    void init();

    void registerWebComponents(WebUrls webUrls);

    void unregisterWebComponents(WebUrls webUrls);
}
