/*
 * Serves a JSON web API over folders: listing and searching them, browsing files, reporting lock
 * state, creating folders and subdirectories, renaming, moving or copying files, managing upload
 * forms, permissions, blocking, archive settings and base paths, and restoring folders from the
 * deleted-folders archive. GET and POST both enter through callActionMethod, and the public
 * actions come in pairs: an ...Allowed boolean check and the action itself, each taking the
 * request and response. Most actions resolve the caller with getAccount and the folder with
 * getFolder, then reply through sendMessageWithStatus or a JSONWriter on the response writer.
 * Restores chain findMembersFile, loadPermissionInformation and restoreFolder, which read a
 * Members_*.csv file to rebuild the folder's permissions. The constructor sets fsDAO and
 * securityService, the only instance fields the actions share.
 */
package de.prinonor.powerfolder.server.web.api;

import au.com.bytecode.opencsv.CSVReader;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.SyncStatus;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.cache.FileLinkDAO;
import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;
import de.prinonor.powerfolder.server.core.FileInfoQueryBuilder;
import de.prinonor.powerfolder.server.core.PageList;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.directory.AuthenticationMethods;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.federation.AccountDiscovery;
import de.prinonor.powerfolder.server.folder.ServerFolderService;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.security.HtmlSanitizer;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.compare.FolderInfoIdComparator;
import de.prinonor.powerfolder.util.compare.FolderInfoNameComparator;
import de.prinonor.powerfolder.util.json.FileInfoJSONConverter;
import de.prinonor.powerfolder.util.json.FolderJSONConverter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Takes getAccount, getFolder, getFolderID, getFileInfo, getDAOProvider, getService, t for
 * translated messages and the response helpers (sendMessageWithStatus, sendResultSet, notFound,
 * sendError) from AbstractAPIServlet or its ancestors.
 */
public class FoldersAPIServlet extends AbstractAPIServlet {

    /**
     * Their values equal the names of the removeFolder and leave action methods further down.
     */
    public static final String ACTION_REMOVE_FOLDER = "removeFolder";
    public static final String ACTION_LEAVE_FOLDER = "leave";
    /**
     * JSON key under which storeForm saves the validTill parameter in the upload form file, and
     * which getUploadForm looks for when it reads that file back.
     */
    private static final String EXPIRATION_DATE = "expiration_date";
    /**
     * Request parameter that create reads to give the new folder a caller-chosen ID; when it is
     * blank, FolderInfoFactory.newTopFolder is called with the name only.
     */
    private static final String FOLDER_ID_PARAM_NAME = "ID";

    /**
     * Message keys handed to t(request, key), so responses carry translated text instead of the
     * key.
     */
    private static final String API_FOLDER_NOT_FOUND = "api.folder_not_found";
    private static final String API_ILLEGAL_CHARACTERS = "api.illegal_characters";
    private static final String API_PERMISSION_DENIED = "api.permission_denied";
    private static final String API_SERVER_NOT_FOUND = "api.server_not_found";
    private static final String API_PERMISSION_NOT_FOUND = "api.permission_not_found";
    private static final String API_FILE_NOT_FOUND = "api.file_not_found";
    private static final String API_FOLDER_BLOCKED = "api.folder_blocked";
    private static final String API_FOLDER_UNBLOCKED = "api.folder_unblocked";
    private static final String API_NOT_ALLOWED = "api.not_allowed";

    /**
     * Value of the getAll "filter" parameter that keeps the folders the caller owns;
     * filterFoldersForDisplay treats any other non-null value as the opposite and keeps the
     * folders the caller does not own.
     */
    public static final String OWNED_BY_ME = "ownedbyme";

    /**
     * Folder settings store used to list folders by filter, load statistics, check whether a
     * folder ID is already known and persist the block state.
     */
    private final FolderSettingsDAO fsDAO;
    /**
     * Used by the private restore to grant owner permission on a restored folder that has none;
     * setPublicPermission and setPermission0 fetch their own SecurityService instead of reading
     * this field.
     */
    private final SecurityService securityService;

