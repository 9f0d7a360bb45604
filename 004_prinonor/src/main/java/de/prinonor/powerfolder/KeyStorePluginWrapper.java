/*
 * Wraps a KeyStorePlugin and offers static helpers that look up the controller's KeyStorePlugin
 * instance to store or read a node's public key.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.plugin.PluginWrapper;
import de.prinonor.powerfolder.pro.keystore.KeyStorePlugin;

import java.security.PublicKey;

public class KeyStorePluginWrapper extends PluginWrapper {

    public KeyStorePluginWrapper(Controller controller) {
        super(new KeyStorePlugin(controller));
    }

    public static boolean addNodeToKeyStore(Controller controller,
        MemberInfo node, PublicKey publicKey)
    {
        KeyStorePlugin plugin = KeyStorePlugin.getInstance(controller);
        // With no key store plugin for this controller, nothing is stored and false is returned.
        // Otherwise the result is whatever addNodeKey returns.
        if (plugin == null) {
            return false;
        }
        return plugin.getKeyStore().addNodeKey(node, publicKey);
    }

    public static PublicKey getPublicKey(Controller controller, MemberInfo node)
    {
        return KeyStorePlugin.getInstance(controller).getKeyStore()
            .getPublicKey(node);
    }

}
