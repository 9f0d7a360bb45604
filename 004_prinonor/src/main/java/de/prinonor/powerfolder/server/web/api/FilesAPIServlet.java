/*
 * Serves the file-level actions of the web API: listing, creating subdirectories, renaming,
 * deleting, restoring archived versions, purging from the archive, existence checks and listing
 * versions. doGet and doPost both hand every request to callActionMethod, and most public actions
 * have a companion ...Allowed predicate that resolves the target folder through
 * isLoggedInAndHasAccess and checks the account's permission at the needed access mode. Rename,
 * delete and restore first refuse entries whose lock getLockStatus classifies as "edit", then
 * change the disk and tell the Folder to rescan so its database follows. Restore runs a quota
 * check that repeats the restore's own version and time-window selection before any file is
 * written.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.FileInfoJSONConverter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

public class FilesAPIServlet extends AbstractAPIServlet {
    /**
     * Message key sent with METHOD_NOT_ALLOWED when a lock held by this node or by a connected
     * server blocks rename, delete or restore.
     */
    private static final String API_NOT_ALLOWED = "api.not_allowed";

    public FilesAPIServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST share one dispatch, so each action answers to either verb.
        callActionMethod(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        callActionMethod(request, response);
    }

    public boolean getAllAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Delegated to a fresh FoldersAPIServlet built on the same controller, so that servlet's
        // permission rules decide access here, not isLoggedInAndHasAccess.
        return new FoldersAPIServlet(getController()).getFilesAllowed(request, response);
    }

    public void getAll(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A new FoldersAPIServlet is created for each call and writes the whole response itself.
        new FoldersAPIServlet(getController()).getFiles(request, response);
    }

    public boolean createsubdirAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedInAndHasAccess(request, AccessMode.READ_WRITE);
    }

    public void createsubdir(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Permission is checked in this class at READ_WRITE, but the directory creation and the
        // response come from FoldersAPIServlet.
        new FoldersAPIServlet(getController()).createSubdir(request, response);
    }

    public boolean renameAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedInAndHasAccess(request, AccessMode.READ_WRITE);
    }

    /**
     * Renames an entry of the given file or directory.
     *
     * @param request
     *            {oldName : filename, newName : filename}
     */
    public void rename(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        // The request's file entry is the directory that holds the item being renamed: both the
        // old and the new path are resolved beneath it.
        FileInfo fileInfo = getFileInfo(request);
        if (fileInfo == null) {
            notFound(request, response, "File");
            return;
        }

        String oldName = request.getParameter("oldName");
        String newName = request.getParameter("newName");
        // Only the new name is trimmed; oldName is used exactly as sent, so it must match the
        // on-disk name.
        if (newName != null) {
            newName = newName.trim();
        }
        if (oldName == null || StringUtils.isBlank(newName)) {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }

        // Equal names are answered as a conflict rather than treated as a no-op, before any disk
        // access.
        if (oldName.equals(newName)) {
            sendMessageWithStatus(request, response, t(request, "api.already_exists"), StatusCode.CONFLICT);
            return;
        }

        if (PathUtils.containsInvalidChar(newName)) {
            sendMessageWithStatus(request, response, t(request, "api.illegal_characters"), StatusCode.NOT_ACCEPTABLE);
            return;
        }

        logAPI("FilesAPI#rename - called by [Account : %s @ %s], File : %s, Newname : %s", account.getDisplayName(), request.getRemoteAddr(), fileInfo, newName);

        //Where the newly renamed path should reside
        Folder folder = fileInfo.getFolder(getController().getFolderRepository());
        // newPath is base/relativeName/newName; a newName containing ".." can point elsewhere,
        // which the normalized containment check below catches if it leaves the folder base.
        Path newPath = folder.getLocalBase().resolve(fileInfo.getRelativeName()).resolve(newName);

        if (!isInsideBase(folder.getLocalBase(), newPath)) {
            sendMessageWithStatus(request, response, t(request, "api.illegal_characters"), StatusCode.NOT_ACCEPTABLE);
            return;
        }

        // Checked before moving so an existing target is reported as CONFLICT instead of being
        // replaced or making Files.move fail.
        if (Files.exists(newPath)) {
            sendMessageWithStatus(request, response, t(request, "api.already_exists"), StatusCode.CONFLICT);
            return;
        }

        //Actual file path to be moved
        Path oldPath = fileInfo.getDiskFile(getController().getFolderRepository()).toAbsolutePath().resolve(request.getParameter("oldName"));

        // oldName comes straight from the request, so the old path gets the same containment check
        // as the new one.
        if (!isInsideBase(folder.getLocalBase(), oldPath)) {
            sendMessageWithStatus(request, response, t(request, "api.illegal_characters"), StatusCode.NOT_ACCEPTABLE);
            return;
        }

        // The database entry for the old path is looked up so the lock check, the hashes and the
        // later rescan refer to the item actually being renamed.
        FileInfo file = folder.getFile(FileInfoFactory.lookupInstance(folder, oldPath));

        // Only locks classified as "edit" block; a lock held by another member that is not a
        // connected server lets the rename go ahead.
        if (file.isLocked(getController())) {
            String lockStatus = getLockStatus(file);
            if ("edit".equals(lockStatus)) {
                sendMessageWithStatus(request, response, t(request, API_NOT_ALLOWED), StatusCode.METHOD_NOT_ALLOWED);
                return;
            }
        }

        try {
            // If a direct move throws, a copy followed by a delete is tried; if either of those
            // throws, the request ends with METHOD_FAILURE and no rescan happens.
            Files.move(oldPath, newPath);
        } catch (IOException e) {
            try {
                Files.copy(oldPath, newPath);
                Files.delete(oldPath);
            } catch (IOException e1) {
                sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.METHOD_FAILURE);
                return;
            }
        }

        //updates database
        FileInfo modifiedInfo = FileInfoFactory.modifiedFile(file, folder, newPath, getController().getMySelf().getInfo(), account.createInfo(), file.getHashes());
        // Both the old and the new entry are rescanned so the database records the old path as
        // changed and the new path as present, carrying over the old hashes with this node and the
        // acting account as modifier.
        folder.scanChangedFile(file);
        folder.scanChangedFile(modifiedInfo);
        // Renaming a directory changes every descendant's path, so any running scan is aborted and
        // the whole folder is scanned again.
        if (fileInfo instanceof DirectoryInfo) {
            getController().getFolderRepository().getFolderScanner().abortScan();
            folder.scanLocalFiles();
        }
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Both paths are made absolute and normalized so ".." segments are resolved before the prefix
     * test; Path.startsWith compares whole elements, so /base2 is not inside /base. A path equal
     * to the base is rejected too, so the folder root itself is never a rename source or target.
     */
    private static boolean isInsideBase(Path base, Path path) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedPath = path.toAbsolutePath().normalize();
        return normalizedPath.startsWith(normalizedBase) && !normalizedPath.equals(normalizedBase);
    }

    // "edit" if the lock is held by this node or by a connected server, "locked" otherwise, null if not locked
    private String getLockStatus(FileInfo info) {
        Lock lock = info.getLock(getController());
        String s = null;
        if (lock != null) {
            s = "locked";
            // The lock owner is compared first with this node, then with every member in the node
            // manager that is flagged as a server.
            if (lock.getMemberInfo().equals(getController().getMySelf().getInfo())) {
                s = "edit";
            } else if (getController().getNodeManager()
                    .getNodesAsCollection()
                    .stream()
                    .filter(Member::isServer)
                    .anyMatch(member -> member.getInfo().equals(lock.getMemberInfo()))) {
                s = "edit";
            }
        }
        return s;
    }

    public boolean deleteAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedInAndHasAccess(request, AccessMode.READ_WRITE);
    }

    public void delete(HttpServletRequest request, HttpServletResponse response)  throws IOException {
        Account account = getAccount();
        FileInfo fileInfo = getFileInfo(request);
        if (fileInfo == null) {
            notFound(request, response, "File");
            return;
        }
        Folder folder = fileInfo.getFolder(getController().getFolderRepository());
        // Same lock rule as rename: only a lock held here or by a connected server refuses the
        // delete.
        if (fileInfo.isLocked(getController())) {
            String lockStatus = getLockStatus(fileInfo);
            if ("edit".equals(lockStatus)) {
                sendMessageWithStatus(request, response, t(request, API_NOT_ALLOWED), StatusCode.METHOD_NOT_ALLOWED);
                return;
            }
        }

        // The folder removes the entry locally on behalf of the account, then any file links
        // stored for that entry are deleted through the DAO.
        folder.removeFilesLocal(getAccount().createInfo(), fileInfo);
        getDAOProvider().getFileLinkDAO().deleteByFileInfo(fileInfo);

        logAPI("FilesAPI#delete - called by [Account : %s @ %s], File : %s", account.getDisplayName(), request.getRemoteAddr(), fileInfo);

        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
    }

    /**
     * timestampFrom and timestampTo params bound the modification time of the items to restore.
     */
    public boolean restoreAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedInAndHasAccess(request, AccessMode.READ_WRITE);
    }

    public void restore(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        FileInfo fileInfo = getFileInfo(request);
        if (fileInfo == null) {
            notFound(request, response, "File");
            return;
        }

        if (fileInfo.isLocked(getController())) {
            String lockStatus = getLockStatus(fileInfo);
            if ("edit".equals(lockStatus)) {
                sendMessageWithStatus(request, response, t(request, API_NOT_ALLOWED), StatusCode.METHOD_NOT_ALLOWED);
                return;
            }
        }

        // Defaults span every timestamp, 0 up to Long.MAX_VALUE. A non-numeric parameter makes
        // Long.parseLong throw NumberFormatException out of this method.
        long timestampFrom = 0;
        long timestampTo = Long.MAX_VALUE;

        String timestampFromParam = request.getParameter("timestampFrom");
        String timestampToParam = request.getParameter("timestampTo");

        if (timestampFromParam != null) {
            timestampFrom = Long.parseLong(timestampFromParam);
        }

        if (timestampToParam != null) {
            timestampTo = Long.parseLong(timestampToParam);
        }

        // Overwrite stays on unless the parameter is "false" in any letter case; a missing or
        // other value keeps it on.
        boolean overwrite = !"false".equalsIgnoreCase(request.getParameter("overwrite"));

        long version = parseLongParameter(request, "version");
        Folder folder = fileInfo.getFolder(getController().getFolderRepository());

        // The quota check uses the same version and window selection as the restore, so a restore
        // that would exceed the owner's storage is refused before anything is written.
        if (!checkQuotaForRestore(folder, fileInfo, version, timestampFrom, timestampTo, overwrite, request, response)) {
            return;
        }

        boolean restored;
        // A file restores one chosen version; a directory restores its tree with each file at its
        // current version minus one, ignoring the version parameter.
        if (fileInfo.isFile()) {
            restored = restoreFile(fileInfo, folder, version, timestampFrom, timestampTo, overwrite);
        } else {
            restored = restoreDirectory(fileInfo, folder, timestampFrom, timestampTo, overwrite) > 0;
        }

        logAPI("FilesAPI#restore - called by [Account : %s @ %s], File : %s, Version : %d", account.getDisplayName(), request.getRemoteAddr(), fileInfo, version);

        // A skipped restore, whether outside the time window, blocked by an existing file without
        // overwrite, or lacking an archived version, is also answered NOT_FOUND.
        if (restored) {
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.CREATED);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.version_not_found"), StatusCode.NOT_FOUND);
        }
    }

    /**
     * Returns true to continue, or sends the error response itself and returns false. Folders with
     * no owner account skip the check entirely, and a disabled subscription is refused before any
     * size is computed.
     */
    private boolean checkQuotaForRestore(Folder folder, FileInfo fileInfo, long version, long from, long to, boolean overwrite,
                                         HttpServletRequest request, HttpServletResponse response) throws IOException {
        Controller controller = getController();
        Account account = getDAOProvider().getAccountDAO().findOwnerOfFolder(folder.getInfo());
        if (account == null) {
            return true;
        } else if (account.getOSSubscription().isDisabled()) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.METHOD_FAILURE);
            return false;
        }

        AccountDetails accountDetails = AccountDetailsFactory.getAccountDetails(controller, account);
        if (accountDetails == null) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
            return false;
        }

        // Archive size is taken out of the usage. Example: used 900, archive 200, limit 1000: 700
        // plus a restore of 250 gives 950 and passes, while a restore of 400 gives 1100 and is
        // refused with METHOD_FAILURE.
        long spaceUsed = accountDetails.getSpaceUsed() - accountDetails.getArchiveSize();
        long sizeLimit = account.getOSSubscription().getStorageSize();

        if (spaceUsed + calculateRestoreSize(folder, fileInfo, version, from, to, overwrite) > sizeLimit) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.METHOD_FAILURE);
            return false;
        }

        return true;
    }

    private long calculateRestoreSize(Folder folder, FileInfo fileInfo, long version, long from, long to, boolean overwrite) {
        if (fileInfo.isFile()) {
            return calculateRestoreSizeForFile(folder, fileInfo, version, from, to, overwrite);
        } else {
            return calculateRestoreSizeForDirectory(folder, fileInfo, from, to, overwrite);
        }
    }

    /**
     * Mirrors restoreFile without writing: returns the size of the archived version that would be
     * restored, or 0 when nothing would be.
     */
    private long calculateRestoreSizeForFile(Folder folder, FileInfo fileInfo, long version, long from, long to, boolean overwrite) {
        List<FileInfo> archivedFilesInfos = folder.getFileArchiver().getArchivedFilesInfos(fileInfo);

        FileInfo archivedToRestore = null;
        // Takes the last archived entry whose version is at least the requested one, stopping
        // early on an exact match: with versions 1, 3, 5 in that order, version 3 picks 3 and
        // version 4 picks 5; if all are lower the size is 0.
        for (FileInfo archived : archivedFilesInfos) {
            if (version > archived.getVersion()) {
                continue;
            }
            archivedToRestore = archived;
            if (version == archived.getVersion()) {
                break;
            }
        }
        if (archivedToRestore == null) {
            return 0;
        }

        // When the database entry is marked deleted, its modification time is tested against the
        // window; otherwise the chosen archived version's time is used.
        FileInfo currentFileInArchive = folder.getFile(fileInfo);
        if (currentFileInArchive == null || !currentFileInArchive.isDeleted()) {
            currentFileInArchive = archivedToRestore;
        }
        long timestamp = currentFileInArchive.getModifiedDate().getTime();
        // The window is exclusive at both ends here, so a timestamp equal to from or to counts as
        // outside.
        if (timestamp > from && timestamp < to) {
            // check if exists and !overwrite
            Path diskFile = fileInfo.getDiskFile(getController().getFolderRepository());
            if (!overwrite && Files.exists(diskFile)) {
                return 0;
            }
            return archivedToRestore.getSize();
        } else {
            return 0;
        }
    }

    /**
     * Walks the database one directory level at a time, recursing into subdirectories; each file
     * is sized at its current version minus one, the same choice restoreDirectory makes.
     */
    private long calculateRestoreSizeForDirectory(Folder folder, FileInfo fileInfo, long from, long to, boolean overwrite) {
        long sizeAdd = 0;

        FileInfoCriteria criteria = new FileInfoCriteria();
        criteria.setRecursive(false);
        criteria.addMySelf(folder);
        criteria.setPath((DirectoryInfo) fileInfo);

        for (FileInfo file : folder.getDAO().findFiles(criteria)) {
            if (file.isDiretory()) {
                sizeAdd += calculateRestoreSizeForDirectory(folder, file, from, to, overwrite);
            } else {
                sizeAdd += calculateRestoreSizeForFile(folder, file, file.getVersion() - 1, from, to, overwrite);
            }
        }

        return sizeAdd;
    }

    /**
     * Returns the number of restored items, counting the directory itself once it has been
     * rescanned plus every restored descendant. A RuntimeException stops this subtree but keeps
     * the count reached so far, so the caller still gets a partial result.
     */
    private int restoreDirectory(FileInfo dirInfo, Folder folder, long from, long to, boolean overwrite)
            throws IOException {
        int restored = 0;
        try {
            Date physicalFileModified = dirInfo.getModifiedDate();
            FileInfo dirAtArchive = folder.getFile(dirInfo);
            if (dirAtArchive == null || !dirAtArchive.isDeleted()) {
                 physicalFileModified = dirAtArchive.getModifiedDate();
            }

            if (physicalFileModified != null) {
                long timestamp = dirInfo.getModifiedDate().getTime();
                // This window includes both ends; inside it the directory is recreated on disk
                // together with any missing parent directories.
                if (timestamp >= from && timestamp <= to) {
                    Files.createDirectories(dirInfo.getDiskFile(getController().getFolderRepository()));
                }
            }
            // The directory is rescanned and counted whether or not it fell inside the window, so
            // a directory reached without a RuntimeException always contributes at least 1.
            folder.scanChangedFile(dirInfo);
            restored++;

            FileInfoCriteria criteria = new FileInfoCriteria();
            criteria.setRecursive(false);
            criteria.addMySelf(folder);
            criteria.setPath((DirectoryInfo) dirInfo);

            for (FileInfo file : folder.getDAO().findFiles(criteria)) {
                if (file.isDiretory()) {
                    restored += restoreDirectory(file, folder, from, to, overwrite);
                } else {
                    // Asks for the version just before the current one; the selection loop in
                    // restoreFile then takes the closest archived version at or above it.
                    long version = file.getVersion() - 1;
                    if (restoreFile(file, folder, version, from, to, overwrite)) {
                        restored++;
                    }
                }
            }
        } catch (RuntimeException e) {
            logWarning("Skipped: Failed to restore " + dirInfo.toDetailString() + ". " + e, e);
        }

        logInfo("FilesAPI#restore - called by [" + getAccount().getDisplayName() + "]  restored directory :" + dirInfo.getFilenameOnly() + ", restored items: " + restored);
        return restored;
    }

    /**
     * Returns true only when the archiver reports success; every skip, archiver failure or
     * RuntimeException yields false and is logged instead of thrown.
     */
    private boolean restoreFile(FileInfo fileInfo, Folder folder, long version, long from, long to, boolean overwrite)
            throws IOException
    {
        try {
            List<FileInfo> archivedFilesInfos = folder.getFileArchiver().getArchivedFilesInfos(fileInfo);

            FileInfo archivedToRestore = null;
            for (FileInfo archived : archivedFilesInfos) {
                if (version > archived.getVersion()) {
                    continue;
                }
                archivedToRestore = archived;
                if (version == archived.getVersion()) {
                    break;
                }
            }

            if (archivedToRestore == null) {
                logFine("Unable to restore file: " + fileInfo.toDetailString()
                        + ". No recent version found in archive.");
                return false;
            }

            FileInfo currentFileInArchive = folder.getFile(fileInfo);
            if (currentFileInArchive == null || !currentFileInArchive.isDeleted()) {
                currentFileInArchive = archivedToRestore;
            }
            long timestamp = currentFileInArchive.getModifiedDate().getTime();

            if (timestamp > from && timestamp < to) {
                // check if exists and !overwrite
                Path diskFile = fileInfo.getDiskFile(getController().getFolderRepository());
                // Without overwrite, an existing disk file is left alone and the file counts as
                // not restored.
                if (!overwrite && Files.exists(diskFile)) {
                    logInfo("FilesAPI#restore - called by [" + getAccount().getDisplayName() + "] not restoring, existing file found :" + fileInfo.getFilenameOnly());
                    return false;
                }

                FileInfo currentFile = folder.getFile(fileInfo);
                // The archiver writes the chosen version to diskFile; afterwards the file and all
                // its parent directories are rescanned so the database shows the restored entry
                // and any recreated parents.
                if (folder.getFileArchiver().restore(archivedToRestore, currentFile, diskFile)) {
                    folder.scanChangedFile(fileInfo);
                    folder.scanAllParentDirectories(fileInfo);

                    logInfo("FilesAPI#restore - called by [" + getAccount().getDisplayName() + "] restored :" + fileInfo.toDetailString());
                    return true;
                } else {
                    logWarning("FilesAPI#restore - called by [" + getAccount().getDisplayName() + "] unable to restore file :" + fileInfo.getFilenameOnly());
                    return false;
                }
            }
        } catch (RuntimeException e) {
            logWarning("Skipped: Failed to restore " + fileInfo.toDetailString() + ". " + e, e);
        }
        return false;
    }

    public boolean purgeAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Purging requires ADMIN, while rename, delete and restore require READ_WRITE.
        return isLoggedInAndHasAccess(request, AccessMode.ADMIN);
    }

    public void purge(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        FileInfo fileInfo = getFileInfo(request);
        if (fileInfo == null) {
            notFound(request, response, "File");
            return;
        }

        logAPI("FilesAPI#purge - called by [Account : %s @ %s], File : %s", account.getDisplayName(), request.getRemoteAddr(), fileInfo.getFilenameOnly());
        try {
            // The purge goes through the FolderService for the file's folder; a
            // RemoteCallException is logged and answered with INTERNAL_SERVER_ERROR.
            getFolderService(fileInfo.getFolderInfo()).purgeFromArchive(fileInfo);
            sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
        } catch (RemoteCallException e) {
            logAPI("Cannot purge File %s", fileInfo.getFilenameOnly());
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean existsAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedInAndHasAccess(request, AccessMode.READ);
    }

    public void exists(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        FileInfo fileInfo = getFileInfo(request);
        if (fileInfo == null) {
            notFound(request, response, "File");
            return;
        }

        logAPI("FilesAPI#exists - called by [Account : %s @ %s], File : %s", account.getDisplayName(), request.getRemoteAddr(), fileInfo);

        // Existence comes from the database entry's deleted flag, not from a check on the disk.
        if (fileInfo.isDeleted()) {
            sendMessageWithStatus(request, response, t(request, "api.file_not_found"), StatusCode.NOT_FOUND);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    public boolean getVersionsAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Listing versions needs READ_WRITE, and getVersions additionally calls requiresPermission
        // for the same folder.
        return isLoggedInAndHasAccess(request, AccessMode.READ_WRITE);
    }

    public void getVersions(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        FileInfo fileInfo = getFileInfo(request);
        if (fileInfo == null) {
            notFound(request, response, "File");
            return;
        }

        String serverId = request.getParameter("serverID");
        Member server = getController().getMySelf();
        // serverID selects another node by ID; without it the versions come from this node.
        if (StringUtils.isNotBlank(serverId)) {
            server = getController().getNodeManager().getNode(serverId);
        }
        // && binds tighter than ||: the request fails when no node matches, or when the node is
        // remote and not completely connected; this node itself always passes.
        if (server == null || !server.isMySelf() && !server.isCompletelyConnected()) {
            sendMessageWithStatus(request, response, t(request, "api.server_not_found"), StatusCode.NOT_FOUND);
            return;
        }

        requiresPermission(FolderPermission.readWrite(fileInfo.getFolderInfo()));
        logAPI("FolderAPI#getVersions - called by [Account : %s @ %s], File : %s", account.getDisplayName(), request.getRemoteAddr(), fileInfo);

        List<FileInfo> fileList = null;
        try {
            // The archive listing is fetched through the FolderService on the chosen member, so it
            // reflects that member's archive.
            fileList = RemoteServiceRegistry.getServiceOnMember(getController(), server, FolderService.class).getArchivedFilesInfos(fileInfo);
        } catch (RemoteCallException e) {
            logAPI("Cannot get versions for %s", fileInfo);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        try {
            FileInfoJSONConverter infoJSONConverter = new FileInfoJSONConverter(getController());
            // Writes {"ResultSet": {"Result": [...]}} with one converted entry per archived
            // version; an empty archive gives an empty array.
            JSONWriter json = new JSONWriter(response.getWriter()).object().key("ResultSet").object();
            json.key("Result").array();
            for (FileInfo info : fileList) {
                infoJSONConverter.write(json, info);
            }
            json.endArray();
            json.endObject();
            json.endObject();
            response.flushBuffer();
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Resolves the target folder in order: the request's file entry, then the request's folder,
     * then a folder ID looked up through FolderInfoFactory. No account or no resolvable folder
     * denies access; otherwise the account must hold the folder permission for the given access
     * mode.
     */
    private boolean isLoggedInAndHasAccess(HttpServletRequest request, AccessMode accessMode) {
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        FileInfo fileInfo = getFileInfo(request);
        FolderInfo folderInfo = (fileInfo != null) ? fileInfo.getFolderInfo() : null;
        if (folderInfo == null) {
            Folder folder = getFolder(request);
            folderInfo = (folder != null) ? folder.getInfo() : null;
        }
        if (folderInfo == null) {
            String folderID = getFolderID(request);
            folderInfo = StringUtils.isNotBlank(folderID) ? FolderInfoFactory.lookupInstance(folderID) : null;
        }
        if (folderInfo == null) {
            return false;
        }
        return account.hasPermission(FolderPermission.get(folderInfo, accessMode));
    }
}
