/*
 * Serves the server's group-management actions over HTTP: listing groups with member, admin and
 * folder counts, copying groups from a migration source, creating and updating groups, granting
 * and revoking folder permissions, changing members and organization links, and reading a group's
 * details. Most actions first resolve the target group through findGroup from the "id" or "name"
 * parameter, and name lookup only covers groups the caller administers. Each public action has a
 * matching ...Allowed predicate that decides access from the logged-in account's server admin,
 * organization admin and group admin permissions, partly depending on the GROUP_ADMIN_ENABLED
 * setting. Membership and group admin rights are stored on accounts through AccountDAO, while
 * folder and organization-admin permissions are stored on the group through GroupDAO. Results go
 * back as JSON result sets or translated status messages.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.exception.account.MaxUsersException;
import de.prinonor.powerfolder.server.exception.account.QuotaExceededException;
import de.prinonor.powerfolder.server.cluster.ServiceMigrator;
import de.prinonor.powerfolder.server.core.AvatarFiles;
import de.prinonor.powerfolder.server.core.PageList;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.json.FolderInfoJSONConverter;
import de.prinonor.powerfolder.util.json.JSONConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal API to access the groups of the server.
 */
public class GroupsAPIServlet extends AbstractAPIServlet {

    private static final long serialVersionUID = 100L;

    /**
     * Request parameter holding a group OID; findGroup reads it and the not-found messages echo
     * it.
     */
    private static final String GROUP_ID = "id";

    /**
     * Translation keys passed to t(request, key) to build the localized text of error responses.
     */
    private static final String API_ACCOUNT_NOT_FOUND = "api.account_not_found";

    private static final String API_FOLDER_NOT_FOUND = "api.folder_not_found";

    private static final String API_PERMISSION_DENIED = "api.permission_denied";

    private static final String API_PERMISSION_NOT_FOUND = "api.permission_not_found";

    private static final String API_PERMISSION_NOT_ALLOWED = "api.permission_not_allowed";

    /**
     * Used only by copyAll: it checks the source connection, supplies the source groups and copies
     * each listed group when store=true.
     */
    private final ServiceMigrator migrator;

    /**
     * Java runs this initializer after super(controller) has returned, so the DAO provider is read
     * from an already built base servlet. getGroup and store use this field, while other methods
     * fetch the group DAO from the provider on each call.
     */
    private final GroupDAO gdao = getDAOProvider().getGroupDAO();

    /**
     * The migrator is required; a null one is rejected before it can reach copyAll.
     */
    public GroupsAPIServlet(Controller controller, ServiceMigrator migrator) {
        super(controller);
        Reject.ifNull(migrator, "ServiceMigrator");
        this.migrator = migrator;
    }

    /**
     * GET and POST both go through the same callActionMethod path, so every action here can be
     * reached with either verb.
     */
    @Override
    public void doGet(
        HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException
    {
        callActionMethod(req, res);
    }

    /**
     * Same handling as doGet, so a POST needs no separate routing.
     */
    @Override
    protected void doPost(
        HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        callActionMethod(req, res);
    }

    /**
     * Combines the "id" and "name" parameters through getGroup. It returns null when neither
     * resolves, and callers either check for that or rely on their ...Allowed predicate having
     * rejected it.
     */
    private Group findGroup(HttpServletRequest request, Account account) {
        return getGroup(
            request.getParameter(GROUP_ID),
            request.getParameter("name"),
            account);
    }

    /**
     * With GROUP_ADMIN_ENABLED any logged-in account may list groups, and getAll then limits
     * ordinary users to their own groups. Without it, organization admin permission is required.
     */
    public boolean getAllAllowed(HttpServletRequest request, HttpServletResponse response) {
        boolean groupAdminEnabled = ConfigurationServerEntry.GROUP_ADMIN_ENABLED.getValueBoolean(getController());
        if (groupAdminEnabled) {
            return isLoggedIn();
        }
        return hasOrganizationAdminPermission();
    }

    public void getAll(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // The effective account starts as the caller. A server or organization admin may pass
        // accountOID to see the list as that account would, for example accountOID=X with an
        // existing X lists X's groups and flags. An unknown OID quietly keeps the caller.
        Account rootAccount = getAccount();
        boolean isServerAdmin = rootAccount.hasPermission(AdminPermission.INSTANCE);
        boolean isOrgAdmin = rootAccount.isAdminOfAnyOrganization();
        Account account = rootAccount;
        if (StringUtils.isNotBlank(request.getParameter("accountOID"))
            && (isServerAdmin || isOrgAdmin)) {
            Account acc = getDAOProvider().getAccountDAO().findByOID(request.getParameter("accountOID"));
            if (acc != null) {
                account = acc;
            }
        }
        // The filter is narrowed below only for accounts without server admin permission; a server
        // admin's filter restricts nothing except an optional name query.
        GroupFilterModel model = GroupFilterModel.all(-1);
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            // Limits the result to groups of the account's own organization, if it belongs to one.
            if (account.isMemberOfOrganization()) {
                model.setMemberOfOrganizationOID(account.getOrganizationOID());
            }
            for (Permission permission : account.getPermissions()) {
                // Collects every organization the account administers so their groups are included
                // as well.
                if (permission instanceof OrganizationAdminPermission) {
                    OrganizationAdminPermission permission2 = (OrganizationAdminPermission) permission;
                    model.addAdminOfOrganizationOIDs(permission2.getOrganizationOID());
                }
                // Once the loop has seen a permission and no organization OID has been collected
                // yet, an empty string is added so the admin-of list is no longer null.
                if (model.getAdminOfOrganizationOIDs() == null) {
                    model.addAdminOfOrganizationOIDs("");
                }
            }
        }
        // A non-blank query narrows the DAO search by group name. It also disables the reordering
        // of the account's own groups further down.
        String query = request.getParameter("query");
        if (StringUtils.isNotBlank(query)) {
            model.setQueryname(query);
        }
        List<Group> groups;
        boolean groupAdminEnabled = ConfigurationServerEntry.GROUP_ADMIN_ENABLED.getValueBoolean(getController());

        // An ordinary member, with group admin enabled and neither organization nor server admin
        // rights, sees exactly the groups on their account. The filter model and the query are not
        // applied in this branch.
        if (groupAdminEnabled && !account.isAdminOfAnyOrganization() && !account.hasPermission(AdminPermission.INSTANCE)) {
            groups = new ArrayList<>(account.getGroups());
        } else {
            // Copied into a mutable list so that own groups can be inserted and excludeGroup
            // removed.
            groups = new ArrayList<>(getDAOProvider().getGroupDAO().getGroups(model));
            if (StringUtils.isBlank(query)) {
                // Put the account's own groups at the top of the list
                for (Group g : account.getGroups()) {
                    if (!groups.contains(g)) {
                        groups.add(0, g);
                    }
                }
            }
        }

        // Remove relevant group.
        String excludeGroup = request.getParameter("excludeGroup");
        // The group is looked up by OID and removed from the list if present. An unknown OID finds
        // no group and removes nothing.
        if (StringUtils.isNotBlank(excludeGroup)) {
            groups.remove(getDAOProvider().getGroupDAO().find(excludeGroup));
        }

        // Paging is applied after filtering and exclusion, so the page and size parameters count
        // positions in the final list.
        PageList<Group> pageList = new PageList<>(groups);
        pageList.setPaging(request.getParameter("page"), request.getParameter("size"));

        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        try {
            JSONArray array = new JSONArray();
            for (Group group : pageList.getItems()) {
                JSONObject accountInfo = groupToJSON(group);
                // nAccounts counts members, and nAdmins counts accounts holding this group's admin
                // permission.
                accountInfo.put("nAccounts", accountDAO.countInGroup(group));
                accountInfo.put("nAdmins", accountDAO.countByPermission(new GroupAdminPermission(group)));
                // nFolder is the size of the group's whole permission list, so it includes
                // permission types other than folder permissions.
                accountInfo.put("nFolder", group.getPermissions().size());
                // Measured against the effective account, which may be the impersonated one rather
                // than the caller.
                accountInfo.put("isGroupAdmin", account.hasPermission(new GroupAdminPermission(group)));
                // orgName is an empty string when the group has no organization OID or the OID no
                // longer resolves to an organization.
                Organization org = null;
                if (StringUtils.isNotBlank(group.getOrganizationOID())) {
                    org = getDAOProvider().getOrganizationDAO().findByOID(group.getOrganizationOID());
                }
                if (org != null) {
                    accountInfo.put("orgName", org.getName());
                } else {
                    accountInfo.put("orgName", "");
                }
                array.put(accountInfo);
            }
            sendResultSetWithPageable(request, response, array, pageList);
        } catch (JSONException e) {
            // JSON building failures surface to the servlet container as IOException rather than
            // as a status message.
            throw new IOException(e);
        }

    }

