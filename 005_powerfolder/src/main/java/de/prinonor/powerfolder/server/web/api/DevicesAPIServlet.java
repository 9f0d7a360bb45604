/*
 * Serves a JSON API for listing and deleting the devices (nodes) known to the server. GET and POST
 * both go through callActionMethod, and the public methods come in pairs: getAllAllowed/getAll and
 * deleteAllowed/delete. getAll loads every session, pages the list, and joins each node's live
 * state with its account's cloud folder statistics. A device can also be identified only by a
 * stored token, in which case delete removes just that token. Deleting a known node clears its
 * session, license entry, account device entry, tokens and registry entry through deleteDevice.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.pro.services.ProServices;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.ComputersAppPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.paging.Paginator;
import de.prinonor.powerfolder.server.folderstats.LicenseFileManager;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @noinspection serial
 */
public class DevicesAPIServlet extends AbstractAPIServlet {

    /**
     * Query parameter naming the target of delete and deleteAllowed; it may hold a node ID or a
     * token ID.
     */
    private static final String REQUEST_PARAM_DEVICE_ID = "ID";

    public DevicesAPIServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException,
            IOException {
        // GET and POST are treated the same, so each action answers to either method.
        callActionMethod(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException,
            IOException {
        callActionMethod(request, response);
    }

    public boolean getAllAllowed(HttpServletRequest req, HttpServletResponse res) {
        Account acc = getAccount();
        // A missing account (no login) always yields false.
        return acc != null && acc.hasPermission(ComputersAppPermission.INSTANCE);
    }

    /**
     * Lists one page of devices, one JSON object per session's node, with folder counts and a
     * server sync percentage taken from the node's account.
     */
    public void getAll(HttpServletRequest req, HttpServletResponse res) throws IOException {

        JSONArray jsonArray = new JSONArray();

        // Load all sessions.
        List<MemberInfo> sessions = new ArrayList<>(getDAOProvider().getSessionDAO().findAll((Boolean) null));

        // Paginate list
        Paginator<MemberInfo> paginator = new Paginator<>(sessions);
        // The raw page and size strings are handed to the Paginator unparsed, so only the chosen
        // page of sessions is turned into JSON below.
        paginator.applyPaging(req.getParameter("page"), req.getParameter("size"));

        // Build nodes
        for (MemberInfo sessionMemberInfo : paginator.getItems()) {

            Member node = sessionMemberInfo.getNode(getController(), true);

            // accountInfo is used later without a null check, both for the account lookup and for
            // the name fields.
            AccountInfo accountInfo = node.getAccountInfo();

            // -1 marks an unknown folder count. It is replaced by the node's last folder list
            // size, or else by the filtered statistics count further down.
            int nFolders = -1;
            FolderList lastFolderList = node.getLastFolderList();
            if (lastFolderList != null) {
                nFolders = lastFolderList.folders.length;
            }

            Identity identity = node.getIdentity();

            // Stays "-" when the node has no identity or no config URL.
            String configName = "-";
            if (identity != null) {
                String configURL = identity.getConfigURL();
                if (configURL != null) {
                    if (!configURL.endsWith(".config")) {
                        configName = "Default";
                    } else {
                        configName = configURL.substring(configURL.lastIndexOf(
                                "/") + 1, configURL.lastIndexOf("."));
                    }
                } else {
                    configName = "-";
                }
            }

            // Without a stored account, serverSync stays -1 and serverName is left out of the
            // JSON.
            Account account = getDAOProvider().getAccountDAO().find(accountInfo.getOID());
            double serverSyncPercentage = -1;
            if (account != null) {
                FolderService service = getService(FolderService.class);
                Collection<FolderStatisticInfo> folderStatistics = service
                        .getCloudStatisticInfo(account.getFolders()).values();
                // Filtering first makes both the fallback folder count and the sync percentage
                // cover only folders in the node's last folder list, when it has one.
                filter(folderStatistics, node);
                if (nFolders < 0) {
                    nFolders = folderStatistics.size();
                }
                serverSyncPercentage = getServerSyncPercentage(folderStatistics);
            }

            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("nodeID", node.getId());
                jsonObject.put("computerName", node.getNick());
                jsonObject.put("configName", configName);
                jsonObject.put("accountName", accountInfo.getUsername());
                jsonObject.put("accountDisplayName", accountInfo.getDisplayName());
                if (account != null) {
                    jsonObject.put("serverName", account.getServer().getName());
                }
                jsonObject.put("serverSync", serverSyncPercentage);
                jsonObject.put("programVersion", node.getIdentity() != null ?
                        node.getIdentity().getProgramVersion() : "");

                // A fully connected node gets this fixed string instead of a real time. Otherwise
                // the last connect time is sent in epoch milliseconds, and the key is left out if
                // neither is known.
                if (node.isCompletelyConnected()) {
                    jsonObject.put("lastOnlineTime", "3333333333333");
                } else if (node.getLastNetworkConnectTime() != null) {
                    jsonObject.put("lastOnlineTime", node.getLastNetworkConnectTime().getTime());
                }
                jsonObject.put("nFolders", nFolders);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                sendError(req, res, "Failed to create JSON response.",
                        500);
            }
        }


        // Build up JSON response
        try {

            // Response shape: {"ResultSet": {"Pageable": paging info, "Result": [device
            // objects]}}.
            JSONObject jsonObject = new JSONObject();
            JSONObject result = new JSONObject();
            result.put("Pageable", paginator.getPageable());
            result.put("Result", jsonArray);
            jsonObject.put("ResultSet", result);

            sendSuccess(req, res, jsonObject);

        } catch (JSONException e) {
            sendError(req, res, "Failed to create JSON response.",
                    500);
        }
    }

    /**
     * This method is used to check parameters before delete is run.
     * Checks who is performing the action.
     *
     * @param req The request with contained ID parameter
     * @return true if action can be executed otherwise false
     */
    public boolean deleteAllowed(HttpServletRequest req, HttpServletResponse res) {
        Account acc = getAccount();
        if (Objects.isNull(acc)) {
            return false;
        }
        // The ID is first looked up as a node, then as a token.
        String id = req.getParameter(REQUEST_PARAM_DEVICE_ID);
        Member node = getController().getNodeManager().getNode(id);
        // Is this node known?
        if (node != null) {
            // Any account may act on nodes in its own device list.
            if (acc.getDevices().contains(node.getInfo())) {
                return true;
            }
        } else {
            // For an unknown node, the ID is treated as a token ID. A token owned by the caller's
            // account allows the delete.
            Token token = getDAOProvider().getTokenDAO().find(id);
            if (token != null && token.getAccountInfo() != null) {
                if (token.getAccountInfo().equals(acc.createInfo())) {
                    return true;
                }
            } else {
                // Neither a node nor a token with an account exists for this ID, so the request is
                // refused.
                return false;
            }
        }
        // Reached for known nodes outside the caller's devices, and for tokens owned by another
        // account. Admin or computers-app permission then decides.
        return acc.hasPermission(AdminPermission.INSTANCE) || acc.hasPermission(ComputersAppPermission.INSTANCE);
    }

    /**
     * Delete a known node with its session and tokens, or else the token with
     * the given ID.
     * <p>
     * If the node is an IOS host app node, its related IOS app nodes will be
     * deleted too.
     */
    public void delete(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Either delete the node or the tokens
        String id = req.getParameter(REQUEST_PARAM_DEVICE_ID);
        // A blank or missing ID is rejected with BAD_REQUEST before any lookup.
        if (StringUtils.isBlank(id)) {
            sendMessageWithStatus(req, res, t(req,"computer.id_not_set"),
                    StatusCode.BAD_REQUEST);
            return;
        }
        Member node = getController().getNodeManager().getNode(id);
        // Is this node known?
        if (node == null) {
            // An unknown node ID falls back to a token lookup, and only that token is deleted. The
            // success message names "Android App" as the device.
            Token token = getDAOProvider().getTokenDAO().find(id);
            if (token == null) {
                sendMessageWithStatus(req, res, t(req,"computer.id_not_found", id),
                        StatusCode.BAD_REQUEST);
            } else {
                getDAOProvider().getTokenDAO().delete(token);
                sendMessageWithStatus(req, res, t(req,"computer.deleted", "Android App"),
                        StatusCode.OK);
            }
            return;
        }
        deleteDevice(node);
        // Delete also all IOS dependencies
        if (node.getInfo().isIOSHostApp()) {
            // Sibling node IDs are built by replacing "_HA" in the host app's ID with "_SE" and
            // with "_FP". Each sibling is deleted only if the node manager knows it.
            String idFP = node.getId().replace("_HA", "_SE");
            String idFPNIO = node.getId().replace("_HA", "_FP");
            Member fp = getController().getNodeManager().getNode(idFP);
            if (fp != null) {
                deleteDevice(fp);
            }
            Member fpNIO = getController().getNodeManager().getNode(idFPNIO);
            if (fpNIO != null) {
                deleteDevice(fpNIO);
            }
        }
        sendMessageWithStatus(req, res, t(req,"computer.deleted", node.getNick()),
                StatusCode.OK);
    }

    /**
     * Removes one node everywhere it is recorded: its session, the license device list, the
     * current account's device list, the node account's tokens for it, and the device registry.
     */
    private void deleteDevice(Member node) {
        Account account = getAccount();
        AccountInfo accountInfo = node.getAccountInfo();
        Account nodeAccount = null;
        if (accountInfo != null) {
            nodeAccount = getDAOProvider().getAccountDAO().find(accountInfo.getOID());
        }
        // Sessions are keyed by node ID, so the session row is found and deleted directly.
        Session session = getDAOProvider().getSessionDAO().find(node.getId());
        if (session != null) {
            getDAOProvider().getSessionDAO().delete(session);
        }
        // The node's account, or the current account if the node has none
        Account toUpdate = nodeAccount != null ? nodeAccount : account;
        boolean removedFromDB = new LicenseFileManager(getController()).updateDevices(toUpdate, node.getInfo());
        if (removedFromDB) {
            // The account is stored only when updateDevices reports a change.
            getDAOProvider().getAccountDAO().store(toUpdate);
        }
        // This is checked separately from the license update because the caller's account may
        // differ from the node's account.
        if (account.getDevices().contains(node.getInfo())) {
            account.removeDevice(node.getInfo());
            getDAOProvider().getAccountDAO().store(account);
        }
        // Tokens can only be found when the node's account exists. They are matched by that
        // account's OID together with the node ID.
        if (nodeAccount != null) {
            for (Token token : getDAOProvider().getTokenDAO().findByAccountAndNode(
                    nodeAccount.getOID(), node.getId())) {
                getDAOProvider().getTokenDAO().delete(token);
                logInfo("Deleted token for device " + token.getNodeInfo().getNick()
                        + "/" + token.getNodeInfo().getId());
            }
        }
        ProServices.getInstance(getController()).getDeviceRegistry().remove(node.getInfo());
    }

    /**
     * Returns the size-weighted mean of the folders' average sync percentages. For example, 100
     * bytes at 50 and 300 bytes at 100 give (5000 + 30000) / 400 = 87.5.
     */
    private double getServerSyncPercentage(Collection<FolderStatisticInfo> folderStatistics) {
        long totalSize = 0;
        double syncedSize = 0;
        for (FolderStatisticInfo statisticInfo : folderStatistics) {
            totalSize += statisticInfo.getTotalSize();
            syncedSize += statisticInfo.getAverageSyncPercentage() * statisticInfo.getTotalSize();
        }
        // An empty collection, or one whose folders all have size 0, counts as 100 to avoid
        // dividing by zero.
        if (totalSize == 0) {
            // Yes all synced, nothing to sync.
            return 100;
        }
        return syncedSize / totalSize;
    }

    /**
     * Narrows the statistics in place to the folders listed in the node's last folder list. With
     * no statistics or no folder list, the collection is left unchanged.
     */
    private void filter(Collection<FolderStatisticInfo> folderStatistics, Member node) {
        if (folderStatistics.isEmpty()) {
            return;
        }
        FolderList folderList = node.getLastFolderList();
        if (folderList == null) {
            return;
        }
        // Removal goes through the collection passed in, here the values view returned by
        // getCloudStatisticInfo, so the caller sees the reduced set.
        folderStatistics.removeIf(folderStatisticInfo -> !folderList.contains(folderStatisticInfo.getFolder(), node));
    }

}
