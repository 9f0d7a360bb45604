/*
 * Turns folder infos into JSON for a web client. write opens a JSON array, optionally adds the
 * creator's pending invitations as pseudo-folder objects, and then writes one object per folder
 * through writeSingle. Before writing, it loads the statistics for all folders in one batch and
 * passes them on. writeSingle draws on several sources for each folder: the loaded Folder (which
 * may be null), the database folder settings, the account and group caches, the security service,
 * and the viewing account's permissions. writeAccountPermissions and getGroups list which accounts
 * and groups hold permissions on a single folder.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.problem.Problem;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.FolderInfoRenderer;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * JSON converter for folder lists
 */
public class FolderJSONConverter extends PFComponent {

    public static final String SHARED_TO_ME = "sharedtome";

    /**
     * Gives access to the account cache, group DAO, folder settings DAO, server settings DAO and
     * server folder used below; it is fetched once for each converter from the controller.
     */
    private final ServerServices daoProvider = ServerServices.getInstance(getController());
    /**
     * Gives the display name of a folder and whether it is in the cloud.
     */
    private final FolderInfoRenderer renderer = new FolderInfoRenderer(getController());

    public FolderJSONConverter(Controller controller) {
        super(controller);
    }

    /**
     * Same as the five-argument write, with no extra entries for any folder.
     */
    public void write(JSONWriter writer, Collection<FolderInfo> folders,
                      Account creator, boolean includeInvitations) throws JSONException
    {
        write(writer, folders, creator, includeInvitations, null);
    }

    /**
     * Writes a complete JSON array, so the writer must be where a value is allowed. When
     * includeInvitations is true, creator must not be null.
     */
    public void write(JSONWriter writer, Collection<FolderInfo> folders,
                      Account creator, boolean includeInvitations,
                      Map<FolderInfo, Map<String, Object>> extendedInfo) throws JSONException
    {
        Reject.ifNull(folders, "Folder infos");
        Reject.ifNull(writer, "JSON writer");
        // Statistics for all folders are loaded in one call before writing, and writeSingle looks
        // up each folder in this map. A folder that is missing from the map falls back to live
        // data.
        Map<FolderInfo, FolderStatisticInfo> statsMap =
                ServerServices.getInstance(getController()).getFolderSettingsDAO().loadStatistics(folders);
        writer.array();

        // Invitation objects come first in the same array, ahead of the real folders.
        if (includeInvitations) {
            writeInvitations(writer, creator);
        }

        for (FolderInfo folder : folders) {
            // Only the extra map for this exact folder is passed on. A null outer map or a missing
            // entry gives null, which means no extra keys and no system-archive handling.
            writeSingle(writer, folder, creator, statsMap, extendedInfo != null ? extendedInfo.get(folder) : null);
        }
        writer.endArray();
    }

    public void writeSingle(JSONWriter writer, FolderInfo folder, Account creator,
                            Map<FolderInfo, FolderStatisticInfo> statsMap) throws JSONException {
        writeSingle(writer, folder, creator, statsMap, null);
    }

