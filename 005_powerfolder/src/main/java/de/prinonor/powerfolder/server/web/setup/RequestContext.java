package de.prinonor.powerfolder.server.web.setup;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.web.auth.CookieFilter;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.server.web.tunnel.ReverseProxyFilter;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.compare.FileInfoComparator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Comparator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Context information from the current HTTP request.
 *
 */
public class RequestContext extends PFComponent {

    /**
     * The context is stored as a request attribute under this class name, so there is one instance
     * per HTTP request.
     */
    private static final String ATTRIBUTE_NAME = RequestContext.class.getName();
    private static final String API_SEGMENT = "api";
    private static final String WAPI_SEGMENT = "wapi";
    private static final String ID_PARAMETER = "ID";
    private HttpServletRequest request;
    private String folderId;
    private FileInfo fileInfo;
    private FileLink fileLink;

    private RequestContext(Controller controller, HttpServletRequest request) {
        super(controller);
        this.request = request;
    }

    /**
     * Drops the cached folder ID, file and link so the next lookup resolves them again from the
     * request.
     */
    public void clear() {
        folderId = null;
        fileInfo = null;
        fileLink = null;
    }

    /**
     * Returns the context from the current request. If this method is called it
     * is guaranteed that there is a context. The context is being created and
     * stored in the given <code>request</code>
     *
     * @param controller
     *            if context should be created then controller is required for
     *            creation with {@link #RequestContext(Controller,
     *HttpServletRequest)}
     * @param request
     *            if there is no currently valid context then a new context will
     *            be created and stored with this request.
     * @return the current context, either stored or newly created.
     */
    public static RequestContext forRequest(Controller controller, HttpServletRequest request) {
        RequestContext context = (RequestContext) request.getAttribute(ATTRIBUTE_NAME);
        // A controller is needed only when no context is attached yet; once attached, later calls
        // return the same instance and its cached values.
        if (context == null) {
            // Controller is required
            Reject.ifNull(controller,
                    "Controller not found on request as attribute SessionFilter.CONTROLLER_ATTRIBUTE_NAME");

            // Attach context for later use.
            context = new RequestContext(controller, request);
            request.setAttribute(ATTRIBUTE_NAME, context);
        }
        return context;
    }

    /**
     * Same as {@link #forRequest(Controller, HttpServletRequest)}, except that
     * it looks up the controller itself.
     * <p>
     * Returns the context from the current request. If this method is called it
     * is guaranteed that there is a context. Either the attached context is
     * returned or a new context will be created.
     * <p>
     *
     * @param request
     * @return the current context, either stored or newly created.
     */
    public static RequestContext fromRequest(HttpServletRequest request) {

        RequestContext context = (RequestContext) request.getAttribute(ATTRIBUTE_NAME);
        // Same as forRequest, but the controller is taken from the request that CookieFilter
        // prepared.
        if (context == null) {
            // Resolve controller
            Controller controller = CookieFilter.getControllerFromRequest(request);
            Reject.ifNull(controller,
                    "Controller not found on request as attribute SessionFilter.CONTROLLER_ATTRIBUTE_NAME");

            // Attach context for later use.
            context = new RequestContext(controller, request);
            request.setAttribute(ATTRIBUTE_NAME, context);
        }
        return context;
    }

    /**
     * Returns the folder that is mapped from the current request extracting the
     * folder-ID from it.
     *
     * @return the folder or {@code null} if folder not found from request.
     */
    public final Folder getFolder2() {
        return findFolder(getFolderId());
    }

    /**
     * Returns the folder ID. Also looks for extracted folder-ID from virtual
     * links (part of request URI). Looks in request parameter ID
     * if does not exist.
     *
     * @return the extracted folder-id, e.g. for the virtual link or "ID"
     *         parameter. Or {@code null} if folder-ID was not found.
     */
    public final String getFolderId() {
        String result = resolveFolderId();

        if (isFiner() && StringUtils.isNotBlank(result) && !result.startsWith("[")) {
            logFiner(request.getRequestURI() + " => " + result);
        }

        return result;
    }

