/*
 * Copies organizations, groups and accounts from a remote source service, reached through the
 * controller's OS client, into the local server stores, together with the folders, file links,
 * invitations and tokens that belong to them. copyOrganization is the main entry point: it records
 * a migration status on the organization, removes local accounts that no longer exist on the
 * source, and then calls copyAccount for each source account. copyAccount stores the account's
 * groups and any referenced organizations that are not yet local (as placeholders) before the
 * account itself, then copies folders and related data depending on a configuration flag and on
 * the source version. A status and a timestamp are kept inside each organization's or account's
 * JSON object, and ACTIVE or FINISHED blocks a repeated copy. calculateMigrationPercentage reports
 * progress by comparing the in-sync folder sizes on local and remote servers.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.core.AvatarFiles;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.web.velocity.AccountContextBuilder;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.Waiter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component which migrates a service
 */
public class ServiceMigrator extends PFComponent {

    /**
     * The local JSON key for the migration status.
     */
    public static final String STATUS_KEY = "migrationStatus";
    /**
     * JSON key holding the epoch milliseconds of the last status change; the setters write it
     * together with STATUS_KEY and parseMigrationDate reads it back.
     */
    public static final String DATE_KEY = "migrationDate";

    /**
     * The local JSON key for the percentage.
     */
    public static final String PERCENTAGE_KEY = "migrationPercentage";

    /**
     * Organizations whose copyOrganization run is in progress, keyed by organization OID. The
     * check and the put happen inside one synchronized block, so two threads cannot both find the
     * key absent and start the same copy.
     */
    private Map<String, Organization> runningCopies = new ConcurrentHashMap<>();

    public ServiceMigrator(Controller controller) {
        super(controller);
    }

    /**
     * @param version
     *            a version number to compare with the program version of the source system
     */
    public boolean isSourceVersionSupported(String version) {
        // The identity of the source server is only present once the connection handshake has
        // provided it; without it no feature is treated as supported.
        Identity sourceIdentity = getController().getOSClient().getServer().getIdentity();
        if (sourceIdentity == null) {
            return false;
        }
        String localVersionInfo = sourceIdentity.getProgramVersion();
        // The result is the negation of Util.compareVersions(required, source). Callers pass the
        // lowest version a feature needs, such as "17.2" for file links, and log "or higher" when
        // it returns false.
        return !Util.compareVersions(version, localVersionInfo);
    }

    public boolean isSourceConnected() {
        // Reports only the OS client's own connection state; checkSourceConnection also checks
        // each cluster node and the login.
        return getController().getOSClient().isConnected();
    }

    /**
     * Returns null when every source cluster node is fully connected, the OS client is connected
     * and logged in; otherwise it returns a message. Several callers ignore the message and call
     * it only for the side effect of forcing reconnects before remote calls.
     */
    public String checkSourceConnection() {
        // Starts true and is AND-ed per node, so one node that stays unconnected makes the whole
        // check fail while the remaining nodes are still tried.
        boolean connected = true;
        for (Member sourceMember : getController().getOSClient().getServersInCluster()) {
            if (!sourceMember.isCompletelyConnected()) {
                sourceMember.markForImmediateConnect();
                // Each unconnected node is given up to 5000 ms, polled with waitABit; with three
                // unconnected nodes a call can block for about 15 seconds in total.
                Waiter waiter = new Waiter(5000L);
                while (!waiter.isTimeout() && !sourceMember.isCompletelyConnected()) {
                    waiter.waitABit();
                }
                // Nodes that were already connected are never waited on and keep connected
                // unchanged.
                connected &= sourceMember.isCompletelyConnected();
            }
        }
        if(!connected) {
            return "Not connected to all cluster nodes of remote source service: " + getController().getOSClient().getServerString();
        }
        if (!getController().getOSClient().isConnected()) {
            return "Not connected to all cluster nodes of remote source service: " + getController().getOSClient().getServerString();
        }
        // The login check comes last, so a connection failure message takes precedence over a
        // login message.
        if (!getController().getOSClient().isLoggedIn()) {
            return "Not logged into remote source service: " + getController().getOSClient().getServerString();
        }
        return null;
    }

    /**
     * Fetches the avatar with the given OID from the source web interface and saves it locally
     * under the same OID, so organizations, groups and accounts keep their pictures after copying.
     * Failures never propagate to the caller.
     */
    public void downloadAvatar(String oid) {
        // The path is "/avatars/" followed by the OID, resolved against the source's web URL.
        String avatarURL = getController().getOSClient().getWebURL("/avatars/" + oid, false);
        String token = getController().getOSClient().getWebDAVToken();
        String requestURL = avatarURL;
        // The WebDAV token is sent as a query parameter only when one exists; avatarURL keeps the
        // version without it for logging.
        if (StringUtils.isNotBlank(token)) {
            requestURL += "?Token="+token;
        }
        AvatarFiles avatarFiles = AvatarFiles.getInstance(getController());
        try {
            // A malformed URL is silently skipped, and other I/O errors are only logged.
            avatarFiles.saveAvatar(new URL(requestURL), oid);
        } catch (MalformedURLException e) {
            // Ignore broken url
        } catch (FileNotFoundException e) {
            // Ignore missing avatars
            try {
                // A FileNotFoundException means the source has no avatar for this OID, so an
                // existing non-empty local avatar is deleted to keep both sides consistent; errors
                // while doing so are ignored.
                if (avatarFiles.getAvatarSize(oid) > 0) {
                    avatarFiles.deleteAvatar(oid);
                }
            } catch (IOException ee) {
            }
        } catch (IOException e) {
            // Logged without the access token
            logWarning(oid + ": Unable to retrieve avatar from " + avatarURL + ": " + e, e);
        }
    }

    // ORGANIZATION

