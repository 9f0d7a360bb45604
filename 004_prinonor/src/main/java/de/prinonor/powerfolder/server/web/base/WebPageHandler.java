/*
 * Serves files below a folder's local base directory for GET and POST, with GET delegated to POST.
 * The request URI is decoded, rejected if it contains "..", stripped of one leading slash and
 * trimmed. It is then resolved against the folder base, optionally under baseDirectory. A missing
 * folder or file ends with an error status; otherwise the content type, download headers and
 * length are set and the file bytes are streamed. getLastModified maps the path in a similar way
 * but without URL decoding or baseDirectory.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.pro.mime.MimeTypes;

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
 * Serves the files of a folder as downloads.
 *
 */
public class WebPageHandler extends BaseServlet {

    /**
     * May be null, in which case doPost answers 404 and getLastModified answers 0.
     */
    protected Folder folder;
    protected String baseDirectory;
    /**
     * Null means no permission check; the second constructor always leaves it null.
     */
    private Permission permission;
    /**
     * When true, a missing file is answered with 204 No Content instead of 404.
     */
    private boolean noContentOnMissing;

    public WebPageHandler(Controller controller, Folder folder,
                          Permission permission)
    {
        super(controller);
        this.folder = folder;
        this.permission = permission;
    }

    public WebPageHandler(Controller controller,
                          Folder folder,
                          String baseDirectory,
                          boolean noContentOnMissing) {
        super(controller);
        this.folder = folder;
        this.permission = null;
        this.baseDirectory = baseDirectory;
        this.noContentOnMissing = noContentOnMissing;
    }

    /**
     * Forwards to doPost.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        doPost(req, res);
    }

    @Override
    protected long getLastModified(HttpServletRequest req) {
        String relativePath = req.getRequestURI();
        // Any ".." substring is refused, including names like "a..b", and 0 is returned for every
        // case where no time can be read.
        if (relativePath.indexOf("..") != -1) {
            return 0;
        }

        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        relativePath = relativePath.trim();

        // Check if Folder is available
        if (folder == null) {
            return 0;
        }

        // Check if file is available
        Path targetFile = folder.getLocalBase().resolve(relativePath);
        if (Files.notExists(targetFile)) {
            return 0;
        }
        try {
            return Files.getLastModifiedTime(targetFile).toMillis();
        } catch (IOException e) {
            logInfo(e.getMessage());
            return 0;
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // The permission check comes first, so callers without permission learn nothing about
        // which files exist.
        if (permission != null && !hasPermission(permission)) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // Decode url
        String relativePath = URLDecoder.decode(req.getRequestURI(), "UTF-8");
        if (relativePath.indexOf("..") != -1) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // Path.resolve returns an absolute argument unchanged, so the leading slash must go for
        // the path to stay under the folder base.
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        relativePath = relativePath.trim();

        // Check if Folder is available
        if (folder == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Check if file is available
        Path targetFile;
        try {
            // With baseDirectory "web" and the request "/css/a.css", the target is
            // <base>/web/css/a.css.
            if (null != baseDirectory) {
                targetFile = folder.getLocalBase().resolve(Paths.get(baseDirectory, relativePath));
            } else {
                targetFile = folder.getLocalBase().resolve(relativePath);
            }
        } catch (RuntimeException e) {
            // Possible "Illegal char <*> at index" on Windows systems
            logFine("Bad request to " + relativePath + ". " + e);
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        if (Files.notExists(targetFile)) {
            res.sendError(noContentOnMissing ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (isFiner()) {
            logFiner("downloading: " + relativePath);
        }

        // Unknown extensions fall back to text/html.
        String mimeType = MimeTypes.getMimeType(relativePath);
        if (mimeType != null) {
            res.setContentType(mimeType);
        } else {
            // Default: probably html
            res.setContentType("text/html");
        }
        res.setHeader("Connection", "Keep-Alive");
        res.setHeader("Keep-Alive", "timeout=15, max=200"); // close connection after 15 sec (for
        // persistent connections)
        if (!"text/plain".equalsIgnoreCase(res.getContentType())) {
            res.setHeader("Content-Disposition",
                "attachment;" + "filename*=UTF-8''"
                + targetFile.getFileName());
        }
        res.setContentLength((int) Files.size(targetFile));

        // set character encoding to UTF-8
        res.setCharacterEncoding("UTF-8");

        // Download file
        try (OutputStream out = res.getOutputStream()) {
            StreamUtils.copyToStream(targetFile, out);

        } catch (IOException e) {
            logFine("Unable to complete download of file "
                + targetFile.toAbsolutePath() + ": " + e);
            logFiner(e);
        }
    }

}
