/*
 * Serves the server-administration API: listing every stored cluster server with usage statistics,
 * deleting a server after detaching its folder settings and switching its accounts, and
 * restarting. GET and POST both go to callActionMethod. Each action has a companion ...Allowed
 * method that returns whether the caller has server admin permission. getAll combines counts from
 * several DAOs, figures from the local node manager, and server details. For this process those
 * details are collected live, and for other servers they are read from the server audit. The
 * result is one JSON object per server.
 */
package de.prinonor.powerfolder.server.web.api;

import com.gdssecurity.utils.AntiXSS;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.ServerDetails;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.web.settings.WebConfigService;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServersAPIServlet extends AbstractAPIServlet {

    public ServersAPIServlet(final Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(final HttpServletRequest req,
                         final HttpServletResponse resp)
        throws ServletException, IOException
    {
        // GET and POST share one dispatch, so an action behaves the same whichever HTTP method the
        // client uses.
        callActionMethod(req, resp);
    }

    @Override
    protected void doPost(final HttpServletRequest req,
                          final HttpServletResponse resp)
        throws ServletException, IOException
    {
        callActionMethod(req, resp);
    }

    /**
     * Companion check for getAll: true only when the current caller holds server admin permission.
     */
    public boolean getAllAllowed(HttpServletRequest req,
                                 HttpServletResponse resp)
    {
        return hasServerAdminPermission();
    }

    /**
     * Builds a JSON array with one object per stored server and sends it with sendResultSet. If
     * one server's object fails to build, that entry is logged and left out, and the rest of the
     * response still goes out.
     */
    public void getAll(final HttpServletRequest req,
                       final HttpServletResponse resp)
        throws IOException
    {
        final Collection<ServerInfo> result = getDAOProvider()
            .getServerDAO()
            .findAll();
        // Looked up once, outside the loop. Its ID is the second argument of every server's
        // folder-settings count below.
        final Folder wingmanFolder = getDAOProvider()
            .getServerFolder().getMaintenanceFolder();
        JSONArray json = new JSONArray();
        for (ServerInfo serverInfo : result) {
            JSONObject serverObj = new JSONObject();
            try {
                long dbUsBytes = getDAOProvider().getFolderSettingsDAO()
                        .countByServerAndPath(serverInfo, wingmanFolder.getId());
                serverObj.put( "nFolders", dbUsBytes );
                long nAccounts = getDAOProvider().getAccountDAO()
                        .countForServer(serverInfo);
                serverObj.put( "nAccounts", nAccounts );
                int nSessions = getDAOProvider().getSessionDAO()
                        .countByServer( serverInfo.getId());
                serverObj.put( "nSessions", nSessions );
                int nActiveSessions = getDAOProvider().getSessionDAO()
                        .countActiveByServer( serverInfo.getId());
                serverObj.put( "nActiveSessions", nActiveSessions );
                // Both device figures come from this process's node manager, so every server entry
                // receives the same two values.
                int nDevices = getController().getNodeManager()
                    .getNodesAsCollection().size();
                serverObj.put("nDevices", nDevices);
                int nDevicesConnected = getController().getNodeManager()
                    .countConnectedNodes();
                serverObj.put("nDevicesConnected", nDevicesConnected);

                serverObj.put( "name", serverInfo.getName());
                Member node = serverInfo.getNode().getNode(
                        getController(), true );
                serverObj.put("nodeID", node.getId());
                // Prefers the version reported in the node's identity. Without one, this process's
                // own entry gets a fixed version literal and any other node gets "?".
                if (node.getIdentity() != null && node.getIdentity()
                    .getProgramVersion() != null) {
                    serverObj.put("programVersion", node.getIdentity()
                        .getProgramVersion());
                } else {
                    if (node.isMySelf()) {
                        serverObj.put("programVersion", "26.0.102");
                    } else {
                        serverObj.put("programVersion", "?");
                    }
                }
                Date lastUpdate;
                ServerDetails svrDetails;
                // Details for this process are collected live from the user directory. Other
                // servers use their last audit record, which may be null.
                if (serverInfo.getId().equals(getController().getMySelf()
                        .getId())) {
                    svrDetails = ServerPlugin.findInstance(getController())
                            .getUserDirectory().collectServerDetails();
                } else {
                    svrDetails = getDAOProvider().getServerAudit()
                            .findByID(serverInfo.getId());
                }
                // Without details the usage fields are omitted and lastUpdate stays null, which
                // limits how lastOnlineTime can be derived below.
                if (svrDetails != null) {
                    serverObj.put("cpuUsage", svrDetails.getCpuUsage());
                    serverObj.put("memoryUsage", svrDetails.getMemoryUsage());
                    serverObj.put("memoryUsageBytes", svrDetails
                            .getMemoryUsageBytes());
                    serverObj.put("spaceUsage", svrDetails.getSpaceUsage());
                    serverObj.put("spaceUsageBytes", svrDetails
                            .getSpaceUsageBytes());
                    serverObj.put("spaceFreeBytes", svrDetails
                            .getSpaceFreeBytes());
                    serverObj.put("lastUsageTime", svrDetails
                            .getLastUpdate().getTime());
                    lastUpdate = svrDetails.getLastUpdate();
                } else {
                    lastUpdate = null;
                }
                Date landingTime = node.getLastNetworkConnectTime();
                // A server counts as online if the user directory reports it alive, if its node is
                // completely connected, or if it is this process itself.
                boolean isOnline = ServerPlugin.findInstance(getController())
                        .getUserDirectory().isServerAlive(serverInfo) ||
                        node.isCompletelyConnected() || node.isMySelf();
                if (isOnline) {
                    // Online servers get the sentinel 1 here instead of a timestamp.
                    serverObj.put("lastOnlineTime", 1);
                } else {
                    // Offline servers report zero memory, overwriting any audit values written
                    // above.
                    serverObj.put("memoryUsage", 0);
                    serverObj.put("memoryUsageBytes", 0);
                    // When lastUpdate is known, lastOnlineTime is the later of the last network
                    // connect time and the last details update. For example, connect 1000 with
                    // update 900 gives 1000, and connect 800 with update 900 gives 900. Without
                    // lastUpdate the field is left out, even when a connect time exists.
                    if (landingTime != null) {
                        if (lastUpdate != null && landingTime.after(lastUpdate)) {
                            serverObj.put( "lastOnlineTime", landingTime
                                    .getTime());
                        } else if (lastUpdate != null) {
                            serverObj.put("lastOnlineTime", lastUpdate.getTime());
                        }
                    } else if (lastUpdate != null) {
                        serverObj.put("lastOnlineTime", lastUpdate.getTime());
                    }
                }
            } catch (JSONException je) {
                // A JSON failure drops only this server: continue skips the json.put below.
                logWarning("Failed to write JSONObject while rendering " +
                        "servers tab: " + je.getMessage());
                continue;
            }
            json.put( serverObj );
        }
        sendResultSet(req, resp, json);
    }

    public boolean deleteAllowed(HttpServletRequest req,
                                 HttpServletResponse resp)
    {
        return hasServerAdminPermission();
    }

    /**
     * Removes the server named by targetServerID. A blank ID gets a missing-parameter response and
     * an unknown ID gets not found; otherwise dependents are reassigned before the record is
     * deleted.
     */
    public void delete(final HttpServletRequest req,
                       final HttpServletResponse resp) throws IOException
    {
        String serverId = req.getParameter( "targetServerID" );
        if (StringUtils.isBlank(serverId)) {
            missingParameter(req, resp, "targetServerID");
            return;
        }

        ServerInfo serverInfo = getDAOProvider().getServerDAO()
                .findByID( serverId );
        if (serverInfo == null) {
            notFound(req, resp, "Server not found with id=" + serverId);
            return;
        }

        // Each folder setting bound to the server has its server set to null, is remounted through
        // the folder mounter, and is stored, all before the server record is deleted.
        Collection<FolderSettings> relocatedFolders = getDAOProvider()
                .getFolderSettingsDAO()
                .findByServer(
                        serverInfo );
        for (FolderSettings folderSettings : relocatedFolders) {
            folderSettings.setServer(null);
            ServerPlugin.findInstance(getController()).getFolderMounter()
                    .mount( folderSettings.getFolder() );
            getDAOProvider().getFolderSettingsDAO().store( folderSettings );
        }
        // Accounts are fetched with offset 0 and -1 as the last paging argument. An account is
        // stored only when switchAccount returns true; the others are not written back.
        Collection<Account> accounts = getDAOProvider().getAccountDAO()
                .findByServerPage( serverInfo.getId(), 0, -1 );
        for (Account account : accounts) {
            if (ServerPlugin.findInstance(getController()).getUserDirectory()
                    .switchAccount( account )) {
                getDAOProvider().getAccountDAO().store( account );
            }
        }

        // OK, delete
        getDAOProvider().getServerDAO().delete( serverInfo );
        // The server name comes from stored data, so script tags are stripped from the message
        // before it is echoed to the client.
        String content = "Server " + serverInfo.getName() + '/' + serverInfo
                .getId() + " deleted";
        content = AntiXSS.removeScriptTags(content);
        sendMessageWithStatus( req, resp, content, StatusCode.OK );
    }

    public boolean restartAllowed(HttpServletRequest req,
                                  HttpServletResponse resp)
    {
        return hasServerAdminPermission();
    }

    /**
     * Delegates to WebConfigService.restartServer. Any result code other than OK's is mapped back
     * through StatusCode.getEnum and sent with a failure message.
     */
    public void restart(final HttpServletRequest req,
                        final HttpServletResponse resp) throws IOException
    {
        WebConfigService configService = new WebConfigService(getController());
        int resultCode = configService.restartServer();
        if (resultCode != StatusCode.OK.getCode()) {
            sendMessageWithStatus( req, resp, "Failed to restart server", StatusCode.getEnum(resultCode));
            return;
        }

        sendMessageWithStatus(req, resp, "Successfully restarted server", StatusCode.OK);
    }
}
