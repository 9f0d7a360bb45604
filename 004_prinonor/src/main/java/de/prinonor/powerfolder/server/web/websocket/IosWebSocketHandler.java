/*
 * Bridges one websocket to a TCP connection on a D2D port. The target is either this node's
 * loopback D2D listener or the D2D port of a connected cluster server named in the request path.
 * onConnect resolves the address, opens the socket and starts a SocketReader on the controller's
 * IO provider. Websocket messages go to the socket as raw bytes. The reader reads length-prefixed
 * packets from the socket and sends only the body, without the 4-byte header, as one websocket
 * frame. A failure on either side closes the session, and onClose then closes the socket.
 */
package de.prinonor.powerfolder.server.web.websocket;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.net.ConnectionListener;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.ByteSerializer;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.jetbrains.annotations.Nullable;

/**
 * Proxies websockets thru to the D2D port.
 */

@WebSocket
public class IosWebSocketHandler extends PFComponent {

    /**
     * Used as the socket read timeout. A read that waits this long without data throws
     * SocketTimeoutException, an IOException that ends the reader and closes the session.
     */
    private static final int SOCKET_TIMEOUT_MILLIS = 120000;

    private Session session;
    private Socket socket;
    /**
     * Resolved in onConnect; each handler serves a single connection.
     */
    private InetSocketAddress address;

    IosWebSocketHandler(Controller controller) {
        super(controller);
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        try {
            // The socket is null when onConnect gave up before opening it; the
            // NullPointerException catch covers that path as well as close errors.
            socket.close();
            logFiner(String.format("onClose %s,%s", statusCode, reason));
        } catch (IOException | NullPointerException e) {
            logFine(String.format("onCloseEX %s,%s,%s", statusCode, reason, e));
        }
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        this.session = session;

        if (isFine()) {
            logFine("Connect for " + session.getUpgradeRequest().getRequestURI());
        }

        // The local D2D listener is the default, and a server id in the path replaces it. A failed
        // server lookup therefore leaves null rather than falling back to the local listener.
        if (address == null) {
            // Local (D2D)
            address = getD2DLocalAddress();

            // The server id is the part of the path after the second slash
            String path = Util.removeLastSlashFromURI(
                session.getUpgradeRequest().getRequestURI().getPath());
            // Example: a trimmed path of "/ios/srv1" finds '/' at 4 and yields "srv1", while
            // "/ios" has no second slash and keeps the local D2D address.
            int offset = path.indexOf('/', 2);
            if (offset <= 0) {
                // fall thru to own listeners.
            } else {
                String serverId = path.substring(offset + 1);
                if (isFine()) {
                    logFine("websocket connect to " + serverId);
                }
                address = findServerAddress(serverId);
            }
        }
        if (isFine()) {
            logFine("Final address for "
                + session.getUpgradeRequest().getRequestURI() + " is "
                + address);
        }
        // Null when no loopback D2D listener exists or the named server could not be resolved.
        if (address == null) {
            logWarning("Unable to connect iOS. No D2D connection target available for " + session.getUpgradeRequest().getRequestURI());
            this.session.close();
            return;
        }

        try {
            // Connects by the textual host address taken from the resolved address, using its
            // port.
            socket = new Socket(address.getAddress().getHostAddress(), address.getPort());
            socket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
            NetworkUtil.setupSocket(socket, getController());
            logFine(String.format("onConnect %s", session));
        } catch (IOException e) {
            logFine("Cannot connect iOS to " + address + ". " + e);
            this.session.close();
            return;
        }

        getController().getIOProvider().startIO(new SocketReader());
    }

    @OnWebSocketError
    public void onError(Throwable cause) {
        if (cause instanceof EofException) {
            logFine("EOF: " + cause);
        } else {
            logWarning("Error:", cause);
        }
        // Both cases close the session; EOF is logged at fine level and other causes as warnings.
        session.close();
    }

    @OnWebSocketMessage
    public void onMessage(byte[] payload, int offset, int len) {
        try {
            if (!session.isOpen() || socket.isClosed()) {
                // Session or socket already closed: drop the message
            } else {
                // Written unchanged, with no length header added in this direction.
                socket.getOutputStream().write(payload, offset, len);
                if (isFiner()) {
                    logFiner(String.format("onMessage %s", len));
                }
            }
        } catch (IOException e) {
            logFine("Cannot write to socket." + e);
            session.close();
        }
    }

