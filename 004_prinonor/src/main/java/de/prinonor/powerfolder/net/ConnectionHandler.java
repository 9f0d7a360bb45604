package de.prinonor.powerfolder.net;

import java.net.InetSocketAddress;

import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;

/**
 * A connection to another node. The server runs as a single node (see {@link NodeManager}), so
 * no connection is ever made; this type names what the callers ask of one.
 */
public interface ConnectionHandler {

    InetSocketAddress getRemoteAddress();

    boolean isConnected();

    String getMyMagicId();

    String getRemoteMagicId();

    /**
     * @return the identity the other node sent.
     */
    Identity getIdentity();

    void sendMessagesAsynchron(Message... messages);
}