    /**
     * Writes one folder object. If creator is null, the permission, admin and storage keys are
     * left out and the folder is treated as not shared. Besides arbitrary extra keys,
     * additionalSettings may carry "systemArchive" and "ownerAccountId", and these are also copied
     * into the output.
     */
    public void writeSingle(JSONWriter writer, FolderInfo folder, Account creator,
                            Map<FolderInfo, FolderStatisticInfo> statsMap,
                            Map<String, Object> additionalSettings) throws JSONException {

        writer.object();
        Folder folderObj = folder.getFolder(getController());
        writer.key("ID").value(folder.id);
        writer.key("folderID").value(folder.id);

        // The folder counts as a system archive only when the map holds Boolean.TRUE; a string
        // such as "true" does not count.
        boolean isSystemArchive = additionalSettings != null &&
                Boolean.TRUE.equals(additionalSettings.get("systemArchive"));
        boolean isOwnerOfSystemArchive = isSystemArchive &&
                creator != null &&
                creator.getOID().equals(additionalSettings.get("ownerAccountId"));
        // With a non-null creator, an admin always sees the folder as shared. Otherwise an
        // ordinary folder is shared when the creator does not own it, and a system archive is
        // shared when the creator's OID differs from ownerAccountId. A null creator always gives
        // false.
        boolean isSharedFolder = creator != null
                && (creator.hasPermission(AdminPermission.INSTANCE)
                || !isSystemArchive && !creator.hasOwnerPermission(folder)
                || isSystemArchive && !isOwnerOfSystemArchive);

        // Name of folder; a system archive seen by others shows the owner's username.
        String folderName;
        if (isSystemArchive && isSharedFolder) {
            // Resolve owner name for show
            String ownerId = (String) additionalSettings.get("ownerAccountId");
            Account owner = null;
            if (ownerId != null) {
                owner = daoProvider.getAccountCache().findById(ownerId);
            }
            // This is the localized name plus the owner's username in parentheses. If the owner id
            // is missing or not found in the cache, the bare localized name is used.
            folderName = folder.getLocalizedName();
            if (owner != null) {
                folderName = folderName + " (" + owner.getUsername() + ")";
            }
        } else {
            folderName = renderer.name(folder, isSharedFolder);
        }
        writer.key("name").value(folderName);
        writer.key("localizedName").value(folder.getLocalizedName());
        writer.key("internalName").value(folder.getName());

        boolean isInCloud = renderer.inCloud(folder);
        writer.key("inCloud").value(isInCloud);
        if (isInCloud) {
            // The hosting server's URL is preferred. When no hosting server is recorded, the URL
            // is built for this server.
            ServerInfo serverInfo = daoProvider.getFolderSettingsDAO().findHostingServer(folder.id);
            String srvURL;
            if(serverInfo != null) {
                srvURL = serverInfo.getURL(folder);
            } else {
                srvURL = WebUrls.folderUrl(getController(), folder);
            }
            writer.key("resourceURL").value(srvURL);
        }

        // The isFederated key takes its value from the folder settings DAO's isSuspended check.
        boolean isFederated = daoProvider.getFolderSettingsDAO().isSuspended(folder);
        writer.key("isFederated").value(isFederated);

        FolderStatisticInfo statisticInfo = statsMap != null ? statsMap.get(folder) : null;

        // This check only logs a mismatch between the database statistics and the loaded folder:
        // either the database row is missing, or a non-zero local size differs from the database
        // total. It does not change the JSON output.
        if (folderObj != null && !daoProvider.getServerFolder().isMaintenanceFolder(folderObj)
                && (statisticInfo == null ||
                (folderObj.getStatistic().getLocalSize() > 0 && folderObj.getStatistic().getLocalSize() != statisticInfo.getTotalSize()))) {
            logInfo("Stats in DB for " + folder.getName() + "/" + folder.getId() + ": in DB: " + statisticInfo + ", in Mem: itemscount=" +
                    folderObj.getStatistic().getLocalFilesCount() + ", localsize=" + folderObj.getStatistic().getLocalSize());
        }

        // Database statistics take precedence over live data. With neither a database row nor a
        // loaded folder, no size, files or sync keys are written. The isBlocked key appears only
        // with database statistics.
        if (statisticInfo != null) {
            writer.key("size").value(statisticInfo.getTotalSize());
            writer.key("archiveSize").value(statisticInfo.getArchiveSize());
            writer.key("files").value(statisticInfo.getTotalFilesCount());
            writer.key("isBlocked").value(statisticInfo.getBlocks() > 0);
            Member statsTaker = statisticInfo.getServerNode(getController());
            // The sync percentage is measured against the member that took the statistics. If that
            // member cannot be resolved, the sync key is left out.
            if (statsTaker != null) {
                writer.key("sync").value(statisticInfo.getSyncPercentage(statsTaker.getInfo()));
            }
        } else if (folderObj != null) {
            // Live Data.
            writer.key("size").value(folderObj.getStatistic().getLocalSize());
            writer.key("archiveSize").value(folderObj.getStatistic().getArchiveSize());
            writer.key("files").value(folderObj.getStatistic().getLocalFilesCount());
            writer.key("sync").value(folderObj.getStatistic().getLocalSyncPercentage());
        }

        // Two counts are written: accounts linked to the folder, and groups holding a folder
        // permission on it.
        int membersAccount = ServerServices.getInstance(getController()).getAccountCache().countByFolder(folder);
        int membersGroup = ServerServices.getInstance(getController()).getGroupDAO().countWithFolderPermission(folder);
        writer.key("membersAccount").value(membersAccount);
        writer.key("membersGroup").value(membersGroup);

        // Problems are not shown for the server's own folder.
        if (folderObj != null && daoProvider.getServerFolder().getMaintenanceFolder() != folderObj) {
            // Problem descriptions are joined with ", ", so two problems A and B give "A, B". The
            // start flag keeps a separator off the front. An empty or blank result writes no
            // problems key.
            String problemMessage = "";
            boolean start = true;
            for (Problem problem : folderObj.getProblems()) {
                if (!start) {
                    problemMessage += ", ";
                }
                problemMessage += problem.getDescription();
                start = false;
            }
            if (StringUtils.isNotBlank(problemMessage)) {
                writer.key("problems").value(problemMessage);
            }
        }

        if (creator != null) {
            // The owner of a system archive gets admin and OWNER access, whatever folder
            // permissions their account holds.
            writer.key("pAdmin").value(isOwnerOfSystemArchive || creator.hasPermission(FolderPermission.admin(folder)));
            writer.key("permission").value(isOwnerOfSystemArchive
                                           ? AccessMode.OWNER.name()
                                           : creator.getAllowedAccess(folder).name());
            // The storage check uses the quota of the folder's owner when the viewer is not the
            // owner.
            writer.key("isStorageExceeded").value(isStorageExceeded(folder, creator));
        }

        // Get permission for public.
        AccessMode publicPermission = AccessMode.NO_ACCESS;
        // Any failure while looking up the security service or the web permission leaves NO_ACCESS
        // in place, so publicPermission is written in every case.
        try {
            FolderPermission permission =
                    RemoteServiceRegistry.getService(getController(), SecurityService.class).getWebPermission(folder);
            if (null != permission) {
                publicPermission = permission.getMode();
            }
        } catch (Exception ignored) {
        }

        writer.key("publicPermission").value(publicPermission.name());
        // The folder id goes through VelocityTools.base64Encode before being put into the query
        // string, and the stub is then resolved to a full URL.
        String publicLinkStub = "/public?folderID=" + VelocityTools.base64Encode(folder.getId());
        writer.key("publicURL").value(WebUrls.resolveUrl(getController(), publicLinkStub));

        // Add expert settings.
        boolean includeFolderExpertSettings = creator != null &&
                creator.hasPermission(SystemSettingsPermission.INSTANCE);
        if (folderObj != null) {
            int warnSecond = folderObj.getSyncWarnSeconds();
            // Zero means the folder has no value of its own, so the configured global default is
            // written instead.
            if (warnSecond == 0) {
                warnSecond = ConfigurationEntry.FOLDER_SYNC_WARN_SECONDS
                        .getValueInt(getController());
            }
            writer.key("warnSeconds").value(warnSecond);
            writer.key("versions").value(folderObj.getFileArchiver().getVersionsPerFile());

            if (includeFolderExpertSettings) {
                Path path = folderObj.getPhysicalDir().toAbsolutePath();
                writer.key("basePath").value(path);
            }

        } else {
            // Folder not loaded. Use the folder settings from the database.
            if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                    .getValueBoolean(getController())) {
                FolderSettings settings = daoProvider.getFolderSettingsDAO().findById(folder.getId());
                if (settings != null) {
                    writer.key("versions").value(settings.getArchiveVersions());
                    if (includeFolderExpertSettings
                            && settings.getStoragePathAsString() != null) {
                        writer.key("basePath").value(settings.getStoragePathAsString());
                    }
                }
            }
        }