    /**
     * Both fields are resolved once from the Controller passed in and kept for the lifetime of the
     * servlet.
     */
    public FoldersAPIServlet(Controller c) {
        super(c);
        fsDAO = getDAOProvider().getFolderSettingsDAO();
        securityService = getService(SecurityService.class);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // GET and POST are handled identically; the HTTP method makes no difference to which code
        // runs from here on.
        callActionMethod(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException
    {
        callActionMethod(req, resp);
    }

    // ===================================================================================
    // restoreAll / getAll
    // ===================================================================================

    public boolean restoreAllAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Only server administrators may restore the whole archive at once.
        return hasServerAdminPermission();
    }

    /**
     * Walks the deleted-folders directory two levels deep, deleted/<account>/<folder>, and hands
     * each folder directory to restoreFolder, counting the successes. At least one success answers
     * CREATED; none answers OK with an "unchanged" message. Example: three folder directories of
     * which restoreFolder accepts one give foldersRestored 1 and a CREATED reply.
     */
    public void restoreAll(HttpServletRequest request, HttpServletResponse response) throws IOException {

        Account account = getAccount();
        // The archive location is the configured deleted-dir name resolved against the folders
        // base dir, e.g. a setting "deleted" under base dir /data yields /data/deleted;
        // restore(request, response) instead searches below each maintenance storage path.
        String deletedFoldersBaseDir = ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getValue(getController());

        Path deletedFoldersPath = getController().getFolderRepository().getFoldersBasedir().resolve(deletedFoldersBaseDir);

        // With no archive directory there is nothing to restore, and the method returns after
        // logging, without writing a status message.
        if (Files.notExists(deletedFoldersPath)) {
            logFine(account + ": No deleted folders found in " + deletedFoldersPath);
            return;
        }

        int foldersRestored = 0;

        try (DirectoryStream<Path> accountBasedirStream = Files.newDirectoryStream(deletedFoldersPath)) {
            for (Path deletedAccountDir : accountBasedirStream) {
                logFine("Checking: " + deletedAccountDir.getFileName());
                try (DirectoryStream<Path> deletedFolderStream = Files.newDirectoryStream(deletedAccountDir)) {
                    for (Path deletedFolderDir : deletedFolderStream) {
                        // Failures are caught per folder directory, so a RuntimeException from
                        // restoreFolder stops only that folder and the loop carries on with its
                        // siblings.
                        try {
                            if (restoreFolder(deletedFolderDir)) {
                                foldersRestored++;
                            }
                        } catch (RuntimeException e) {
                            logWarning(deletedFolderDir + ": Unable to restore. " + e, e);
                        }
                    }
                } catch (IOException e) {
                    logWarning(account + ": Unable to read deleted folders in " + deletedFoldersPath + ". " + e);
                    return;
                }
            }
        } catch (IOException e) {
            logWarning(account + ": Unable to read deleted folders in " + deletedFoldersPath + ". " + e);
            return;
        }

        // Reflects whether at least one restoreFolder call returned true.
        if (foldersRestored > 0) {
            sendMessageWithStatus(request, response, t(request, "api.data_created"), StatusCode.CREATED);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    public boolean getAllAllowed(HttpServletRequest request, HttpServletResponse response) {
        // No check here; getAll itself narrows the result to the folders the account may read.
        return true;
    }

    /**
     * Gathers folders from several sources into one ID-ordered set, filters them by keyword and
     * owner filter, re-sorts by name, pages the result and writes it as {"ResultSet": {...}} with
     * configuration flags, federated server URLs, paging info and the folder entries. Parameters:
     * query (keyword), filter (owner filter), deletedOnly (only folders with deleted contents plus
     * archived folders), page and size.
     */
    public void getAll(HttpServletRequest request, HttpServletResponse response) throws IOException {

        Account account = getAccount();
        // Ordered and de-duplicated by folder ID, so a folder reached both through the admin
        // filter and through the account's own folders is kept once.
        Set<FolderInfo> folders = new TreeSet<>(FolderInfoIdComparator.INSTANCE);
        Boolean adminFoldersAccessEnabled = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
        Boolean orgFoldersAccessEnabled = ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());

        final String keyword = request.getParameter("query");
        final String odfName = request.getParameter("filter");
        final boolean deleted = "true".equalsIgnoreCase(request.getParameter("deletedOnly"));

        // Server and organization admins may access all folders
        if (account.hasPermission(AdminPermission.INSTANCE) && adminFoldersAccessEnabled
                || account.isAdminOfAnyOrganization() && orgFoldersAccessEnabled) {
            // Entered for a server admin when admin folder access is enabled, or for an
            // organization admin when organization folder access is enabled; && binds before || in
            // the condition above.
            FolderSettingsFilterModel filterModel;

            // The keyword narrows the settings query up front; without one the filter model
            // matches all settings.
            if (StringUtils.isNotBlank(keyword)) {
                filterModel = FolderSettingsFilterModel.byKeyword(keyword, 0);
            } else {
                filterModel = FolderSettingsFilterModel.all(0);
            }
            // An organization admin who is not a server admin is limited to folders of their own
            // organization and of the organizations they administer.
            if (!account.hasPermission(AdminPermission.INSTANCE) && account.isAdminOfAnyOrganization()) {
                if (account.isMemberOfOrganization()) {
                    filterModel.setMemberOfOrganizationOID(account.getOrganizationOID());
                }
                // Collects the organization OID of each OrganizationAdminPermission. The null
                // check runs after each permission: while no OID has been added yet, an empty
                // string is added, which gives the admin OID list a non-null value for
                // findByFilter.
                for (Permission p : account.getPermissions()) {
                    if (p instanceof OrganizationAdminPermission) {
                        filterModel.addAdminOfOrganizationOIDs(((OrganizationAdminPermission) p).getOrganizationOID());
                    }
                    if (filterModel.getAdminOfOrganizationOIDs() == null) {
                        filterModel.addAdminOfOrganizationOIDs(""); // nonsense value
                    }
                }
            }
            // Settings matches are still checked against the account's read permission; in
            // deletedOnly mode a folder also needs deleted contents reported by its folder
            // service.
            for (FolderSettings fs : fsDAO.findByFilter(filterModel)) {
                FolderInfo fInfo = fs.getFolder();
                if (account.hasReadPermissions(fInfo)) {
                    if (deleted) {
                        if (getFolderService(fInfo).hasDeletedContents(fInfo)) {
                            folders.add(fInfo);
                        }
                    } else {
                        folders.add(fInfo);
                    }
                }
            }
        }

        // The account's own folders are added when strict permissions are off or its subscription
        // is valid; with strict permissions and an invalid subscription they are left out of the
        // list.
        if (!ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(getController())
                || account.getOSSubscription().isValid()) {
            // Add all of users personal folders, if not yet added
            if (deleted) {
                // Add those where user has readwrite permission in deleted
                // contents
                for (FolderInfo fInfo : account.getFolders()) {
                    // In deletedOnly mode an own folder is listed only if the account holds
                    // read-write permission on it and the folder has deleted contents.
                    if (account.hasPermission(
                        FolderPermission.readWrite(fInfo))) {
                        if (getFolderService(fInfo).hasDeletedContents(fInfo)) {
                            folders.add(fInfo);
                        }
                    }
                }
            } else {
                // Add personal folders.
                // User can always access personal folders
                folders.addAll(account.getFolders());
            }
        }

        // archivedFolders and deletedFoldersInfo stay empty unless the archive is scanned below;
        // canSeeAllFolders covers server admins only, so organization admins are treated like
        // regular users here.
        Set<FolderInfo> archivedFolders = new HashSet<>();
        Map<FolderInfo, String> deletedFoldersInfo = new HashMap<>();
        boolean canSeeAllFolders = account.hasPermission(AdminPermission.INSTANCE) && adminFoldersAccessEnabled;
        boolean regularUsersEnabled = ConfigurationServerEntry.WEB_RESTORE_FOLDER_USERS_ENABLED.getValueBoolean(getController());

        // Archived folders are scanned for server admins with folder access, or for anyone when
        // restoring by regular users is enabled. The map value is the owner account's OID, later
        // exposed as ownerAccountId.
        if (deleted && (canSeeAllFolders || regularUsersEnabled)) {
            deletedFoldersInfo = getDeletedFoldersFromArchive(account, keyword, canSeeAllFolders);
            archivedFolders = deletedFoldersInfo.keySet();
            folders.addAll(archivedFolders);
        }

        // Add my administrative space folder, if not there.
        if (account.hasPermission(AdminPermission.INSTANCE)
            && !folders.contains(getDAOProvider().getServerFolder().getMaintenanceFolder().getInfo())) {
            // A server admin always gets the maintenance folder added, whatever the filters above
            // produced; the keyword filter below can still remove it.
            folders.add(getDAOProvider().getServerFolder().getMaintenanceFolder().getInfo());
        }

        // Filter against keyword
        if (StringUtils.isNotBlank(keyword)) {
            // The name match ignores case and the ID match does not. Example: keyword "rep" keeps
            // a folder named "Reports", and keeps a folder named "Other" only if its ID contains
            // "rep" exactly.
            folders.removeIf(folderInfo -> !folderInfo.getName().toLowerCase().contains(keyword.toLowerCase()) &&
                    !folderInfo.getId().contains(keyword));
        }


        logAPI("FoldersAPI#getAll - called by [Account: %s @ %s], Query : %s",
            account.getDisplayName(), request.getRemoteAddr(), keyword);

        try {
            // Opens the outer object and the ResultSet object; both are closed by the two
            // endObject calls after the folder entries are written.
            JSONWriter jsonWriter = new JSONWriter(response.getWriter())
                .object().key("ResultSet").object();

            boolean strict = ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController());
            // Configuration keys are written with dots replaced by underscores, e.g. a key "a.b.c"
            // becomes the JSON key "a_b_c".
            jsonWriter
                .key(ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                    .getConfigKey().replace(".", "_"))
                .value(strict);

            boolean invite = ConfigurationEntry.SERVER_INVITE_ENABLED
                .getValueBoolean(getController());
            jsonWriter
                .key(ConfigurationEntry.SERVER_INVITE_ENABLED
                    .getConfigKey().replace(".", "_"))
                .value(invite);

            boolean webPublicAccess = ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
                .getValueBoolean(getController());
            jsonWriter
                .key(ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
                    .getConfigKey().replace(".", "_"))
                .value(webPublicAccess);

            boolean federationEnabled = ConfigurationEntry.SERVER_FEDERATION_ENABLED
                .getValueBoolean(getController());
            // fedServices lists the web URLs of connected servers; the key is omitted when
            // federation is off or no server is connected, and servers with a blank URL are
            // skipped.
            if (federationEnabled) {
                Collection<ServerInfo> connectedServers = getDAOProvider().getServerInfoDAO().findWithNode();
                if (!connectedServers.isEmpty()) {
                    jsonWriter.key("fedServices");
                    jsonWriter.array();
                    for (ServerInfo neighbour : connectedServers) {
                        if (StringUtils.isNotBlank(neighbour.getWebUrl())) {
                            jsonWriter.value(neighbour.getWebUrl());
                        }
                    }
                    jsonWriter.endArray();
                }
            }

            // Sort again by name, as other folders may have been added since
            // the original folder set was sorted.
            Set<FolderInfo> resortedFolders = resortFolderByName(filterFoldersForDisplay(account, folders, odfName));
            PageList<FolderInfo> values = new PageList<>(resortedFolders);
            // With a page parameter the list is cut using page and size; without one the page size
            // is Integer.MAX_VALUE, which puts every folder on a single page.
            if (request.getParameterMap().containsKey("page")) {
                values.setPage(request.getParameter("page"),
                    request.getParameter("size"));
            } else {
                values.setPageSize(Integer.MAX_VALUE);
            }
            jsonWriter.key("Pageable").value(values.getPageable());

            jsonWriter.key("Result");

            // Do not precalc stats for huge foldersets (> page size)
            boolean preCalcStats = odfName == null || "sharedtome".equals(odfName);
            // Statistics are precalculated only for the unfiltered or "sharedtome" listing and
            // only when the result fits on one page, so larger lists are written without them.
            if (preCalcStats && values.getPageCount() > 1) {
                preCalcStats = false;
            }

            // Archive attributes are built just for the current page's items, so folders outside
            // the page are not looked at here.
            Map<FolderInfo, Map<String, Object>> customAttributes = null;
            if (deleted && !archivedFolders.isEmpty()) {
                customAttributes = buildSystemArchiveMetadata(values.getPageItems(), archivedFolders, deletedFoldersInfo);
            }
            FolderJSONConverter fjc = new FolderJSONConverter(getController());
            // The converter writes the Result entries for the page items and receives the account,
            // the preCalcStats flag and customAttributes, which is null unless archived folders
            // were found.
            fjc.write(jsonWriter, values.getPageItems(), account, preCalcStats, customAttributes);

            jsonWriter.endObject();
            jsonWriter.endObject();
            response.flushBuffer();
        } catch (JSONException e) {
            // A JSONException is answered with a 500 message; output written before the exception
            // stays in the response.
            sendMessageWithStatus(request, response,
                t(request, "api.server_error"),
                StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the input set untouched when no filter is given. With "ownedbyme" it keeps folders
     * the account owns; any other value, such as "sharedtome", keeps the ones it does not own.
     * Example: owned A and shared B with filter "sharedtome" yield {B}. The filtered result is an
     * unordered set, which getAll re-sorts by name afterwards.
     */
    private static Set<FolderInfo> filterFoldersForDisplay(Account account, Set<FolderInfo> folders, String ownerFilter) {
        Set<FolderInfo> result = folders;
        if (ownerFilter != null) {
            Predicate<FolderInfo> predicate = (folderInfo) -> account.hasOwnerPermission(folderInfo);
            if (!ownerFilter.equals(OWNED_BY_ME)) {
                predicate = predicate.negate();
            }
            result = folders.stream().filter(predicate).collect(Collectors.toSet());
        }
        return result;
    }

    public boolean restoreAllowed(HttpServletRequest request, HttpServletResponse response) {
        // check permissions
        if (hasServerAdminPermission()) {
            return true;
        }
        String specifiedAccount = request.getParameter("id");
        Account account = getAccount();

        return account != null && (specifiedAccount == null || specifiedAccount.equals(account.getOID()));
    }

    /**
     * Restores one archived folder, named by folderId, for the account resolved from the request
     * or for the caller. Below each maintenance storage path it looks in <deleted-dir>/<sanitized
     * username>/ for a directory whose FolderStatistic holds that ID, tries restoreFolder and then
     * manuallyRestoreFolderWithPermission, and stops at the first success. No match or no success
     * answers not found for folderId.
     */
    public void restore(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Account specifiedAccount = getAccount(request);
        String folderIdParam = request.getParameter("folderId");

        // check permissions
        if (!hasServerAdminPermission()) {
            // Non-admins without an account parameter act on themselves; naming another account is
            // refused with UNAUTHORIZED.
            if (specifiedAccount == null) {
                specifiedAccount = account;
            }
            if (account == null || !account.getOID().equals(specifiedAccount.getOID())) {
                sendMessageWithStatus(request, response, t(request, API_NOT_ALLOWED), StatusCode.UNAUTHORIZED);
                return;
            }
        }
        // An admin request that names no resolvable account ends here with not found.
        if (specifiedAccount == null) {
            notFound(request, response, "account");
            return;
        }
        if (folderIdParam == null) {
            notFound(request, response, "folderId");
            return;
        }

        // find and restore
        boolean folderRestored = false;
        // Each maintenance storage path carries its own deleted-folders tree, so the search
        // repeats under every one until a restore succeeds.
        for (StoragePath storagePath : getDAOProvider().getServerMaintenance().findAll()) {
            Path deletedFoldersBaseDir = storagePath.getPathObject();
            String deletedFolderPath = ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getValue(getController());
            Path deletedFoldersDir = deletedFoldersBaseDir.resolve(deletedFolderPath);
            // The username is stripped of characters invalid in file names, the same way
            // getDeletedFoldersFromArchive builds its per-user archive path.
            Path deletedAccountDir = deletedFoldersDir.resolve(PathUtils.removeInvalidFilenameChars(specifiedAccount.getUsername()));
            if (Files.notExists(deletedAccountDir)) {
                continue;
            }
            // The filter keeps directories only, so stray files in the account directory are not
            // read as folders.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(deletedAccountDir,
                    (Path p) -> Files.isDirectory(p))) {
                search:
                for (Path deletedFolderDir : ds) {
                    // Directories without a readable FolderStatistic give null and are skipped;
                    // matching compares the stored folder ID with folderId exactly.
                    FolderInfo foundFolderInfo = getFolderInfoFromPath(deletedFolderDir);
                    if (foundFolderInfo != null && folderIdParam.equals(foundFolderInfo.getId())) {
                        // First try the normal restore
                        if (restoreFolder(deletedFolderDir)) {
                            // restoreFolder needs a Members CSV with resolvable accounts; it moves
                            // the directory back and re-grants the recorded permissions.
                            folderRestored = true;
                            // If that succeeds, try to clean up the empty account directory
                            if (PathUtils.isEmptyDir(deletedAccountDir)) {
                                // Removing the now empty account directory keeps it out of later
                                // archive scans.
                                PathUtils.recursiveDelete(deletedAccountDir);
                            }
                            break search;
                        }

                        // If normal restore fails, try manual restore with permissions
                        if (manuallyRestoreFolderWithPermission(deletedFolderDir, foundFolderInfo, specifiedAccount)) {
                            // The fallback does without the Members CSV and grants ADMIN to the
                            // specified account instead of restoring recorded permissions.
                            folderRestored = true;
                            // Clean up empty account directory after successful manual restore
                            if (PathUtils.isEmptyDir(deletedAccountDir)) {
                                PathUtils.recursiveDelete(deletedAccountDir);
                            }
                            break search;
                        }

                        // Only the first matching folder is tried
                        break search;
                    }
                }
            } catch (IOException e) {
                // A listing failure under one storage path is logged and the next storage path is
                // tried.
                logWarning("Error searching in " + deletedAccountDir + ": " + e);
            }

            // Ends the storage-path loop once the labelled break has left it with a restored
            // folder.
            if (folderRestored) {
                break;
            }
        }
        // check if any folder was restored
        if (folderRestored) {
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } else {
            notFound(request, response, "folderId");
        }
    }

    /**
     * Looks for the directory under area whose FolderStatistic names restoreFolderId, copies it
     * into the account's folder directory, repairs its database with updateFolderDBAndFiles,
     * registers the folder and removes the archived copy. Directories lacking metadata, lacking a
     * database while holding files, or whose target holds files are skipped with a warning. It
     * returns true once a matching directory reached the copy step, and false on the first
     * IOException.
     */
    private boolean restore(Account account, Path area, String restoreFolderId) {
        if (Files.notExists(area)) {
            logWarning(area + ": Skipping. Basedir for account not found");
            return false;
        }

        boolean folderRestored = false;

        try (DirectoryStream<Path> ds = Files.newDirectoryStream(area,
                (Path p) -> Files.isDirectory(p))) {

            for (Path deletedFolderDir : ds) {
                try {
                    // The system subdir and its FolderStatistic file are the only source of the
                    // folder's identity here; without them the directory cannot be matched.
                    Path systemPath = deletedFolderDir.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
                    if (Files.notExists(systemPath)) {
                        logWarning(
                                deletedFolderDir + ": Skipping. No metadata dir found. Missing: " + systemPath);
                        continue;
                    }
                    Path folderStatisticPath = systemPath.resolve("FolderStatistic");
                    if (Files.notExists(folderStatisticPath)) {
                        logWarning(
                                systemPath + ": Skipping. No FolderStatistic file found. Missing: " + folderStatisticPath);
                        continue;
                    }
                    FolderStatisticInfo fsi = FolderStatisticInfo.load(folderStatisticPath);
                    if (fsi == null) {
                        logWarning(folderStatisticPath + ": Skipping. FolderStatistic could not be loaded");
                        continue;
                    }
                    FolderInfo folderInfo = fsi.getFolder();
                    // Objects.equals tolerates a null ID in the statistic, which then never
                    // matches a non-null restoreFolderId.
                    if (!Objects.equals(folderInfo.getId(), restoreFolderId)) {
                        continue;
                    }
                    Path dbFile = systemPath.resolve(Constants.DB_FILENAME);
                    // A missing database is accepted only when the folder holds nothing but
                    // metadata and Members files, as judged by isEmptyRecycledFolder.
                    if (Files.notExists(dbFile) && !isEmptyRecycledFolder(deletedFolderDir)) {
                        logWarning(folderInfo + ": Skipping. Files found but no database: " + dbFile);
                        continue;
                    }

                    // The encryption suffix on the archived directory name decides whether an
                    // encryptable target directory is created.
                    boolean isEncrypted = EncryptedFileSystemUtils.endsWithEncryptionSuffix(deletedFolderDir);

                    Path targetFolderDir = ServerFolderService.createEncryptableFolderDir(getController(), account, folderInfo, isEncrypted);
                    // An existing target is cleared only if it counts as empty by the same rule; a
                    // user file in it makes the restore skip this folder.
                    if (Files.exists(targetFolderDir)) {
                        if (!isEmptyRecycledFolder(targetFolderDir)) {
                            logWarning(folderInfo + ": Skipping. Target path not empty: " + targetFolderDir);
                            continue;
                        }
                        PathUtils.recursiveDelete(targetFolderDir);
                    }
                    logInfo(folderInfo + ": Starting to restore " + deletedFolderDir + " to " + targetFolderDir);
                    // The archive is copied, not moved; the archived copy is deleted at the end
                    // only when the database update succeeded, so a failed update leaves the
                    // source in place.
                    PathUtils.recursiveCopy(deletedFolderDir, targetFolderDir);
                    // Fully qualified because the imported FolderSettings is the domain type
                    // stored by fsDAO, while the folder repository takes this disk type.
                    de.prinonor.powerfolder.disk.FolderSettings settings = new de.prinonor.powerfolder.disk.FolderSettings(
                            targetFolderDir, SyncProfile.getDefault(getController()),
                            ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController()));

                    if (updateFolderDBAndFiles(targetFolderDir)) {
                        getController().getFolderRepository().createFolder(folderInfo, settings);
                        logInfo(folderInfo + ": Restored to " + targetFolderDir);
                        // Grant owner permission if the folder has no permissions yet
                        if (securityService.getFolderPermissions(folderInfo).isEmpty()) {
                            // Owner goes to the account passed in only when the security service
                            // reports no permissions for the folder, so existing grants are left
                            // alone.
                            securityService.setFolderPermission(account.createInfo(), folderInfo, FolderPermission.owner(folderInfo));
                        }
                        PathUtils.recursiveDelete(deletedFolderDir);
                    }
                    folderRestored = true;
                } catch (IOException e) {
                    logWarning(restoreFolderId
                            + ": Failed to restore folder at " + deletedFolderDir + ". " + e, e);
                    return false;
                }
            }

        } catch (IOException e) {
            logWarning(restoreFolderId
                    + ": Failed to restore folder at " + area + ". " + e, e);
            return false;
        }
        return folderRestored;
    }


    /**
     * A folder counts as empty when nothing is left after ignoring paths whose string contains the
     * system subdir name and entries whose file name starts with "Members". Example: a directory
     * holding only the system subdir and Members_X_owner1.csv is empty; one extra file.txt makes
     * it non-empty.
     */
    private boolean isEmptyRecycledFolder(Path recycledFolderDir) {

        Predicate<Path> filter = (path) -> !path.toString().contains(Constants.POWERFOLDER_SYSTEM_SUBDIR) &&
                !path.getFileName().getFileName().toString().startsWith("Members");
        return PathUtils.isEmptyDir(recycledFolderDir, filter);
    }

    /**
     * Rewrites the folder's serialized database in place. It reads, in this order, the FileInfo
     * array, the MemberInfo array, an ignore list and an optional last-scan date, raises the
     * version of each non-deleted entry by 2 and sets the file's modification time on disk from
     * the entry, then writes four objects back with an empty ignore list. The write order must
     * match the read order, because the objects are taken by position. Returns true on success or
     * when there is no database and the folder is empty.
     */
    private boolean updateFolderDBAndFiles(Path targetFolderDir) {
        Path systemPath = targetFolderDir.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
        Path dbPath = systemPath.resolve(Constants.DB_FILENAME);
        FileInfo[] fileInfos;
        MemberInfo[] members;
        Object lastScanDate = null;
        // Without a database file the restore can go on only for an empty folder; a folder with
        // files but no database fails.
        if (Files.notExists(dbPath)) {
            if (isEmptyRecycledFolder(targetFolderDir)) {
                return true;
            } else {
                logWarning(this + ": Database file not found: " + dbPath.toAbsolutePath());
                return false;
            }
        }

        // Read folder DB
        try (ObjectInputStream in = new ObjectInputStream(
                new BufferedInputStream(Files.newInputStream(dbPath)))) {
            // Read in files
            fileInfos = (FileInfo[]) in.readObject();
            // Correct modification dates
            for (FileInfo fileInfo : fileInfos) {
                // Only adjust existing files NOT deleted.
                if (fileInfo.isDeleted()) {
                    // Deleted entries keep their version and are not looked up on disk.
                    continue;
                }
                // Adjust version
                fileInfo.increaseVersion(2);
                // The entry's relative name is resolved against the restored folder; its version
                // has already been raised by 2 just above.
                Path path = targetFolderDir.resolve(fileInfo.getRelativeName());
                if (Files.exists(path)) {
                    // A size difference is logged but does not stop the restore; directories are
                    // excluded by the regular-file test.
                    if (Files.isRegularFile(path) && Files.size(path) != fileInfo.getSize()) {
                        logWarning(path + ": Size mismatch. on disk: " + Files.size(path)
                                + ". " + fileInfo.toDetailString());
                    }
                    // The file on disk takes the recorded time, e.g. an entry recorded with
                    // modified time T makes the restored file report T, so disk and database
                    // agree.
                    Files.setLastModifiedTime(path, FileTime.fromMillis(fileInfo.getModifiedDate().getTime()));
                } else {
                    // Entries without a file on disk are kept in the database and only logged.
                    logWarning(path + ": Does not exists on disk. " + fileInfo.toDetailString());
                }
                logInfo("Restoring: " + fileInfo.toDetailString());
            }
            // Read members
            members = (MemberInfo[]) in.readObject();
            // Read ignore ... do nothing
            try {
                // The ignore list is read only to move past it and is then discarded; an
                // EOFException means the database ends before it, and other errors, including
                // OutOfMemoryError, are logged without failing the restore.
                in.readObject();
            } catch (EOFException e) {
                logFiner("No ignore list");
            } catch (Exception e) {
                logSevere("read ignore error: " + this + e.getMessage(), e);
            } catch (OutOfMemoryError e) {
                logWarning("Read ignore error: " + this + " on " + dbPath + ": " + e.getMessage());
            }
            try {
                // The last-scan date is optional too; if it is absent, lastScanDate stays null and
                // the current date is written in its place.
                lastScanDate = in.readObject();
            } catch (EOFException e) {
                logFine("No last scan date");
            } catch (Exception e) {
                logSevere("read ignore error: " + this + e.getMessage(), e);
            }
            logFine("Loaded folder database (" + fileInfos.length + " files) from " + dbPath.toAbsolutePath());
        } catch (Exception e) {
            logWarning(this + ": Unable to read database file: "
                    + dbPath.toAbsolutePath()
                    + ". "
                    + e);
            logFiner(e);
            return false;
        }

        // Write folder DB
        try (ObjectOutputStream out = new ObjectOutputStream(
                Files.newOutputStream(dbPath))) {
            // Write fileInfos
            out.writeObject(fileInfos);
            // Write members
            out.writeObject(members);
            // Ignore
            out.writeObject(new ArrayList<>());
            // Keeps the four-object layout: a database without a stored scan date gets the current
            // date as its fourth object.
            if (lastScanDate == null) {
                if (isFiner()) {
                    logFiner("write default time: " + new Date());
                }
                out.writeObject(new Date());
            } else {
                if (isFiner()) {
                    logFiner("write lastScan: " + lastScanDate);
                }
                out.writeObject(lastScanDate);
            }
        } catch (Exception e) {
            logWarning(this + ": Unable to write database file: "
                    + dbPath.toAbsolutePath()
                    + ". "
                    + e);
            logFiner(e);
            return false;
        }
        logInfo(dbPath + ": Adjusted database and file modification dates");
        return true;
    }

    // ===================================================================================
    // getFiles
    // ===================================================================================

    public boolean getFilesAllowed(HttpServletRequest request,
                                   HttpServletResponse response)
    {
        // Needs READ access to the folder named by the request's ID parameter; see
        // isLoggedInAndHasAccess.
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    /**
     * Lists files of one folder directory. Filters come from recursive, the directory path, query
     * (with optional modified: and ext: tokens) and deletedOnly. The DAO returns candidates,
     * FileInfoQueryBuilder applies the date, extension and deleted rules, PageList pages them, and
     * the JSON holds fedServices, the caller's permission, Pageable and Result.
     */
    public void getFiles(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        Account account = getAccount();
        Folder folder = getFolder(request);
        FileInfoCriteria criteria = new FileInfoCriteria();
        // Boolean.parseBoolean makes anything but "true" in any case, including a missing
        // parameter, mean non-recursive.
        criteria.setRecursive(Boolean.parseBoolean(request.getParameter("recursive")));
        criteria.addMySelf(folder);
        // Comes from the directory parameter or, if that is blank, from the request URI; see
        // getDirectoryPathFromRequest.
        String directoryPath = getDirectoryPathFromRequest(request);
        criteria.setPath(directoryPath);

        String keyword = request.getParameter("query");
        String modifiedSince = null;
        String fileType = null;
        if (StringUtils.isNotBlank(keyword)) {
            // The first modified:<value> token is cut out of the query and its value kept for the
            // query builder. Example: "invoice modified:X ext:pdf" leaves "invoice ext:pdf" and
            // modifiedSince "X".
            Pattern modifiedPattern = Pattern.compile("modified:([^\\s]+)");
            Matcher modifiedMatcher = modifiedPattern.matcher(keyword);

            if (modifiedMatcher.find()) {
                modifiedSince = modifiedMatcher.group(1);
                keyword = modifiedMatcher.replaceFirst("").trim();
            }

            // Same for the first ext:<value> token; continuing the example, fileType becomes "pdf"
            // and the keyword "invoice".
            Pattern fileTypePattern = Pattern.compile("ext:([^\\s]+)"); // ext:pdf
            Matcher fileTypeMatcher = fileTypePattern.matcher(keyword);

            if (fileTypeMatcher.find()) {
                fileType = fileTypeMatcher.group(1);
                keyword = fileTypeMatcher.replaceFirst("").trim();
            }

            // Only text left after removing the tokens becomes a keyword, so a query of just
            // "ext:pdf" searches by extension alone.
            if (StringUtils.isNotBlank(keyword)) {
                criteria.addKeyWord(keyword);
            }
        }
        boolean onlyDeleted = "true".equalsIgnoreCase(request.getParameter("deletedOnly"));
        // deletedOnly also makes the criteria include deleted entries, which the later checks
        // need.
        criteria.setIncludeDeleted(onlyDeleted);

        logAPI("FoldersAPI#getFiles - called by [Account : %s @ %s], Folder : %s, Query : %s",
            account.getDisplayName(), request.getRemoteAddr(), folder, keyword);

        // The DAO result is copied into a new ArrayList, which apply receives together with the
        // request context.
        var fileInfos = new ArrayList<>(folder.getDAO().findFilesFast(criteria));
        FileInfoQueryBuilder queryBuilder = new FileInfoQueryBuilder(getController());
        queryBuilder.setEnabled(true);
        queryBuilder.setDeletedOnly(onlyDeleted);
        queryBuilder.setModifiedSince(modifiedSince);
        queryBuilder.setFileExtension(fileType);

        queryBuilder.apply(fileInfos, RequestContext.fromRequest(request));

        PageList<FileInfo> list = new PageList<>(fileInfos);

        // Same paging rule as getAll: without a page parameter one page holds everything.
        if (request.getParameterMap().containsKey("page")) {
            list.setPage(request.getParameter("page"),
                request.getParameter("size"));
        } else {
            list.setPageSize(Integer.MAX_VALUE);
        }

        try {
            FileInfoJSONConverter fjc = new FileInfoJSONConverter(getController());
            JSONWriter j = new JSONWriter(response.getWriter())
                .object().key("ResultSet").object();

            // Unlike getAll, fedServices here is written whenever connected servers exist, without
            // checking SERVER_FEDERATION_ENABLED; for a non-federated request this server's own
            // web URL is listed first.
            Collection<ServerInfo> connectedServers = getDAOProvider().getServerInfoDAO().findWithNode();
            if (!connectedServers.isEmpty()) {
                j.key("fedServices");
                j.array();
                if (!RequestUtils.isFederatedRequest(request)) {
                    ClusterService cs = getService(ClusterService.class);
                    // add this service too
                    j.value(cs.getServerInfo().getWebUrl());
                }
                for (ServerInfo neighbour : connectedServers) {
                    if (StringUtils.isNotBlank(neighbour.getWebUrl())) {
                        j.value(neighbour.getWebUrl());
                    }
                }
                j.endArray();
            }

            // Reports the caller's access mode on the folder by its enum name.
            AccessMode permission = account.getAllowedAccess(folder.getInfo());
            j.key("permission").value(permission.name());

            j.key("Pageable").value(list.getPageable());

            j.key("Result").array();
            for (FileInfo fileInfo : list.getPageItems()) {
                // In deletedOnly mode an entry is written if it is deleted or is a directory
                // holding deleted files, and then only if it is a directory or has archived
                // versions. Example: a deleted file without archived versions is left out. The
                // test runs after paging, so a page may hold fewer entries than its size.
                if (!onlyDeleted || fileInfo.isDeleted() || hasDeletedFiles(folder, fileInfo)) {
                    if (!onlyDeleted || fileInfo.isDiretory() || !getFolderService(fileInfo.getFolderInfo()).getArchivedFilesInfos(fileInfo).isEmpty()) {
                        fjc.write(j, fileInfo);
                    }
                }
            }

            j.endArray();
            j.endObject().endObject();
            response.flushBuffer();
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // ===================================================================================
    // getLockStatus
    // ===================================================================================

    public boolean getLockStatusAllowed(HttpServletRequest request, HttpServletResponse response) {
        // READ access suffices to query lock state.
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    /**
     * Reports the sync state of one file as {"Result": [...]} holding at most one object with
     * relativeName and webSyncStatus ("locked", "edit" or "syncing"); an unlocked file that is not
     * syncing gives an empty array. A missing file or a directory answers not found.
     */
    public void getLockStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        String fileName = request.getParameter("fileName");
        String directoryPath = getDirectoryPathFromRequest(request);
        if (StringUtils.isNotBlank(directoryPath)) {
            // The directory is prefixed to the name, e.g. directory "docs" and fileName "a.txt"
            // give "docs/a.txt".
            fileName = directoryPath + "/" + fileName;
        }
        // The lookup instance is swapped for the local FileInfo of the repository, which is null
        // when this server does not know the file.
        FileInfo fileInfo = FileInfoFactory.lookupInstance(folder.getInfo(),
                fileName).getLocalFileInfo(getController().getFolderRepository());
        if (fileInfo == null) {
            notFound(request, response, "File");
            return;
        }
        if (fileInfo.isDiretory()) {
            notFound(request, response, "File is directory");
            return;
        }

        try {
            JSONWriter j = new JSONWriter(response.getWriter())
                    .object().key("Result").array();
            String webSyncStatus = null;
            // A lock held by this node or by a connected server counts as "edit"; a lock held by
            // anyone else counts as "locked". The server loop does not break, but once "edit" is
            // set nothing sets it back.
            if (fileInfo.isLocked(getController())) {
                Lock lock = fileInfo.getLock(getController());
                if (lock != null) {
                    // locked by user?
                    webSyncStatus = "locked";
                    // locked by this webapp?
                    if (lock.getMemberInfo().equals(getController().getMySelf().getInfo())) {
                        webSyncStatus = "edit";
                    }
                    // locked by server?
                    for (Member member : getController().getNodeManager().getNodesAsCollection()) {
                        if (member.isServer() && member.getInfo().equals(lock.getMemberInfo())) {
                            webSyncStatus = "edit";
                        }
                    }
                }
            } else {
                // Only unlocked files are checked for syncing, so a locked file reports its lock
                // state even while it syncs.
                if (SyncStatus.of(getController(), fileInfo) == SyncStatus.SYNCING) {
                    webSyncStatus = "syncing";
                }
            }
            // No status means no entry, leaving an empty Result array.
            if (webSyncStatus != null) {
                j.object()
                        .key("relativeName").value(fileInfo.getRelativeName())
                        .key("webSyncStatus").value(webSyncStatus)
                        .endObject();
            }
            j.endArray().endObject();
            response.flushBuffer();
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // ===================================================================================
    // createSubdir
    // ===================================================================================

    public boolean createSubdirAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Creating a directory needs READ_WRITE access.
        return isLoggedInAndHasAccess(request, AccessMode.READ_WRITE);
    }

    /**
     * Creates a subdirectory dirName below the directory named by the request, registers it with
     * the folder through scanDirectory and answers 201 with the new entry, or 409 if the path
     * already exists.
     */
    public void createSubdir(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);
        String dirName = request.getParameter("dirName");

        // check parameters
        if (StringUtils.isBlank(dirName)) {
            // A missing or blank name is a bad request before anything touches the disk.
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }

        // Names containing invalid characters are refused with 406; removeInvalidFilenameChars is
        // still applied when the path is built.
        if (PathUtils.containsInvalidChar(dirName)) {
            sendMessageWithStatus(request, response, t(request, API_ILLEGAL_CHARACTERS), StatusCode.NOT_ACCEPTABLE);
            return;
        }

        // create
        logAPI("FoldersAPI#createSubDir - called by [" + getAccount().getDisplayName() + " @ " + request.getRemoteAddr() + "] created Subdir with Name: " + dirName + " in Folder: " + folder.getName());
        // An invalid or missing account records no creator on the new entry.
        AccountInfo userAccountInfo = account != null && account.isValid() ? account.createInfo() : null;
        // The request's file info is the parent, either the folder root or a subdirectory; without
        // it there is no place to create the directory.
        FileInfo fileInfo = getFileInfo(request);
        if (fileInfo == null) {
            sendMessageWithStatus(request, response, "File not found", StatusCode.NOT_FOUND);
            return;
        }
        Path folderLocalBase = folder.getLocalBase();
        // Example: folder base /f, parent "docs" and dirName "new" give /f/docs/new.
        Path path = folderLocalBase.resolve(fileInfo.getRelativeName()).resolve(PathUtils.removeInvalidFilenameChars(dirName));

        DirectoryInfo dirInfo = (DirectoryInfo) FileInfoFactory.newFile(folder, path, null,
            getController().getMySelf().getInfo(), userAccountInfo, null, true, null);
        // createDirectories also creates missing parents; scanDirectory then brings the new
        // directory into the folder's database.
        if (Files.notExists(path)) {
            Files.createDirectories(path);
            folder.scanDirectory(dirInfo, path);

            try {
                // Headers and status 201 are set before the body, which carries message,
                // statusCode, statusName and the new directory under "file".
                RequestUtils.setJsonResponseHeaders(response);
                response.setStatus(StatusCode.CREATED.getCode());
                FileInfoJSONConverter fjc = new FileInfoJSONConverter(getController());
                JSONWriter j = new JSONWriter(response.getWriter())
                    .object()
                    .key("message").value(t(request, "api.data_created"))
                    .key("statusCode").value(StatusCode.CREATED.getCode())
                    .key("statusName").value(StatusCode.CREATED.name())
                    .key("file");
                fjc.write(j, dirInfo);
                j.endObject();
                response.flushBuffer();
            } catch (JSONException e) {
                sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
            }
        } else {
            // An existing file or directory at the path answers 409 and nothing is changed.
            sendMessageWithStatus(request, response, t(request, "api.already_exists"), StatusCode.CONFLICT);
        }
    }

    // ===================================================================================
    // rename
    // ===================================================================================

    public boolean renameAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Renaming a folder needs ADMIN access.
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    public void rename(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);

        logInfo("FoldersAPI#rename - called by [Account : " + getAccount().getDisplayName() + " @ "
                        + request.getRemoteAddr() + "] ID : " + folder.getId() + " new name: "
                        + request.getParameter("newName"));

        // Folders whose name begins with "$" cannot be renamed and get 403.
        if (folder.getName().startsWith("$")) {
            sendMessageWithStatus(request, response, t(request, "api.action_not_allowed"), StatusCode.FORBIDDEN);
            return;
        }
        // The new name is trimmed before the blank and character checks.
        String name = request.getParameter("newName").trim();
        // check parameters
        if (StringUtils.isBlank(name)) {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }

        if (PathUtils.containsInvalidChar(name)) {
            sendMessageWithStatus(request, response, t(request, API_ILLEGAL_CHARACTERS), StatusCode.NOT_ACCEPTABLE);
            return;
        }

        // rename
        FolderService folderService = getService(FolderService.class);
        // A refusal from the folder service answers 409 with the generic server-error text.
        if (!folderService.renameFolder(folder.getInfo(), name)) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.CONFLICT);
            return;
        }

        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    // ===================================================================================
    // getInfo
    // ===================================================================================

    public boolean getInfoAllowed(HttpServletRequest request, HttpServletResponse response) {
        // READ access is enough to read a folder's details.
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    /**
     * Loads statistics for this single folder and writes it with writeSingle; a JSONException is
     * rethrown as an IOException. The writer is closed before flushBuffer.
     */
    public void getInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);
        logAPI("FoldersAPI#getInfo - called by [Account : " + getAccount()
            .getDisplayName() + " @ " + request.getRemoteAddr() + "] ID : "
            + folder.getId());
        try {
            Map statsMap = fsDAO.loadStatistics(Arrays.asList(folder.getInfo()));

            FolderJSONConverter fjc = new FolderJSONConverter(getController());
            JSONWriter jsonWriter = new JSONWriter(response.getWriter());
            fjc.writeSingle(jsonWriter, folder.getInfo(), account, statsMap);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        response.getWriter().close();
        response.flushBuffer();
    }

    // ===================================================================================
    // Upload Form
    // ===================================================================================

    public boolean createUploadFormAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Creating an upload form needs ADMIN access.
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    public void createUploadForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Create and update share storeForm, so creating overwrites an existing form file and
        // updating creates one if it is missing.
        storeForm(request, response);
    }

    public boolean updateUploadFormAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    public void updateUploadForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        storeForm(request, response);
    }

