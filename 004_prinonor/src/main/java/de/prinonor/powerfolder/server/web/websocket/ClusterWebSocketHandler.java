/*
 * Bridges one websocket to a TCP connection on a cluster server's port. On connect it reads a
 * server id from the request path and resolves that server's address, or uses this node's own
 * listener when the path names no server. It then opens a socket and starts a SocketReader on the
 * controller's IO provider. Websocket messages are written to the socket as raw bytes. The reader
 * copies length-prefixed packets from the socket back to the websocket and keeps their 4-byte
 * header. A failure on either side closes the session, and onClose then closes the socket.
 */
package de.prinonor.powerfolder.server.web.websocket;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.net.ConnectionHandler;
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
 * Proxies websockets thru to cluster ports.
 */
@WebSocket
public class ClusterWebSocketHandler extends PFComponent {

    /**
     * Set in onConnect, then used by the message callback and by the reader thread.
     */
    private Session session;
    /**
     * Stays null when onConnect closes the session before it can connect.
     */
    private Socket socket;

    public ClusterWebSocketHandler(Controller controller) {
        super(controller);
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        // The socket is null when onConnect gave up before opening it; the NullPointerException
        // catch covers that path as well as close errors.
        try {
            socket.close();
            logFine(String.format("onClose %s,%s", statusCode, reason));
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

        // A null id means the path named no server, so the local listener is the target.
        String serverId = extractServerId(session);

        InetSocketAddress address;
        if (serverId != null) {
            address = findServerAddress(serverId);
        } else {
            address = getLocalConnectionAddress();
        }
        if (isFine()) {
            logFine("Final address is " + address + " for " + session);
        }
        // This covers both a server that cannot be resolved and a local listener that is not open.
        if (address == null) {
            logFine("Unable to connect No connection target available for " + session.getUpgradeRequest().getRequestURI());
            this.session.close();
            return;
        }
        try {
            socket = new Socket(address.getAddress(), address.getPort());
            // A read that waits 30000 ms without data throws SocketTimeoutException, which is an
            // IOException; that ends the reader loop and closes the session.
            socket.setSoTimeout(30000);
            NetworkUtil.setupSocket(socket, getController());
            if (isFine()) {
                logFine(String.format("onConnect %s", session));
            }
        } catch (IOException e) {
            logFine("Cannot connect websocket to " + address + ". " + e);
            this.session.close();
            return;
        }

        // The reader starts only after the socket is open.
        getController().getIOProvider().startIO(new SocketReader());
    }

    private String extractServerId(Session session) {
        // The server id is the part of the path after the second slash
        String path = Util.removeLastSlashFromURI(session.getUpgradeRequest().getRequestURI().getPath());
        // Searching from index 2 skips the leading slash, and everything after the second slash
        // becomes the id, further slashes included. Example: a trimmed path of "/ws/abc" finds '/'
        // at 3 and returns "abc"; "/ws" has no second slash, gets -1 and returns null.
        int offset = path.indexOf('/', 2);
        if (offset <= 0) {
            // fall thru to own listeners.
            return null;
        } else {
            return path.substring(offset + 1);
        }
    }

    @Nullable
    private InetSocketAddress getLocalConnectionAddress() {
        // Null when there is no connection listener or its server socket is closed, which makes
        // onConnect close the session.
        if (getController().getConnectionListener() != null && getController().getConnectionListener().isServerSocketOpen()) {
            return getController().getConnectionListener().getLocalAddress();
        } else {
            return null;
        }
    }

    @Nullable
    private InetSocketAddress findServerAddress(String serverId) {

        // An id equal to this node's own id resolves to the local listener without a database
        // lookup.
        if (getMySelf().getId().equals(serverId)) {
            if (isFine()) {
                logFine(serverId + ": getSocketAddress: myself");
            }
            // Local server
            return getLocalConnectionAddress();
        }

        ServerInfo accountServer = ServerServices.getInstance(getController()).getServerDAO().findByID(serverId);
        // Only cluster servers that have a node entry can be targets; any other id yields null.
        if (accountServer == null || !accountServer.isClusterServer() || accountServer.getNode() == null) {
            if (isFine()) {
                logFine(serverId + ": getSocketAddress: server not found");
            }
            // No address.
            return null;
        }

        // Find server connection
        Member c = accountServer.getNode().getNode(getController(), true);
        ConnectionHandler peer = c.getPeer();
        // With a live peer connection and a known remote host, the peer's remote socket address,
        // port included, is returned as it is.
        if (peer != null && peer.isConnected() && peer.getRemoteAddress() != null && peer.getRemoteAddress().getAddress() != null) {
            String serverAddress = peer.getRemoteAddress().getAddress().getHostAddress();
            if (StringUtils.isBlank(serverAddress)) {
                if (isFine()) {
                    logFine(serverId + ": getSocketAddress: serverAddress empty. " + peer.getRemoteAddress());
                }
                // A blank host here, like a missing live connection below, falls back to the
                // member's reconnect address.
                return c.getReconnectAddress();
            } else {
                return peer.getRemoteAddress();
            }
        }
        if (isFine()) {
            logFine(serverId + ": getSocketAddress: server connection not found. " + c + ", " + peer);
        }
        return c.getReconnectAddress();
    }

    @OnWebSocketError
    public void onError(Throwable cause) {
        // EOF is logged at fine level and any other cause as a warning; both close the session.
        if (cause instanceof EofException) {
            logFine("EOF exception: " + cause);
        } else {
            logWarning("Error:", cause);
        }
        session.close();
    }

    @OnWebSocketMessage
    public void onMessage(byte[] payload, int offset, int len) {
        try {
            // Messages that arrive after either end has closed are dropped with a warning.
            if (!session.isOpen() || socket.isClosed()) {
                logWarning("onMessage failure: session or socket closed");
            } else {
                // The payload slice goes to the server unchanged; no length header is added in
                // this direction.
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

    /**
     * Runs on the IO provider and copies packets from the server socket to the websocket. It stops
     * on an error or an invalid size and then closes the session.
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

            // Reused for the 4-byte length header of every packet.
            byte[] packetSizeBytes = new byte[4];
            for (;;) {
                try {
                    // get packet size
                    StreamUtils.read(in, packetSizeBytes, 0, packetSizeBytes.length);
                    int packetSize = Convert.convert2Int(packetSizeBytes);
                    // A size of zero or below ends the stream, because no body can be read for it.
                    if (packetSize <= 0) {
                        logFine("Incorrect packet size: " + packetSize);
                        break;
                    }
                    byte[] msgData = new ByteSerializer().read(in, packetSize);
                    // Puts the header back in front of the body, so the websocket frame holds
                    // exactly the bytes read from the socket. Example: a 100-byte body goes out as
                    // a 104-byte frame.
                    ByteBuffer framed = ByteBuffer.allocate(packetSizeBytes.length + msgData.length);
                    framed.put(packetSizeBytes).put(msgData);
                    byte[] data = framed.array();
                    session.getRemote().sendBytes(ByteBuffer.wrap(data));
                    if (isFiner()) {
                        logFiner(String.format("send to web socket %s", packetSize));
                    }
                } catch (SocketException | EofException e) {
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
            // Every exit from the loop reaches this line, so the websocket session ends together
            // with the reader.
            session.close();
        }
    }
}
