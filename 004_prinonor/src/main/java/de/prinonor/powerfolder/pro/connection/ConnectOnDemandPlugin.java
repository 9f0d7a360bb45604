package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * The plugin that connects to nodes only when needed. The program registers it; without it, the licence plugin registers a
 * stub in its place.
 */
public abstract class ConnectOnDemandPlugin extends AbstractPFPlugin {
    protected ConnectOnDemandPlugin(Controller controller) {
        super(controller);
    }

    /**
     * @return the plugin of the controller, null if it has none
     */
    public static ConnectOnDemandPlugin getConnectOnDemandPlugin(Controller controller) {
        return (ConnectOnDemandPlugin) findPluginByClass(controller, ConnectOnDemandPlugin.class);
    }
}
