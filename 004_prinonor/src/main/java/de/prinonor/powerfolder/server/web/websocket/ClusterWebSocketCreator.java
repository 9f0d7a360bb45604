/*
 * Creates a fresh ClusterWebSocketHandler for each upgrade request, so every websocket connection
 * gets its own session and socket fields. The request and response are only logged at fine level
 * and are never inspected.
 */
package de.prinonor.powerfolder.server.web.websocket;

import de.prinonor.powerfolder.Controller;

import java.util.logging.Logger;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

public class ClusterWebSocketCreator implements WebSocketCreator {

    private final Controller controller;

    public ClusterWebSocketCreator(Controller controller) {
        this.controller = controller;
    }

    @Override
    public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
        Logger.getLogger(getClass().getName()).fine(String.format("createWebSocket %s, %s", req, resp));
        return new ClusterWebSocketHandler(controller);
    }
}