    public boolean getUploadFormAllowed(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        Folder folder = getFolder(request);
        // Unlike most checks here, this one uses the account's read permissions on the folder
        // instead of isLoggedInAndHasAccess; it fails for a missing account or a folder getFolder
        // cannot resolve.
        return Objects.nonNull(account) && Objects.nonNull(folder) && account.hasReadPermissions(folder.getInfo());
    }

    /**
     * Returns the stored form as a result set. The form lives in the folder's system subdir as
     * "lp" + folder ID + ".json"; an empty object is sent when forms are disabled or no file
     * exists.
     */
    public void getUploadForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);
        logAPI("FoldersAPI#getUploadForm - called by [Account : %s @ %s], Folder : %s",
            account.getDisplayName(), request.getRemoteAddr(), folder);
        try {
            JSONObject json = new JSONObject();
            if (ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED.getValueBoolean(getController())) {
                Path jsonFile = folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");
                if (Files.exists(jsonFile)) {
                    String jsonStr = new String(Files.readAllBytes(jsonFile), StandardCharsets.UTF_8);
                    json = new JSONObject(jsonStr);
                }
            }
            if (json.has(EXPIRATION_DATE)) {
                Date now = new Date(System.currentTimeMillis());
                Date expireDate = null;
                try {
                    expireDate = Format.parseDateCanonical(json.get(EXPIRATION_DATE).toString());
                } catch (JSONException | ParseException ignored) {
                    expireDate = null;
                }

            }
            // sendResultSet writes the parsed JSON, or the empty object from above.
            sendResultSet(request, response, json);
        } catch (JSONException e) {
            logWarning("Failed to read JSON file for folder upload form. "
                + "Folder: " + folder.getName() + "/" + folder.getId()
                + ". " + e, e);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean removeUploadFormAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    /**
     * Deletes the folder's file links and then its form file. The links are deleted first and stay
     * deleted even if removing the file fails.
     */
    public void removeUploadForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);

        Path jsonFile = folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");

        // Clear all linked files when file upload form removed.
        FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();
        // Every FileLink the DAO finds for the folder is deleted one by one.
        Collection<FileLink> linksToRemove = fileLinkDAO.findAllByFolder(folder.getInfo());
        for (FileLink link : linksToRemove) {
            fileLinkDAO.delete(link);
        }

        logAPI("FolderAPI#removeUploadForm - called by [Account : %s @ %s], Folder : %s",
            account.getDisplayName(), request.getRemoteAddr(), folder);
        try {
            // deleteIfExists makes a missing form file count as success too.
            Files.deleteIfExists(jsonFile);
            sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
        } catch (IOException e) {
            logWarning("Failed to delete upload form meta data file " + jsonFile, e);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // ===================================================================================
    // Account
    // ===================================================================================

    public boolean getAccountsAllowed(HttpServletRequest request, HttpServletResponse response) {
        // READ access suffices to list who has permissions.
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    /**
     * Writes the folder's account permissions through FolderJSONConverter, then closes the writer
     * and flushes.
     */
    public void getAccounts(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);
        logAPI("FolderAPI#getAccounts - called by [Account : %s @ %s], Folder : %s",
            account.getDisplayName(), request.getRemoteAddr(), folder);
        try {
            JSONWriter writer = new JSONWriter(response.getWriter());
            new FolderJSONConverter(getController()).writeAccountPermissions(writer, folder.getInfo());
            response.getWriter().close();
            response.flushBuffer();
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    @Deprecated
    public boolean removeAllAccountsAllowed(HttpServletRequest request, HttpServletResponse response) {
        // ADMIN access is needed to strip accounts from a folder.
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    /**
     * Calls revokeAllFolderPermission for this folder on each account the DAO finds for it and
     * stores them together with one storeAll call. Group permissions are not touched here.
     */
    public void removeAllAccounts(HttpServletRequest request,
                                  HttpServletResponse response) throws IOException
    {
        Folder folder = getFolder(request);
        Account account = getAccount();
        logAPI("FolderAPI#removeAllAccounts - called by [Account : %s @ %s], Folder : %s",
            account.getDisplayName(), request.getRemoteAddr(), folder);
        Collection<Account> accounts = getDAOProvider().getAccountDAO().findAllByFolder(folder.getInfo());
        for (Account accountInfo : accounts) {
            accountInfo.revokeAllFolderPermission(folder.getInfo());
        }

        getDAOProvider().getAccountDAO().storeAll(accounts.toArray(new Account[0]));

        // The status is passed as the servlet int code rather than as a StatusCode.
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), HttpServletResponse.SC_OK);
    }

    // ===================================================================================
    // Removal
    // ===================================================================================

    public boolean purgeAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Purging the archive needs ADMIN access.
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    /**
     * Asks the folder service responsible for this folder to purge its file archive; a
     * RemoteCallException answers 500.
     */
    public void purge(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        Account account = getAccount();

        logAPI("FolderAPI#purge - called by [Account : %s @ %s], Folder : %s",
            account.getDisplayName(), request.getRemoteAddr(), folder);
        try {
            getFolderService(folder.getInfo()).purgeArchive(folder.getInfo());
            sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
        } catch (RemoteCallException e) {
            logAPI("Cannot purge folder %s", folder);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // ===================================================================================
    // Versions
    // ===================================================================================

    public boolean setVersionsAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    /**
     * Sets the number of archived versions kept per file through the folder's service.
     */
    public void setVersions(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        Account account = getAccount();
        logAPI("FolderAPI#setVersions - called by [Account : %s @ %s], Folder : %s", account.getDisplayName(),
                request.getRemoteAddr(), folder);

        // check parameters
        Integer versions;
        try {
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric value,
            // caught as RuntimeException and answered with 400; the number itself is not
            // range-checked here.
            versions = Integer.valueOf(request.getParameter("versions"));
        } catch (RuntimeException e) {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters", "versions"), StatusCode.BAD_REQUEST);
            return;
        }

        // set new archive mode
        try {
            getFolderService(folder.getInfo()).setArchiveMode(folder.getInfo(), versions);
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } catch (RemoteCallException e) {
            logAPI("Cannot set versions for folder %s", folder);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // ===================================================================================
    // Scan
    // ===================================================================================

    public boolean scanAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Scanning is limited to server admins.
        return hasServerAdminPermission();
    }

    /**
     * Stops the folder scanner's current scan, then scans this folder's local files. A scan that
     * reports changes answers "updated", otherwise "unchanged", both with 200.
     */
    public void scan(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);
        logAPI("FolderAPI#scan - called by [Account : %s @ %s], Folder : %s",
            account.getDisplayName(), request.getRemoteAddr(), folder);
        getController().getFolderRepository().getFolderScanner().abortScan();
        if (folder.scanLocalFiles()) {
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    // ===================================================================================
    // Delete
    // ===================================================================================

    public boolean deleteAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Deleting a folder needs READ_WRITE access.
        return isLoggedInAndHasAccess(request, AccessMode.READ_WRITE);
    }

    /**
     * Removes the folder on this node, or on the node given by serverID, through that node's
     * FolderService.
     */
    public void delete(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        Account account = getAccount();
        String serverID = request.getParameter("serverID");
        Member target = getController().getMySelf();

        if (StringUtils.isNotBlank(serverID)) {
            target = getController().getNodeManager().getNode(serverID);
        }
        // Read as null, or not this node and not completely connected; either case answers with
        // the server-not-found text but status 200.
        if (null == target || !target.isMySelf() && !target.isCompletelyConnected()) {
            sendMessageWithStatus(request, response, t(request, API_SERVER_NOT_FOUND), StatusCode.OK);
            return;
        }
        logAPI("FolderAPI#delete - called by [Account : %s @ %s], Folder : %s",
            account.getDisplayName(), request.getRemoteAddr(), folder);

        try {
            FolderService folderService = RemoteServiceRegistry.getServiceOnMember(getController(), target, FolderService.class);

            // Data is deleted unless deleteData is exactly "0": absent or "1" delete the files,
            // "0" keeps them.
            boolean deleteData = (request.getParameter("deleteData") == null) ||
                    !request.getParameter("deleteData").equals("0");

            folderService.removeFolder(folder.getInfo(), deleteData, true); // throws remote call exception
        } catch (RemoteCallException e) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
    }

    // ===================================================================================
    // Block / Unblock
    // ===================================================================================
    public boolean blockAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Blocking is limited to server admins.
        return hasServerAdminPermission();
    }

    /**
     * Marks the folder settings blocked, stores them and unmounts the folder if getFolder resolves
     * it. Works only with dynamic mounting enabled. An already blocked folder is left as is and
     * still answers "blocked", so repeated calls give the same answer.
     */
    public void block(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            sendError(request, response, "This call is only supported when folders.mount.dynamic=true is set in config");
            return;
        }

        String fID = getFolderID(request);
        FolderSettings fSettings = fsDAO.findById(fID);
        if (fSettings == null) {
            sendError(request, response, "Not found", StatusCode.NOT_FOUND.getCode());
            return;
        }
        if (!fSettings.isBlocked()) {
            fSettings.block();
            fsDAO.store(fSettings);
            // getFolder may return null here, and then there is no Folder to unmount.
            Folder filter = getFolder(request);
            if (filter != null) {
                ServerPlugin.findInstance(getController()).getFolderMounter().unmount(filter);
            }
            logInfo(account + ": Blocked access (" + fSettings.getBlocks() + ") to " + fSettings.getFolder());
        }

        sendMessageWithStatus(request, response, t(request, API_FOLDER_BLOCKED), StatusCode.OK);
    }

    public boolean unblockAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Unblocking is limited to server admins.
        return hasServerAdminPermission();
    }

    /**
     * Clears the block flag and stores the settings; the folder is not mounted by this call. An
     * unblocked folder answers "unblocked" without change.
     */
    public void unblock(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request); // Don't remove
        Account account = getAccount();

        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            sendError(request, response, "This call is only supported when folders.mount.dynamic=true is set in config");
            return;
        }

        String fID = getFolderID(request);
        FolderSettings fSettings = fsDAO.findById(fID);
        if (fSettings == null) {
            sendError(request, response, "Not found", StatusCode.NOT_FOUND.getCode());
            return;
        }

        if (fSettings.isBlocked()) {
            fSettings.unblock();
            fsDAO.store(fSettings);
            logInfo(account + ": Unblocked access (" + fSettings.getBlocks() + ") to " + fSettings.getFolder());
        }

        sendMessageWithStatus(request, response, t(request, API_FOLDER_UNBLOCKED), StatusCode.OK);
    }

    // ===================================================================================
    // Move & Copy
    // ===================================================================================

    public boolean moveAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Moving or copying needs READ_WRITE on the source folder; a different target folder is
        // checked separately in move.
        return isLoggedInAndHasAccess(request, AccessMode.READ_WRITE);
    }

    /**
     * Copies source to target, within the folder or into another folder given by targetID, and
     * removes the source afterwards when delete is true. The checks run in order: parameters,
     * source existence, edit lock, target folder access, containment, target parent, target
     * absence, self-nesting and quota; a scan then makes the folder pick up the change.
     */
    public void move(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        Account account = getAccount();
        String sourceParam = request.getParameter("source");
        String targetParam = request.getParameter("target");
        // The delete parameter turns the copy into a move.
        boolean move = Boolean.parseBoolean(request.getParameter("delete"));
        String targetFolderID = request.getParameter("targetID");

        // check parameters
        if (StringUtils.isBlank(sourceParam) || StringUtils.isBlank(targetParam)) {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }

        logAPI("FolderAPI#move - called by [Account : %s @ %s], Source : %s, Target : %s",
            account.getDisplayName(), request.getRemoteAddr(), sourceParam, targetParam);

        // check source
        FileInfo sourceFile = folder.getFile(FileInfoFactory.lookupInstance(folder.getInfo(), sourceParam));
        // The source must be known to the folder and present on disk.
        if (null == sourceFile || Files.notExists(sourceFile.getDiskFile(getController().getFolderRepository()))) {
            sendMessageWithStatus(request, response, t(request, API_FILE_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }

        // Not allowed if locked for editing here or on a server
        if (sourceFile.isLocked(getController()) && "edit".equals(getLockStatus(sourceFile))) {
            // Files being edited here or on a server cannot be moved; a plain "locked" state held
            // by another client does not block the move.
            sendMessageWithStatus(request, response, t(request, API_NOT_ALLOWED), StatusCode.METHOD_NOT_ALLOWED);
            return;
        }

        // check destination
        Folder targetFolder = null;
        // A targetID equal to the source folder's ID is treated as a move within the folder.
        if (StringUtils.isNotBlank(targetFolderID) && folder.getId().equals(targetFolderID)) {
            targetFolderID = null; // Same as source folder. null it.
        }
        Path targetFile;
        if (StringUtils.isNotBlank(targetFolderID)) {
            // Target is different Folder
            FolderInfo targetFolderInfo = getDAOProvider().getFolderInfoDAO().findByID(targetFolderID);
            if (targetFolderInfo == null) {
                sendMessageWithStatus(request, response, t(request, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
                return;
            }
            if (!getAccount().hasPermission(FolderPermission.readWrite(targetFolderInfo))) {
                sendMessageWithStatus(request, response, t(request, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
                return;
            }

            if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                ServerPlugin.findInstance(getController()).getFolderMounter().mount(targetFolderInfo);
            }

            targetFolder = targetFolderInfo.getFolder(getController());
            if (targetFolder == null) {
                sendMessageWithStatus(request, response, t(request, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
                return;
            }
            // The target parameter is resolved against the other folder's base directory.
            targetFile = targetFolder.getLocalBase().resolve(targetParam);
        } else {
            targetFile = folder.getLocalBase().resolve(targetParam);
        }

        // For moves within the folder, the normalized target must stay under the folder's base,
        // e.g. target "../x" normalizes outside it and answers 403.
        if (targetFolder == null && !targetFile.normalize().startsWith(folder.getLocalBase())) {
            // not allowed to move outside the folder
            sendMessageWithStatus(request, response, t(request, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
            return;
        }
        // Strips the file name from the target to get its parent, e.g. "docs/report.txt" gives
        // "docs/", while a bare "report.txt" gives "", the folder root.
        String targetDirString = targetParam.replace(Paths.get(targetParam).getFileName().toString(), "");
        if (targetFolder == null) {
            targetFolder = folder;
        }
        // The parent directory of the target must already exist; it is not created here.
        if (Files.notExists(targetFolder.getLocalBase().resolve(targetDirString))) {
            sendMessageWithStatus(request, response, t(request, "fapi.directory_not_found"), StatusCode.NOT_FOUND);
            return;
        }

        // An existing target answers 409; nothing is overwritten.
        if (Files.exists(targetFile)) {
            sendMessageWithStatus(request, response, t(request, "api.already_exists"), StatusCode.CONFLICT);
            return;
        }

        // Do not move a directory into itself
        Path sourceFilePath = sourceFile.getDiskFile(getController().getFolderRepository());
        // Moving a directory into one of its own subdirectories is refused with 400.
        if (PathUtils.isSubdirectory(sourceFilePath, targetFile)) {
            sendMessageWithStatus(request, response, t(request, "api.action_not_allowed"), StatusCode.BAD_REQUEST);
            return;
        }

        // checkQuota has already sent the error response when it returns false.
        if (!checkQuota(targetFolder, folder, sourceFilePath, request, response)) {
            return;
        }

        // The target folder performs the copy; a failure leaves the source as it is and answers
        // 500.
        boolean ok = targetFolder.copy(sourceFile, targetFile);
        if (!ok) {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }

        if (move) {
            // The source is removed only after a successful copy, recorded under the caller's
            // account.
            folder.removeFilesLocal(account.createInfo(), sourceFile);
        }

        if (targetFolder != null) {
            // Scans the target folder so its database learns about the new entry; see
            // triggerFolderScanBasedOnTarget.
            triggerFolderScanBasedOnTarget(sourceFile, targetFile, targetFolder);
        } else {
            triggerFolderScanBasedOnTarget(sourceFile, targetFile, folder);
        }

        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }


    /**
     * Works out the size of the source, the total of a directory tree or a single file's size, and
     * checks it against the storage of the target folder's owner. No owner means no limit; a
     * disabled subscription or too little space answers METHOD_FAILURE and returns false. Example:
     * storage size 100, space used 95 and a file of 10 give 100 - (95 + 10) = -5, so the copy is
     * refused.
     */
    private boolean checkQuota(Folder targetFolder, Folder sourceFolder, Path sourceFilePath, HttpServletRequest request, HttpServletResponse response) throws IOException {
        long fileSize;
        if (Files.isDirectory(sourceFilePath)) {
            long[] directorySizeAndCount = PathUtils.calculateDirectorySizeAndCount(sourceFilePath);
            fileSize = directorySizeAndCount[0];
        } else {
            fileSize = Files.size(sourceFilePath);
        }
        // Check quota of target user
        Account targetFolderOwner = getDAOProvider().getAccountDAO().findOwnerOfFolder(targetFolder.getInfo());
        // No owner: no quota to check
        if (targetFolderOwner == null) {
            return true;
        }
        if (targetFolderOwner.getOSSubscription().isDisabled()) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.METHOD_FAILURE);
            return false;
        }

        AccountDetails accDetails = AccountDetailsFactory.create(getController(), targetFolderOwner);
        long storageLeft = targetFolderOwner.getOSSubscription().getStorageSize() - (accDetails.getSpaceUsed() + fileSize);
        if (storageLeft < 0) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.METHOD_FAILURE);
            return false;
        }
        return true;
    }

    // ===================================================================================
    // Create
    // ===================================================================================

    @SuppressWarnings("Duplicates")
    public boolean createAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Any logged-in account may try; create then checks storage, target node and name.
        return Objects.nonNull(getAccount());
    }

    /**
     * Creates a new folder, optionally with a given ID, path, target node and encryption, through
     * the FolderService of the target node, and answers 201 with the folder's JSON and its ID.
     */
    public void create(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        String folderName = request.getParameter("name");
        String folderId = request.getParameter(FOLDER_ID_PARAM_NAME);
        String folderPath = request.getParameter("path");
        String serverID = request.getParameter("serverID");
        String encParam = request.getParameter("encrypted");
        Member target = getController().getMySelf();

        // Accounts whose subscription has no storage cannot create folders.
        if (!canCreatFolder(account)) {
            sendMessageWithStatus(request, response, t(request, "api.storage_exceeded"), StatusCode.BAD_REQUEST);
            return;
        }

        // Same node selection as delete: serverID picks another node, which must be completely
        // connected.
        if (StringUtils.isNotBlank(serverID)) {
            target = getController().getNodeManager().getNode(serverID);
        }
        if (null == target || !target.isMySelf() && !target.isCompletelyConnected()) {
            sendMessageWithStatus(request, response, t(request, API_SERVER_NOT_FOUND), StatusCode.OK);
            return;
        }

        // check parameters
        if (StringUtils.isBlank(folderName)) {
            // The name is required.
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }

        // Invalid characters are checked before trimming; surrounding spaces are removed only
        // afterwards.
        if (PathUtils.containsInvalidChar(folderName)) {
            sendMessageWithStatus(request, response, t(request, API_ILLEGAL_CHARACTERS), StatusCode.NOT_ACCEPTABLE);
            return;
        }
        folderName = folderName.trim();

        // create
        logAPI("FolderAPI#create - called by [Account : %s @ %s], Name : %s",
            account.getDisplayName(), request.getRemoteAddr(), folderName);
        FolderInfo folderInfo;
        boolean avoidDupes = ConfigurationEntry.FOLDER_CREATE_AVOID_DUPES
            .getValueBoolean(getController());
        if (avoidDupes) {
            Folder fo = getController().getFolderRepository().findExistingFolder(
                folderName);
            FolderInfo existingInfo = fo != null ? fo.getInfo() : null;
        }

        // A blank ID lets the factory choose one; otherwise the caller's ID is used with the name.
        if (StringUtils.isBlank(folderId)) {
            folderInfo = FolderInfoFactory.newTopFolder(folderName);
        } else {
            folderInfo = FolderInfoFactory.newTopFolder(folderId, folderName);
        }

        Path newFolderPath = null;
        boolean isEncrypted;
        // A path given by the caller becomes the folder's location; otherwise null is passed to
        // createFolder.
        if (StringUtils.isNotBlank(folderPath)) {
            // try to create at given path
            newFolderPath = Paths.get(folderPath);
        }
        try {
            logAPI("Creating folder:" + folderInfo + " by " + getAccount().getUsername());
            // Anything but "true" in any case means an unencrypted folder.
            isEncrypted = Boolean.parseBoolean(encParam);
            FolderService fs = RemoteServiceRegistry.getServiceOnMember(getController(), target, FolderService.class);
            // A folder ID already hosted by the target service answers 409 before anything is
            // created.
            if (fs.isHostedOnThisService(folderInfo)) {
                sendMessageWithStatus(request, response, t(request, "api.already_exists"), StatusCode.CONFLICT);
                return;
            }
            fs.createFolder(folderInfo, SyncProfile.getDefault(getController()), newFolderPath, isEncrypted);
        } catch (IllegalStateException | IllegalArgumentException foldOnOtherSev) {
            sendMessageWithStatus(request, response, t(request, "api.already_exists"), StatusCode.CONFLICT);
            return;
        } catch (RemoteCallException rce) {
            // Remote failures are logged with the folder and answered with 500.
            logWarning(folderInfo + ": " + rce, rce);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }

        // Return JSON object
        try {
            // Status and headers are set before the body, which nests the folder under "folder"
            // next to the message and the ID.
            RequestUtils.setJsonResponseHeaders(response);
            response.setStatus(StatusCode.CREATED.getCode());
            FolderJSONConverter fjc = new FolderJSONConverter(getController());

            Map stats = getDAOProvider().getFolderSettingsDAO().loadStatistics(Collections.singletonList(folderInfo));
            JSONWriter j = new JSONWriter(response.getWriter())
                    .object()
                    .key("message").value(t(request, "api.data_created"))
                    .key("id").value(folderInfo.id)
                    .key("statusCode").value(StatusCode.CREATED.getCode())
                    .key("statusName").value(StatusCode.CREATED.name())
                    .key("folder");

            fjc.writeSingle(j, folderInfo, account, stats);
            j.endObject();
            response.flushBuffer();
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        // The folder_created event is tracked only after the JSON reply was written; a
        // JSONException returns before it.
        AmplitudeTracker.getInstance().track(getAccount(), "folder_created");
    }

    // ===================================================================================
    // invite
    // ===================================================================================

    public boolean inviteAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Inviting needs ADMIN access.
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    public void invite(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Invites instead of granting directly; see setPermission0.
        setPermission0(request, response, true);
    }

    // ===================================================================================
    // setPermissions
    // ===================================================================================

    public boolean setPermissionAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Setting a permission needs ADMIN access.
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    public void setPermission(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Grants the permission at once through the security service; see setPermission0.
        setPermission0(request, response, false);
    }

    // ===================================================================================
    // setPublicPermissions
    // ===================================================================================

    public boolean setPublicPermissionAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Public web permissions are limited to server admins.
        return hasServerAdminPermission();
    }

    /**
     * Sets the folder's web permission to the access mode named by permission, e.g. "read" or
     * "READ" both parse to READ through uppercasing. A missing or unknown name throws and answers
     * 400; an error from the security service answers 500.
     */
    public void setPublicPermission(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Folder folder = getFolder(request);
        String permissionParam = request.getParameter("permission");

        AccessMode mode;

        try {
            mode = AccessMode.valueOf(permissionParam.trim().toUpperCase());
        } catch (Exception e) {
            sendMessageWithStatus(request, response, t(request, "api.permission_not_found"), StatusCode.BAD_REQUEST);
            return;
        }

        // set new permission for member
        logAPI("FoldersAPI#setPublicPermission - called by [Account : %s @ %s], Folder : %s",
            account.getDisplayName(), request.getRemoteAddr(), folder);
        FolderPermission newWebPermission = FolderPermission.get(folder.getInfo(), mode);
        try {
            SecurityService securityService = getService(SecurityService.class);
            securityService.setWebPermission(folder.getInfo(), newWebPermission);
        } catch (Exception e) {
            // Bad request
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }

        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    // ===================================================================================
    // getGroups
    // ===================================================================================

    public boolean getGroupsAllowed(HttpServletRequest request, HttpServletResponse response) {
        // READ access suffices to list groups.
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    /**
     * Sends the groups the converter reports for the folder as a result set.
     */
    public void getGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        Account account = getAccount();
        logAPI("FoldersAPI#getGroups - called by ["
                + getAccount()
                .getDisplayName()
                + " @ " + request.getRemoteAddr()
                + "] ID : " + folder.getId()
                + ", Folder Name : " + folder.getName());
        try {
            FolderJSONConverter fjc = new FolderJSONConverter(getController());
            sendResultSet(request, response, fjc.getGroups(folder.getInfo()));
        } catch (JSONException e) {
            logWarning("Failed to create JSON response for FoldersAPI#getGroups: "
                    + e.getMessage());
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // ===================================================================================
    // removeFolder
    // ===================================================================================

    public boolean removeFolderAllowed(HttpServletRequest request, HttpServletResponse response) {
        // No check here; removeFolder itself needs only a folder ID.
        return true;
    }

    /**
     * Removes the folder given by ID. If the folder DAO does not know the ID, a lookup instance is
     * built from it, so unknown IDs still reach the folder service. leave and removePermission are
     * passed on as the two flags, each true only for "true" in any case.
     */
    public void removeFolder(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String folderID = getFolderID(request);
        if (StringUtils.isEmpty(folderID)) {
            notFound(request, response, "Folder");
            return;
        }

        FolderInfo folder = getDAOProvider().getFolderInfoDAO().findByID(folderID);
        if (folder == null) {
            folder = FolderInfoFactory.lookupInstance(folderID);
        }
        Account account = getAccount();
        logAPI("FoldersAPI#removeFolder - called by [Account : %s @ %s] Folder : %s", account.getDisplayName(),
                request.getRemoteAddr(), folder);

        boolean leave = "true".equalsIgnoreCase(request.getParameter("leave"));
        boolean disconnect = "true".equalsIgnoreCase(request.getParameter("removePermission"));
        getService(FolderService.class).removeFolder(folder, leave, disconnect);
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
    }

    // ===================================================================================
    // leave
    // ===================================================================================

    public boolean leaveAllowed(HttpServletRequest request, HttpServletResponse response) {
        // READ access is enough to leave.
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    /**
     * Lets the caller leave a folder through the local folder service; owners are refused with
     * 400.
     */
    public void leave(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        Account account = getAccount();
        logInfo(MessageFormat.format("FoldersAPI#leave - called by [Account : {0} @ {1}] Folder : {2}",
                account.getDisplayName(), request.getRemoteAddr(), folder));

        if (account.hasOwnerPermission(folder.getInfo())) {
            logWarning(folder.getInfo() + ": Owner (" + account + ") not allowed to leave folder.");
            sendMessageWithStatus(request, response, t(request, API_NOT_ALLOWED), StatusCode.BAD_REQUEST);
            return;
        }

        getService(FolderService.class).leaveFolder(folder.getInfo());
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
    }

    // ===================================================================================
    // set base path
    // ===================================================================================

    public boolean setBasePathAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Base paths are set by server admins only.
        return hasServerAdminPermission();
    }

    /**
     * Moves a folder's storage base. Paths starting with "/" or "\" or containing ":" are taken as
     * absolute; others are resolved against the folders base dir, e.g. "archive" becomes <base
     * dir>/archive. A folder getFolder resolves is moved by setBasePath0; a folder known only by
     * ID gets its stored settings changed by setBasePath1.
     */
    public void setBasePath(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String basePathString = request.getParameter("basePath");

        if (StringUtils.isBlank(basePathString)) {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }

        Path basePath;
        if (basePathString.startsWith("/") || basePathString.startsWith("\\") || basePathString.contains(":")) {
            basePath = Paths.get(basePathString);
        } else {
            basePath = getController().getFolderRepository().getFoldersBasedir().resolve(basePathString);
        }
        // Invalid filename characters are removed from the whole path after it was built.
        basePath = PathUtils.removeInvalidFilenameChars(basePath);

        Folder folder = getFolder(request);
        String folderID = getFolderID(request);

        if (folder != null) {
            setBasePath0(request, response, folder, basePath);
        } else if (StringUtils.isNotBlank(folderID)) {
            setBasePath1(request, response, folderID, basePath);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
        }
    }

    // ===================================================================================
    // getAvailableUploadStorage
    // ===================================================================================

    public boolean getAvailableUploadStorageAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Decides by the folderId parameter instead of the usual ID parameter.
        Account account = this.getAccount();

        String folderId = request.getParameter("folderId");

        FolderInfo folderInfo = FolderInfoFactory.lookupInstance(folderId);
        // If the folder is not mounted, grant access regardless of the account
        if(folderInfo.getFolder(getController()) == null) {
            return true;
        }

        return account != null && account.hasWritePermissions(folderInfo);
    }

    /**
     * Reports available, used and total storage bytes for uploads into the folder named by
     * folderId, based on the caller's subscription when the caller owns the folder and on the
     * owner's otherwise.
     */
    public void getAvailableUploadStorage(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        Account account = getAccount();
        String folderId = request.getParameter("folderId");

        FolderInfo folderInfo = FolderInfoFactory.lookupInstance(folderId);
        boolean isFolderStatProvided = getDAOProvider().getFolderSettingsDAO().exists(folderInfo.getId());

        // Not found for a missing account, or for a non-empty folderId that the settings store
        // does not know; an empty folderId passes this test.
        if (account == null || !isFolderStatProvided && StringUtils.isNotEmpty(folderId)) {
            notFound(request, response, "Folder or account");
            return;
        }

        boolean isFolderAdmin = false;
        long leftStorage = 0;
        long usedStorage = 0;
        long totalSize = 0;
        String folderOwnerName = null;

        // Owner of the folder: use the account details of the logged in account
        if (account.hasOwnerPermission(folderInfo)) {
            // Math.max clamps a negative remainder to 0, e.g. total 5 and used 7 report 0 bytes
            // available.
            isFolderAdmin = true;
            AccountDetails accountDetails = collectAccountDetails(account);
            totalSize = account.getOSSubscription().getStorageSize();
            usedStorage = accountDetails.getSpaceUsed();
            leftStorage = Math.max(0, totalSize - usedStorage);
            folderOwnerName = account.getDisplayName();
        } else {
            // Otherwise use the account details of the folder owner
            Account ownerAccount = getDAOProvider().getAccountDAO().findOwnerOfFolder(folderInfo);
            // No owner found: no limit
            if (ownerAccount == null) {
                // No owner means no limit: available and total are Long.MAX_VALUE, used stays 0
                // and folderOwnerName stays null.
                leftStorage = totalSize = Long.MAX_VALUE;
            } else {
                AccountDetails accountDetails = collectAccountDetails(ownerAccount);
                totalSize = ownerAccount.getOSSubscription().getStorageSize();
                usedStorage = accountDetails.getSpaceUsed();
                leftStorage = Math.max(0, totalSize - usedStorage);
                folderOwnerName = ownerAccount.getDisplayName();
            }
        }

        JSONObject json = new JSONObject();
        json.put("availableStorageBytes", leftStorage);
        json.put("usedStorageBytes", usedStorage);
        json.put("totalStorageBytes", totalSize);
        json.put("isFolderOwner", isFolderAdmin);
        // org.json's put removes the key for a null value, so folderOwnerName is absent from the
        // reply when no owner was found.
        json.put("folderOwnerName", folderOwnerName);
        sendJSONObject(request, response, json);

    }

    // ===================================================================================
    // Helper methods
    // ===================================================================================

    @Deprecated
    private void sendResponse(HttpServletResponse response, FolderInfo folder, String message)
        throws IOException
    {
        // Writes {"ID": ..., "message": ...} with whatever status is already set on the response;
        // a JSONException is only logged.
        try {
            logInfo(message);
            JSONWriter r = new JSONWriter(response.getWriter());
            r.object();
            r.key("ID").value(folder.id);
            r.key("message").value(message);
            r.endObject();
        } catch (JSONException e) {
            logFine("Problem sending response message '" + message + "': "
                    + e);
        }
    }

    /**
     * Trims the value and drops one leading "/" before the request URI is split into segments.
     */
    private static String removeSlashes(String value) {
        String result = value.trim();
        if (result.startsWith("/")) {
            result = result.substring(1);
        }

        if (result.endsWith("/")) {
            result = result.substring(0, value.length() - 2);
        }
        return result;
    }

    /**
     * The directory parameter wins. Otherwise the decoded request URI is split at "/", its first
     * two segments and the folder segment are skipped and the rest joined with "/", e.g.
     * "/a/b/f/docs/sub" gives "docs/sub". If the request's file info is a file whose name ends the
     * path, that name is cut off again.
     */
    private String getDirectoryPathFromRequest(HttpServletRequest request) {
        String directoryPath = request.getParameter("directory");
        if (StringUtils.isBlank(directoryPath)) {
            List<String> path = new LinkedList<>();
            // "+" is escaped as %2b before decoding, so the decoder turns it back into a literal
            // plus in a name.
            String reqURI = removeSlashes(VelocityTools.URLDecode(request.getRequestURI().replaceAll("\\+", "%2b")));
            StringTokenizer st = new StringTokenizer(reqURI, "/");
            // The URI needs at least two segments; StringTokenizer.nextToken throws
            // NoSuchElementException otherwise.
            st.nextToken();
            st.nextToken(); // path
            if (st.hasMoreTokens()) {
                st.nextToken(); // Skip folder
            }
            String p = "";
            path.add(p);
            if (st.hasMoreTokens()) {
                directoryPath = "";
                while (st.hasMoreTokens()) {
                    String t = st.nextToken();
                    directoryPath += t;
                    path.add(t);
                    if (st.hasMoreTokens()) {
                        directoryPath += "/";
                    }
                }
                logFine("Path: " + directoryPath);
            } else {
                logFine("Path: /");
                directoryPath = "";
            }
            FileInfo orgFolderInfo = getFileInfo(request); // Folder or File
            try {
                // For a file, the path is trimmed to its directory: "docs/a.txt" becomes "docs",
                // and a bare "a.txt" becomes "". A RuntimeException during this is logged and the
                // untrimmed path returned.
                if (orgFolderInfo != null && (orgFolderInfo.isFile() && !path.isEmpty())) {
                    path.remove(path.size() - 1);
                    // subfile
                    if (directoryPath.endsWith(orgFolderInfo.getFilenameOnly())) {
                        // File name is part of the path
                        int i = directoryPath.lastIndexOf('/');
                        if (i >= 0) {
                            directoryPath = directoryPath.substring(0, i);
                        } else {    // No sub path remove file name from path
                            directoryPath = directoryPath.replace(orgFolderInfo.getFilenameOnly(), "");
                        }
                    }
                }
            } catch (RuntimeException e) {
                logWarning("Unable to remove last part of path: " + directoryPath + ". ", e);
            }
        }
        return directoryPath;
    }

    /**
     * Checks if a storage location is occupied by another folder or folder settings. Used to
     * determine whether the folder's basedir in the storage location can be changed.
     */
    private boolean isLocationOccupied(FolderInfo folder, Path basePath, FolderRepository repository) {
        // Occupied means either stored settings found by the path's string belong to another
        // folder, or another folder from getFolders(true) already uses exactly this local base.
        // The folder itself never counts as an occupant.
        FolderSettings fs = getDAOProvider().getFolderSettingsDAO().loadByName(basePath.toString());
        if (fs != null && !fs.getFolder().equals(folder)) {
            logWarning("Unable to move " + folder + " to new base dir " + basePath + ": Already occupied by folder " + fs.getFolder());
            return true;
        }
        for (Folder otherFolder : repository.getFolders(true)) {
            if (!otherFolder.getInfo().equals(folder) && otherFolder.getLocalBase().equals(basePath)) {
                logWarning("Unable to move " + folder + " to new base dir " + basePath + ": Already occupied by folder " + otherFolder);
                return true;
            }
        }
        return false;
    }


    /**
     * Moves a live folder to a new base by removing it from the repository and creating it again
     * from a copy of its info with the same sync profile, download script, versions per file,
     * sync-pattern flag and sync warning seconds, then copying its disk item filter patterns. When
     * the folder has a commit dir, the new folder goes to basePath/.temp-dir and basePath becomes
     * its sync info dir. Any exception is logged and reported as false.
     */
    private boolean transferFolder(Folder folder, FolderRepository fRepo, Path basePath) {
        try {
            fRepo.removeFolder(folder, true);

            Path syncInfoDir = null;
            if (folder.getCommitDir() != null) {
                // Create the folder in a temp dir below the new base dir
                syncInfoDir = basePath;
                basePath = basePath.resolve(".temp-dir");
                PathUtils.setAttributesOnWindows(basePath, true, true);
            }
            FolderInfo folderInfo = FolderInfoFactory.copyFrom(folder);
            Folder newFolder = fRepo.createFolder(
                    folderInfo,
                    new de.prinonor.powerfolder.disk.FolderSettings(
                            basePath,
                            folder.getSyncProfile(),
                            folder.getDownloadScript(),
                            folder.getFileArchiver().getVersionsPerFile(),
                            folder.isSyncPatterns(),
                            syncInfoDir,
                            folder.getSyncWarnSeconds()));

            folder.getDiskItemFilter().getPatterns().forEach(newFolder::addPattern);
            return true;
        } catch (Exception ex) {
            logWarning("Unable to move " + folder + " to new base dir " + basePath + ": " + ex);
            return false;
        }
    }

    /**
     * Reads the folder identity from <dir>/<system subdir>/FolderStatistic; a missing file, a
     * failed load or any exception gives null, so callers can skip the directory.
     */
    private FolderInfo getFolderInfoFromPath(Path dir) {
        try {
            Path systemPath = dir.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
            if (Files.notExists(systemPath)) {
                return null;
            }

            Path folderStatisticPath = systemPath.resolve("FolderStatistic");
            if (Files.notExists(folderStatisticPath)) {
                return null;
            }

            FolderStatisticInfo fsi = FolderStatisticInfo.load(folderStatisticPath);
            return fsi == null ? null : fsi.getFolder();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Restores an archived folder with its recorded permissions. loadPermissionInformation reads
     * the Members CSV into a map from Account or Group to FolderPermission; the OWNER row picks
     * the account whose folder directory becomes the target. The archived directory is moved there
     * if the target is absent or empty, the Members CSV is moved into the system subdir, the
     * folder is created in the repository and each account or group gets its recorded permission.
     * Returns false when no permissions load, the folder ID is already known or the move fails.
     */
    private boolean restoreFolder(Path deletedFolderDir) {

        // Read the permissions from the Members CSV file
        var folderAccountAsMemberPermission = loadPermissionInformation(deletedFolderDir);

        // Skip if empty
        if (folderAccountAsMemberPermission == null || folderAccountAsMemberPermission.isEmpty()) {
            return false;
        }

        // Find account permission
        Account permittedAccount = null;
        FolderInfo newFolderInfo = null;
        // The permissions are built with the folder info parsed from the CSV, so newFolderInfo can
        // come from whichever entry is read last; permittedAccount becomes an account holding
        // OWNER, if a row grants it.
        for (Object key : folderAccountAsMemberPermission.keySet()){
            FolderPermission perm = folderAccountAsMemberPermission.get(key);
            newFolderInfo = perm.getFolder();

            if (perm.getMode() == AccessMode.OWNER && key instanceof Account) {
                permittedAccount = (Account) key;
                continue;
            }


        }

        // A folder whose ID is already in the settings store is left in the archive.
        boolean alreadyRestored = getDAOProvider().getFolderSettingsDAO().exists(newFolderInfo.getId());
        if (alreadyRestored) {
            logWarning(newFolderInfo + ": Unable to restore, already existing.");
            return false;
        }

        boolean isEncrypted = EncryptedFileSystemUtils.endsWithEncryptionSuffix(deletedFolderDir);
        Path targetDir = ServerFolderService.createEncryptableFolderDir(getController(), permittedAccount, newFolderInfo, isEncrypted);

        if (Files.notExists(targetDir) || PathUtils.isEmptyDir(targetDir)) {
            try {
                // The empty target is deleted so Files.move can create it under the ensured
                // parent.
                Files.deleteIfExists(targetDir);
                Files.createDirectories(targetDir.getParent());
                // The archive directory is moved, not copied; Files.move of a non-empty directory
                // to another file store throws an IOException, which lands in the catch below.
                Files.move(deletedFolderDir, targetDir);

                // Move Members_.csv out of root of folder
                moveMembersFileToHiddenDir(targetDir);
            } catch (IOException e) {
                logWarning(newFolderInfo + ": Problem while restoring to "
                        + targetDir + " from " + deletedFolderDir + ": " + e);
                return false;
            }
        } else {
            logWarning(newFolderInfo + ": Unable to restore. Restore target dir not empty: "
                    + targetDir);
            return false;
        }

        de.prinonor.powerfolder.disk.FolderSettings folderSettings = new de.prinonor.powerfolder.disk.FolderSettings(
                targetDir, SyncProfile.getDefault(getController()),
                ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController()));
        // The folder is registered with the default sync profile and the default archive version
        // count.
        Folder newFolder = getController().getFolderRepository().createFolder(newFolderInfo, folderSettings, true, true);
        logInfo(newFolder + ": Restored at " + targetDir + ". Owner: " + permittedAccount);

        // Now set permission in powerfolder
        for (Object key : folderAccountAsMemberPermission.keySet()){
            FolderPermission perm = folderAccountAsMemberPermission.get(key);

            if (key instanceof Account) {
                Account account = (Account) key;
                account.revokeAllFolderPermission(newFolderInfo);
                account.grant(perm);
                getDAOProvider().getAccountDAO().store(account);
                logInfo(newFolder + ": " + account + " has " + perm.getMode());
            } else if (key instanceof Group) {
                Group group = (Group) key;
                group.revokeAllFolderPermissions(newFolderInfo);
                group.grant(perm);
                getDAOProvider().getGroupDAO().store(group);
                logInfo(newFolder + ": " + group + " has " + perm.getMode());
            }

        }

        return true;
    }

    /**
     * Manual restore of a folder with permission - alternative approach when standard restore fails.
     * This restores the folder and assigns admin permission to the specified account.
     */
    private boolean manuallyRestoreFolderWithPermission(Path deletedFolderDir, FolderInfo folderInfo, Account targetAccount) {
        // Unlike restoreFolder, it needs no Members CSV, leaves any CSV where it is and grants
        // ADMIN to the one target account. Any exception is logged and reported as false.
        try {
            logInfo("Manually restoring folder " + folderInfo.getName() + " for account " + targetAccount.getUsername());

            // Check if already existing
            boolean alreadyRestored = getDAOProvider().getFolderSettingsDAO().exists(folderInfo.getId());
            if (alreadyRestored) {
                logWarning(folderInfo + ": Unable to restore, already existing.");
                return false;
            }

            // Create target directory
            boolean isEncrypted = EncryptedFileSystemUtils.endsWithEncryptionSuffix(deletedFolderDir);
            // The target directory belongs to targetAccount, whoever owned the folder before.
            Path targetDir = ServerFolderService.createEncryptableFolderDir(getController(), targetAccount, folderInfo, isEncrypted);

            if (Files.notExists(targetDir) || PathUtils.isEmptyDir(targetDir)) {
                try {
                    Files.deleteIfExists(targetDir);
                    Files.createDirectories(targetDir.getParent());
                    Files.move(deletedFolderDir, targetDir);
                } catch (IOException e) {
                    logWarning(folderInfo + ": Problem while restoring to " + targetDir + " from " + deletedFolderDir + ": " + e);
                    return false;
                }
            } else {
                logWarning(folderInfo + ": Unable to restore. Restore target dir not empty: " + targetDir);
                return false;
            }

            // Create folder in repository
            de.prinonor.powerfolder.disk.FolderSettings folderSettings = new de.prinonor.powerfolder.disk.FolderSettings(
                    targetDir, SyncProfile.getDefault(getController()),
                    ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController()));
            Folder newFolder = getController().getFolderRepository().createFolder(folderInfo, folderSettings, true, true);

            if (newFolder == null) {
                logWarning("Failed to create folder in repository: " + folderInfo);
                return false;
            }

            // Grant admin permission to the account
            FolderAdminPermission adminPermission = FolderPermission.admin(folderInfo);
            // revokeAllFolderPermission runs first so the ADMIN grant replaces the account's
            // earlier permission on the folder.
            targetAccount.revokeAllFolderPermission(folderInfo);
            targetAccount.grant(adminPermission);
            getDAOProvider().getAccountDAO().store(targetAccount);

            logInfo(newFolder + ": Manually restored at " + targetDir + ". Owner: " + targetAccount.getUsername() + " with ADMIN permission");
            return true;

        } catch (Exception e) {
            logWarning("Error manually restoring folder " + folderInfo + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Maps each restorable archived folder to its owner's OID. Callers who can see all folders get
     * every account directory under the archive scanned; others only the directory named after
     * their sanitized username.
     */
    private Map<FolderInfo, String> getDeletedFoldersFromArchive(Account account, String keyword, boolean canSeeAllFolders) {
        Map<FolderInfo, String> deletedFoldersInfo = new HashMap<>();

        String deletedFoldersBaseDir = ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getValue(getController());
        Path deletedFoldersPath = getController().getFolderRepository().getFoldersBasedir().resolve(deletedFoldersBaseDir);

        if (Files.notExists(deletedFoldersPath)) {
            return deletedFoldersInfo;
        }

        if (canSeeAllFolders) {
            try (DirectoryStream<Path> accountStream = Files.newDirectoryStream(deletedFoldersPath)) {
                for (Path accountDir : accountStream) {
                    // Entries that are not directories are skipped.
                    if (Files.isDirectory(accountDir)) {
                        scanArchiveAccountDirectory(accountDir, keyword, deletedFoldersInfo);
                    }
                }
            } catch (IOException e) {
                logWarning("Error scanning system archive: " + e);
            }
        } else {
            Path userDir = deletedFoldersPath.resolve(PathUtils.removeInvalidFilenameChars(account.getUsername()));
            if (Files.exists(userDir) && Files.isDirectory(userDir)) {
                scanArchiveAccountDirectory(userDir, keyword, deletedFoldersInfo);
            }
        }

        return deletedFoldersInfo;
    }

    /**
     * For each folder directory, the folder info comes from the Members CSV or, failing that, from
     * extractFolderInfoFromArchive, and the owner OID from resolveOwnerIdentifier. A folder is
     * skipped if no info or owner is found, if its ID is already in the settings store or if it
     * does not match the keyword. Errors of one directory are logged and the scan goes on.
     */
    private void scanArchiveAccountDirectory(Path accountDirInArchive, String keyword, Map<FolderInfo, String> deletedFoldersInfo) {
        try (DirectoryStream<Path> folderStream = Files.newDirectoryStream(accountDirInArchive)) {
            for (Path folderDirInArchive : folderStream) {
                if (!Files.isDirectory(folderDirInArchive)) continue;

                try {
                    var permissionsMap = loadPermissionInformation(folderDirInArchive);
                    FolderInfo folderInfo = null;
                    Account ownerAccount = null;

                    if (permissionsMap != null && !permissionsMap.isEmpty()) {
                        // Stops at the first OWNER entry held by an account; folderInfo is set
                        // from each permission seen, all of which carry the CSV's folder.
                        for (Object key : permissionsMap.keySet()) {
                            FolderPermission perm = permissionsMap.get(key);
                            folderInfo = perm.getFolder();

                            if (perm.getMode() == AccessMode.OWNER && key instanceof Account) {
                                ownerAccount = (Account) key;
                                break;
                            }
                        }
                    }

                    if (folderInfo == null) {
                        folderInfo = extractFolderInfoFromArchive(folderDirInArchive);
                        if (folderInfo == null) continue;
                    }

                    String ownerAccountOID = resolveOwnerIdentifier(ownerAccount, accountDirInArchive);

                    if (ownerAccountOID == null) {
                        continue;
                    }

                    // Folders already active again are not offered as restorable.
                    if (getDAOProvider().getFolderSettingsDAO().exists(folderInfo.getId())) {
                        continue;
                    }

                    // Same matching rule as the keyword filter in getAll.
                    if (StringUtils.isNotBlank(keyword) && !matchesQuery(folderInfo, keyword)) continue;

                    deletedFoldersInfo.put(folderInfo, ownerAccountOID);

                } catch (Exception e) {
                    logWarning("Error reading deleted folder: " + folderDirInArchive + ": " + e);
                }
            }
        } catch (IOException e) {
            logWarning("Error scanning archive directory: " + accountDirInArchive + ": " + e);
        }
    }

    /**
     * Returns the OID of the owner account, or of the account named like the
     * archive account directory, or null if neither is known.
     */
    private String resolveOwnerIdentifier(Account ownerAccount, Path accountDirInArchive) {
        if (ownerAccount != null) {
            return ownerAccount.getOID();
        }
        String accountFolderName = accountDirInArchive.getFileName().toString();
        Account resolvedAccount = getDAOProvider().getAccountDAO().findByUsername(accountFolderName);
        return resolvedAccount != null ? resolvedAccount.getOID() : null;
    }

    private boolean matchesQuery(FolderInfo fInfo, String queryParam) {
        // Name match ignores case, ID match does not; e.g. query "REP" matches the name "reports"
        // but not an ID containing only "rep".
        String query = queryParam.toLowerCase();
        return fInfo.getName().toLowerCase().contains(query) ||
                fInfo.getId().contains(queryParam);
    }

    /**
     * Builds metadata for folders with system-archive flag.
     *
     * @param paginatedFolders The folders on current page (after pagination)
     * @param deletedFolders Set of folders that are from deleted/archived contents
     * @param deletedFolderInfos Map of FolderInfo to the OID of its owner account
     * @return Map of custom attributes per archived FolderInfo
     */
    private Map<FolderInfo, Map<String, Object>> buildSystemArchiveMetadata(
            List<FolderInfo> paginatedFolders,
            Set<FolderInfo> deletedFolders,
            Map<FolderInfo, String> deletedFolderInfos
    ) {
        Map<FolderInfo, Map<String, Object>> customAttributes = new HashMap<>();

        // Only folders on the current page get attributes; each gets systemArchive true and, when
        // the owner is known, ownerAccountId.
        for (FolderInfo folder : paginatedFolders) {
            if (deletedFolders.contains(folder)) {
                Map<String, Object> attrs = new HashMap<>();
                attrs.put("systemArchive", true);

                String ownerAccountOID = deletedFolderInfos.get(folder);
                if (ownerAccountOID != null) {
                    attrs.put("ownerAccountId", ownerAccountOID);
                }

                customAttributes.put(folder, attrs);
            }
        }

        return customAttributes;
    }

    /**
     * Derives the folder info of an archived folder from its Members CSV: the folder name is the
     * text between the first and last underscore of the file name, and the ID comes from the first
     * row starting with "#FolderId: ". Example: "Members_Reports_owner1.csv" gives the name
     * "Reports". Names containing "no_owner", or with fewer than two underscores, fall back to the
     * directory name without a trailing ".crypto".
     */
    private FolderInfo extractFolderInfoFromArchive(Path folderDir) {
        Path membersFile = findMembersFile(folderDir);
        if (membersFile == null) {
            logFine(folderDir + ": Members.csv not found");
            return null;
        }

        String fileName = membersFile.getFileName().toString();
        int first = fileName.indexOf("_");
        int last = fileName.lastIndexOf("_");

        String folderName;

        // The no_owner test matters because "Members_Reports_no_owner.csv" would otherwise yield
        // "Reports_no" between its first and last underscore.
        if (first > 0 && last > 0 && first < last && !fileName.contains("no_owner")) {
            folderName = fileName.substring(first + 1, last);
        } else {
            folderName = folderDir.getFileName().toString();
            if (folderName.endsWith(".crypto")) {
                folderName = folderName.substring(0, folderName.length() - ".crypto".length());
            }
        }

        try (BufferedReader br = Files.newBufferedReader(membersFile, Convert.UTF8)) {
            CSVReader reader = new CSVReader(br, ',', '\"', 0);
            List<String[]> allElements = reader.readAll();
            for (String[] tokens : allElements) {
                // Only the first column of a row is read; the first "#FolderId: " row ends the
                // search.
                String id = tokens[0];
                if (!id.startsWith("#FolderId: ")) {
                    continue;
                }
                String folderIdStr = id.substring("#FolderId: ".length());
                FolderInfo foundFolderInfo = FolderInfoFactory.unmarshallExistingTopFolder(folderIdStr, folderName, 0);
                logFine("Extracted FolderInfo from backup: " + foundFolderInfo);
                return foundFolderInfo;
            }
        } catch (IOException e) {
            logWarning(folderDir + ": Problem reading Members CSV: " + e);
        }

        return null;
    }

    /**
     * Reads the folder permissions from the Members_*.csv file of a deleted folder.
     */
    private Map<Object, FolderPermission> loadPermissionInformation(Path folderLocationPath) {
        // Builds the permission map of an archived folder from its Members CSV. The owner is taken
        // from the file name after the last underscore, without ".csv", or from the name of the
        // parent account directory, and must exist as an account or the method returns null. Rows:
        // "#FolderId: " sets the folder, other "#" rows are skipped, three columns are name, OID
        // and mode, two columns are name and mode. Names starting with "Group" are looked up as
        // groups by OID; others as accounts by OID, then by username.
        FolderInfo folderInfo = null;

        Path membersCsvPath = findMembersFile(folderLocationPath);
        if (membersCsvPath == null) {
            logWarning(folderLocationPath + ": Unable to restore Members.csv not found");
            return null;
        }

        String membersCvsFileName = membersCsvPath.getFileName().toString();
        String owner = null;
        String folderName = null;
        int first = membersCvsFileName.indexOf("_");
        int last = membersCvsFileName.lastIndexOf("_");
        if (first > 0 && last > 0 && first < last && !membersCvsFileName.contains("no_owner")) {
            // Example: "Members_Reports_owner1.csv" has its first underscore at 7 and its last at
            // 15, so the owner is substring(16, 22) = "owner1" and the folder name "Reports".
            owner = membersCvsFileName.substring(last + 1, membersCvsFileName.length() - 4);
            if ("no_owner".equalsIgnoreCase(owner)) {
                owner = null;
            }
            folderName = membersCvsFileName.substring(first + 1, last);
        } else {
            // Otherwise the name of the folder's directory is the folder name.
            folderName = folderLocationPath.getFileName().toString();
            if (folderName.endsWith(".crypto")) {
                folderName = folderName.substring(0, folderName.length() - ".crypto".length());
            }
        }

        if (owner == null) {
            //  take owner account from the parent folder name in "deleted" folder
            owner = folderLocationPath.getParent().getFileName().toString();
        }
        // An unknown owner makes the whole file unusable; the known owner is also compared against
        // OWNER rows below.
        Account ownerAccount = getDAOProvider().getAccountDAO().findByUsername(owner);
        if (ownerAccount == null) {
            logWarning(folderName + ": Owner account " + owner
                    + " not found. " + folderLocationPath);
            return null;
        }

        logFine(folderName + ": Restoring folder of "
                + owner + ". " + folderLocationPath);

        Map<Object, FolderPermission> m2Permissions = new HashMap<>();

        try(BufferedReader br = Files.newBufferedReader(membersCsvPath, Convert.UTF8)) {
            CSVReader reader = new CSVReader(br, ',', '\"', 0);
            List<String[]> allElements = reader.readAll();
            for (String[] tokens : allElements) {
                String id = tokens[0];
                if (id.startsWith("#FolderId: ")) {
                    String folderIdStr = id.substring("#FolderId: ".length());
                    folderInfo = FolderInfoFactory.unmarshallExistingTopFolder(folderIdStr, folderName, 0);
                    logFine("Found " + folderInfo);
                    continue;
                }
                if (id.startsWith("#")) {
                    continue;
                }

                String memberName = null;
                String oid = null;
                String permissionName = null;

                // Example: "user1,READ" reads as name and mode without an OID; rows with any other
                // column count are logged and skipped.
                if (tokens.length == 3) {
                    memberName = tokens[0];
                    oid = tokens[1];
                    permissionName = tokens[2];

                } else if (tokens.length == 2) {
                    memberName = tokens[0];
                    permissionName = tokens[1];

                } else {
                    logWarning(folderInfo + ": Unable to parse row: " + tokens[0]);
                    continue;
                }

                // AccessMode.valueOf needs the exact constant name; a wrong name throws
                // IllegalArgumentException, which the RuntimeException catch turns into a null
                // result for the whole file.
                FolderPermission permission = FolderPermission.get(
                    folderInfo, AccessMode.valueOf(permissionName));

                // Groups without an OID column cannot be found, since groups are looked up by OID
                // only.
                if (memberName.startsWith("Group")) {
                    // This is a group
                    Group group = null;
                    if (oid != null) { // old level token have no OID
                        group = getDAOProvider().getGroupDAO().findByOID(oid);
                    }

                    if (group == null) {
                        logWarning(folderInfo + ": " + memberName + " not found with "
                                        + "permission " + permission.getMode());
                    } else {
                        m2Permissions.put(group , permission);
                        logInfo(folderInfo + ": Group " + group.getName() + " has "
                                + permission.getMode());
                    }
                } else {
                    // This is a regular member
                    Account member = null;
                    // An OID that no longer resolves falls back to the username in the first
                    // column.
                    if (oid != null) {
                        member = getDAOProvider().getAccountDAO().findByOID(oid);
                    }
                    if (member == null) {
                        member = getDAOProvider().getAccountDAO().findByUsername(memberName);
                    }


                    if (member == null) {
                        logWarning(folderInfo + ": Member " + memberName
                                + " not found with permission "
                                + permission.getMode());
                    } else {
                        m2Permissions.put(member, permission);
                        logInfo(folderInfo + ": Member " + member.getUsername()
                                + " has " + permission.getMode());

                        // sanity: member of same user
                        if (permission.getMode().equals(AccessMode.OWNER)
                            && !member.equals(ownerAccount)) {
                            logWarning(folderInfo + ": Owner mismatch. Expected: "
                                + ownerAccount + ", found in Members.csv: " + member);
                        }
                    }
                }
            }
            // The map may be empty, which restoreFolder treats like a missing file.
            return m2Permissions;

        } catch (RuntimeException e) {
            logWarning(folderLocationPath + ": Problem while reading permission information. " + e, e);
        } catch (IOException e) {
            logWarning(folderLocationPath + ": Problem while reading permission information. " + e);
        }
        return null;
    }

    /**
     * Searches the system subdir first and then the folder root for a file matching
     * "Members_*.csv" and returns the first one found; DirectoryStream defines no order, so with
     * several matches any one may come back. Returns null when none exists.
     */
    private Path findMembersFile(Path folderLocation) {
        Path systemSubDir = folderLocation.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
        if (Files.exists(systemSubDir)) { // Search new structure first
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(systemSubDir, "Members_*.csv")) {
                for (Path membersPath : stream) {
                    return membersPath;
                }
            } catch (IOException e) {
                logWarning(systemSubDir + ": while finding permission information file Members_: " + e);
            }
        }

        if (Files.exists(folderLocation)) { // Then search in old structure
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folderLocation, "Members_*.csv")) {
                for (Path membersPath : stream) {
                    return membersPath;
                }
            } catch (IOException e) {
                logWarning(folderLocation + ": while finding permission information file Members_: " + e);
            }
        }

        return null;
    }

    /**
     * Moves each Members_*.csv from the folder root into the system subdir, creating it if needed
     * and replacing a file of the same name there. An error is logged and files not yet moved stay
     * where they are.
     */
    private void moveMembersFileToHiddenDir(Path folderLocation) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folderLocation, "Members_*.csv")) {
            for (Path membersPath : stream) {
                Path sysDir = folderLocation.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
                Files.createDirectories(sysDir);
                Path targetMembersPath = sysDir.resolve(membersPath.getFileName());

                Files.move(membersPath, targetMembersPath, StandardCopyOption.REPLACE_EXISTING);
                logInfo("Moved Members CSV to " + targetMembersPath);
            }
        } catch (IOException e) {
            logWarning(folderLocation + ": Problem while moving Members CSV file: " + e);
        }
    }

    /**
     * Copies the folders into a set ordered by FolderInfoNameComparator, which fixes the order
     * getAll pages in.
     */
    private Set<FolderInfo> resortFolderByName(Set<FolderInfo> folders) {
        Set<FolderInfo> result = new TreeSet<>(FolderInfoNameComparator.INSTANCE);
        result.addAll(folders);
        return result;
    }

    /**
     * True when the folder DAO returns at least one deleted entry for the directory's relative
     * name.
     */
    private boolean hasDeletedFiles(Folder folder, FileInfo dirInfo) {
        return !folder.getDAO()
                .findInDirectory(null, dirInfo.getRelativeName(), true)
                .stream()
                .filter(FileInfo::isDeleted)
                .collect(Collectors.toList())
                .isEmpty();
    }

    /**
     * A directory triggers a scan of the whole folder; a file triggers scans of the source entry
     * and of a modified entry for the target path, attributed to this node and the caller's
     * account.
     */
    private void triggerFolderScanBasedOnTarget(FileInfo file, Path target, Folder folder) {
        if (file.isDiretory()) {
            folder.scanLocalFiles();
        } else {
            folder.scanChangedFile(file);
            folder.scanChangedFile(FileInfoFactory.modifiedFile(file, folder, target,
                getController().getMySelf().getInfo(), getAccount().createInfo(), null));
        }
    }

    /**
     * Example: a subscription with storage size 0 cannot create folders; any positive size can.
     */
    private boolean canCreatFolder(Account account) {
        return account.getOSSubscription().getStorageSize() > 0;
    }

    /**
     * Returns "edit" (=up & download) for a file under folder sync control
     * that is locked here or on a server.
      */
    private String getLockStatus(FileInfo fInfo) {
        // Returns null for an unlocked file and "locked" for a lock held by a node that is neither
        // this one nor a connected server; servers are checked only when this node is not the
        // holder.
        Lock lock = fInfo.getLock(getController());
        String webSyncStatus = null;
        if (lock != null) {
            // locked by user?
            webSyncStatus = "locked";
            // locked by this webapp?
            if (lock.getMemberInfo().equals(getController().getMySelf().getInfo())) {
                webSyncStatus = "edit";
            } else { // locked by server?
                List<Member> servers = getController().getNodeManager().getNodesAsCollection().stream().
                        filter(Member::isServer).filter(m -> m.getInfo().equals(lock.getMemberInfo())).
                        collect(Collectors.toList());
                if (!servers.isEmpty()) {
                    webSyncStatus = "edit";
                }
            }
        }
        return webSyncStatus;
    }

    /**
     * Grants or invites a permission for an account. The account is found by accountOID, then by
     * the trimmed, lowercased username; a missing account may be created unless createAccount is
     * "0" or the LDAP rules forbid it. With inviteAction an Invitation is sent through the folder
     * service; otherwise the permission is set at once through the security service. The reply
     * goes through sendResponse.
     */
    private void setPermission0(HttpServletRequest request, HttpServletResponse response, boolean inviteAction) throws IOException {
        Folder folder = getFolder(request);
        Account account = getAccount();
        logAPI("FoldersAPI#setPermission - called by [Account : %s @ %s], Folder : %s",
            account.getDisplayName(), request.getRemoteAddr(), folder);

        // Receive optional account ID
        String accountOID = request.getParameter("accountOID");
        Account member= accountOID != null ? getDAOProvider().getAccountDAO().findByOID(accountOID) : null;
        // check parameters
        String username = request.getParameter("username");
        // username is required even when accountOID is given, since the invitation recipient and
        // account creation use it.
        if (StringUtils.isBlank(username)) {
            missingParameter(request, response, "username or accountOID");
            return;
        }
        if (member == null) {
            // fallback lookup by name
            member = username != null ? getDAOProvider().getAccountDAO().findByUsername(username.trim().toLowerCase()) : null;
        }

        AccessMode accessMode;
        try {
            String permission = request.getParameter("permission");
            // The mode name is uppercased after trimming, so "read_write" parses to READ_WRITE; a
            // missing parameter throws and answers 400.
            accessMode = AccessMode.valueOf(permission.trim().toUpperCase());
        } catch (Exception e) {
            sendMessageWithStatus(request, response, t(request, API_PERMISSION_NOT_FOUND), StatusCode.BAD_REQUEST);
            return;
        }

        // Any value but "0", including a missing parameter, allows creating the account.
        boolean createAccountIfNotAvail = !"0".equalsIgnoreCase(request.getParameter("createAccount"));

        if (member == null) {
            // Create LDAP/AD user?
            if (LdapClient.isEnabled(getController())) {
                // With LDAP enabled, the request's choice is replaced: a database authenticator in
                // the chain allows creation, otherwise the username must exist in LDAP.
                boolean isLocalDb = AuthenticationMethods.chainContains(getController(), AuthenticationMethods.AuthenticatorType.DATABASE);
                createAccountIfNotAvail = isLocalDb;
                if (!isLocalDb) {
                    // Only create if the user exists in LDAP/AD
                    AccountDiscovery ad = new AccountDiscovery(getController());
                    createAccountIfNotAvail = ad.existsInLdap(username.trim().toLowerCase());
                }
            }
           if (createAccountIfNotAvail) {
               // Inviting an unknown user is refused with 403 when invitations to new users are
               // disabled.
               boolean workSpace = inviteAction && !ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED.getValueBoolean(getController());
               if (workSpace) {
                   sendError(request, response, "Not allowed", HttpServletResponse.SC_FORBIDDEN);
                   return;
               }
               // The account is registered under the username as given, then annotated and stored.
               AccountService as = getService(AccountService.class);
               member = as.register(username, "$BL4NK.P4SSW0RD$", false,
                      null, null, false );
               member.addNotesWithDate("API: Auto created on set of permission");
               getDAOProvider().getAccountDAO().store(member);
           }
        }
        // Still no account, because creation was not allowed or failed to find one, answers 404.
        if (member == null) {
            sendError(request, response, "Account not found", HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        FolderPermission permission = FolderPermission.get(folder.getInfo(), accessMode);
        String retMsg = null;

        // The invitation names this node as sending device, the caller as sender and the username
        // as recipient.
        if (inviteAction) {
            Invitation invitation = new Invitation(FolderPermission.get(
                    folder.getInfo(), accessMode));
            invitation.setSenderDevice(getController().getMySelf().getInfo());
            invitation.setSender(account.getUsername());
            invitation.setRecipient(username);

            FolderService folderService = getService(FolderService.class);
            folderService.sendInvitation(invitation, true); // can throw remote call exception

            retMsg = "Send invite to " + member.getUsername() + " for " + folder.getName() + " to grant " + accessMode.name();
        } else {
            // A failure is returned to the caller with its reason in the message.
            try {
                SecurityService securityService = getService(SecurityService.class);
                securityService.setFolderPermission(member.createInfo(), folder.getInfo(), permission);
            } catch (Exception e) {
                // Bad request
                String msg = "Unable to set new permission for " + member.getUsername() + " on "
                        + folder.getName() + " to " + accessMode.name() + ". Reason: " + e.getMessage();
                sendError(request, response, msg);
                return;
            }
            retMsg = "Set new permission for " + member.getUsername() + " on " + folder.getName() + " to " + accessMode.name();
        }
        sendResponse(response, folder.getInfo(), retMsg);
    }

    /**
     * For a folder known only by ID: changes just the stored base path of its settings when the
     * path differs and is not occupied; no files are moved. Settings stored in federation, or no
     * settings at all, answer not found.
     */
    private void setBasePath1(HttpServletRequest request, HttpServletResponse response, String folderID, Path basePath) throws IOException {
        FolderSettings fs = getDAOProvider().getFolderSettingsDAO().findById(folderID);
        if (fs != null && !fs.isStoredInFederation()) {
            // Check if folder is being moved to a different location.
            String currentPath = fs.getStoragePathAsString();
            if (currentPath != null && currentPath.equals(basePath.toString())) {
                // Treat as a no-op.
                sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
            } else if (isLocationOccupied(fs.getFolder(), basePath, getController().getFolderRepository())) {
                sendMessageWithStatus(request, response, t(request, "folder.unable_change_physical_path", basePath.toString()), StatusCode.CONFLICT);
            } else {
                fs.setBasePath(basePath.toString());
                getDAOProvider().getFolderSettingsDAO().store(fs);
                sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
            }
        } else {
            sendMessageWithStatus(request, response, t(request, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
        }
    }

    /**
     * For a folder getFolder resolved: an unchanged absolute path answers "unchanged", an occupied
     * target answers 409, otherwise transferFolder recreates the folder at the new base and a
     * failure answers 400.
     */
    private void setBasePath0(HttpServletRequest request, HttpServletResponse response, Folder folder, Path basePath) throws IOException {
        if (folder.getPhysicalDir().toAbsolutePath().toString().equals(basePath.toString())) {
            // Treat as a no-op.
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
            return;
        }

        FolderRepository fRepo = getController().getFolderRepository();
        // Check if folder is being moved to a different location.
        if (isLocationOccupied(folder.getInfo(), basePath, fRepo)) {
            sendMessageWithStatus(request, response, t(request, "folder.unable_change_physical_path", basePath.toString()), StatusCode.CONFLICT);
        } else {
            boolean success = transferFolder(folder, fRepo, basePath);
            if (success) {
                sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
            } else {
                sendMessageWithStatus(request, response, t(request, "folder.unable_change_physical_path", basePath.toString()), StatusCode.BAD_REQUEST);
            }
        }
    }

    /**
     * Saves the folder's upload form as JSON in its system subdir, built from heading, description
     * (passed through HtmlSanitizer), mails, password, the three notify flags and optional
     * validTill, plus the folder ID and a preparefilelink URL. The result set is sent before
     * Files.write creates or replaces the file.
     */
    @SuppressWarnings("unchecked")
    private void storeForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = getFolder(request);
        Account account = getAccount();
        logAPI("FoldersAPI#storeUploadForm - called by [Account : %s : %s] "
            + "Folder : %s", account.getDisplayName(), request.getRemoteAddr(),
            folder);

        String heading = request.getParameter("heading");
        String description = request.getParameter("description");
        String mails = request.getParameter("mails");
        String password = request.getParameter("password");
        boolean ownerNotification = Boolean.parseBoolean(request.getParameter("notifyOwner"));
        boolean adminsNotification = Boolean.parseBoolean(request.getParameter("notifyAdmins"));
        boolean additionalNotification = Boolean.parseBoolean(request.getParameter("notifyAdditional"));
        String redirectUrl = "";

        String validTill = request.getParameter("validTill");
        try {
            Path jsonFile = folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");

            String downloadUrl = getURL("preparefilelink?folderID=" + folder.getId());
            JSONObject uploadDetails = new JSONObject();
            uploadDetails.put("folderID", folder.getId());
            uploadDetails.put("heading", heading);
            uploadDetails.put("description", HtmlSanitizer.sanitize(description));
            uploadDetails.put("url", downloadUrl);
            uploadDetails.put("mails", mails);
            uploadDetails.put("password", password);
            uploadDetails.put("notifyOwner", ownerNotification);
            uploadDetails.put("notifyAdmins", adminsNotification);
            uploadDetails.put("notifyAdditional", additionalNotification);

            if (StringUtils.isNotBlank(validTill)) {
                uploadDetails.put(EXPIRATION_DATE, validTill);
            }

            sendResultSet(request, response, uploadDetails);
            Files.write(jsonFile, uploadDetails.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            logAPI("Failed to write JSON file for folder upload form. "
                + "Folder: %s", folder);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Utility method that just performs a check if the user is logged in and has
     * the given permission to the folder in the 'ID' request parameter.
     */
    private boolean isLoggedInAndHasAccess(HttpServletRequest request, AccessMode accessMode) {
        // Example: createSubdir passes READ_WRITE, so a caller holding that FolderPermission on
        // the resolved folder passes; a missing account or a folder getFolder cannot resolve fails
        // at once.
        Account account = getAccount();

        if (account == null) {
            return false;
        }

        Folder folder = getFolder(request);
        if (folder == null) {
            return false;
        }

        final Permission requiredPerm = FolderPermission.get(folder.getInfo(), accessMode);
        return account.hasPermission(requiredPerm);
    }
}