    /**
     * Resolves the folder ID from the request and caches the result.
     *
     * @return the resolved folder id
     */
    private String resolveFolderId() {
        // A blank cached value counts as unresolved, so resolution runs again on every call until
        // an ID is found.
        if (StringUtils.isNotBlank(folderId)) {
            return folderId;
        }

        // Detect folderID from a link.
        if (isFileLinkRequest()) {
            FileLink lLink = getFileLink();
            if (isFiner()) {
                logFiner("Got filelink: " + fileLink);
            }
            if (lLink != null) {
                folderId = lLink.getFolderInfo().getId();
                return folderId;
            }
        }
        if (isOnlyOfficeRequest()) {
            OnlyOfficeSession onlyOfficeSession = getOnlyOfficeSession();
            if(onlyOfficeSession != null){
                folderId = onlyOfficeSession.getFolderID();
                return folderId;
            }
        }
        // A WOPI ID is not returned here. Unless the URI matches an ignored or admin prefix, the
        // blank check below returns it.
        if (isWopiRequest()) {
            WOPIToken wopiToken = WOPIToken.create(request);
            folderId = wopiToken != null ? wopiToken.getFolderId() : null;
        }

        // Resolve folderID from Request data
        String uri = request.getRequestURI();

        // Proxied and listed admin or account URIs never carry a folder ID, so resolution stops
        // here.
        for (String ign : ReverseProxyFilter.PASSTHROUGH_PATHS) {
            if (uri.startsWith(ign)) {
                return null;
            }
        }

        if (uri.startsWith("/admin/log") || uri.startsWith("/admin/dashboard")
                || uri.startsWith("/admin/account")
                || uri.startsWith("/admin/account.edit")
                || uri.startsWith("/admin/folder")
                || uri.startsWith("/admin/license")
                || uri.startsWith("/admin/preferences")
                || uri.startsWith("/api/accounts")
                || uri.startsWith("/wapi/accounts")
                ) {
            return null;
        }

        if (uri.startsWith("/api/folders")) {
            folderId = request.getParameter(ID_PARAMETER);
        }

        if (StringUtils.isNotBlank(folderId)) {
            return folderId;
        }

        if (uri.startsWith("/wapi/folders")) {
            String enc = request.getParameter("folderID");
            if (StringUtils.isNotBlank(enc)) {
                folderId = VelocityTools.base64Decode(enc);
            }
        }

        if (StringUtils.isNotBlank(folderId)) {
            return folderId;
        }

        // Generic path form: an optional "m" segment, then an optional "api" or "wapi" segment,
        // then the encoded folder segment, then an optional subpath.
        String decoded = null;
        StringTokenizer nTok = new StringTokenizer(uri, "/");

        // Consume first part of URLs
        if (nTok.hasMoreTokens()) {
            String subPath = nTok.nextToken();
            // Detect /m/ prefix
            if ("m".equalsIgnoreCase(subPath)) {
                if (nTok.hasMoreTokens()) {
                    nTok.nextToken();
                    // Consume one part more
                }
            }
            if (API_SEGMENT.equalsIgnoreCase(subPath)
                    || WAPI_SEGMENT.equalsIgnoreCase(subPath)) {
                if (nTok.hasMoreTokens()) {
                    subPath = nTok.nextToken();
                }
            }
        }

        // Try to decode folderID
        if (nTok.hasMoreTokens()) {
            String encoded = nTok.nextToken();
            // WebDAV paths carry a folder name rather than a Base64 ID, so the segment is only
            // URL-decoded.
            if (uri.startsWith("/webdav")) {
                //If decoded below its a folder ID and not a folder name, so don't do decoding on webdav.
                String nameDecoded = null;
                try {
                    nameDecoded = URLDecoder.decode(encoded, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    //use without encoding
                    nameDecoded = encoded;
                }

                //Check locally, if it is an id or the name
                Folder ffolder = getController().getFolderRepository().getFolder(nameDecoded);
                boolean resolved = ffolder != null;
                if (!resolved) {
                    FolderInfo mInfo = ServerServices.getInstance(getController()).getFolderInfoDAO().findByName(nameDecoded);
                    if (mInfo != null) {
                        resolved = true;
                    }
                }

                // When the segment is neither a local folder ID nor a known folder name, it is
                // matched against the folders of the session account.
                if (!resolved) {
                    //It is no local folder id/name, so try to resolve the folder name, if there
                    //is a user account in the session
                    Account acc = SessionAuth.getAccount();
                    if (acc != null) {
                        FolderInfo fi = findFolderInfo(getController(), acc, nameDecoded);
                        decoded = (fi != null) ? fi.getId() : null;
                    }
                }
            } else {
                // The ID segment may have lost its Base64 padding, so two pad characters are tried
                // first, then one, then none. If every attempt fails, the raw segment is used as
                // the ID.
                try {
                    decoded = VelocityTools.base64Decode(encoded + "==");
                } catch (Exception e0) {
                    try {
                        decoded = VelocityTools.base64Decode(encoded + "=");
                    } catch (Exception e1) {
                        try {
                            decoded = VelocityTools.base64Decode(encoded);
                        } catch (Exception e2) {
                            decoded = encoded;
                        }
                    }
                }
            }
        }

        // With subfolder sharing on, the remaining segments form a path inside the folder. For
        // "/files/ID/docs/a" the path is "docs/a". If that local directory is mapped to a
        // subfolder, the subfolder's ID replaces the decoded one.
        if (ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED.getValueBoolean(getController())
                && nTok.hasMoreTokens()) {
            String subPath = "";
            while (nTok.hasMoreTokens()) {
                subPath += nTok.nextToken() + "/";
            }

            subPath = Util.removeLastSlashFromURI(subPath);
            FolderInfo foInfo = FolderInfoFactory.lookupInstance(decoded);
            FileInfo fiInfo = FileInfoFactory.lookupInstance(foInfo, subPath);
            fiInfo = fiInfo.getLocalFileInfo(getController()
                    .getFolderRepository());
            if (fiInfo != null && fiInfo.isDiretory()) {
                Folder sub = getController().getFolderRepository().getSubFolder(
                        (DirectoryInfo) fiInfo);
                if (sub != null) {
                    decoded = sub.getId();
                    logInfo("Access to subdir folder: " + sub);
                }
            }
        }
        folderId = decoded;

        // Try to get folder ID from request parameter
        if (StringUtils.isBlank(folderId)) {
            folderId = request.getParameter("folderID");
        }
        if (StringUtils.isBlank(folderId)) {
            folderId = request.getParameter("FolderID");
        }

        return folderId;
    }

    /**
     * @return this server if the request names it as its target server (parameter
     *         {@link ReverseProxyFilter#TARGET_SERVER_ID_PARAM}), so that the request is served
     *         here and not routed to the server of its folder or account; {@code null} otherwise.
     */
    public ServerInfo getLocalOverride() {
        ServerInfo localServer = ServerPlugin.findInstance(getController()).getServerInfo();
        String targetServerId = request.getParameter(ReverseProxyFilter.TARGET_SERVER_ID_PARAM);
        return localServer != null && localServer.getId().equals(targetServerId) ? localServer : null;
    }

    /**
     * @return the order of files that the request asks for with the parameter "sort", one of the
     *         orders of {@link FileInfoComparator}; by name if none or an unknown one is given.
     */
    public static Comparator<FileInfo> getComparator(HttpServletRequest request) {
        try {
            return FileInfoComparator.getComparator(Integer.parseInt(request.getParameter("sort")));
        } catch (IllegalArgumentException e) {
            return FileInfoComparator.getComparator(FileInfoComparator.BY_NAME);
        }
    }

    // Links *******************************************************************

    /**
     * Returns if this request is a request to a {@link FileLink}.
     *
     * @return true if this request is mapped to a filelink.
     */
    public boolean isFileLinkRequest() {
        // A link already cached counts, whatever the current URI is.
        if (fileLink != null) {
            return true;
        }
        // "/fi" is matched anywhere in the URI, so any URI containing it, for example one with
        // "/files", also counts.
        return request.getRequestURI().startsWith("/dl")
                || request.getRequestURI().startsWith("/getlink")
                || request.getRequestURI().startsWith("/ul/")
                || request.getRequestURI().contains("/fi");
    }

    /**
     * @return the {@link FileLink} that is mapped to this request.
     */
    public FileLink getFileLink() {
        if (fileLink != null) {
            return fileLink;
        }
        if (!isFileLinkRequest()) {
            return null;
        }

        String uri = request.getRequestURI();
        String linkId;
        // Two link ID forms. "/api/filelink/ID" uses the remainder of the URI. Otherwise the
        // second segment is taken: "/dl/abc123/file.txt" gives idx1=3, idx2=10 and "abc123".
        if (uri.startsWith("/api/filelink")) {
            linkId = uri.replace("/api/filelink/", "");
        } else {
            int idx1 = uri.indexOf("/", 2);
            int idx2 = uri.indexOf("/", idx1 + 1);
            if (idx2 < 0) {
                idx2 = uri.length();
            }
            linkId = uri.substring(idx1 + 1, idx2);
        }
        // The result is cached, including a null from the DAO. A null is looked up again on the
        // next call.
        fileLink = ServerServices.getInstance(getController()).getFileLinkDAO().findById(linkId);
        return fileLink;
    }

    public boolean isOnlyOfficeRequest() {
        return request.getRequestURI().startsWith("/onlyoffice");
    }

    public boolean isWopiRequest() {
        return request.getRequestURI().startsWith("/wopi/files");
    }

    private OnlyOfficeSession getOnlyOfficeSession() {
        if (isOnlyOfficeRequest()) {
            String onlyOfficeSessionKey = getPathAfterFolder(request);
            return  ServerServices.getInstance(getController()).getOnlyOfficeSessionDAO().findById(onlyOfficeSessionKey);
        }
        return null;
    }

    /**
     * Strips the leading slash and the first segment. A path info of "/abc/def" gives "def", and
     * "/abc" gives "abc".
     */
    private String getPathAfterFolder(HttpServletRequest req) {
        String pathInfo = req.getPathInfo().substring(1); // skip leading /
        int firstSlash = pathInfo.indexOf('/');
        if (firstSlash > 0)
            pathInfo = pathInfo.substring(firstSlash + 1);
        return pathInfo;
    }

    // File ********************************************************************

    /**
     * Returns the file for this request. Uses the folder-ID from the request.
     *
     * @return the file for this request or {@code null}.
     */
    public final FileInfo getFile2() {
        if (getFolder2() == null) {
            return null;
        }
        FileInfo fInfo = resolveFileInfo();
        if (fInfo == null) {
            return null;
        }

        return getFolder2().getFile(fInfo);
    }

    /**
     * The result is cached per request. File link resolution is tried first. Any error there is
     * logged, and resolution then falls back to the folder from the request plus the file name in
     * the URI.
     */
    public final FileInfo resolveFileInfo() {
        if (fileInfo != null) {
            return fileInfo;
        }

        // Attempt to get fileinfo from filelink
        try {
            // From file link ?
            if (isFileLinkRequest()) {
                FileLink lLink = getFileLink();
                if (isFiner()) {
                    logFiner("Got filelink: " + lLink);
                }
                // The link's own file is used when the requested name is the end of the link's
                // relative name, or when the request names a directory.
                if (lLink != null
                        && (matchesFileLinkName(lLink) || isDirectoryPath(getRequestFileName()))) {
                    fileInfo = lLink.getFileInfo(getController());
                    return fileInfo;
                }
                if (StringUtils.isNotBlank(getRequestFileName())
                        && !isDirectoryPath(getRequestFileName())) {
                    String fileName = null;
                    if (lLink != null
                            && !lLink.getFileInfo(getController())
                                    .isDiretory()) {

                        // Inside a folder... some file
                        if (StringUtils.isNotBlank(lLink.getRelativeName())) {
                            fileName = lLink.getRelativeName();
                        } else {
                            fileName = getRequestFileName();
                        }
                    } else {
                        fileName = getRequestFileName();
                    }
                    FolderInfo foInfo = null;
                    if (lLink != null) {
                        foInfo = lLink.getFolderInfo();
                    } else if (getFolder2() != null) {
                        foInfo = getFolder2().getInfo();
                    }
                    if (foInfo == null) {
                        logWarning("Folder not found: "
                                + request.getRequestURI());
                        return null;
                    }
                    fileInfo = FileInfoFactory.lookupInstance(foInfo, fileName);
                    return fileInfo;
                }
            }
        } catch (Exception e) {
            logWarning("Problem with filelink @ " + request.getRequestURI()
                    + ": " + e, e);
        }

        try {
            Folder folder = getFolder2();
            if (folder == null) {
                logWarning("Folder not found: " + request.getRequestURI());
                return null;
            }
            fileInfo = FileInfoFactory.lookupInstance(folder.getInfo(),
                    getRequestFileName());
            return fileInfo;
        } catch (Exception e) {
            // Unlike the link branch, errors here reach the caller.
            throw new RuntimeException("Problems while getting file for URI: "
                    + request.getRequestURI() + ". " + e);
        }
    }

    private boolean matchesFileLinkName(FileLink lLink)
            throws UnsupportedEncodingException {
        return StringUtils.isNotBlank(lLink.getRelativeName())
                && lLink.getRelativeName().endsWith(
                        URLDecoder.decode(getRequestFileName(), "UTF-8"));
    }

    /**
     * Directory requests are marked by a ".dir" suffix on the last path part.
     */
    private boolean isDirectoryPath(String fileName) {
        return fileName.endsWith(".dir");
    }

    private String getRequestFileName() throws UnsupportedEncodingException {
        // A literal '+' is escaped as "%2b" so URLDecoder keeps it as '+' instead of turning it
        // into a space.
        String uri = request.getRequestURI().replaceAll("\\+", "%2b");

        // Clean
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }

        int idx1 = uri.indexOf('/');
        idx1++;

        // For api and wapi one more segment is skipped. "api/files/ID/a/b" gives idx1=10 and
        // idx2=13, so the name is "a/b".
        if (uri.startsWith("api") || uri.startsWith("wapi")) {
            int idx1a = uri.indexOf('/', idx1 + 1);
            idx1a++;
            idx1 = idx1a;
        }

        // Everything after the second segment is the file name. "dl/abc123/file.txt" gives idx2=10
        // and "file.txt".
        int idx2 = uri.indexOf('/', idx1 + 1);
        idx2++;
        if (idx2 == 0) {
            idx2 = uri.length();
        }

        // Cut off at the last '?'
        int idx3 = uri.lastIndexOf('?');
        if (idx3 == -1) {
            idx3 = uri.length();
        }

        return URLDecoder.decode(uri.substring(idx2, idx3), "UTF-8");
    }

