/*
 * Keeps open HTTP tunnel connections in a concurrent map keyed by connection id, so different
 * threads can register, look up and close them. closeAll and closeTimedOut both go through
 * closeConnection while iterating the map, which the weakly consistent iterators of
 * ConcurrentHashMap allow.
 */
package de.prinonor.powerfolder.server.web.tunnel;

import de.prinonor.powerfolder.util.logging.Loggable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains all current HTTP tunnel connections.
 */
public class HttpTunnelRegistry extends Loggable {

    private Map<Long, HttpTunnelConnection> connections;

    public HttpTunnelRegistry() {
        connections = new ConcurrentHashMap<Long, HttpTunnelConnection>();
    }

    public void register(HttpTunnelConnection conn) {
        // A second connection with the same id replaces the first in the map without closing it.
        connections.put(new Long(conn.getId()), conn);
    }

    public HttpTunnelConnection find(long id) {
        return connections.get(new Long(id));
    }

    public void closeConnection(long id) {
        HttpTunnelConnection conn = find(id);
        if (conn == null) {
            return;
        }
        // Each close is tried separately and its failure ignored, so a broken input stream still
        // lets the output stream and channel close; an unknown id returns before any work.
        try {
            conn.getInputStream().close();
        } catch (Exception ignore) {
        }
        try {
            conn.getOutputStream().close();
        } catch (Exception ignore) {
        }
        try {
            conn.getChannel().close();
        } catch (Exception ignore) {
        }
        connections.remove(new Long(id));
    }

    public void closeAll() {
        for (Long i : connections.keySet()) {
            closeConnection(i.longValue());
        }
    }

    public int count() {
        return connections.size();
    }

    /**
     * Closes timed out connections
     */
    public void closeTimedOut() {
        for (HttpTunnelConnection conn : connections.values()) {
            if (conn.isTimedOut()) {
                logFine("HTTP Tunnel connection timeout, closing: " + conn);
                closeConnection(conn.getId());
            }
        }
    }
}
