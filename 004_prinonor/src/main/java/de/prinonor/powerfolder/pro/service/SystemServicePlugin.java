package de.prinonor.powerfolder.pro.service;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * The plugin that runs the program as a system service. The program registers it; without it, the licence plugin registers a
 * stub in its place.
 */
public abstract class SystemServicePlugin extends AbstractPFPlugin {
    protected SystemServicePlugin(Controller controller) {
        super(controller);
    }

    /**
     * @return the plugin of the controller, null if it has none
     */
    public static SystemServicePlugin getSystemServicePlugin(Controller controller) {
        return (SystemServicePlugin) findPluginByClass(controller, SystemServicePlugin.class);
    }

    /**
     * @return true if the operating system runs programs as services this way (Windows)
     */
    public static boolean isSupported() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
