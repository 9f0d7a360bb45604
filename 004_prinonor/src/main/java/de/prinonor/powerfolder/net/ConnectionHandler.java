package de.prinonor.powerfolder.net;

import java.net.InetSocketAddress;

/**
 * A connection to another node. The server runs as a single node (see {@link NodeManager}), so
 * no connection is ever made; this type names what the callers ask of one.
 */
public interface ConnectionHandler {

    InetSocketAddress getRemoteAddress();

    boolean isConnected();

    String getMyMagicId();

    String getRemoteMagicId();
}