    // Helper methods **********************************************************

    private Folder findFolder(String folderId) {
        if (StringUtils.isBlank(folderId)) {
            return null;
        }

        return getController().getFolderRepository().getFolder(folderId);
    }

    /**
     * Resolves a folder info by folder ID or name.
     *
     * @param controller
     *            the controller
     * @param account
     *            the account to resolve the folder from.
     * @param folderIdOrName
     *            the ID or name of the folder
     * @return the folderinfo found matching the ID or name. {@code null} if not
     *         found.
     */
    public static FolderInfo findFolderInfo(Controller controller,
            Account account, String folderIdOrName) {
        // The account is required. A null name causes an exception at the normalizing step below.
        Reject.ifNull(account, "Account is null");

        String pathNorm = folderIdOrName.replace("//", "/");
        if (pathNorm.endsWith("/")) {
            pathNorm = pathNorm.substring(0, pathNorm.length() - 1);
        }
        String decodedId = "";
        try {
            // Decode errors are ignored, so the value is still matched as a name.
            decodedId = Base64.decodeString(pathNorm);
        } catch (Exception e) {
            // Ok no id
        }

        // Try to get best match to local folder.
        for (Folder folder : controller.getFolderRepository().getFolders()) {
            if ((matchesFolderName(pathNorm, folder.getInfo()) || folder
                    .getId().equals(decodedId))
                    && account.hasReadPermissions(folder.getInfo()))
            {
                return folder.getInfo();
            }
        }

        // Try to get best match from available folders matching id or name.
        for (FolderInfo fInfo : account.getFolders()) {
            if (matchesFolderName(pathNorm, fInfo) || fInfo.getId()
                    .equals(decodedId))
            {
                return fInfo;
            }
        }

        return null;
    }

