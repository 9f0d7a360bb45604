/*
 * Serves PNG images over HTTP for two URI prefixes: thumbnails of folder files under /thumb and
 * avatars of accounts, groups and organizations under /avatars. Each HTTP method handler
 * lowercases the request URI and dispatches on its prefix. GET checks read or view rights and then
 * streams the file located by AvatarFiles. POST stores a multipart upload as an avatar, and DELETE
 * removes one. Avatar IDs come from the request path, and after an account's avatar changes an
 * AccountStateNotifier is told about that account; getLastModified feeds the servlet container's
 * conditional-GET handling with a modification time.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.cache.FileLinkDAO;
import de.prinonor.powerfolder.server.cluster.AccountStateNotifier;
import de.prinonor.powerfolder.server.core.AvatarFiles;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.base.RequestContext;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Servlet to service image requests, ie thumbnails of files and avatars of account, groups and organizations.
 */
public final class ImageServlet extends BaseServlet {

    /**
     * Content type sent for every image, thumbnails and avatars alike, whatever the stored file
     * holds.
     */
    private static final String PNG_MIME_TYPE = "image/png";

    /**
     * Multipart form field that must carry the avatar upload; findUploadedItem matches it ignoring
     * case.
     */
    private static final String FILE_FIELD_NAME = "file";

    /**
     * Built once and shared by all requests; the DiskFileItemFactory uses its default settings for
     * buffering uploaded items in memory or on disk.
     */
    private final ServletFileUpload uploader;

    public ImageServlet(Controller controller) {
        super(controller);

        uploader = new ServletFileUpload(new DiskFileItemFactory());
    }

    /**
     * Handle get requests. Depending on the mount point, this method redirects the request to thumbnail or avatar
     * sending.
     *
     * @param request
     *            the servlet request object
     * @param response
     *            the servlet response object
     * @throws IOException
     *             if something goes wrong
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Lowercasing only affects dispatch, so "/Thumb/x" and "/THUMB/x" both reach the thumbnail
        // branch; a URI matching neither prefix gets no response from this method.
        String uri = request.getRequestURI().toLowerCase();
        if (uri.startsWith("/thumb")) {
            sendThumbnail(request, response);
        } else if (uri.startsWith("/avatars")) {
            sendAvatar(request, response);
        }
    }

    /**
     * Checks if current user can read the file of which a thumnail should be sent.
     *
     * @param request
     *            the servlet request object
     * @param response
     *            the servlet response object
     * @return if the user has permission to read the file.
     */
    private boolean hasFileReadPermission(HttpServletRequest request, HttpServletResponse response) {
        // A missing login falls back to an anonymous account, so the checks below always have an
        // account object to query.
        Account account = getAccount();
        if (account == null) {
            account = new AnonymousAccount();
        }

        // Folder and file are resolved from the request; if either cannot be resolved, the answer
        // is no permission.
        RequestContext context = RequestContext.fromRequest(request);
        Folder folder = context.getFolder();
        FileInfo fileInfo = context.getFileInfo();

        if (folder == null || fileInfo == null) {
            return false;
        }

        FileLink fileLink = findFileLink(request, fileInfo);

        // Check for access rights
        if (!account.isValid() && fileLink == null) {
            // Without a valid account, only a file link can still grant access.
            return false;
        }

        // Folder read rights and link rights are OR-ed, so either one alone is enough.
        boolean hasPermission = account.hasPermission(FolderPermission.read(folder.getInfo()));
        if (fileLink != null) {
            // The link check receives the password taken from the request, along with the folder
            // ID and the file's relative name.
            String password = RequestUtils.getLinkPassword(request);
            hasPermission |= fileLink.hasReadPermissions(getController(), folder.getId(), fileInfo.getRelativeName(), password);
        }

        return hasPermission;
    }

    /**
     * An explicit fileLinkId parameter wins; if it is blank or finds nothing, the link registered
     * for the file itself is used, which may be null.
     */
    private FileLink findFileLink(HttpServletRequest request, FileInfo fileInfo) {
        FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();

        // Load by OID or FileInfo
        String oid = request.getParameter("fileLinkId");
        if (StringUtils.isNotBlank(oid)) {
            FileLink fileLink = fileLinkDAO.findByOID(oid);
            if (fileLink != null) {
                return fileLink;
            }
        }

        return fileLinkDAO.findByFileInfo(fileInfo);
    }

