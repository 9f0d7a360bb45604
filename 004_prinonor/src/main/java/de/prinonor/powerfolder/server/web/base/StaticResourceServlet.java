/*
 * Serves files found under web-resources/ on the thread's context class loader, for both GET and
 * POST. The content type comes from MimeTypes by path and the last-modified time comes from the
 * resource's URL connection. getRequestedPath strips the leading slash and returns null for any
 * URI containing "..".
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.mime.MimeTypes;
import de.prinonor.powerfolder.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticResourceServlet extends BaseServlet {

    public StaticResourceServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response)
        throws ServletException, IOException {
        serveResource(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
        throws ServletException, IOException {
        serveResource(request, response);
    }

    /**
     * Returns 0 when the resource is missing or its connection fails, and otherwise the
     * connection's last-modified value. lastMod is never assigned, so the fallback is always 0.
     */
    @Override
    protected long getLastModified(HttpServletRequest request) {
        String path = getRequestedPath(request);
        URL resource = Thread.currentThread().getContextClassLoader()
            .getResource("web-resources/" + path);
        if (resource == null) {
            logFine("file not found: web-resources/" + path);
            return 0L;
        }

        URLConnection conn = null;
        long lastMod = 0L;
        try {
            conn = resource.openConnection();
            return conn.getLastModified();
        } catch (IOException e) {
            logFine("Unable to serve file: web-resources/" + path + ". " + e);
        } finally {
            // The connection's input stream is closed in finally, so the handle opened by the
            // lookup is released.
            if (conn != null) {
                try {
                    conn.getInputStream().close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return lastMod;
    }

    private void serveResource(HttpServletRequest request,
                               HttpServletResponse response)
        throws ServletException, IOException {

        String path = getRequestedPath(request);
        // Paths ending in "/" look like directories and get a 404 before any lookup.
        if (path != null && path.endsWith("/")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Stays text/html when the path is null, for example when the URI contained "..".
        String contentType = "text/html";

        if (path != null) {
            contentType = MimeTypes.getMimeType(path);
        }
        response.setContentType(contentType);

        URL resource = Thread.currentThread().getContextClassLoader()
            .getResource("web-resources/" + path);
        if (isFiner()) {
            logFiner("Requested web-resources/" + path);
        }
        if (resource == null) {
            logFine("file not found: web-resources/" + path);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            URLConnection conn = resource.openConnection();
            int len = conn.getContentLength();
            // Content is copied only when the length is known. A length of -1 leaves the body
            // empty and sends no error.
            if (len > -1) {
                response.setContentLength(len);

                in = conn.getInputStream();
                out = response.getOutputStream();
                StreamUtils.copyToStream(in, out);
            }
        } catch (IOException e) {
            logFine("Unable to serve file: web-resources/" + path + ". " + e);
            logFiner(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * For example, "/js/app.js " becomes "js/app.js", which the callers look up as
     * web-resources/js/app.js. The trim happens after the slash is stripped.
     */
    private String getRequestedPath(HttpServletRequest request) {
        String p = request.getRequestURI();
        if (p.contains("..")) {
            return null;
        }
        if (p.startsWith("/")) {
            p = p.substring(1);
        }
        p = p.trim();
        return p;
    }
}
