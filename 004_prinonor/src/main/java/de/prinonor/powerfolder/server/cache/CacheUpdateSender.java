/*
 * Batches cache changes for the other servers of a cluster. queueUpdate records each update in a
 * concurrent map and starts a delayed task; the sending flag keeps at most one such task pending
 * or running at a time. After UPDATE_DELAY_MS the task calls sendPendingUpdates while updates
 * remain. Each call refreshes the server list from the ServerPlugin's user directory, drains the
 * map into one ClusterCacheUpdates message and sends it asynchronously to every connected server.
 * Updates are dropped when the list holds no connected server.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.ClusterCacheUpdates;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheUpdateSender extends PFComponent {

    /**
     * Delay before a batch goes out, so updates queued within these 500 ms join the same message.
     */
    public static long UPDATE_DELAY_MS = 500;
    /**
     * Keyed by the update itself, so updates that are equal by Update's equals collapse into one
     * entry.
     */
    private ConcurrentMap<ClusterCacheUpdates.Update, ClusterCacheUpdates.Update> pendingUpdates;
    private AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * Keeps the last list fetched, which is reused when fetching a fresh one throws.
     */
    private List<ServerInfo> servers = new CopyOnWriteArrayList<ServerInfo>();

    public CacheUpdateSender(Controller controller) {
        super(controller);
        pendingUpdates = Util.createConcurrentHashMap();
    }

    void queueUpdate(String cacheName, ClusterCacheUpdates.Update.Operation operation, Object value) {
        ClusterCacheUpdates.Update update = new ClusterCacheUpdates.Update(cacheName, operation, value);
        // Queuing and scheduling run on the caller's thread; sending happens later on the
        // controller's scheduler.
        pendingUpdates.put(update, update);
        scheduleSend();
    }

    private void scheduleSend() {
        // Only the caller that flips the flag from false to true schedules; the others rely on the
        // pending task to pick up their update.
        if (!sending.compareAndSet(false, true)) {
            return;
        }
        getController().schedule(() -> {
            try {
                // Repeats so that updates queued while a batch was being sent go out before the
                // flag is reset.
                while (!pendingUpdates.isEmpty()) {
                    sendPendingUpdates();
                }
            } finally {
                // Reset in finally so a failing send does not block all later scheduling.
                sending.set(false);
            }
        }, UPDATE_DELAY_MS);
    }

    private void sendPendingUpdates() {
        if (pendingUpdates.isEmpty()) {
             return;
        }

        // Returns before draining, so the updates stay queued.
        if (getController().isShuttingDown() || !getController().isStarted()) {
            return;
        }
        if (ServerPlugin.findInstance(getController()).getUserDirectory() == null) {
            return;
        }
        try {
            servers = ServerPlugin.findInstance(getController()).getUserDirectory().getServers();
        } catch (Exception e) {
            logFine("Unable to retrieve list of servers in cluster: " + e);
        }
        ClusterCacheUpdates message = null;
        int messagesSent = 0;
        for (ServerInfo serverInfo : servers) {
            // Creates the member if it is not known yet, which is why a connected check follows.
            Member serverNode = serverInfo.getNode().getNode(getController(), true);
            if (!serverNode.isConnected()) {
                continue;
            }
            // The message is built only at the first connected server and reused for the rest.
            // Example: three servers with two connected give one message sent twice and
            // messagesSent 2.
            if (message == null) {
                Collection<ClusterCacheUpdates.Update> updates;
                // Copying the keys and then clearing the map moves the whole batch into this one
                // message.
                synchronized (pendingUpdates) {
                    updates =  new ArrayList<>(pendingUpdates.keySet());
                    pendingUpdates.clear();
                }
                // Another call may have drained the map already, leaving nothing to send.
                if (updates.isEmpty()) {
                    return;
                }
                message = new ClusterCacheUpdates(updates);
            }
            serverNode.sendMessagesAsynchron(message);
            messagesSent++;
        }
        // Reached with a null message when no server was connected, or when the list was empty.
        if (message == null) {
            // we might not have actually sent the message, but since we have no servers, there's no point keeping the
            // updates either.
            pendingUpdates.clear();
        } else if (isFine()) {
            logFine("Notified " + messagesSent + " cloud servers: " + message);
        }
    }
}