    private static boolean matchesFolderName(String folderXName,
            FolderInfo folderInfo) {
        // A folder matches on either its plain or its localized name, both trimmed.
        return namesEqual(folderXName, folderInfo.getName().trim())
                || namesEqual(folderXName, folderInfo.getLocalizedName()
                        .trim());
    }

    /**
     * Compares two foldername strings in a normalized state.
     *
     * @param folderXName
     *            the first name
     * @param folderYName
     *            the second name
     * @return If both names match after normalizing.
     */
    private static boolean namesEqual(String folderXName, String folderYName) {
        Reject.ifNull(folderXName, "folderXName");
        Reject.ifNull(folderYName, "folderYName");

        // '+', space, backslash and "//" are all turned into '_', and one trailing slash is
        // dropped. The names are then compared case-insensitively, so "My Folder" equals
        // "my+folder".
        folderXName = StringUtils.replaceIfNecessary(folderXName, "+", "_");
        folderXName = StringUtils.replaceIfNecessary(folderXName, " ", "_");
        folderXName = StringUtils.replaceIfNecessary(folderXName, "\\", "_");
        folderXName = StringUtils.replaceIfNecessary(folderXName, "//", "_")
                .trim();
        if (folderXName.endsWith("/")) {
            folderXName = folderXName.substring(0, folderXName.length() - 1);
        }

        folderYName = StringUtils.replaceIfNecessary(folderYName, "+", "_");
        folderYName = StringUtils.replaceIfNecessary(folderYName, " ", "_");
        folderYName = StringUtils.replaceIfNecessary(folderYName, "\\", "_");
        folderYName = StringUtils.replaceIfNecessary(folderYName, "//", "_")
                .trim();
        if (folderYName.endsWith("/")) {
            folderYName = folderYName.substring(0, folderYName.length() - 1);
        }

        return folderXName.equalsIgnoreCase(folderYName);
    }
}
