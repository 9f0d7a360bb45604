package de.prinonor.powerfolder.pro.keys;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.keystore.KeyStorePlugin;

/**
 * Gives the registry of the public keys of the nodes.
 */
public final class KeyProvider {
    private final KeyStorePlugin plugin;

    private KeyProvider(KeyStorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * @return the key provider of the controller, null if it has no key store
     */
    public static KeyProvider getInstance(Controller controller) {
        KeyStorePlugin plugin = KeyStorePlugin.getInstance(controller);
        return plugin != null ? new KeyProvider(plugin) : null;
    }

    public KeyStorePlugin.NodeKeyStore getKeyRegistry() {
        return plugin.getKeyStore();
    }
}
