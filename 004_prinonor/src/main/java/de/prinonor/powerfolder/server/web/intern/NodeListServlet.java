/*
 * Answers a node-list request with a serialized list of the cluster servers known to the cluster
 * balancer, each marked as connected or not. GET and POST are handled the same way. While the
 * controller is shutting down or not yet started, the request gets a 503 and nothing else is
 * written. Otherwise each server's member info gets a connection flag and, if needed, a fallback
 * connect address, and the whole list is written out in one NodeList.
 */
package de.prinonor.powerfolder.server.web.intern;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.net.NodeList;
import de.prinonor.powerfolder.server.cluster.ClusterBalancer;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.web.base.BaseServlet;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers NodeList requests
 */
public class NodeListServlet extends BaseServlet {
    public NodeListServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(
            HttpServletRequest req,
            HttpServletResponse resp
    ) throws ServletException, IOException {
        // GET takes no parameters of its own here, so it shares the POST handling.
        doPost(req, resp);
    }

    @Override
    protected void doPost(
            HttpServletRequest req,
            HttpServletResponse resp
    ) throws ServletException, IOException {
        Collection<MemberInfo> nodeList = new LinkedList<>();
        // This check runs before the content type is set, so a 503 reply carries no binary body.
        if (getController().isShuttingDown() || !getController().isStarted()) {
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    "Shut down");
            return;
        }
        resp.setContentType("application/octet-stream");

        ClusterBalancer clusterBalancer = ServerPlugin.findInstance(
                getController()).getUserDirectory();
        for (ServerInfo serverInfo : clusterBalancer.getServers()) {
            MemberInfo memberInfo = serverInfo.getNode();
            Member c = serverInfo.getNode().getNode(getController(), true);
            // A server counts as connected if it is this node, has a live connection, or the
            // balancer reports it alive; any one of the three is enough.
            memberInfo.isConnected = c.isMySelf() || c.isConnected()
                    || clusterBalancer.isServerAlive(serverInfo);
            // Make sure it is not null onto client side
            if (memberInfo.getConnectAddress() == null) {
                // Takes the address from the Member's own info, so the client never receives a
                // null connect address.
                memberInfo.setConnectAddress(c.getInfo().getConnectAddress());
                logInfo("Found server with empty connect address in database. Using: "
                        + memberInfo);
            }
            nodeList.add(memberInfo);
        }

        // Only the third list is filled, with the servers; the first two go out empty.
        NodeList nl = new NodeList(new LinkedList<MemberInfo>(),
                new LinkedList<MemberInfo>(), nodeList);
        nl.save(resp.getOutputStream());
    }
}
