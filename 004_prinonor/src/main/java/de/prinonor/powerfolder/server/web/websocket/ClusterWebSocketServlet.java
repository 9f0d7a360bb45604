/*
 * Sets up websocket connections that are proxied to cluster server ports. Idle and async write
 * timeouts are 120000 ms, and the binary message limit grows with the configured chunk size. Each
 * accepted upgrade gets its own ClusterWebSocketHandler through ClusterWebSocketCreator.
 */
package de.prinonor.powerfolder.server.web.websocket;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Servlet that proxies web socket connections to cluster server ports.
 */
public class ClusterWebSocketServlet extends WebSocketServlet {
    private final Controller controller;

    public ClusterWebSocketServlet(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.getPolicy().setIdleTimeout(120000L);
        factory.getPolicy().setAsyncWriteTimeout(120000L);
        // This is the lower bound for the message limit. Example: a chunk size of 1,000,000 gives
        // 5,000,000, so the bound of 10,383,360 wins; a chunk size of 3,000,000 gives 15,000,000,
        // which is used instead.
        final int defaultValue = 10383360;
        final int maxValue = 5 * ConfigurationEntry.TRANSFERS_MAX_FILE_CHUNK_SIZE.getValueInt(controller);
        factory.getPolicy().setMaxBinaryMessageSize(Math.max(maxValue, defaultValue));
        factory.setCreator(new ClusterWebSocketCreator(controller));
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.getWriter().println("HTTP GET method not implemented.");
    }
}
