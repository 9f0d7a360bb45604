/*
 * Opens a document in a web editor or viewer and fills the template context for the editor page.
 * doRequest takes the WOPI path when WOPI is enabled, otherwise the OnlyOffice dispatch, otherwise
 * it answers 501. Both editing paths resolve the folder and file from the RequestContext and may
 * find a non-expired FileLink that grants the account permissions. They then check read permission
 * and find the document on disk or create it from a bundled blank document. The WOPI path puts an
 * encoded WOPIToken, its expiry and an editor action URL into the context; the OnlyOffice path
 * creates an editor session and puts its ids and URLs there.
 */
package de.prinonor.powerfolder.server.web.servlet;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cache.FileLinkDAO;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.DiscoveryItem;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.OnlyOfficeLicenser;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import static java.nio.file.Files.createFile;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.setLastModifiedTime;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpenFileServlet extends BaseWebHandler {
    private static final long POLL_INTERVAL = 100;
    private static final String EDITOR_TEMPLATE = "picasso/pages/special/editor.vm";
    /**
     * Ten hours, i.e. 36,000,000 ms; putAccessToken adds it to the current time to give the
     * absolute expiry handed to the page.
     */
    private static final long TOKEN_TTL_MILLIS = TimeUnit.HOURS.toMillis(10);

    public OpenFileServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return EDITOR_TEMPLATE;
    }

    @Override
    public void doRequest(final HttpServletRequest request,
        final HttpServletResponse response)
        throws ServletException, IOException
    {
        response.setContentType("text/html");

        // WOPI wins when both integrations are enabled; with neither, the request gets 501 Not
        // Implemented.
        boolean wopiEnabled   = WOPIUtils.isEnabled(getController());
        boolean onlyOfficeEnabled  = OnlyOfficeUtils.isEnabled(getController());
        if (wopiEnabled) {
            handleWopi(request, response);
        } else if (onlyOfficeEnabled) {
            handleOnlyOffice(request, response);
        } else {
            response.sendError(501);
        }
    }

    /**
     * Link permissions are granted before the read check, so a visitor who reaches the file only
     * through a valid link passes it; without a link the account's own permissions decide.
     */
    private void handleWopi(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        Account account = currentAccount();
        // Example: URI "/open/a%2Fb%22c.docx" gives segment "a%2Fb%22c.docx", decoded
        // "a/b\"c.docx", and after stripPath "bc.docx".
        String fileName = stripPath(extractFileName(request.getRequestURI()));

        Folder folder = resolveFolder(request, response);
        // resolveFolder has already sent 404 in this case, so nothing more may be written.
        if (folder == null) return;

        FileInfo file = RequestContext.fromRequest(request).resolveFileInfo();
        FileLink linkInfo = findFileLink(request, file);
        if (linkInfo != null) {
            grantLinkAccess(account, file, linkInfo);
        }
        if (!account.hasPermission(FolderPermission.read(folder.getInfo()))) {
            response.sendError(403);
            return;
        }

        // resolveWopiFile may create the document on disk, which demands read-write permission;
        // the token is built from the file actually found or created.
        WOPIToken token = createWopiToken(account, resolveWopiFile(folder, file, fileName, account), linkInfo, folder);
        putAccessToken(token);
        // Null when the discovery data has no entry for the extension; buildActionUrl then yields
        // null and actionUrl in the context is null.
        DiscoveryItem actionUrl = findDiscoveryItem(request, folder, fileName, account);
        putActionUrl(actionUrl, token);
    }

    /**
     * Only looks for a link when the request is marked as a link request or carries filelink_id;
     * an expired link is treated like no link.
     */
    private FileLink findFileLink(HttpServletRequest request, FileInfo file) {
        FileLink fileLink = hasFileLinkRequest(request) ? lookupFileLink(file, request) : null;
        return fileLink != null && isExpired(fileLink) ? null : fileLink;
    }

    private boolean isExpired(FileLink fileLink) {
        // A link without an expiration date never expires.
        Date expirationDate = fileLink.getExpirationDate();
        return expirationDate != null && new Date().after(expirationDate);
    }

    /**
     * A download-limited link, or one without a public permission, gives only read access to the
     * link's folder; otherwise the link's public permission is granted. Nothing is granted if the
     * requested file is not covered by the link.
     */
    private void grantLinkAccess(Account account, FileInfo file, FileLink linkInfo) {
        if (linkInfo != null && isLinkedFile(linkInfo, file, linkInfo.getFileInfo(getController()))) {
            if (linkInfo.isDownloadLimitHit() || linkInfo.getPublicPermission() == null) {
                account.grant(FolderPermission.read(linkInfo.getFolderInfo()));
            } else {
                account.grant(linkInfo.getPublicPermission());
            }
        }
    }

    /**
     * True for the linked file itself, or, when the link points to a directory in the same folder,
     * for any file whose relative name starts with the link's relative name, e.g. link "docs"
     * covers "docs/a.txt".
     */
    private boolean isLinkedFile(FileLink linkInfo, FileInfo file, FileInfo toCheck) {
        boolean isSameFile = file.equals(toCheck);
        if (!isSameFile && toCheck.isDiretory() && toCheck.getFolderInfo().equals(file.getFolderInfo())) {
            isSameFile = file.getRelativeName().startsWith(linkInfo.getRelativeName());
        }
        return isSameFile;
    }

    /**
     * Prefers the link stored for the file and falls back to the id in the filelink_id parameter.
     */
    private FileLink lookupFileLink(FileInfo file, HttpServletRequest request) {
        FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();
        FileLink fileLink = fileLinkDAO.findByFileInfo(file);
        if (Objects.isNull(fileLink)) {
            fileLink = fileLinkDAO.findById(request.getParameter("filelink_id"));
        }
        return fileLink;
    }

    private boolean hasFileLinkRequest(HttpServletRequest request) {
        return RequestContext.fromRequest(request).isFileLinkRequest() || Objects.nonNull(request.getParameter("filelink_id"));
    }

    /**
     * Falls back to an AnonymousAccount so permission checks and token fields work for visitors
     * who are not logged in.
     */
    private Account currentAccount() {
        Account account = getAccount();
        return account != null ? account : new AnonymousAccount();
    }

    /**
     * Takes the last path segment of the raw URI, trims it and URL-decodes it as UTF-8, so encoded
     * characters such as %2F only appear after decoding.
     */
    private String extractFileName(String requestURI) {
        return URLDecoder.decode(
                Paths.get(requestURI).getFileName().toString().trim(),
                StandardCharsets.UTF_8
        );
    }

    /**
     * Text after the last dot, case kept, or empty without a dot: "a.tar.gz" gives "gz".
     */
    private String getFileExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf(".");
        return dotIndex != -1 ? fileName.substring(dotIndex + 1) : "";
    }

    /**
     * Keeps what follows the last slash, which at this point stems from a decoded %2F, and deletes
     * double quotes and semicolons.
     */
    private String stripPath(String fileName) {
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        return fileName.replaceAll("[\";]", "");
    }

    /**
     * Returns null after sending 404; the caller must stop on null.
     */
    private Folder resolveFolder(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = RequestContext.fromRequest(request).getFolder2();
        if (folder == null) {
            response.sendError(404);
        }
        return folder;
    }

    /**
     * Existing files are returned unchanged. Otherwise read-write permission is required, a
     * FileInfo is built, its disk file is filled from a blank document if absent, touched, and
     * handed to scanChangedFile so the folder records it.
     */
    private FileInfo resolveWopiFile(Folder folder, FileInfo file, String fileName, Account account) throws IOException {
        Reject.ifNull(folder, "Folder");
        FileInfo resolvedFile = lookupExistingFile(folder, file, fileName);
        if (resolvedFile == null) {
            requiresPermission(FolderPermission.readWrite((folder.getInfo())));
            resolvedFile = createFileInfo(folder, fileName, account);
            if (!exists(resolvedFile.getDiskFile(getController().getFolderRepository()))) {
                createNewDocument(resolvedFile.getDiskFile(getController().getFolderRepository()));
            }
            touchFile(resolvedFile.getDiskFile(getController().getFolderRepository())); // Mark as changed
            folder.scanChangedFile(resolvedFile);
        }
        return resolvedFile;
    }

    /**
     * Looks for the name in the requested file's directory, or the folder's base directory when no
     * file was resolved, and returns the lookup instance only if that path exists on disk.
     */
    private FileInfo lookupExistingFile(Folder folder, FileInfo file, String fileName) {
        String dirPrefix = directoryPrefix(file, folder);
        FileInfo fileInfo = FileInfoFactory.lookupInstance(folder.getInfo(), dirPrefix + fileName);
        return exists(fileInfo.getDiskFile(getController().getFolderRepository())) ? fileInfo : null;

    }

    /**
     * A blank directory name gives an empty prefix, so the name is taken relative to the folder
     * root; otherwise the prefix ends in one slash.
     */
    private String directoryPrefix(FileInfo file, Folder folder) {
        String dirName = file != null
                ? Util.removeLastSlashFromURI(file.getDirectory().getRelativeName())
                : folder.getBaseDirectoryInfo().getRelativeName();
        return StringUtils.isNotBlank(dirName) ? dirName + "/" : "";
    }

    /**
     * The lookup instance only supplies disk path, OID, hashes and tags; the account's
     * createInfo() is recorded with the new file.
     */
    private FileInfo createFileInfo(Folder folder, String fileName, Account account) {
        FileInfo tempInfo = FileInfoFactory.lookupInstance(folder.getInfo(), fileName);
        return FileInfoFactory.newFile(
                folder,
                tempInfo.getDiskFile(getController().getFolderRepository()),
                tempInfo.getOID(),
                getController().getMySelf().getInfo(),
                account.createInfo(),
                tempInfo.getHashes(),
                false,
                tempInfo.getTags()
        );
    }

    /**
     * Copies the bundled resource named after the lower-cased extension, e.g. "Report.DOCX" uses
     * "documents/new.docx"; if the file still does not exist afterwards, an empty file is created
     * instead.
     */
    private void createNewDocument(Path disklocation) throws IOException {
        Util.copyResourceTo(
                "documents/new." + getFileExtension(disklocation.getFileName().toString()).toLowerCase(),
                null,
                disklocation,
                false,
                false
        );
        if (!exists(disklocation)) {
            createFile(disklocation);
        }
    }

    /**
     * Setting the modification time to now makes the following scan treat the file as changed.
     */
    private void touchFile(Path diskFile) throws IOException {
        setLastModifiedTime(diskFile, FileTime.fromMillis(System.currentTimeMillis()));
    }

    /**
     * Each token gets a fresh id from IdGenerator. Invalid accounts are flagged anonymous, review
     * and write rights both follow read-write permission on the file's folder, and a missing
     * modified date becomes now.
     */
    private WOPIToken createWopiToken(Account account, FileInfo actualFile, FileLink linkInfo, Folder folder) {
        WOPIToken token = new WOPIToken(IdGenerator.makeId());
        token.setBaseFileName(actualFile.getFilenameOnly());
        token.setUserFriendlyName(account.getDisplayName());
        token.setAnonymousUser(!account.isValid());
        token.setUserId(account.getOID());
        boolean canWrite = account.hasPermission(FolderPermission.readWrite(actualFile.getFolderInfo()));
        token.setUserCanReview(canWrite);
        token.setUserCanWrite(canWrite);
        token.setLastModifiedTime(actualFile.getModifiedDate() == null ? new Date() : actualFile.getModifiedDate());
        token.setType(WOPIToken.Type.COLLABORATIVE_EDIT);
        token.setFolderId(folder.getId());
        token.setRelativeFileName(actualFile.getRelativeName());
        // A lookup instance is given size 0 instead of being asked for its size.
        token.setFileSize(actualFile.isLookupInstance() ? 0 : actualFile.getSize());
        token.setFileLinkId(linkInfo == null ? null : linkInfo.getId());
        return token;
    }

    /**
     * Picks an entry from the discovery map, keyed by extension and then by action name; the
     * extension is matched case-sensitively as given. Edit entries are chosen only when the
     * account may read and write and a non-null "edit" entry exists; mobile browsers get the
     * mobile variants.
     */
    private DiscoveryItem findDiscoveryItem(HttpServletRequest request, Folder folder, String fileName, Account account) {
        Map<String, Map<String, DiscoveryItem>> mapExtensions =
                ServerPlugin.findInstance(getController()).getDiscoveryInfo().getFilesActionsMap();
        String fileExt = getFileExtension(fileName);
        if (!mapExtensions.containsKey(fileExt)) return null;

        Map<String, DiscoveryItem> extensionMap = mapExtensions.get(fileExt);
        DiscoveryItem actionUrl;
        boolean hasEditPermission = extensionMap.containsKey("edit") && extensionMap.get("edit") != null;
        boolean isMobile = RequestUtils.isMobileBrowser(request);
        boolean canEdit = account.hasPermission(FolderPermission.readWrite(folder.getInfo()));
        if (isMobile) {
            actionUrl = canEdit && hasEditPermission ? extensionMap.get("mobileEdit") : extensionMap.get("mobileView");
        } else {
            actionUrl = canEdit && hasEditPermission ? extensionMap.get("edit") : extensionMap.get("view");
        }
        return actionUrl;
    }

    private void putAccessToken(WOPIToken token) {
        // Stores the encoded token and its expiry as epoch milliseconds.
        getContext().put("access_token", token.encode());
        long accessTokenTtl = System.currentTimeMillis() + TOKEN_TTL_MILLIS;
        getContext().put("access_token_ttl", accessTokenTtl);
    }

    private void putActionUrl(final DiscoveryItem actionUrl, final WOPIToken token) {
        getContext().put("actionUrl", buildActionUrl(actionUrl, token));
    }

    /**
     * Builds the url to view or edit a document: the action url of the
     * discovery item up to its query string, followed by the non-empty
     * key value pairs of the WOPI parameters.
     */
    public String buildActionUrl(final DiscoveryItem actionUrl, final WOPIToken token) {
        if (actionUrl != null) {
            String urlStr = actionUrl.getActionUrlSrc();
            // Keeps the action URL up to and including its '?', dropping its own query; without a
            // '?', indexOf gives -1 and the prefix is empty.
            String modifiedUrl = urlStr.substring(0, urlStr.indexOf('?') + 1);
            Map<String, String> wopiParams = buildWopiParams(token);
            // The mobile flag of the discovery URL is carried over as mobile=1.
            if (urlStr.contains("mobile=1")) {
                wopiParams.put("mobile", "1");
            }
            // Every placeholder parameter is null, so only WOPISrc, ui and possibly mobile remain;
            // their order follows the HashMap.
            wopiParams.entrySet().removeIf(e -> e.getValue() == null || e.getValue().isEmpty());
            StringBuilder newUrl = new StringBuilder(modifiedUrl);
            for (Map.Entry<String, String> e : wopiParams.entrySet()) {
                newUrl.append(e.getKey()).append("=").append(e.getValue()).append("&");
            }
            // Removes the trailing '&', e.g. "…?" plus "ui=en&WOPISrc=…&" ends as
            // "…?ui=en&WOPISrc=…".
            int urlLastCharIndex = newUrl.length();

            if (urlLastCharIndex >= 1 && newUrl.substring(urlLastCharIndex - 1).equals("&")){
                newUrl.delete(urlLastCharIndex - 1, urlLastCharIndex);
            }
            return newUrl.toString();
        }
        return null;
    }

    /**
     * Default pairs for actionUrl
     */
    private Map<String, String> buildWopiParams(final WOPIToken token) {
        Map<String, String> params = new HashMap<>();
        // Optional parameters left null here are dropped by buildActionUrl.
        String rs = null;
        String dchat = null;
        String embed = null;
        String fs = null;
        String hid = null;
        String rec = null;
        String sc = null;
        String thm = null;
        // WOPISrc is the configured web base URL plus /wopi/files/ and the token id, the file
        // endpoint the WOPI client calls back.
        String wopiSRC = getWopiBaseUrl() + "/wopi/files/" + token.getId();
        String ui = "en";
        params.put("rs", rs);
        params.put("dchat", dchat);
        params.put("embed", embed);
        params.put("fs", fs);
        params.put("hid", hid);
        params.put("rec", rec);
        params.put("sc", sc);
        params.put("thm", thm);
        params.put("WOPISrc", wopiSRC);
        params.put("ui", ui);
        return params;
    }

    private String getWopiBaseUrl() {
        return ConfigurationServerEntry.WEB_BASE_URL.getValue(getController());
    }

    /**
     * Chooses by file extension between OnlyOffice editing, an embedded MS Office or Google Docs
     * viewer, and a redirect to a download.
     */
    private void handleOnlyOffice(final HttpServletRequest request,
        final HttpServletResponse response)
        throws IOException
    {
        response.setContentType("text/html");

        final Account account = currentAccount();
        String fileName = URLDecoder.decode(
            Paths.get(request.getRequestURI()).getFileName().toString().trim(),
            StandardCharsets.UTF_8);

        // Splits at the last dot, e.g. "Report.final.xlsx" gives fileExt "xlsx" and fileName
        // "Report.final"; the extension is added back later in its native form.
        String fileExt = "";
        int dotIndex = fileName.lastIndexOf(".");
        if (-1 != dotIndex) {
            fileExt = fileName.substring(dotIndex + 1);
            fileName = fileName.substring(0, dotIndex);
        }
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        fileName = fileName.replaceAll("[\";]", "");

        // OnlyOffice also needs the integration enabled; the branches below are tried in the order
        // OnlyOffice, MS Office, Google Docs, download.
        boolean onlyOffice      = OnlyOfficeUtils.isEnabled(getController())
                                  && InlineViewProvider.ONLYOFFICE.handlesExtension(fileExt, getController());
        boolean officeOnline    = InlineViewProvider.MS_OFFICE.handlesExtension(fileExt, getController());
        boolean googleDocs      = InlineViewProvider.GOOGLE_DOCS.handlesExtension(fileExt, getController());

        if (onlyOffice) {
            // The editor works on the native extension, so the document opened or created is
            // fileName plus that extension.
            String nativeExt = OnlyOfficeUtils.getNativeExtension(fileExt);
            handleOnlyOfficeEdit(request, response, account, fileName, nativeExt);
        } else if (officeOnline) {
            // Only the non-OnlyOffice branches demand a login; the OnlyOffice branch lets
            // anonymous visitors in through a file link.
            requiresLogin();
            handleMsOffice(request);
        } else if (googleDocs) {
            requiresLogin();
            handleGoogleDocs(request);
        } else {
            requiresLogin();
            String url;
            // Federated accounts are sent to their own server's web URL, with the first path
            // segment replaced by download.
            if (account.isFederatedAccount()) {
                url = account.getServer().getWebUrl() +
                        RequestUtils.replaceFirstPathSegment(request, "download");
            } else {
                url = getURL(RequestUtils.replaceFirstPathSegment(request, "download"));
            }
            // ?inline is appended for types the browser can display itself.
            if (InlineViewProvider.BROWSER.handlesExtension(fileExt, getController())) {
                url += "?inline";
            }
            response.sendRedirect(url);
        }
        response.addHeader("Access-Control-Allow-Headers", "*");
    }

    /*-- Helper --------------------------------------------------------------*/

    private FileInfo resolveOnlyOfficeFile(Folder folder, FileInfo file, String fileName,
                                           String navitveExt, Account account)
    {
        // Returns the file at <dir>/<fileName>.<nativeExt> if it exists on disk, otherwise creates
        // it; null means creating it failed, and the caller answers 404.
        FileInfo fileInfo;
        Reject.ifNull(folder, "Folder");
        FileInfo dir = null != file ? file.getDirectory() : folder.getBaseDirectoryInfo();
        String dirName = Util.removeLastSlashFromURI(dir.getRelativeName());
        if (StringUtils.isNotBlank(dirName)) {
            dirName += "/";
        }
        FileInfo tempInfo = FileInfoFactory.lookupInstance(folder.getInfo(), dirName + fileName + "." + navitveExt);
        Path diskLocation = tempInfo.getDiskFile(getController().getFolderRepository());
        if (exists(diskLocation)) {
            fileInfo = tempInfo;
        } else { // It's a new document
            // Only a new document needs read-write permission.
            requiresPermission(FolderPermission.readWrite(folder.getInfo()));
            fileInfo = FileInfoFactory.newFile(
                    folder,
                    diskLocation,
                    tempInfo.getOID(),
                    getController().getMySelf().getInfo(),
                    account.createInfo(),
                    tempInfo.getHashes(),
                    false,
                    tempInfo.getTags()
            );
            // Fills the new file from the bundled blank document for the native extension; if none
            // was copied, an empty file is created below.
            Util.copyResourceTo(
                    "documents/new." + navitveExt.toLowerCase(), null,
                    diskLocation, false, false
            );
            try {
                if (!exists(diskLocation)) {
                    createFile(diskLocation);
                }
                setLastModifiedTime(diskLocation, FileTime.fromMillis(System.currentTimeMillis())); // Mark as changed
            } catch (IOException e) {
                logWarning(folder + ": Unable to create new file " + tempInfo + ". " + e);
                return null;
            }
            // Registers the new file with the folder.
            folder.scanChangedFile(fileInfo);
        }
        return fileInfo;
    }

    /**
     * Order: start a licence refresh, resolve folder and file, find a non-expired link, reject
     * anonymous visitors without one, grant link permissions, check read access, resolve or create
     * the document, open a session and fill the context.
     */
    private void handleOnlyOfficeEdit(
            final HttpServletRequest request,
            final HttpServletResponse response,
            Account account,
            String fileName,
            String navitveExt)
            throws IOException {
        // Runs on the IO provider so the page does not wait for the licence update; only valid
        // accounts trigger it.
        if (account.isValid()) {
            // Hot OOO license update
            getController().getIOProvider().startIO(() ->
                    new OnlyOfficeLicenser(getController()).updateOnlyOfficeLicenseFile(account));
        }
        Folder folder = RequestContext.fromRequest(request).getFolder2();
        FileInfo file = RequestContext.fromRequest(request).resolveFileInfo();
        if (folder == null) {
            response.sendError(404);
            return;
        }
        FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();
        // Unlike the WOPI path, the link stored for the file is looked up on every request, with
        // the filelink_id parameter as fallback.
        FileLink linkInfo = fileLinkDAO.findByFileInfo(file);
        if (Objects.isNull(linkInfo)
                && Objects.nonNull(request.getParameter("filelink_id"))) {
            linkInfo = fileLinkDAO.findById(request.getParameter("filelink_id"));
        }
        if (linkInfo != null && isExpired(linkInfo)) {
            linkInfo = null;
        }
        // Anonymous access needs a link.
        if (!account.isValid() && Objects.isNull(linkInfo)) {
            response.sendError(403);
            return;
        }
        if (linkInfo != null) {
            // Downloads are offered unless the link's download limit is zero; without a link they
            // are always offered.
            getContext().put("fileDownload", linkInfo.getMaxDownloads() != 0);
            FileInfo linkFile = linkInfo.getFileInfo(getController());
            boolean isFile = file.equals(linkFile);
            if (!isFile && linkFile.isDiretory()
                    && linkFile.getFolderInfo().equals(file.getFolderInfo())) {
                isFile = file.getRelativeName().startsWith(linkInfo.getRelativeName());
            }
            // Unlike grantLinkAccess, this ignores the download limit; a file outside the link
            // only gets a warning logged, and the read check below decides.
            if (isFile) {
                if (linkInfo.getPublicPermission() == null) {
                    logInfo(account + ": Accessed file through " + linkInfo);
                    account.grant(FolderPermission.read(linkInfo.getFolderInfo()));
                } else {
                    account.grant(linkInfo.getPublicPermission());
                }
            } else {
                logWarning(file + ": Access denied through " + linkInfo);
            }
        } else {
            getContext().put("fileDownload", true);
        }
        if (!account.hasPermission(FolderPermission.read(folder.getInfo()))) {
            response.sendError(403);
            return;
        }
        FileInfo actualFile = resolveOnlyOfficeFile(folder, file, fileName, navitveExt, account);
        if (null == actualFile) {
            response.sendError(404);
            return;
        }

        OnlyOfficeSession.Type type = OnlyOfficeSession.Type.COLLABORATIVE_EDIT;
        // A new COLLABORATIVE_EDIT session is created on each request for this account and file.
        OnlyOfficeSession oooSession = getDAOProvider().getOnlyOfficeSessionDAO().createSession(type, account, actualFile);

        // For federated accounts, baseURL points at their server, and CSRFToken and the Token
        // header are passed through to the page.
        if (account.isFederatedAccount()) {
            String baseURL = account.getServer().getWebUrl();
            getContext().put("baseURL", baseURL);
            String csrfToken = request.getParameter("CSRFToken");
            getContext().put("CSRFToken", csrfToken);
            String token = request.getHeader("Token");
            getContext().put("federatedToken", token);
        }
        String token = request.getParameter("Token");
        getContext().put("token", token);
        getContext().put("provider", "OnlyOffice");

        getContext().put("ooSessionId", oooSession.getId());
        getContext().put("ooSessionTimeout", OnlyOfficeUtils.getSessionTimeout(getController()));
        getContext().put("ooUrl", OnlyOfficeUtils.getURL(getController(), account));
        // Reads baseURL back from the context, which this method sets only for federated accounts;
        // the folder id is Base64-encoded in the path.
        String backendUrl = String.format("%s/onlyoffice/%s/%s", getContext().get("baseURL"),
                VelocityTools.base64Encode(folder.getId()), oooSession.getId());
        getContext().put("ooBackendUrl", backendUrl);
        getContext().put("ooEditorMode", oooSession.getType().toString());
        // fileEdit tells the page whether the account may write to the folder.
        getContext().put("fileEdit", account.hasPermission(FolderPermission.readWrite(folder.getInfo())));
        getContext().put("account", account);
        getContext().put("fileName", actualFile.getFilenameOnly());
        getContext().put("fileExt", navitveExt);
    }

    /*-- ms office -----------------------------------------------------------*/

    private static final String IFRAME_TEMPLATE =
        "<iframe id='view' src='%SRC%' width='100%' style='border: none;'></iframe>";

    /**
     * Fills %URL% in the provider's URL template with the file's download link, then puts that URL
     * as the iframe src under the content key; with no file, the folder's base directory is used.
     */
    private void putEmbeddedViewer(final HttpServletRequest request, final String srcTemplate) {
        Folder folder = RequestContext.fromRequest(request).getFolder2();
        FileInfo file = RequestContext.fromRequest(request).getFile2();
        if (file == null) {
            file = folder.getBaseDirectoryInfo();
        }
        FolderService service = getService(FolderService.class);
        String downloadLink = service.getDownloadLink(file);

        getContext().put("content", IFRAME_TEMPLATE
            .replace("%SRC%", srcTemplate.replace("%URL%", downloadLink)));
    }

    private void handleMsOffice(final HttpServletRequest request)
    {
        // The viewer URL template comes from the MS Office provider configuration.
        String url = InlineViewProvider.MS_OFFICE.getConfigValue(
                getController(),
                InlineViewProvider.ConfigEntryType.URL
        );
        putEmbeddedViewer(request, url);
    }

    /*-- google docs ---------------------------------------------------------*/

    private void handleGoogleDocs(final HttpServletRequest request)
    {
        // Same as MS Office, but with the Google Docs provider's URL template.
        String url = InlineViewProvider.GOOGLE_DOCS.getConfigValue(
                getController(),
                InlineViewProvider.ConfigEntryType.URL
        );
        putEmbeddedViewer(request, url);
    }
}
