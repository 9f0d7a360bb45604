/*
 * Serves a logged-in user's folder list as JSON, together with a few server settings the client
 * needs alongside it. Both GET and POST end in doGet, which first requires a login and then uses
 * that account to pick the folders and render them. The response is one object, "ResultSet", which
 * holds the setting flags, an optional "fedServices" list and the folders under "Result". JSON
 * library errors are rethrown as IOException, so callers only have to handle the servlet's usual
 * exception types.
 */
package de.prinonor.powerfolder.server.web.servlet;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.common.JsonRequests;
import de.prinonor.powerfolder.server.web.setup.AbstractAdminServlet;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.FolderJSONConverter;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

public class FolderListServlet extends AbstractAdminServlet {

    public FolderListServlet(Controller controller) {
        super(controller);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // POST has no behaviour of its own; it produces exactly the same response as GET.
        doGet(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // The login check runs before anything is written, and the account it returns is used
        // twice: once to pick the folders and once for the converter, so each entry is rendered
        // for this user.
        Account account = requiresLogin();

        JsonRequests.prepareJSONResponse(response);
        try {
            Collection folders = getFolders(account, false, 500);
            FolderJSONConverter folderJSONConverter = new FolderJSONConverter(
                getController());
            // Opens the outer object and the nested "ResultSet" object; both stay open until the
            // final pair of endObject calls.
            JSONWriter out = new JSONWriter(response.getWriter()).object()
                .key("ResultSet").object();

            boolean strictPermissions = ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController());
            // The strict-permission flag is written under two keys with the same value, for
            // example "a.b" becomes "a_b" in the first and stays "a.b" in the second, so clients
            // that read either spelling get the same boolean.
            out.key(ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getConfigKey().replace(".", "_"))
                .value(strictPermissions);
            out.key(ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getConfigKey()).value(strictPermissions);

            boolean inviteEnabled = ConfigurationEntry.SERVER_INVITE_ENABLED
                .getValueBoolean(getController());
            out.key(ConfigurationEntry.SERVER_INVITE_ENABLED.getConfigKey()
                .replace(".", "_"))
                .value(inviteEnabled);

            boolean webPublicAccessAllowed = ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
                .getValueBoolean(getController());
            out.key(ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
                .getConfigKey().replace(".", "_"))
                .value(webPublicAccessAllowed);

            Collection<ServerInfo> trusted = getDAOProvider()
                .getServerInfoDAO().findAll();
            // The "fedServices" key appears only when at least one server info exists; entries
            // with a blank web URL are skipped, so the array can still come out empty.
            if (!trusted.isEmpty()) {
                out.key("fedServices");
                out.array();
                for (ServerInfo info : trusted) {
                    if (StringUtils.isNotBlank(info.getWebUrl())) {
                        out.value(info.getWebUrl());
                    }
                }
                out.endArray();
            }
            // "Result" is written after all setting keys inside "ResultSet"; the two endObject
            // calls then close "ResultSet" and the outer object in that order.
            out.key("Result");
            folderJSONConverter.write(out, folders, account,
                JsonRequests.getBaseURL(request), true);
            out.endObject().endObject();
        } catch (JSONException e) {
            // Wrapping the JSONException keeps the doGet signature limited to ServletException and
            // IOException.
            throw new IOException(e);
        }
    }
}
