/*
 * Streams a file from a folder's local directory to the HTTP client, for GET and POST alike.
 * doPost optionally checks a permission, decodes and trims the request URI into a relative path,
 * resolves it under the folder base and an optional subdirectory, and refuses anything that
 * normalises outside that base. It then sets content type, download headers and length before
 * copying the bytes. getLastModified applies the same ".." check, resolves against the base alone
 * and reports the file's modification time, or 0 when it cannot.
 */
package de.prinonor.powerfolder.server.web.setup;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.pro.mime.MimeTypes;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.util.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a folders file for download. Protects outside the folder.
 */
public class FileDownloadServlet extends AbstractAdminServlet {

	protected Folder folder;
    /**
     * Set only by the second constructor; when non-null every request path is resolved beneath it.
     */
    protected String subDirectory;

    /**
     * Null with the second constructor, which turns off the permission check in doPost.
     */
    private Permission permission;
    /**
     * Chooses 204 instead of 404 for a missing file; stays false with the first constructor.
     */
    private boolean returnNoContentWhenMissing;

	public FileDownloadServlet(Controller controller, Folder folder, Permission permission) {
		super(controller);
		this.folder = folder;
        this.permission = permission;
	}

    public FileDownloadServlet(Controller controller, Folder folder, String subDirectory, boolean returnNoContentWhenMissing) {
        super(controller);
        this.folder = folder;
        this.permission = null;
        this.subDirectory = subDirectory;
        this.returnNoContentWhenMissing = returnNoContentWhenMissing;
    }


    @Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
	    doPost(req, resp);
	}

    @Override
    protected long getLastModified(HttpServletRequest request) {
        // The URI is used undecoded here, unlike in doPost.
        String resource = request.getRequestURI();
        if (resource.indexOf("..") != -1) {
            return 0;
        }
        if (resource.startsWith("/")) {
            resource = resource.substring(1);
        }
        resource = resource.trim();

        if (folder == null) {
            return 0;
        }
        Path filePath = folder.getLocalBase().resolve(resource);

        if (Files.notExists(filePath)) {
            return 0;
        }

        try {
            return Files.getLastModifiedTime(filePath).toMillis();
        } catch (IOException e) {
            logInfo(e.getMessage());
            return 0;
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        if (permission != null && !hasPermission(permission)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Decoding runs before the ".." check so an encoded form such as %2E%2E is caught too.
        String resource = URLDecoder.decode(req.getRequestURI(), "UTF-8");

        // Security prevent ..
        if (resource.indexOf("..") != -1) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        if (resource.startsWith("/")) {
            resource = resource.substring(1);
        }
        resource = resource.trim();

        if (folder == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        Path filePath;
        try {
            if (null != subDirectory) {
                // For example subDirectory "avatars" and resource "u1.png" resolve to
                // base/avatars/u1.png.
                filePath = folder.getLocalBase().resolve(Paths.get(subDirectory, resource));
            }
            else {
                filePath = folder.getLocalBase().resolve(resource);
            }
        } catch (RuntimeException e) {
            // Paths.get and resolve throw InvalidPathException, a RuntimeException, for characters
            // the file system rejects; that becomes a 400.
            logFine("Bad request to " + resource + ". " + e);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // Absolute request paths must not escape the folder
        if (!filePath.toAbsolutePath().normalize()
            .startsWith(folder.getLocalBase().toAbsolutePath().normalize()))
        {
            // Reached, for example, when the decoded URI is "//etc/x": one slash is stripped,
            // resolve returns the absolute "/etc/x" unchanged, and it does not start with the
            // base.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        if (Files.notExists(filePath)) {
            resp.sendError(returnNoContentWhenMissing ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        if (isFiner()) {
            logFiner("downloading: " + resource);
        }
        String contentType = MimeTypes
                .getContentType(resource);
        if (contentType != null) {
            resp.setContentType(contentType);

        } else {
            // Types MimeTypes cannot name fall back to text/html.
            resp.setContentType("text/html");
        }

        resp.setHeader("Connection", "Keep-Alive");
        resp.setHeader("Keep-Alive", "timeout=15, max=200");

        if (!"text/plain".equalsIgnoreCase(resp.getContentType())) {
            // Everything but plain text is sent as an attachment; the filename* form carries the
            // name as UTF-8.
            resp.setHeader("Content-Disposition", "attachment;filename*=UTF-8''" + filePath.getFileName());
        }

        resp.setContentLengthLong(Files.size(filePath));
        resp.setCharacterEncoding("UTF-8");

        try (OutputStream out = resp.getOutputStream()) {
            StreamUtils.copyToStream(filePath, out);
        } catch (IOException e) {
            // Copy failures, such as a client closing the connection mid-download, are only logged
            // because the response is already committed.
            logFine("Unable to complete download of file " + filePath.toAbsolutePath() + ": " + e);
            logFiner(e);
        }
    }
}