        // Extra entries are copied as they are, after all other keys. JSONWriter rejects a key
        // already written in the same object, so these keys must not repeat keys such as name or
        // size.
        if (additionalSettings != null && !additionalSettings.isEmpty()) {
            // Add additional settings.
            for (Map.Entry<String, Object> entry : additionalSettings.entrySet()) {
                writer.key(entry.getKey()).value(entry.getValue());
            }
        }

        writer.endObject();
    }

    /**
     * Returns true when the effective account has used at least 90 percent of its subscription
     * storage. It compares used*100 with total*90 in integer arithmetic: with a total of 1000, a
     * used value of 900 gives 90000 >= 90000, which is true, while 899 gives false. Unlimited
     * subscriptions and folders with no resolvable owner never count as exceeded.
     */
    private boolean isStorageExceeded(FolderInfo folderInfo, Account account) {
        // check storage limits
        Account effectiveAccount = determineEffectiveAccount(folderInfo, account);

        if (effectiveAccount == null) {
            return false;
        }

        if (effectiveAccount.getOSSubscription().isUnlimited()) {
            return false;
        }

        AccountDetails accountDetails =
                AccountDetailsFactory.getAccountDetails(getController(), effectiveAccount);
        long spaceTotal = effectiveAccount.getOSSubscription().getStorageSize();
        return accountDetails.getSpaceUsed() * 100 >= spaceTotal * 90;
    }

    /**
     * The viewer's own quota applies when they own the folder. Otherwise the folder owner's
     * account is looked up in the cache, and the result may be null.
     */
    private Account determineEffectiveAccount(FolderInfo folderInfo, Account account) {
        if (account.hasOwnerPermission(folderInfo)) {
            return account;
        } else {
            // Use owner account of folder to check for remaining space.
            return daoProvider.getAccountCache().findOwnerOfFolder(folderInfo);
        }
    }


    /**
     * Writes {"ResultSet":{"Result":[...]}} with one object per account that the account cache
     * links to the folder. Each object gives the account's allowed access mode and whether it is a
     * federated account.
     */
    public void writeAccountPermissions(JSONWriter writer, FolderInfo folder) throws JSONException {
        Reject.ifNull(folder, "Folder");
        Reject.ifNull(writer, "JSON writer");
        writer.object().key("ResultSet");

        writer.object().key("Result");
        writer.array();

        for (Account account : daoProvider.getAccountCache().findAllByFolder(folder)) {
            AccessMode accessMode = account.getAllowedAccess(folder);
            writer.object();
            writer.key("ID").value(account.getOID());
            writer.key("username").value(account.getUsername());
            writer.key("displayName").value(account.getDisplayName());
            writer.key("permission").value(accessMode.name());
            writer.key("isProxy").value(account.isFederatedAccount());
            writer.endObject();
        }
        writer.endArray();
        writer.endObject(); // Result

        writer.endObject(); // ResultSet
    }


    /**
     * Writes the pending invitations of the account as pseudo folders.
     */
    public void writeInvitations(JSONWriter writer, Account account) throws JSONException {
        Reject.ifNull(writer, "JSON writer");
        Reject.ifNull(account, "Account");

        // Each invitation that carries a folder permission becomes an object marked as invited,
        // with the invitation id and the invited access mode. Invitations without a permission are
        // skipped.
        Collection<Invitation> invitations =
                daoProvider.getServerSettingsDAO().findByAccount(account);
        for (Invitation invitation : invitations) {
            FolderPermission folderPermission = invitation.getPermission();
            if (folderPermission == null) {
                continue;
            }
            FolderInfo folder = folderPermission.getFolder();

            // Also write invitation as "folder"
            writer.object();
            writer.key("folderID").value(folder.getId());
            String sharedFolderName = folder.getLocalizedName();
            // With a sender, the name gets the sender's display name in parentheses, or the raw
            // sender string when no account with that username is cached. With a blank sender, the
            // name is just the localized folder name and no sender keys are written.
            if (StringUtils.isNotBlank(invitation.getSender())) {
                writer.key("sender").value(invitation.getSender());
                Account senderAccount = daoProvider.getAccountCache().findByUsername(invitation.getSender());
                if (senderAccount != null) {
                    writer.key("senderDisplayName").value(senderAccount.getDisplayName());
                    sharedFolderName += " (" + senderAccount.getDisplayName() + ")";
                } else {
                    writer.key("senderDisplayName").value(invitation.getSender());
                    sharedFolderName += " (" + invitation.getSender() + ")";
                }
            }
            writer.key("name").value(sharedFolderName);
            writer.key("internalName").value(folder.getName());
            // this is a pseudo folder create from an invitation
            writer.key("invited").value(true);
            writer.key("inviteID").value(invitation.getOID());
            writer.key("invitePermission").value(invitation.getPermission().getMode().toString());
            writer.endObject();
        }
    }

    /**
     * Adds one array entry for each folder permission that a group holds on this folder, matching
     * by folder id, so a group with several such permissions yields several entries. The group
     * name goes under "username" so that these entries have the same shape as the account entries.
     */
    public JSONArray getGroups(FolderInfo folder) throws JSONException {
        JSONArray groupArray = new JSONArray();

        Collection<Group> groups = daoProvider.getGroupDAO().findWithFolderPermission(folder);
        for (Group group : groups) {
            for (Permission permission : group.getPermissions()) {
                if (permission instanceof FolderPermission
                        && ((FolderPermission) permission).getFolder().getId().equals(folder.getId())) {
                    JSONObject entry = new JSONObject();
                    entry.put("ID", group.getOID());
                    entry.put("username", group.getName());
                    entry.put("displayName", group.getDisplayName());
                    entry.put("permission", ((FolderPermission) permission).getMode().name());
                    groupArray.put(entry);
                }
            }
        }
        return groupArray;
    }

}
