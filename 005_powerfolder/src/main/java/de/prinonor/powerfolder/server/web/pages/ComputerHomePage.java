/*
 * Shows a page for one computer identified by the NodeID parameter, with admin fixed to false.
 * With action "Remove", every friend entry whose id equals that NodeID is first unmarked as a
 * friend. The node is added to the template only when the node manager knows it.
 */
package de.prinonor.powerfolder.server.web.pages;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.server.web.setup.TemplatePage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class ComputerHomePage extends TemplatePage {

    public ComputerHomePage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "computerhome.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        String action = request.getParameter("action");
        String nodeID = request.getParameter("NodeID");
        // The node is looked up before any removal, so it can still be shown on the page after
        // being unfriended.
        Member stats = getController().getNodeManager().getNode(nodeID);

        if ("Remove".equalsIgnoreCase(action)) {
            removeComputer(nodeID);
        }
        getContext().put("nodeID", nodeID);

        if (stats != null) {
            getContext().put("node", stats);
        }

        getContext().put("admin", false);
    }

    private void removeComputer(String nodeId) {
        boolean found = false;
        // All friends are scanned without stopping at the first match; a null or unknown id only
        // logs a warning.
        for (Member friend : getController().getNodeManager().getFriends()) {
            if (friend.getId().equals(nodeId)) {
                friend.setFriend(false, "");
                found = true;
                logFine("Removed computer " + friend + " from connection list");
            }
        }
        if (!found) {
            logWarning("Computer with not found: " + nodeId);
        }
    }
}
