/*
 * Deprecated page handler for the computerhome.vm template. It reads the action and NodeID
 * parameters. On action "Remove", in any letter case, it clears the friend flag of the friend node
 * with that id. It then puts nodeID, the node when one is found, and admin = false into the
 * template context.
 */
package de.prinonor.powerfolder.server.web.pages;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Home page for computers
 *
 */
@Deprecated
public class ComputerHomePage extends BaseWebHandler {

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
        String nodeId = request.getParameter("NodeID");

        // The node is looked up before any removal, so the page still shows it after it stops
        // being a friend.
        Member node = getController().getNodeManager().getNode(nodeId);
        // Calling equalsIgnoreCase on the literal makes a missing action parameter simply skip
        // removal.
        if ("Remove".equalsIgnoreCase(action)) {
           removeComputer(nodeId);
        }

        getContext().put("nodeID", nodeId);
        if (node != null) {
            // If no node matches, the template gets only nodeID.
            getContext().put("node", node);
        }
        getContext().put("admin", false);
    }

    /**
     * Removes a computer from the friend-computer-list.
     * <p>
     *
     * @param nodeId
     *            the id of the computer to remove
     */
    private void removeComputer(String nodeId) {
        boolean computerRemoved = false;

        // Every friend is checked and every match is unfriended. A null or unknown nodeId matches
        // none, which leads to the warning below.
        for (Member computer : getController().getNodeManager().getFriends()) {
            if (computer.getId().equals(nodeId)) {
                // Remove computer
                computer.setFriend(false, "");
                computerRemoved = true;
                logFine("Removed computer " + computer
                    + " from connection list");
            }
        }

        // Was computer found?

        if (!computerRemoved) {
            // A missing node is only logged; the request still renders normally.
            logWarning("Computer with not found: " + nodeId);
        }
    }
}
