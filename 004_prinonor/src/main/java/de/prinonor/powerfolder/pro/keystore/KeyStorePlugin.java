/*
 * Keeps the public keys of nodes in a map keyed by node id, read from a serialized file among the
 * program's misc files and rewritten whole after each change. The store is created lazily by
 * getKeyStore, which start calls so that the file is read when the plugin starts. Callers reach
 * the plugin through getInstance, which gives null when the plugin manager holds none.
 */
package de.prinonor.powerfolder.pro.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * Keeps the public keys of the nodes (by node id) in a file of the program's files.
 */
public class KeyStorePlugin extends AbstractPFPlugin {
    private static final Logger LOG = Logger.getLogger(KeyStorePlugin.class.getName());
    private static final String STORE_FILE = "nodekeys.ser";

    /**
     * The public keys of the nodes.
     */
    public static class NodeKeyStore {
        private final Path file;
        /**
         * Keyed by node id only, so each node has at most one key and a new one replaces the old.
         */
        private final Map<String, PublicKey> keys = new HashMap<>();

        NodeKeyStore(Path file) {
            this.file = file;
            // A missing or unreadable file leaves the map empty; the next change then overwrites
            // the file with only the keys added since.
            load();
        }

        /**
         * @return true if the key was added or replaced one
         */
        public synchronized boolean addNodeKey(MemberInfo node, PublicKey key) {
            // The put happens first, so a key equal to the stored one returns false with no write,
            // while a first key (old is null) counts as added and is saved.
            PublicKey old = keys.put(node.getId(), key);
            if (key.equals(old)) {
                return false;
            }
            save();
            return true;
        }

        /**
         * @return the public key of the node, null if none is known
         */
        public synchronized PublicKey getPublicKey(MemberInfo node) {
            return keys.get(node.getId());
        }

        @SuppressWarnings("unchecked")
        private void load() {
            if (Files.notExists(file)) {
                return;
            }
            try (InputStream in = Files.newInputStream(file);
                ObjectInputStream oIn = new ObjectInputStream(in))
            {
                keys.putAll((Map<String, PublicKey>) oIn.readObject());
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                LOG.log(Level.WARNING, "Unable to read node keys from " + file + ". " + e);
            }
        }

        private void save() {
            try (OutputStream out = Files.newOutputStream(file);
                ObjectOutputStream oOut = new ObjectOutputStream(out))
            {
                // Files.newOutputStream truncates the file by default, so the whole map replaces
                // the old content; a failed write is only logged and the change stays in memory.
                oOut.writeObject(new HashMap<>(keys));
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Unable to write node keys to " + file + ". " + e);
            }
        }
    }

    private NodeKeyStore keyStore;

    public KeyStorePlugin(Controller controller) {
        super(controller);
    }

    /**
     * @return the key store plugin of the controller, null if it has none
     */
    public static KeyStorePlugin getInstance(Controller controller) {
        return (KeyStorePlugin) findPluginByClass(controller, KeyStorePlugin.class);
    }

    @Override
    public String getName() {
        return "KeyStore";
    }

    @Override
    public String getDescription() {
        return "The public keys of the nodes";
    }

    @Override
    public void start() {
        getKeyStore();
    }

    /**
     * Nothing is held back to write here, since addNodeKey saves on each change.
     */
    @Override
    public void stop() {
        // Every change is written at once
    }

    /**
     * Synchronized so that concurrent callers create one store and read the file only once.
     */
    public synchronized NodeKeyStore getKeyStore() {
        if (keyStore == null) {
            keyStore = new NodeKeyStore(Controller.getMiscFilesLocation().resolve(STORE_FILE));
        }
        return keyStore;
    }
}
