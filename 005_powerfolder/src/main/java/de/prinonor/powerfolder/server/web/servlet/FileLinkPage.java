/*
 * Renders the external page for a shared file or folder link, and for JSON requests first tries to
 * answer with the link URL instead. doRequest takes the FileInfo and FileLink from the per-request
 * RequestContext, falling back to a DAO lookup for the link. A chain of put* helpers then fills
 * one HashMap with template values, and copyToContext moves that map into the Velocity context at
 * the end. Later helpers can overwrite earlier keys: putDownloadUrls replaces the downloadURL set
 * by putFileInfo. Link-specific values and the permission checks run only when a FileLink was
 * found.
 */
package de.prinonor.powerfolder.server.web.servlet;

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
import de.prinonor.powerfolder.server.folderstats.FileLinkDAO;
import de.prinonor.powerfolder.server.http.JsonRequests;
import de.prinonor.powerfolder.server.web.core.FileLinkUrls;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.setup.TemplatePage;
import de.prinonor.powerfolder.util.Base58;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Shows a file link page
 */
public class FileLinkPage extends TemplatePage {

    /**
     * These are the keys under which values reach the getlink.vm template; uploadName, uploadMail
     * and uploadPassword also name the request parameters that putUploadParams copies through.
     */
    private static final String uploadNameKey = "uploadName";
    private static final String uploadMailKey = "uploadMail";
    private static final String uploadPasswordKey = "uploadPassword";
    private static final String directoryKey = "directory";
    private static final String filenameKey = "filename";
    private static final String downloadUrlKey = "downloadURL";
    private static final String isDirectoryKey = "isDirectory";
    private static final String folderUrlKey = "folderURL";
    private static final String idKey = "ID";
    private static final String isDownloadLimitHitKey = "isDownloadLimitHit";
    private static final String isVideoKey = "isVideo";
    private static final String openUrlKey = "openURL";
    private static final String isMediaKey = "isMedia";
    private static final String isImageKey = "isImage";
    private static final String publicAccessChangableKey = "publicAccessChangable";
    private static final String showContextMenuKey = "showContextMenu";
    private static final String serverAllowsFileLinkUploadsKey = "serverAllowsFileLinkUploads";
    private static final String isPasswordRequiredKey = "isPasswordRequired";
    private static final String expirationDateKey = "expiration_date";
    private static final String isExpiredKey = "isExpired";
    private static final String publicAccessKey = "publicAccess";
    private static final String isPasswordCorrectKey = "isPasswordCorrect";
    private static final String tokenKey = "token";
    private static final String isPasswordProtectedKey = "isPasswordProtected";
    private static final String inlineUrlKey = "inlineUrl";
    private static final String pCreatorKey = "pCreator";
    private static final String writePermissionKey = "writePermission";
    private static final String isUploadAllowedKey = "isUploadAllowed";
    private static final String readPermissionKey = "readPermission";
    private static final String nameKey = "name";

    public FileLinkPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/getlink.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException,
            IOException {
        // Without a resolved file there is nothing to show, so the request ends with 404 before
        // any context is built.
        FileInfo fileInfo = RequestContext.forRequest(request).getFileInfo();
        if (fileInfo == null) {
            response.sendError(404);
            return;
        }

        // The link may already be attached to the request context; otherwise it is looked up by
        // file. It can still be null here, and then all link-specific values and permission checks
        // below are skipped.
        FileLink fileLink = RequestContext.forRequest(request).getFileLink();
        if (fileLink == null) {
            FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();
            fileLink = fileLinkDAO.getFileLink(fileInfo);
        }

        // For JSON requests sendFileLink may write the URL and commit the response, and only then
        // does this method stop. If sendFileLink returned without writing, the response stays
        // uncommitted and the HTML template is still populated.
        if (JsonRequests.isJsonRequest((ServletRequest) request)) {
            JsonRequests.prepareJsonResponse(response);
            sendFileLink(request, response);
            RequestContext.forRequest(request).finish();
            if (response.isCommitted()) {
                return;
            }
        }


        // Values are collected in a plain map first so the helpers can overwrite each other in
        // call order before anything reaches the Velocity context.
        Map<String, Object> context = new HashMap<>();
        putUploadParams(context, request);
        putFileInfo(context, fileInfo);

        if (fileLink != null) {
            putFileLinkInfo(context, request, fileLink);
            putLinkPermissions(context, fileInfo, fileLink);
        }
        putServerSettings(context);

        copyToContext(context);
    }

