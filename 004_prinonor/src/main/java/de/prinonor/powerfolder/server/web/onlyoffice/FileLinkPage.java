/*
 * Fills the Velocity context for the public shared-link page whose template getTemplateFilename
 * names. doRequest takes the file from the request context and, when the context holds no link,
 * looks the link up by that file. For JSON requests it first tries redirectToFileLink and stops if
 * that committed the response. It then adds the upload form fields and the file facts and URLs;
 * when a link exists it adds link, password, inline-view and access data, and last of all the
 * server configuration flags. putInlineUrls runs after putFileInfo and overwrites its download URL
 * with the link URL, so the order of these calls matters.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.FileLinkPasswordPolicy;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Renders the HTML page for a public FileLink access.
 * 
 */
public class FileLinkPage extends BaseWebHandler {
    // UI keys
    private static final String FOLDER_URL_KEY = "folderURL";

    private static final String SHOW_CONTEXT_MENU_KEY = "showContextMenu";

    private static final String SERVER_ALLOWS_FILE_LINK_UPLOADS_KEY = "serverAllowsFileLinkUploads";

    private static final String FILENAME_KEY = "filename";

    private static final String IS_DIRECTORY_KEY = "isDirectory";

    private static final String IS_PASSWORD_REQUIRED_KEY = "isPasswordRequired";

    private static final String EXPIRATION_DATE_KEY = "expiration_date";

    private static final String IS_EXPIRED_KEY = "isExpired";

    private static final String ID_KEY = "ID";

    private static final String NAME_KEY = "name";

    private static final String IS_DOWNLOAD_LIMIT_HIT_KEY = "isDownloadLimitHit";

    private static final String PUBLIC_ACCESS_KEY = "publicAccess";

    private static final String IS_PASSWORD_CORRECT_KEY = "isPasswordCorrect";

    private static final String TOKEN_KEY = "token";

    private static final String IS_PASSWORD_PROTECTED_KEY = "isPasswordProtected";

    private static final String DOWNLOAD_URL_KEY = "downloadURL";

    private static final String IS_VIDEO_KEY = "isVideo";

    private static final String IS_MEDIA_KEY = "isMedia";

    private static final String IS_IMAGE_KEY = "isImage";

    private static final String INLINE_URL_KEY = "inlineUrl";

    private static final String IS_TEXT_FILE_KEY = "isTextFile";

    /**
     * Set only when a user is logged in: true when that user's name matches the link's account
     * name, ignoring case.
     */
    private static final String CREATOR_KEY = "pCreator";
    private static final String WRITE_PERMISSION_KEY = "writePermission";
    private static final String READ_PERMISSION_KEY = "readPermission";

    /**
     * Put, together with the write permission key, only for a directory link whose public
     * permission is a FolderReadWritePermission.
     */
    private static final String IS_UPLOAD_ALLOWED_KEY = "isUploadAllowed";
    private static final String PUBLIC_ACCESS_CHANGABLE_KEY = "publicAccessChangable";
    private static final String UPLOAD_PASSWORD_KEY = "uploadPassword";
    private static final String UPLOAD_MAIL_KEY = "uploadMail";
    private static final String UPLOAD_NAME_KEY = "uploadName";
    private static final String DIRECTORY_KEY = "directory";
    private static final String OPEN_URL_KEY = "openURL";

