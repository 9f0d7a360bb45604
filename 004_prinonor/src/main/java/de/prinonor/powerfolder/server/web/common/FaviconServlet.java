/*
 * Maps an icon request to a resource of the given class loader. The last segment of the servlet
 * path is joined to basePath and streamed back with a guessed content type and a one-day cache
 * header. If the loader has no such resource, the answer is 404.
 */
package de.prinonor.powerfolder.server.web.common;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.base.BaseServlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the site's icons (/favicon.ico, /apple-touch-icon.png) from the web resources' class
 * loader, below the given base path; 404 where the resources hold none.
 */
public class FaviconServlet extends BaseServlet {
    private final ClassLoader classLoader;
    private final String basePath;

    public FaviconServlet(Controller controller, ClassLoader classLoader, String basePath) {
        super(controller);
        this.classLoader = classLoader;
        this.basePath = basePath;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getServletPath();
        // Only the final path segment is kept, so "/favicon.ico" becomes "favicon.ico".
        name = name.substring(name.lastIndexOf('/') + 1);
        String path = (basePath.endsWith("/") ? basePath : basePath + '/') + name;
        // Class loader resource names take no leading slash. For example, basePath "/web/icons"
        // and "favicon.ico" give "web/icons/favicon.ico".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        try (InputStream in = classLoader.getResourceAsStream(path)) {
            if (in == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(name);
            // When the JDK's name table knows no type, ".ico" falls back to image/x-icon and any
            // other name to application/octet-stream.
            response.setContentType(type != null ? type : name.endsWith(".ico") ? "image/x-icon" : "application/octet-stream");
            // 86400 seconds is one day.
            response.setHeader("Cache-Control", "public, max-age=86400");
            in.transferTo(response.getOutputStream());
        }
    }
}