    private void copyToContext(Map<String, Object> context) {
        VelocityContext vContext = getContext();
        for (Map.Entry<String, Object> entry : context.entrySet()) {
            vContext.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The password policy is stored as text and converted with Enum.valueOf, so it must match a
     * FileLinkPasswordPolicy constant name exactly; only REQUIRED makes isPasswordRequired true.
     */
    private void putServerSettings(Map<String, Object> context) {
        context.put(showContextMenuKey,
                ConfigurationServerEntry.FILE_LINK_DISPLAY_CONTEXT_MENU.getValueBoolean(getController()));
        context.put(serverAllowsFileLinkUploadsKey,
                ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.getValueBoolean(getController()));
        context.put(isPasswordRequiredKey, FileLinkPasswordPolicy
                .valueOf(ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getValue(getController()))
                == FileLinkPasswordPolicy.REQUIRED);
    }

    /**
     * The upload password is copied on its own whenever it is non-blank, but mail and name only as
     * a pair: if either is blank, neither is put.
     */
    private void putUploadParams(Map<String, Object> context,
                                 HttpServletRequest request) {

        String uploadPassword = request.getParameter(uploadPasswordKey);
        if (StringUtils.isNotBlank(uploadPassword)) {
            context.put(uploadPasswordKey, uploadPassword);
        }

        String uploadEmail = request.getParameter(uploadMailKey);
        String uploadName = request.getParameter(uploadNameKey);
        if (StringUtils.isNotBlank(uploadEmail) &&
                StringUtils.isNotBlank(uploadName))
        {
            context.put(uploadMailKey, uploadEmail);
            context.put(uploadNameKey, uploadName);
        }
    }

    /**
     * directory and isDirectory carry the same value under two keys. publicAccessChangable is true
     * only when the SecurityService reports no web permission for the file's folder.
     */
    private void putFileInfo(Map<String, Object> context, FileInfo fileInfo) {
        context.put(directoryKey, fileInfo.isDiretory());
        context.put(filenameKey,
                VelocityTools.escapeXSite(getFileDisplayName(fileInfo)));
        context.put(downloadUrlKey, getDownloadUrl(fileInfo));
        context.put(isDirectoryKey, fileInfo.isDiretory());
        context.put(folderUrlKey, getFoldersUrl());
        context.put(isMediaKey, InlineViewProvider.PLAYER
                .handlesExtension(fileInfo.getExtension(), getController()));
        context.put(isImageKey, InlineViewProvider.GALLERY
                .handlesExtension(fileInfo.getExtension(), getController()));
        context.put(publicAccessChangableKey,
                getService(SecurityService.class).getWebPermission(
                        fileInfo.getFolderInfo()) == null);
    }

    private String getFoldersUrl() {
        return getURL("folderstable");
    }

    private void putFileLinkInfo(Map<String, Object> context,
                                 HttpServletRequest request,
                                 FileLink fileLink) {
        context.put(idKey, fileLink.getId());
        context.put(nameKey, fileLink.getDisplayName());
        context.put(isDownloadLimitHitKey, fileLink.isDownloadLimitHit());
        context.put(isVideoKey, isPlayableLink(fileLink));

        if (null != fileLink.getExpirationDate()) {
            putExpirationInfo(context, fileLink);
        }
        // An open URL carrying the link id is added when any office-style viewer handles the file.
        // The extension comes from the FileInfo the link resolves to, not from the link's own
        // extension used for isVideo.
        if (isOfficeExtension(getController(), fileLink.getFileInfo(getController()).getExtension())) {
            context.put(openUrlKey, getOpenUrl(fileLink));
        }
        context.put(publicAccessKey, fileLink.getPublicPermission() != null);

        String passwordToken = request.getParameter("password");
        putPasswordInfo(request, context, fileLink, passwordToken);
        putDownloadUrls(context, request, fileLink, passwordToken);
    }

    /**
     * The non-short-circuit | evaluates every provider's handlesExtension even after one matches.
     * The result is true if any of ONLYOFFICE, WOPI, MS_OFFICE or GOOGLE_DOCS handles the
     * extension.
     */
    private boolean isOfficeExtension(Controller controller, String extension) {
        return InlineViewProvider.ONLYOFFICE.handlesExtension(extension, controller)
                | InlineViewProvider.WOPI.handlesExtension(extension, controller)
                | InlineViewProvider.MS_OFFICE.handlesExtension(extension, controller)
                | InlineViewProvider.GOOGLE_DOCS.handlesExtension(extension, controller);
    }

    private boolean isPlayableLink(FileLink fileLink) {
        String extension = fileLink.getExtension();
        return isPlayableExtension(extension);
    }

    /**
     * Blank or null extensions return false before the player provider is asked.
     */
    private boolean isPlayableExtension(String extension) {
        if (StringUtils.isBlank(extension)) {
            return false;
        }
        return InlineViewProvider.PLAYER.handlesExtension(
                extension, getController());
    }

    /**
     * Starts from the link URL. Only when the browser can display the file inline is the URL
     * extended and also published as inlineUrl. For a protected link the token is Base58 of the
     * bytes of the link id followed by the password; for example, id abc and password pw encode
     * the text abcpw. skipCounter=true is appended in the inline case, and downloadURL then holds
     * the same extended URL.
     */
    private void putDownloadUrls(Map<String, Object> context,
                                 HttpServletRequest request,
                                 FileLink fileLink,
                                 String passwordToken) {
        String downloadURL = FileLinkUrls.getFileLinkUrl(getController(), fileLink);
        FileInfo fileInfo = RequestContext.forRequest(request).getFileInfo();

        if (InlineViewProvider.BROWSER
                .handlesExtension(fileInfo.getExtension(), getController()))
        {
            if (fileLink.isPasswordProtected()) {
                downloadURL = downloadURL + "&token="
                        + Base58.encode((fileLink.getId() + passwordToken).getBytes());
            }
            downloadURL += "&skipCounter=true";
            context.put(inlineUrlKey, downloadURL);
        }
        context.put(downloadUrlKey, downloadURL);
    }

    /**
     * For a protected link, a wrong or missing password is logged with the client address, and the
     * thread sleeps one second before answering, which slows repeated guesses; an interrupt just
     * ends the wait early. The token is put whether or not the password matched, and
     * isPasswordProtected is put for every link.
     */
    private void putPasswordInfo(HttpServletRequest request,
                                 Map<String, Object> context,
                                 FileLink fileLink,
                                 String password) {
        if (fileLink.isPasswordProtected()) {
            if (!fileLink.isCorrectPassword(password)) {
                logInfo("Authentication failed from " + request.getRemoteAddr() + " for " + fileLink);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }

            context.put(isPasswordCorrectKey,
                    fileLink.isCorrectPassword(password));
            context.put(tokenKey,
                    Base58.encode((fileLink.getId() + password).getBytes()));

        }
        context.put(isPasswordProtectedKey, fileLink.isPasswordProtected());
    }

    /**
     * isExpired uses a strict after comparison with the current time, so a link still counts as
     * valid at exactly its expiration instant. This is only called when an expiration date exists.
     */
    private void putExpirationInfo(Map<String, Object> context,
                                   FileLink fileLink) {
        Date today = new Date(System.currentTimeMillis());
        context.put(expirationDateKey,
                Format.formatDateCanonical(fileLink.getExpirationDate()));
        context.put(isExpiredKey, today.after(fileLink.getExpirationDate()));
    }

    /**
     * Permission checks run before any permission values are put. pCreator compares usernames
     * ignoring case. Write and upload are granted only for a directory whose public permission is
     * a FolderReadWritePermission; every other case gets readPermission, and the keys not chosen
     * stay absent rather than false.
     */
    private void putLinkPermissions(Map<String, Object> context,
                                    FileInfo fileInfo,
                                    FileLink fileLink) {
        requireReadPermission(fileInfo, fileLink);
        putAccountPermissions(fileInfo);

        if (getAccount() != null) { // account permissions
            context.put(pCreatorKey, getAccount().getUsername().equalsIgnoreCase(
                            fileLink.getAccountUsername()));
        }

        if (fileInfo.isDiretory()
                && fileLink.getPublicPermission() instanceof FolderReadWritePermission)
        {
            context.put(writePermissionKey, true);
            context.put(isUploadAllowedKey, true);
        } else {
            context.put(readPermissionKey, true);
        }
    }

    private void putAccountPermissions(FileInfo fileInfo) {
        if (getAccount() != null) { // account permissions
            putPermissions(fileInfo.getFolderInfo());
        }
    }

    /**
     * Folder read permission is demanded when the server disallows public web access, and also
     * when the link has no public permission. A public link alone is therefore enough only while
     * public access is enabled.
     */
    private void requireReadPermission(FileInfo fileInfo,
                                       FileLink fileLink) {
        if (!ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(getController())) {
            requiresPermission(FolderPermission.read(fileInfo.getFolderInfo()));
        }

        // Without a public file link, read permission on the folder is required.
        if (fileLink == null || fileLink.getPublicPermission() == null) {
            requiresPermission(FolderPermission.read(fileInfo.getFolderInfo()));
        }
    }

    private String getDownloadUrl(FileInfo fileInfo) {
        return buildFileUrl(fileInfo, "/download/");
    }

    private String getOpenUrl(FileLink fileLink) {
        FileInfo fileInfo = fileLink.getFileInfo(getController());
        String id = fileLink.getId();
        return buildFileUrl(fileInfo, "/open/") + "?filelink_id=" + id;
    }

    /**
     * Builds the action, then the Base64 folder id, a slash and the URL-encoded relative path, and
     * passes the result to getURL; getDownloadUrl and getOpenUrl differ only in the action
     * segment.
     */
    private String buildFileUrl(FileInfo fileInfo, String action) {
        return getURL(action
                + VelocityTools.base64Encode(fileInfo.getFolderInfo().id) + "/"
                + VelocityTools.URLEncode(fileInfo.getRelativeName()));
    }

    /**
     * The base directory of a folder has no file name of its own to show, so the folder's
     * localized name is used instead.
     */
    private String getFileDisplayName(FileInfo fileInfo) {
        if (fileInfo.isBaseDirectory()) {
            return fileInfo.getFolderInfo().getLocalizedName();
        }

        return fileInfo.getFilenameOnly();
    }

    /**
     * Looks up the link URL for the request's target file, or for the folder's base directory when
     * no target is given. A missing folder or a null URL produces a translated error response.
     */
    private void sendFileLink(HttpServletRequest request,
                              HttpServletResponse response) throws IOException {
        Folder folder = RequestContext.forRequest(request).getFolder();
        if (folder == null) {
            sendError(request, response,
                    t(request, "file_link.error.unable_to_create_folder"));
            return;
        }

        FolderService folderService = getService(FolderService.class);
        FileInfo fileInfo = RequestContext.forRequest(request).getTargetFileInfo();
        if (fileInfo == null) {
            fileInfo = folder.getBaseDirectoryInfo();
        }
        String url = folderService.getFileLink(fileInfo);
        if (url == null) {
            sendError(request, response,
                    t(request, "file_link.error.unable_to_get_file_link"));
            return;
        }

        // If the link URL already points at this page, nothing is written and the response stays
        // uncommitted, so doRequest goes on to render the template.
        if (url.endsWith(request.getRequestURI())) {
            return;
        }

        if (JsonRequests.isJsonRequest((ServletRequest) request)) {
            JsonRequests.prepareJsonResponse(response);
            try {
                JSONWriter jo = new JSONWriter(response.getWriter());
                jo.object();
                jo.key("url").value(url);
                jo.endObject();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            response.sendRedirect(url);
        }
        // Closing the writer and flushing commits the response, which is what doRequest checks
        // before it skips template rendering.
        response.getWriter().close();
        response.flushBuffer();
    }
}