    /**
     * Only server admins may copy groups from the migration source.
     */
    public boolean copyAllAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    public void copyAll(HttpServletRequest request,
                        HttpServletResponse response) throws IOException
    {
        // The caller's account is obtained through the admin requirement, so the rest of the
        // method works with an admin account.
        Account rootAccount = requiredAdminPermission();

        // A non-blank result is the error text for an unreachable source. It is returned as
        // PRECONDITION_FAILED before any filter is built or any group is read.
        String err = migrator.checkSourceConnection();
        if (StringUtils.isNotBlank(err)) {
            sendMessageWithStatus(request, response, err, StatusCode.PRECONDITION_FAILED);
            return;
        }

        // Same impersonation and filter building as in getAll, so the source is queried with the
        // same organization limits a listing would use.
        boolean isServerAdmin = rootAccount.hasPermission(AdminPermission.INSTANCE);
        boolean isOrgAdmin = rootAccount.isAdminOfAnyOrganization();
        Account account = rootAccount;
        if (StringUtils.isNotBlank(request.getParameter("accountOID"))
            && (isServerAdmin || isOrgAdmin)) {
            Account acc = getDAOProvider().getAccountDAO().findByOID(request.getParameter("accountOID"));
            if (acc != null) {
                account = acc;
            }
        }
        GroupFilterModel model = GroupFilterModel.all(-1);
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            if (account.isMemberOfOrganization()) {
                model.setMemberOfOrganizationOID(account.getOrganizationOID());
            }
            for (Permission permission : account.getPermissions()) {
                if (permission instanceof OrganizationAdminPermission) {
                    OrganizationAdminPermission permission2 = (OrganizationAdminPermission) permission;
                    model.addAdminOfOrganizationOIDs(permission2.getOrganizationOID());
                }
                if (model.getAdminOfOrganizationOIDs() == null) {
                    model.addAdminOfOrganizationOIDs("");
                }
            }
        }
        String query = request.getParameter("query");
        if (StringUtils.isNotBlank(query)) {
            model.setQueryname(query);
        }
        // A null list means the source query failed; the details are only in the server log.
        List<Group> sourceGroups = migrator.getSourceGroups(model);
        if (sourceGroups == null) {
            sendMessageWithStatus(request, response, "Failed please check sever logs for more information", StatusCode.PRECONDITION_FAILED);
            return;
        }
        // store=true (case-insensitive) turns this listing into a copy. Only groups on the
        // requested page are copied, so copying a whole source takes one request per page.
        boolean copy = "true".equalsIgnoreCase(request.getParameter("store"));
        // Remove relevant group.
        String excludeGroup = request.getParameter("excludeGroup");
        if (StringUtils.isNotBlank(excludeGroup)) {
            // The excluded group is resolved in the local DAO and removed from the source list
            // only if it equals one of the source entries.
            sourceGroups.remove(getDAOProvider().getGroupDAO().find(excludeGroup));
        }
        PageList<Group> pageList = new PageList<>(sourceGroups);
        pageList.setPaging(request.getParameter("page"), request.getParameter("size"));

        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        try {
            JSONArray array = new JSONArray();
            for (Group group : pageList.getItems()) {
                if (copy) {
                    // The copy runs before the JSON is built, so the counts below, which come from
                    // the local AccountDAO, already reflect a group copied in this request.
                    migrator.copyGroup(group);
                }
                JSONObject groupInfo = groupToJSON(group);
                groupInfo.put("nAccounts", accountDAO.countInGroup(group));
                groupInfo.put("nAdmins", accountDAO.countByPermission(new GroupAdminPermission(group)));
                groupInfo.put("nFolder", group.getPermissions().size());
                groupInfo.put("isGroupAdmin", account.hasPermission(new GroupAdminPermission(group)));
                Organization org = null;
                if (StringUtils.isNotBlank(group.getOrganizationOID())) {
                    org = getDAOProvider().getOrganizationDAO().findByOID(group.getOrganizationOID());
                }
                if (org != null) {
                    groupInfo.put("orgName", org.getName());
                } else {
                    groupInfo.put("orgName", "");
                }
                array.put(groupInfo);
            }
            sendResultSetWithPageable(request, response, array, pageList);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * No account means no access. For an existing group the caller needs its group admin
     * permission, server admin permission, or admin permission on the group's organization, and
     * GROUP_ADMIN_ENABLED is not consulted here. When no group resolves, the request is treated as
     * a creation and any logged-in account passes.
     */
    public boolean storeAllowed(HttpServletRequest request, HttpServletResponse response) {
        Account user = getAccount();
        if (Objects.isNull(user)) {
            return false;
        }
        Group group = findGroup(request, user);
        if (Objects.nonNull(group)) {
            String organizationOID = group.getOrganizationOID();
            return user.hasPermission(new GroupAdminPermission(group))
                    || user.hasPermission(AdminPermission.INSTANCE)
                    || user.hasPermission(new OrganizationAdminPermission(organizationOID));
        }
        return true;
    }

    /**
     * Stores a group.
     */
    public void store(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // changed decides whether the group is stored, and created picks CREATED over OK and the
        // tracked event name.
        boolean changed = false;
        boolean created = false;

        Account account = getAccount();
        Group group = findGroup(request, account);
        String oid = request.getParameter(GROUP_ID);
        String name = request.getParameter("name");

        // When no group resolves, a name is required to create one. A supplied but unknown OID
        // becomes the new group's OID; otherwise the constructor taking only a name is used.
        // Without a name the response is BAD_REQUEST.
        if (null == group) {
            if (StringUtils.isNotBlank(name)) {
                if (StringUtils.isBlank(oid)) {
                    group = new Group(name);
                } else {
                    group = new Group(oid, name);
                }
                created = true;
            } else {
                sendMessageWithStatus(request, response, t(request, "api.missing_parameters"),
                    StatusCode.BAD_REQUEST);
                return;
            }
        }

        // A name parameter that differs renames the group. A new group already carries this name,
        // so the name alone never marks it changed.
        if (null != name && !group.getName().equals(name)) {
            group.setName(name);
            changed = true;
        }

        String notes = request.getParameter("notes");
        // An absent notes parameter keeps the current notes, while an empty one clears them if
        // they differed.
        if (null != notes && !notes.equals(group.getNotes())) {
            group.setNotes(notes);
            changed = true;
        }

        // An absent organizationID leaves the link untouched. A blank or unknown OID clears it to
        // null and a known one sets it; for example, organizationID="" on a group linked to an
        // organization sets it to null and marks the group changed.
        String orgID = request.getParameter("organizationID");
        if (orgID != null && !Util.equals(group.getOrganizationOID(), orgID)) {
            // Find and set the new org.
            Organization org = null;
            if (StringUtils.isNotBlank(orgID)) {
                org = getDAOProvider().getOrganizationDAO().findByOID(orgID);
            }
            if (org != null) {
                group.setOrganizationOID(orgID);
            } else {
                group.setOrganizationOID(null);
            }
            changed = true;
        }

        logAPI(
            "GroupAPI#store - called by [ %s @ %s ] Group : %s, Notes : %s, Organization ID : %s",
            account.getDisplayName(), request.getRemoteAddr(), group, notes, orgID);

        // For a new group the name already matches, so whether it is stored depends on notes or
        // organizationID also changing something. Otherwise the unchanged message with the group's
        // OID is returned.
        if (changed) {
            gdao.store(group);
            // A non-admin creator receives admin permission on the new group and is stored, so
            // they can manage it afterwards. Server admins are not given this permission.
            if (created) {
                if (!account.hasPermission(AdminPermission.INSTANCE)) { // allow group creation for server admins without group permissions
                    account.grant(new GroupAdminPermission(group)); // acc can now admin that new group
                    getDAOProvider().getAccountDAO().store(account);
                }
                sendMessageWithStatusAndID(request, response, t(request, "api.data_created"), group.getOID(),
                    StatusCode.CREATED);
            } else {
                sendMessageWithStatusAndID(request, response, t(request, "api.data_updated"), group.getOID(),
                    StatusCode.OK);
            }
        } else {
            sendMessageWithStatusAndID(request, response, t(request, "api.data_unchanged"), group.getOID(),
                StatusCode.OK);
        }
        // The tracked event depends only on whether a group object was created, not on whether
        // anything was stored.
        if (created) {
            AmplitudeTracker.getInstance().track(getAccount(), "group_created");
        }  else {
            AmplitudeTracker.getInstance().track(getAccount(), "group_updated");
        }
    }

    /**
     * Group-level access only; grant additionally checks the caller's rights on the folder itself.
     */
    public boolean grantAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isAtLestGroupAdmin(request);
    }

