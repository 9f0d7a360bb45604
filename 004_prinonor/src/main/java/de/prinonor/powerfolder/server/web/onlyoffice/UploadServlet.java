/*
 * Accepts multipart HTTP uploads and stores each uploaded file in a folder, either for the
 * logged-in account or through a file link from the request context. service sends multipart
 * requests to handleUpload. handleUpload picks a temp directory, parses the request with
 * commons-fileupload and normalizes the target path. It then checks the link rules (permission,
 * password, expiry, authentication) or the account's write permission, mounts the folder and hands
 * each file to a FolderUploader. isInsideBase keeps every target path inside the folder,
 * scanUploadDirectories registers the parent directories before files land in them, and
 * checkLinkAuthentication accepts either a password or a token. Temp files are queued on the
 * servlet's single UploadTempCleaner and deleted by background IO tasks.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.FileLinkPasswordPolicy;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.event.api.UploadedFileWeb;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.server.quota.FolderQuotaHandler;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cluster.StoragePathService;
import de.prinonor.powerfolder.server.core.FolderUploader;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.core.UploadRejectedException;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.security.HtmlSanitizer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jetbrains.annotations.NotNull;

public class UploadServlet extends BaseServlet {

    /**
     * Translation key for the message sent when the target file is currently being edited.
     */
    private static final String NOT_ALLOWED_KEY = "api.not_allowed";
    /**
     * Compared with the normalized folderPath of a directory link upload; a match is refused with
     * 405.
     */
    public static final String rootPath = "/";

    /**
     * A FileCleaningTracker to wipe up after the upload.
     */
    private final UploadTempCleaner fileCleaner;
    /**
     * Sends a notification when a link upload carries both an uploader name and mail.
     */
    private final UploadNotifier uploadNotifier;
    /**
     * Taken from the server plugin's folder manager and used only to find the account's base path
     * for the temp directory.
     */
    private final StoragePathService accountRootResolver;

    /**
     * Names of the optional uploader-identity form fields; the name field also enables
     * link-directory prefixing in hasUploadName.
     */
    private static final String UPLOAD_NAME_PARAM = "uploadName";
    private static final String UPLOAD_MAIL_PARAM = "uploadMail";

    /**
     * One temp cleaner and one notifier are created per servlet instance, so all concurrent
     * requests share them.
     */
    public UploadServlet(Controller controller) {
        super(controller);
        this.fileCleaner = new UploadTempCleaner();
        this.uploadNotifier = new UploadNotifier(controller);
        this.accountRootResolver = ServerPlugin.findInstance(getController()).getFolderManager();
    }


    @Override
    protected void service(HttpServletRequest request,
                           HttpServletResponse response) throws ServletException, IOException
    {
        // Only multipart bodies can carry files; any other request gets 400 before any directory
        // or folder is touched.
        if (ServletFileUpload.isMultipartContent(request)) {
            handleUpload(request, response);
        } else {
            response.sendError(400, "No file selected");
        }
    }

    private void handleUpload(final HttpServletRequest request,
                              HttpServletResponse response) throws ServletException, IOException
    {

        try {
            // Set before parsing so form field values are decoded as UTF-8; the same encoding is
            // passed to getFormFields below.
            request.setCharacterEncoding(StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available.
        }

        Account account = getAccount();
        Path uploadDir;
        // The temp directory is account base path, then system subdir, then web_upload_temp;
        // without an account or an account base path, the global folders base directory is used
        // instead.
        if (account != null) {
            String accountBase = this.accountRootResolver.resolveAccountBasePath(account);
            if (accountBase != null) {
                uploadDir = Paths.get(accountBase)
                                 .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                                 .resolve("web_upload_temp");

            } else {
                uploadDir = getController().getFolderRepository().getFoldersBasedir()
                                 .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                                 .resolve("web_upload_temp");
            }
        } else {
            uploadDir = getController().getFolderRepository().getFoldersBasedir()
                             .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                             .resolve("web_upload_temp");
        }
        // A missing temp directory is created on demand; if that fails the request ends with 500
        // and nothing is parsed.
        try {
            if (Files.notExists(uploadDir)) {
                Files.createDirectories(uploadDir);
            }
        } catch (IOException e) {
            logSevere("Unable to create temp directory for temporary web uploads " + uploadDir + ". " + e);
            response.sendError(500);
            return;
        }
        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory(10_240, uploadDir.toFile()); //10KB
        // Remove temporary files after the upload.
        factory.setFileCleaningTracker(fileCleaner);

        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);

        // Parse the request
        try {

            // The raw item list is split once into a name-to-value map of form fields and a list
            // of file items; both are used for the rest of the request.
            List<FileItem> fileItemsRaw = upload.parseRequest(request);
            Map<String, String> formFields = RequestUtils.getFormFields(fileItemsRaw,
                request.getCharacterEncoding());
            List<FileItem> fileItems = RequestUtils.getFileItems(fileItemsRaw);

            // Upload form requires this to include path.
            String folderPath = formFields.get("path");
            // The target path comes from the form field first, then the query parameter, and is
            // empty (folder root) if both are blank.
            if (StringUtils.isBlank(folderPath)) {
                folderPath = request.getParameter("path");
                if (StringUtils.isBlank(folderPath)) {
                    folderPath = "";
                }
            }
            // Remove leading slash.
            if (folderPath.startsWith("/")) {
                folderPath = folderPath.substring(1);
            }

            // " then terminating slash.
            if (StringUtils.isNotBlank(folderPath) && !folderPath.endsWith("/")) {
                folderPath += "/";
            }

            // Rejects the obvious parent-directory form early; isInsideBase later checks the
            // resolved path against the folder base as well.
            if (folderPath.contains("../")) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Path must not contain ../");
                return;
            }

            // Folder information
            String folderId = RequestContext.fromRequest(request).getFolderId();

            final boolean linkUpload;
            // A file link in the request context makes this a link upload; it is allowed when
            // either link uploads or the folder upload form is enabled in configuration.
            if (RequestContext.fromRequest(request).getFileLink() != null) {
                boolean allowLinkUploads = ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS
                    .getValueBoolean(getController());
                boolean folderUploadEnabled = ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED
                    .getValueBoolean(getController());
                if (!allowLinkUploads && !folderUploadEnabled) {
                    // Deny link uploads
                    logWarning("Server doesn't support FileLink uploads. Upload aborted!");
                    response.sendError(403, "FileLink uploads not supported by this server.");
                    return;
                }

                FileLink link = RequestContext.fromRequest(request).getFileLink();

                // The link's public permission must be a read-write folder permission, otherwise
                // the upload is refused.
                if (!(link.getPublicPermission() instanceof FolderReadWritePermission))
                {
                    sendError(request, response, "File Link with ID " + link.getId() + " got no write permission on folder with ID " + folderId);
                    return;
                }

                // When the configured policy is REQUIRED, an unprotected link is refused even if
                // everything else about it is valid.
                if (FileLinkPasswordPolicy.valueOf(ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY
                    .getValue(getController())) == FileLinkPasswordPolicy.REQUIRED && !link.isPasswordProtected())
                {
                    sendError(request, response, "File Link with ID " + link.getId()
                        + " has no password. Passwords are required. Folder: "
                        + link.getFolderInfo().getLocalizedName() + '/' + folderId);
                    return;
                }
                // Check for expiration date
                if (link.getExpirationDate() != null) {
                    // A link past its expiration date answers with the translated expiry message
                    // and FORBIDDEN.
                    if (new Date().after(link.getExpirationDate())) {
                        sendMessageWithStatus(request, response, t(request, "file_link.expired"), StatusCode.FORBIDDEN);
                        return;
                    }
                }

                // Check if authentication has been performed before if link requires it.
                if (link.isPasswordProtected() && !checkLinkAuthentication(link, formFields, request, response))
                {
                    logInfo("Authentication failed from " + request.getRemoteAddr()
                        + " for " + link);
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                    sendError(request, response, "Authentication required", HttpServletResponse.SC_FORBIDDEN);
                    return;
                }

                // Mung path for folder upload.
                if (StringUtils.isNotBlank(link.getRelativeName())
                    && link.getFileInfo(getController()).isDiretory()) {

                    if (folderPath.equals(rootPath)) {
                        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                            "FileLink uploads to parent folder no allowed by this server.");
                        return;
                    }
                    // Folder upload form: prefix the directory of the link.
                    if (hasUploadName(formFields, folderUploadEnabled)) {
                        folderPath = link.getRelativeName() + "/"
                            + folderPath;
                    }
                }
                // Link uploads skip the account write check and store files without account info.
                linkUpload = true;
            } else {
                linkUpload = false;
            }
            if (folderId == null) {
                // Try folderID paramter instead
                folderId = formFields.get("folderID");
                if (folderId == null) {
                    logWarning("Received illegal upload request (folder missing) from "
                            + request.getRemoteAddr());
                    throw new ServletException("Received illegal upload request from "
                            + request.getRemoteAddr());
                }
            }
            // A folder without a database record is still looked up by id, and it is mounted
            // before getFolder so its local base is available.
            FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findById(folderId);
            if (folderInfo == null) {
                // Disk Folder without db entry.
                folderInfo = FolderInfoFactory.lookupInstance(folderId);
            }
            ServerPlugin.findInstance(getController()).getFolderMounter().mount(folderInfo);
            Folder folder = folderInfo.getFolder(getController());
            if (folder == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Folder not found on this server.");
                return;
            }
            // Checks the directory part first; the full file path is checked again for each file.
            if (!isInsideBase(folder.getLocalBase(), folderPath)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Path must stay inside the folder");
                return;
            }

            // Security.
            if (!linkUpload && !account.hasWritePermissions(folderInfo)) {
                logWarning("Write access denied to " + folderInfo + ". "
                        + getAccount() + " from " + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Write access denied to " + folderInfo);
                return;
            }

            // An ajax field of "1" or "true", in any case, marks the request with a json attribute
            // before any response is produced.
            if ("1".equalsIgnoreCase(formFields.get("ajax")) || "true".equalsIgnoreCase(formFields.get("ajax"))) {
                request.setAttribute("json", true);
            }

            FolderUploader uploader;
            try {
                // Creating the uploader can reject the request for a disabled account or
                // unavailable storage; both end with 403.
                uploader = new FolderUploader(getController(), folderInfo);
            } catch (UploadRejectedException.AccountDisabledException e) {
                logFine("Account " + e.getAccount().getUsername()
                        + " disabled. Canceled file upload request from "
                        + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Account disabled");
                return;
            } catch (UploadRejectedException.StorageUnavailableException e) {
                logWarning("Unable to retrieve current storage for "
                        + e.getAccount()
                        + ". Canceled file upload request from "
                        + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Unable to retrieve current storage");
                return;
            }

            // Default failure text; it is replaced only when a quota breach stops the loop.
            String message = "No file selected";
            // Process the uploaded items
            Iterator<FileItem> i = fileItems.iterator();

            // Flag here, even if it is a directory upload set when received.
            boolean uploadReceived = false;
            // Counts every file item, including ones with blank names, so a request that sent
            // items but stored none is answered with 409 instead of the plain error.
            int items = 0;

            while (i.hasNext()) {
                items++;
                FileItem item = i.next();

                if (!item.isFormField()) {
                    String name = item.getName();
                    if (StringUtils.isBlank(name)) {
                        continue;
                    }
                    // Drops any client-side directory part under either separator. Example:
                    // "C:\Users\x\a.txt" becomes "a.txt".
                    int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                    if (pos >= 0) {
                        name = name.substring(pos + 1);
                    }
                    // Each plus is escaped to %2b before URL-decoding so it comes back as a plus
                    // rather than a space.
                    name = VelocityTools.URLDecode(name.replaceAll("\\+", "%2b"));

                    // This is the name set in the browser's clipboard.
                    if ("image.jpg".equals(name)) {
                        // Pasted clipboard images all arrive as image.jpg; a timestamp name in
                        // yyyy-MM-dd HH-mm-ss format keeps them from overwriting each other.
                        String cutPasteImageName = "image-" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
                        name = cutPasteImageName + ".jpg";
                    }

                    // On the fly file
                    Path tempFile = null;
                    // A file already written to disk by the parser is used as is; in-memory items,
                    // or a missing store location, are copied into a new temp file in the folder's
                    // system subdir.
                    if (item instanceof DiskFileItem) {
                        DiskFileItem diskFileItem = (DiskFileItem) item;
                        if (!diskFileItem.isInMemory()) {
                            tempFile = ((DiskFileItem) item).getStoreLocation().toPath();
                            if (tempFile == null || Files.notExists(tempFile)) {
                                tempFile = null;
                            }
                        }
                    }
                    if (tempFile == null) {
                        tempFile = folder.getSystemSubDir().resolve("upload" + IdGenerator.makeFileId() + ".temp");
                        Files.copy(item.getInputStream(), tempFile);
                    }

                    // Null when there is no account or it is not valid; link uploads never pass it
                    // to the uploader.
                    AccountInfo aInfo = account != null && account.isValid() ?
                        account.createInfo() : null;

                    // Checks the final file path; on failure the temp file is queued for deletion
                    // before the 400 is sent.
                    if (!isInsideBase(folder.getLocalBase(), folderPath + name)) {
                        fileCleaner.addFile(tempFile);
                        getController().getIOProvider().startIO(fileCleaner::deleteTempFiles);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Path must stay inside the folder");
                        return;
                    }

                    // Build initial directory structure.
                    if (StringUtils.isNotBlank(folderPath)) {
                        scanUploadDirectories(folder, folderPath, aInfo);
                    }

                    FileInfo fileInfo = FileInfoFactory.lookupInstance(folderInfo,
                            folderPath + name);
                    // A file that is currently being edited must not be replaced, so the request
                    // ends with METHOD_NOT_ALLOWED.
                    if (getController().getFolderRepository().getLocking().isEditing(fileInfo)) {
                        sendMessageWithStatus(request, response, t(request, NOT_ALLOWED_KEY),
                                StatusCode.METHOD_NOT_ALLOWED);
                        return;
                    }

                    logFine("Upload file '" + name + "' (path: " + folderPath
                            + ") to " + fileInfo);
                    try {
                        // Link uploads store the file without account info, then notify only when
                        // both sanitized uploadName and uploadMail are non-blank.
                        if (linkUpload) {
                            if (RequestContext.fromRequest(request).getFileLink() != null) {
                                uploader.upload(getController(), fileInfo, null, tempFile);
                            }

                            // Sanitize parameters
                            String uploadMail = formFields.get(UPLOAD_MAIL_PARAM) != null
                                                ? HtmlSanitizer.sanitize(formFields.get(UPLOAD_MAIL_PARAM))
                                                : null;
                            String uploadName = formFields.get(UPLOAD_NAME_PARAM) != null
                                                ? HtmlSanitizer.sanitize(formFields.get(UPLOAD_NAME_PARAM))
                                                : null;

                            if (StringUtils.isNotBlank(uploadName) && StringUtils.isNotBlank(uploadMail)) {
                                uploadNotifier.notifyUpload(RequestContext.fromRequest(request).getFileLink().getId(), uploadMail,
                                    uploadName, HtmlSanitizer.sanitize(name));
                            }
                        } else {
                            uploader.upload(getController(), fileInfo, aInfo, tempFile);
                        }

                        // The upload event is sent only when its API URL is configured, and
                        // prefers the folder's local file info.
                        if (ConfigurationEntry.EVENT_API_URL_UPLOADED_FILE_WEB.hasNonBlankValue(getController())) {
                            // Prefer the local file info for the event.
                            FileInfo localFile = fileInfo.getLocalFileInfo(getController().getFolderRepository());
                            new UploadedFileWeb(getController()).of(localFile != null ? localFile : fileInfo)
                                    .fromRemote(account)
                                    .fromRemote(request.getRemoteAddr()).happened(true);
                        }
                    } catch (FolderException e) {
                        logWarning("Received illegal upload request (Folder not found) from "
                                + request.getRemoteAddr() + " / "
                                + getAccount());
                        response.sendError(HttpServletResponse.SC_NOT_FOUND, "Folder not found");
                    } catch (UploadRejectedException.QuotaExceededException e) {
                        new FolderQuotaHandler(getController())
                                .handleQuota(getDAOProvider().getAccountDAO().findOwnerOfFolder(folderInfo));
                        message = "Quota exceeded for Folder " + folderInfo.getName();
                        break;
                    } finally {
                        fileCleaner.addFile(tempFile);
                        getController().getIOProvider().startIO(fileCleaner::deleteTempFiles);
                    }

                    uploadReceived = true;

                    // Example: no local entry or version 0 logs "new"; version 3 logs "version 3".
                    FileInfo localFileInfo = fileInfo
                            .getLocalFileInfo(getController().getFolderRepository());
                    String addMsg;
                    if (linkUpload) {
                        addMsg = localFileInfo == null || localFileInfo
                                         .getVersion() == 0 ? "new" : ("version " + localFileInfo
                                                                               .getVersion());
                        log().info("Received file upload (" + addMsg + "): " + fileInfo + " of "
                                + fileInfo.getDirectory().getFilenameOnly() + " from " + request.getRemoteAddr());
                    } else {
                        addMsg = localFileInfo == null || localFileInfo
                                                   .getVersion() == 0 ? "new" : ("version " + localFileInfo
                                                                                         .getVersion());
                        {
                            log().info("Received file upload (" + addMsg + "): " + fileInfo + " of "
                                    + getAccount().getUsername() + " from " + request.getRemoteAddr());
                        }
                    }
                }
            }
            // A request with no file items at all only creates the given directory path, and this
            // still counts as a successful upload.
            if (fileItems.isEmpty() && folderPath != null) {
                if (StringUtils.isNotBlank(folderPath)) {
                    scanUploadDirectories(folder, folderPath, account != null && account.isValid() ?
                            account.createInfo() : null);
                }
                uploadReceived = true;
            }

            // No stored file: the plain error when no file items were seen, otherwise 409 with the
            // current message.
            if (!uploadReceived) {
                if (items == 0) {
                    sendError(request, response, message);
                } else {
                    sendError(request, response, message, HttpServletResponse.SC_CONFLICT);
                }
                return;
            }
            sendSuccess(request, response, t(request, "us.file_uploaded"));
        }
        catch (UploadRejectedException e) {
            logWarning("Account exception of '" + getAccount().getUsername() + "' while upload of file: " + e);
            return;
        } catch (FileUploadException e) {
            // Aborted uploads end with EOF and are only logged at fine level.
            if (e.getMessage() != null && e.getMessage().toUpperCase().contains("EOF")) {
                logFine("Exception while upload of file: " + e);
            } else {
                logWarning("Exception while upload of file: " + e);
            }
        } catch (IOException e) {
            logWarning("IO exception while upload of file: " + e, e);
        } catch (RuntimeException e) {
            logWarning("RuntimeException while upload of file: " + e, e);
        }
    }

    /**
     * Both sides are made absolute and normalized, then compared by path components. Example: base
     * /data/f with "a/../../x" gives /data/x and returns false; /data/f2 also does not count as
     * inside /data/f.
     */
    private static boolean isInsideBase(Path base, String relativePath) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        return normalizedBase.resolve(relativePath).normalize().startsWith(normalizedBase);
    }

    /**
     * True only when the folder upload form is enabled and the uploadName field is present, even
     * if its value is empty.
     */
    private static boolean hasUploadName(Map<String, String> formFields, boolean folderUploadEnabled) {
        return folderUploadEnabled && formFields.containsKey(UPLOAD_NAME_PARAM);
    }

    /**
     * A blank value is skipped, and either a correct password or a correct token is enough.
     */
    private boolean checkLinkAuthentication(FileLink fileLink,
                                            Map<String, String> formFields, HttpServletRequest request,
                                            HttpServletResponse response) throws IOException
    {
        // Check both password and token.
        String uploadPassword = formFields.get("uploadPassword");
        String fileLinkToken = formFields.get("fileLinkToken");
        if (StringUtils.isNotBlank(uploadPassword) && fileLink.isCorrectPassword(uploadPassword)) {
            return true;
        }
        if (StringUtils.isNotBlank(fileLinkToken) && fileLink.isCorrectToken(fileLinkToken)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the given directory path in the folder and registers its
     * missing or deleted directories.
     */
    private void scanUploadDirectories(@NotNull Folder folder,
                                       @NotNull String relativeDir, AccountInfo aInfo)
    {
        // Be sure that directory is present on disk.
        Path checkIfFileInIncompleteDirectory =
                folder.getLocalBase().resolve(relativeDir);
        // A failed directory creation is ignored; the directory is still registered below.
        if (Files.notExists(checkIfFileInIncompleteDirectory)) {
            try {
                Files.createDirectories(checkIfFileInIncompleteDirectory);
            } catch (IOException e) {
                // OK, so we wait until scan.
            }
        }
        // Walks from the target directory up through its parents until the folder's base directory
        // is reached or the lookup returns null. Example: "a/b/" handles "a/b", then "a", then
        // stops at the base.
        FileInfo dItem = FileInfoFactory.lookupInstance(folder, checkIfFileInIncompleteDirectory);
        Path directoryOnDisk;
        int safety = 0;
        try {
            // The safety counter caps the walk at 100000 steps.
            while (dItem != null && !dItem.equals(folder.getBaseDirectoryInfo()) && safety < 100000)
            {
                safety++;
                // Directories with a live entry are left alone; only unknown and deleted ones are
                // registered and scanned.
                FileInfo path = folder.getFile(dItem);
                if (path == null) {
                    directoryOnDisk = folder.getDiskFile(dItem);

                    // No known entry yet: register as new directory.
                    dItem = FileInfoFactory.newFile(
                        folder, directoryOnDisk, null,
                        getController().getMySelf().getInfo(),
                        aInfo, null, true, null);

                    folder.scanDirectory(dItem, directoryOnDisk);
                    logInfo("Received directory (new): " + dItem);
                } else if (path.isDeleted()) {
                    directoryOnDisk = folder.getDiskFile(dItem);
                    // Restore the deleted directory entry.
                    dItem =  FileInfoFactory.modifiedFile(path,
                        folder, directoryOnDisk, getController().getMySelf().getInfo(), aInfo, null);

                    folder.scanDirectory(dItem, directoryOnDisk);
                    logInfo("Received directory (restored): " + dItem);
                }
                // Moves to the parent of the current entry, the newly created or restored one
                // where applicable.
                dItem = dItem.getDirectory();
            }
        } catch (Exception e) {
            logWarning("Unable to scan directories of " + dItem
                    .toDetailString() + ": " + (e), e);
        }
    }

}
