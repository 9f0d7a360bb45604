/*
 * Serves a paged JSON listing of devices with their account, settings, folder count and server
 * sync state, and deletes a device or a token by ID. GET and POST both go to callActionMethod, and
 * each action (getAll, delete) has a companion boolean method taking the same request and response
 * that checks the current account from getAccount(). Listing walks the paged sessions, resolves
 * each member and its account, then narrows cloud folder statistics to the member's last folder
 * list before averaging them. Deleting a device clears its session, license keys, account link,
 * tokens and remote-node entry.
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
import de.prinonor.powerfolder.pro.remote.RemoteNodeService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.ComputersAppPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.core.PageList;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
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
 * API Servlet for devices.
 */
public class DevicesAPIServlet extends AbstractAPIServlet {

    /**
     * Request parameter read by both deleteAllowed and delete, so the permission check and the
     * deletion act on the same ID.
     */
    private static final String REQUEST_PARAM_DEVICE_ID = "ID";

    public DevicesAPIServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST take the same dispatch path, so every action answers to either verb.
        callActionMethod(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException {
        callActionMethod(request, response);
    }

    public boolean getAllAllowed(HttpServletRequest request,
                                   HttpServletResponse response) {
        final Account account = getAccount();
        // Denied when no account is available, otherwise only accounts holding the computers app
        // permission may list devices.
        return account != null && account.hasPermission(ComputersAppPermission.INSTANCE);
    }

    public void getAll(HttpServletRequest request,
                       HttpServletResponse response) throws IOException {

        JSONArray jsonArray = new JSONArray();

        // The cast picks the Boolean overload for the null argument, and the result is copied into
        // a new ArrayList before paging.
        List<MemberInfo> all = new ArrayList<>(getDAOProvider()
                .getSessionDAO()
                .findByOnlineState((Boolean) null));

        PageList<MemberInfo> pageList = new PageList<>(all);
        // Only the members of the page selected by the raw "page" and "size" parameters are turned
        // into JSON below.
        pageList.applyParameters(request.getParameter("page"), request.getParameter("size"));

        for (MemberInfo memberInfo : pageList.getPages()) {
            Member member = memberInfo.getNode(getController(), true);
            AccountInfo accountInfo = member.getAccountInfo();
            // -1 means the count is still unknown; it is replaced by the quick path below or by
            // the cloud statistics count, and stays -1 if neither applies.
            int folderCount = -1;
            // Try quick
            FolderList lastFolderList = member.getLastFolderList();
            if (lastFolderList != null) {
                folderCount = lastFolderList.folders.length;
            }

            Identity identity = member.getIdentity();
            String ppSettingsName = "-";
            if (identity != null) {
                String configURL = identity.getConfigURL();
                if (configURL != null) {
                        // Name derivation: "-" without identity or URL, "Default" for URLs not
                        // ending in ".config", else the text between the last "/" and the last
                        // "."; for example ".../cfg/team.config" gives "team", and "team.config"
                        // with no slash gives start 0 and also "team".
                        if (!configURL.endsWith(".config")) {
                            ppSettingsName = "Default";
                        } else {
                            int start = configURL.lastIndexOf("/");
                            int end = configURL.lastIndexOf(".");
                            ppSettingsName =
                                    configURL.substring(start + 1, end);
                    }
                }
            }

            Account account =
                    getDAOProvider().getAccountDAO().findByOID(
                            accountInfo.getOID());
            // Sent as -1 in "serverSync" when the member's account cannot be found.
            double serverSyncPercentage = -1;
            if (account != null) {
                Collection<FolderStatisticInfo> cloudStatisticInfo =
                        getService(FolderService.class)
                        .getCloudStatisticInfo(account.getFolders())
                                .values();
                // Removes, in place, statistics for folders not in the member's last folder list,
                // so the fallback count and the percentage below only cover that member's folders
                // when such a list exists.
                filter(cloudStatisticInfo, member);
                // The cloud statistics count is used only when the member had no last folder list.
                if (folderCount < 0) {
                    folderCount = cloudStatisticInfo.size();
                }
                serverSyncPercentage =
                        getServerSyncPercentage(cloudStatisticInfo);
            }

            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("nodeID", member.getId());
                jsonObj.put("computerName", member.getNick());
                jsonObj.put("configName", ppSettingsName);

                jsonObj.put("accountName", accountInfo.getUsername());
                jsonObj.put("accountDisplayName",
                        accountInfo.getDisplayName());
                if (account != null) {
                    // "serverName" is omitted entirely for members without a stored account.
                    jsonObj.put("serverName", account.getServer().getName());
                }
                jsonObj.put("serverSync", serverSyncPercentage);

                jsonObj.put("programVersion", member.getIdentity() != null
                        ? member.getIdentity().getProgramVersion()
                        : "");

                // Connected members get this fixed string, disconnected ones the connect time in
                // milliseconds as a number, and members with neither get no "lastOnlineTime" key.
                if (member.isCompletelyConnected()) {
                    jsonObj.put("lastOnlineTime", "3333333333333");
                } else if (member.getLastNetworkConnectTime() != null) {
                    jsonObj.put("lastOnlineTime", member
                            .getLastNetworkConnectTime()
                            .getTime());
                }
                jsonObj.put("nFolders", folderCount);

                jsonArray.put(jsonObj);
            } catch (JSONException e) {
                sendError(request,
                        response,
                        "Failed to create JSON response.",
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        try {
            JSONObject jsonObj = new JSONObject();
            JSONObject resultSet = new JSONObject();
            // Response shape is {"ResultSet": {"Pageable": ..., "Result": [device objects]}}.
            resultSet.put("Pageable", pageList.getPageable());
            resultSet.put("Result", jsonArray);
            jsonObj.put("ResultSet", resultSet);
            sendSuccess(request, response, jsonObj);
        } catch (JSONException e) {
            sendError(request,
                    response,
                    "Failed to create JSON response.",
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    public boolean deleteAllowed(HttpServletRequest request,
                                 HttpServletResponse response) {
        final Account account = getAccount();
        // Without a current account nothing may be deleted.
        if (Objects.isNull(account)) {
            return false;
        }
        String id = request.getParameter(REQUEST_PARAM_DEVICE_ID);

        // A known device owned by the requester is allowed at once; a known device owned by
        // someone else falls through to the permission check.
        Member device = getController().getNodeManager().getNode(id);
        if (device != null) {
            if (account.getDevices().contains(device.getInfo())) {
                return true;
            }
        } else {
            // When no device matches, the ID is looked up as a token; a token of the requester's
            // own account is allowed.
            Token token = getDAOProvider().getTokenDAO().findById(id);
            if (token != null && token.getAccountInfo() != null) {
                if (token.getAccountInfo().equals(account.createInfo())) {
                    return true;
                }
            } else {
                // Unknown IDs and tokens without account info are refused here, even for admins,
                // because this return skips the permission check below.
                return false;
            }
        }

        // Reached for foreign devices and foreign tokens: admin or computers app permission is
        // enough to delete them.
        return account.hasPermission(AdminPermission.INSTANCE) || account
                .hasPermission(ComputersAppPermission.INSTANCE);
    }

    /**
     * Deletes a device, or a token if no device with the given ID is known.
     */
    public void delete(HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException {
        String id = request.getParameter(REQUEST_PARAM_DEVICE_ID);
        // A blank or missing ID is answered with BAD_REQUEST before any lookup.
        if (StringUtils.isBlank(id)) {
            sendMessageWithStatus(request,
                    response,
                    t(request, "computer.id_not_set"),
                    StatusCode.BAD_REQUEST);
            return;
        }
        Member device =
                getController().getNodeManager().getNode(id);
        // The ID is first treated as a device; only when no node matches is it tried as a token,
        // mirroring deleteAllowed.
        if (device == null) {
            Token token = getDAOProvider().getTokenDAO().findById(id);
            if (token == null) {
                // No token either
                sendMessageWithStatus(request,
                        response,
                        t(request, "computer.id_not_found", id),
                        StatusCode.BAD_REQUEST);
            } else {
                // Deleting a token sends the "computer.deleted" message with an empty name, since
                // a token has no nick here.
                getDAOProvider().getTokenDAO().delete(token);
                sendMessageWithStatus(request,
                        response,
                        t(request, "computer.deleted", ""),
                        StatusCode.OK);
            }
            return;
        }

        deleteDevice(device);

        // Are we also handling other iOS device? Then delete them, too!
        if (device.getInfo().isIOSHostApp()) {
            // Companion IDs come from replacing "_HA" with "_SE" and "_FP", for example "abc_HA"
            // gives "abc_SE" and "abc_FP"; replace changes every occurrence, and each companion is
            // deleted only if its node exists.
            String seNodeId = device.getId().replace("_HA", "_SE");
            String fpNodeId = device.getId().replace("_HA", "_FP");
            Member seNode = getController().getNodeManager().getNode(seNodeId);
            if (seNode != null) {
                deleteDevice(seNode);
            }
            Member fpNode = getController().getNodeManager().getNode(fpNodeId);
            if (fpNode != null) {
                deleteDevice(fpNode);
            }
        }

        // The message names only the main device, not any companions removed above.
        sendMessageWithStatus(request,
                response,
                t(request, "computer.deleted", device.getNick()),
                StatusCode.OK);
    }

    /**
     * Removes one member's server-side traces; the requester's account (getAccount) and the
     * device's own account may differ, and each is used where noted.
     */
    private void deleteDevice(Member device) {
        device.shutdown();

        // Assumed non-null here, since account.getDevices() is called below without a check.
        final Account account = getAccount();
        AccountInfo accountInfo = device.getAccountInfo();
        Account deviceAccount = null;
        if (accountInfo != null) {
            deviceAccount =
                    getDAOProvider().getAccountDAO().findByOID(
                            accountInfo.getOID());
        }
        Session dbSession =
                getDAOProvider().getSessionDAO().findById(device.getId());
        if (dbSession != null) {
            getDAOProvider().getSessionDAO().delete(dbSession);
        }

        // License keys are removed from the device's own account when it is found, otherwise from
        // the requester's account.
        Account accountToUse =
                deviceAccount != null ? deviceAccount : account;

        LicenseGrantor licenseGrantor = new LicenseGrantor(getController());
        boolean updated =
                licenseGrantor.removeLicenseKeysFor(accountToUse, device.getInfo());
        // The account is stored only when removeLicenseKeysFor reports a change.
        if (updated) {
            getDAOProvider().getAccountDAO().store(accountToUse);
        }

        // Only the requester's device list is edited, and only when it still contains this device.
        if (account.getDevices().contains(device.getInfo())) {
            account.removeDevice(device.getInfo());
            getDAOProvider().getAccountDAO().store(account);
        }

        // Tokens are searched only when the device's own account is known, matching both its OID
        // and this device ID.
        if (deviceAccount != null) {
            List<Token> tokens = getDAOProvider().getTokenDAO()
                    .findByAccountAndNode(deviceAccount.getOID(),
                            device.getId());
            for (Token token : tokens) {
                getDAOProvider().getTokenDAO().delete(token);
                logInfo("Deleted token for device "
                        + token.getNodeInfo().getNick() + "/" +
                        token.getNodeInfo().getId());
            }
        }

        // Drops the device from the remote node registry as well.
        RemoteNodeService.getInstance(getController()).getRemoteNodes().remove(device.getInfo());

        device.shutdown();
    }

    /**
     * Size-weighted average sync percentage of the given folders, in percent.
     */
    private double getServerSyncPercentage(
            Collection<FolderStatisticInfo> collection) {
        // Folder sizes are summed as long; each folder's percentage is weighted by its total size,
        // so zero-size folders add nothing.
        long sum = 0;
        double percentageSum = 0;
        for (FolderStatisticInfo folderStatisticInfo : collection) {
            sum += folderStatisticInfo.getTotalSize();
            percentageSum += folderStatisticInfo.getAverageSyncPercentage()
                    * folderStatisticInfo.getTotalSize();
        }

        // Special case to prevent div by zero
        if (sum == 0) {
            // An empty collection or all zero sizes reports 100; otherwise, for example, 100 bytes
            // at 50 and 300 bytes at 100 give (5000 + 30000) / 400 = 87.5.
            return 100;
        }

        return percentageSum / sum;
    }

    /**
     * Removes all folder stat which are not meant for the member.
     */
    private void filter(
            Collection<FolderStatisticInfo> folderStatisticInfos, Member member)
    {
        if (folderStatisticInfos.isEmpty()) {
            return;
        }
        FolderList lastFolderList = member.getLastFolderList();
        // Without a last folder list nothing is removed, so every statistic is kept.
        if (lastFolderList == null) {
            return;
        }
        // Keeps a statistic only if the folder list contains its folder for this member.
        folderStatisticInfos.removeIf(folderStatisticInfo ->
                !lastFolderList.contains(folderStatisticInfo.getFolder(),
                        member));
    }
}