    private void sendThumbnail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The permission check runs first, so a caller without rights gets 403 even when the
        // thumbnail would not exist.
        if (!hasFileReadPermission(request, response)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // The file is looked up again from the request; a null result or a file whose folder is
        // not in the repository yields 404.
        FileInfo fileInfo = getFileInfo(request);

        if (fileInfo == null || fileInfo.getFolder(getController().getFolderRepository()) == null) {
            RequestUtils.setJsonResponseHeaders(response);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        int size = getRequestedSize(request);

        Path thumbnailPath;
        try {
            // A FileNotFoundException here means the source file is missing, which is reported as
            // 404 with a message naming the file.
            thumbnailPath = AvatarFiles.getInstance(getController()).getThumbnail(fileInfo, size);
        } catch (FileNotFoundException e) {
            RequestUtils.setJsonResponseHeaders(response);
            sendError(request, response, "Original file " + fileInfo.toString() + " not found to get thumbnail for",
                    HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // getThumbnail can return a path whose file does not exist, so existence is checked
        // separately before streaming.
        if (Files.notExists(thumbnailPath)) {
            RequestUtils.setJsonResponseHeaders(response);
            sendError(request, response, "Could not find thumbnail for " + fileInfo.toString(),
                    HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        sendImage(response, thumbnailPath);
    }

    /**
     * Requires a valid logged-in account; the avatar ID is then tried as an account, group and
     * organization OID in that order, and an ID matching none of them is denied.
     */
    private boolean canViewAvatar(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        if (account == null || !account.isValid()) {
            return false;
        }

        String avatarId = extractAvatarId(request.getRequestURI());

        return  canManageAccount(account, avatarId) ||
                canManageGroup(account, avatarId) ||
                canManageOrganization(account, avatarId);
    }

    private String extractAvatarId(String uri) {
        // Every "/avatars/" substring is removed before URL-decoding, taken from the original URI
        // so the ID keeps its case; for example "/avatars/Ab%20c" yields "Ab c".
        return URLDecoder.decode(uri.replace("/avatars/", ""), StandardCharsets.UTF_8);
    }

    /**
     * Viewing is allowed for global admins, the account itself, admins of the owner's
     * organization, and any member of the same organization.
     */
    private boolean canManageAccount(Account account, String avatarId) {
        Account avatarAccount = getDAOProvider().getAccountDAO().findByOID(avatarId);
        if (avatarAccount == null) {
            return false;
        }

        // Stays false for an avatar owner outside any organization.
        boolean avatarOwnerIsInMyOrg = false;
        if (avatarAccount.isMemberOfOrganization()) {
            OrganizationAdminPermission permission = OrganizationAdminPermission.of(avatarAccount.getOrganizationOID());
            avatarOwnerIsInMyOrg = account.hasPermission(permission);
        }

        return  account.hasPermission(AdminPermission.INSTANCE) ||
                account.equals(avatarAccount) ||
                avatarOwnerIsInMyOrg ||
                sameOrganization(account, avatarAccount);
    }

    /**
     * A blank organization on the first account never matches, so two accounts without an
     * organization do not count as the same one.
     */
    private boolean sameOrganization(Account account1, Account account2) {
        return StringUtils.isNotBlank(account1.getOrganizationOID()) &&
                account1.getOrganizationOID().equals(account2.getOrganizationOID());
    }

    /**
     * Viewing a group avatar is allowed for global admins, the group's admins, its members, and
     * accounts in the group's organization.
     */
    private boolean canManageGroup(Account account, String avatarId) {
        Group avatarGroup = getDAOProvider().getGroupDAO().findByOID(avatarId);

        if (avatarGroup == null) {
            return false;
        }

        return  account.hasPermission(AdminPermission.INSTANCE) ||
                account.hasPermission(new GroupAdminPermission(avatarGroup)) ||
                account.getGroups().contains(avatarGroup) ||
                sameOrganizationAsGroup(account, avatarGroup);
    }

    private boolean sameOrganizationAsGroup(Account account, Group avatarGroup) {
        return StringUtils.isNotBlank(account.getOrganizationOID()) &&
                account.getOrganizationOID().equals(avatarGroup.getOrganizationOID());
    }

    /**
     * Viewing an organization avatar is allowed for global admins, that organization's admins, and
     * its members.
     */
    private boolean canManageOrganization(Account account, String avatarId) {
        Organization avatarOrganization = getDAOProvider().getOrganizationDAO().findByOID(avatarId);

        if (avatarOrganization == null) {
            return false;
        }

        return  account.hasPermission(AdminPermission.INSTANCE) ||
                account.hasPermission(OrganizationAdminPermission.of(avatarOrganization.getOID())) ||
                avatarOrganization.getOID().equals(account.getOrganizationOID());
    }

    private void sendAvatar(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Rights are checked before the blank-ID check, so the ID is extracted twice, once inside
        // canViewAvatar and once below.
        if (!canViewAvatar(request, response)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String avatarId = extractAvatarId(request.getRequestURI());
        if (StringUtils.isBlank(avatarId)) {
            RequestUtils.setJsonResponseHeaders(response);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        int size = getRequestedSize(request);

        Path avatarPath = AvatarFiles.getInstance(getController()).getAvatar(avatarId, size);
        // A missing avatar file yields 404, sent without the JSON headers used elsewhere.
        if (Files.notExists(avatarPath)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        sendImage(response, avatarPath);
    }

    /**
     * Type and length headers are set before copying because they must precede the body bytes on
     * the output stream.
     */
    private void sendImage(@NotNull HttpServletResponse response, @NotNull Path fileToSend) throws IOException {
        response.setContentType(PNG_MIME_TYPE);
        response.setContentLength((int) Files.size(fileToSend));
        Files.copy(fileToSend, response.getOutputStream());
    }

    private int getRequestedSize(@NotNull HttpServletRequest request) {
        int size;
        try {
            // A missing or non-numeric parameter makes parseInt throw, and the size falls back to
            // 256; "size=64" gives 64 and "size=abc" gives 256, while negative numbers pass
            // through unchanged.
            size = Integer.parseInt(request.getParameter("size"));
        } catch (Exception e) {
            size = 256;
        }
        return size;

    }
    /**
     * Handle the post request to receive avatar images to be stored. For thumbnails, this call is not allowed.
     *
     * @param request
     *            the servlet request object
     * @param response
     *            the servlet response object
     * @throws IOException
     *             if something goes wrong
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // JSON headers are set up front because every POST outcome here is answered with a JSON
        // message or error.
        RequestUtils.setJsonResponseHeaders(response);

        String uri = request.getRequestURI().toLowerCase();
        if (uri.startsWith("/thumb")) {
            sendError(request, response, "Method not allowed", HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } else if (uri.startsWith("/avatars")) {
            storeAvatar(request, response);
        }
    }

    /**
     * Steps run in order: validate the ID, check modify rights, find the upload, copy it to a temp
     * file, store it, answer 201, then notify. The temp file is deleted in the finally block
     * whether storing succeeded or not.
     */
    private void storeAvatar(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String avatarId = extractAvatarId(request.getRequestURI());

        if (StringUtils.isBlank(avatarId)) {
            sendError(request, response, "No ID was passed");
            return;
        }

        if (!canModifyAvatar(avatarId)) {
            sendError(request, response, "Permission denied", HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        FileItem uploadedFile = findUploadedItem(request);

        if (uploadedFile == null) {
            sendError(request, response, "No Avatar image was sent");
            return;
        }

        Path tempFile = null;
        try {
            // The avatar ID serves as the temp file prefix; a null suffix makes Files use ".tmp".
            tempFile = Files.createTempFile(avatarId, null);
            Files.copy(uploadedFile.getInputStream(), tempFile, StandardCopyOption.REPLACE_EXISTING);

            AvatarFiles.getInstance(getController()).storeAvatar(tempFile, avatarId);

            // The 201 response is sent before the notification, and only an ID that belongs to an
            // account triggers one; group and organization avatars notify nobody.
            sendMessageWithStatus(request, response, t(request, "api.data_created"), HttpServletResponse.SC_CREATED);

            Account account = getDAOProvider().getAccountDAO().findByOID(avatarId);
            if (account != null) {
                AccountStateNotifier notifier = new AccountStateNotifier(getController());
                notifier.notifyAccountChanged(account);
            }
        } catch (IOException e) {
            // Any I/O failure while copying or storing is logged and answered with 500.
            logWarning("Could not store avatar. " + e);
            sendError(request, response, "Could not store avatar", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            if (tempFile != null) {
                Files.deleteIfExists(tempFile);
            }
        }
    }

    @Nullable
    private FileItem findUploadedItem(@NotNull HttpServletRequest request) {
        try {
            // Returns the first item whose field name is "file", ignoring case; other items are
            // skipped, and no match or a parse failure returns null so the caller reports that no
            // image was sent.
            List<FileItem> items = uploader.parseRequest(request);
            for (FileItem item : items) {
                if (item.getFieldName().equalsIgnoreCase(FILE_FIELD_NAME)) {
                    return item;
                }
            }
        } catch (FileUploadException e) {
            logWarning("Could not parse file trying to upload avatar for " + getAccount().getUsername());
        }
        return null;
    }

    /**
     * Deletes an avatar.
     *
     * @param request
     *            the servlet request object
     * @param response
     *            the servlet response object
     * @throws IOException
     *             if something goes wrong
     */
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Delete is refused for thumbnails and handled only for the avatars prefix.
        RequestUtils.setJsonResponseHeaders(response);

        String uri = request.getRequestURI().toLowerCase();
        if (uri.startsWith("/thumb")) {
            sendError(request, response, "Method not allowed", HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } else if (uri.startsWith("/avatars")) {
            deleteAvatar(request, response);
        }

        sendSuccess(request, response, "Avatar deleted.");
    }

    private void deleteAvatar(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String avatarId = extractAvatarId(request.getRequestURI());

        if (StringUtils.isBlank(avatarId)) {
            sendError(request, response, "No ID was passed");
            return;
        }

        // Check permission
        if (!canModifyAvatar(avatarId)) {
            sendError(request, response, "Permission denied", HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // The avatar is removed before the account lookup, so the notifier sees the state after
        // deletion.
        AvatarFiles.getInstance(getController()).deleteAvatar(avatarId);

        Account account = getDAOProvider().getAccountDAO().findByOID(avatarId);
        if (account != null) {
            AccountStateNotifier notifier = new AccountStateNotifier(getController());
            notifier.notifyAccountChanged(account);
        }
    }

    /**
     * Checks if the logged in account can delete or upload the avatar for the given avatarId. The avatarId is the OID
     * of the Account, Group or Organization object the permissions are checked for.
     *
     * @param avatarId
     *            the OID of the account, group or organization
     * @return if the currently logged in account can change/delete the avatar
     */
    private boolean canModifyAvatar(String avatarId) {
        // All three lookups run up front. Permission is then granted by the first passing check:
        // global admin, the caller's own OID, admin of the avatar account's organization, admin of
        // the group, or admin of the organization. Unlike viewing, membership alone never allows
        // changes.
        Account account = requiresLogin();
        Account avatarAccount = getDAOProvider().getAccountDAO().findByOID(avatarId);
        Group group = getDAOProvider().getGroupDAO().findByOID(avatarId);
        Organization organization = getDAOProvider().getOrganizationDAO().findByOID(avatarId);

        boolean hasPermission = account.hasPermission(AdminPermission.INSTANCE);
        if (!hasPermission) {
            hasPermission = account.getOID().equals(avatarId);
        }
        if (!hasPermission) {
            if (avatarAccount != null && avatarAccount.isMemberOfOrganization()) {
                hasPermission = account.hasPermission(new OrganizationAdminPermission(avatarAccount.getOrganizationOID()));
            }
        }
        if (!hasPermission) {
            if (group != null) {
                hasPermission = account.hasPermission(new GroupAdminPermission(group));
            }
        }
        if (!hasPermission) {
            if (organization != null) {
                hasPermission = account.hasPermission(new OrganizationAdminPermission(organization));
            }
        }
        return hasPermission;
    }

    @Override
    protected long getLastModified(HttpServletRequest request) {
        // -1 tells the HttpServlet contract that the time is unknown, so no conditional response
        // is produced for other URIs.
        String uri = request.getRequestURI().toLowerCase();
        if (uri.startsWith("/thumb")) {
            return getThumbnailLastModified(request);
        }
        if (uri.startsWith("/avatars")) {
            return getAvatarLastModified(request);
        }
        return -1;
    }

    private long getAvatarLastModified(HttpServletRequest request) {
        // The avatar ID for this check comes from the "oid" query parameter, not from the URI path
        // used elsewhere.
        String avatarId = request.getParameter("oid");
        if (StringUtils.isBlank(avatarId)) {
            return -1;
        }

        return AvatarFiles.getInstance(getController()).getLastModified(avatarId);
    }

    private long getThumbnailLastModified(HttpServletRequest request) {
        FileInfo fileInfo = getFileInfo(request);
        if (fileInfo == null) {
            return -1;
        }

        // A thumbnail's freshness follows the source file's modification date, in milliseconds
        // since the epoch.
        return fileInfo.getModifiedDate().getTime();
    }
}
