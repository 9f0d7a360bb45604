/*
 * Implements the host side of the WOPI protocol for an online document editor. GET requests return
 * either file metadata as JSON or the raw file bytes, and POST requests lock, refresh, unlock or
 * save a file. Every operation starts by decoding a WOPIToken from the request, which carries the
 * folder id, relative file name, user id and an optional file-link id. Lock handling resolves the
 * acting account, falling back to an anonymous account granted the link's permission, and checks
 * read-write access before locking. Saves stream the request body to a temp file and hand it to
 * FolderUploader, with the changer taken from the session or the token.
 */
package de.prinonor.powerfolder.server.web.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.core.UploadRejectedException;
import de.prinonor.powerfolder.server.core.UploadRejectedException.AccountDisabledException;
import de.prinonor.powerfolder.server.core.UploadRejectedException.QuotaExceededException;
import de.prinonor.powerfolder.server.core.UploadRejectedException.StorageUnavailableException;
import de.prinonor.powerfolder.server.core.FolderUploader;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class WopiHandler extends BaseServlet {

    private static final long SERIAL_VERSION_UID = 7439048289108033963L;

    /**
     * Header names from the WOPI protocol; doPost dispatches on the override value, and only when
     * a lock header is also present.
     */
    public static final String WOPI_LOCK_HEADER = "X-WOPI-Lock";

    public static final String WOPI_OVERRIDE_HEADER = "X-WOPI-Override";

    // Constructor //

    public WopiHandler(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response)
            throws ServletException, IOException
    {

        // The content endpoint ends in /contents; any other path is answered with file info.
        if (request.getPathInfo().endsWith("/contents")) {
            sendFileContent(request, response);
        } else {
            sendFileInfo(request, response);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException
    {

        // Each lock check also requires X-WOPI-Lock, so a POST without it goes on to the contents
        // check. LOCK and REFRESH_LOCK both go to refreshLock.
        if (isLockRequest(request)) {
            logInfo("Received request to lock File " + request.getRequestURI());
            refreshLock(request, response);
        } else if (isRefreshLockRequest(request)) {
            refreshLock(request, response);
        } else if (isUnlockRequest(request)) {
            unlockFile(request, response);
        }else if (request.getPathInfo().endsWith("/contents")) {
            saveFileContent(request, response);
        }
    }

    private boolean isUnlockRequest(HttpServletRequest request) {
        //WOPI - unlock a file request.
        return Objects.nonNull(request.getHeader(WOPI_LOCK_HEADER))
                && Objects.equals(request.getHeader(WOPI_OVERRIDE_HEADER), "UNLOCK");
    }

    private boolean isRefreshLockRequest(HttpServletRequest request) {
        //if request is to refresh a lock and not to lock a document.
        return Objects.nonNull(request.getHeader(WOPI_LOCK_HEADER))
                && Objects.equals(request.getHeader(WOPI_OVERRIDE_HEADER), "REFRESH_LOCK");
    }

    private boolean isLockRequest(HttpServletRequest request) {
        return Objects.nonNull(request.getHeader(WOPI_LOCK_HEADER))
                && Objects.equals(request.getHeader(WOPI_OVERRIDE_HEADER),
                "LOCK");
    }

    private void sendFileInfo(HttpServletRequest request,
                              HttpServletResponse response) throws IOException {

        // Every field of the reply comes from the token itself; the file system is not consulted
        // here.
        WOPIToken token = WOPIToken.decode(request);
        logInfo("Received request to get File info for session" + token.getId());

        JSONObject object = new JSONObject();
        try {
            object.put("BaseFileName", token.getBaseFileName());
            object.put("UserFriendlyName", token.getUserFriendlyName());
            object.put("IsAnonymousUser", token.isAnonymousUser());
            object.put("UserId", token.getUserId());
            object.put("ReadOnly", token.isReadOnly());
            object.put("UserCanReview", token.isUserCanReview());
            object.put("UserCanWrite", token.isUserCanWrite());
            // Capability flags are fixed, telling the client that locking, updates and reviewing
            // are supported.
            object.put("SupportsReviewing", true);
            object.put("SupportsGetLock", true);
            object.put("SupportsLocks", true);
            object.put("SupportsUpdate", true);
            object.put("DisablePrint",false);
            object.put("LastModifiedTime", token.getLastModifiedTime());
        } catch (JSONException e) {
            // A failure while filling the object is only logged, and the partly filled object is
            // still sent.
            logInfo("An error occurred while building fileInfo response "+e.getMessage());
        }
        logInfo("File Info send to wopi client"+token.getId());
        sendJSONObject(request, response, object);
    }

    /**
     * A stored account with the token's user id wins; otherwise an AnonymousAccount is returned,
     * with link permissions granted only when the token carries a file-link id and that link
     * matches the file, so the result is never null.
     */
    private Account findAccount(WOPIToken token, FileInfo info) {
        String userId = token.getUserId();

        Account account = null;
        if (StringUtils.isNotBlank(userId)) {
            account = getDAOProvider().getAccountDAO().findByOID(userId);
        }

        if (Objects.nonNull(account)) {
            return account;
        }

        //return AnonymousAccount with grant permissions associated with the file link
        AnonymousAccount anonymousAccount = new AnonymousAccount();
        if (Objects.nonNull(token.getFileLinkId())) {
            grantLinkPermission(anonymousAccount, info, getDAOProvider().getFileLinkDAO().findById(token.getFileLinkId()));
        }

        return anonymousAccount;
    }

    private void grantLinkPermission(Account account, FileInfo fileInfo, FileLink fileLink) {
        // The grant only happens when the link exists and covers the file; a reached download
        // limit or a link without public permission downgrades the grant to plain read on the
        // link's folder.
        if (Objects.nonNull(fileLink) && isLinkMatch(fileLink, fileInfo, fileLink.getFileInfo(getController()))) {
            if (fileLink.isDownloadLimitHit() || fileLink.getPublicPermission() == null) {
                account.grant(FolderPermission.read(fileLink.getFolderInfo()));
            } else {
                account.grant(fileLink.getPublicPermission());
            }
        }
    }

    /**
     * Exact match of the file infos, or, for a link to a directory in the same folder, a prefix
     * match on relative names: a link to docs matches the file docs/a.docx.
     */
    private boolean isLinkMatch(FileLink fileLink, FileInfo fileInfo, FileInfo secureFileInfo) {
        boolean equals = fileInfo.equals(secureFileInfo);
        if (!equals && secureFileInfo.isDiretory() && secureFileInfo.getFolderInfo().equals(fileInfo.getFolderInfo())) {
            equals = fileInfo.getRelativeName().startsWith(fileLink.getRelativeName());
        }
        return equals;
    }

    private void sendFileContent(HttpServletRequest request, HttpServletResponse response) throws IOException {

        WOPIToken token = WOPIToken.decode(request);

        logInfo("GET File request received for "+token.getId());

        // The folder comes from the token's folder id and is used both to find the file info and
        // to read the disk file.
        Folder folder = getController().getFolderRepository().getFolder(token.getFolderId());

        FileInfo fi = findFileInfo(token, folder);
        // A missing file gets a 404 before the output stream is opened.
        if (fi == null) {
            logWarning("File not found for session ID: " + token.getId());
            sendError(request, response,
                    "File not found", 404);
            return;
        }

        // Actually send content.

        try(OutputStream os = response.getOutputStream()){
            // Bytes are copied straight from the folder's disk file, and the try block closes the
            // response stream.
            Files.copy(folder.getDiskFile(fi), os);
        }
        logInfo("FileContent Sent to WOPI client session ID="+token.getId());
    }

    /**
     * Returns null when the disk file does not exist; otherwise prefers the repository's local
     * FileInfo and falls back to one built from the token.
     */
    private FileInfo findFileInfo(WOPIToken token, Folder folder) {

        FileInfo fileInfo = resolveFileInfo(token);

        if (Files.notExists(folder.getDiskFile(fileInfo))) {
            return null;
        }

        FileInfo localFileInfo = fileInfo.getLocalFileInfo(
                getController().getFolderRepository());

        if (localFileInfo == null) {
            localFileInfo = fileInfoFromToken(token);
        }

        return localFileInfo;
    }

    /**
     * Builds the FileInfo from the token's folder id and relative name without consulting the
     * folder repository.
     */
    private FileInfo fileInfoFromToken(WOPIToken token) {
        return FileInfoFactory.lookupInstance(
                FolderInfoFactory.lookupInstance(token.getFolderId()),
                token.getRelativeFileName());
    }

    /**
     * Resolves the <code>FileInfo</code> of the token against the locally
     * available folder, or against the folder ID of the token if the folder
     * is not available locally.
     */
    public FileInfo resolveFileInfo(WOPIToken token) {
        Folder folder = getController().getFolderRepository()
                .getFolder(token.getFolderId());
        if (folder != null) {
            return FileInfoFactory.lookupInstance(folder.getInfo(),
                    token.getRelativeFileName());
        }
        return fileInfoFromToken(token);
    }

    /**
     * Serves both LOCK and REFRESH_LOCK, answering 200 when acquireLock reports success and 409
     * otherwise.
     */
    private void refreshLock(HttpServletRequest request,
                             HttpServletResponse response)
                throws IOException {
        WOPIToken token = WOPIToken.decode(request);

        logInfo("Received lock/refresh lock request for session "+token.getId());

        if (acquireLock(token, findLocalFileInfo(token))) {
            response.setStatus(200);
        } else {
            response.sendError(409, "Failed to acquire lock");
        }
    }

    /**
     * Returns null when the repository has no local entry, which acquireLock treats as success.
     */
    private FileInfo findLocalFileInfo(WOPIToken token) {
        return fileInfoFromToken(token)
                .getLocalFileInfo(getController().getFolderRepository());
    }

    /**
     * Returns false only when fileInfo.lock is called and reports failure; every path that does
     * not call lock returns true. This covers unknown files, callers without read-write permission
     * and locks held by no member or by this node. For a lock held by another member, a caller
     * with read-write permission re-locks under the existing lock's account.
     */
    private boolean acquireLock(WOPIToken token, FileInfo fileInfo) {

        if (fileInfo != null) {
            Lock lock = fileInfo.getLock(getController());

            if (lock == null) {
                logInfo("No lock found proceeding to lock file for session"+token.getId());
                //No lock present in the system. Lock for current user.
                Account account = findAccount(token, fileInfo);
                if (account != null) {
                    if (account.hasPermission(FolderPermission
                            .readWrite(fileInfo.getFolderInfo()))) {
                        logInfo("Account allowed to lock file for session"+token.getId());
                        return fileInfo.lock(getController(),
                                account.createInfo());
                    }
                }
            } else {
                logInfo("lock found already for file "+token.getId());

                //Lock is already present on this file.
                if (lock.getMemberInfo() == null || lock.getMemberInfo()
                        .equals(getController().getMySelf().getInfo())) {
                    //the lock is held without a member or by this installation.
                    return true;
                } else {
                    //locked by another member.
                    //Check if the requested user has permission to lock as well.
                    Account account = findAccount(token, fileInfo);
                    if (account.hasPermission(FolderPermission
                            .readWrite(fileInfo.getFolderInfo()))) {
                        //lock again for the account of the existing lock.
                        return fileInfo.lock(getController(),
                                lock.getAccountInfo());
                    }
                }
            }
        }

        logInfo("suppose already locked for "+token.getId());
        //in all other cases report success.
        return true;
    }

    /**
     * Resolves the file through the folder-based resolveFileInfo rather than the repository's
     * local entry that the lock path uses.
     */
    private void unlockFile(HttpServletRequest request,
                            HttpServletResponse response)
                throws IOException {

        WOPIToken token = WOPIToken.decode(request);
        logInfo("Received  unlock request for session "+token.getId());

        FileInfo fileInfo = resolveFileInfo(token);
        // A false return from unlock becomes a 409 through sendUnlockFailure.
        if (unlockLocalFile(fileInfo)) {
            logFine("Unlocked local file " + fileInfo +
                    " with session ID " + token.getId() + " successful.");
            response.setStatus(200);
        } else {
            sendUnlockFailure(fileInfo, token, response);
        }
    }

    private boolean unlockLocalFile(FileInfo file) {
        return file.unlock(getController());
    }

    private void sendUnlockFailure(FileInfo fileName, WOPIToken token,
                                   HttpServletResponse response)
            throws IOException {
        logWarning("Couldn't unlock local file " + fileName +
                " for session ID " + token.getId());
        response.sendError(409, "Failed to release lock");
    }

    /**
     * Writes the body to a temp file first, then uploads it under the native name derived from the
     * token. Failures are only logged, and only a FolderException sends an error status (404).
     */
    private void saveFileContent(HttpServletRequest request,
                                 HttpServletResponse response) {

        WOPIToken token = WOPIToken.decode(request);
        logInfo("Received  save file content request for session "+token.getId());

        try {

            Path tmp = createTempPath();
            String actualFileName = token.getRelativeFileName();
            // The whole request body is read before any account or upload work, so the temp file
            // holds the complete new content.
            copyStreamTo(request.getInputStream(), tmp);
            FileInfo actualFileInfo;

            // May be null when there is neither a session account nor a stored account for the
            // token's user id; it is passed to the uploader as is.
            AccountInfo accountInfo = findAccountInfo(token, actualFileName);

            // The upload targets the native file name derived from the token's relative name.
            String nativeFilename = WOPIUtils.getNativeFilename(getController(), actualFileName);
            actualFileInfo = fileInfoFor(
                    folderInfoFromToken(token),
                    nativeFilename);

            try {
                storeFile(getController(), actualFileInfo, accountInfo, tmp);
            } catch (FolderException e) {
                logInfo("FolderException occurred for session ID: " + token.getId() + ". " + e.getMessage());
                response.sendError(404, "Folder not found");
            } catch (UploadRejectedException ae) {
                logInfo("AccountException occurred for session ID: " + token.getId() + ". " + ae.getMessage());
                if (ae instanceof AccountDisabledException) {
                    logInfo("Account disabled");
                } else if (ae instanceof QuotaExceededException) {
                    log("Quota exceeded");
                } else if (ae instanceof StorageUnavailableException) {
                    logInfo("Unable to retrieve storage");
                }
            }
        } catch (ConnectException e) {
            logInfo("ConnectException occurred for session ID: " + token.getId() + ". " + e.getMessage());
        } catch (IOException e) {
            logInfo("IOException occurred for session ID: " + token.getId() + ". " + e.getMessage());
        }
        logInfo("save file content done session "+token.getId());
    }

    private Path createTempPath() throws IOException {
        // Created in the default temp directory, with OnlyOfficeEditPage's class name as prefix
        // and .temp as suffix.
        return Files.createTempFile(OnlyOfficeEditPage.class.getName(), ".temp");
    }

    private void copyStreamTo(InputStream in, Path dst) throws IOException {
        try (InputStream fin = new BufferedInputStream(in)) {
            // REPLACE_EXISTING is needed because createTempFile already created the empty target;
            // closing the buffered wrapper also closes the request stream.
            Files.copy(fin, dst, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The logged-in session account takes precedence; the token's user id is only used when there
     * is none.
     */
    private AccountInfo findAccountInfo(WOPIToken token, String actualFileName) {
        AccountInfo
                accountInfo = null;
        if (getAccount() != null) {
            accountInfo = getAccount().createInfo();
        }

        // Otherwise use the account stored in the token.
        if (accountInfo == null && StringUtils.isNotBlank(token.getUserId())) {
            Account account = getDAOProvider().getAccountDAO().findByOID(token.getUserId());
            if (account != null) {
                accountInfo = account.createInfo();
            } else {
                logWarning("No changer found for file update: " +
                        actualFileName + ". " + token);
            }
        }
        return accountInfo;
    }

    private FolderInfo folderInfoFromToken(WOPIToken token) {
        return FolderInfoFactory.lookupInstance(token.getFolderId());
    }

    /**
     * Looks up the file info for the path inside the folder.
     */
    private FileInfo fileInfoFor(FolderInfo folderInfo, final String path) {
        return FileInfoFactory.lookupInstance(
                folderInfo, path);
    }

    private void storeFile(Controller controller, FileInfo fileInfo,
                         AccountInfo changer,
                         Path path)
            throws FolderException, UploadRejectedException, IOException {
        // Folder errors, upload rejections and IO errors propagate to saveFileContent, which
        // handles them.
        FolderUploader.upload(controller, fileInfo, changer, path);
    }
}
