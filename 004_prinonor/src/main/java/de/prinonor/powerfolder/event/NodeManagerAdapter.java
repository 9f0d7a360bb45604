package de.prinonor.powerfolder.event;

/**
 * A node manager listener that does nothing: override what is needed.
 */
public abstract class NodeManagerAdapter implements NodeManagerListener {

    @Override
    public void nodeConnected(NodeManagerEvent e) {
    }

    @Override
    public void nodeDisconnected(NodeManagerEvent e) {
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }
}
