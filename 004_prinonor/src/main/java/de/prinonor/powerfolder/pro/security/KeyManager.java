package de.prinonor.powerfolder.pro.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.keystore.KeyStorePlugin;

/**
 * Gives the store of the public keys of the nodes.
 */
public final class KeyManager {
    private final KeyStorePlugin plugin;

    private KeyManager(KeyStorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * @throws IllegalStateException
     *             if the controller has no key store
     */
    public static KeyManager getInstance(Controller controller) {
        KeyStorePlugin plugin = KeyStorePlugin.getInstance(controller);
        if (plugin == null) {
            throw new IllegalStateException("No key store");
        }
        return new KeyManager(plugin);
    }

    public KeyStorePlugin.NodeKeyStore getKeyStore() {
        return plugin.getKeyStore();
    }
}
