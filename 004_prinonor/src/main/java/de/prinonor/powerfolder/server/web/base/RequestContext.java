/*
 * Caches request-scoped lookups so that handlers serving one HTTP request resolve its folder, file
 * and file link once. One instance is stored as a request attribute by get or getForRequest, and
 * later calls return that same instance. getFolderId tries an ordered list of sources (file link,
 * OnlyOffice session, WOPI token, API parameters, then path segments and query parameters) and
 * caches the result, which getFolder2, getFileInfo and resolveFileInfo build on. resolveFileInfo
 * pairs that folder with the path from getRequestPath, normalized through PathUtils. Static
 * findFolderInfo matches a folder name or Base64 ID against loaded folders and an account's
 * folders.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.security.AccountAccessFilter;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.server.web.tunnel.ReverseProxyFilter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * A context, which stores request-specific data. This may speedup certain
 * processing, since it has not be re-computed in all controllers
 */
public class RequestContext extends PFComponent {
    /**
     * Key for the request attribute holding this request's instance; the fully qualified class
     * name serves as the key.
     */
    private static final String REQUEST_ATTRIBUTE = RequestContext.class
        .getName();
    private static final String API_PREFIX = "api";
    private static final String WAPI_PREFIX = "wapi";
    private static final String ID_PARAM = "ID";

    private HttpServletRequest request;
    /**
     * Cached results for this request; a blank folderId or a null fileInfo or fileLink counts as
     * unresolved, so the lookup runs again on the next call, and clearCache resets all three.
     */
    private String folderId;
    private FileInfo fileInfo;
    private FileLink fileLink;

    private RequestContext(Controller controller, HttpServletRequest request) {
        super(controller);
        this.request = request;
    }

    public void clearCache() {
        folderId = null;
        fileInfo = null;
        fileLink = null;
    }

    /**
     * Returns the instance already stored on the request, or creates and stores one; the
     * controller argument is used only on that first creation and is rejected if null then.
     */
    public static RequestContext get(Controller controller,
        HttpServletRequest request)
    {
        RequestContext requestContext = (RequestContext) request
            .getAttribute(REQUEST_ATTRIBUTE);
        if (requestContext == null) {
            Reject.ifNull(controller,
                "Controller not found on request as attribute SessionFilter.CONTROLLER_ATTRIBUTE_NAME");
            requestContext = new RequestContext(controller, request);
            request.setAttribute(REQUEST_ATTRIBUTE, requestContext);
        }
        return requestContext;
    }

    /**
     * Retrieve the RequestContext stored on the request, creating it with the
     * controller found on the request if necessary. Code with access to
     * request and controller should use
     * {@link #get(Controller, javax.servlet.http.HttpServletRequest)}.
     */
    public static RequestContext getForRequest(HttpServletRequest request) {
        RequestContext requestContext = (RequestContext) request
            .getAttribute(REQUEST_ATTRIBUTE);
        if (requestContext == null) {
            // Without a controller argument, the controller is taken from the request via
            // AccountAccessFilter and must be present when no context exists yet.
            Controller controller = AccountAccessFilter.controllerFromRequest(request);
            Reject.ifNull(controller,
                "Controller not found on request as attribute SessionFilter.CONTROLLER_ATTRIBUTE_NAME");
            requestContext = new RequestContext(controller, request);
            request.setAttribute(REQUEST_ATTRIBUTE, requestContext);
        }
        return requestContext;
    }

    /**
     * Looks up the ID from getFolderId in the controller's folder repository; a blank ID yields
     * null without any lookup.
     */
    public final Folder getFolder2() {
        return findFolder(getFolderId());
    }

    public final String getFolderId() {
        String resolved = resolveFolderId();
        // Results starting with '[' are still returned but not logged.
        if (isFiner() && StringUtils.isNotBlank(resolved)
            && !resolved.startsWith("["))
        {
            // Log when debug and not yet logged.
            logFiner(this.request.getRequestURI() + " => " + resolved);
        }
        return resolved;
    }

