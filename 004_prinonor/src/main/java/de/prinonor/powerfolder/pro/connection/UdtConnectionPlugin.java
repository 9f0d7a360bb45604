package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * The plugin that connects nodes over UDT. The program registers it; without it, the licence plugin registers a
 * stub in its place.
 */
public abstract class UdtConnectionPlugin extends AbstractPFPlugin {
    protected UdtConnectionPlugin(Controller controller) {
        super(controller);
    }

    /**
     * @return the plugin of the controller, null if it has none
     */
    public static UdtConnectionPlugin getUdtConnectionPlugin(Controller controller) {
        return (UdtConnectionPlugin) findPluginByClass(controller, UdtConnectionPlugin.class);
    }
}
