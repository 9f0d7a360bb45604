/*
 * Sets up websocket connections that are proxied to the D2D port. Idle and async write timeouts
 * are 120000 ms, and the binary message limit is tied to the configured chunk size.
 * IosWebSocketCreator gives each upgrade its own IosWebSocketHandler.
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
 * Servlet that proxies web socket connections to the D2D port.
 */
public class IosWebSocketServlet extends WebSocketServlet {

    private final Controller controller;

    public IosWebSocketServlet(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.getPolicy().setIdleTimeout(120000L);
        factory.getPolicy().setAsyncWriteTimeout(120000L);
        // This is the lower bound for the limit; five times the chunk size is used only when it is
        // larger. Example: a chunk size of 2,000,000 gives 10,000,000, which is below 10,383,360,
        // so the bound applies.
        final int defaultValue = 10383360;
        final int maxValue = 5 * ConfigurationEntry.TRANSFERS_MAX_FILE_CHUNK_SIZE.getValueInt(controller);
        factory.getPolicy().setMaxBinaryMessageSize(Math.max(maxValue, defaultValue));
        factory.setCreator(new IosWebSocketCreator(controller));
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A request that reaches doGet gets one line of plain text instead of a websocket.
        response.getWriter().println("HTTP GET method not implemented.");
    }
}