    /**
     * Sources are tried in a fixed order and the first non-blank one is kept in folderId: cached
     * value, file link, OnlyOffice session, WOPI token, then URI rules and query parameters. A
     * blank result is not kept, so each call repeats the work.
     */
    private String resolveFolderId() {
        if (StringUtils.isNotBlank(folderId)) {
            return folderId;
        }

        // for filelinks try to get from filelink
        if (isFileLinkRequest()) {
            // Resolving the link here also caches it in fileLink for later use by resolveFileInfo.
            FileLink filerequest = resolveFileLink();
            if (isFiner()) {
                logFiner("Got filelink: " + fileLink);
            }
            if (filerequest != null) {
                folderId = filerequest.getFolderInfo().getId();
                return folderId;
            }
        }

        // get from OnlyOffice session
        if (isOnlyOfficeRequest()) {
            OnlyOfficeSession session = resolveOnlyOfficeSession();
            if (session != null) {
                folderId = session.getFolderID();
                return folderId;
            }
        }

        if (isWopiRequest()) {
            // Unlike the sources above, the WOPI token's ID is not returned at once; it comes back
            // at the first non-blank check below unless a passthrough or admin path returns null
            // first, and a null token clears folderId.
            WOPIToken token = WOPIToken.create(request);
            folderId = token != null ? token.getFolderId() : null;
        }

        String resourcePath = request.getRequestURI();

        // Paths passed through by the reverse proxy never resolve to a folder.
        for (String path : ReverseProxyFilter.PASSTHROUGH_PATHS) {
            if (resourcePath.startsWith(path)) {
                return null;
            }
        }
        // Special!
        if (resourcePath.startsWith("/admin/log")
            || resourcePath.startsWith("/admin/dashboard")
            || resourcePath.startsWith("/admin/account")
            || resourcePath.startsWith("/admin/account.edit")
            || resourcePath.startsWith("/admin/folder")
            || resourcePath.startsWith("/admin/license")
            || resourcePath.startsWith("/admin/preferences")
            || resourcePath.startsWith("/api/accounts")
            || resourcePath.startsWith("/wapi/accounts"))
        {
            // These admin and account paths never resolve to a folder, even when they carry a
            // folderID parameter.
            return null;
        }

        // For /api/folders the plain ID query parameter is used; for /wapi/folders the folderID
        // parameter is Base64-decoded instead.
        if (resourcePath.startsWith("/api/folders")) {
            folderId = request.getParameter(ID_PARAM);
        }

        if (StringUtils.isNotBlank(folderId)) {
            return folderId;
        }

        if (resourcePath.startsWith("/wapi/folders")) {
            String folderIdBase64 = request.getParameter("folderID");
            if (StringUtils.isNotBlank(folderIdBase64)) {
                folderId = VelocityTools.base64Decode(folderIdBase64);
            }
        }
        if (StringUtils.isNotBlank(folderId)) {
            return folderId;
        }

        String possibleFolderId = null;
        // Tokenize the request path.
        StringTokenizer pathTokenizer = new StringTokenizer(resourcePath, "/");
        // The tokenizer skips empty segments. The first segment is consumed as the prefix; for m,
        // api or wapi one more segment is consumed, so the candidate is the segment after it.
        // Example: /api/folders/<id>/x skips folders and takes <id>, /m/x/<id> takes <id>, and
        // /dl/<id> takes <id> directly.
        if (pathTokenizer.hasMoreTokens()) {
            String prefix = pathTokenizer.nextToken();
            if ("m".equalsIgnoreCase(prefix) && pathTokenizer.hasMoreTokens())
            {
                // Skip "m"
                pathTokenizer.nextToken();
            }
            if ((API_PREFIX.equalsIgnoreCase(prefix) || WAPI_PREFIX
                .equalsIgnoreCase(prefix))
                && pathTokenizer.hasMoreTokens())
            {
                // Skip "api" or "wapi"
                pathTokenizer.nextToken();
            }
        }

        // Fetch the folderInfo of a /api/folders or /wapi/folder request.
        // Assume base64 coding.
        if (pathTokenizer.hasMoreTokens()) {
            String fid = pathTokenizer.nextToken();
            // Pseudonym for non-encoded folder, like "webdav" folders
            // look-up folder name to folder id.
            if (resourcePath.startsWith("/webdav")) {
                // WebDAV paths carry a URL-encoded folder name instead of an ID, so My%20Docs is
                // decoded to My Docs before any lookup.
                String folderName;
                try {
                    // URL-encoded folder names
                    folderName = URLDecoder.decode(fid, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    folderName = fid;
                }

                Folder folder = getController().getFolderRepository()
                    .getFolder(folderName);
                // A name lookup via findFolderInfo happens only if the name is neither a loaded
                // folder nor a stored folder-settings ID and an account is signed in; otherwise
                // possibleFolderId stays null and the query parameters below are tried.
                if (folder == null
                    && ServerServices
                        .getInstance(getController()).getFolderSettingsDAO()
                                .findByFolderId(folderName) == null
                    && SessionAuth.getAccount() != null)
                {
                    FolderInfo folderInfo = findFolderInfo(getController(),
                        SessionAuth.getAccount(), folderName);
                    possibleFolderId = folderInfo != null ? folderInfo.getId()
                        : null;
                }
            } else {
                // Base64 (only for fid not resourcePath to avoid exceptions)
                try {
                    // Segments often lack padding, so '==' and then '=' are appended before the
                    // segment is tried as is; if every decode throws, the raw segment is used as
                    // the ID.
                    possibleFolderId = VelocityTools
                        .base64Decode(fid + "==");
                } catch (Exception ex1) {
                    try {
                        possibleFolderId = VelocityTools
                            .base64Decode(fid + "=");
                    } catch (Exception ex2) {
                        try {
                            possibleFolderId = VelocityTools.base64Decode(fid);
                        } catch (Exception ex3) {
                            possibleFolderId = fid;
                        }
                    }
                }
            }

        }
        // This overwrites whatever the WOPI step left; a blank result falls back to the folderID
        // and then the FolderID query parameter.
        folderId = possibleFolderId;

        if (StringUtils.isBlank(folderId)) {
            folderId = request.getParameter("folderID");
        }
        if (StringUtils.isBlank(folderId)) {
            folderId = request.getParameter("FolderID");
        }
        return folderId;
    }

    /**
     * True once a link is cached, or for URIs starting with /dl or /getlink or containing /fi
     * anywhere; the substring test also matches URIs such as /api/filelink/<id> and
     * /wopi/files/<id>.
     */
    public boolean isFileLinkRequest() {
        if (fileLink != null) {
            return true;
        }
        return request.getRequestURI().startsWith("/dl")
            || request.getRequestURI().startsWith("/getlink")
            || request.getRequestURI().contains("/fi");
    }

    /**
     * Only a found link is cached; a lookup that returns null is repeated on later calls.
     */
    public FileLink resolveFileLink() {
        if (fileLink != null) {
            return fileLink;
        }
        if (!isFileLinkRequest()) {
            return null;
        }
        String uri = request.getRequestURI();
        String fileId;
        // /api/filelink/<id> keeps everything after the prefix as the ID. Other link URIs use
        // their second path segment: for /fi/<id>/name.txt fiIdx is 3 and lastIdx is the next '/',
        // giving <id>; with no further '/' the segment runs to the end.
        if (uri.startsWith("/api/filelink")) {
            fileId = uri.replace("/api/filelink/", "");
        } else {
            // filelink with /fi/<id>
            int fiIdx = uri.indexOf("/", 2);
            int lastIdx = uri.indexOf("/", fiIdx + 1);
            if (lastIdx < 0) {
                lastIdx = uri.length();
            }
            fileId = uri.substring(fiIdx + 1, lastIdx);
        }
        fileLink = ServerServices.getInstance(getController())
            .getServerPolicy().findById(fileId);
        return fileLink;
    }

    public boolean isOnlyOfficeRequest() {
        return request.getRequestURI().startsWith("/onlyoffice");
    }

    public boolean isWopiRequest() {
        return request.getRequestURI().startsWith("/wopi/files");
    }

    private OnlyOfficeSession resolveOnlyOfficeSession() {
        if (!isOnlyOfficeRequest()) {
            return null;
        }

        String pathId = getPathId(request);
        return ServerServices.getInstance(getController())
            .getClientDeploymentStore().findById(pathId);
    }

    /**
     * Drops the first character of the path info and, if a '/' follows a non-empty first segment,
     * keeps only what comes after it: /edit/<id> gives <id>, and /<id> gives <id>.
     */
    private String getPathId(HttpServletRequest servletRequest) {
        String pathId = servletRequest.getPathInfo().substring(1);
        int index = pathId.indexOf('/');
        if (index > 0) {
            pathId = pathId.substring(index + 1);
        }
        return pathId;
    }

    /**
     * Returns the folder's own FileInfo matching the canonical one from resolveFileInfo, or null
     * when there is no folder or no canonical info.
     */
    public final FileInfo getFileInfo() {
        if (getFolder2() == null) {
            return null;
        }

        FileInfo canonicalInfo = resolveFileInfo();
        if (canonicalInfo == null) {
            return null;
        }
        FileInfo localFileInfo = getFolder2()
            .getFile(canonicalInfo);
        return localFileInfo;
    }

    /**
     * Runs in two phases. For file-link requests the link decides first; an exception there is
     * logged and the plain folder phase runs instead, as it also does when the link phase returns
     * nothing. The plain phase needs a folder, normalizes getRequestPath and looks up the
     * FileInfo, and only a failure there is rethrown as RuntimeException. Successful results are
     * cached in fileInfo.
     */
    public final FileInfo resolveFileInfo() {
        if (fileInfo != null) {
            return fileInfo;
        }
        try {
            if (isFileLinkRequest()) {
                FileLink filerequest = resolveFileLink();
                if (isFiner()) {
                    logFiner("Got filelink: " + filerequest);
                }
                // The link's own FileInfo is used when its relative name ends with the request
                // path or when the request path ends in .dir.
                if (filerequest != null
                    && (isRelativeNameMatch(filerequest) || (isDirPath(getRequestPath()))))
                {
                    fileInfo = filerequest.getFileInfo(getController());
                    return fileInfo;
                }
                if (StringUtils.isNotBlank(getRequestPath())
                    && !isDirPath(getRequestPath()))
                {
                    String resPath = null;
                    // With a directory link or no link, the request path itself is looked up in
                    // the folder; for a file link its relative name is preferred, falling back to
                    // the request path when that name is blank.
                    if (filerequest == null
                        || filerequest.getFileInfo(getController())
                            .isDiretory())
                    {
                        resPath = getRequestPath();
                    } else {
                        // Filelink to a file: prefer its relative name.
                        resPath = StringUtils
                            .isNotBlank(filerequest.getRelativeName())
                            ? filerequest.getRelativeName()
                            : getRequestPath();
                    }

                    // normalizePath returns null for paths it rejects as escaping, which ends the
                    // lookup with null.
                    resPath = PathUtils.normalizePath(resPath);
                    if (resPath == null) {
                        logFine("Invalid path (escape attempt) in request: "
                            + request.getRequestURI());
                        return null;
                    }
                    // need to get the folder of the filelink
                    FolderInfo foInfo = filerequest != null
                        ? filerequest.getFolderInfo()
                        : getFolder2() != null ? getFolder2().getInfo()
                            : null;
                    // The folder comes from the link, else from getFolder2; with neither, the
                    // lookup fails with null.
                    if (foInfo != null) {
                        fileInfo = FileInfoFactory.lookupInstance(foInfo,
                            resPath);
                        return fileInfo;
                    }
                    logFine("Folder not found: " + request.getRequestURI());
                    return null;
                }
            } // continues if not filelink
        } catch (Exception e) {
            logWarning("Problem with filelink @ " + request.getRequestURI()
                + ": " + e, e);
            // continues if not filelink
        }

        try {
            Folder folder = getFolder2();
            if (folder == null) {
                logFine("Folder not found: " + request.getRequestURI());
                return null;
            }

            // Normalize and security check.
            String resPath = PathUtils.normalizePath(getRequestPath());
            if (resPath == null) {
                logFine("Invalid path (escape attempt) in request: "
                    + request.getRequestURI());
                return null;
            }

            fileInfo = FileInfoFactory.lookupInstance(folder.getInfo(), resPath);
            return fileInfo;
        } catch (Exception e) {
            // Any failure in the folder phase reaches the caller with the request URI in the
            // message.
            throw new RuntimeException(
                "Problems while getting file for URI: "
                    + request.getRequestURI() + ". " + e);
        }
    }

    /**
     * Matches when the link's relative name ends with the URL-decoded request path, e.g. relative
     * name docs/a.txt with request path a.txt.
     */
    private boolean isRelativeNameMatch(FileLink filerequest)
        throws UnsupportedEncodingException
    {
        return StringUtils.isNotBlank(filerequest.getRelativeName())
            && filerequest.getRelativeName().endsWith(
                URLDecoder.decode(getRequestPath(), "UTF-8"));
    }

    /**
     * A trailing .dir marks a request for a directory.
     */
    private boolean isDirPath(String check) {
        return check.endsWith(".dir");
    }

    /**
     * Returns the URL-decoded path after the first two segments, or after the first three when the
     * URI starts with api or wapi. Example: /api/folders/<id>/dir/f.txt gives dir/f.txt,
     * /dl/<id>/f.txt gives f.txt, and /dl/<id> gives an empty string.
     */
    public String getRequestPath() {
        /** Keep a literal '+' from being decoded as a space */
        String path = request.getRequestURI().replaceAll("\\+", "%2b");

        /** IDs are base64 encoded with chars +/= */
        // "/" + folderId + "/" + resourcePath
        // remove leading slash
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // 1. Find first segment (first slash)
        int idx = path.indexOf('/');
        // idx now points at the start of the second segment, or is 0 if the path has no '/'.
        idx++;

        // 2 Get after prefix index (/api/...) maybe
        if (path.startsWith(API_PREFIX) || path.startsWith(WAPI_PREFIX)) {
            // This was a api/wapi request. skip further.
            idx = path.indexOf('/', idx + 1);
            // The second segment is skipped as well, so idx points at the folder segment.
            idx++;
        }

        // 3 - end of first request path segment
        int idx2 = path.indexOf('/', idx + 1);

        // 4 Take the whole name, if no further segments.
        idx2++;
        // idx2 now points past the folder segment; when no '/' follows it, the result is empty.
        if (idx2 == 0) {
            idx2 = path.length();
        }

        // 5 - end of maybe last file info
        int idx3 = path.lastIndexOf('?');
        // Everything from the last '?' on is cut off; without one the path runs to the end.
        if (idx3 == -1) {
            idx3 = path.length();
        }

        try {
            String requestPath = path.substring(idx2, idx3);
            return URLDecoder.decode(requestPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            /**
             * Never reached!!! According to Oracle docs each JVM supports
             * UTF-8
             */
            throw new RuntimeException(e);
        }
    }

    private Folder findFolder(String folderId) {
        if (StringUtils.isBlank(folderId)) {
            return null;
        }
        return getController().getFolderRepository().getFolder(folderId);
    }

    /**
     * Collapses doubled slashes and drops a trailing one, then also tries fid as Base64. Loaded
     * folders match by name, localized name or decoded ID and are returned only if the account may
     * read them; after that the account's own folder list is searched with the same matching but
     * no permission check. Returns null if nothing matches.
     */
    public static FolderInfo findFolderInfo(Controller controller,
        Account session, String fid)
    {
        // A null account is rejected before any matching.
        Reject.ifNull(session, "Account is null");

        fid = fid.replace("//", "/");
        if (fid.endsWith("/")) {
            fid = fid.substring(0, fid.length() - 1);
        }

            String possibleFolderId = "";
            try {
                possibleFolderId = Base64.decodeString(fid);
            } catch (Exception ex) {

            }

            for (Folder folder : controller.getFolderRepository().getFolders())
            {
                if (matchesFolder(fid, folder.getInfo()) || folder.getId().equals(possibleFolderId)) {
                    if (session.hasReadPermissions(folder.getInfo())) {
                        return folder.getInfo();
                    }
                }
            }

        for (FolderInfo folderInfo : session.getFolders()) {
            // Also find the server folder, which is not known to this instance.
            if (matchesFolder(fid, folderInfo) || folderInfo.getId().equals(possibleFolderId)) {
                return folderInfo;
            }
        }
        return null;
    }

    /**
     * Either the folder's name or its localized name, trimmed, may match.
     */
    private static boolean matchesFolder(String fid, FolderInfo folderInfo) {
        return namesMatch(fid, folderInfo.getName().trim())
            || namesMatch(fid, folderInfo.getLocalizedName().trim());
    }

    /**
     * Both names are normalized the same way before a case-insensitive compare: '+', space,
     * backslash and '//' become '_', the result is trimmed and one trailing '/' is removed.
     * Example: 'My Docs/' becomes My_Docs and 'my+docs' becomes my_docs, so they match. Null names
     * are rejected.
     */
    private static boolean namesMatch(String folderXName, String folderYName) {
        Reject.ifNull(folderXName, "folderXName");
        Reject.ifNull(folderYName, "folderYName");

        folderXName = StringUtils.replaceIfNecessary(folderXName, "+", "_");
        folderXName = StringUtils.replaceIfNecessary(folderXName, " ", "_");
        folderXName = StringUtils.replaceIfNecessary(folderXName, "\\", "_");
        folderXName = StringUtils.replaceIfNecessary(folderXName, "//", "_").trim();
        if (folderXName.endsWith("/")) {
            folderXName = folderXName.substring(0, folderXName.length() - 1);
        }

        folderYName = StringUtils.replaceIfNecessary(folderYName, "+", "_");
        folderYName = StringUtils.replaceIfNecessary(folderYName, " ", "_");
        folderYName = StringUtils.replaceIfNecessary(folderYName, "\\", "_");
        folderYName = StringUtils.replaceIfNecessary(folderYName, "//", "_").trim();
        if (folderYName.endsWith("/")) {
            folderYName = folderYName.substring(0, folderYName.length() - 1);
        }
        return folderXName.equalsIgnoreCase(folderYName);
    }

}