    public List<Organization> getSourceOrganizations(OrganizationFilterModel filterModel) {
        // Returns null rather than an empty list when the remote call fails, so callers must check
        // for null.
        try {
            List<Organization> sourceOrganizations = getController().getOSClient().getAccountService().getAll(filterModel);
            // The caller's filter model is changed: its maximum result count is set to the number
            // of organizations actually returned.
            filterModel.setMaxResults(sourceOrganizations.size());
            return sourceOrganizations;
        } catch (RemoteCallException e) {
            logWarning("Organization getAll failed from " + getController().getOSClient().getServerString() + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A null organization yields UNKNOWN, the same value as an organization with no stored status.
     */
    public static MigrationStatus getMigrationStatus(Organization organization) {
        if (organization == null) {
            return MigrationStatus.UNKNOWN;
        }
        return parseMigrationStatus(organization.getJSONObject());
    }

    /**
     * The organization and its JSON object must not be null; returns null when no migration date
     * has been stored.
     */
    public static Date getMigrationDate(Organization organization) {
        return parseMigrationDate(organization.getJSONObject());
    }

    /**
     * Writes the status name and the current time together, so the date always reflects the last
     * status change. Nothing is persisted here; copyOrganization and the placeholder code store
     * the organization afterwards. JSON errors are only logged.
     */
    public static void setMigrationStatus(Organization organization, MigrationStatus status) {
        try {
            JSONObject o = organization.getJSONObject();
            o.put(STATUS_KEY, status.name());
            o.put(DATE_KEY, System.currentTimeMillis());
            organization.setJSONObject(o);
        } catch (JSONException e) {
            Logger.getLogger(ServiceMigrator.class.getName()).warning(e.toString());
        }
    }

    /**
     * Uses the same calculation as calculateMigrationPercentage but without logging per-file
     * differences.
     */
    public double getMigrationPercentage(Organization org) {
        return calculateMigrationPercentage(org, false);
    }

    /**
     * Returns -1 for PLACEHOLDER organizations and otherwise a value rounded to two decimals,
     * computed from the org's stored folders. Only folders for which both a local server and a
     * remote server report an in-sync size contribute to the sums; with no remote size at all the
     * result is 100. If local sizes exceed remote sizes the value can go above 100, which is
     * logged per folder.
     */
    public double calculateMigrationPercentage(Organization org, boolean logDiff) {
        // Called only to trigger reconnects to the source nodes; the returned message is ignored.
        checkSourceConnection();
        MigrationStatus migrationStatus = getMigrationStatus(org);
        // Placeholder organizations were created only as reference targets, so no progress figure
        // applies.
        if (migrationStatus == MigrationStatus.PLACEHOLDER) {
            return -1;
        }
        // Collects the node identities of every server registered in the local cache registry; a
        // member in this set counts as "this" side.
        Collection<MemberInfo> localDevice = new HashSet<>();
        for (ServerInfo server : getStores().getCacheRegistry().findAll()) {
            localDevice.add(server.getNode());
        }

        // Calculate copy percentage
        long sumOfLocalMemberSizes = 0L;
        // Both sums are in the units reported by getSizesInSync and are only compared as a ratio.
        long sumOfRemoteMemberSizes = 0L;
        FolderSettingsFilterModel folderSettingsFilterModel = FolderSettingsFilterModel.storedOfOrganization(org);
        Collection<FolderSettings> storedFolders = getStores().getFolderSettingsDAO().findByFilter(folderSettingsFilterModel);
        Collection<FolderInfo> folders = new ArrayList<>(storedFolders.size());
        for (FolderSettings folderSettings : storedFolders) {
            folders.add(folderSettings.getFolder());
        }
        // The statistics come from the local folder service, which reports the in-sync size per
        // member for each folder.
        Map<FolderInfo, FolderStatisticInfo> sizes = RemoteServiceRegistry.getService(getController(), FolderService.class).getCloudStatisticInfo(folders);
        for (FolderStatisticInfo folderStatistics : sizes.values()) {
            MemberInfo thisServer = null;
            MemberInfo otherServer = null;
            FolderInfo folder = folderStatistics.getFolder();

            // Get servers for folders
            for (MemberInfo member : folderStatistics.getSizesInSync().keySet()) {
                // When several local or remote members report sizes, the loop keeps the last one
                // of each kind it sees.
                if (localDevice.contains(member)) {
                    thisServer = member;
                } else if (member.getNode(getController(), true).isServer()) {
                    otherServer = member;
                }
            }

            // Without a local member the folder is skipped entirely and adds nothing to either
            // sum.
            if (thisServer == null) {
                // Very very broken
                logWarning(describeContext(org, null, folder) + ": No local server found. Remote server: " + otherServer);
            } else {
                long serverSize = folderStatistics.getSizesInSync().get(thisServer);
                // Without a remote member the folder also adds nothing to the sums; the branch
                // only chooses what to log.
                if (otherServer == null) {
                    // Folders neither hosted on the source nor in a federation are expected to be
                    // missing remotely and only get an info line, and only until the status is
                    // FINISHED.
                    FolderService folderService = getController().getOSClient().getFolderService(folder);
                    if (folderService != null && folderService.isHostedOnThisService(folder) == false &&
                            !folderService.isHostedInFederation(folder)) {

                        if (migrationStatus != MigrationStatus.FINISHED) {
                            if (isInfo()) {
                                logInfo(describeContext(org, null, folder) + ": Not stored on source system: " + getController().getOSClient().getServerString());
                            }
                        }
                    } else {
                        // Folders that should exist remotely are only warned about before the
                        // organization reaches ACTIVE or FINISHED, and never for federated
                        // folders.
                        if (migrationStatus != MigrationStatus.ACTIVE && migrationStatus != MigrationStatus.FINISHED) {
                            if (folderService == null || !folderService.isHostedInFederation(folder)) {
                                logWarning(describeContext(org, null, folder) + ": No remote server found. Local server: " + thisServer.getNick() + ". Members: " + folderStatistics.getSizesInSync());
                            }
                        }
                    }
                } else {
                    // Unboxes the remote member's size; both members were taken from this same
                    // map's key set.
                    long otherServerSize = folderStatistics.getSizesInSync().get(otherServer);
                    sumOfLocalMemberSizes += serverSize;
                    sumOfRemoteMemberSizes += otherServerSize;
                    // A local copy larger than the remote one is counted as is but logged as a
                    // weird state.
                    if (serverSize > otherServerSize) {
                        // Broken state
                        logWarning(describeContext(org, null, folder) + ": Weird state: "
                                + folderStatistics.getSyncPercentage(thisServer)
                                + "%, localSize=" + serverSize
                                + ", remoteSize=" + otherServerSize + ": "
                                + folderStatistics);
                    }
                    // When requested, the folder's own service logs the file differences between
                    // the two servers.
                    if (logDiff) {
                        FolderService folderService = RemoteServiceRegistry.getFolderService(getController(), folder);
                        folderService.logDiffFiles(folder, thisServer, otherServer);
                    }
                }
            }
        }
        double percentage = 100.0d;
        // Avoids dividing by zero when no folder had a remote size.
        if (sumOfRemoteMemberSizes > 0L) {
            // Round to 2 digit after comma. E.g. 82.45%
            percentage = Math.round(100.0 * sumOfLocalMemberSizes * 100.0 / sumOfRemoteMemberSizes) / 100.0;
            // Rounding can reach 100 before the copy is complete: local 999999 and remote 1000000
            // give 9999.99, rounded to 10000, i.e. 100.0, so 99.99 is returned instead to show
            // that data is still missing.
            if (percentage == 100.0d && sumOfLocalMemberSizes < sumOfRemoteMemberSizes) {
                // Edge case
                percentage = 99.99d;
            }
        }
        return percentage;
    }

    /**
     * Copies one organization and all its accounts from the source. Returns false if a copy for
     * the same OID is already running, if the local status is ACTIVE or FINISHED, on any
     * exception, or if the connection check or any account copy failed. Accounts are still copied
     * when the connection check fails, but the result is then false.
     */
    public boolean copyOrganization(Organization sourceOrganization, boolean activate) {
        try {
            // Locking the map makes the containsKey and put a single step across threads.
            synchronized (runningCopies) {
                if (runningCopies.containsKey(sourceOrganization.getOID())) {
                    logInfo(sourceOrganization.getName() + ": Not executing copy. Currently already running.");
                    return false;
                }
                runningCopies.put(sourceOrganization.getOID(), sourceOrganization);
            }
            // The copy note is added only once per source server, and not at all when the notes
            // are null.
            if (sourceOrganization.getNotes() != null && !sourceOrganization.getNotes().contains(getCopyNote())) {
                sourceOrganization.addNotesWithDate(getCopyNote());
            }

            // A local organization with the same OID decides whether this is a first copy or a
            // repeated one.
            Organization localOrganization = getStores().getSessionCache().findByOID(sourceOrganization.getOID());
            MigrationStatus migrationStatus = activate ? MigrationStatus.ACTIVE : MigrationStatus.STARTED;

            // For an existing organization, ACTIVE or FINISHED refuses the copy; PLACEHOLDER or
            // STARTED is replaced by the status chosen from activate; UNKNOWN falls through and is
            // written back unchanged. Example: an existing placeholder copied with activate true
            // becomes ACTIVE.
            if (localOrganization != null) {
                migrationStatus = getMigrationStatus(localOrganization);
                if (migrationStatus == MigrationStatus.ACTIVE || migrationStatus == MigrationStatus.FINISHED) {
                    logWarning(localOrganization.getName() + ": Not executing copy. Not allowed in current status: " + migrationStatus);
                    return false;
                } else if (migrationStatus == MigrationStatus.PLACEHOLDER || migrationStatus == MigrationStatus.STARTED) {
                    migrationStatus = activate ? MigrationStatus.ACTIVE : MigrationStatus.STARTED;
                }
            }

            // Unlink from LDAP if neccesary
            if (sourceOrganization.getLdapDN() != null) {
                // A different local organization already linked to the same LDAP DN has its link
                // cleared and a note added, so only the copied organization carries that DN
                // afterwards.
                Organization localLinkedOrganization = getStores().getSessionCache().findByLdapDN(sourceOrganization.getLdapDN());
                if (localLinkedOrganization != null) {
                    localLinkedOrganization.setLdapDN(null);
                    localLinkedOrganization.addNotesWithDate("Unlinked from LDAP (" + sourceOrganization.getLdapDN() + ")");
                    logInfo(localLinkedOrganization.getName() + ": Unlinked from LDAP (" + sourceOrganization.getLdapDN() + ")");
                    getStores().getSessionCache().store(localLinkedOrganization);
                }
            }

            // The status is set on the source object before it is stored, so the stored
            // organization replaces the local one with the new status and date.
            setMigrationStatus(sourceOrganization, migrationStatus);
            getStores().getSessionCache().store(sourceOrganization);
            downloadAvatar(sourceOrganization.getOID());

            // The connection result is the starting value of success, so a failing check alone
            // makes the whole copy report failure.
            boolean success = checkSourceConnection() == null;

            // Find deleted/removed accounts which are still existing on this satellite
            AccountFilterModel filterModel = new AccountFilterModel();
            // The same filter, limited to members of this organization, is used against both the
            // source and the local account cache.
            filterModel.setMemberOfOrganizationOID(sourceOrganization.getOID());
            List<Account> sourceAccounts = getController().getOSClient().getAccountService().getAll(filterModel);
            for (Account localAccount : getStores().getAccountCache().findByFilter(filterModel)) {
                // Local accounts still present in the source organization are kept as they are
                // here; copyAccount updates them later.
                if (sourceAccounts.contains(localAccount)) {
                    continue;
                }

                // Search by name on the source system
                AccountFilterModel findForDeletionModel = new AccountFilterModel();
                // An account that left the organization but still exists on the source under the
                // same username is kept; only an account whose username is unknown on the source
                // is deleted here.
                findForDeletionModel.setUsername(localAccount.getUsername());
                if (getController().getOSClient().getAccountService().getAll(findForDeletionModel).isEmpty()) {
                    if (isInfo()) {
                        logInfo(describeContext(null, localAccount, null) + ": Deleting account here - was deleted on source system");
                    }
                    getStores().getAccountCache().delete(localAccount);
                    // Folders charged to the deleted account are removed through the service of
                    // the node that hosts each folder, when one is found.
                    for (FolderInfo folderInfo : localAccount.getFoldersCharged()) {
                        FolderService folderService = RemoteServiceRegistry.getFolderService(getController(), folderInfo);
                        if (folderService != null) {
                            folderService.removeFolder(folderInfo, true, true);
                        }
                    }
                }
            }

            // Each account is copied even after an earlier one failed; success only records that
            // at least one failure occurred. The connection check before each account forces
            // reconnects during long runs.
            for (Account sourceAccount : sourceAccounts) {
                checkSourceConnection();
                success &= copyAccount(sourceAccount, activate);
            }

            if (ConfigurationServerEntry.SERVICE_MIGRATION_COPY_FOLDERS_ENABLED.getValueBoolean(getController())) {
                // Check source folders stored on this system
                for (Account sourceAccount : sourceAccounts) {
                    // Only logs source folders hosted on the source but not on this cloud; nothing
                    // is copied or changed in this loop.
                    FolderService sourceFolderService = getController().getOSClient().getFolderService();
                    FolderService localService = RemoteServiceRegistry.getService(getController(), FolderService.class);
                    for (FolderInfo sourceFolderInfo : sourceAccount.getFolders()) {
                        if (!localService.isHostedOnThisService(sourceFolderInfo) && sourceFolderService.isHostedOnThisService(sourceFolderInfo)) {
                            FolderPermission permission = sourceAccount.getPermissionFor(sourceFolderInfo);
                            AccessMode mode = permission != null ? permission.getMode() : AccessMode.NO_ACCESS;
                            logInfo(describeContext(sourceOrganization, sourceAccount, sourceFolderInfo) + "/" + mode + ": Not stored/copied on this cloud (yet). Might be from another organization which has not been migrated yet.");
                        }
                    }
                }
            }

            // Both branches return success; they differ only in the log level and message.
            if (success) {
                if (isInfo()) {
                    logInfo(describeContext(sourceOrganization, null, null) + ": " + String.format("Successfully copied with %s accounts. Status: %s", sourceAccounts.size(), migrationStatus));
                }
                return success;
            } else {
                if (isWarning()) {
                    logWarning(describeContext(sourceOrganization, null, null) + ": " + String.format("FAILED to copy with %s accounts. Status: %s. Check logs for details", sourceAccounts.size(), migrationStatus));
                }
                return success;
            }
        } catch (Exception e) {
            // Any exception ends the copy with false after logging.
            logWarning(describeContext(sourceOrganization, null, null) + ": " + e, e);
            return false;
        } finally {
            // Releases the OID so that a later copy of the same organization can run.
            runningCopies.remove(sourceOrganization.getOID());
        }
    }

    // GROUPS

    public List<Group> getSourceGroups(GroupFilterModel filterModel) {
        // Returns null rather than an empty list when the remote call fails, and sets the caller's
        // filter maximum to the number of groups returned.
        try {
            List<Group> sourceGroups = getController().getOSClient().getAccountService().getAll(filterModel);
            filterModel.setMaxResults(sourceGroups.size());
            return sourceGroups;
        } catch (RemoteCallException e) {
            logWarning("Group getAll failed from " + getController().getOSClient().getServerString() + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Stores the group locally and fetches its avatar. Missing dependencies (folders not hosted
     * here, the owning organization, organizations it administers) are only logged, so a group can
     * be copied before the data it refers to.
     */
    public void copyGroup(Group group) {
        // The copy note is added once per source server, and only when the notes are not null.
        if (group.getNotes() != null && !group.getNotes().contains(getCopyNote())) {
            group.addNotesWithDate(getCopyNote());
        }
        // Check all dependencies.
        for (FolderInfo folderInfo : group.getFolders()) {
            if (!RemoteServiceRegistry.getService(getController(), FolderService.class).isHostedOnThisService(folderInfo)) {
                logWarning(String.format("%s: folder not locally existing (yet) %s", group, folderInfo));
            }
        }
        if (group.getOrganizationOID() != null) {
            boolean found = getStores().getSessionCache().findByOID(group.getOrganizationOID()) != null;
            if (!found) {
                logWarning(String.format("%s: Organization not locally existing (yet) %s", group, group.getOrganizationOID()));
            }
        }
        for (OrganizationAdminPermission orgAdminPermission : group.getOrgAdminPermissions()) {
            boolean found = getStores().getSessionCache().findByOID(orgAdminPermission.getOrganizationOID()) != null;
            if (!found) {
                logWarning(String.format("%s: Organization the group is admin of not locally existing (yet) %s", group, orgAdminPermission.getOrganizationOID()));
            }
        }
        getStores().getGroupDAO().store(group);
        downloadAvatar(group.getOID());
        logInfo(String.format("%s: Successfully copied", group));
    }

    // ACCOUNTS

    public List<Account> getSourceAccounts(AccountFilterModel filterModel) {
        // Returns null rather than an empty list when the remote call fails, and sets the caller's
        // filter maximum to the number of accounts returned.
        try {
            List<Account> sourceAccounts = getController().getOSClient().getAccountService().getAll(filterModel);
            filterModel.setMaxResults(sourceAccounts.size());
            return sourceAccounts;
        } catch (RemoteCallException e) {
            logWarning("Account getAll failed from " + getController().getOSClient().getServerString() + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Unlike getMigrationStatus for organizations, a null account is rejected instead of yielding
     * UNKNOWN.
     */
    public static MigrationStatus getAccountMigrationStatus(Account account) {
        Reject.ifNull(account, "Account");
        return parseMigrationStatus(account.getJSONObject());
    }

    /**
     * The account and its JSON object must not be null; returns null when no date has been stored.
     */
    public static Date getAccountMigrationDate(Account account) {
        return parseMigrationDate(account.getJSONObject());
    }

    /**
     * Writes the status name and the current time together into the account's JSON object; the
     * account is not stored here, copyAccount stores it afterwards.
     */
    public static void setAccountMigrationStatus(Account account, MigrationStatus status) {
        try {
            JSONObject o = account.getJSONObject();
            o.put(STATUS_KEY, status.name());
            o.put(DATE_KEY, System.currentTimeMillis());
            account.setJSONObject(o);
        } catch (JSONException e) {
            Logger.getLogger(ServiceMigrator.class.getName()).warning(e.toString());
        }
    }

    /**
     * Refreshes an account that has already been copied, without changing its migration status,
     * base path or agreed version. Returns false if the account does not exist locally yet, if the
     * connection check failed, if any charged folder could not be copied, or if a different local
     * account already uses the same username. Unlike copyAccount, folders are copied regardless of
     * the folder-copy configuration flag.
     */
    public boolean updateExistingAccount(Account sourceAccount) {
        boolean connected = checkSourceConnection() == null;

        if (sourceAccount.getNotes() != null && !sourceAccount.getNotes().contains(getCopyNote())) {
            sourceAccount.addNotesWithDate(getCopyNote());
        }
        // Only an existing local account with the same OID can be updated; copyAccount is needed
        // for the first copy.
        Account localAccount = getStores().getAccountCache().findByOID(sourceAccount.getOID());
        if (localAccount == null) {
            if (isInfo()) {
                logInfo(describeContext(null, sourceAccount, null) + ": Account not copied yet on here");
            }
            return false;
        }

        // Keeps the local server assignment, since the source's value refers to the source
        // cluster.
        sourceAccount.setServer(localAccount.getServer());
        // Delete folders webDAV/charged if not anymore included in account
        for (FolderInfo localFolder : localAccount.getFoldersCharged()) {
            // Charged folders the source account no longer owns are removed locally through the
            // node that hosts each one.
            if (!sourceAccount.hasOwnerPermission(localFolder)) {
                FolderService localRemoteFolderService = RemoteServiceRegistry.getFolderService(getController(), localFolder);
                if (localRemoteFolderService != null) {
                    localRemoteFolderService.removeFolder(localFolder, true, true);
                }
            }
        }

        // Do not override/copy account ID of any server!
        for (MemberInfo deviceInfo : sourceAccount.getDevices()) {
            // IDs found in the local cache registry belong to this cluster's servers; such entries
            // are dropped from the devices and the last login.
            if (getStores().getCacheRegistry().findByID(deviceInfo.id) != null) {
                logFine(describeContext(null, sourceAccount, null) + ": Not coping server overriding device " + deviceInfo);
                sourceAccount.removeDevice(deviceInfo);
            }
        }
        if (sourceAccount.getLastLoginFrom() != null && getStores().getCacheRegistry().findByID(sourceAccount.getLastLoginFrom().id) != null) {
            logFine(describeContext(null, sourceAccount, null) + ": Not coping server overriding device " + sourceAccount.getLastLoginFrom());
            sourceAccount.setLastLoginFrom(null);
        }

        boolean success = connected;
        try {
            // First store groups, contains references between orgs and users
            Collection<Organization> existingOrganizations = new LinkedList<>();
            // Collects every organization the account refers to, through its groups, its own
            // membership and its admin permissions. Each OID is added to the filter even when
            // found locally, and the local matches are kept for the comparison below.
            OrganizationFilterModel missingOrganizationsFilterModel = new OrganizationFilterModel();
            for (Group group : sourceAccount.getGroups()) {
                if (group.getOrganizationOID() != null) {
                    Organization organization = getStores().getSessionCache().findByOID(group.getOrganizationOID());
                    if (organization != null) {
                        existingOrganizations.add(organization);
                    }
                    missingOrganizationsFilterModel.addOrgOID(group.getOrganizationOID());
                } else {
                    // A group without an organization is assigned the account's organization OID,
                    // which may itself be null.
                    group.setOrganizationOID(sourceAccount.getOrganizationOID());
                }
            }

            // Groups are stored before the account so that the account's references to them
            // resolve.
            getStores().getGroupDAO().store(sourceAccount.getGroups().toArray(new Group[]{}));
            for (Group group : sourceAccount.getGroups()) {
                downloadAvatar(group.getOID());
            }

            if (sourceAccount.isMemberOfOrganization()) {
                Organization organization = getStores().getSessionCache().findByOID(sourceAccount.getOrganizationOID());
                if (organization != null) {
                    existingOrganizations.add(organization);
                }
                missingOrganizationsFilterModel.addOrgOID(sourceAccount.getOrganizationOID());
            }
            for (Permission permission : sourceAccount.getPermissions()) {
                if (permission instanceof OrganizationAdminPermission) {
                    String organizationOID = ((OrganizationAdminPermission) permission).getOrganizationOID();
                    Organization organization = getStores().getSessionCache().findByOID(organizationOID);
                    if (organization != null) {
                        existingOrganizations.add(organization);
                    }
                    missingOrganizationsFilterModel.addOrgOID(organizationOID);
                }
            }

            // Referenced organizations that exist only on the source are stored as PLACEHOLDER,
            // with their avatars; a later copyOrganization may overwrite them, because PLACEHOLDER
            // is an allowed starting status.
            if (!missingOrganizationsFilterModel.isEmptyOrgOIDs()) {
                List<Organization> missingOrganizations = getController().getOSClient().getAccountService().getAll(missingOrganizationsFilterModel);
                for (Organization test : missingOrganizations) {
                    boolean found = existingOrganizations.contains(test);
                    if (!found) {
                        setMigrationStatus(test, MigrationStatus.PLACEHOLDER);
                        getStores().getSessionCache().store(test);
                        downloadAvatar(test.getOID());
                        if (isInfo()) {
                            logInfo(describeContext(test, sourceAccount, null) + ": Copied (new) placeholder organization");
                        }
                    }
                }
            }

            // Tokens issued for servers that are not registered here are removed from the account
            // before it is stored.
            for (ServerInfo token : sourceAccount.getTokens().keySet()) {
                if (getStores().getCacheRegistry().findByID(token.getId()) == null) {
                    logInfo(describeContext(null, sourceAccount, null) + ": Removed access token for " + token);
                    sourceAccount.removeToken(token);
                }
            }


            Account existingAccount = getStores().getAccountCache().findByUsername(sourceAccount.getUsername());
            if (existingAccount != null && existingAccount.isFederatedAccount()) {

            }
            // A different account already owning this username blocks the update; the thrown
            // exception is caught below and turns the result into false.
            if (existingAccount != null && !existingAccount.getOID().equals(sourceAccount.getOID())) {
                throw new IllegalStateException("Not copied duplicate account with same username: " + sourceAccount + ". Already got: " + existingAccount);
            }
            getStores().getAccountCache().store(sourceAccount);
            downloadAvatar(sourceAccount.getOID());
            success &= copyFoldersOnly(sourceAccount);
            // Links, invitations and tokens are copied only when the source is at least the
            // version each feature needs; otherwise a warning is logged and the copy continues.
            if (isSourceVersionSupported("17.2")) {
                copyFileLinks(sourceAccount);
            } else {
                logWarning(describeContext(null, sourceAccount, null) + ": Coping links unsupported by source system. Requires Version 17.2 or higher");
            }
            if (isSourceVersionSupported("17.3")) {
                copyInvitations(sourceAccount);
            } else {
                logWarning(describeContext(null, sourceAccount, null) + ": Coping invitations unsupported by source system. Requires Version 17.3 or higher");
            }
            if (isSourceVersionSupported("18.0.102")) {
                copyTokens(sourceAccount);
            } else {
                logWarning(describeContext(null, sourceAccount, null) + ": Coping tokens unsupported by source system. Requires Version 18.0.102 or higher");
            }


            boolean existing = localAccount != null;
            if (isInfo()) {
                logInfo(describeContext(null, sourceAccount, null) + ": " + String.format("Copied %s with %s folders. Status: %s", (existing ? "(updated)" : "(new)"), sourceAccount.getFoldersCharged().size(), getAccountMigrationStatus(localAccount)));
            }
        } catch (Throwable e) {
            success = false;
            logWarning(describeContext(null, sourceAccount, null) + ": " + String.format("FAILED to copy: %s", e), e);
        }

        return success;
    }

    /**
     * Copies a single account from the source, creating or overwriting the local one, and sets its
     * migration status from activate. Returns true without copying for a federated proxy when a
     * full local account exists; returns false if the local status is ACTIVE or FINISHED, if the
     * connection check fails, if any folder copy fails, or on any error.
     */
    public boolean copyAccount(Account sourceAccount, boolean activate) {
        boolean connected = checkSourceConnection() == null;

        // Update local federated account instead of full account.
        if (sourceAccount.isFederatedAccount()) {
            // A federated source account is looked up first by OID and then by username; a full
            // local account found either way takes priority over the proxy.
            Account fullAccount = getStores().getAccountCache().findByOID(sourceAccount.getOID());
            if (fullAccount == null) {
                fullAccount = getStores().getAccountCache().findByUsername(sourceAccount.getUsername());
            }
            if (fullAccount != null && !fullAccount.isFederatedAccount()) {
                logInfo(describeContext(null, sourceAccount, null) + ": Not coping federated proxy account. Full account existing on this service already: " + fullAccount);
                return true;
            }
        }

        if (sourceAccount.getNotes() != null && !sourceAccount.getNotes().contains(getCopyNote())) {
            sourceAccount.addNotesWithDate(getCopyNote());
        }
        Account localAccount = getStores().getAccountCache().findByOID(sourceAccount.getOID());

        // A local federated account with the same OID is replaced: its permissions are merged into
        // the incoming account, it is deleted, and the copy continues as for a new account.
        if (localAccount != null && localAccount.isFederatedAccount()) {
            logInfo(describeContext(null, localAccount, null) + ": Overwriting existing federated account. Found by same OID.");
            copyPermissions(sourceAccount, localAccount);
            getStores().getAccountCache().delete(localAccount);
            localAccount = null;
        }

        // For a new account: ACTIVE when activate is true, otherwise STARTED.
        MigrationStatus migrationStatus = activate ? MigrationStatus.ACTIVE : MigrationStatus.STARTED;
        if (localAccount == null) {
            ServerInfo server = null;
            // If possible, copy account to the some server as other accounts from the same org
            if (sourceAccount.isMemberOfOrganization()) {
                // New accounts are placed on a server already used by other accounts of the same
                // organization; the loop keeps the last non-federated account with a server that
                // it finds.
                Collection<Account> orgAccounts = getStores().getAccountCache().findByOrganizationOID(sourceAccount.getOrganizationOID());
                // Skip same account
                orgAccounts.remove(sourceAccount);
                for (Account existingAccount : orgAccounts) {
                    // Skip federated accounts and accounts without a server
                    if (!existingAccount.isFederatedAccount() && existingAccount.getServer() != null) {
                        server = existingAccount.getServer();
                    }
                }
            }
            // Federated accounts are never given a server; for others the cluster picks a node
            // when no organization member provided one.
            if (!sourceAccount.isFederatedAccount()) {
                if (server == null) {
                    // Let the cluster choose the node for new accounts.
                    server = RemoteServiceRegistry.getService(getController(), ClusterService.class).getNodeForNewAccounts(null);
                }
                sourceAccount.setServer(server);
            }

            // A new account starts without a base path and with agreed version 0, since the
            // source's values do not apply here.
            sourceAccount.setBasePath(null);
            sourceAccount.setAgreedToSVersion(0);
        } else {
            // Existing local accounts follow the same status rules as organizations, except that
            // UNKNOWN is also replaced by the status chosen from activate.
            migrationStatus = getAccountMigrationStatus(localAccount);
            // Check only if you are allowed to copy. Otherwise fail early.
            if (migrationStatus == MigrationStatus.ACTIVE || migrationStatus == MigrationStatus.FINISHED) {
                logWarning(localAccount.getUsername() + ": Not executing copy. Not allowed in current status: " + migrationStatus);
                return false;
            } else if (migrationStatus == MigrationStatus.PLACEHOLDER || migrationStatus == MigrationStatus.STARTED || migrationStatus == MigrationStatus.UNKNOWN) {
                migrationStatus = activate ? MigrationStatus.ACTIVE : MigrationStatus.STARTED;
            }

            // Server, base path and agreed version are taken over from the local account so that
            // the copy does not move or reset it.
            sourceAccount.setServer(localAccount.getServer());
            sourceAccount.setBasePath(localAccount.getBasePath());
            sourceAccount.setAgreedToSVersion(localAccount.getAgreedToSVersion());
            // Delete folders webDAV/charged if not anymore included in account
            for (FolderInfo localFolder : localAccount.getFoldersCharged()) {
                if (!sourceAccount.hasOwnerPermission(localFolder)) {
                    FolderService localRemoteFolderService = RemoteServiceRegistry.getFolderService(getController(), localFolder);
                    if (localRemoteFolderService != null) {
                        localRemoteFolderService.removeFolder(localFolder, true, true);
                    }
                }
            }
        }
        // The status is set on the source object, which is the one stored below.
        setAccountMigrationStatus(sourceAccount, migrationStatus);

        // Do not override/copy account ID of any server!
        for (MemberInfo deviceInfo : sourceAccount.getDevices()) {
            // Server IDs from the local cache registry must not be stored as the account's devices
            // or last login.
            if (getStores().getCacheRegistry().findByID(deviceInfo.id) != null) {
                if (isFine()) {
                    logFine(describeContext(null, sourceAccount, null) + ": Not coping server overriding device " + deviceInfo);
                }
                sourceAccount.removeDevice(deviceInfo);
            }
        }
        if (sourceAccount.getLastLoginFrom() != null && getStores().getCacheRegistry().findByID(sourceAccount.getLastLoginFrom().id) != null) {
            if (isFine()) {
                logFine(describeContext(null, sourceAccount, null) + ": Not coping server overriding device " + sourceAccount.getLastLoginFrom());
            }
            sourceAccount.setLastLoginFrom(null);
        }

        boolean success = connected;
        try {
            // First store groups, contains references between orgs and users
            Collection<Organization> existingOrganizations = new LinkedList<>();
            // Collects referenced organizations from groups, membership and admin permissions;
            // those missing locally are stored as PLACEHOLDER so references resolve.
            OrganizationFilterModel orgFilter = new OrganizationFilterModel();
            for (Group group : sourceAccount.getGroups()) {
                if (group.getOrganizationOID() != null) {
                    Organization organization = getStores().getSessionCache().findByOID(group.getOrganizationOID());
                    if (organization != null) {
                        existingOrganizations.add(organization);
                    }
                    orgFilter.addOrgOID(group.getOrganizationOID());
                } else {
                    group.setOrganizationOID(sourceAccount.getOrganizationOID());
                }
            }
            // Groups are stored before the account that refers to them.
            getStores().getGroupDAO().store(sourceAccount.getGroups().toArray(new Group[]{}));
            for (Group group : sourceAccount.getGroups()) {
                downloadAvatar(group.getOID());
            }

            if (sourceAccount.isMemberOfOrganization()) {
                Organization organization = getStores().getSessionCache().findByOID(sourceAccount.getOrganizationOID());
                if (organization != null) {
                    existingOrganizations.add(organization);
                }
                orgFilter.addOrgOID(sourceAccount.getOrganizationOID());
            }
            for (Permission permission : sourceAccount.getPermissions()) {
                if (permission instanceof OrganizationAdminPermission) {
                    String organizationOID = ((OrganizationAdminPermission) permission).getOrganizationOID();
                    Organization organization = getStores().getSessionCache().findByOID(organizationOID);
                    if (organization != null) {
                        existingOrganizations.add(organization);
                    }
                    orgFilter.addOrgOID(organizationOID);
                }
            }

            if (!orgFilter.isEmptyOrgOIDs()) {
                List<Organization> organizations = getController().getOSClient().getAccountService().getAll(orgFilter);
                for (Organization test : organizations) {
                    boolean found = existingOrganizations.contains(test);
                    if (!found) {
                        setMigrationStatus(test, MigrationStatus.PLACEHOLDER);
                        getStores().getSessionCache().store(test);
                        downloadAvatar(test.getOID());
                        if (isInfo()) {
                            logInfo(describeContext(test, sourceAccount, null) + ": Copied (new) placeholder organization");
                        }
                    }
                }
            }

            // A local account with the same username but a different OID is replaced rather than
            // rejected: its tokens are carried over, its permissions too if it is federated, and
            // then it is deleted.
            Account accountForSameUsername = getStores().getAccountCache().findByUsername(sourceAccount.getUsername());
            if (accountForSameUsername != null && !accountForSameUsername.getOID().equals(sourceAccount.getOID())) {
                // accountForSameUsername to be deleted
                logWarning(describeContext(null, accountForSameUsername, null) + ": " + "Overwriting existing account. Found by same username. Taking over tokens:" + accountForSameUsername.getTokens());

                // Retrieve all tokens and copy them into the real source account. Then delete the current account with the same username.
                for (ServerInfo serverID : accountForSameUsername.getTokens().keySet()) {
                    // Tokens for a server are only taken over where the incoming account has none
                    // for that server.
                    if (sourceAccount.getToken(serverID) == null) {
                        sourceAccount.setToken(serverID, accountForSameUsername.getToken(serverID));
                    }
                }

                if (accountForSameUsername.isFederatedAccount()) {
                    copyPermissions(sourceAccount, accountForSameUsername);
                }
                getStores().getAccountCache().delete(accountForSameUsername);
            }

            // Tokens issued for servers that are not registered locally are dropped before the
            // account is stored.
            for (ServerInfo token : sourceAccount.getTokens().keySet()) {
                if (getStores().getCacheRegistry().findByID(token.getId()) == null) {
                    logInfo(describeContext(null, sourceAccount, null) + ": Removed access token for " + token);
                    sourceAccount.removeToken(token);
                }
            }

            // The account is stored before its folders are copied, since copyFolders uses the
            // account's server.
            getStores().getAccountCache().store(sourceAccount);
            downloadAvatar(sourceAccount.getOID());
            // Folders, file links and invitations are copied only when folder copying is enabled;
            // tokens below depend only on the source version.
            if (ConfigurationServerEntry.SERVICE_MIGRATION_COPY_FOLDERS_ENABLED.getValueBoolean(getController())) {
                // Folder failures make the result false but do not stop the remaining steps.
                success &= copyFolders(sourceAccount, activate);
                if (isSourceVersionSupported("17.2")) {
                    copyFileLinks(sourceAccount);
                } else {
                    logWarning(describeContext(null, sourceAccount, null) + ": Coping links unsupported by source system. Requires Version 17.2 or higher");
                }
                if (isSourceVersionSupported("17.3")) {
                    copyInvitations(sourceAccount);
                } else {
                    logWarning(describeContext(null, sourceAccount, null) + ": Coping invitations unsupported by source system. Requires Version 17.3 or higher");
                }
            }
            if (isSourceVersionSupported("18.0.102")) {
                copyTokens(sourceAccount);
            } else {
                logWarning(describeContext(null, sourceAccount, null) + ": Coping tokens unsupported by source system. Requires Version 18.0.102 or higher");
            }
            boolean existing = localAccount != null;
            if (isInfo()) {
                // The log reports "(updated)" only when a non-federated local account with the
                // same OID existed.
                logInfo(describeContext(null, sourceAccount, null) + ": " + String.format("Copied %s with %s folders. Status: %s", (existing ? "(updated)" : "(new)"), sourceAccount.getFoldersCharged().size(), migrationStatus));
            }
        } catch (Throwable e) {
            success = false;
            logWarning(describeContext(null, sourceAccount, null) + ": " + String.format("FAILED to copy: %s", e), e);
        }

        return success;
    }

    /**
     * Grants the target every permission of the source that it lacks; existing permissions are
     * never removed. The first parameter is the account that receives the permissions.
     */
    private void copyPermissions(Account accountTarget, Account accountSource) {
        for (Permission permission : accountSource.getPermissions()) {
            if (!accountTarget.hasPermission(permission)) {
                accountTarget.grant(permission);
            }
        }
    }

    /**
     * Sends the service migration mail for an organization. Nothing is sent unless the
     * organization admin restriction is enabled, and then only to members who both administer this
     * organization and hold the organization create permission.
     */
    public void sendMigrationEmails(Organization organization) {
        AccountFilterModel accountFilterModel = new AccountFilterModel();
        accountFilterModel.setMemberOfOrganizationOID(organization.getOID());
        List<Account> existingAccounts = getStores().getAccountCache().findByFilter(accountFilterModel);
        boolean restrictedToOrgAdmin = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT.getValueBoolean(getController());

        for (Account account : existingAccounts) {

            // Mails only go to organization admins with create permission, and only if restricted
            boolean connectPermission = restrictedToOrgAdmin && account.hasPermission(new OrganizationAdminPermission(organization)) && account.hasPermission(OrganizationCreatePermission.INSTANCE);
            // With the restriction disabled, connectPermission is false for every account and the
            // loop sends nothing.
            if (!connectPermission) {
                continue;
            }
                // The template context gets the account values, the XSS-escaped display name and a
                // translator loaded from the web interface class loader.
                VelocityContext vc = new VelocityContext();
                new AccountContextBuilder(getController()).addAccountValues(vc, account);
                vc.put(
                    "name",
                    VelocityTools.escapeXSite(
                        account.getDisplayName()));

                // *** Mail template
                Translator translator = Translator.findOrCreate(
                    null,
                    ServerServices.getInstance(getController()).getServerFolder().createWebInterfaceClassLoader(),
                    account);
                vc.put("t", translator);
            // Falls back to the configured registration language when the account has none.
            if (account.getLanguage() != null) {
                vc.put("language", account.getLanguage());
            } else {
                vc.put("language", ConfigurationServerEntry.REGISTER_ACCOUNT_LANGUAGE.getValue(getController()));
            }
            MailSender mailSender = MailSender.getInstance(getController());
            String mailFrom = mailSender.getAccountEmail(account);
            // The body is rendered from the service migration template; the address from
            // getAccountEmail is passed to createMessage and used in the log lines.
            String body = EmailTemplate.SERVICE_MIGRATION.render(getController(), vc,
                account);
            MimeMessage msg = mailSender.createMessage(mailFrom,
                translator.get("mail.subject.service_migration"), body);

            try {
                // The sender is set to the default from address; a failure here is logged, but
                // sending is still attempted.
                msg.setFrom(mailSender.getDefaultFromAddress());
                msg.saveChanges();
            } catch (Exception e) {
                logWarning("Failed to send email to " + mailFrom + ". " + e, e);
            }

            // Success or failure is logged per account; one failed mail does not stop the others.
            if (!mailSender.sendMessage(msg)) {
                logWarning(describeContext(organization, account, null) + ": Failed to send email service migration welcome mail to " + mailFrom);
            } else {
                if (isInfo()) {
                    logInfo(describeContext(organization, account, null) + ": Service migration email sent to " + mailFrom);
                }
            }
        }
    }

    /**
     * Copies the folders charged to an account onto the account's server and tunes them for
     * migration. autoSync, passed the activate flag by copyAccount, decides whether archive
     * versions are taken from the source or set to 0. A failure on one folder marks the result
     * false but the remaining folders are still processed.
     */
    private boolean copyFolders(Account sourceAccount, boolean autoSync) {
        boolean success = true;
        for (FolderInfo sourceFolderInfo : sourceAccount.getFoldersCharged()) {
            try {
                // Forces reconnects to the source nodes before each folder; the returned message
                // is ignored.
                checkSourceConnection();
                // Adjust "/" in folder names.
                if (sourceFolderInfo.getName().contains("/")) {
                    // Folder names must not contain "/": "Projects/2020" becomes "Projects-2020",
                    // and the renamed folder info is used for the rest of this iteration.
                    String newFolderName = sourceFolderInfo.getName().replaceAll("/", "-");
                    if (isInfo()) {
                        logInfo(describeContext(null, sourceAccount, sourceFolderInfo) + ": Adjusted to new name: " + newFolderName);
                    }
                    sourceFolderInfo = FolderInfoFactory.rename(sourceFolderInfo, newFolderName);
                }

                // The target is the node stored as the account's server; copyAccount assigns it
                // before calling this method.
                MemberInfo targetServer = sourceAccount.getServer().getNode();

                // Check if folder exists on server
                Member serverMember = targetServer.getNode(getController(), true);
                // Checks existence on the target node and on the source through their respective
                // folder services.
                FolderService localFolderService = RemoteServiceRegistry.getServiceOnMember(getController(), serverMember, FolderService.class);
                boolean existingOnSource = getController().getOSClient().getFolderService(sourceFolderInfo).isHostedOnThisService(sourceFolderInfo);
                boolean existingOnTarget = localFolderService.isHostedOnThisService(sourceFolderInfo);
                // A folder present on the source only is created on the target with automatic
                // synchronization and archiving switched off; one present on the target only is
                // removed there.
                if (!existingOnTarget && existingOnSource) {
                    localFolderService.createFolder(sourceFolderInfo);
                    localFolderService.setSyncProfile(sourceFolderInfo, SyncProfile.AUTOMATIC_SYNCHRONIZATION);
                    localFolderService.setArchiveMode(sourceFolderInfo, 0);
                    existingOnTarget = true;
                } else if (existingOnTarget && !existingOnSource) {
                    localFolderService.removeFolder(sourceFolderInfo, true, true);
                    existingOnTarget = false;
                }

                // Settings are only copied when the folder exists on both sides after the step
                // above.
                if (existingOnTarget && existingOnSource) {
                    // The service of the node that actually hosts the folder is preferred over the
                    // target node's service when one is known.
                    FolderService folderService = RemoteServiceRegistry.getFolderService(getController(), sourceFolderInfo);
                    if (folderService != null) {
                        localFolderService = folderService;
                    }
                    FolderService remoteFolderService = getController().getOSClient().getFolderService(sourceFolderInfo);
                    // A failure to copy the upload form is logged and does not mark the folder as
                    // failed.
                    try {
                        localFolderService.storeUploadForm(sourceFolderInfo, remoteFolderService.getUploadForm(sourceFolderInfo));
                    } catch (Exception e1) {
                        logWarning(describeContext(null, sourceAccount, sourceFolderInfo) + ": Failed to copy upload form", e1);
                    }

                    // Archive versions stay 0 unless autoSync is set; then the source's versions
                    // per file are used, or the configured default when the source refuses the
                    // request with a SecurityException.
                    int archiveVersions = 0;
                    if (autoSync) {
                        try {
                            archiveVersions = remoteFolderService.getVersionsPerFile(sourceFolderInfo);
                        } catch (de.prinonor.powerfolder.security.SecurityException e) {
                            // Possibly an encrypted folder. Using the default.
                            archiveVersions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
                            if (isInfo()) {
                                logInfo(describeContext(null, sourceAccount, sourceFolderInfo) + ": Unable to retrieve number of versions from remote system. Possibly encrypted folder - Using default (" + archiveVersions + ").");
                            }
                        }
                    }
                    localFolderService.setArchiveMode(sourceFolderInfo, autoSync ? archiveVersions : 0);

                    // Check read permission of the logged in account on the source system
                    AccountInfo ownerAccount = getController().getOSClient().getAccountInfo();
                    // The permission check only logs; a missing read permission does not stop or
                    // fail the folder copy.
                    boolean check = getController().getOSClient().getSecurityService(sourceFolderInfo).hasPermission(ownerAccount, FolderPermission.read(sourceFolderInfo));
                    if (!check) {
                        logFine(describeContext(null, sourceAccount, sourceFolderInfo) + ": No read permission on source system with " + ownerAccount + ". Maybe encrypted on source?");
                    }
                }
            } catch (Throwable e) {
                success = false;
                logWarning(describeContext(null, sourceAccount, sourceFolderInfo) + ": " + String.format("FAILED to copy: %s", e), e);
            }
        }
        return success;
    }

    /**
     * Copies an account's charged folders like copyFolders but leaves sync profile and archive
     * mode unchanged. Unlike copyFolders, the first failing folder ends the method with false, and
     * later folders are not processed; an empty folder list returns true.
     */
    private boolean copyFoldersOnly(Account sourceAccount) {
        for (FolderInfo sourceFolderInfo : sourceAccount.getFoldersCharged()) {
            try {
                // This only checks if the other cluster nodes of the source service are connected.
                checkSourceConnection();
                // Adjust "/" in folder names.
                if (sourceFolderInfo.getName().contains("/")) {
                    // "/" is replaced by "-" in folder names, as in copyFolders.
                    String newFolderName = sourceFolderInfo.getName().replaceAll("/", "-");
                    if (isInfo()) {
                        logInfo(describeContext(null, sourceAccount, sourceFolderInfo) + ": Adjusted to new name: " + newFolderName);
                    }
                    sourceFolderInfo = FolderInfoFactory.rename(sourceFolderInfo, newFolderName);
                }

                MemberInfo targetServer = sourceAccount.getServer().getNode();

                // Check if folder exists on server
                Member serverMember = targetServer.getNode(getController(), true);
                FolderService localFolderService = RemoteServiceRegistry.getServiceOnMember(getController(), serverMember, FolderService.class);
                FolderService remoteFolderService = getController().getOSClient().getFolderService(sourceFolderInfo);
                // The same remote service is used for the existence check and the upload form.
                boolean existingOnSource = remoteFolderService.isHostedOnThisService(sourceFolderInfo);
                boolean existingOnTarget = localFolderService.isHostedOnThisService(sourceFolderInfo);
                // A folder only on the source is created on the target, and one only on the target
                // is removed there.
                if (!existingOnTarget && existingOnSource) {
                    localFolderService.createFolder(sourceFolderInfo);
                    existingOnTarget = true;
                } else if (existingOnTarget && !existingOnSource) {
                    localFolderService.removeFolder(sourceFolderInfo, true, true);
                    existingOnTarget = false;
                }

                if (existingOnTarget && existingOnSource) {
                    // The service of the node that actually hosts the folder is preferred when the
                    // registry knows it.
                    if (RemoteServiceRegistry.getFolderService(getController(), sourceFolderInfo) != null) {
                        localFolderService = RemoteServiceRegistry.getFolderService(getController(), sourceFolderInfo);
                    }
                    // Here a failure to copy the upload form aborts the whole method with false.
                    localFolderService.storeUploadForm(sourceFolderInfo, remoteFolderService.getUploadForm(sourceFolderInfo));
                    // Check read permission of the logged in account on the source system
                    AccountInfo ownerAccount = getController().getOSClient().getAccountInfo();
                    boolean check = getController().getOSClient().getSecurityService(sourceFolderInfo).hasPermission(ownerAccount, FolderPermission.read(sourceFolderInfo));
                    if (!check) {
                        logFine(describeContext(null, sourceAccount, sourceFolderInfo) + ": No read permission on source system with " + ownerAccount + ". Maybe encrypted on source?");
                    }

                }
            } catch (Throwable e) {
                logWarning(describeContext(null, sourceAccount, sourceFolderInfo) + ": " + String.format("FAILED to copy: %s", e), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the file links of all folders charged to the account from the source; an account
     * without charged folders makes no remote call.
     */
    private void copyFileLinks(Account sourceAccount) {
        FileLinkFilterModel fm = new FileLinkFilterModel();
        fm.setFolders(sourceAccount.getFoldersCharged());
        if (!fm.getFolders().isEmpty()) {
            List fileLinks = getController().getOSClient().getFolderService().getAll(fm);
            getStores().getServerPolicy().storeFileLinks(fileLinks);
        }
    }

    /**
     * Copies the invitations addressed to the account from the source. Invitations from a server
     * unknown to the local registry are skipped as federated; those with no server are kept.
     */
    private void copyInvitations(Account sourceAccount) {
        // Copy invitations
        Collection<Invitation> sourceInvitations = getController().getOSClient().getAccountService().getInvitationsFor(
            sourceAccount.createInfo());
        for (Invitation sourceInvitation : sourceInvitations) {
            if (sourceInvitation.getServer() != null && getStores().getCacheRegistry().findByID(sourceInvitation.getServer().getId()) == null) {
                logWarning(describeContext(null, sourceAccount, null) + ": Ignoring federated: " + sourceInvitation);
                continue;
            }
            // The sender device and the folder are stored before the invitation, so that its
            // references exist locally.
            if (sourceInvitation.getSenderDevice() != null) {
                getStores().getMemberInfoDAO().store(sourceInvitation.getSenderDevice());
            }
            getStores().getFolderInfoDAO().store(sourceInvitation.folder);
            getStores().getServerSettingsDAO().store(sourceInvitation);
        }
    }

    /**
     * Copies the account's bearer tokens from the source, skipping invalid tokens and those bound
     * to a service.
     */
    private void copyTokens(Account sourceAccount) {
        // Copy bearer tokens
        Collection<Token> tokens = getController().getOSClient().getAccountService().getTokensFor(sourceAccount.createInfo());
        for (Token tokenInfo : tokens) {
            if (!tokenInfo.isValid()) {
                // Ignore
                continue;
            }
            if (tokenInfo.getServiceInfo() != null) {
                // Ignore
                continue;
            }
            // The token's node is stored before the token itself.
            if (tokenInfo.getNodeInfo() != null) {
                getStores().getMemberInfoDAO().store(tokenInfo.getNodeInfo());
            }
            getStores().getServerLicenseStore().store(tokenInfo);
        }
    }

    /**
     * The note includes the source server string, so the "contains" checks before adding it only
     * prevent duplicates from the same source.
     */
    private String getCopyNote() {
        return "Copied from " + getController().getOSClient().getServerString();
    }

    /**
     * A null JSON object, a missing key or a JSON type error all yield UNKNOWN; a stored name must
     * match a constant exactly, as valueOf compares case-sensitively.
     */
    private static MigrationStatus parseMigrationStatus(JSONObject o) {
        if (o != null && o.has(STATUS_KEY)) {
            try {
                return MigrationStatus.valueOf(o.getString(STATUS_KEY));
            } catch (JSONException e) {
                Logger.getLogger(ServiceMigrator.class.getName()).warning(e.toString());
                return MigrationStatus.UNKNOWN;
            }
        }
        return MigrationStatus.UNKNOWN;
    }

    /**
     * Returns null when no date is stored or the value cannot be read as a long; the JSON object
     * itself must not be null.
     */
    private static Date parseMigrationDate(JSONObject o) {
        if (!o.has(DATE_KEY)) {
            return  null;
        }
        try {
            return new Date(o.getLong(DATE_KEY));
        } catch (JSONException e) {
            Logger.getLogger(ServiceMigrator.class.getName()).warning(e.toString());
            return null;
        }
    }

    /**
     * Looks up the controller's ServerServices on each call instead of keeping a reference in a
     * field.
     */
    private ServerServices getStores() {
        return ServerServices.getInstance(getController());
    }

    /**
     * Builds a log prefix such as "Sales/user1/folder" from organization, account and folder,
     * leaving out the unknown parts. Missing values are looked up: the account from the folder's
     * owner, the organization from the account and then from the folder's stored settings.
     */
    private String describeContext(Organization organization, Account account, FolderInfo folder) {
        String accountName = null;
        // When an account was passed, its username is used directly and no owner lookup happens.
        if (account == null) {
            if (folder != null) {
                account = getStores().getAccountCache().findOwnerOfFolder(folder);
                if (account != null) {
                    accountName = account.getUsername();
                }
            }
        } else {
            accountName = account.getUsername();
        }

        // The account's organization is used before the folder settings.
        if (organization == null) {
            if (account != null && account.isMemberOfOrganization()) {
                organization = getStores().getSessionCache().findByOID(account.getOrganizationOID());
            }
        }
        if (organization == null) {
            if (folder != null) {
                FolderSettings folderSettings = getStores().getFolderSettingsDAO().findById(folder.getId());
                if (folderSettings != null) {
                    if (folderSettings.getOrganizationOID() != null) {
                        organization = getStores().getSessionCache().findByOID(folderSettings.getOrganizationOID());
                    }
                }
            }
        }

        // Each present part is followed by "/", and a trailing separator is cut: organization
        // "Sales" and user "user1" without a folder give "Sales/user1/", returned as
        // "Sales/user1". With nothing known the result is empty.
        String context = "";
        if (organization != null) {
            context += organization.getName();
            context += "/";
        }
        if (accountName != null) {
            context += accountName;
            context += "/";
        }
        if (folder != null) {
            context += folder;
        }
        if (context.endsWith("/")) {
            context = context.substring(0, context.length() - 1);
        }
        return context;
    }

    /**
     * Migration states stored by name in the JSON objects of organizations and accounts. UNKNOWN
     * is used when nothing is stored, PLACEHOLDER marks organizations created only as reference
     * targets, and ACTIVE or FINISHED make copyOrganization and copyAccount refuse another copy.
     */
    public enum MigrationStatus {
        UNKNOWN,
        PLACEHOLDER,
        STARTED,
        ACTIVE,
        FINISHED
    }
}
