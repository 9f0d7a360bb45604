/*
 * Serves one computer named by "ID". GET and POST both go to callActionMethod, and each action
 * method has an "...Allowed" companion that passes only when findComputer resolves the ID.
 * findComputer searches the account's own devices first; failing that, it asks the node manager,
 * whose nodes it returns only to server admins. The action methods look the computer up again by
 * the same rule.
 */
package de.prinonor.powerfolder.server.web.computers;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.api.AbstractAPIServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A computer of the logged in account (/computerconfig, API "computers"), named by the parameter
 * "ID": action "get" shows it, action "remove" takes it from the account's computers and
 * disconnects it. Server admins may act on any computer.
 */
public class ComputersServlet extends AbstractAPIServlet {
    private static final String PARAM_ID = "ID";

    public ComputersServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        callActionMethod(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        callActionMethod(request, response);
    }

    /** The computer of the request where the account may see it, else null. */
    private MemberInfo findComputer(HttpServletRequest request) {
        Account account = getAccount();
        String id = request.getParameter(PARAM_ID);
        // No login or no ID means no computer, so both Allowed checks fail.
        if (account == null || id == null) {
            return null;
        }
        for (MemberInfo memberInfo : account.getDevices()) {
            if (id.equals(memberInfo.getId())) {
                return memberInfo;
            }
        }
        // This is reached only when the ID is not one of the account's own devices.
        Member node = getController().getNodeManager().getNode(id);
        // A non-admin gets null here even when the node exists, so it cannot view or remove
        // another account's computer.
        return node != null && account.hasPermission(AdminPermission.INSTANCE) ? node.getInfo() : null;
    }

    public boolean getAllowed(HttpServletRequest request, HttpServletResponse response) {
        return findComputer(request) != null;
    }

    public void get(HttpServletRequest request, HttpServletResponse response) throws IOException {
        MemberInfo memberInfo = findComputer(request);
        Member node = memberInfo.getNode(getController(), true);
        try {
            JSONObject json = new JSONObject();
            json.put("nodeID", memberInfo.getId());
            json.put("computerName", memberInfo.getNick());
            json.put("connected", node != null && node.isCompletelyConnected());
            json.put("lastConnectionTime", memberInfo.getLastConnectTime());
            // programVersion is added only when both the node and its identity are present, so
            // this key may be missing from the answer.
            if (node != null && node.getIdentity() != null) {
                json.put("programVersion", node.getIdentity().getProgramVersion());
            }
            sendJSONObject(request, response, json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public boolean removeAllowed(HttpServletRequest request, HttpServletResponse response) {
        return findComputer(request) != null;
    }

    public void remove(HttpServletRequest request, HttpServletResponse response) throws IOException {
        MemberInfo memberInfo = findComputer(request);
        // The device is first removed from the stored records; after that, an existing node is
        // shut down.
        getDAOProvider().getMemberInfoDAO().delete(memberInfo);
        Member node = memberInfo.getNode(getController(), true);
        if (node != null) {
            node.shutdown();
        }
        // The log names the acting account, which for a server admin may differ from the
        // computer's owner.
        logInfo("Computer " + memberInfo.getNick() + " removed by " + getAccount().getUsername());
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
    }
}