    public FileLinkPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/getlink.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException {
        // With no file in the request context the request ends with a 404 before any context key
        // is set.
        FileInfo fileInfo = RequestContext.fromRequest(request).getFile2();
        if (fileInfo == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The link may still be null after the DAO lookup; in that case the link and access
        // sections are skipped further down.
        FileLink fileLink = RequestContext.fromRequest(request).getFileLink();
        if (fileLink == null) {
            fileLink = getDAOProvider().getFileLinkDAO().findByFileInfo(
                fileInfo);
        }

        // for JSON requests:
        // 1. redirect to FileLink page
        // 2. release context
        // 3. return if the response is committed
        if (RequestUtils.isJsonRequest(request)) {
            // redirectToFileLink either writes a JSON body holding the link URL, sends a 404, or
            // writes nothing when the link URL already ends with this request's URI; only in that
            // last case does the page go on to render.
            RequestUtils.setJsonResponseHeaders(response);
            redirectToFileLink(request, response);
            RequestContext.fromRequest(request).clear();
            if (response.isCommitted()) {
                return;
            }
        }

        putUploadFields(request);
        putFileInfo(fileInfo);

        if (fileLink != null) {
            putLinkInfo(request, fileLink);
            putAccessInfo(fileInfo, fileLink);
        }
        putConfigFlags();
    }

    private void putConfigFlags() {
        getContext().put(
            SHOW_CONTEXT_MENU_KEY,
            ConfigurationServerEntry.FILE_LINK_DISPLAY_CONTEXT_MENU
                .getValueBoolean(getController()));
        getContext().put(
            SERVER_ALLOWS_FILE_LINK_UPLOADS_KEY,
                ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.getValueBoolean(getController()));
        // Enum.valueOf throws IllegalArgumentException when the configured value is not a constant
        // name of FileLinkPasswordPolicy.
        getContext().put(IS_PASSWORD_REQUIRED_KEY,
            FileLinkPasswordPolicy.valueOf(ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getValue(getController())) 
                    == FileLinkPasswordPolicy.REQUIRED);
    }

    /**
     * Values from the request are echoed back so the upload form keeps them; blank values are not
     * stored, and mail and name are stored only as a pair, so supplying one without the other
     * stores neither.
     */
    private void putUploadFields(HttpServletRequest request) {
        String uploadPassword = request.getParameter("uploadPassword");
        if (StringUtils.isNotBlank(uploadPassword)) {
            getContext().put(UPLOAD_PASSWORD_KEY, uploadPassword);
        }
        String uploadMail = request.getParameter("uploadMail");
        String uploadTitle = request.getParameter("uploadName");
        if (StringUtils.isNotBlank(uploadMail)
            && StringUtils.isNotBlank(uploadTitle)) {
            getContext().put(UPLOAD_MAIL_KEY, uploadMail);
            getContext().put(UPLOAD_NAME_KEY, uploadTitle);
        }
    }

    private void putFileInfo(FileInfo fInfo) {
        // The same directory flag is stored under two keys, DIRECTORY_KEY and IS_DIRECTORY_KEY.
        getContext().put(DIRECTORY_KEY, fInfo.isDiretory());

        String displayFilename = getDisplayFilename(fInfo);
        // The base directory shows the folder's localized name instead of a file name, and the
        // name is escaped with escapeXSite before the template gets it.
        getContext().put(FILENAME_KEY, VelocityTools.escapeXSite(displayFilename));
        getContext().put(DOWNLOAD_URL_KEY, getDownloadUrl(fInfo));
        getContext().put(IS_DIRECTORY_KEY, fInfo.isDiretory());
        getContext().put(FOLDER_URL_KEY, getFolderTableUrl());

        getContext().put(IS_MEDIA_KEY, InlineViewProvider.PLAYER.handlesExtension(fInfo.getExtension(), getController()));
        getContext().put(IS_IMAGE_KEY, InlineViewProvider.GALLERY.handlesExtension(fInfo.getExtension(), getController()));

        // The flag is true only when the security service returns no web permission for the file's
        // folder.
        FolderPermission currentPublicPermission = getService(
                SecurityService.class).getWebPermission(fInfo.getFolderInfo());
        getContext().put(PUBLIC_ACCESS_CHANGABLE_KEY,
                currentPublicPermission == null);
    }

    private String getFolderTableUrl() {
        return getURL("folderstable");
    }

    private void putLinkInfo(HttpServletRequest request, FileLink fl) {
        getContext().put(ID_KEY, fl.getId());
        getContext().put(NAME_KEY, fl.getDisplayName());
        getContext().put(IS_DOWNLOAD_LIMIT_HIT_KEY, fl.isDownloadLimitHit());

        boolean isVideo = isVideoLink(fl);
        getContext().put(IS_VIDEO_KEY, isVideo);
        // Expiration keys are left out entirely when the link has no expiration date.
        if (null != fl.getExpirationDate()) {
            putExpirationInfo(fl);
        }
        String password = request.getParameter("password");

        // An open URL is built only for extensions that at least one of the four office viewers
        // handles.
        String fileExtension = fl.getFileInfo(getController()).getExtension();
        if (isOfficeDocument(getController(), fileExtension)) {
            String openUrl = getOpenUrl(fl, password);
            getContext().put(OPEN_URL_KEY, openUrl);
        }
        getContext().put(PUBLIC_ACCESS_KEY,
            fl.getPublicPermission() != null);
        putPasswordInfo(request, fl, password);
        putInlineUrls(request, fl, password);
        populateFileTypeExtensionsFromConfig();
    }

    private boolean isOfficeDocument(Controller controller,
        String fileExtension) {
        // The non-short-circuit | asks all four providers; the result is true if any one of them
        // handles the extension.
        return InlineViewProvider.ONLYOFFICE.handlesExtension(fileExtension, controller) |
               InlineViewProvider.WOPI.handlesExtension(fileExtension, controller) |
               InlineViewProvider.MS_OFFICE.handlesExtension(fileExtension, controller) |
               InlineViewProvider.GOOGLE_DOCS.handlesExtension(fileExtension, controller);
    }

    private boolean isVideoLink(FileLink fl) {
        return isVideoExtension(fl.getExtension());
    }

    /**
     * A blank extension counts as not video without asking the player provider.
     */
    private boolean isVideoExtension(String extension) {
        if (StringUtils.isBlank(extension)) {
            return false;
        }
        return InlineViewProvider.PLAYER.handlesExtension(extension, getController());
    }

    private void putInlineUrls(HttpServletRequest request, FileLink fl,
        String password) {
        // Example: if the link URL is ".../abc" with no query and the link is password protected,
        // a browser-viewable file gets
        // ".../abc?fileLinkToken=<token>&skipCounter=true&inline=true". Each parameter is added
        // with "?" or "&" depending on whether the URL already has a query.
        String downloadUrl = WebUrls.fileLinkUrl(getController(), fl);
        FileInfo fi = RequestContext.fromRequest(request).getFile2();

        if (InlineViewProvider.BROWSER.handlesExtension(fi.getExtension(), getController())) {
            if (fl.isPasswordProtected()) {
                downloadUrl += (downloadUrl.contains("?") ? "&" : "?") + "fileLinkToken=";
                downloadUrl += fl.getToken(password);
            }
            downloadUrl += (downloadUrl.contains("?") ? "&" : "?") + "skipCounter=true&inline=true";
            getContext().put(INLINE_URL_KEY, downloadUrl);

            // The text-file flag is set only for files the browser viewer handles; it is true just
            // for the "txt" extension, ignoring case.
            getContext().put(IS_TEXT_FILE_KEY, "txt".equalsIgnoreCase(fi.getExtension()));
        }
        // Stored in both branches, replacing the folder download URL that putFileInfo set earlier.
        getContext().put(DOWNLOAD_URL_KEY, downloadUrl);
    }

    private void putPasswordInfo(HttpServletRequest request,
        FileLink fileLink, String password) {
        // For links without a password only the protected flag (false) is stored.
        if (fileLink.isPasswordProtected()) {
            getContext().put(IS_PASSWORD_CORRECT_KEY,
                fileLink.isCorrectPassword(password));
            // The token is derived from whatever password the request sent, whether or not it is
            // correct.
            getContext().put(TOKEN_KEY, fileLink.getToken(password));

            if (!fileLink.isCorrectPassword(password)) {
                logInfo("Authentication failed from "
                    + request.getRemoteAddr() + " for " + fileLink);

                // Slow down the password brute-force
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
        getContext().put(IS_PASSWORD_PROTECTED_KEY,
            fileLink.isPasswordProtected());
    }

    private void putExpirationInfo(FileLink fileLink) {
        // The link counts as expired once the current time is strictly after its expiration date.
        Date today = new Date(System.currentTimeMillis());
        getContext().put(EXPIRATION_DATE_KEY,
            Format.formatDateCanonical(fileLink.getExpirationDate()));
        getContext().put(IS_EXPIRED_KEY,
            today.after(fileLink.getExpirationDate()));
        getContext().put(IS_EXPIRED_KEY,
            today.after(fileLink.getExpirationDate()));
    }

    private void putAccessInfo(FileInfo fInfo, FileLink fileLink) {
        // The read-access check runs before any permission flag is put into the context.
        requireReadAccess(fInfo, fileLink);
        putFolderPermissions(fInfo);
        if (getAccount() != null) {
            getContext().put(CREATOR_KEY, getAccount().getUsername().equalsIgnoreCase(
                fileLink.getAccountUsername()));
        }
        // Example: a plain file gets read permission; a directory whose public permission is a
        // FolderReadWritePermission gets write permission and upload allowed; a directory with any
        // other or no public permission gets read permission.
        if (!fInfo.isDiretory()
                || !(fileLink.getPublicPermission() instanceof FolderReadWritePermission)) {
            getContext().put(READ_PERMISSION_KEY, true);
        } else {
            // Hook to allow uploads on file link
            getContext().put(WRITE_PERMISSION_KEY, true);
            getContext().put(IS_UPLOAD_ALLOWED_KEY, true);
        }
    }

    private void putFolderPermissions(FileInfo fileInfo) {
        if (getAccount() != null) {
            putPermissions(fileInfo.getFolderInfo());
        }
    }

    /**
     * Folder read permission is demanded when the server disallows public web access, and again
     * when the link has no public permission, so both checks may run for the same request.
     */
    private void requireReadAccess(FileInfo fInfo, FileLink fileLink) {
        if (!ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
            .getValueBoolean(getController()))
        {
            requiresPermission(FolderPermission.read(fInfo.getFolderInfo()));
        }
        if (fileLink == null || fileLink.getPublicPermission() == null) {
            requiresPermission(FolderPermission.read(fInfo.getFolderInfo()));
        }
    }


    private String getDownloadUrl(FileInfo fInfo) {
        return buildFileUrl(fInfo, "/download/");
    }

    /**
     * Produces "/open/<base64 folder id>/<URL-encoded relative name>?fileLinkId=<id>". The token
     * is appended only when isCorrectPassword accepts the request's password.
     */
    private String getOpenUrl(FileLink fileLink, String password) {
        FileInfo fileInfo = fileLink.getFileInfo(getController());
        String fileLinkId = fileLink.getId();
        String openUrl = buildFileUrl(fileInfo, "/open/")
                + "?fileLinkId=" + fileLinkId;
        if (fileLink.isCorrectPassword(password)) {
            openUrl += "&fileLinkToken=";
            openUrl += fileLink.getToken(password);
        }
        return openUrl;
    }

    /**
     * The folder id is Base64-encoded and the relative path URL-encoded, then both are joined
     * under the context prefix and passed to getURL.
     */
    private String buildFileUrl(FileInfo fInfo, String context) {
        String encFolderId = VelocityTools.base64Encode(fInfo.getFolderInfo().id);
        String encFilename = VelocityTools.URLEncode(fInfo.getRelativeName());
        return getURL(context + encFolderId + "/" + encFilename);
    }

    private String getDisplayFilename(FileInfo fInfo) {
        if (fInfo.isBaseDirectory()) {
            return fInfo.getFolderInfo().getLocalizedName();
        }
        return fInfo.getFilenameOnly();
    }

    /**
     * Sends a 404 when the request context has no folder or the folder service yields no link URL.
     * When no file resolves, the folder's base directory is used instead.
     */
    private void redirectToFileLink(HttpServletRequest request,
        HttpServletResponse response) throws IOException {
        Folder folder = RequestContext.fromRequest(request).getFolder2();
        if (folder == null) {
            notFound(request, response, "FileLink");
            return;
        }

        FolderService svc = getService(FolderService.class);
        FileInfo fileInfo = RequestContext.fromRequest(request).resolveFileInfo();
        if (fileInfo == null) {
            fileInfo = folder.getBaseDirectoryInfo();
        }
        String url = svc.getFileLink(fileInfo);
        if (url == null) {
            notFound(request, response, "FileLink");
            return;
        }
        if (!url.endsWith(request.getRequestURI())) {
            if (RequestUtils.isJsonRequest(request)) {
                RequestUtils.setJsonResponseHeaders(response);
                try {
                    JSONWriter writer = new JSONWriter(response.getWriter());
                    writer.object();
                    writer.key("url");
                    writer.value(url);
                    writer.endObject();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            } else {
                response.sendRedirect(url);
            }
            // Closing the writer and flushing the buffer commits the response, which is what makes
            // doRequest's isCommitted check stop further processing.
            response.getWriter().close();
            response.flushBuffer();
        }
    }
}
