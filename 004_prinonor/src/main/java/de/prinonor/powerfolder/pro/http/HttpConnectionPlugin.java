package de.prinonor.powerfolder.pro.http;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * The plugin that connects nodes over HTTP. The program registers it; without it, the licence plugin registers a
 * stub in its place.
 */
public abstract class HttpConnectionPlugin extends AbstractPFPlugin {
    protected HttpConnectionPlugin(Controller controller) {
        super(controller);
    }

    /**
     * @return the plugin of the controller, null if it has none
     */
    public static HttpConnectionPlugin getHttpConnectionPlugin(Controller controller) {
        return (HttpConnectionPlugin) findPluginByClass(controller, HttpConnectionPlugin.class);
    }
}