    @Nullable
    private InetSocketAddress findServerAddress(String serverId) {

        // This node's own id maps to the local D2D listener.
        if (getMySelf().getId().equals(serverId)) {
            if (isFine()) {
                logFine(serverId + ": getD2DsocketAddress: myself");
            }
            // Local server
            return getD2DLocalAddress();
        }
        ServerInfo accountServer = ServerServices.getInstance(getController()).getServerDAO().findByID(serverId);
        // Unknown ids, non-cluster servers and entries without a node all give null.
        if (accountServer == null
            || !accountServer.isClusterServer()
            || accountServer.getNode() == null) {
            if (isFine()) {
                logFine(serverId + ": getD2DsocketAddress: server not found");
            }
            // Not found
            return null;
        }
        // Find server connection
        Member c = accountServer.getNode().getNode(getController(), true);
        ConnectionHandler peer = c.getPeer();
        // Only a live peer connection with a known remote host can give an address. Unlike
        // ClusterWebSocketHandler there is no reconnect-address fallback, so every other case
        // returns null.
        if (peer != null
            && peer.isConnected()
            && peer.getRemoteAddress() != null
            && peer.getRemoteAddress().getAddress() != null) {
            String serverAddress = peer.getRemoteAddress().getAddress().getHostAddress();
            if (StringUtils.isBlank(serverAddress)) {
                if (isFine()) {
                    logFine(serverId + ": getD2DsocketAddress: serverAddress empty. " + peer.getRemoteAddress());
                }
                return null;
            } else {
                // The port comes from the member info of the peer's identity, not from the
                // connection, and is joined with the peer's remote host. A port of zero or below
                // is rejected with null.
                int d2dPort = peer.getIdentity().getMemberInfo().getD2dPort();
                if (d2dPort <= 0) {
                    if (isFine()) {
                        logFine(serverId + ": getD2DsocketAddress: D2D port invalid: " +
                            peer.getIdentity().getMemberInfo().getD2dPort());
                    }
                    return null;
                }
                return new InetSocketAddress(serverAddress, d2dPort);
            }
        }
        if (isFine()) {
            logFine(serverId + ": getD2DsocketAddress: server connection not found. " + c + ", " + peer);
        }
        return null;
    }

    @Nullable
    private InetSocketAddress getD2DLocalAddress() {
        // Picks the first additional listener that has D2D enabled and is bound to the IPv4
        // loopback address, or null if none matches. Local traffic is therefore proxied only to a
        // loopback-bound D2D listener.
        for (ConnectionListener cl : getController().getAdditionalConnectionListeners()) {
            if (cl.useD2D && NetworkUtil.LOOPBACK_LOCALHOST_IPv4.equals(cl.getLocalAddress().getAddress().getHostAddress())) {
                return cl.getLocalAddress();
            }
        }
        return null;
    }

    /**
     * Runs on the IO provider and copies packets from the D2D socket to the websocket. It stops on
     * an error or an invalid size and then closes the session.
     */
    class SocketReader implements Runnable {

        @Override
        public void run() {
            final InputStream in;
            try {
                in = socket.getInputStream();
            } catch (IOException e) {
                logFine(socket + ": Cannot get socket input stream. " + e);
                session.close();
                return;
            }

            // Reused for the 4-byte length header of every packet; the header is read but not
            // forwarded.
            byte[] packetSizeBytes = new byte[4];
            for (;;) {
                try {
                    // get packet size
                    StreamUtils.read(in, packetSizeBytes, 0, packetSizeBytes.length);
                    int packetSize = Convert.convert2Int(packetSizeBytes);
                    // A size of zero or below ends the stream.
                    if (packetSize <= 0) {
                        logFine("Illegal packet size: " + packetSize);
                        break;
                    }
                    byte[] msgData = new ByteSerializer().read(in, packetSize);
                    // Only the body is sent. Example: 4 header bytes plus a 100-byte body become a
                    // 100-byte websocket frame, whereas ClusterWebSocketHandler keeps the header.
                    session.getRemote().sendBytes(ByteBuffer.wrap(msgData));
                    if (isFiner()) {
                        logFiner(String.format("send to web socket %s", packetSize));
                    }
                } catch (SocketException e) {
                    logFine("Connection to " + session.getRemoteAddress() + " closed");
                    break;
                } catch (EofException e) {
                    logFine("Connection to " + session.getRemoteAddress() + " closed");
                    break;
                } catch (WebSocketException e) {
                    logWarning("WebSocketException. " + e, e);
                    break;
                } catch (IOException e) {
                    logFiner("IOException", e);
                    break;
                } catch (RuntimeException e) {
                    logSevere("RuntimeException. " + e, e);
                    break;
                }
            }
            // Every exit from the loop reaches this line, closing the websocket session.
            session.close();
        }
    }
}
