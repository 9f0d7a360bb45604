/*
 * Answers GET and POST alike for a logged-in account with one JSON object of the form
 * {"ResultSet": {...}}. Inside it are three server configuration flags, an optional "fedServices"
 * array of federation web URLs, and the account's folders under "Result", written by
 * FolderJSONConverter. JSON errors surface as IOException.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.FolderJSONConverter;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Outputs folder list as JSON.
 */
public class FolderListJson extends BaseServlet {

    public FolderListJson(Controller controller) {
        super(controller);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doGet(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // Login is required before any response header is set.
        Account account = requiresLogin();

        RequestUtils.setJsonResponseHeaders(response);

        // Fetch limit to 500
        try {
            // Folder retrieval is capped at 500 entries.
            Collection folders = getFolders(account, false, 500);

            FolderJSONConverter fjc = new FolderJSONConverter(getController());
            JSONWriter writer = new JSONWriter(response.getWriter()).object()
                .key("ResultSet").object();

            boolean strictPermissions = ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController());
            // The strict-permissions flag is written twice: once under its config key with dots
            // replaced by underscores (for example "a.b" becomes "a_b") and once under the dotted
            // key itself. The other flags use only the underscore form.
            writer.key(ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getConfigKey().replace(".", "_")).value(strictPermissions);
            writer.key(ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getConfigKey()).value(strictPermissions);

            final boolean inviteEnabled = ConfigurationEntry.SERVER_INVITE_ENABLED.getValueBoolean(getController());
            writer.key(ConfigurationEntry.SERVER_INVITE_ENABLED.getConfigKey().replace(".", "_")).value(inviteEnabled);

            final boolean publicAccessAllowed = ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
                    .getValueBoolean(getController());
            writer.key(ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED.getConfigKey().replace(".", "_")).value(publicAccessAllowed);

            Collection<ServerInfo> federationServers = getDAOProvider().getServerInfoDAO().findAll();
            // "fedServices" is left out when there are no servers. Servers with a blank web URL
            // are skipped, so the array can still be empty.
            if (!federationServers.isEmpty()) {
                writer.key("fedServices");
                writer.array();
                for (ServerInfo server : federationServers) {
                    if (StringUtils.isNotBlank(server.getWebUrl())) {
                        writer.value(server.getWebUrl());
                    }
                }
                writer.endArray();
            }
            writer.key("Result");
            fjc.write(writer, folders, account, true);
            // Closes the ResultSet object first and then the outer object.
            writer.endObject().endObject();
        } catch (JSONException e1) {
            throw new IOException(e1);
        }
    }
}
