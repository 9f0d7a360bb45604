/*
 * Serves the logged in account's folder invitations. GET and POST both go to callActionMethod, and
 * each action method has a companion "...Allowed" method that says whether it may run.
 * findInvitation is the shared lookup: it matches "ID" only against the invitations returned for
 * the current account. Because of that, accept and decline are only ever handed that account's own
 * invitation or null.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The folder invitations of the logged in account (API "invitations"): action "getAll" lists
 * them, "accept" and "decline" answer the one named by the parameter "ID".
 */
public class InvitationAPIServlet extends AbstractAPIServlet {
    private static final String PARAM_ID = "ID";

    public InvitationAPIServlet(Controller controller) {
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

    private Invitation findInvitation(HttpServletRequest request) {
        Account account = getAccount();
        String id = request.getParameter(PARAM_ID);
        // Without a login or an ID there is nothing to match, so the accept and decline checks
        // answer false.
        if (account == null || id == null) {
            return null;
        }
        for (Invitation invitation : getDAOProvider().getServerSettingsDAO().findByAccount(account)) {
            // IDs are compared with the invitation's OID, which is the same value getAll sends
            // under "ID".
            if (id.equals(invitation.getOID())) {
                return invitation;
            }
        }
        return null;
    }

    public boolean getAllAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Any logged in account may list invitations; the list holds only its own.
        return getAccount() != null;
    }

    public void getAll(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Invitation invitation : getDAOProvider().getServerSettingsDAO().findByAccount(getAccount())) {
                JSONObject json = new JSONObject();
                json.put(PARAM_ID, invitation.getOID());
                json.put("folderID", invitation.getPermission().getFolder().getId());
                json.put("folderName", invitation.getPermission().getFolder().getName());
                // The permission mode is sent as the name of its enum constant.
                json.put("permission", invitation.getPermission().getMode().name());
                json.put("sender", invitation.getSender());
                json.put("message", invitation.getInvitationText());
                array.put(json);
            }
        } catch (JSONException e) {
            // A JSON failure is rethrown as IOException, so sendResultSet is never reached with a
            // partial list.
            throw new IOException(e);
        }
        sendResultSet(request, response, array);
    }

    public boolean acceptAllowed(HttpServletRequest request, HttpServletResponse response) {
        return findInvitation(request) != null;
    }

    public void accept(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The invitation is looked up again by the same rule acceptAllowed applies, then handed to
        // the security service.
        getService(SecurityService.class).acceptInvitation(findInvitation(request));
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    public boolean declineAllowed(HttpServletRequest request, HttpServletResponse response) {
        return findInvitation(request) != null;
    }

    public void decline(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Uses the same lookup as declineAllowed. The answer text is "api.data_deleted", where
        // accept sends "api.data_updated".
        getService(SecurityService.class).declineInvitation(findInvitation(request));
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
    }
}
