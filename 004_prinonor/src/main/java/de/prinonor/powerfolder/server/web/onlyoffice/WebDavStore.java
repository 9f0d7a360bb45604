/*
 * Maps WebDAV URIs onto the folders of the logged-in account. resolveFileInfo is the common entry
 * point for most operations: it checks that WebDAV is enabled, that an account is present and, for
 * writing calls, that the account may write. It then turns "/folder/relative/path" into a
 * FileInfo, mounting the folder if needed. File operations take the disk path and Folder from that
 * FileInfo, work on the file system through java.nio, and then call scanChangedFile so the folder
 * records the change. Creating, removing and renaming whole folders go through FolderService. The
 * account comes from the session first, else from the principal kept in the context opened by
 * begin.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.disk.dao.FileInfoDAO;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.webdav.DavContext;
import de.prinonor.powerfolder.server.webdav.DavStore;
import de.prinonor.powerfolder.server.webdav.StoredObject;
import de.prinonor.powerfolder.server.webdav.exceptions.ForbiddenException;
import de.prinonor.powerfolder.server.webdav.exceptions.InternalException;
import de.prinonor.powerfolder.server.webdav.exceptions.NotFoundException;
import de.prinonor.powerfolder.server.webdav.exceptions.ResourceNotFoundException;
import de.prinonor.powerfolder.server.cluster.exception.MaxFoldersExceededException;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.security.AccountPrincipal;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * WebDAV store backed by the folders of the local folder repository. URIs have the form
 * /folder_name/relative/path where the first path element names a folder of the account.
 */
public class WebDavStore extends PFComponent implements DavStore {

    /**
     * 64 * 1024 = 65536 bytes, used both as the copy array size and as the BufferedOutputStream
     * buffer in setResourceContent; the field is static, so all instances share it.
     */
    private static int bufferSize = 64 * 1024;

    /**
     * Constructor.
     *
     * @param controller Controller
     */
    public WebDavStore(Controller controller) {
        super(controller);
    }

    /**
     * Open a context holding the given principal.
     *
     * @throws InternalException
     *            if there is an error obtaining the context.
     */
    @Override
    public DavContext begin(Principal principal) throws InternalException {
        if (isFine()) {
            logFine("LocalFileSystemStore.begin()");
        }
        // The returned context only carries the principal; getAccount falls back to it when the
        // session holds no account.
        return new Session2(principal);
    }

    /**
     * Only logs the call; this store performs no further authentication check.
     */
    @Override
    public void checkAuthentication(DavContext dc) throws SecurityException {
        if (isFine()) {
            logFine("LocalFileSystemStore.checkAuthentication()");
        }
    }

    /**
     * Only logs the call; there is nothing to commit for this store.
     */
    @Override
    public void commit(DavContext dc) throws InternalException {
        if (isFine()) {
            logFine("LocalFileSystemStore.commit()");
        }
    }

    /**
     * Only logs the call; there is nothing to roll back for this store.
     */
    @Override
    public void rollback(DavContext dc) throws InternalException {
        if (isFine()) {
            logFine("LocalFileSystemStore.rollback()");
        }
    }

