package de.prinonor.powerfolder.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.event.NodeManagerListener;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;

/**
 * Plain stand-in for the peer-to-peer node network: the server runs as a single node. It knows
 * the nodes it is told of (by their identity), but connects to none and sends nothing; only this
 * program's own node counts as connected.
 */
public class NodeManager extends PFComponent {

    private final Map<String, Member> nodes = new ConcurrentHashMap<>();
    private final NodeManagerListener listeners = ListenerSupportFactory
        .createListenerSupport(NodeManagerListener.class);
    private final Map<Class<? extends Message>, List<MessageListener>> messageListeners = new ConcurrentHashMap<>();
    private volatile boolean started;

    public NodeManager(Controller controller) {
        super(controller);
    }

    public void start() {
        started = true;
        Member mySelf = getController().getMySelf();
        nodes.put(mySelf.getId(), mySelf);
        listeners.nodeConnected(new NodeManagerEvent(this, mySelf));
    }

    public void shutdown() {
        started = false;
        for (Member node : nodes.values()) {
            node.shutdown();
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * @return the network id of this node's network, from the settings.
     */
    public String getNetworkId() {
        return ConfigurationEntry.NETWORK_ID.getValue(getController());
    }

    public Member getNode(String id) {
        return id == null ? null : nodes.get(id);
    }

    public Member getNode(MemberInfo info) {
        return info == null ? null : getNode(info.getId());
    }

    /**
     * @return the known node of the identity, added if new.
     */
    public Member addNode(MemberInfo info) {
        return nodes.computeIfAbsent(info.getId(), id -> new Member(getController(), info));
    }

    public Collection<Member> getNodesAsCollection() {
        return Collections.unmodifiableCollection(nodes.values());
    }

    public List<Member> getConnectedNodes() {
        List<Member> connected = new ArrayList<>();
        for (Member node : nodes.values()) {
            if (node.isCompletelyConnected()) {
                connected.add(node);
            }
        }
        return connected;
    }

    public int countConnectedNodes() {
        return getConnectedNodes().size();
    }

    public List<Member> getFriends() {
        List<Member> friends = new ArrayList<>();
        for (Member node : nodes.values()) {
            if (node.isFriend()) {
                friends.add(node);
            }
        }
        return friends;
    }

    /**
     * Adds a listener for all messages from all nodes.
     */
    public void addMessageListenerToAllNodes(MessageListener listener) {
        addMessageListenerToAllNodes(Message.class, listener);
    }

    /**
     * Adds a listener for the messages of the type from all nodes.
     */
    public void addMessageListenerToAllNodes(Class<? extends Message> messageType, MessageListener listener) {
        messageListeners.computeIfAbsent(messageType, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        for (List<MessageListener> listeners : messageListeners.values()) {
            listeners.remove(listener);
        }
    }

    /**
     * Passes the message of the node to the listeners of its type.
     */
    public void fireMessage(Member source, Message message) {
        for (Map.Entry<Class<? extends Message>, List<MessageListener>> entry : messageListeners.entrySet()) {
            if (entry.getKey().isInstance(message)) {
                for (MessageListener listener : entry.getValue()) {
                    try {
                        listener.handleMessage(source, message);
                    } catch (RuntimeException e) {
                        logSevere("Listener " + listener + " failed on " + message + ": " + e, e);
                    }
                }
            }
        }
    }

    /**
     * Sends the message to all connected nodes but this one: there are none.
     */
    public void broadcastMessage(Message message) {
        for (Member node : getConnectedNodes()) {
            if (!node.isMySelf()) {
                node.sendMessagesAsynchron(message);
            }
        }
    }

    public void addNodeManagerListener(NodeManagerListener listener) {
        ListenerSupportFactory.addListener(listeners, listener);
    }

    public void removeNodeManagerListener(NodeManagerListener listener) {
        ListenerSupportFactory.removeListener(listeners, listener);
    }
}
