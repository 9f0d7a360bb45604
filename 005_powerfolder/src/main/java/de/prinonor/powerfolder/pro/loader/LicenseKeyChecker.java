/*
 * Tracks which connected nodes hold the same license key as this node without sending the key
 * itself. Once registered, it sends each secure, non-loopback peer a LicenseKeyCheck holding a
 * hash of the key wrapped in that peer's magic id. This happens on every new connection and,
 * through refreshPeers, for all current connections. Incoming checks are hashed again with this
 * node's own id, and senders whose sum matches are recorded. The recorded set is cleared on each
 * refresh and read through getSameKeyNodes; unregister detaches both listeners again.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.event.NodeManagerListener;
import de.prinonor.powerfolder.message.LicenseKeyCheck;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.pro.connection.ProConnectionHandler;
import de.prinonor.powerfolder.pro.encryption.HashUtil;
import de.prinonor.powerfolder.util.Convert;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Detects connected nodes that use the same license key.
 */
public class LicenseKeyChecker extends PFComponent {

    private NodeManagerListener nodeListener = new NodeConnectListener();

    private MessageListener messageListener = new PeerLicenseListener();

    /**
     * Used as a concurrent set: each matching node maps to itself and only keySet is ever read. It
     * is written from message handling and read by other components, hence ConcurrentHashMap.
     */
    private Map<Member, Member> keysByNode;

    public LicenseKeyChecker(Controller controller) {
        super(controller);
        keysByNode = new ConcurrentHashMap<Member, Member>();
    }

    public void register() {
        getController().getNodeManager().addNodeManagerListener(nodeListener);
        getController().getNodeManager().addMessageListenerToAllNodes(
            LicenseKeyCheck.class, messageListener);
        // Nodes already connected before registering never fire nodeConnected, so they are checked
        // here.
        refreshPeers();
    }

    public void unregister() {
        getController().getNodeManager().removeNodeManagerListener(nodeListener);
        getController().getNodeManager().removeMessageListener(messageListener);
    }

    /**
     * Resends the license key check to all connected nodes.
     */
    public void refreshPeers() {
        // Clearing first drops every earlier match; a node re-enters only after it answers again
        // with a matching sum.
        keysByNode.clear();
        for (Member node : getController().getNodeManager()
            .getConnectedNodes())
        {
            sendKeyCheck(node);
        }
    }

    /**
     * @return the nodes using the same license key
     */
    public Collection<Member> getSameKeyNodes() {
        // Read-only view backed by the live map, so its content changes as checks arrive or
        // refreshPeers clears it.
        return Collections.unmodifiableCollection(keysByNode.keySet());
    }

    private void sendKeyCheck(Member newNode) {
        ConnectionHandler peer = newNode.getPeer();
        if (peer == null) {
            return;
        }

        // Both null checks guard the chained call; only a resolved loopback address skips the
        // check, while an unknown address still goes through.
        if (peer.getRemoteAddress() != null
            && peer.getRemoteAddress().getAddress() != null)
        {
            if (peer.getRemoteAddress().getAddress().isLoopbackAddress()) {
                // Bypass key check for loopback connections.
                return;
            }
        }

        if (!(peer instanceof ProConnectionHandler)) {
            return;
        }

        ProConnectionHandler cPeer = (ProConnectionHandler) peer;

        // A connection that is not yet secure gets no check now; it is checked only on a later
        // nodeConnected or refreshPeers.
        if (!cPeer.isSecure()) {
            // Not yet a secure connection
            return;
        }

        LicenseKeyCheck check = new LicenseKeyCheck();
        String myKey = LicensePlugin.getPlugin(getController()).getLicenseKey()
            .getKey();
        // Putting the key between two copies of the peer's magic id makes the same key yield a
        // different sum for each peer id, and the raw key is not sent.
        check.keyCheckSum = HashUtil.hash(
            (peer.getRemoteMagicId() + myKey + peer.getRemoteMagicId())
                .getBytes(Convert.UTF8));
        if (isFiner()) {
            logFiner(
                peer + ": Sending checksum: " + new String(check.keyCheckSum));
        }
        peer.sendMessagesAsynchron(check);
    }

    /**
     * Returns false at once on a length mismatch, otherwise compares byte by byte; a null argument
     * throws NullPointerException.
     */
    private boolean arraysEqual(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    private class PeerLicenseListener implements MessageListener {

        /**
         * Returning false keeps hashing and map updates off the UI thread.
         */
        public boolean fireInEventDispatchThread() {
            return false;
        }

        public void handleMessage(Member source, Message message) {
            logFiner("Checking same license key....");
            ConnectionHandler peer = source.getPeer();
            if (peer == null) {
                return;
            }
            // The cast relies on register adding this listener only for LicenseKeyCheck messages.
            LicenseKeyCheck check = (LicenseKeyCheck) message;
            String myKey = LicensePlugin.getPlugin(getController())
                .getLicenseKey().getKey();
            // The receiver uses its own magic id where the sender used the remote id, so a match
            // needs both the same key and the two sides' view of that id to agree.
            byte[] ournCheckSum = HashUtil.hash(
                (peer.getMyMagicId() + myKey + peer.getMyMagicId())
                    .getBytes(Convert.UTF8));
            if (arraysEqual(ournCheckSum, check.keyCheckSum)) {
                logFine(
                    "Node '" + source.getNick() + "' is using the same license key");
                // Putting a node that is already present just overwrites it, so repeated checks
                // from one node count once; nodes leave the map only through refreshPeers.
                keysByNode.put(source, source);
            }
        }

    }

    private final class NodeConnectListener extends NodeManagerAdapter {
        public boolean fireInEventDispatchThread() {
            return false;
        }

        public void nodeConnected(NodeManagerEvent e) {
            sendKeyCheck(e.getNode());
        }
    }
}
