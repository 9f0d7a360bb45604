/*
 * Serves the file-link web API: listing and describing files reached through a link, deleting,
 * moving and renaming them on disk, mailing link invitations, creating, editing and removing
 * links, reporting upload storage, preparing upload links from per-folder form metadata and
 * checking link passwords. GET and POST both go to callActionMethod, and the public actions come
 * in pairs: an action and a boolean method of the same name ending in Allowed. The read and write
 * checks find a FileLink from the "ID" parameter, the request context or the "fileLinkId"
 * parameter. They then test that link's permissions on the addressed file, using the link password
 * from the request. RequestContext is the per-request state the methods share, and
 * getFileInfoByPath and store clear it once they are done with it.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.FileLinkPasswordPolicy;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cache.FileLinkDAO;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.FileInfoQueryBuilder;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.PageList;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.access.AccessResolver;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.InvitationUtil;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.json.FileLinkJSONConverter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLinkAPIServlet extends AbstractAPIServlet {
    /**
     * Message keys shared by several actions; each is passed to t together with the request to
     * build the response message.
     */
    private static final String API_NOT_ALLOWED = "api.not_allowed";
    private static final String API_FILE_NOT_FOUND = "api.file_not_found";
    private static final String API_FOLDER_NOT_FOUND = "api.folder_not_found";
    private static final String API_ILLEGAL_CHARACTERS = "api.illegal_characters";
    private static final String API_PERMISSION_DENIED = "api.permission_denied";

    /**
     * Sentinel password value: when store receives exactly this string, the link keeps its current
     * password instead of having it replaced.
     */
    private static final String PASSWORD_UNCHANGED = "PASSWORD_UNCHANGED";

    public FileLinkAPIServlet(Controller controller) {
        super(controller);
    }

    /**
     * GET and POST are handled identically, so every action below can be reached with either HTTP
     * method.
     */
    @Override
    protected void doGet(
        HttpServletRequest req,
        HttpServletResponse resp
    ) throws ServletException, IOException {
        callActionMethod(req, resp);
    }

    @Override
    protected void doPost(
        HttpServletRequest req,
        HttpServletResponse resp
    ) throws ServletException, IOException {
        callActionMethod(req, resp);
    }

    /**
     * Listing files needs read access through a file link, resolved and checked by canRead.
     */
    public boolean getFilesAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return canRead(req);
    }

    /**
     * Returns List of resources within a folder as a JSON response.
     * <code>
     * {
     *      "ResultSet":
     *      {
     *          "Result":[
     *              {
     *                  "lastAccessedDate": "Aug 23, 2013",
     *                  "hasThumbnail": true,
     *                  "sortDate": 1330484480000,
     *                  "sortType": "4",
     *                  "size": "0 Bytes",
     *                  "name": "deep",
     *                  "modifiedDate": "Feb 29, 2012",
     *                  "type": "dir"
     *              }
     *          ],
     *          "Pageable":{
     *          "totalElements":1,
     *          "totalPages":1,
     *          "first":true,
     *          "last":true,
     *          "size":1000,
     *          "numberOfElements":1,
     *          "number":0
     *          }
     *      }
     * }
     * </code>
     *
     * @param req the actual {@link HttpServletRequest}
     * @param resp the actual {@link HttpServletResponse}
     * @throws IOException if writing json to response writer throws exception.
     */
    public void getFiles(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Folder folder = getFolder(req);
        if (folder == null) {
            sendMessageWithStatus(req, resp, t(req, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }
        FileInfoCriteria fileInfoCriteria = new FileInfoCriteria();
        // Non-recursive, so only the direct children of the requested directory are returned, not
        // the whole subtree.
        fileInfoCriteria.setRecursive(false);
        fileInfoCriteria.addWriteMembersAndMyself(folder);
        // The directory comes from the "directory" parameter or, when that is blank, from the
        // request URI; see getDirectoryPathFromRequest.
        fileInfoCriteria.setPath(getDirectoryPathFromRequest(req));
        // The DAO result is copied into a new ArrayList, so the list that goes through permission
        // filtering and paging is separate from the one the DAO returned.
        List<FileInfo> files = new ArrayList<>(folder.getDAO().findFilesFast(fileInfoCriteria));

        // Apply permissions.
        FileInfoQueryBuilder fileInfoQueryBuilder = new FileInfoQueryBuilder(getController());
        // Deleted entries stay in the list through permission filtering and paging and are dropped
        // only while the JSON is written. As a result, the Pageable counts still include them.
        fileInfoQueryBuilder.setIncludeDeleted(true);
        fileInfoQueryBuilder.applyPermissions(files, AccessResolver.resolve(req));

        PageList<FileInfo> pageList = new PageList<>(files);
        // Paging applies only when a "page" parameter is present. Without it, the page size is
        // Integer.MAX_VALUE, so every remaining entry is returned as a single page.
        if (req.getParameterMap().containsKey("page")) {
            pageList.paginate(req.getParameter("page"), req.getParameter("size"));
        } else {
            pageList.setPageSize(Integer.MAX_VALUE);
        }

        try {
            JSONObject result = new JSONObject();
            JSONObject resultSet = new JSONObject();
            JSONArray list = new JSONArray();
            FileLinkJSONConverter converter = new FileLinkJSONConverter(getController());
            for (FileInfo info : pageList.getItems()) {
                if (!info.isDeleted()) {
                    JSONObject item = converter.convertDirectory(info);
                    list.put(item);
                }
            }
            resultSet.put("Result", list);
            resultSet.put("Pageable", pageList.getPageable());
            result.put("ResultSet", resultSet);
            // The JSON is written straight to the response writer, and flushBuffer then commits
            // the response.
            result.write(resp.getWriter());
            resp.flushBuffer();
        } catch (JSONException e) {
            // A JSON building failure is reported as a 500 with the generic server error message.
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean getFileInfoAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return canRead(req);
    }

    /**
     * Looks up the link from the "ID" parameter and returns it as the single element of
     * ResultSet.Result. A missing link gives 404, and a JSON failure is rethrown as an IOException
     * with no message.
     */
    public void getFileInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            JSONObject result = new JSONObject();
            JSONObject resultSet = new JSONObject();
            JSONArray list = new JSONArray();
            FileLink link = getFileLinkById(req);
            if (link == null) {
                sendMessageWithStatus(req, resp, t(req, API_FILE_NOT_FOUND), StatusCode.NOT_FOUND);
                return;
            }
            FileLinkJSONConverter converter = new FileLinkJSONConverter(getController());
            JSONObject item = converter.convert(link);
            list.put(item);
            resultSet.put("Result", list);
            result.put("ResultSet", resultSet);
            result.write(resp.getWriter());
        } catch (JSONException e) {
            throw new IOException();
        }
    }

    public boolean deleteAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return canReadAndWrite(req);
    }

    /**
     * Deletes the addressed file locally and then removes every link record the DAO holds for that
     * FileInfo. A lock blocks the delete only when getLockStatus reports "edit"; a lock held by
     * some other non-server member does not.
     */
    public void delete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        FileInfo fileInfo = RequestContext.fromRequest(req).getFile2();
        Folder folder = fileInfo.getFolder(getController().getFolderRepository());
        if (fileInfo.isLocked(getController())) {
            String status = getLockStatus(fileInfo);
            if ("edit".equals(status)) {
                sendMessageWithStatus(req, resp, t(req, API_NOT_ALLOWED), StatusCode.METHOD_NOT_ALLOWED);
                return;
            }
        }
        folder.removeFilesLocal(fileInfo);
        getDAOProvider().getFileLinkDAO().deleteByFileInfo(fileInfo);
        sendMessageWithStatus(req, resp, t(req, "api.data_deleted"), StatusCode.OK);
    }

    public boolean moveAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return canReadAndWrite(req);
    }

    /**
     * Copies an item inside its folder or into another folder and, when "delete" is true, removes
     * the source afterwards, which turns the copy into a move. Every refusal ends with a status
     * message, and the checks run in the order written: parameters, source existence, lock, target
     * folder, containment, parent existence, conflict and subtree.
     */
    public void move(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        FileInfo sourceDirInfo = RequestContext.fromRequest(req).getFile2();
        Folder sourceFolder = sourceDirInfo.getFolder(getController().getFolderRepository());
        // "source" is relative to the source folder and "target" is relative to the destination
        // folder's base. "targetID" names a destination folder and may be absent.
        String source = req.getParameter("source");
        String target = req.getParameter("target");
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
        // malformed value means copy without removal.
        boolean delete = Boolean.parseBoolean(req.getParameter("delete"));
        String targetID = req.getParameter("targetID");
        if (StringUtils.isBlank(source) || StringUtils.isBlank(target)) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.BAD_REQUEST);
        } else {
            // The source must be known to the folder and must also exist on disk; if either check
            // fails, the request gets 404.
            FileInfo item = sourceFolder.getFile(FileInfoFactory.lookupInstance(sourceFolder.getInfo(), source));
            if (item == null || Files.notExists(item.getDiskFile(getController().getFolderRepository()))) {
                sendMessageWithStatus(req, resp, t(req, API_FILE_NOT_FOUND), StatusCode.NOT_FOUND);
            } else {
                if (item.isLocked(getController())) {
                    String status = getLockStatus(item);
                    if ("edit".equals(status)) {
                        sendMessageWithStatus(req, resp, t(req, API_NOT_ALLOWED), StatusCode.METHOD_NOT_ALLOWED);
                        return;
                    }
                }
                Path fullToPath;
                Folder targetFolder = null;
                // A targetID equal to the source folder's own id is dropped, so that request takes
                // the same-folder path and skips the target permission and mount steps.
                if (StringUtils.isNotBlank(targetID) && sourceFolder.getId().equals(targetID)) {
                    targetID = null;
                }
                if (StringUtils.isNotBlank(targetID)) {
                    FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findById(targetID);
                    if (folderInfo == null) {
                        sendMessageWithStatus(req, resp, t(req, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
                        return;
                    }
                    // For a move into another folder, the current account needs read-write
                    // permission on that target folder.
                    if (!getAccount().hasPermission(FolderPermission.readWrite(folderInfo))) {
                        sendMessageWithStatus(req, resp, t(req, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
                        return;
                    }

                    // With dynamic mounting configured, the target folder is mounted first.
                    // Otherwise folderInfo.getFolder can return null for an unmounted folder, and
                    // the request ends in 404.
                    if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                        ServerPlugin serverPlugin = ServerPlugin.findInstance(getController());
                        serverPlugin.getFolderMounter().mount(folderInfo);
                    }
                    targetFolder = folderInfo.getFolder(getController());
                    if (targetFolder == null) {
                        sendMessageWithStatus(req, resp, t(req, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
                        return;
                    }
                    fullToPath = targetFolder.getLocalBase().resolve(target);
                } else {
                    fullToPath = sourceFolder.getLocalBase().resolve(target);
                }
                // For same-folder moves, the normalized target must stay under the source folder's
                // base. Example: with base /data/f and target "../x", the path /data/f/../x
                // normalizes to /data/x, which gets 403.
                if (targetFolder == null && !fullToPath.normalize().startsWith(sourceFolder.getLocalBase())) {
                    sendMessageWithStatus(req, resp, t(req, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
                } else {
                    // The parent path is the target with its file name removed. For example,
                    // "docs/a.txt" becomes "docs/", which is then checked for existence under the
                    // target folder's base.
                    String targetParentPath = target.replace(Paths.get(target).getFileName().toString(), "");
                    if (targetFolder == null) {
                        targetFolder = sourceFolder;
                    }
                    if (Files.notExists(targetFolder.getLocalBase().resolve(targetParentPath))) {
                        sendMessageWithStatus(req, resp, t(req, "fapi.directory_not_found"), StatusCode.NOT_FOUND);
                    } else {
                        // An existing target is never overwritten; the request is answered with
                        // 409.
                        if (Files.exists(fullToPath)) {
                            sendMessageWithStatus(req, resp, t(req, "api.already_exists"), StatusCode.CONFLICT);
                        } else {
                            Path sourcePath = item.getDiskFile(getController().getFolderRepository());
                            // When PathUtils.isSubdirectory holds for the source and target paths,
                            // the copy is refused with 400 before anything is written.
                            if (PathUtils.isSubdirectory(sourcePath, fullToPath)) {
                                sendMessageWithStatus(req, resp, t(req, "api.action_not_allowed"), StatusCode.BAD_REQUEST);
                            } else {
                                // The copy happens first, the optional local removal of the source
                                // follows, and a rescan of the source folder runs last so the
                                // folder picks up the changes on disk.
                                PathUtils.recursiveCopyVisitor(sourcePath, fullToPath);
                                if (delete) {
                                    sourceFolder.removeFilesLocal(item);
                                }
                                sourceFolder.scanLocalFiles();
                                sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean renameAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return canReadAndWrite(req);
    }

    /**
     * Renames an entry called oldName inside the directory resolved from the request to newName.
     * The rename happens on disk, after which the folder is rescanned so its records follow the
     * change.
     */
    public void rename(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        FileInfo dirInfo = RequestContext.fromRequest(req).resolveFileInfo();
        String oldName = req.getParameter("oldName");
        String name = req.getParameter("newName");
        // Only newName is trimmed; oldName is used exactly as sent.
        if (name != null) {
            name = name.trim();
        }
        if (StringUtils.isBlank(name)) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.BAD_REQUEST);
        } else if (oldName.equals(name)) {
            sendMessageWithStatus(req, resp, t(req, "api.already_exists"), StatusCode.CONFLICT);
        } else {
            if (PathUtils.containsInvalidChar(name)) {
                sendMessageWithStatus(req, resp, t(req, API_ILLEGAL_CHARACTERS), StatusCode.NOT_ACCEPTABLE);
            } else {
                Folder folder = dirInfo.getFolder(getController().getFolderRepository());
                // Both paths are built under the resolved directory and then checked with
                // isInsideFolder. For example, a newName of "../../x" normalizes to a path outside
                // the folder base and gets 403.
                Path targetPath = folder.getLocalBase().resolve(dirInfo.getRelativeName()).resolve(name);
                Path sourcePath = dirInfo.getDiskFile(getController().getFolderRepository()).toAbsolutePath()
                        .resolve(oldName);
                if (!isInsideFolder(folder, targetPath) || !isInsideFolder(folder, sourcePath)) {
                    sendMessageWithStatus(req, resp, t(req, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
                } else if (Files.exists(targetPath)) {
                    sendMessageWithStatus(req, resp, t(req, "api.already_exists"), StatusCode.CONFLICT);
                } else {
                    // The FileInfo for the old path is looked up before the move, so it can be
                    // checked for a lock and rescanned afterwards.
                    FileInfo oldInfo = FileInfoFactory.lookupInstance(folder, sourcePath);
                    if (oldInfo.isLocked(getController())) {
                        String status = getLockStatus(oldInfo);
                        if ("edit".equals(status)) {
                            sendMessageWithStatus(req, resp, t(req, API_NOT_ALLOWED), StatusCode.METHOD_NOT_ALLOWED);
                            return;
                        }
                    }
                    // The rename happens on disk first. Scanning both the old and the new FileInfo
                    // then lets the folder record the removal of one name and the appearance of
                    // the other.
                    Files.move(sourcePath, targetPath);
                    FileInfo newInfo = FileInfoFactory.lookupInstance(folder, targetPath);
                    folder.scanChangedFile(oldInfo);
                    folder.scanChangedFile(newInfo);
                    // When the resolved entry is a DirectoryInfo, any running scan is aborted and
                    // the whole folder is rescanned.
                    if (dirInfo instanceof DirectoryInfo) {
                        getController().getFolderRepository().getFolderScanner().abortScan();
                        folder.scanLocalFiles();
                    }
                    sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
                }
            }
        }
    }

    /**
     * Any logged-in account may call invite; the link itself is resolved in invite.
     */
    public boolean inviteAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isLoggedIn();
    }

    public void invite(
            HttpServletRequest req,
            HttpServletResponse resp
    ) throws IOException {
        Account account = getAccount();
        // The link comes from the request context or, failing that, from the file in the context.
        // When neither gives a link, the request gets a bare 404.
        FileLink link = RequestContext.fromRequest(req).getFileLink();
        if (link == null) {
            FileInfo fInfo = RequestContext.fromRequest(req).getFile2();
            link = getDAO().findByFileInfo(fInfo);
            if (link == null) {
                resp.sendError(404);
                return;
            }
        }
        String invitees = req.getParameter("invitee");
        String message = req.getParameter("message");

        logInfo("FileLinkAPI#invite - called by ["
                + getAccount().getDisplayName() + " @ " + req.getRemoteAddr()
                + "] invitee : " + invitees
                + ", message : " + message);

        // The default invitation text counts as no message, so no custom message goes into the
        // mail.
        if (InvitationUtil.isDefaultMessage(message)) {
            message = null;
        }

        boolean sent = false;
        // Invitees are split on whitespace and commas. Blank or invalid tokens are skipped
        // silently, and angle brackets are removed from tokens that passed the check.
        StringTokenizer nizer = new StringTokenizer(invitees, " \t\n\r\f,");
        while (nizer.hasMoreTokens()) {
            String invitee = nizer.nextToken().trim();
            if (StringUtils.isBlank(invitee)
                    || !MailSender.isValidEmail(invitee)) {
                continue;
            }
            if (invitee.startsWith("<")) {
                invitee = invitee.replace("<", "");
            }
            if (invitee.endsWith(">")) {
                invitee = invitee.replace(">", "");
            }
            // Mails go out one at a time. The first failed send stops the loop with an error,
            // although earlier recipients have already received their mail.
            boolean success = sendFileLinkEmail(account, link, invitee, message);
            if (!success) {
                sendError(req, resp,
                        t(req, "file_link.error.unable_to_send"));
                return;
            }
            sent = true;
        }
        // Ends with an error when no token produced a sent mail, for example when every address
        // was invalid.
        if (!sent) {
            sendError(req, resp,
                    t(req, "file_link.error.no_invitees"));
            return;
        }
        sendSuccess(req, resp,
                t(req, "file_link.success"));
    }

    /**
     * Creating a link needs a logged-in account, a resolvable file or folder, and admin permission
     * on that folder.
     */
    public boolean createLinkAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account account = getAccount();
        FileInfo fileInfo = getFileInfoByPath(req);
        return Objects.nonNull(account) && Objects.nonNull(fileInfo) && account.hasPermission(FolderPermission.admin(fileInfo.getFolderInfo()));
    }

    public void createLink(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        FileInfo fileInfo = getFileInfoByPath(req);

        // The result of FolderService.getFileLink is not used here. The link is read back from the
        // DAO afterwards, and a missing record gives 404.
        getService(FolderService.class).getFileLink(fileInfo);
        FileLink fileLink = getDAOProvider().getFileLinkDAO().findByFileInfo(fileInfo);

        if (fileLink == null) {
            notFound(req, resp, "FileLink");
            return;
        }

        fileLink = getDAO().findByFileInfo(fileInfo);
        sendLinkAsJSON(req, resp, fileLink);
        // The tracking event is recorded only after the link has been sent.
        AmplitudeTracker.getInstance().track(getAccount(), "link_created");
    }

    /**
     * Reading a link's details needs a logged-in account, a resolvable file or folder, and read
     * permission on that folder.
     */
    public boolean getFileLinkAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        FileInfo fileInfo = getFileInfoByPath(req);
        if (fileInfo == null) {
            return false;
        }
        return account.hasPermission(FolderPermission.read(fileInfo.getFolderInfo()));
    }

    /**
     * Returns only an existing link for the resolved file; unlike createLink, it never asks the
     * folder service for one.
     */
    public void getFileLink(
            HttpServletRequest req,
            HttpServletResponse resp
    ) throws IOException {
        FileInfo fileInfo = getFileInfoByPath(req);
        if (fileInfo == null) {
            notFound(req, resp, "FileLink");
            return;
        }

        FileLink fileLink = getDAO().findByFileInfo(fileInfo);

        if (fileLink == null) {
            notFound(req, resp, "FileLink");
            return;
        }

        sendLinkAsJSON(req, resp, fileLink);
    }

    public boolean getAllAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isLoggedIn();
    }

    /**
     * Lists the links matched by buildFilter and the optional "query" parameter. Unlike getFiles,
     * the list is always paged with the "page" and "size" parameters.
     */
    public void getAll(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        FileLinkDAO dao = getDAOProvider().getFileLinkDAO();

        Account account = getAccount();
        List<FileLink> fileLinks = dao.findFiltered(buildFilter(req));
        logAPI("FileLinkAPI#getAll - called by [Account: %s @ %s], Query : %s", getAccount().getDisplayName(), req.getRemoteAddr(), req.getParameter("query"));

        PageList<FileLink> pageList = new PageList<>(fileLinks);
        pageList.paginate(req.getParameter("page"), req.getParameter("size"));

        try {
            JSONArray list = new JSONArray();
            FileLinkJSONConverter converter = new FileLinkJSONConverter(getController());
            for (FileLink fileLink : pageList.getItems()) {
                JSONObject item = converter.toJSON(getController(), fileLink);
                list.put(item);
            }
            sendResultSetWithPageable(req, resp, list, pageList);
        } catch (JSONException e) {
            logAPI("Could not create list of file links");
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean getAvailableUploadStorageAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return canReadAndWrite(req);
    }

    /**
     * Reports the available, used and total storage of the owner of the folder behind the link in
     * "fileLinkId". A link whose folder is not hosted here gives 404.
     */
    public void getAvailableUploadStorage(
        HttpServletRequest req,
        HttpServletResponse resp
) throws IOException, JSONException {

        long totalStorage;
        long usedStorage = 0L;
        long availableStorage = 0L;
        String folderOwnerName = null;

        boolean isOwner = false;

        String fileLinkId = req.getParameter("fileLinkId");

        FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();
        FileLink fileLink = fileLinkDAO.findById(fileLinkId);

        if (fileLink == null) {
            notFound(req, resp, "Filelink");
            return;
        }

        FileInfo fileInfo = fileLink.getFileInfo(getController());

        FolderInfo folderInfo = fileInfo.getFolderInfo();

        // Check if folder is available
        if (!getDAOProvider().getFolderSettingsDAO().isHosted(folderInfo)) {
            notFound(req, resp, "Folder or account");
            return;
        }

        Account account;

        // A folder without an owning account has no limit: total and available storage are
        // reported as Long.MAX_VALUE and used storage as 0.
        account = getDAOProvider().getAccountDAO().findOwnerOfFolder(folderInfo);

        if (account == null) {
            totalStorage = Long.MAX_VALUE;
            availableStorage = Long.MAX_VALUE;
        } else {
            AccountDetails accountDetails = AccountDetailsFactory.getDetails(getController(), account);
            totalStorage = account.getOSSubscription().getStorageSize();
            usedStorage = accountDetails.getSpaceUsed();
            folderOwnerName = account.getDisplayName();
        }

        // Still maxed out ?
        if (availableStorage != Long.MAX_VALUE) {
            // Available storage is clamped at zero. For example, total 1000 and used 300 give 700,
            // while total 1000 and used 1200 give 0, not -200.
            availableStorage = Math.max(0L, totalStorage - usedStorage);
        }

        JSONObject result = new JSONObject();
        result.put("availableStorageBytes", availableStorage);
        result.put("usedStorageBytes", usedStorage);
        result.put("totalStorageBytes", totalStorage);
        result.put("isFolderOwner", isOwner);
        result.put("folderOwnerName", folderOwnerName);
        sendJSONObject(req, resp, result);
    }

    /**
     * Editing a link needs a logged-in account, a link from the "ID" parameter that still resolves
     * to a file, and admin permission on the link's folder.
     */
    public boolean storeAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account account = getAccount();
        FileLink link = getFileLinkById(req);
        return Objects.nonNull(account) && Objects.nonNull(link) && Objects.nonNull(link.getFileInfo(getController())) && account.hasPermission(FolderPermission.admin(link.getFolderInfo()));
    }

    /**
     * Applies the request's password, upload permission, expiry date and download limit to the
     * link, in that order, and stores it. Any rejection returns before the link is saved.
     */
    public void store(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        FileLink link = getFileLinkById(req);
        Account account = getAccount();
        FileInfo fileInfo = link.getFileInfo(getController());

        String password = req.getParameter("password");

        // The policy name comes from configuration through valueOf, so a value that matches no
        // FileLinkPasswordPolicy constant throws IllegalArgumentException.
        FileLinkPasswordPolicy policy = FileLinkPasswordPolicy.valueOf(ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getValue(getController()));
        // Password cases: under REQUIRED a blank password is rejected; a non-blank value replaces
        // the password unless it is the sentinel; a blank value under any other policy removes the
        // password.
        if(policy == FileLinkPasswordPolicy.REQUIRED
                && StringUtils.isBlank(password)){
            sendError(req, resp,
                    t(req, "file_link.error.password_required"));
            return;
        } else if (StringUtils.isNotBlank(password)){
            if (!PASSWORD_UNCHANGED.equals(password)) {
                link.setPassword(password);
            }
        } else {
            link.setPassword(null);
        }

        //Set public permission
        if(link.getPublicPermission() != null){
            String allowUploads = req.getParameter("allowUploads");
            boolean allowFileLinkUploads = allowUploads != null && allowUploads.equalsIgnoreCase("true");
            boolean isPublicAccessEnabled = ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
                    .getValueBoolean( getController() );
            if(allowFileLinkUploads){
                link.setPublicPermission(FolderPermission.readWrite(fileInfo.getFolderInfo()),isPublicAccessEnabled);
            } else if(!allowFileLinkUploads){
                link.setPublicPermission(FolderPermission.read(fileInfo.getFolderInfo()),isPublicAccessEnabled);
            }
        }

        // The expiry date is changed only when "validTill" is sent. Without the parameter, the
        // link keeps its current expiry date.
        if(req.getParameterMap().containsKey("validTill")) {
            Date validTill = parseJsonDateParameter(req, "validTill");
            // When a default validity is configured, a "validTill" that gives no date is refused
            // with 406.
            if (ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT.hasNonBlankValue(getController()) &&
                    Objects.isNull(validTill)) {
                sendMessageWithStatus(req, resp, t(req, "file_link.expiration_date.required"),
                        HttpServletResponse.SC_NOT_ACCEPTABLE);
                return;
            } else if (ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM.hasNonBlankValue(getController())) {
                Integer maximumValidity = ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM.getValueInt(getController());
                LocalDate now = LocalDate.now();
                // The comparison happens in the system time zone, and isAfter is strict. With a
                // maximum of 30 days, a date exactly 30 days from today is accepted, while 31 days
                // is rejected with the formatted limit.
                if (Objects.nonNull(maximumValidity) && Objects.nonNull(validTill)
                        && validTill.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().isAfter(now.plusDays(maximumValidity))) {
                    sendMessageWithStatus(req, resp, t(req, "file_link.expiration_date.maximum_exceeded",
                                    maximumValidity.toString(),
                                    DateTimeFormatter.ofPattern("dd MMM yyyy", new Locale(account.getLanguage()))
                                            .format(now.plusDays(maximumValidity))),
                            HttpServletResponse.SC_NOT_ACCEPTABLE);
                    return;
                }
            }
            link.setExpirationDate(validTill);
        }
        // -1 is the value stored when "maxDownloads" is blank or cannot be parsed, because the
        // last setMaxDownloads call always applies this variable.
        int link_max_downloads = -1;
        String maxDownloadsString = req.getParameter("maxDownloads");
        if(StringUtils.isNotBlank(maxDownloadsString)){
            try {
                int max_download_value = Integer.parseInt(maxDownloadsString);
                link_max_downloads = max_download_value;
                if(ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM.hasNonBlankValue(getController())) {
                    int maximumDownloads = Integer.parseInt( ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM.getValue(getController()));
                    // With a configured maximum M, values of -1 or less and values above M are
                    // rejected. For M = 100, a value of 50 is stored, while 101 and -1 get an
                    // error.
                    if (max_download_value <= -1 || max_download_value > maximumDownloads) {

                        sendError(req, resp,
                                t(req, "file_link.max_downloads.maximum_exceeded", String.valueOf(maximumDownloads)));
                        return;
                    }
                }

                link.setMaxDownloads(link_max_downloads);
            } catch (Exception e){
                logWarning("Unable to set max downloads on file link " + link.getId() + " :" + e);
            }
        }
        link.setMaxDownloads(link_max_downloads);
        getDAO().store(link);

        logInfo("Stored file link with ID : " + link.getId() + " to " + fileInfo
            + " by " + account.getUsername() + " @ " + req.getRemoteAddr()
        );
        sendSuccess(req, resp,
                t(req, "file_link.stored", link.getDisplayName(),
                        account.getDisplayName()));
        // The request context is cleared after the success response is sent.
        RequestContext.fromRequest(req).clear();
    }

    public boolean removeLinkAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account account = getAccount();
        FileLink link = getFileLinkById(req);
        return Objects.nonNull(account) && Objects.nonNull(link) && account.hasPermission(FolderPermission.admin(link.getFolderInfo()));
    }

    /**
     * Deletes the link named by the "ID" parameter, which removeLinkAllowed has already resolved
     * and checked for admin permission, then logs and reports the removal.
     */
    public void removeLink(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        FileLink link = getFileLinkById(req);
        Account account = getAccount();
        getDAO().delete(link);
        logInfo("Removed file link " + link.getId() + "/" + link.getRelativeName()
                + " by " + account.getUsername());
        sendSuccess(req, resp,
                t(req, "file_link.removed", link.getId(), link.getRelativeName(),
                        account.getDisplayName(), req.getRemoteAddr()));
    }

    /**
     * Grants every request; prepareLink itself checks its parameters and the folder's upload form
     * metadata.
     */
    public boolean prepareLinkAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return true;
    }

    /**
     * Creates an upload link for a visitor identified by "username" and "mail", with an optional
     * password. The link is created through the folder's FolderService and is limited by the
     * expiry date in the folder's upload form metadata.
     */
    public void prepareLink(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        FolderInfo folderInfo = FolderInfoFactory.lookupInstance(getFolderID(req));
        FolderService service = RemoteServiceRegistry.getFolderService(getController(), folderInfo);

        String name = req.getParameter("username");
        String mail = req.getParameter("mail");
        String password = req.getParameter("password");
        // A name and a valid mail address are required, but the password is optional.
        if(StringUtils.isBlank(name) || StringUtils.isBlank(mail) || !MailSender.isValidEmail( mail ))
        {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.BAD_REQUEST);
        }
        else {
            Folder folder = getFolder(req);
            if(null == folder) {
                sendMessageWithStatus(req, resp, t(req, "api.folder_not_found"), StatusCode.NOT_FOUND);
                return;
            }
            // The metadata file name is "lp" followed by the folder id and ".json", inside the
            // folder's system subdirectory; getUploadFormMetaData reads the same path.
            Path propsFileLoc = folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");
            if(Files.notExists(propsFileLoc)) {
                sendMessageWithStatus(req, resp, t(req, "api.upload_form_meta_data_not_found", folder.getName()), HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String folderID = "";
            try{
                JSONObject obj = getUploadFormMetaData(folder);
                Date uploadFormExpiryDate = null;
                try{
                    // An expiry date that has already passed blocks link creation with 403. A
                    // missing or unparseable "expiration_date" means the link is created with no
                    // expiry date.
                    uploadFormExpiryDate = de.prinonor.powerfolder.util.Format.parseJsonDate(obj.get("expiration_date").toString());
                    if(new java.util.Date().after(uploadFormExpiryDate)){
                        sendMessageWithStatus(req, resp, t(req, "api.link.creation.not.allowed"), StatusCode.FORBIDDEN);
                        return;
                    }
                } catch (JSONException | ParseException e){
                    uploadFormExpiryDate = null;
                }
                char[] linkPassword = null;
                // A blank password gives a null char array, so the link is created without a
                // password.
                if(StringUtils.isNotBlank(password))
                    linkPassword = password.toCharArray();
                logInfo("Preparing file link for " + name + "/" + mail + " to " + folderInfo );
                // The returned string is used as the id of the new FileLink. A null return is
                // answered with 500.
                folderID = service.prepareFileLink(folder.getInfo(), name, mail, linkPassword, uploadFormExpiryDate );
                if (folderID != null) {
                    FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();
                    FileLink link = fileLinkDAO.findById(folderID);
                    sendLinkAsJSON(req, resp, link);
                } else {
                    logAPI("Cannot create file link for " + folder.getInfo());
                    sendMessageWithStatus(req, resp, t(req, "api.server_error"), 500);
                }
            } catch (JSONException e) {
                logAPI("Cannot create file link for " + folder.getInfo());
                sendMessageWithStatus(req, resp, t(req, "api.server_error"), 500);
            }
        }
    }

    public boolean checkPasswordAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return true;
    }

    /**
     * Answers with a status only: 404 when the link is unknown, 204 when the password matches, and
     * 403 after RequestUtils.throttleRequest when it does not.
     */
    public void checkPassword(HttpServletRequest req, HttpServletResponse resp) {
        FileLink link = getFileLinkById(req);
        if(link == null){
            resp.setStatus(404);
            return;
        }
        String sent_pw = req.getParameter("password");
        if(link.isCorrectPassword(sent_pw)){
            resp.setStatus(204);
        } else {
            RequestUtils.throttleRequest(req);
            resp.setStatus(403);
        }
    }

    public boolean getLinkAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account account = getAccount();
        FileLink link = getFileLinkById(req);
        return Objects.nonNull(account) && Objects.nonNull(link) && account.hasPermission(FolderPermission.admin(link.getFolderInfo()));
    }

    /**
     * The link is looked up by the "ID" parameter. An unknown id produces a ResultSet with an
     * empty Result list instead of 404, because sendLinkAsJSON skips a null link.
     */
    public void getLink(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String ID = req.getParameter("ID");
        sendLinkAsJSON(req, resp, getDAO().findById(ID));
    }

    /**
     * Reads the folder's upload form metadata file as UTF-8 and parses it as one JSON object. A
     * missing file raises IOException, and invalid content raises JSONException.
     */
    public static JSONObject getUploadFormMetaData(Folder folder) throws JSONException, IOException{
        Path propsFileLoc = folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");
        String jsonStrFromPath = new String(Files.readAllBytes( propsFileLoc ), StandardCharsets.UTF_8);
        JSONObject obj = new JSONObject( jsonStrFromPath );
        return obj;
    }



    // ####################### Private helper methods #-##################

    private String getDirectoryPathFromRequest(HttpServletRequest req) {
        // The "directory" parameter takes precedence. Only when it is blank is the path derived
        // from the request URI.
        String path = req.getParameter("directory");
        if (StringUtils.isBlank(path)) {
            List<String> emptyList = new LinkedList<>();
            String pathInfo = req.getRequestURI();
            // A literal "+" is first rewritten as "%2b", so URL decoding turns it back into a plus
            // instead of a space. One leading and one trailing slash are then removed.
            String fName = removeSlashes(VelocityTools.URLDecode(pathInfo.replaceAll("\\+", "%2b")));
            StringTokenizer nizer = new StringTokenizer(fName, "/");
            // The first two URI segments are always skipped and a third one is skipped if present,
            // so at least two segments are required. Example: "/a/b/c/d/e" gives the path "d/e".
            nizer.nextToken();
            nizer.nextToken();
            if(nizer.hasMoreTokens())
                nizer.nextToken();
            emptyList.add("");
            if (nizer.hasMoreTokens()) {
                path = "";
                while (nizer.hasMoreTokens()) {
                    String token = nizer.nextToken();
                    path = path + token;
                    emptyList.add(token);
                    if (nizer.hasMoreTokens()) {
                        path = path + "/";
                    }
                }
                logFine("Path: " + path);
            } else {
                logFine("Path: /");
                path = "";
            }
            // When the link points at a single file and the path ends with that file's name, the
            // last segment is removed. For example, "d/report.pdf" becomes "d", and a path of just
            // "report.pdf" becomes "".
            FileInfo fileInfo = getFileLinkById(req).getFileInfo(getController());
            try {
                if (fileInfo != null && fileInfo.isFile() && !emptyList.isEmpty()) {
                    emptyList.remove(emptyList.size() - 1);
                    if (path.endsWith(fileInfo.getFilenameOnly())) {
                        int lastSlash = path.lastIndexOf('/');
                        if (lastSlash >= 0) {
                            path = path.substring(0, lastSlash);
                        } else {
                            path = path.replace(fileInfo.getFilenameOnly(), "");
                        }
                    }
                }
            } catch (RuntimeException e) {
                // A runtime failure while trimming is only logged, and the path computed so far is
                // returned.
                logWarning("Unable to remove last part of path: " + path + ". ", e);
            }
        }
        return path;
    }

    /**
     * Both paths are made absolute and normalized before the comparison. Path.startsWith compares
     * whole name elements, so the base /data/f does not contain /data/foo.
     */
    private static boolean isInsideFolder(Folder folder, Path path) {
        Path base = folder.getLocalBase().toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Trims whitespace and removes at most one leading and one trailing slash; for example, "//a/"
     * becomes "/a".
     */
    private static String removeSlashes(String input) {
        String value = input.trim();
        if (value.startsWith("/")) {
            value = value.substring(1);
        }
        if (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Returns null for an unlocked file. It returns "edit" when this node holds the lock or a
     * connected member that is a server holds it, and "locked" in every other case. Callers refuse
     * changes only on "edit".
     */
    private String getLockStatus(FileInfo fileInfo) {
        Lock lock = fileInfo.getLock(getController());
        String status = null;
        if (lock != null) {
            status = "locked";
            if (lock.getMemberInfo().equals(getController().getMySelf().getInfo())) {
                status = "edit";
            } else {
                List<Member> connectedNodes = getController().getNodeManager().getNodesAsCollection().stream().filter(Member::isServer).collect(Collectors.toList());
                if (connectedNodes.stream().anyMatch(x -> x.getInfo().equals(lock.getMemberInfo()))) {
                    status = "edit";
                }
            }
        }
        return status;
    }

    /**
     * The base directory of a folder is named by the folder's localized name, and any other entry
     * by its file name.
     */
    private String getName(FileInfo fileInfo) {
        if (fileInfo.isBaseDirectory()) {
            return fileInfo.getFolderInfo().getLocalizedName();
        }
        return fileInfo.getFilenameOnly();
    }

    private FileLinkDAO getDAO() {
        return (getDAOProvider().getFileLinkDAO());
    }

    /**
     * Only the "ID" parameter is read; it returns null when the parameter is absent or no link has
     * that id.
     */
    private FileLink getFileLinkById(HttpServletRequest req) {
        FileLink link = null;
        String fileLinkId = req.getParameter("ID");
        if (null != fileLinkId) {
            link = getDAO().findById(fileLinkId);
        }
        return link;

    }

    /**
     * Resolves the file from the request context and falls back to the folder's base directory
     * when no file is given. It returns null without a folder and clears the context before
     * returning in both cases.
     */
    private FileInfo getFileInfoByPath(HttpServletRequest req) {
        RequestContext requestContext = RequestContext.fromRequest(req);
        FileInfo fileInfo = requestContext.getFile2();
        Folder folder = requestContext.getFolder2();
        if (folder == null) {
            requestContext.clear();
            return null;
        }
        if (fileInfo == null) {
            fileInfo = folder.getBaseDirectoryInfo();
        }
        requestContext.clear();

        return fileInfo;
    }

    /**
     * Sends the link as the only element of the result list. When a "mail" parameter is present, a
     * second element holding that value is added. A null link gives an empty list, and a JSON
     * failure gives 500.
     */
    private void sendLinkAsJSON(
        HttpServletRequest req,
        HttpServletResponse resp,
        FileLink link
    ) throws IOException {
        try {
            JSONArray list = new JSONArray();
            if(null != link) {
                JSONObject json = new FileLinkJSONConverter(getController()).toJSON(getController(), link);
                list.put(json);
                if (req.getParameter("mail") != null) {
                    JSONObject additionalParam = new JSONObject();
                    additionalParam.put("mail", req.getParameter("mail"));
                    list.put(additionalParam);
                }
            }
            sendResultSet(req, resp, list);
        } catch (JSONException e) {
            logWarning("Failed to create JSON response for FileLinkAPI: "
                + e.getMessage());
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds and sends one invitation mail for the link and returns whether the mail sender
     * accepted it. Values taken from the account, the file and the recipient are escaped with
     * escapeXSite before they enter the template.
     */
    private boolean sendFileLinkEmail(
            Account account,
            FileLink link,
            String toEmail,
            String message
    ) {
        MailSender mailSender = MailSender.getInstance(getController());

        VelocityContext velocityContext = new VelocityContext();
        skinManager.applySkin(velocityContext, skinManager.getSkin(account));
        FileInfo fileInfo = link.getFileInfo(getController());
        String link_url = WebUrls.fileLinkUrl(getController(), link);
        velocityContext.put("downloadURL", link_url);
        velocityContext.put("filename", VelocityTools.escapeXSite(getName(fileInfo)));
        velocityContext.put("sender", VelocityTools.escapeXSite(account.getUsername()));
        velocityContext.put("senderEmail", VelocityTools.escapeXSite(mailSender.getAccountEmail(account)));
        velocityContext.put("senderName", VelocityTools.escapeXSite(account.getDisplayName()));
        velocityContext.put("target", VelocityTools.escapeXSite(toEmail));
        velocityContext.put("targetName", VelocityTools.escapeXSite(toEmail));
        // The Translator is chosen for the sending account, so the subject and template text use
        // the sender's language, not the recipient's.
        Translator t = Translator.findOrCreate(null, getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), account);
        velocityContext.put("t", t);
        velocityContext.put("language", account.getLanguage());
        if (message != null && !InvitationUtil.isDefaultMessage(message)) {
            velocityContext.put("message", VelocityTools.escapeXSite(message));
        }
        String email = EmailTemplate.FILE_LINK_INVITATION.merge(getController(), velocityContext, account);
        String subject = t.get("mail.subject.file_link_invitation", getName(fileInfo));
        MimeMessage mimeMessage = mailSender.createMessage(
                toEmail, subject, email);
        // The From address is the sender's default and Reply-To is the account's own address when
        // one is known. A failure while setting these headers is only logged, and the send is
        // still attempted.
        try {
            mimeMessage.setFrom(mailSender.getDefaultFromAddress());
            String senderEmail = mailSender.getAccountEmail(account);
            if (senderEmail != null) {
                Address replyTo = new InternetAddress(senderEmail);
                Address[] replyToArray = {replyTo};
                mimeMessage.setReplyTo(replyToArray);
            }
            mimeMessage.saveChanges();
        } catch (Exception e) {
            logWarning(
                    "Failed to send email to " + toEmail + ". " + e, e);
        }
        if (mailSender.sendMessage(mimeMessage)) {

            logFine("File link " + link.getId() + "/" + link.getDisplayName()
                    + " send to " + toEmail + " sent to " + toEmail);
            return true;
        } else {
            logWarning("Failed to send email to " + toEmail

            );
        }

        return false;
    }

    /**
     * Admins see all folders when server-admin folder access is enabled, in which case null is
     * passed, and an empty folder list otherwise. Other accounts are limited to their own folders.
     */
    private FileLinkFilterModel buildFilter(HttpServletRequest req) {
        FileLinkFilterModel model;
        model = new FileLinkFilterModel();
        if (getAccount().hasPermission(AdminPermission.INSTANCE)) {
            if (ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(getController())) {
                model.setFolders(null);
            } else {
                model.setFolders(Collections.emptyList());
            }
        } else {
            model.setFolders(getAccount().getFolders());
        }
        model.setQuery(req.getParameter("query"));
        return model;
    }

    /**
     * Tries three sources for the link in turn: the "ID" parameter, the request context and the
     * "fileLinkId" parameter. The file comes from the context or, failing that, from the link. The
     * link's write permission for that folder id and relative name is then checked with the
     * password from the request.
     */
    private boolean canReadAndWrite(HttpServletRequest req) {
        FileLink fileLink = getFileLinkById(req);
        RequestContext requestContext = RequestContext.fromRequest(req);
        if (fileLink == null) {
            fileLink = findFileLinkFromAnalyzer(requestContext);
        }
        if (fileLink == null) {
            String fileLinkId = req.getParameter("fileLinkId");
            if (fileLinkId != null) {
                fileLink = getDAOProvider().getFileLinkDAO().findById(fileLinkId);
            }
        }
        if (fileLink == null) {
            return false;
        }
        String linkPassword = RequestUtils.getLinkPassword(req);
        FileInfo fileInfo = requestContext.getFile2();
        if (fileInfo == null) {
            fileInfo = fileLink.getFileInfo(getController());
        }
        if (fileInfo == null) {
            return false;
        }
        String folderId = fileInfo.getFolderInfo().getId();
        String relativeName = fileInfo.getRelativeName();
        if (!fileLink.hasWritePermissions(getController(), folderId, relativeName, linkPassword)) {
            return false;
        }
        return true;
    }

    /**
     * Follows the same lookup order as canReadAndWrite and differs only in testing the link's read
     * permission instead of its write permission.
     */
    private boolean canRead(HttpServletRequest req) {
        FileLink fileLink = getFileLinkById(req);
        RequestContext requestContext = RequestContext.fromRequest(req);
        if (fileLink == null) {
            fileLink = findFileLinkFromAnalyzer(requestContext);
        }
        if (fileLink == null) {
            String fileLinkId = req.getParameter("fileLinkId");
            if (fileLinkId != null) {
                fileLink = getDAOProvider().getFileLinkDAO().findById(fileLinkId);
            }
        }
        if (fileLink == null) {
            return false;
        }
        String linkPassword = RequestUtils.getLinkPassword(req);
        FileInfo fileInfo = requestContext.getFile2();
        if (fileInfo == null) {
            fileInfo = fileLink.getFileInfo(getController());
        }
        if (fileInfo == null) {
            return false;
        }
        String folderId = fileInfo.getFolderInfo().getId();
        String relativeName = fileInfo.getRelativeName();
        if (!fileLink.hasReadPermissions(getController(), folderId, relativeName, linkPassword)) {
            return false;
        }
        return true;
    }

    /**
     * Uses the link held in the context if there is one. Otherwise it takes the link for the exact
     * file in the context and, failing that, the first link found for the file's folder.
     */
    private FileLink findFileLinkFromAnalyzer(RequestContext requestContext) {
        FileLink fileLink = requestContext.getFileLink();
        if (fileLink == null) {
            FileInfo fileInfo = requestContext.getFile2();
            if (fileInfo != null) {
                fileLink = getDAO().findByFileInfo(fileInfo);
                if (fileLink == null && fileInfo.getFolderInfo() != null) {
                    fileLink = getDAO().findFirstByFolder(fileInfo.getFolderInfo());
                }
            }
        }
        return fileLink;
    }
}
