/*
 * Event saying a node connected or disconnected, holding the node manager as source and the node.
 */
package de.prinonor.powerfolder.event;

import java.util.EventObject;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.net.NodeManager;

/**
 * A node connected or disconnected.
 */
public class NodeManagerEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it reads as null after serialization.
     */
    private final transient Member node;

    public NodeManagerEvent(NodeManager source, Member node) {
        super(source);
        this.node = node;
    }

    public Member getNode() {
        return node;
    }
}
