/*
 * Base of the WebDAV method handlers. bind supplies the shared store, locks, condition checker and
 * delete handler, and it must run before handle, since those fields are null until then. The
 * protected helpers convert between request URLs and servlet-relative paths starting with "/":
 * getPath and getDestinationPath read them, and getHref encodes them back. checkLocked matches
 * lock tokens against the request headers. sendMultiStatus writes per-path statuses, using
 * getHref, escape and reason.
 */
package de.prinonor.powerfolder.server.webdav.methods;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import de.prinonor.powerfolder.server.webdav.DavContext;
import de.prinonor.powerfolder.server.webdav.DavStore;
import de.prinonor.powerfolder.server.webdav.exceptions.DavException;

/**
 * Handles one HTTP method of WebDAV. The servlet hands the store, the locks, the condition
 * checker and the delete handler to each handler it registers.
 */
public abstract class DavMethodHandler {

    protected DavStore store;
    protected LockManager lockManager;
    protected ConditionChecker conditionChecker;
    protected DeleteHandler deleteHandler;

    /**
     * Called by the servlet when the handler is registered.
     */
    public void bind(DavStore store, LockManager lockManager,
        ConditionChecker conditionChecker, DeleteHandler deleteHandler)
    {
        this.store = store;
        this.lockManager = lockManager;
        this.conditionChecker = conditionChecker;
        this.deleteHandler = deleteHandler;
    }

    public abstract void handle(DavContext davCtx, HttpServletRequest req,
        HttpServletResponse resp) throws IOException, DavException;

    /**
     * @return the path of the resource relative to the servlet, starting
     *         with "/".
     */
    protected String getPath(HttpServletRequest req) {
        String path = req.getPathInfo();
        // No path info means the request targets the servlet itself, which is the root collection.
        if (path == null || path.isEmpty()) {
            return "/";
        }
        return path;
    }

    /**
     * @return the URL path of the resource for the answers.
     */
    protected String getHref(HttpServletRequest req, String path) {
        StringBuilder b = new StringBuilder();
        b.append(req.getContextPath()).append(req.getServletPath());
        // Empty segments are skipped, so "/a//b/" gives ".../a/b". Each segment is encoded on its
        // own, so the separating slashes stay literal.
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            b.append('/').append(encode(segment));
        }
        // Happens only when the context path, servlet path and all segments are empty, so the href
        // of the root is "/".
        if (b.length() == 0) {
            b.append('/');
        }
        return b.toString();
    }

    /**
     * @return the path of a Destination header relative to the servlet, null
     *         if it is no URL of this servlet.
     */
    protected String getDestinationPath(HttpServletRequest req) {
        String destination = req.getHeader("Destination");
        if (destination == null) {
            return null;
        }
        String path = destination;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "/";
        }
        // Plus signs are protected first because URLDecoder turns "+" into a space. For example,
        // "a+b" stays "a+b", while "%20" still becomes a space.
        path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        String prefix = req.getContextPath() + req.getServletPath();
        if (!path.startsWith(prefix)) {
            return null;
        }
        path = path.substring(prefix.length());
        return path.isEmpty() ? "/" : path;
    }

    /**
     * @return true if no lock covers the path, or the request names the token
     *         of each lock that does (If or Lock-Token header).
     */
    protected boolean checkLocked(DavContext davCtx, HttpServletRequest req,
        HttpServletResponse resp, LockManager locks, String path)
    {
        List<LockManager.Lock> held = locks.getLocks(path);
        if (held.isEmpty()) {
            return true;
        }
        // Absent headers become the text "null" instead of failing. Both headers are joined, so a
        // token may appear in either one.
        String tokens = String.valueOf(req.getHeader("If")) + ' '
            + req.getHeader("Lock-Token");
        for (LockManager.Lock lock : held) {
            // Plain substring search. The token of every covering lock must occur in the joined
            // text; one missing token fails the whole check.
            if (!tokens.contains(lock.getToken())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Answers 207 Multi-Status with the status of each path.
     */
    protected void sendMultiStatus(HttpServletRequest req,
        HttpServletResponse resp, Hashtable<String, Integer> errorList)
        throws IOException
    {
        resp.setStatus(207);
        resp.setContentType("text/xml; charset=UTF-8");
        PrintWriter w = resp.getWriter();
        w.print("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        w.print("<D:multistatus xmlns:D=\"DAV:\">");
        for (Map.Entry<String, Integer> e : errorList.entrySet()) {
            w.print("<D:response><D:href>");
            // Keys starting with "/" are store paths and become hrefs. Any other key is written as
            // it is, though still escaped.
            w.print(escape(e.getKey().startsWith("/") ? getHref(req, e.getKey()) : e.getKey()));
            w.print("</D:href><D:status>HTTP/1.1 ");
            w.print(e.getValue());
            w.print(' ');
            // A status not listed in reason gets an empty phrase; for example, 401 is written
            // "HTTP/1.1 401 ".
            w.print(reason(e.getValue()));
            w.print("</D:status></D:response>");
        }
        w.print("</D:multistatus>");
        w.flush();
    }

    /**
     * Replaces the four characters handled below with entities. Apostrophes and all other
     * characters pass through unchanged.
     */
    protected static String escape(String text) {
        StringBuilder b = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<' :
                    b.append("&lt;");
                    break;
                case '>' :
                    b.append("&gt;");
                    break;
                case '&' :
                    b.append("&amp;");
                    break;
                case '"' :
                    b.append("&quot;");
                    break;
                default :
                    b.append(c);
            }
        }
        return b.toString();
    }

    protected static String reason(int status) {
        switch (status) {
            case 200 :
                return "OK";
            case 403 :
                return "Forbidden";
            case 404 :
                return "Not Found";
            case 409 :
                return "Conflict";
            case 412 :
                return "Precondition Failed";
            case 423 :
                return "Locked";
            case 500 :
                return "Internal Server Error";
            default :
                return "";
        }
    }

    private static String encode(String segment) {
        StringBuilder b = new StringBuilder();
        for (byte by : segment.getBytes(StandardCharsets.UTF_8)) {
            // Masking keeps byte values in 0 to 255 so non-ASCII bytes are not negative. For
            // example, "ä" gives the bytes C3 A4, written "%C3%A4".
            int c = by & 0xFF;
            // Letters, digits and the listed marks pass through. Everything else, such as a space
            // written as "%20", is percent-encoded.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                || "-_.~!$'()*,;=:@".indexOf(c) >= 0)
            {
                b.append((char) c);
            } else {
                b.append('%').append(String.format("%02X", c));
            }
        }
        return b.toString();
    }
}
