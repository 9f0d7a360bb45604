/*
 * Lists the devices of the logged in account as a JSON result set. For each device, the connected
 * flag comes from the live node looked up for it, and is false when no node is found.
 */
package de.prinonor.powerfolder.server.web.computers;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.base.BaseServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The computers of the logged in account as JSON (/computersjson): each with its node ID, name,
 * whether it is connected and when it last connected.
 */
public class ComputersJsonServlet extends BaseServlet {

    public ComputersJsonServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = requiresLogin();
        JSONArray array = new JSONArray();
        try {
            for (MemberInfo memberInfo : account.getDevices()) {
                Member node = memberInfo.getNode(getController(), true);
                JSONObject json = new JSONObject();
                json.put("nodeID", memberInfo.getId());
                json.put("computerName", memberInfo.getNick());
                // A device counts as connected only when a node exists and reports being
                // completely connected; a device without a node object counts as not connected.
                json.put("connected", node != null && node.isCompletelyConnected());
                json.put("lastConnectionTime", memberInfo.getLastConnectTime());
                array.put(json);
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so no partial list is sent.
            throw new IOException(e);
        }
        sendResultSet(request, response, array);
    }
}
