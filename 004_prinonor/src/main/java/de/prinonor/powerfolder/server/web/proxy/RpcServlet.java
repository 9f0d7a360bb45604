package de.prinonor.powerfolder.server.web.proxy;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.tunnel.HttpTunnelConnection;
import de.prinonor.powerfolder.server.web.tunnel.HttpTunnelRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP tunnel (/rpc) for clients that reach the server only through HTTP: it carries their
 * node connection to this server's node port (setting "port") over requests. POST with
 * action=open answers the new connection's ID; action=send writes the request body to the
 * connection, action=recv answers what the node sent (waiting up to a second for the first bytes),
 * action=close ends it. A request without an action is answered 400, which clients take as a
 * sign that the tunnel is reachable. With http.tunnel.service.enabled off it answers 503.
 */
public class RpcServlet extends BaseServlet {
    private static final int MAX_CHUNK = 64 * 1024;

    private final HttpTunnelRegistry registry = new HttpTunnelRegistry();
    private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

    public RpcServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!ConfigurationServerEntry.HTTP_TUNNEL_SERVICE_ENABLED.getValueBoolean(getController())) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        registry.closeTimedOut();
        String action = request.getParameter("action");
        if ("open".equals(action)) {
            open(response);
            return;
        }
        HttpTunnelConnection conn = null;
        try {
            conn = action != null ? registry.find(Long.parseLong(request.getParameter("id"))) : null;
        } catch (NumberFormatException e) {
            // Answered below
        }
        if (conn == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        try {
            if ("send".equals(action)) {
                // Reads and writes of one connection take turns: a read switches the channel to
                // non-blocking for its wait.
                synchronized (conn) {
                    try (InputStream in = request.getInputStream()) {
                        in.transferTo(conn.getOutputStream());
                    }
                }
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else if ("recv".equals(action)) {
                synchronized (conn) {
                    receive(conn, response);
                }
            } else if ("close".equals(action)) {
                registry.closeConnection(conn.getId());
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (IOException e) {
            logFine("HTTP tunnel connection " + conn.getId() + " failed: " + e);
            registry.closeConnection(conn.getId());
            response.sendError(HttpServletResponse.SC_GONE);
        }
    }

    private void open(HttpServletResponse response) throws IOException {
        int port = ConfigurationEntry.NET_PORT.getValueInt(getController());
        SocketChannel channel = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        HttpTunnelConnection conn = new HttpTunnelConnection(nextId.incrementAndGet(), channel);
        registry.register(conn);
        logFine("HTTP tunnel connection " + conn.getId() + " opened, " + registry.count() + " open");
        response.setContentType("text/plain");
        response.getWriter().write(String.valueOf(conn.getId()));
    }

    private void receive(HttpTunnelConnection conn, HttpServletResponse response) throws IOException {
        SocketChannel channel = conn.getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(MAX_CHUNK);
        channel.configureBlocking(false);
        int n = 0;
        long until = System.currentTimeMillis() + 1000;
        try {
            while ((n = channel.read(buffer)) == 0 && buffer.position() == 0 && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            channel.configureBlocking(true);
        }
        conn.touch();
        if (n < 0 && buffer.position() == 0) {
            registry.closeConnection(conn.getId());
            response.sendError(HttpServletResponse.SC_GONE);
            return;
        }
        response.setContentType("application/octet-stream");
        response.setContentLength(buffer.position());
        response.getOutputStream().write(buffer.array(), 0, buffer.position());
    }
}
