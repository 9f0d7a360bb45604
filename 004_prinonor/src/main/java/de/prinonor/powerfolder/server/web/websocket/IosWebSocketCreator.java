/*
 * Creates a fresh IosWebSocketHandler for each upgrade request and logs the request and response
 * at fine level without inspecting them. The constructor is package-private, so only code in this
 * package, such as IosWebSocketServlet, can build one.
 */
package de.prinonor.powerfolder.server.web.websocket;

import de.prinonor.powerfolder.Controller;

import java.util.logging.Logger;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

public class IosWebSocketCreator implements WebSocketCreator {

    private final Controller controller;

    IosWebSocketCreator(Controller controller) {
        this.controller = controller;
    }

    @Override
    public Object createWebSocket(ServletUpgradeRequest req,
        ServletUpgradeResponse resp) {

        Logger.getLogger(getClass().getName()).fine(String.format("createWebSocket %s, %s", req, resp));

        return new IosWebSocketHandler(controller);
    }
}