    public void grant(HttpServletRequest request,
                      HttpServletResponse response) throws IOException
    {
        Account account = getAccount();
        Group group = findGroup(request, account);
        String folderID = request.getParameter("folderID");
        // The folder is resolved by its ID before the folder-level authorization; an unknown ID
        // gives NOT_FOUND.
        FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findById(folderID);

        if (null == folderInfo) {
            sendMessageWithStatus(request, response, t(request, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }
        // Folder-level authorization: server admins pass, and so do callers whose own permission
        // on the folder is owner or admin. Otherwise the caller must administer the organization
        // of the account that findOwnerOfFolder returns for the folder.
        boolean allowed = false;
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            allowed = true;
        } else if (account.getPermissionFor(folderInfo) instanceof FolderOwnerPermission
                || account.getPermissionFor(folderInfo) instanceof FolderAdminPermission) {
           allowed = true;
        } else {
            Account orgAdminAccount = getDAOProvider().getAccountDAO().findOwnerOfFolder(folderInfo);

            if (orgAdminAccount != null) {
                // Scans the caller's permissions for an organization admin permission whose OID
                // matches the owner account's organization, and stops at the first match.
                for (Permission permission : account.getPermissions()) {
                    if (permission instanceof OrganizationAdminPermission) {
                        OrganizationAdminPermission orgPermission = (OrganizationAdminPermission) permission;
                        if (orgPermission.getOrganizationOID().equals(orgAdminAccount.getOrganizationOID())) {
                            allowed = true;
                            break;
                        }
                    }
                }
            }
        }

        if (!allowed) {
            sendMessageWithStatus(request, response, "Permission denied for folder " + folderInfo, StatusCode.FORBIDDEN);
            return;
        }


        // The permission parameter must be the exact constant name of an AccessMode. Unlike in
        // saveFoldersToGroup it is not trimmed or upper-cased, and Enum.valueOf throws for a
        // missing or unknown name.
        FolderPermission permission = FolderPermission.get(folderInfo, AccessMode.valueOf(request.getParameter("permission")));

        if (null == permission) {
            sendMessageWithStatus(request, response, t(request, API_PERMISSION_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }

        // Ownership cannot be handed to a group through this action and is refused with
        // NOT_ACCEPTABLE.
        if (AccessMode.OWNER == permission.getMode()) { // can't grant ownership directly
            sendMessageWithStatus(request, response, t(request, API_PERMISSION_NOT_ALLOWED), StatusCode.NOT_ACCEPTABLE);
            return;
        }

        logAPI(
            "GroupAPI#grant - called by [ %s @ %s ] Group : %s, Folder : %s, Permission : %s",
            account.getDisplayName(), request.getRemoteAddr(), group, folderInfo, permission);

        // Read before the revoke below: a group that already had a permission other than NO_ACCESS
        // on the folder counts as updated (OK). Otherwise the grant counts as created (CREATED).
        boolean updated = (group.getPermissionFor(folderInfo) != null && AccessMode.NO_ACCESS != group
            .getPermissionFor(folderInfo).getMode());

        // Revoking first leaves the group with exactly one permission for this folder instead of
        // several modes side by side.
        group.revokeAllFolderPermissions(folderInfo);
        group.grant(permission);
        getDAOProvider().getGroupDAO().store(group);
        if (updated) {
            sendMessageWithStatus(request, response, t(request, "api.data_updated"),
                StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_created"),
                StatusCode.CREATED);
        }
    }

    public boolean revokeAllAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isAtLestGroupAdmin(request);
    }

    /**
     * Removes every permission the group holds on the folder. Apart from the group-level check in
     * revokeAllAllowed, no folder-level right of the caller is checked.
     */
    public void revokeAll(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        final Account account = getAccount();
        final Group group = findGroup(request, account);
        String folderID = request.getParameter("folderID");
        FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findById(folderID);
        if (folderInfo == null) {
            sendMessageWithStatus(request, response, t(request, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }
        logAPI(
            "GroupAPI#revokeAll - called by [ %s @ %s ] Group : %s, Folder : %s",
            account.getDisplayName(), request.getRemoteAddr(), group, folderInfo);
        // Revoking when the group holds nothing on the folder still stores the group and reports
        // the data as deleted.
        group.revokeAllFolderPermissions(folderInfo);
        getDAOProvider().getGroupDAO().store(group);
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
    }

    public boolean deleteAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isAtLestGroupAdmin(request);
    }

    /**
     * Deletes the resolved group and then its avatar file by OID. The OID is read from the
     * in-memory group after the DAO delete.
     */
    public void delete(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Group group = findGroup(request, getAccount());
        getDAOProvider().getGroupDAO().delete(group);
        AvatarFiles.forController(getController()).deleteAvatar(group.getOID());
        logAPI(
            "GroupAPI#delete - called by [Account: %s @ %s ], Group : %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), group);
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
        AmplitudeTracker.getInstance().track(getAccount(), "group_deleted");
    }

    /**
     * With GROUP_ADMIN_ENABLED, any logged-in account may leave any group that resolves.
     * Membership is not checked here, and otherwise the group admin rules apply.
     */
    public boolean leaveAllowed(HttpServletRequest request, HttpServletResponse response) {
        if (isLoggedIn()
            && ConfigurationServerEntry.GROUP_ADMIN_ENABLED.getValueBoolean(getController())
            && Objects.nonNull(findGroup(request, getAccount())))
        {
            return true;
        }
        return isAtLestGroupAdmin(request);
    }

    public void leave(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Account account = getAccount();
        Group group = findGroup(request, account);
        AccountDAO adao = getDAOProvider().getAccountDAO();

        // The last remaining admin of a group may not leave, which keeps at least one account able
        // to administer it.
        if (isTheOnlyGroupAdmin(group, account, adao)) {
            sendMessageWithStatus(request, response, t(request, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
            return;
        }

        // Membership lives on the account, so removing the group and its admin permission both
        // change the account, which is then stored once.
        account.removeGroup(group);
        if (account.hasPermission(new GroupAdminPermission(group))) {
            account.revoke(new GroupAdminPermission(group));
        }
        adao.store(account);
        logAPI(
            "GroupAPI#LeaveGroupe - called by [Account: %s @ %s ], Group : %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), group);
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
    }

    /**
     * True only when the user holds the group's admin permission and exactly one account in total
     * holds it. For example, with two admins the count is 2 and either one may leave.
     */
    private boolean isTheOnlyGroupAdmin(Group group, Account user, AccountDAO adao) {
        return user.hasPermission(new GroupAdminPermission(group))
                && adao.countByPermission(new GroupAdminPermission(group)) == 1;
    }

    public boolean saveAccountsToGroupAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isAtLestGroupAdmin(request);
    }

    /**
     * Replaces the group's membership with the submitted lists. accountID[] and isGroupAdmin[] are
     * parallel arrays, and accountName[] entries read isGroupAdmin[] after an offset of
     * accountID[]'s length. For example, accountID[]=[a,b], accountName[]=[c] and
     * isGroupAdmin[]=[true,false,true] make a and c admins. Current members left unlisted at the
     * end lose membership and admin rights.
     */
    public void saveAccountsToGroup(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Account account = getAccount();
        Group group = findGroup(request, account);
        if (Objects.isNull(group)) {
            notFound(request, response, "Group not found with id=" + request.getParameter(GROUP_ID));
            return;
        }

        String[] accountIDs = request.getParameterValues("accountID[]");
        String[] accountNames = request.getParameterValues("accountName[]");
        String[] permissions = request.getParameterValues("isGroupAdmin[]");
        logAPI(
            "GroupAPI#saveAccountsToGroup - called by [Account : %s @ %s] Group : %s",
            account.getDisplayName(), request.getRemoteAddr(), group);
        // Starts as all current members. Each account listed by ID is removed from this
        // collection, and whatever remains is dropped from the group at the end.
        Collection<Account> stayedMembers = getDAOProvider().getAccountDAO().findAllByGroup(group);
        GroupAdminPermission groupAdminPermission = new GroupAdminPermission(group);
        // Admin flags of accounts listed by ID are only applied when the caller is a server admin
        // or an admin of this group.
        boolean canManageGroups = account.hasPermission(AdminPermission.INSTANCE) || account.hasPermission(groupAdminPermission);
        if (null != accountIDs) {
            for (int accountCount = 0; accountCount < accountIDs.length; accountCount++) {
                if (StringUtils.isNotBlank(accountIDs[accountCount])) {
                    boolean doSave = false;
                    Account acc = getDAOProvider().getAccountDAO().findByOID(accountIDs[accountCount]);
                    if (null == acc) {
                        logAPI("An account oid was not recognized " + accountIDs[accountCount]);
                        sendMessageWithStatus(request, response, t(request, API_ACCOUNT_NOT_FOUND), StatusCode.NOT_FOUND);
                        // break leaves only the ID loop; the name loop and the removal of unlisted
                        // members below still run.
                        break;
                    }

                    if (acc.isFederatedAccount()) {
                        logAPI("Account %s is federated. Not allowed to be added to group %s.", acc.getOID(), group.getOID());
                        sendMessageWithStatus(request, response, t(request, "groupsapi.federated_account.add.forbidden"), StatusCode.FORBIDDEN);
                        break;
                    }

                    // Only non-members gain the group. doSave tracks whether anything changed, so
                    // unchanged accounts are not stored again.
                    if (!stayedMembers.contains(acc)) {
                        acc.addGroup(group);
                        doSave = true;
                    }
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so any
                    // other value, including an empty one, revokes admin rights.
                    boolean memberIsAdmin = Boolean.parseBoolean(permissions[accountCount]);
                    if (canManageGroups) {
                        if (memberIsAdmin) {
                            if (!acc.hasPermission(groupAdminPermission)) {
                                acc.grant(groupAdminPermission);
                                doSave = true;
                            }
                        } else {
                            if (acc.hasPermission(groupAdminPermission)) {
                                acc.revoke(groupAdminPermission);
                                doSave = true;
                            }
                        }
                    }
                    // Removing the account here keeps it from being dropped by the final sweep.
                    stayedMembers.remove(acc);
                    if (doSave) {
                        getDAOProvider().getAccountDAO().store(acc);
                    }
                }
            }
        }

        if (null != accountNames) {
            // Offset into isGroupAdmin[] for the name entries, zero when no IDs were sent.
            int nAccounts = null != accountIDs ? accountIDs.length : 0;
            for (int accountCount = 0; accountCount < accountNames.length; accountCount++) {
                if (StringUtils.isNotBlank(accountNames[accountCount])) {
                    Account acc = getDAOProvider().getAccountDAO().findByUsername(accountNames[accountCount]);
                    if (null == acc) {
                        logAPI("An account oid was not recognized " + accountNames[accountCount]);
                        sendMessageWithStatus(request, response, t(request, API_ACCOUNT_NOT_FOUND), StatusCode.NOT_FOUND);
                        break;
                    }

                    if (acc.isFederatedAccount()) {
                        logAPI("Account %s is federated. Not allowed to be added to group %s.", acc.getOID(), group.getOID());
                        sendMessageWithStatus(request, response, t(request, "groupsapi.federated_account.add.forbidden"), StatusCode.FORBIDDEN);
                        break;
                    }

                    // For a name entry a true flag grants admin rights and a false flag leaves
                    // existing rights as they are. The account is then added and stored every
                    // time.
                    if (Boolean.parseBoolean(permissions[accountCount + nAccounts])) {
                        acc.grant(groupAdminPermission);
                    }
                    acc.addGroup(group);
                    getDAOProvider().getAccountDAO().store(acc);
                }
            }
        }
        // Every member not kept above loses the group and, if held, its admin permission, and each
        // of them is stored.
        for (Account stayedMember : stayedMembers) {
            stayedMember.removeGroup(group);
            if (stayedMember.hasPermission(new GroupAdminPermission(group))) {
                stayedMember.revoke(new GroupAdminPermission(group));
            }
            getDAOProvider().getAccountDAO().store(stayedMember);
        }
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Only group admins of the resolved group or server admins pass; organization admin permission
     * alone is not enough.
     */
    public boolean addAccountAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasGroupMembersManagingPermission(request);
    }

    public void addAccount(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Account account = getAccount();
        Group group = findGroup(request, account);
        if (Objects.isNull(group)) {
            notFound(request, response, "Group not found with id=" + request.getParameter(GROUP_ID));
            return;
        }

        String accountID = request.getParameter("accountID");
        String accountName = request.getParameter("accountName");
        String permission = request.getParameter("isGroupAdmin");
        Collection<Account> members = getDAOProvider().getAccountDAO().findAllByGroup(group);
        logAPI("GroupAPI#addAccount - called by [Account : %s @ %s] Group : %s",
                account.getDisplayName(), request.getRemoteAddr(), group);
        GroupAdminPermission groupAdminPermission = new GroupAdminPermission(group);
        // Checked again in the action itself. A caller without server or group admin permission
        // gets FORBIDDEN before any account is looked up.
        boolean canManageGroups = account.hasPermission(AdminPermission.INSTANCE) || account.hasPermission(groupAdminPermission);
        if (!canManageGroups) {
            logAPI("An account oid was not recognized " + accountID);
            sendMessageWithStatus(request, response, t(request, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
            return;
        }

        // The accountID parameter wins over accountName when both are sent.
        Account acc = getAccount(accountID, accountName);
        if (null == acc) {
            logAPI("An account oid was not recognized " + accountID);
            sendMessageWithStatus(request, response, t(request, API_ACCOUNT_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }

        if (acc.isFederatedAccount()) {
            logAPI("Account %s is federated. Not allowed to be added to group %s.", acc.getOID(), group.getOID());
            sendMessageWithStatus(request, response, t(request, "groupsapi.federated_account.add.forbidden"), StatusCode.FORBIDDEN);
            return;
        }

        // An account that is already a member gives CONFLICT instead of being added twice or
        // having its admin flag changed.
        if (members.contains(acc)) {
            logAPI("Account %s already exist. Not allowed to be added to group %s.", acc.getOID(), group.getOID());
            sendMessageWithStatus(request, response, t(request, "api.not_allowed"), StatusCode.CONFLICT);
            return;
        }

        // isGroupAdmin is parsed with Boolean.parseBoolean, so only "true" in any letter case
        // grants admin rights on the group.
        if (Boolean.parseBoolean(permission)) {
            acc.grant(groupAdminPermission);
        }
        acc.addGroup(group);
        getDAOProvider().getAccountDAO().store(acc);
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    public boolean removeAccountAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasGroupMembersManagingPermission(request);
    }

    /**
     * Removes one account from the group and takes away its admin permission on that group. Access
     * comes from removeAccountAllowed, and the account is found by OID first, then by username.
     */
    public void removeAccount(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Account user = getAccount();
        Group group = findGroup(request, user);
        if (Objects.isNull(group)) {
            notFound(request, response, "Group not found with id=" + request.getParameter(GROUP_ID));
            return;
        }

        String accountID = request.getParameter("accountID");
        String accountName = request.getParameter("accountName");
        Collection<Account> members = getDAOProvider().getAccountDAO().findAllByGroup(group);
        logAPI("GroupAPI#removeAccount - called by [Account : %s @ %s] Group : %s",
               user.getDisplayName(), request.getRemoteAddr(), group);
        GroupAdminPermission groupAdminPermission = new GroupAdminPermission(group);

        Account acc = getAccount(accountID, accountName);
        if (null == acc) {
            logAPI("An account oid was not recognized " + accountID);
            sendMessageWithStatus(request, response, t(request, API_ACCOUNT_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }

        if (acc.isFederatedAccount()) {
            logAPI("Account %s is federated. Not allowed to be added to group %s.", acc.getOID(), group.getOID());
            sendMessageWithStatus(request, response, t(request, "groupsapi.federated_account.add.forbidden"), StatusCode.FORBIDDEN);
            return;
        }

        // Removing a non-member gives CONFLICT rather than silently succeeding.
        if (!members.contains(acc)) {
            logAPI("Account %s is not a member of the  group %s.", acc.getOID(), group.getOID());
            sendMessageWithStatus(request, response, t(request, "api.not_allowed"), StatusCode.CONFLICT);
            return;
        }

        acc.removeGroup(group);
        if (acc.hasPermission(groupAdminPermission)) {
            acc.revoke(new GroupAdminPermission(group));
        }
        getDAOProvider().getAccountDAO().store(acc);
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    public boolean saveFoldersToGroupAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isAtLestGroupAdmin(request);
    }

    /**
     * Replaces the group's folder permissions with the submitted ones. folderID[] and folderName[]
     * each read permission[] from index 0 by their own position; for example, folderID[]=[f1] with
     * folderName[]=[n1] both use permission[0]. Folders the group holds that are not listed by ID
     * lose their permissions.
     */
    public void saveFoldersToGroup(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        boolean changed = false;
        Account account = getAccount();
        Group group = findGroup(request, account);
        if (Objects.isNull(group)) {
            notFound(request, response, "Group not found with id=" + request.getParameter(GROUP_ID));
            return;
        }

        String[] folderIDs = request.getParameterValues("folderID[]");
        String[] folderNames = request.getParameterValues("folderName[]");
        String[] accessModes = request.getParameterValues("permission[]");
        logAPI(
            "GroupAPI#saveFoldersToGroup - called by [Account : %s @ %s] Group : %s",
            account.getDisplayName(), request.getRemoteAddr(), group);

        // A copy of the group's folders, so removing listed entries does not touch the group. The
        // folders still left in it at the end are revoked.
        Collection<FolderInfo> stayedFolders = new HashSet<>(group.getFolders());
        List<AccessMode> accessModesList = new ArrayList<>();
        if (null != accessModes) {
            // Every mode is parsed up front after trimming and upper-casing. The first unparseable
            // one aborts with NOT_FOUND before the group is touched.
            for (int modeCount = 0; modeCount < accessModes.length; modeCount++) {
                try {
                    accessModesList.add(AccessMode.valueOf(accessModes[modeCount].trim().toUpperCase()));
                } catch (Exception e) {
                    sendMessageWithStatus(request, response, t(request, API_PERMISSION_NOT_FOUND), StatusCode.NOT_FOUND);
                    return;
                }
            }
        }

        if (null != folderIDs) {
            for (int folderCount = 0; folderCount < folderIDs.length; folderCount++) {
                if (StringUtils.isNotBlank(folderIDs[folderCount])) {
                    FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findById(folderIDs[folderCount]);
                    if (null == folderInfo) {
                        logAPI("Could not find folder with ID %s", folderIDs[folderCount]);
                        sendMessageWithStatus(request, response, t(request, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
                        return;
                    }
                    // permission[] needs at least as many entries as the highest folder index
                    // used, since each folder takes its mode by position.
                    FolderPermission folderPermission = FolderPermission.get(folderInfo, accessModesList.get(folderCount));

                    // Existing permissions on the folder are always revoked. The new one is only
                    // granted when the caller holds admin permission on that folder; otherwise the
                    // folder ends up without a group permission and only a log line records it.
                    group.revokeAllFolderPermissions(folderInfo);
                    if (account.hasPermission(FolderPermission.admin(folderInfo))) {
                        group.grant(folderPermission);
                    } else {
                        logInfo(
                            account + ". Not adding " + folderInfo + " to " + group + ". User has no folder admin permission.");
                    }
                    // A folder listed by ID counts as kept even if the grant was skipped, so the
                    // final sweep leaves it alone.
                    stayedFolders.remove(folderInfo);
                    changed = true;
                }
            }
        }

        if (null != folderNames) {
            for (int folderCount = 0; folderCount < folderNames.length; folderCount++) {
                if (StringUtils.isNotBlank(folderNames[folderCount])) {
                    // Each name becomes a new top-level folder, created only when no folder with
                    // the derived ID exists yet. A name whose folder already exists is skipped
                    // without any grant.
                    FolderInfo folderInfo =  FolderInfoFactory.newTopFolder(folderNames[folderCount]);
                    if (getDAOProvider().getFolderInfoDAO().findById(folderInfo.getId()) == null) {
                        try {
                            getService(FolderService.class).createFolder(folderInfo, null);

                            FolderPermission folderPermission = FolderPermission.get(folderInfo, accessModesList.get(folderCount));
                            group.grant(folderPermission);
                            changed = true;
                        } catch (IllegalArgumentException err ) {
                            // On IllegalArgumentException from folder creation the method returns
                            // before the group is stored, so grants made in memory earlier in this
                            // request are not persisted.
                            sendMessageWithStatus(request, response, t(request, "api.already_exists"), StatusCode.CONFLICT);
                            return;
                        }
                    }
                }
            }
        }

        // Folders the group held that were not listed by ID lose all of the group's permissions on
        // them.
        if (!stayedFolders.isEmpty()) {
            stayedFolders.forEach(group::revokeAllFolderPermissions);
            changed = true;
        }

        if (changed) {
            getDAOProvider().getGroupDAO().store(group);
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
        }

    }

    public boolean saveOrganizationsToGroupAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isAtLestGroupAdmin(request);
    }

    /**
     * organizationID[] and isOrganizationAdmin[] are parallel arrays. For each organization the
     * group's organization admin permission is set to match the flag when the caller may manage
     * it. Each unflagged organization becomes the group's own organization, so the last one wins:
     * organizationID[]=[o1,o2] with flags [false,false] leaves the group linked to o2.
     */
    public void saveOrganizationsToGroup(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        boolean changed = false;
        Account account = getAccount();
        Group group = findGroup(request, account);
        if (Objects.isNull(group)) {
            notFound(request, response, "Group not found with id=" + request.getParameter(GROUP_ID));
            return;
        }
        logAPI("GroupAPI#saveOrganizationsToGroup - called by [Account: %s @ %s] Group : %s",
                account.getDisplayName(), request.getRemoteAddr(), group);

        String[] organizationIDs = request.getParameterValues("organizationID[]");
        String[] permissions = request.getParameterValues("isOrganizationAdmin[]");
        // Server admins and holders of the organization create permission may change admin flags
        // for any listed organization; other callers only for organizations they administer
        // themselves.
        boolean canManageGroups = account.hasPermission(AdminPermission.INSTANCE) || account.hasPermission(OrganizationCreatePermission.INSTANCE);
        if (null != organizationIDs) {
            for (int orgCount = 0; orgCount < organizationIDs.length; orgCount++) {
                if (StringUtils.isNotBlank(organizationIDs[orgCount])) {
                    Organization org = getDAOProvider().getOrganizationDAO().findByOID(organizationIDs[orgCount]);
                    if (null == org) {
                        logAPI("An organization oid was not recognized %s", organizationIDs[orgCount]);
                        sendMessageWithStatus(request, response, t(request, "api.organization_not_found"), StatusCode.NOT_FOUND);
                        return;
                    }
                    OrganizationAdminPermission orgAdminPermission = new OrganizationAdminPermission(org.getOID());
                    boolean hasPermission = group.hasPermission(orgAdminPermission);
                    boolean needPermission = Boolean.parseBoolean(permissions[orgCount]);
                    // Only a mismatch between the current state and the requested flag changes
                    // anything, so repeated requests leave the group unchanged.
                    if (canManageGroups || account.hasPermission(orgAdminPermission)) {
                        if (hasPermission && !needPermission) {
                            group.revoke(orgAdminPermission);
                            changed = true;
                        } else if (!hasPermission && needPermission) {
                            group.grant(orgAdminPermission);
                            changed = true;
                        }
                    }

                    // The organization link is set regardless of the caller's rights on that
                    // organization; only the admin permission above depends on them.
                    if (!needPermission && (null == group.getOrganizationOID()
                        || !group.getOrganizationOID().equals(org.getOID()))) {
                        group.setOrganizationOID(org.getOID());
                        changed = true;
                    }
                }
            }
        }

        // Sending no organizations detaches the group from its organization and always counts as a
        // change.
        if (null == organizationIDs || 0 == organizationIDs.length) {
            group.setOrganizationOID(null);
            changed = true;
        }

        if (changed) {
            // Storing may fail on quota or user limits. Both are logged and answered with the same
            // quota message, but with different status codes.
            try {
                getDAOProvider().getGroupDAO().store(group);
            } catch (QuotaExceededException e) {
                logInfo(e.describe(getTranslator(request)));
                sendMessageWithStatus(request, response, t(request, "api.quota_exceeded"), StatusCode.PRECONDITION_FAILED);
                return;
            } catch (MaxUsersException e) {
                logInfo(e.describe(getTranslator(request)));
                sendMessageWithStatus(request, response, t(request, "api.quota_exceeded"), StatusCode.REQUEST_TOO_LONG);
                return;
            }
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    /**
     * Same access rule as the member-management actions: group admin of the resolved group or
     * server admin.
     */
    public boolean getInfoAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasGroupMembersManagingPermission(request);
    }

    public void getInfo(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Account account = getAccount();
        Group group = findGroup(request, account);
        if (Objects.isNull(group)) {
            notFound(request, response, "Group not found with id=" + request.getParameter(GROUP_ID));
            return;
        }
        logAPI("GroupAPI#getInfo - called by [Account : %s @ %s], Group : %s",
                account.getDisplayName(), request.getRemoteAddr(), group);
        AccountDAO adao = getDAOProvider().getAccountDAO();
        try {
            JSONObject accountInfo = groupToJSON(group);
            accountInfo.put("nAccounts", adao.countInGroup(group));
            // nFolder here counts getFolders(), while getAll counts all group permissions, so the
            // two numbers can differ for the same group.
            accountInfo.put("nFolder", group.getFolders().size());
            sendResultSet(request, response, accountInfo);
        } catch (JSONException e) {
            logAPI("Couldn't get info for group %s", group);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean getAccountsAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasGroupMembersManagingPermission(request);
    }

    /**
     * Lists the group's members, each with the standard account JSON plus two flags. isOrgAdmin is
     * true for an admin of any organization, not only the group's own.
     */
    public void getAccounts(HttpServletRequest request,
                            HttpServletResponse response) throws IOException
    {
        Account account = getAccount();
        Group group = findGroup(request, account);
        if (Objects.isNull(group)) {
            notFound(request, response, "Group not found with id=" + request.getParameter(GROUP_ID));
            return;
        }

        Collection<Account> accounts = null;
        logAPI(
            "GroupAPI#getAccounts - called by [Account : %s @ %s], Group : %s",
            account.getDisplayName(), request.getRemoteAddr(), group);
        try {
            JSONArray array = new JSONArray();
            if (group != null) {
                accounts = getDAOProvider().getAccountDAO().findAllByGroup(group);
                for (Account acc : accounts) {
                    JSONObject accountInfo = AccountsAPIServlet.accountToJSON(acc);
                    accountInfo.put("isGroupAdmin", acc.hasPermission(new GroupAdminPermission(group)));
                    accountInfo.put("isOrgAdmin", acc.isAdminOfAnyOrganization());
                    array.put(accountInfo);
                }
            }
            sendResultSet(request, response, array);
        } catch (JSONException e) {
            logAPI("Couldn't get accounts for group %s", group);
            sendMessageWithStatus(request, response, t(request, "api.server_error"),
                StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean getFoldersAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasGroupMembersManagingPermission(request);
    }

    /**
     * Lists only the group's folder permissions, each as the folder's JSON with the access mode's
     * string form under "permission"; other permission types are skipped.
     */
    public void getFolders(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Account account = getAccount();
        Group group = findGroup(request, account);
        if (Objects.isNull(group)) {
            notFound(request, response, "Group not found with id=" + request.getParameter(GROUP_ID));
            return;
        }
        logAPI("GroupAPI#getFolders - called by [Account %s @ %s ], Group : %s",
                account.getDisplayName(), request.getRemoteAddr(), group);
        try {
            JSONArray array = new JSONArray();
            JSONConverter converter = new FolderInfoJSONConverter(getController());
            if (group != null) {
                for (Permission permission : group.getPermissions()) {
                if (permission instanceof FolderPermission) {
                    FolderPermission folderPermission = (FolderPermission) permission;
                    String status = folderPermission.getMode().toString();
                    JSONObject folderJsonObject = converter.convert(folderPermission.getFolder());
                    folderJsonObject.put("permission", status);
                    array.put(folderJsonObject);
                }
            }
            }
            sendResultSet(request, response, array);
        } catch (JSONException e) {
            logAPI("Couldn't get folders for group %s", group);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean getOrganizationsAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasGroupMembersManagingPermission(request);
    }

    /**
     * Returns the organizations matching the group's organization OID, optionally narrowed by a
     * name query, and marks each with hasReseller.
     */
    public void getOrganizations(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Group group = findGroup(request, getAccount());
        if (Objects.isNull(group)) {
            notFound(request, response, "Group not found with id=" + request.getParameter(GROUP_ID));
            return;
        }
        logAPI("GroupAPI#getOrganizations - called by [Account %s @ %s ], Group : %s",
                getAccount().getDisplayName(), request.getRemoteAddr(), group);
        String query = request.getParameter("query");
        OrganizationFilterModel filterModel = new OrganizationFilterModel();
        if (StringUtils.isNotBlank(query)) {
            filterModel.setName(query);
        }
        filterModel.addOrgOID(group.getOrganizationOID());
        Collection<Organization> orgs = getDAOProvider().getOrganizationDAO().findFiltered(filterModel);
        try {
            JSONArray array = new JSONArray();
            for (Organization org : orgs) {
                JSONObject json = OrganizationsAPIServlet.organizationToJSON(org, null);
                json.put("hasReseller", hasReseller(org));
                array.put(json);
            }
            sendResultSet(request, response, array);
        } catch (JSONException e) {
            logAPI("Couldn't get organizations for group %s", group);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * True when any account returned for the organization carries that organization's OID; this
     * loads the organization's accounts for every organization in the response.
     */
    private boolean hasReseller(Organization org) {
        return getDAOProvider().getAccountDAO().findAllByOrganization(org).stream().anyMatch(it -> org.getOID().equals(it.getOrganizationOID()));
    }

    /**
     * An OID lookup comes first. A name is only tried when that finds nothing, and only among
     * groups the given account administers, taking the first with an exact, case-sensitive name
     * match. For example, id blank and name="Sales" resolves only if the caller administers a
     * group named exactly "Sales".
     */
    private Group getGroup(String oid, String name, Account account) {
        Group group = null;
        if (StringUtils.isNotBlank(oid)) {
            group = gdao.find(oid);
        }
        if (group == null && StringUtils.isNotBlank(name)) {
            group = gdao.findWithGroupAdmin(account.getOID()).stream().filter(grp -> grp.getName().equals(name)).findFirst().orElse(null);
        }
        return group;
    }

    /**
     * The OID takes precedence; the username is used only when the OID is blank, and an unknown
     * value of either gives null.
     */
    private Account getAccount(String oid, String accountName) {
        Account account = null;
        if (StringUtils.isNotBlank(oid)) {
            account = getDAOProvider().getAccountDAO().findByOID(oid);
        } else if (StringUtils.isNotBlank(accountName)) {
            account = getDAOProvider().getAccountDAO().findByUsername(accountName);
        }
        return account;
    }

    /**
     * Converts a group into its JSON representation.
     *
     * @param group the group to convert
     * @return the JSON object of the group
     * @throws JSONException if the JSON object could not be built
     */
    public static JSONObject groupToJSON(Group group) throws JSONException
    {
        // org.json drops keys put with a null value, so a group without an organization OID or
        // notes produces JSON without those keys.
        JSONObject json = new JSONObject();
        json.put("ID", group.getOID());
        json.put("name", group.getName());
        json.put("displayName", group.getDisplayName());
        json.put("organizationID", group.getOrganizationOID());
        json.put("notes", group.getNotes());
        return json;
    }

    /**
     * Group admin permission only counts when GROUP_ADMIN_ENABLED is set, while server admins and
     * admins of the group's organization always pass. A null group gives false, so actions guarded
     * by this reject groups that do not resolve.
     */
    private boolean hasGroupPermissions(Account user, Group group) {
        boolean groupsOVR = ConfigurationServerEntry.GROUP_ADMIN_ENABLED.getValueBoolean(getController());
        if (Objects.nonNull(group)) {
            String organizationOID = group.getOrganizationOID();
            return (groupsOVR && user.hasPermission(new GroupAdminPermission(group)))
                    || user.hasPermission(AdminPermission.INSTANCE)
                    || user.hasPermission(new OrganizationAdminPermission(organizationOID));
        }
        return false;
    }

    /**
     * Used by the guards of grant, revokeAll, delete, the save... actions and, when group admin is
     * disabled, leave; anonymous callers are refused.
     */
    private boolean isAtLestGroupAdmin(HttpServletRequest request) {
        if (isLoggedIn()) {
            Account user = getAccount();
            Group group = findGroup(request, user);
            return hasGroupPermissions(user, group);
        }
        return false;
    }

    /**
     * Unlike hasGroupPermissions this ignores GROUP_ADMIN_ENABLED and organization admin rights. A
     * server admin passes even when no group resolves, which is why the guarded actions still
     * check for a null group.
     */
    private boolean hasGroupMembersManagingPermission(HttpServletRequest request) {
        if (isLoggedIn()) {
            Account user = getAccount();
            Group group = findGroup(request, user);
            return (Objects.nonNull(group) && user.hasPermission(new GroupAdminPermission(group)))
                    || user.hasPermission(AdminPermission.INSTANCE);
        }
        return false;
    }
}
