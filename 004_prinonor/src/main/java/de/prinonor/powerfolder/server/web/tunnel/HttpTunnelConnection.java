package de.prinonor.powerfolder.server.web.tunnel;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

/**
 * One connection of the HTTP tunnel: the socket to this server's node port that the HTTP requests
 * of one client feed and drain. It times out when no request used it for {@link #TIMEOUT_MS}.
 */
public class HttpTunnelConnection {
    public static final long TIMEOUT_MS = 120_000L;

    private final long id;
    private final SocketChannel channel;
    private final InputStream in;
    private final OutputStream out;
    private volatile long lastUsed = System.currentTimeMillis();

    public HttpTunnelConnection(long id, SocketChannel channel) {
        this.id = id;
        this.channel = channel;
        this.in = Channels.newInputStream(channel);
        this.out = Channels.newOutputStream(channel);
    }

    public long getId() {
        return id;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    /** What the node sends to the client. */
    public InputStream getInputStream() {
        touch();
        return in;
    }

    /** What the client sends to the node. */
    public OutputStream getOutputStream() {
        touch();
        return out;
    }

    public void touch() {
        lastUsed = System.currentTimeMillis();
    }

    public boolean isTimedOut() {
        return System.currentTimeMillis() - lastUsed > TIMEOUT_MS || !channel.isOpen();
    }

    @Override
    public String toString() {
        return "HttpTunnelConnection " + id + " " + channel;
    }
}
