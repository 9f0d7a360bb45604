package de.prinonor.powerfolder.pro.encryption;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * The plugin that encrypts folders. The program registers it; without it, the licence plugin registers a
 * stub in its place.
 */
public abstract class EncryptionPlugin extends AbstractPFPlugin {
    protected EncryptionPlugin(Controller controller) {
        super(controller);
    }

    /**
     * @return the plugin of the controller, null if it has none
     */
    public static EncryptionPlugin getEncryptionPlugin(Controller controller) {
        return (EncryptionPlugin) findPluginByClass(controller, EncryptionPlugin.class);
    }
}