    /**
     * Create a new collection (directory) in the underlying store. A uri naming only a folder
     * creates a new top folder.
     *
     * @param uri
     *            uri of the collection to be created.
     * @throws ResourceNotFoundException
     *            if the folder or the target path cannot be resolved.
     * @throws InternalException
     *            if there is an error creating the <code>Collection</code> specified.
     */
    @Override
    public void createFolder(DavContext dc, String uri)
        throws InternalException
    {
        if (isFine()) {
            logFine("LocalFileSystemStore.createFolder(" + uri + ")");
        }
        // With true, write permission is required; null comes back when no folder matches the
        // first path element or when the path touches the system subdirectory.
        FileInfo fileInfo = resolveFileInfo(dc, uri, true);
        if (fileInfo == null) {
            // For "/Docs" this gives folder "Docs" and relative name null, which creates a new top
            // folder; for "/Docs/a/b" it gives "Docs" and "a/b", which creates directories on
            // disk.
            final String folderName = extractFolderName(uri);
            final String relativeName = getRelativeName(uri);
            if (StringUtils.isBlank(relativeName)
                    && StringUtils.isNotBlank(folderName))
            {
                FolderInfo foInfo = FolderInfoFactory.newTopFolder(folderName);
                final FolderService fs = RemoteServiceRegistry.getService(getController(), FolderService.class);
                try {
                    fs.createFolder(foInfo,
                        SyncProfile.getDefault(getController()));
                } catch (IllegalStateException | IllegalArgumentException e) {
                    // Argument or state errors from the folder service are reported to the client
                    // as not found.
                    throw new NotFoundException();
                } catch (MaxFoldersExceededException e) {
                    throw new ForbiddenException(
                        "Maximum number of folders for account "
                            + getAccount(dc).getUsername()
                            + " reached. Please upgrade your account. " + uri
                            + ".");
                }
            } else if (StringUtils.isNotBlank(relativeName)
                    && StringUtils.isNotBlank(folderName))
            {
                // Without a resolved folder, the target is built by hand as
                // basedir/username/folderName/relativeName.
                Path accountDiskpath = getController().getFolderRepository().getFoldersBasedir().resolve(getAccount(dc).getUsername());
                Path folderDiskpath = accountDiskpath.resolve(folderName);
                // Rejects a folder name that leaves the account directory (such as ".."), one that
                // normalizes to the account directory itself (such as "."), and a relative name
                // that climbs out of the folder (such as "../../x").
                if (!isInside(accountDiskpath, folderDiskpath)
                    || accountDiskpath.toAbsolutePath().normalize().equals(
                        folderDiskpath.toAbsolutePath().normalize())
                    || !isInside(folderDiskpath, folderDiskpath.resolve(relativeName)))
                {
                    throw createAccessError("Illegal uri: " + uri);
                }
                // Files.notExists is false both when the path exists and when its existence cannot
                // be determined, so both cases return without creating anything.
                if (!Files.notExists(folderDiskpath.resolve(relativeName))) {
                    // Directory already present
                    return;
                }
                try {
                    Files.createDirectories(folderDiskpath.resolve(relativeName));
                } catch (IOException e) {
                    throw new InternalException(
                        "Failed to create local sub directories for WebDAV resource: "
                            + uri + ".");
                }
            } else {
                throw new InternalException("Cannot create folder: " + uri + ".");
            }
        } else {
            // The folder is known here, so missing parent directories are created and the new
            // directory is then scanned on behalf of the calling account.
            Path uriFilePath = getDiskPath(fileInfo);
            Folder folder = getFolderOf(fileInfo);
             if (folder == null || uriFilePath == null) {
                throw new ResourceNotFoundException(
                    "createFolder: Folder or file not found: " + uri + ". "
                        + folder + ", " + uriFilePath);
            }
            try {
                Files.createDirectories(uriFilePath);
             } catch (IOException e) {
                throw new InternalException(
                    "Cannot create directory: " + uri + ". " + e);
            }
            folder.scanChangedFile(getAccountInfo(dc), fileInfo);
        }
    }

    /**
     * Create a resource. A resource is in effect a file located anywhere but in the PowerFolder
     * systemfolder.
     *
     * @param dc
     *            <code>DavContext</code> of the authenticated <code>Principal</code> creating the
     *            resource.
     * @param uri
     *            uri of the <code>Resource</code> to be created.
     * @throws ResourceNotFoundException
     *            if the folder or the target path cannot be resolved.
     * @throws InternalException
     *            if there is an error creating the <code>Resource</code> specified.
     */
    @Override
    public void createResource(DavContext dc, String uri)
            throws InternalException
    {
        if (isFine()) {
            logFine("LocalFileSystemStore.createResource(" + uri + ")");
        }
        // Write permission is required; a URI whose folder cannot be found ends in
        // ResourceNotFoundException.
        FileInfo fInfo = resolveFileInfo(dc, uri, true);
        if (fInfo == null) {
            throw new ResourceNotFoundException("Item not found for " + uri);
        }

        Folder folder = getFolderOf(fInfo);
        Path file = getDiskPath(fInfo);

        if (folder == null || file == null) {
            throw new ResourceNotFoundException(
                    "createResource: Folder or file not found: " + uri + ". "
                            + folder + ", " + file);
        }
        try {
            // createFile throws when the file already exists, so creating an existing resource
            // surfaces as InternalException.
            Files.createFile(file);
        } catch (IOException e) {
            throw new InternalException("cannot create file: " + uri);
        }
        folder.scanChangedFile(getAccountInfo(dc), fInfo);
    }

