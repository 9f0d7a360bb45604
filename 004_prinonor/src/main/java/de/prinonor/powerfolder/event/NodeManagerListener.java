package de.prinonor.powerfolder.event;

/**
 * Told when nodes connect or disconnect.
 */
public interface NodeManagerListener extends CoreListener {

    void nodeConnected(NodeManagerEvent e);

    void nodeDisconnected(NodeManagerEvent e);
}
