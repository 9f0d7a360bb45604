package de.prinonor.powerfolder.d2d;

import java.net.InetSocketAddress;

import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.ConnectionHandler;

/**
 * Part of the plain stand-in for the node network (the server runs as a single node): the kind
 * of connection of devices that speak the device-to-device protocol. No such connection is made;
 * callers tell connections of this kind apart by their class.
 */
public class D2DSocketConnectionHandler implements ConnectionHandler {

    private final InetSocketAddress remoteAddress;
    private final Identity identity;

    public D2DSocketConnectionHandler(InetSocketAddress remoteAddress, Identity identity) {
        this.remoteAddress = remoteAddress;
        this.identity = identity;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public String getMyMagicId() {
        return null;
    }

    @Override
    public String getRemoteMagicId() {
        return null;
    }

    @Override
    public Identity getIdentity() {
        return identity;
    }

    @Override
    public void sendMessagesAsynchron(Message... messages) {
        throw new IllegalStateException("Not connected: " + remoteAddress);
    }
}
