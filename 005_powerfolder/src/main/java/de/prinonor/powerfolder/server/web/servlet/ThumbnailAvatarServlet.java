/*
 * Serves, stores and deletes PNG images for two URI families: thumbnails of shared files under
 * "/thumb" and avatars under "/avatars". Each HTTP method lowercases the URI and dispatches by
 * prefix, and POST and DELETE on thumbnails answer 405. Reading a thumbnail needs folder read
 * permission, which a matching file link can grant to the requesting account. Reading an avatar
 * needs a valid account related to the avatar's account, group or organization, while changing one
 * needs the admin-style checks in hasAvatarPermission. Image files go through AvatarFiles, and
 * account avatar changes are announced through AccountStateNotifier.
 */
package de.prinonor.powerfolder.server.web.servlet;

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
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.server.core.AvatarFiles;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.cache.FileLinkDAO;
import de.prinonor.powerfolder.server.cluster.AccountStateNotifier;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.setup.RequestContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThumbnailAvatarServlet extends BaseServlet {

    private static final String PNG_CONTENT_TYPE = "image/png";
    private static final String FILE_FIELD_NAME = "file";

    /**
     * One multipart parser backed by a disk item factory, shared by every upload request this
     * servlet handles.
     */
    private final ServletFileUpload uploader = new ServletFileUpload(new DiskFileItemFactory());

    public ThumbnailAvatarServlet(Controller controller) {
        super(controller);
    }

    // Read -----------------------------------------------------------------
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Lowercasing makes the prefix match case-insensitive, e.g. "/Thumb/x" is routed as a
        // thumbnail; a URI matching neither prefix gets no response written here.
        String uri = req.getRequestURI().toLowerCase();

        if (uri.startsWith("/thumb")) {
            serveThumbnail(req, resp);
        } else if (uri.startsWith("/avatars")) {
            serveAvatar(req, resp);
        }
    }

    /**
     * Decides thumbnail read access. A missing account is treated as anonymous, and a file link
     * found for the request may grant extra permissions to that account object. The answer is
     * whether the account can then read the requested folder, and it is false when the request
     * context names no folder or file.
     */
    private boolean canAccessFile(HttpServletRequest req, HttpServletResponse resp) {
        Account acc = getAccount();
        if (acc == null) {
            acc = new AnonymousAccount();
        }

        RequestContext ctx = RequestContext.fromRequest(req);
        Folder folder = ctx.getFolder2();
        FileInfo fileInfo = ctx.getFile2();

        if (folder == null || fileInfo == null) {
            return false;
        }

        FileLink fileLink = findFileLink(req, fileInfo);

        // An invalid account can only get in through a file link; without one it is refused here
        // before any permission check.
        if (!acc.isValid() && fileLink == null) {
            return false;
        }

        if (fileLink != null) {
            FileInfo fileLinkFileInfo = fileLink.getFileInfo(getController());
            if (!matchesLink(fileInfo, fileLink, fileLinkFileInfo)) {
                logWarning(fileInfo + ": Access denied through " + fileLink);
                return false;
            }

            // The link's permission is granted before the read check below, which is what lets an
            // anonymous visitor with a matching link pass it.
            grantLinkPermission(fileLink, acc);
        }

        return acc.hasPermission(FolderPermission.read(folder.getInfo()));
    }

    /**
     * Looks up a link by the file itself first, and only when none exists falls back to the
     * "filelink_id" request parameter; returns null when neither finds one.
     */
    private FileLink findFileLink(HttpServletRequest req, FileInfo fileInfo) {
        FileLinkDAO dao = getDAOProvider().getFileLinkDAO();
        FileLink fileLink = dao.findByFileInfo(fileInfo);

        if (Objects.isNull(fileLink) && Objects.nonNull(req.getParameter("filelink_id"))) {
            fileLink = dao.findById(req.getParameter("filelink_id"));
        }

        return fileLink;
    }

    /**
     * A link matches if it points at exactly the requested file, or at a directory in the same
     * folder whose relative name is a prefix of the file's, e.g. link "docs" and file
     * "docs/a.txt".
     */
    private boolean matchesLink(FileInfo originalFileInfo, FileLink fileLink, FileInfo linkFileInfo) {
        boolean matches = originalFileInfo.equals(linkFileInfo);

        if (!matches && linkFileInfo.isDiretory()
                && linkFileInfo.getFolderInfo().equals(originalFileInfo.getFolderInfo())) {
            matches = originalFileInfo.getRelativeName().startsWith(fileLink.getRelativeName());
        }
        return matches;
    }

    /**
     * Grants the link's public permission while the download limit is not hit and the link has
     * one; otherwise grants read on the link's folder.
     */
    private void grantLinkPermission(FileLink fileLink, Account acc) {
        if (!fileLink.isDownloadLimitHit() && fileLink.getPublicPermission() != null) {
            acc.grant(fileLink.getPublicPermission());
        } else {
            acc.grant(FolderPermission.read(fileLink.getFolderInfo()));
        }
    }

    private void serveThumbnail(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Access is checked first; a request whose context resolves no folder or file already
        // fails here with 403.
        if (!canAccessFile(req, resp)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        FileInfo fileInfo = getFileInfo(req);
        if (fileInfo == null || fileInfo.getFolder(getController().getFolderRepository()) == null) {
            RequestUtils.setJsonResponseHeaders(resp);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        Path img;
        // A FileNotFoundException means the source file is gone, which is answered with 404 and a
        // message rather than a server error.
        try {
            img = AvatarFiles.getInstance(getController())
                    .getThumbnailPath(fileInfo, getThumbnailSize(req));
        } catch (FileNotFoundException e) {
            RequestUtils.setJsonResponseHeaders(resp);
            sendError(req, resp, "Original file " + fileInfo.toString() + " not found to get thumbnail for",
                    HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // The returned path is checked for an actual file before streaming; an absent one answers
        // 404.
        boolean pathNotExists = Files.notExists(img);
        if (pathNotExists) {
            RequestUtils.setJsonResponseHeaders(resp);
            sendError(req, resp, "Could not find thumbnail for " + fileInfo.toString(),
                    HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        writePng(resp, img);
    }

    /**
     * Read access to an avatar needs a valid, logged-in account; the id comes from the URI path
     * after "/avatars/".
     */
    private boolean hasAvatarAccess(HttpServletRequest req, HttpServletResponse resp) {
        Account acc = getAccount();
        if (acc == null || !acc.isValid()) {
            return false;
        }

        String avatarId = decodeAvatarId(req.getRequestURI());

        // The id may belong to an account, a group or an organization.
        return canManageAccount(acc, avatarId) || canAdministerGroup(acc, avatarId)
                || canAdministerOrganization(acc, avatarId);
    }

    private String decodeAvatarId(String requestURI) {
        // Works on the raw URI, not the lowercased one, so the id keeps its case; every
        // "/avatars/" occurrence is removed and the rest URL-decoded as UTF-8, e.g.
        // "/avatars/ab%20c" gives "ab c".
        return URLDecoder.decode(requestURI.replace("/avatars/", ""), StandardCharsets.UTF_8);
    }

    /**
     * True for a system admin, the account itself, an admin of the target account's organization,
     * or any account in the same organization; false when no account has this id.
     */
    private boolean canManageAccount(Account acc, String avatarId) {
        Account accMan = getDAOProvider().getAccountDAO().findById(avatarId);
        if (accMan == null) {
            return false;
        }

        return acc.hasPermission(AdminPermission.INSTANCE) || acc.equals(accMan)
                || (accMan.isMemberOfOrganization()
                        && acc.hasPermission(OrganizationAdminPermission.of(accMan.getOrganizationOID())))
                || (sharesOrganizationWithAccount(acc, accMan));
    }

    private boolean sharesOrganizationWithAccount(Account acc, Account accMan) {
        // The blank check keeps two accounts that both lack an organization from counting as
        // sharing one.
        return StringUtils.isNotBlank(acc.getOrganizationOID())
                && acc.getOrganizationOID().equals(accMan.getOrganizationOID());
    }

    private boolean canAdministerGroup(Account acc, String avatarId) {
        Group group = getDAOProvider().getGroupDAO().findById(avatarId);
        if (group == null) {
            return false;
        }

        // A group's avatar is readable by system admins, the group's admins, its members and
        // accounts in the group's organization.
        return acc.hasPermission(AdminPermission.INSTANCE) || acc.hasPermission(new GroupAdminPermission(group))
                || acc.getGroups().contains(group) || sharesOrganizationWithGroup(acc, group);
    }

    private boolean sharesOrganizationWithGroup(Account acc, Group group) {
        return StringUtils.isNotBlank(acc.getOrganizationOID())
                && acc.getOrganizationOID().equals(group.getOrganizationOID());
    }

    private boolean canAdministerOrganization(Account acc, String avatarId) {
        Organization org = getDAOProvider().getOrganizationDAO().findById(avatarId);
        if (org == null) {
            return false;
        }

        // Readable by system admins, admins of this organization and its members, judged by the
        // account's organization OID.
        return acc.hasPermission(AdminPermission.INSTANCE)
                || acc.hasPermission(OrganizationAdminPermission.of(org.getOID()))
                || org.getOID().equals(acc.getOrganizationOID());
    }

    private void serveAvatar(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!hasAvatarAccess(req, resp)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String avatarId = decodeAvatarId(req.getRequestURI());

        // A blank id is answered with 400, but only after the access check above has passed.
        if (StringUtils.isBlank(avatarId)) {
            RequestUtils.setJsonResponseHeaders(resp);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        int size = getThumbnailSize(req);
        Path img = AvatarFiles.getInstance(getController()).getAvatarPath(avatarId, size);

        if (Files.notExists(img)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        writePng(resp, img);
    }

    /**
     * Content type and length are set before copying, because headers can no longer change once
     * the body starts being written.
     */
    private void writePng(@NotNull HttpServletResponse resp, @NotNull Path img) throws IOException {
        resp.setContentType(PNG_CONTENT_TYPE);
        resp.setContentLength((int) Files.size(img));
        Files.copy(img, resp.getOutputStream());
    }

    /**
     * Returns the "size" parameter as an int, or 256 when it is missing or not a number; a missing
     * one makes parseInt throw on null, which the catch also covers. E.g. "size=64" gives 64,
     * "size=big" gives 256.
     */
    private int getThumbnailSize(@NotNull HttpServletRequest req) {
        int size;
        try {
            size = Integer.parseInt(req.getParameter("size"));
        } catch (Exception e) {
            size = 256;
        }
        return size;
    }

    // Upload ---------------------------------------------------------------

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // JSON headers are set up front so the error and status replies on this path go out as
        // JSON.
        RequestUtils.setJsonResponseHeaders(resp);
        String uri = req.getRequestURI().toLowerCase();

        if (uri.startsWith("/thumb")) {
            sendError(req, resp, "Method not allowed", HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } else if (uri.startsWith("/avatars")) {
            uploadAvatar(req, resp);
        }
    }

    /**
     * Stores an uploaded avatar. After the id and permission checks it takes the multipart "file"
     * part and copies it to a temporary file for AvatarFiles. It then replies 201 and, if the id
     * names an account, notifies about that account.
     */
    private void uploadAvatar(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String avatarId = decodeAvatarId(req.getRequestURI());

        if (StringUtils.isBlank(avatarId)) {
            sendError(req, resp, "No ID was passed");
            return;
        }

        if (!hasAvatarPermission(avatarId)) {
            sendError(req, resp, "Permission denied", HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        FileItem imagePart = readUploadedFile(req);

        if (imagePart == null) {
            sendError(req, resp, "No Avatar image was sent");
            return;
        }

        Path temp = null;
        try {
            // The avatar id becomes the temp file's name prefix; with a null suffix the default
            // ".tmp" is used.
            temp = Files.createTempFile(avatarId, null);
            // createTempFile already made an empty file at this path, so REPLACE_EXISTING is
            // needed or the copy would fail with FileAlreadyExistsException.
            Files.copy(imagePart.getInputStream(), temp, StandardCopyOption.REPLACE_EXISTING);

            AvatarFiles.getInstance(getController()).storeAvatar(temp, avatarId);
            sendMessageWithStatus(req, resp, t(req, "api.data_created"), HttpServletResponse.SC_CREATED);

            Account account = getDAOProvider().getAccountDAO().findById(avatarId);
            if (account != null) {
                new AccountStateNotifier(getController()).notifyAccounts(account);
            }
        } catch (IOException e) {
            logWarning("Could not store avatar. " + e);
            sendError(req, resp, "Could not store avatar", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // The temp copy is removed whether storing succeeded or failed; temp stays null only
            // if its creation threw.
            if (temp != null) {
                Files.deleteIfExists(temp);
            }
        }
    }

    @Nullable
    private FileItem readUploadedFile(@NotNull HttpServletRequest req) {
        try {
            FileItem imagePart = null;
            for (FileItem item : uploader.parseRequest(req)) {
                if (item.getFieldName().equalsIgnoreCase(FILE_FIELD_NAME)) {
                    imagePart = item;
                    break;
                }
            }
            return imagePart;
        } catch (FileUploadException e) {
            logWarning("Could not parse file trying to upload avatar for " + getAccount().getUsername());
            return null;
        }
    }



    // Delete ---------------------------------------------------------------

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RequestUtils.setJsonResponseHeaders(resp);
        String uri = req.getRequestURI().toLowerCase();

        if (uri.startsWith("/thumb")) {
            sendError(req, resp, "Method not allowed", HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } else if (uri.startsWith("/avatars")) {
            deleteAvatar(req, resp);
        }
        sendSuccess(req, resp, "Avatar deleted.");
    }

    /**
     * Removes the avatar files for the id after the same id and permission checks as uploading,
     * then notifies about the account if the id names one.
     */
    private void deleteAvatar(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String avatarId = decodeAvatarId(req.getRequestURI());

        if (StringUtils.isBlank(avatarId)) {
            sendError(req, resp, "No ID was passed");
            return;
        }

        if (!hasAvatarPermission(avatarId)) {
            sendError(req, resp, "Permission denied", HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        AvatarFiles.getInstance(getController()).remove(avatarId);

        Account account = getDAOProvider().getAccountDAO().findById(avatarId);
        if (account != null) {
            new AccountStateNotifier(getController()).notifyAccounts(account);
        }
    }


    /**
     * Tests permission to change an avatar in order until one check passes: system admin, the
     * caller's own OID equal to the id, admin of the target account's organization, admin of the
     * group with this id, or admin of the organization with this id. Unlike read access, sharing
     * an organization or belonging to the group is not enough here.
     */
    private boolean hasAvatarPermission(String avatarId) {
        Account acc = requiresLogin();
        Account accMan = getDAOProvider().getAccountDAO().findById(avatarId);
        Group group = getDAOProvider().getGroupDAO().findById(avatarId);
        Organization org = getDAOProvider().getOrganizationDAO().findById(avatarId);

        boolean permitted = acc.hasPermission(AdminPermission.INSTANCE);

        if (!permitted) {
            permitted = acc.getOID().equals(avatarId);
        }

        if (!permitted && accMan != null && accMan.isMemberOfOrganization()) {
            permitted = acc.hasPermission(new OrganizationAdminPermission(accMan.getOrganizationOID()));
        }

        if (!permitted && group != null) {
            permitted = acc.hasPermission(new GroupAdminPermission(group));
        }

        if (!permitted && org != null) {
            permitted = acc.hasPermission(new OrganizationAdminPermission(org));
        }
        return permitted;
    }

    // Last modified ----------------------------------------------------------
    @Override
    protected long getLastModified(HttpServletRequest req) {
        // Feeds the servlet's conditional GET handling; -1 means no modification time is known, so
        // no not-modified answer is possible.
        String uri = req.getRequestURI().toLowerCase();

        if (uri.startsWith("/thumb")) {
            return getThumbnailLastModified(req);
        } else if (uri.startsWith("/avatars")) {
            return getAvatarLastModified(req);
        }
        return -1;
    }

    private long getAvatarLastModified(HttpServletRequest req) {
        // The avatar id is taken from the "oid" parameter.
        String avatarId = req.getParameter("oid");

        if (StringUtils.isBlank(avatarId)) {
            return -1;
        }

        return AvatarFiles.getInstance(getController()).getLastModified(avatarId);
    }

    private long getThumbnailLastModified(HttpServletRequest req) {
        FileInfo fInfo = getFileInfo(req);
        if (fInfo == null) {
            return -1;
        }
        // The file's modification date in milliseconds stands in for the thumbnail's own
        // timestamp.
        return fInfo.getModifiedDate().getTime();
    }
}
