/*
 * Answers GET requests with the deployment messages collected by a DeploymentMessages instance
 * created once per servlet. collectMessages passes it an empty JSON object as input. It sends the
 * returned object as the result set, or a 500 status when the result is null.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.configuration.DeploymentMessages;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MessagesAPIServlet extends BaseServlet {
    private final DeploymentMessages configurationMessageHandler;

    public MessagesAPIServlet(Controller controller) {
        super(controller);
        // Created once in the constructor and reused by every request to this servlet.
        this.configurationMessageHandler = new DeploymentMessages(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        collectMessages(req, resp);
    }

    private void collectMessages(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject messageInput = new JSONObject();
        JSONObject result = configurationMessageHandler.fetchMessages(messageInput);
        if (result == null) {
            sendMessageWithStatus(req, resp, "Failed to render JSONObject", StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        sendResultSet(req, resp, result);
    }
}
