/*
 * Serves file-level API actions over HTTP: GET and POST both go to callActionMethod, and each
 * public action has a matching ...Allowed method that checks the logged-in account's folder
 * permission. Listing files and creating subdirectories are passed to a fresh FoldersAPIServlet,
 * while rename, delete, restore, purge, exists and getVersions work on the FileInfo taken from the
 * request. Rename, delete and restore first consult getLockStatus and refuse the change when the
 * lock is held for editing. Changes on disk are followed by scanChangedFile calls on the Folder so
 * its database matches the disk, and restore draws old versions from the folder's file archiver.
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
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.mount.ServiceLocator;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.FileInfoJSONConverter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

public class FilesAPIServlet extends AbstractAPIServlet {
	/**
	 * Message key sent with METHOD_NOT_ALLOWED whenever a lock held for editing blocks rename,
	 * delete or restore.
	 */
	private static final String API_NOT_ALLOWED = "api.not_allowed";

	public FilesAPIServlet(Controller controller) {
		super(controller);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		callActionMethod(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		callActionMethod(req, resp);
	}

	/**
	 * Builds a new FoldersAPIServlet on each call and returns its getFilesAllowed result, so
	 * listing files follows that servlet's permission rule rather than isLoggedInAndHasAccess.
	 */
	public boolean getAllAllowed(HttpServletRequest req,
								 HttpServletResponse resp) {
		return new FoldersAPIServlet(getController()).getFilesAllowed(req, resp);
	}

	public void getAll(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		new FoldersAPIServlet(getController()).getFiles(req, resp);
	}

	public boolean createsubdirAllowed(HttpServletRequest req,
									   HttpServletResponse resp) {
		return isLoggedInAndHasAccess(req, AccessMode.READ_WRITE);
	}

	/**
	 * The permission check stays in this class (READ_WRITE through createsubdirAllowed), while the
	 * directory creation itself runs in a new FoldersAPIServlet.
	 */
	public void createsubdir(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		new FoldersAPIServlet(getController()).createSubdir(req, resp);
	}

	public boolean renameAllowed(HttpServletRequest req,
								 HttpServletResponse resp) {
		return isLoggedInAndHasAccess(req, AccessMode.READ_WRITE);
	}

	/**
	 * Renames a file
	 */
	public void rename(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Account account = getAccount();
		FileInfo file = getFileInfo(req);
		String oldName = req.getParameter("oldName");
		String newName = req.getParameter("newName");

		// Trimming before the blank check means a name made only of spaces is rejected as missing,
		// and all later comparisons and path work use the trimmed name.
		if (newName != null) {
			newName = newName.trim();
		}

		if (StringUtils.isBlank(newName)) {
			sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"),
					StatusCode.BAD_REQUEST);
			return;
		}

		// Each check ends the request with its own status, in this order: blank name BAD_REQUEST,
		// name equal to oldName CONFLICT, invalid characters NOT_ACCEPTABLE, existing target
		// CONFLICT, source or target outside the folder NOT_ACCEPTABLE.
		if (oldName.equals(newName)) {
			sendMessageWithStatus(req, resp, t(req, "api.already_exists"),
					StatusCode.CONFLICT);
			return;
		}

		if (PathUtils.containsInvalidChar(newName)) {
			sendMessageWithStatus(req, resp, t(req, "api.illegal_characters"),
					StatusCode.NOT_ACCEPTABLE);
			return;
		}

		logAPI("FilesAPI#rename - called by [Account : %s @ %s], File : %s, Newname : %s",
				account.getDisplayName(), req.getRemoteAddr(), file, newName);

		Folder folder = file.getFolder(getController().getFolderRepository());
		// Just a path in order to check if not over-writing an existing file.
		Path newNameFile = folder.getLocalBase().resolve(file.getRelativeName()).resolve(newName);

		// The target is the folder base, then the file's relative name, then the new name; for
		// example base /data/f, relative name docs and new name b.txt give /data/f/docs/b.txt.
		if (Files.exists(newNameFile)) {
			sendMessageWithStatus(req, resp, t(req, "api.already_exists"),
					StatusCode.CONFLICT);
			return;
		}

		// The source is the file's absolute disk path with oldName resolved onto it. Both paths
		// must pass isInsideFolder, so a name whose .. segments lead outside the folder base, or
		// onto the base itself, is refused before anything moves.
		Path oldNameFile = file.getDiskFile(getController().getFolderRepository()).toAbsolutePath().resolve(req.getParameter("oldName"));
		if (!isInsideFolder(folder.getLocalBase(), oldNameFile)
				|| !isInsideFolder(folder.getLocalBase(), newNameFile)) {
			sendMessageWithStatus(req, resp, t(req, "api.illegal_characters"),
					StatusCode.NOT_ACCEPTABLE);
			return;
		}
		// The FileInfo for the source path is replaced by the folder's own record, whose lock,
		// modifier and hashes are used below.
		FileInfo oldFileDB = FileInfoFactory.lookupInstance(folder, oldNameFile);
		oldFileDB = folder.getFile(oldFileDB);

		// If the file is locked for editing by this instance or a server,
		// then the file is in use and must not be
		// renamed/moved/deleted, else the user will loose work.
		if (oldFileDB.isLocked(getController())) {
			// Only an "edit" status blocks the rename; a lock held by another node that is not a
			// server yields "locked" and the rename goes ahead.
			String lockStatus = getLockStatus(oldFileDB);
			if ("edit".equals(lockStatus)) {
				sendMessageWithStatus(req, resp, t(req, API_NOT_ALLOWED),
						StatusCode.METHOD_NOT_ALLOWED);
				return;
			}
		}

		try {
			// Files.move is tried first; if it throws, copy then delete is tried, and only when
			// that also fails does the request end with METHOD_FAILURE. The early return keeps the
			// database update below from running for a file that did not move.
			Files.move(oldNameFile, newNameFile);
		} catch (IOException e) {
			try {
				// If moving fails, do a copy and delete
				Files.copy(oldNameFile, newNameFile);
				Files.delete(oldNameFile);
			} catch (IOException ioe) {
				sendMessageWithStatus(req, resp, t(req, "api.server_error"),
						StatusCode.METHOD_FAILURE);
				return;
			}
		}

		// The new record keeps the old modifier, modifying account and hashes, so the rename is
		// not recorded as a content change. Scanning the old record and then the new one lets the
		// folder register the old path as gone and the new one as present.
		FileInfo newFileDB = FileInfoFactory.modifiedFile(
				oldFileDB,
				folder,
				newNameFile,
				oldFileDB.getModifiedBy(),
				oldFileDB.getModifiedByAccount(),
				oldFileDB.getHashes());



		// Update DB accordingly
		folder.scanChangedFile(oldFileDB);
		folder.scanChangedFile(newFileDB);

		// Renaming a directory changes the path of everything below it, so a running folder scan
		// is aborted and the whole folder is scanned again.
		if (file instanceof DirectoryInfo) {
			getController().getFolderRepository().getFolderScanner().abortScan();
			folder.scanLocalFiles();
		}

		sendMessageWithStatus(req, resp, t(req, "api.data_updated"),
				StatusCode.OK);
	}

	/**
	 * True only for a path strictly below base once both are absolute and normalized.
	 * Path.startsWith compares whole name elements, so /data/foo is not inside /data/f, and
	 * /data/f/../x becomes /data/x and fails.
	 */
	private static boolean isInsideFolder(Path base, Path path) {
		Path normalizedBase = base.toAbsolutePath().normalize();
		Path normalizedPath = path.toAbsolutePath().normalize();
		return !normalizedPath.equals(normalizedBase)
				&& normalizedPath.startsWith(normalizedBase);
	}

	/**
	 * Returns null when there is no lock, "locked" when another node holds it, and "edit" when the
	 * holder is this node or any known node that is a server. Callers act only on "edit".
	 */
	private String getLockStatus(FileInfo file) {
		String lockStatus = null;
		Lock lock = file.getLock(getController());
		if (lock != null) {
			lockStatus = "locked";
			if (lock.getMemberInfo().equals(getController().getMySelf().getInfo())) {
				lockStatus = "edit";
			} else {
				boolean anyServerHasLock = getController()
						.getNodeManager()
						.getNodesAsCollection().stream()
						.filter(Member::isServer)
						.anyMatch(member -> member.getInfo().equals(lock.getMemberInfo()));

				if (anyServerHasLock) {
					lockStatus = "edit";
				}
			}
		}
		return lockStatus;
	}

	public boolean deleteAllowed(HttpServletRequest req,
								 HttpServletResponse resp) {
		return isLoggedInAndHasAccess(req, AccessMode.READ_WRITE);
	}

	/**
	 * Deletes a file
	 */
	public void delete(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		// The lock check comes before any change, so an edit lock leaves both the file and its
		// database entry untouched; the log line is written only after the local removal and the
		// DAO delete have run.
		Account account = getAccount();
		FileInfo file = getFileInfo(req);
		Folder folder = file.getFolder(getController().getFolderRepository());

		// If the file is locked for editing by this instance or a server,
		// then the file is in use and must not be
		// renamed/moved/deleted, else the user will loose work.
		if (file.isLocked(getController())) {
			String lockStatus = getLockStatus(file);
			if ("edit".equals(lockStatus)) {
				sendMessageWithStatus(req, resp, t(req, API_NOT_ALLOWED),
						StatusCode.METHOD_NOT_ALLOWED);
				return;
			}
		}

		// Remove the file and mark it for deletion everywhere.
		folder.removeFilesLocal(getAccount().createInfo(), file);

		// Remove the file's entry from the database.
		getDAOProvider().getFileInfoDAO().delete(file);
		logAPI("FilesAPI#delete - called by [Account : %s @ %s], File : %s",
				account.getDisplayName(), req.getRemoteAddr(), file);
		sendMessageWithStatus(req, resp, t(req, "api.data_deleted"),
				StatusCode.OK);
	}

	public boolean restoreAllowed(HttpServletRequest req,
								  HttpServletResponse resp) {
		return isLoggedInAndHasAccess(req, AccessMode.READ_WRITE);
	}

	public void restore(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Account account = getAccount();
		FileInfo file = getFileInfo(req);

		if (file.isLocked(getController())) {
			String lockStatus = getLockStatus(file);
			if ("edit".equals(lockStatus)) {
				sendMessageWithStatus(req, resp, t(req, API_NOT_ALLOWED),
						StatusCode.METHOD_NOT_ALLOWED);
				return;
			}
		}

		// With no parameters the window spans everything, 0 to Long.MAX_VALUE; a non-numeric value
		// makes Long.parseLong throw NumberFormatException.
		long timestampFrom = 0;
		long timestampTo = Long.MAX_VALUE;

		String sFrom = req.getParameter("timestampFrom");
		String sTo = req.getParameter("timestampTo");
		if (sFrom != null) {
			timestampFrom = Long.parseLong(sFrom);
		}
		if (sTo != null) {
			timestampTo = Long.parseLong(sTo);
		}
		// Overwriting is on unless the parameter is "false" in any letter case, so a missing or
		// unknown value overwrites.
		boolean restoreOverwrite = !"false".equalsIgnoreCase(req.getParameter("overwrite"));
		long version = parseLongParameter(req, "version");
		Folder folder = file.getFolder(getController().getFolderRepository());
		// A file is restored to the requested version; anything else is handled as a directory and
		// counts as success when restoreDirectory reports at least one item.
		boolean ok = file.isFile()
				? restoreFile(file, folder, version, timestampFrom, timestampTo, restoreOverwrite)
				: restoreDirectory(file, folder, timestampFrom, timestampTo, restoreOverwrite) > 0;

		logAPI("FilesAPI#restore - called by [Account : %s @ %s], File : %s, Version : %d",
				account.getDisplayName(), req.getRemoteAddr(), file, version);

		if (ok) {
			sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.CREATED);
		} else {
			sendMessageWithStatus(req, resp, t(req, "api.version_not_found"), StatusCode.NOT_FOUND);
		}
	}

	/**
	 * Recreates the directory on disk when its modified time lies in the window (bounds included),
	 * scans it and counts it as one item, then walks its direct children from the folder database:
	 * subdirectories recurse and files go back one version. For example, two restored files and
	 * one empty subdirectory give 1 + 2 + 1 = 4. A RuntimeException is logged and the count
	 * reached so far is returned.
	 */
	private int restoreDirectory(FileInfo directory, Folder folder, long timestampFrom, long timestampTo, boolean restoreOverwrite) throws IOException {
		int countRestored = 0;
		try {

			Date toCompare = directory.getModifiedDate();
			FileInfo dirDBFile = folder.getFile(directory);
			if (dirDBFile == null || !dirDBFile.isDeleted()) {
				toCompare = dirDBFile.getModifiedDate();
			}
			if (toCompare != null) {
				long time = directory.getModifiedDate().getTime();
				if (time >= timestampFrom && time <= timestampTo) {
					Path diskFile = directory.getDiskFile(getController().getFolderRepository());
					Files.createDirectories(diskFile);
				}
			}

			folder.scanChangedFile(directory);

			countRestored++;

			FileInfoCriteria criteria = new FileInfoCriteria();
			criteria.setRecursive(false);
			criteria.addMySelf(folder);
			criteria.setPath((DirectoryInfo) directory);
			for (FileInfo fInfo : folder.getDAO().findFiles(criteria)) {
				if (fInfo.isDiretory()) {
					countRestored += restoreDirectory(fInfo, folder, timestampFrom, timestampTo, restoreOverwrite);
				} else {
					// Get the previous version
					long version = fInfo.getVersion() - 1;
					boolean ok = restoreFile(fInfo, folder, version, timestampFrom, timestampTo, restoreOverwrite);
					if (ok) {
						countRestored++;
					}
				}
			}
		} catch (RuntimeException re) {
			// Log and continue
			logWarning("Skipped: " + "Failed to restore " + directory.toDetailString() + ". " + re, re);
		}

		logInfo("FilesAPI#restore - called by [" + getAccount().getDisplayName() + "]"
				+ "  restored directory :" + directory.getFilenameOnly() + ", restored items: " + countRestored);
		return countRestored;
	}

	/**
	 * Writes a chosen archived version back to the file's disk path when the relevant modified
	 * time lies strictly inside the window. Returns false when nothing suitable is archived, the
	 * time is outside the window, an existing file may not be overwritten, the archiver fails, or
	 * a RuntimeException occurs.
	 */
	private boolean restoreFile(FileInfo file, Folder folder, long version, long timestampFrom,
								long timestampTo, boolean restoreOverwrite) throws IOException {
		boolean ok = false;
		try {
			// Look if the oldVersion is recoverable from archive.
			List<FileInfo> archivedFilesInfos = folder.getFileArchiver().getArchivedFilesInfos(file);
			FileInfo recover = null;
			// If specific valid version requested, use it, otherwise use most recent.
			for (FileInfo archivedFile : archivedFilesInfos) {
				// Every entry whose version is at least the requested one replaces recover, and an
				// exact match stops the loop; with versions 1, 2, 3 in that order, a request for 2
				// stops at 2, while a request for 0 ends at 3, the last entry in list order.
				if (version <= archivedFile.getVersion()) {
					recover = archivedFile;
					if (version == archivedFile.getVersion()) {
						break;
					}
				}
			}
			if (recover == null) {
				logFine("Unable to restore file: " + file.toDetailString() + ". No recent version found in archive.");
			} else {
				// The time check uses the folder's record only when that record exists and is
				// marked deleted; otherwise it uses the archived version's own modified time.
				FileInfo dbFile = folder.getFile(file);
				if (dbFile == null || !dbFile.isDeleted()) {
					dbFile = recover;
				}
				long time = dbFile.getModifiedDate().getTime();
				if (time > timestampFrom && time < timestampTo) {
					Path diskFile = file.getDiskFile(getController().getFolderRepository());
					// With overwriting off, an existing file on disk stops the restore, which also
					// keeps restoreDirectory from counting it.
					if (!restoreOverwrite && Files.exists(diskFile)) {
						logInfo("FilesAPI#restore - called by [" + getAccount().getDisplayName() + "]"
								+ " not restoring, existing file found :" + file.getFilenameOnly());
						return false;
					} else {
						ok = folder.getFileArchiver().restore(recover, diskFile);
						// After a successful write the file and every directory above it are
						// scanned, so the folder database reflects the restored path.
						if (ok) {
							// Scan the restored file and all its parent directories.
							folder.scanChangedFile(file);
							folder.scanAllParentDirectories(file);
							logInfo("FilesAPI#restore - called by [" + getAccount().getDisplayName() + "]"
									+ " restored :" + file.toDetailString());
						} else {
							logWarning("FilesAPI#restore - called by [" + getAccount().getDisplayName() + "]"
									+ " unable to restore file :" + file.getFilenameOnly());
						}
					}
				}
			}
		} catch (RuntimeException re) {
			// Log and continue
			logWarning("Skipped: " + "Failed to restore " + file.toDetailString() + ". " + re, re);
			return false;
		}
		return ok;
	}



	public boolean purgeAllowed(HttpServletRequest req,
								HttpServletResponse resp) {
		// Purging removes archived versions for good, so it requires ADMIN access rather than
		// READ_WRITE.
		return isLoggedInAndHasAccess(req, AccessMode.ADMIN);
	}

	public void purge(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Account account = getAccount();
		FileInfo file = getFileInfo(req);
		logAPI("FilesAPI#purge - called by [Account : %s @ %s], "
						+ "File : %s",
				account.getDisplayName(), req.getRemoteAddr(),
				file.getFilenameOnly());

		try {
			// The purge goes through the folder's FolderService; a RemoteCallException is logged
			// and answered with INTERNAL_SERVER_ERROR instead of propagating.
			FolderService fService = getFolderService(file.getFolderInfo());
			fService.purgeFromArchive(file);
			sendMessageWithStatus(req, resp, t(req, "api.data_deleted"),
					StatusCode.OK);
		} catch (RemoteCallException e) {
			logAPI("Cannot purge File %s", file.getFilenameOnly());
			sendMessageWithStatus(req, resp, t(req,
							"api.server_error"),
					StatusCode.INTERNAL_SERVER_ERROR);
		}
	}


	public boolean existsAllowed(HttpServletRequest req,
								 HttpServletResponse resp) {
		return isLoggedInAndHasAccess(req, AccessMode.READ);
	}

	public void exists(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Account account = getAccount();
		FileInfo fileInfo = getFileInfo(req);

		// The null check comes first because the log line and isDeleted both use the FileInfo; a
		// deleted record answers NOT_FOUND and any other answers OK.
		if (Objects.isNull(fileInfo)) {
			notFound(req, resp, "File");
			return;
		}

		logAPI("FilesAPI#exists - called by [Account : %s @ %s], File : %s",
				account.getDisplayName(), req.getRemoteAddr(),
				fileInfo);

		if (fileInfo.isDeleted()) {
			sendMessageWithStatus(req, resp, t(req, "api.file_not_found"),
					StatusCode.NOT_FOUND);
		} else {
			sendMessageWithStatus(req, resp, t(req, "api.data_unchanged"),
					StatusCode.OK);
		}
	}

	public boolean getVersionsAllowed(HttpServletRequest req,
									  HttpServletResponse resp) {
		return isLoggedInAndHasAccess(req, AccessMode.READ_WRITE);
	}

	public void getVersions(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Account account = getAccount();
		FileInfo file = getFileInfo(req);
		// Without serverID the versions come from this node; with it the named node must be known
		// and completely connected, otherwise NOT_FOUND.
		String serverID = req.getParameter("serverID");
		Member server = getController().getMySelf();
		if (StringUtils.isNotBlank(serverID)) {
			server = getController().getNodeManager().getNode(serverID);
		}
		if (null == server || (!server.isMySelf() && !server.isCompletelyConnected())) {
			sendMessageWithStatus(req, resp, t(req,
							"api.server_not_found"),
					StatusCode.NOT_FOUND);
			return;
		}
		// READ_WRITE on the file's folder is demanded again here, whichever server answers.
		requiresPermission(FolderPermission.readWrite(file.getFolderInfo()));
		logAPI("FolderAPI#getVersions - called by [Account : %s @ %s], "
						+ "File : %s",
				account.getDisplayName(), req.getRemoteAddr(),
				file);

		List<FileInfo> versions = null;
		try {

			FolderService fService = ServiceLocator.getService(getController(), server, FolderService.class);
			versions = fService.getArchivedFilesInfos(file);
		} catch (RemoteCallException e) {
			logAPI("Cannot get versions for %s", file);
			sendMessageWithStatus(req, resp, t(req,
							"api.server_error"),
					StatusCode.INTERNAL_SERVER_ERROR);
			return;
		}
		try {
			FileInfoJSONConverter conv = new FileInfoJSONConverter(getController());
			// The reply has the shape {"ResultSet":{"Result":[...]}} with one converted entry per
			// archived version, written straight to the response writer and then flushed.
			JSONWriter writer = new JSONWriter(resp.getWriter()).object()
					.key("ResultSet").object();
			writer.key("Result").array();
			for (FileInfo fi : versions) {
				conv.write(writer, fi, de.prinonor.powerfolder.server.json.JsonRequests.getParams(req));
			}
			writer.endArray();
			writer.endObject().endObject();
			resp.flushBuffer();
		} catch (JSONException e) {
			sendMessageWithStatus(req, resp, t(req,
							"api.server_error"),
					StatusCode.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Finds the folder in three steps: the requested file's folder, then a folder from the
	 * request, then a folder ID looked up through FolderInfoFactory. No account or no folder gives
	 * false; otherwise the account must hold the permission for the given access mode on that
	 * folder.
	 */
	private boolean isLoggedInAndHasAccess(HttpServletRequest req,
										   AccessMode accessMode) {
		Account account = getAccount();
		if (account == null) {
			return false;
		}
		FileInfo fInfo = getFileInfo(req);
		FolderInfo foInfo = fInfo != null ? fInfo.getFolderInfo() : null;
		if (foInfo == null) {
			Folder folder = getFolder(req);
			foInfo = folder != null ? folder.getInfo() : null;
		}
		if (foInfo == null) {
			String folderId = getFolderID(req);
			foInfo = StringUtils.isNotBlank(folderId) ? FolderInfoFactory.lookupInstance(folderId) : null;
		}
		if (foInfo == null) {
			return false;
		}

		FolderPermission permission = FolderPermission.get(foInfo, accessMode);
		return account.hasPermission(permission);
	}
}
