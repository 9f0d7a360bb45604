/*
 * Streams one file from a folder's disk to the response, reached by /download with the folder ID
 * and path or by /dl with a file link. For a link it first checks expiry and the download limit,
 * then resolves the file from the request. Directories and unresolved password-protected links are
 * redirected to /getlink. After the bytes are written it counts and stores a link download, then
 * raises an event if the matching event URL is configured.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.event.api.DownloadedFileLink;
import de.prinonor.powerfolder.event.api.DownloadedFileWeb;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.pro.mime.MimeTypes;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.setup.RequestContext;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a file: /download/&lt;folder ID&gt;/&lt;path&gt; to an account that may read the folder,
 * /dl/&lt;link ID&gt;/&lt;name&gt; to anyone who has the file link (and its password or token where it
 * has one). A link to a directory, or one that needs its password, leads to the link's page. With
 * the parameter "inline" the browser shows the file instead of saving it.
 */
public class DownloadServlet extends BaseServlet {

    public DownloadServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Only the servlet path decides between link and folder downloads; any other path is
        // treated as a folder download.
        boolean linkRequest = "/dl".equals(request.getServletPath());
        FileLink link = null;
        if (linkRequest) {
            link = RequestContext.fromRequest(request).getFileLink();
            if (link == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "File link not found");
                return;
            }
            Date expiration = link.getExpirationDate();
            // && binds tighter than ||, so the link is gone either when its expiry date has passed
            // or when its download limit is hit; a link without an expiry date is stopped only by
            // the limit.
            if (expiration != null && expiration.before(new Date()) || link.isDownloadLimitHit()) {
                response.sendError(HttpServletResponse.SC_GONE, "File link expired");
                return;
            }
        }
        FileInfo fileInfo = getFileInfo(request);
        // Only for a protected link does an unresolved file lead to the link page; any other
        // unresolved file is 404.
        if (fileInfo == null && link != null && link.isPasswordProtected()) {
            response.sendRedirect(getURL(changeURIStart(request, "/getlink")));
            return;
        }
        if (fileInfo == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
            return;
        }
        // On /dl a directory leads to the link page, while on /download it is 404.
        if (fileInfo.isDiretory()) {
            if (linkRequest) {
                response.sendRedirect(getURL(changeURIStart(request, "/getlink")));
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Not a file");
            }
            return;
        }
        // The file is looked up again in the local folder, so its deleted flag and disk path come
        // from the folder's own record; a missing folder, a deleted file or an absent disk file
        // all give 404.
        Folder folder = getController().getFolderRepository().getFolder(fileInfo.getFolderInfo());
        FileInfo localFile = folder != null ? folder.getFile(fileInfo) : null;
        Path file = localFile != null && !localFile.isDeleted() ? folder.getDiskFile(localFile) : null;
        if (file == null || Files.notExists(file)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
            return;
        }

        String name = localFile.getFilenameOnly();
        String mimeType = MimeTypes.getMimeType(name);
        response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
        // URLEncoder turns spaces into +, which are replaced with %20 for the filename* form, so
        // "my file.pdf" becomes my%20file.pdf.
        response.setHeader("Content-Disposition", (request.getParameter("inline") != null ? "inline" : "attachment")
            + "; filename*=UTF-8''" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        // The headers are set before Files.copy writes the body, because the response may be
        // committed once output starts.
        response.setContentLengthLong(Files.size(file));
        response.setDateHeader("Last-Modified", Files.getLastModifiedTime(file).toMillis());
        Files.copy(file, response.getOutputStream());
        response.flushBuffer();
        // The download is counted only after the body is copied and flushed, so an IOException
        // while copying leaves the count unchanged.
        if (link != null) {
            link.countDownload();
            getDAOProvider().getFileLinkDAO().store(link);
        }
        if (isFine()) {
            logFine("Download of " + localFile + " to " + request.getRemoteAddr());
        }

        // At most one event is sent, and link downloads and web downloads each need their own
        // non-blank event URL.
        if (link != null && ConfigurationEntry.EVENT_API_URL_DOWNLOADED_FILE_LINK.hasNonBlankValue(getController())) {
            new DownloadedFileLink(getController()).of(link).of(localFile).fromRemote(getAccount())
                .fromRemote(request.getRemoteAddr()).happened(true);
        } else if (link == null && ConfigurationEntry.EVENT_API_URL_DOWNLOADED_FILE_WEB.hasNonBlankValue(getController())) {
            new DownloadedFileWeb(getController()).of(localFile).fromRemote(getAccount())
                .fromRemote(request.getRemoteAddr()).happened(true);
        }
    }
}
