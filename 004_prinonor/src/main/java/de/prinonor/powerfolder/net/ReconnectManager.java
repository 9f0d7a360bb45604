package de.prinonor.powerfolder.net;

import java.util.ArrayList;
import java.util.List;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;

/**
 * Plain stand-in for the part of the node network that reconnects to nodes: the server runs as a
 * single node, so the queue of nodes to connect to holds those known with an address, and no
 * connection is made.
 */
public class ReconnectManager extends PFComponent {

    private volatile List<Member> queue = new ArrayList<>();

    public ReconnectManager(Controller controller) {
        super(controller);
    }

    /**
     * Builds the queue of the known nodes (other than this one) that have an address.
     */
    public void buildReconnectionQueue() {
        List<Member> nodes = new ArrayList<>();
        for (Member node : getController().getNodeManager().getNodesAsCollection()) {
            if (!node.isMySelf() && node.getReconnectAddress() != null) {
                nodes.add(node);
            }
        }
        queue = nodes;
        logFine("Reconnection queue: " + nodes.size() + " node(s), not connected (single node)");
    }

    public List<Member> getReconnectionQueue() {
        return new ArrayList<>(queue);
    }
}