    /**
     * Set the content of an existing resource.
     *
     * @param content
     *            <code>InputStream</code> holding the resource content.
     *
     * @return the size of the resource after writing, or -1 if it cannot be determined.
     */
    @Override
    public long setResourceContent(DavContext dc, String uri, InputStream content, String contentType,
                                   String characterEncoding) throws InternalException {
        if (isFine()) {
            logFine("LocalFileSystemStore.setResourceContent(" + uri + ")");
        }
        // Write permission is checked before any byte is written.
        FileInfo fileInfo = resolveFileInfo(dc, uri, true);
        Path file = getDiskPath(fileInfo);
        Folder folder = getFolderOf(fileInfo);

        if (folder == null || file == null) {
            throw new ResourceNotFoundException("setResourceContent: Folder or file not found: " + uri + ". "
                + folder + ", " + file);
        }

        // Opening without options creates the file or truncates an existing one; only the output
        // stream is closed here, and the content stream stays with the caller.
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file), bufferSize)) {
            byte[] buf = new byte[bufferSize];
            int n;
            // Copies in chunks of up to bufferSize bytes until read returns -1.
            while ((n = content.read(buf, 0, buf.length)) != -1)
                out.write(buf, 0, n);

        } catch (IOException e) {
            logWarning("LocalFileSystemStore.setResourceContent(" + uri + ") failed: " + e);
            throw new InternalException(e);
        } finally {
            // Because it sits in finally, the scan runs after a failed write too, so a partly
            // written file is still recorded.
            folder.scanChangedFile(getAccountInfo(dc), fileInfo);
        }

        // The size is read back from disk; -1 is returned when that fails, even though the write
        // itself succeeded.
        long size = -1L;
        try {
            size = Files.size(file);
        } catch (SecurityException | IOException e) {
            logWarning("LocalFileSystemStore.setResourceContent(" + uri + ") failed" + '\n'
                + "Can't get Files.size(file): " + e);
        }
        return size;
    }

    /**
     * Get the names of children for the given parent uri. For the root these are the names of
     * the account's folders.
     *
     * @param parent_uri
     *            <code>String</code> the parent uri.
     * @return
     *            <code>String[]</code> the children names, or null if the parent is no directory.
     */
    @Override
    public String[] getChildrenNames(DavContext dc, String parent_uri) throws InternalException {
        if (isFine()) {
            logFine("LocalFileSystemStore.getChildrenNames(" + parent_uri + ")");
        }

        // The root has no FileInfo, so its children are the names of the account's folders.
        if (isRootPath(parent_uri)) {
            return folders2Strings(BaseServlet.getFolders(getController(), getAccount(dc), true, -1));
        }

        // Listing needs no write permission.
        FileInfo parent = resolveFileInfo(dc, parent_uri, false);
        Path uriFilePath = getDiskPath(parent);
        // Null is returned when the path cannot be resolved or is not a directory.
        if (uriFilePath != null && Files.isDirectory(uriFilePath)) {
            Folder folder = getFolderOf(parent);
            // Children are read from the folder's DAO, not from the file system
            FileInfoDAO dao = folder.getDAO();
            FileInfoCriteria c = new FileInfoCriteria();
            // Restricts the query to this folder and to entries at the parent's relative path.
            c.addMySelf(folder);
            c.setPath(parent.getRelativeName());
            Collection<FileInfo> files = dao.findFilesFast(c);
            List<String> nameList = new ArrayList<>();
            for (FileInfo f : files) {
                String n = f.getFilenameOnly();
                // Names containing the system subdirectory or excluded by the folder's filter are
                // hidden from the listing.
                if (n.contains(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                        || folder.getDiskItemFilter().isExcluded(n))
                {
                    continue;
                }
                nameList.add(n);
            }
            return nameList.toArray(new String[nameList.size()]);
        }
        return null;
    }

    /**
     * Remove the object (collection or resource) represented by the given uri. Removing the base
     * directory of a folder removes the folder.
     *
     * @param uri
     *            <code>String</code> the object uri.
     *
     * @throws InternalException
     *            if the uri cannot be removed.
     */
    @Override
    public void removeObject(DavContext dc, String uri) throws InternalException {
        if (isFine()) {
            logFine("LocalFileSystemStore.removeObject(" + uri + ")");
        }
        // Deleting requires write permission, like every other changing call.
        FileInfo fInfo = resolveFileInfo(dc, uri, true);
        Folder fol = getFolderOf(fInfo);
        if (fol == null) {
            throw new InternalException("removeObject: Folder or file not found: " + uri);
        }
        // When the URI names the folder's base directory, the whole folder is removed through the
        // folder service rather than deleting files.
        if (fol.getBaseDirectoryInfo().equals(fInfo)) {
            RemoteServiceRegistry.getService(getController(), FolderService.class).removeFolder(fol.getInfo(), true, true);
            // Folders whose name contains "New folder" are additionally deleted from the folder
            // info DAO.
            if (fol.getName().contains("New folder")) {
                ServerServices.getInstance(getController()).getFolderInfoDAO()
                        .delete(fol.getInfo());
            }
        } else {
            Account account = getAccount(dc);
            // Any other path is removed from this folder only, tagged with the acting account or
            // null.
            fol.removeFilesLocal(account != null
                            ? account.createInfo() : null,
                    fInfo);
        }
    }

    /**
     * Get an <code>InputStream</code> holding resource content, or null for the root. The
     * resulting stream is the responsibility of the caller.
     *
     * @param uri
     *            uri of the <code>Resource</code> whose contents are requested.
     * @throws InternalException
     *            if there is an internal error.
     *
     * @return <code>InputStream</code> holding resource content
     */
    @Override
    public InputStream getResourceContent(DavContext dc, String uri)
            throws InternalException
    {
        if (isFine()) {
            logFine("LocalFileSystemStore.getResourceContent(" + uri + ")");
        }
        // The root is a collection without content, so null is returned.
        if (isRootPath(uri)) {
            return null;
        }

        // Reading needs no write permission; the opened stream must be closed by the caller.
        Path uriFilePath = getDiskPath(resolveFileInfo(dc, uri, false));
        try {
            return new BufferedInputStream(Files.newInputStream(uriFilePath));
        } catch (IOException e) {
            logWarning("LocalFileSystemStore.getResourceContent(" + uri
                    + ") failed");
            throw new InternalException(e);
        }
    }

    /**
     * Retrieve the resource length of the given resource name. Lookup instances are measured on
     * disk, otherwise the known size is used.
     *
     * @param uri
     *            uri of Resource whose length we want.
     * @throws InternalException
     *            if there is an internal error.
     * @return resource length
     */
    @Override
    public long getResourceLength(DavContext dc, String uri)
            throws InternalException
    {
        if (isFine()) {
            logFine("LocalFileSystemStore.getResourceLength(" + uri + ")");
        }
        FileInfo fInfo = resolveFileInfo(dc, uri, false);
        try {
            // resolveFileInfo falls back to a lookup instance when the folder has no record, so
            // such entries are measured on disk instead of using a stored size.
            return !fInfo.isLookupInstance() ? fInfo.getSize() : Files
                .size(getDiskPath(fInfo));
        } catch (IOException e) {
            throw new InternalException(e);
        }

    }

    /**
     * Retrieve metadata for the given uri, or null if nothing is found.
     *
     */
    @Override
    public StoredObject getStoredObject(DavContext dc, String uri) {
        if (isFine()) {
            logFine("LocalFileSystemStore.getStoredObject(" + uri + ")");
        }

        // The root is reported as an empty directory stamped with the current time.
        if (isRootPath(uri)) {
            StoredObject so = new StoredObject();
            so.setDirectory(true);
            Date lastModified = new Date();
            so.setCreationDate(lastModified);
            so.setLastModified(lastModified);
            so.setContentLength(0);
            return so;
        }

        FileInfo fInfo = resolveFileInfo(dc, uri, false);
        if (fInfo == null) {
            return null;
        }
        final Path path = getDiskPath(fInfo);
        // For a path present on disk, the type and timestamps come from the file system; the
        // length comes from the record unless it is a lookup instance.
        if (path != null && Files.exists(path)) {
            try {
                long filesize = !fInfo.isLookupInstance() ? fInfo.getSize()
                        : Files.size(path);

                StoredObject so = new StoredObject();
                so.setDirectory(Files.isDirectory(path));
                // The creation date reuses the last modified time, because only that is read from
                // disk.
                Date lastModified = new Date(Files.getLastModifiedTime(path).toMillis());
                so.setCreationDate(lastModified);
                so.setLastModified(lastModified);
                so.setContentLength(filesize);
                return so;
            } catch (IOException e) {
                logWarning(e.getMessage());
            }
        } else if (fInfo.isBaseDirectory()) {
            StoredObject so = new StoredObject();
            so.setDirectory(true);
            so.setLastModified(new Date(0));
            so.setCreationDate(new Date(0));
            so.setContentLength(0);
            return so;
        }
        return null;
    }

    /**
     * Renames a folder when the uri points to its base directory and the new name is a single,
     * not yet existing top level name. Other renames are not supported.
     */
    @Override
    public boolean renameResource(DavContext dc, String uri, String new_name) {

        // Source and target are both resolved with write permission required, so a missing write
        // right on either throws before any check.
        Account account = getAccount(dc);
        Folder fol = resolveFolder(account, uri);
        FileInfo fInfo = resolveFileInfo(dc, uri, true);
        FileInfo fInfoTarget = resolveFileInfo(dc, new_name, true);
        Folder folTarget = resolveFolder(account, new_name);
        boolean changed = false;

        // Only a folder base directory can be renamed, the target must resolve to nothing, and
        // new_name must contain exactly one '/': "/Reports" passes, "/a/b" fails because its first
        // and last slash differ.
        if (fInfo != null && fInfo.isBaseDirectory() && fInfoTarget == null
                && folTarget == null && new_name.indexOf('/') >= 0
                && (new_name.lastIndexOf('/') == new_name.indexOf('/')))
        {

            // "/Reports" becomes "Reports".
            String new_name2 = new_name.replace("/", "").trim();
            if (RemoteServiceRegistry.getService(getController(), FolderService.class).renameFolder(fol.getInfo(),
                new_name2))
            {
                changed = true;
                logInfo(fol.getInfo() + ": Renamed to " + new_name2 + " by "
                    + account);
            }
        }
        // False when the conditions fail or the folder service refuses the rename.
        return changed;
    }

    // Internal ****************************************************************

    private static String[] folders2Strings(Collection<FolderInfo> collection)
    {
        // The array is sized to the collection and filled in its iteration order, so folder names
        // keep the order getFolders returned.
        String[] ar = new String[collection.size()];
        int i = 0;
        for (Iterator<FolderInfo> it = collection.iterator(); it.hasNext();) {
            FolderInfo folder = it.next();
            String folderName = folder.getName().replace("_", "_").trim();
            ar[i++] = folderName;
        }
        return ar;
    }

    /**
     * Minimal context that only keeps the principal given to begin.
     */
    private class Session2 implements DavContext {
        private Principal principal;

        public Session2(Principal principal) {
            this.principal = principal;
        }

        @Override
        public Principal getPrincipal() {
            return principal;
        }
    }

    private FileInfo resolveFileInfo(DavContext dc, String uri,
        boolean mustbeForward)
    {
        // Checked on every resolve, so all operations that go through it are forbidden while
        // WebDAV is disabled.
        if (!ConfigurationEntry.WEB_DAV_ENABLED.getValueBoolean(getController()))
        {
            throw createAccessError("WebDAV disabled");
        }
        Account account = getAccount(dc);
        if (account == null) {
            throw createAccessError("Not logged in");
        }

        if (isFine()) {
            logFine("Request to URI: " + uri);
        }

        // Collapses doubled slashes and drops one trailing slash: "/Docs//a/" becomes "/Docs/a".
        uri = uri.replace("//", "/");
        if (uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() - 1);
        }
        // Any URI ending in desktop.ini, in whichever folder, is answered with the account-wide
        // file from getDesktopIniFile.
        if (uri.endsWith("desktop.ini")) {
            return getDesktopIniFile(account);
        }

        String relativeName = getRelativeName(uri);
        Folder folder = resolveFolder(account, uri);
        FolderInfo foInfo = null;
        if (folder != null) {
            foInfo = folder.getInfo();
        } else {
            // When the folder cannot be mounted or found, only its FolderInfo is looked up; null
            // here means the URI names no folder of the account.
            foInfo = lookupFolderInfo(account, uri);
            if (foInfo == null) {
                return null;
            }
        }
        // Only writing callers pass true; reads skip this permission check.
        if (mustbeForward) {
            if (!account.hasWritePermissions(foInfo)) {
                throw createAccessError(account.getUsername()
                    + " has no write permission to " + uri);
            }
        }
        if (relativeName == null) {
            relativeName = "";
        }
        // Paths containing the system subdirectory resolve to nothing, which hides them from every
        // operation.
        if (relativeName.contains(Constants.POWERFOLDER_SYSTEM_SUBDIR)) {
            return null;
        }

        // A lookup instance is built from folder and path, then replaced by the folder's own
        // record when the folder is loaded and knows the file.
        FileInfo local = FileInfoFactory.lookupInstance(foInfo, relativeName);
        FileInfo remote = null;
        if (folder != null) {
            remote = folder.getFile(local);
        }
        return remote != null ? remote : local;
    }

    private FileInfo getDesktopIniFile(Account account) {
        // The personal files folder is put first so its desktop.ini wins; folders that are not
        // loaded are skipped, and deleted entries are passed over.
        List<FolderInfo> folders = new LinkedList<>(account.getFolders());
        if (account.getFolderPersonalFiles() != null) {
            folders.add(0, account.getFolderPersonalFiles());
        }
        for (FolderInfo fo : folders) {
            if (fo.getFolder(getController()) == null) {
                continue;
            }
            FileInfo iniLocal = FileInfoFactory.lookupInstance(fo, "desktop.ini");
            FileInfo iniRemote = iniLocal.getLocalFileInfo(getController().getFolderRepository());
            if (iniRemote != null && !iniRemote.isDeleted()) {
                return iniRemote;
            }
        }
        return null;
    }

    private Folder resolveFolder(Account account, String uri)
    {
        if (StringUtils.isBlank(uri)) {
            throw createAccessError("Illegal uri: blank");
        }
        try {
            // A URI such as "/" yields an empty folder name and is refused.
            if (StringUtils.isBlank(extractFolderName(uri))) {
                throw createAccessError("Illegal uri: " + uri);
            }
            final String folderName = extractFolderName(uri);
            final Folder folder = lookupFolder(account, folderName);
            if (folder == null) {
                logFine("Folder " + folderName + " not found for account "
                    + account.getUsername() + " at uri " + uri);
            }
            return folder;
        } catch (InternalException e) {
            throw e;
        } catch (Exception e) {
            throw new InternalException("Unable to get folder from URI: "
                + uri + ". " + e, e);
        }
    }

    /**
     * Takes the text between the leading slash and the next one, URL-decoded as UTF-8:
     * "/My%20Docs/x" gives "My Docs", and "/Docs" gives "Docs". The first character is skipped
     * unread, so a leading slash is assumed.
     */
    private static String extractFolderName(final String uri) {
        Reject.ifNull(uri, "URI");
        String folderName;
        int idxSlash1 = uri.indexOf('/', 1);
        if (idxSlash1 == -1) {
            idxSlash1 = uri.length();
        }
        try {
            folderName = URLDecoder.decode(uri.substring(1, idxSlash1),
                "UTF-8");
            return folderName;
        } catch (UnsupportedEncodingException e) {
            throw new InternalException("Unable to get folder from URI: "
                + uri + ". " + e, e);
        }
    }

    /**
     * "/Docs" gives null and "/Docs/a/b" gives "a/b"; unlike the folder name, the result is not
     * URL-decoded.
     */
    private String getRelativeName(String uri) {
        String relativeName;
        try {
            int idxSlash1 = uri.indexOf('/', 1);
            if (idxSlash1 == -1) {
                relativeName = null;
            } else {
                relativeName = uri
                    .substring(idxSlash1 + 1, uri.length());
            }
            return relativeName;
        } catch (Exception e) {
            throw new InternalException(
                "Unable to get relative name from URI: " + uri + ". " + e, e);
        }
    }

    /**
     * Mounts the folder when it is not loaded and reads it again, so the result can still be null
     * if mounting does not load it.
     */
    private Folder lookupFolder(final Account account, final String folderName)
    {
        Reject.ifNull(account, "Account is null");
        FolderInfo foInfo = RequestContext.findFolderInfo(getController(),
            account, folderName);
        if (foInfo == null) {
            return null;
        }
        if (foInfo.getFolder(getController()) == null) {
            ServerPlugin.findInstance(getController())
                .getFolderMounter().mount(foInfo);
        }
        return foInfo.getFolder(getController());
    }

    /**
     * Applies the same checks as resolveFolder but returns only the FolderInfo, without mounting
     * anything.
     */
    private FolderInfo lookupFolderInfo(Account account, String uri) {
        if (StringUtils.isBlank(uri)) {
            throw createAccessError("Illegal uri: blank");
        }
        String folderName = extractFolderName(uri);
        try {
            if (StringUtils.isBlank(folderName)) {
                throw createAccessError("Illegal uri: " + uri);
            }
            return RequestContext.findFolderInfo(getController(), account,
                folderName);
        } catch (InternalException e) {
            throw e;
        } catch (Exception e) {
            throw new InternalException("Unable to get folder from URI: "
                + uri + ". " + e, e);
        }
    }

    private AccountInfo getAccountInfo(DavContext dc) {
        Account account = getAccount(dc);
        return account != null ? account.createInfo() : null;
    }

    /**
     * A session account takes precedence over the principal of the context; null when neither
     * yields an account.
     */
    private Account getAccount(DavContext dc) {
        if (SessionAuth.getAccount() != null) {
            return SessionAuth.getAccount();
        }
        if (dc == null) {
            return null;
        }
        Principal principal = dc.getPrincipal();
        if (principal instanceof AccountPrincipal) {
            return ((AccountPrincipal) principal).getAccount();
        }
        return null;
    }

    /**
     * Null, "", "/" and "//" all count as root, because the test only looks at what remains after
     * removing slashes.
     */
    private boolean isRootPath(String path) {
        return path == null || StringUtils.isBlank(path.replace("/", ""));
    }

    private RuntimeException createAccessError(String error) {
        return new ForbiddenException(error);
    }

    /**
     * Both paths are made absolute and normalized before comparing, and Path.startsWith compares
     * whole name elements, so "/a/bc" is not inside "/a/b".
     */
    private static boolean isInside(Path base, Path path) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedPath = path.toAbsolutePath().normalize();
        return normalizedPath.startsWith(normalizedBase);
    }

    /**
     * Callers check the returned path for null before using it.
     */
    private Path getDiskPath(FileInfo fInfo) {
        return fInfo.getDiskFile(getController().getFolderRepository());
    }

    private Folder getFolderOf(FileInfo fInfo) {
        return fInfo.getFolder(getController().getFolderRepository());
    }

    @Override
    public void shutdown() {
    }

}
