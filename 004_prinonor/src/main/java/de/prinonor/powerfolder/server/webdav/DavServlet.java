/*
 * Runs a WebDAV server on a DavStore by dispatching each request, by its exact HTTP method name,
 * to a handler in a map. service wraps every handled request in one store transaction: begin,
 * checkAuthentication, the handler, then commit, or rollback and an error status when a
 * DavException, ForbiddenException or SecurityException is thrown. Handlers are bound at
 * registration to the store, the single LockManager, the ConditionChecker and the DeleteHandler,
 * so setup must run before any request and before registering custom handlers. The inner handler
 * classes share the static helpers for HTTP and ISO dates, parent and child paths, ETags and
 * activelock XML.
 */
package de.prinonor.powerfolder.server.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import de.prinonor.powerfolder.server.webdav.exceptions.DavException;
import de.prinonor.powerfolder.server.webdav.exceptions.ForbiddenException;
import de.prinonor.powerfolder.server.webdav.exceptions.NotFoundException;
import de.prinonor.powerfolder.server.webdav.methods.ConditionChecker;
import de.prinonor.powerfolder.server.webdav.methods.DavMethodHandler;
import de.prinonor.powerfolder.server.webdav.methods.DeleteHandler;
import de.prinonor.powerfolder.server.webdav.methods.LockManager;

/**
 * A WebDAV servlet (RFC 4918, class 1 and 2) over a {@link DavStore}: OPTIONS, PROPFIND, GET,
 * HEAD, PUT, DELETE, MKCOL, COPY, MOVE, LOCK, UNLOCK and PROPPATCH. A subclass sets its store with
 * {@link #setup} and may register its own handler for a method. PROPFIND with depth infinity is
 * answered like depth 1; properties cannot be changed (PROPPATCH answers 403 for each).
 */
public class DavServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(DavServlet.class.getName());
    /**
     * Used when the Timeout header has no Second-N value: one hour.
     */
    private static final int DEFAULT_LOCK_SECONDS = 3600;
    /**
     * Upper bound for requested timeouts, 604800 seconds, so Second-999999 is cut to seven days.
     */
    private static final int MAX_LOCK_SECONDS = 7 * 24 * 3600;

    /** The store of the resources */
    protected DavStore rootHandler;

    /**
     * Keyed by the method name exactly as getMethod returns it; the key set also fills the Allow
     * header of OPTIONS and of 405 answers.
     */
    private final transient Map<String, DavMethodHandler> handlers = new HashMap<>();
    /**
     * One lock manager for all handlers, so locks taken by LOCK are the ones checkLocked consults
     * in PUT, DELETE, MKCOL, COPY, MOVE and PROPPATCH.
     */
    private final transient LockManager lockManager = new LockManager();
    /**
     * Both stay null until setup creates them.
     */
    private transient ConditionChecker conditionChecker;
    private transient DeleteHandler deleteHandler;
    /**
     * Read only by Put, to decide between creating a missing parent and answering 409.
     */
    private boolean lazyFolderCreationOnPut;

    /**
     * Sets the store and the handlers of all methods.
     *
     * @param defaultIndexFile
     *            not used: a GET of a collection lists its members
     * @param insteadOf404
     *            not used
     * @param noContentLengthHeaders
     *            not used
     * @param lazyFolderCreationOnPut
     *            true to create missing parent collections on PUT
     */
    public void setup(DavStore store, String defaultIndexFile,
        String insteadOf404, int noContentLengthHeaders,
        boolean lazyFolderCreationOnPut)
    {
        // Assigned before the registerMethod calls below, because bind takes the store as it is at
        // registration time.
        this.rootHandler = store;
        this.lazyFolderCreationOnPut = lazyFolderCreationOnPut;
        // The same COPY instance is handed to the condition checker and registered for COPY; MOVE
        // gets its own instance.
        Copy copy = new Copy(false);
        // Created before any registerMethod call so bind receives these helpers and not null.
        this.conditionChecker = new ConditionChecker(lockManager, copy);
        this.deleteHandler = new DeleteHandler(store, lockManager);
        registerMethod("OPTIONS", new Options());
        registerMethod("PROPFIND", new Propfind());
        registerMethod("PROPPATCH", new Proppatch());
        // GET and HEAD share one class; false makes HEAD set the same headers and skip the body.
        registerMethod("GET", new Get(true));
        registerMethod("HEAD", new Get(false));
        registerMethod("PUT", new Put());
        registerMethod("DELETE", new Delete());
        registerMethod("MKCOL", new Mkcol());
        registerMethod("COPY", copy);
        registerMethod("MOVE", new Copy(true));
        registerMethod("LOCK", new Lock());
        registerMethod("UNLOCK", new Unlock());
    }

    /**
     * Registers the handler of a method (in place of the one before).
     */
    public void registerMethod(String method, DavMethodHandler handler) {
        // bind captures the current store and helpers, so a handler registered before setup is
        // bound to nulls, and setup then replaces any handler of its twelve method names.
        handler.bind(rootHandler, lockManager, conditionChecker, deleteHandler);
        // A second registration under the same name replaces the first handler.
        handlers.put(method, handler);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Lookup is case-sensitive, so a lowercase method name finds no handler.
        DavMethodHandler handler = handlers.get(req.getMethod());
        // Before setup the store is null, so every request gets 405 even if handlers were
        // registered.
        if (handler == null || rootHandler == null) {
            resp.setHeader("Allow", String.join(", ", handlers.keySet()));
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        // Declared outside the try so the catch blocks can roll back; it stays null if begin
        // throws, and rollback then does nothing.
        DavContext context = null;
        try {
            context = rootHandler.begin(req.getUserPrincipal());
            // Runs inside the transaction, so what it throws passes through the same catches, for
            // example a ForbiddenException becomes 403.
            rootHandler.checkAuthentication(context);
            handler.handle(context, req, resp);
            // Handlers that answer with an error code return normally, so their transaction is
            // still committed. IOException and ServletException are not caught here and reach the
            // container with neither commit nor rollback.
            rootHandler.commit(context);
        } catch (ForbiddenException | SecurityException e) {
            rollback(context);
            sendError(resp, HttpServletResponse.SC_FORBIDDEN);
        } catch (NotFoundException e) {
            rollback(context);
            sendError(resp, HttpServletResponse.SC_NOT_FOUND);
        } catch (DavException e) {
            rollback(context);
            LOG.log(Level.WARNING, req.getMethod() + " " + req.getPathInfo()
                + " failed: " + e, e);
            sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * A failing rollback is only logged at FINE, so the status chosen by the caller is still sent.
     */
    private void rollback(DavContext context) {
        if (context != null) {
            try {
                rootHandler.rollback(context);
            } catch (DavException e) {
                LOG.log(Level.FINE, "Rollback failed: " + e);
            }
        }
    }

    private static void sendError(HttpServletResponse resp, int status)
        throws IOException
    {
        // Once a handler has flushed output, such as a PROPFIND multistatus, the response is
        // committed and sendError would throw IllegalStateException; the partial response then
        // stands.
        if (!resp.isCommitted()) {
            resp.sendError(status);
        }
    }

    /**
     * RFC 1123 form in GMT with English names from Locale.US; a new formatter per call because
     * SimpleDateFormat is not thread-safe. A null date prints as Thu, 01 Jan 1970 00:00:00 GMT.
     */
    private static String httpDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",
            Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date != null ? date : new Date(0));
    }

    /**
     * ISO 8601 in UTC for creationdate; null gives 1970-01-01T00:00:00Z.
     */
    private static String isoDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date != null ? date : new Date(0));
    }

    private static String parentOf(String path) {
        int i = path.lastIndexOf('/');
        // "/a/b" gives "/a", "/a" gives "/" because the slash is at index 0, and "a" with no slash
        // also gives "/".
        return i <= 0 ? "/" : path.substring(0, i);
    }

    private static String child(String parent, String name) {
        // Avoids a double slash: child("/", "x") is "/x", child("/a", "x") is "/a/x".
        return parent.endsWith("/") ? parent + name : parent + '/' + name;
    }

    private static String etag(String path, StoredObject so) {
        // A missing modification time counts as 0.
        long modified = so.getLastModified() != null ? so.getLastModified().getTime() : 0;
        // Quoted hex of path hash, modification time and length, for example a 255-byte file never
        // modified gives a value ending in "-0-ff"; it changes when any of the three changes.
        return "\"" + Integer.toHexString(path.hashCode()) + '-'
            + Long.toHexString(modified) + '-' + Long.toHexString(so.getContentLength()) + "\"";
    }

    // Methods ////////////////////////////////////////////////////////////////

    private class Options extends DavMethodHandler {
        @Override
        public void handle(DavContext ctx, HttpServletRequest req,
            HttpServletResponse resp)
        {
            // Advertises class 1 and class 2, the latter meaning LOCK and UNLOCK are supported.
            resp.setHeader("DAV", "1, 2");
            // Tells clients that honor this header to author through WebDAV.
            resp.setHeader("MS-Author-Via", "DAV");
            // Lists the registered names in HashMap order, custom registrations included.
            resp.setHeader("Allow", String.join(", ", handlers.keySet()));
            resp.setStatus(HttpServletResponse.SC_OK);
        }
    }

    private class Propfind extends DavMethodHandler {
        @Override
        public void handle(DavContext ctx, HttpServletRequest req,
            HttpServletResponse resp) throws IOException
        {
            String path = getPath(req);
            StoredObject so = store.getStoredObject(ctx, path);
            // Answered before the writer is opened, so sendError can still set the status.
            if (so == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Only Depth 0 limits the answer to the resource itself; 1, infinity or no header all
            // list one level of members.
            boolean members = !"0".equals(req.getHeader("Depth"));
            // 207 Multi-Status, set together with the content type before getWriter.
            resp.setStatus(207);
            resp.setContentType("text/xml; charset=UTF-8");
            PrintWriter w = resp.getWriter();
            w.print("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
            w.print("<D:multistatus xmlns:D=\"DAV:\">");
            writeResponse(w, req, path, so);
            if (members && so.isDirectory()) {
                String[] names = store.getChildrenNames(ctx, path);
                if (names != null) {
                    for (String name : names) {
                        String childPath = child(path, name);
                        StoredObject c = store.getStoredObject(ctx, childPath);
                        // A member that disappears between listing and lookup is skipped.
                        if (c != null) {
                            writeResponse(w, req, childPath, c);
                        }
                    }
                }
            }
            w.print("</D:multistatus>");
            w.flush();
        }

        private void writeResponse(PrintWriter w, HttpServletRequest req,
            String path, StoredObject so)
        {
            // The last path segment; the root gets an empty display name.
            String name = path.equals("/") ? "" : path.substring(path
                .lastIndexOf('/') + 1);
            String href = getHref(req, path);
            // Collection hrefs always end in a slash, so clients can resolve member names against
            // them.
            if (so.isDirectory() && !href.endsWith("/")) {
                href += '/';
            }
            w.print("<D:response><D:href>" + escape(href) + "</D:href>");
            w.print("<D:propstat><D:prop>");
            w.print("<D:displayname>" + escape(name) + "</D:displayname>");
            w.print("<D:creationdate>" + isoDate(so.getCreationDate()) + "</D:creationdate>");
            w.print("<D:getlastmodified>" + httpDate(so.getLastModified()) + "</D:getlastmodified>");
            if (so.isDirectory()) {
                w.print("<D:resourcetype><D:collection/></D:resourcetype>");
            } else {
                w.print("<D:resourcetype/>");
                w.print("<D:getcontentlength>" + so.getContentLength() + "</D:getcontentlength>");
                // The MIME type comes from the file name's extension through the servlet context,
                // defaulting to application/octet-stream.
                String type = getServletContext().getMimeType(name);
                w.print("<D:getcontenttype>" + escape(type != null ? type : "application/octet-stream")
                    + "</D:getcontenttype>");
                w.print("<D:getetag>" + escape(etag(path, so)) + "</D:getetag>");
            }
            w.print("<D:supportedlock>"
                + "<D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry>"
                + "<D:lockentry><D:lockscope><D:shared/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry>"
                + "</D:supportedlock>");
            w.print("<D:lockdiscovery>");
            // Each lock that getLocks returns for this path is written as an activelock element.
            for (LockManager.Lock lock : lockManager.getLocks(path)) {
                w.print(activeLock(lock, req));
            }
            w.print("</D:lockdiscovery>");
            // All properties go into one propstat with status 200.
            w.print("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>");
            w.print("</D:response>");
        }
    }

    private class Proppatch extends DavMethodHandler {
        /**
         * Group 2 captures the local name of the element right after each prop opening tag; in
         * "<D:prop><Z:color>" it is "color". Group 1, the optional prefix, is not used.
         */
        private final Pattern property = Pattern.compile("<(?:[\\w-]+:)?prop>\\s*<([\\w-]+:)?([\\w-]+)");

        @Override
        public void handle(DavContext ctx, HttpServletRequest req,
            HttpServletResponse resp) throws IOException
        {
            String path = getPath(req);
            if (store.getStoredObject(ctx, path) == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // A false result from checkLocked is answered 423 Locked with no body.
            if (!checkLocked(ctx, req, resp, lockManager, path)) {
                resp.setStatus(423);
                return;
            }
            // Reads the whole body as UTF-8 before any output.
            String body = new String(req.getInputStream().readAllBytes(),
                java.nio.charset.StandardCharsets.UTF_8);
            resp.setStatus(207);
            resp.setContentType("text/xml; charset=UTF-8");
            PrintWriter w = resp.getWriter();
            w.print("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
            w.print("<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>"
                + escape(getHref(req, path)) + "</D:href>");
            Matcher m = property.matcher(body);
            // Each matched property is reported 403 without its namespace; a body with no match
            // yields a response holding only the href.
            while (m.find()) {
                w.print("<D:propstat><D:prop><" + m.group(2)
                    + " xmlns=\"\"/></D:prop><D:status>HTTP/1.1 403 Forbidden</D:status></D:propstat>");
            }
            w.print("</D:response></D:multistatus>");
            w.flush();
        }
    }

    private class Get extends DavMethodHandler {
        private final boolean withBody;

        Get(boolean withBody) {
            this.withBody = withBody;
        }

        @Override
        public void handle(DavContext ctx, HttpServletRequest req,
            HttpServletResponse resp) throws IOException
        {
            String path = getPath(req);
            StoredObject so = store.getStoredObject(ctx, path);
            if (so == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Set for collections and files alike.
            resp.setHeader("Last-Modified", httpDate(so.getLastModified()));
            if (so.isDirectory()) {
                resp.setContentType("text/html; charset=UTF-8");
                // HEAD on a collection ends here, with headers but no listing.
                if (!withBody) {
                    return;
                }
                PrintWriter w = resp.getWriter();
                w.print("<html><body><ul>");
                String[] names = store.getChildrenNames(ctx, path);
                if (names != null) {
                    for (String name : names) {
                        // Each member link is built from the member's path through getHref, and
                        // both link and name are escaped.
                        w.print("<li><a href=\"" + escape(getHref(req, child(path, name)))
                            + "\">" + escape(name) + "</a></li>");
                    }
                }
                w.print("</ul></body></html>");
                w.flush();
                return;
            }
            String etag = etag(path, so);
            resp.setHeader("ETag", etag);
            // Compared as one exact string, so a list of ETags or "*" never matches and the full
            // answer follows.
            if (etag.equals(req.getHeader("If-None-Match"))) {
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            String type = getServletContext().getMimeType(name);
            resp.setContentType(type != null ? type : "application/octet-stream");
            // The length comes from the store object, not from the bytes copied below.
            resp.setContentLengthLong(so.getContentLength());
            // HEAD returns before the content stream is opened.
            if (!withBody) {
                return;
            }
            // try-with-resources closes the store's stream even when copying to the client fails.
            try (InputStream in = store.getResourceContent(ctx, path)) {
                OutputStream out = resp.getOutputStream();
                in.transferTo(out);
                out.flush();
            }
        }
    }

    private class Put extends DavMethodHandler {
        @Override
        public void handle(DavContext ctx, HttpServletRequest req,
            HttpServletResponse resp) throws IOException
        {
            String path = getPath(req);
            // The lock check comes before any parent check or store change.
            if (!checkLocked(ctx, req, resp, lockManager, path)) {
                resp.setStatus(423);
                return;
            }
            StoredObject parent = store.getStoredObject(ctx, parentOf(path));
            // Only the immediate parent is passed to createFolder: PUT /a/b/c.txt creates /a/b. A
            // parent that exists but is a file is answered 409 whatever the flag.
            if (parent == null && lazyFolderCreationOnPut) {
                store.createFolder(ctx, parentOf(path));
            } else if (parent == null || !parent.isDirectory()) {
                resp.sendError(HttpServletResponse.SC_CONFLICT);
                return;
            }
            StoredObject so = store.getStoredObject(ctx, path);
            // A PUT onto a collection is refused with 405.
            if (so != null && so.isDirectory()) {
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
            if (so == null) {
                // A new resource is first created empty and then filled below.
                store.createResource(ctx, path);
            }
            store.setResourceContent(ctx, path, req.getInputStream(),
                req.getContentType(), req.getCharacterEncoding());
            // so was read before createResource, so a new file gets 201 Created and an overwritten
            // one 204 No Content.
            resp.setStatus(so == null
                ? HttpServletResponse.SC_CREATED
                : HttpServletResponse.SC_NO_CONTENT);
        }
    }

    private class Delete extends DavMethodHandler {
        @Override
        public void handle(DavContext ctx, HttpServletRequest req,
            HttpServletResponse resp) throws IOException
        {
            String path = getPath(req);
            if (!checkLocked(ctx, req, resp, lockManager, path)) {
                resp.setStatus(423);
                return;
            }
            // The delete handler fills this map with path to status for each part it could not
            // delete.
            Hashtable<String, Integer> errors = new Hashtable<>();
            deleteHandler.handleDelete(ctx, path, errors, req, resp);
            // No errors gives 204; a single error on the target itself is sent as a plain status;
            // anything else becomes a multistatus.
            if (errors.isEmpty()) {
                resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else if (errors.size() == 1 && errors.containsKey(path)) {
                resp.sendError(errors.get(path));
            } else {
                sendMultiStatus(req, resp, errors);
            }
        }
    }

    private class Mkcol extends DavMethodHandler {
        @Override
        public void handle(DavContext ctx, HttpServletRequest req,
            HttpServletResponse resp) throws IOException
        {
            String path = getPath(req);
            // A MKCOL with a body is refused with 415; an unknown length (-1) passes.
            if (req.getContentLengthLong() > 0) {
                resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
                return;
            }
            if (store.getStoredObject(ctx, path) != null) {
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
            // The parent must exist, else 409 Conflict.
            if (store.getStoredObject(ctx, parentOf(path)) == null) {
                resp.sendError(HttpServletResponse.SC_CONFLICT);
                return;
            }
            // The lock is checked on the parent, since adding a member changes the parent
            // collection.
            if (!checkLocked(ctx, req, resp, lockManager, parentOf(path))) {
                resp.setStatus(423);
                return;
            }
            store.createFolder(ctx, path);
            resp.setStatus(HttpServletResponse.SC_CREATED);
        }
    }

    /**
     * COPY, and MOVE as copy and delete.
     */
    private class Copy extends DavMethodHandler {
        private final boolean move;

        Copy(boolean move) {
            this.move = move;
        }

        @Override
        public void handle(DavContext ctx, HttpServletRequest req,
            HttpServletResponse resp) throws IOException
        {
            String path = getPath(req);
            String destination = getDestinationPath(req);
            // A missing or unusable Destination header gives 400.
            if (destination == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // Copying or moving a resource onto itself is refused with 403.
            if (destination.equals(path)) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            StoredObject so = store.getStoredObject(ctx, path);
            if (so == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // && binds tighter than ||: COPY checks only the destination's lock, while MOVE checks
            // the source first and, when that fails, answers 423 without checking the destination.
            if (move && !checkLocked(ctx, req, resp, lockManager, path)
                || !checkLocked(ctx, req, resp, lockManager, destination))
            {
                resp.setStatus(423);
                return;
            }
            // The destination's parent must exist, else 409.
            if (store.getStoredObject(ctx, parentOf(destination)) == null) {
                resp.sendError(HttpServletResponse.SC_CONFLICT);
                return;
            }
            boolean exists = store.getStoredObject(ctx, destination) != null;
            if (exists) {
                // Overwrite: F on an existing destination gives 412; an absent header or T lets
                // the old destination be deleted first.
                if ("F".equalsIgnoreCase(req.getHeader("Overwrite"))) {
                    resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return;
                }
                Hashtable<String, Integer> errors = new Hashtable<>();
                deleteHandler.handleDelete(ctx, destination, errors, req, resp);
                // When the old destination cannot be fully deleted, the errors go out as
                // multistatus and nothing is copied.
                if (!errors.isEmpty()) {
                    sendMultiStatus(req, resp, errors);
                    return;
                }
            }
            // MOVE copies first and deletes the source afterwards; if that deletion fails, the
            // copy stays and a multistatus reports the failures.
            copy(ctx, path, destination, so);
            if (move) {
                Hashtable<String, Integer> errors = new Hashtable<>();
                deleteHandler.handleDelete(ctx, path, errors, req, resp);
                if (!errors.isEmpty()) {
                    sendMultiStatus(req, resp, errors);
                    return;
                }
            }
            // 204 when an existing destination was replaced, 201 when it is new.
            resp.setStatus(exists
                ? HttpServletResponse.SC_NO_CONTENT
                : HttpServletResponse.SC_CREATED);
        }

        private void copy(DavContext ctx, String from, String to, StoredObject so)
            throws IOException
        {
            // Recursive: each folder is created before its members are copied into it; members
            // that vanish between listing and lookup are skipped.
            if (so.isDirectory()) {
                store.createFolder(ctx, to);
                String[] names = store.getChildrenNames(ctx, from);
                if (names != null) {
                    for (String name : names) {
                        StoredObject c = store.getStoredObject(ctx, child(from, name));
                        if (c != null) {
                            copy(ctx, child(from, name), child(to, name), c);
                        }
                    }
                }
            } else {
                store.createResource(ctx, to);
                try (InputStream in = store.getResourceContent(ctx, from)) {
                    // Content is copied with no content type or encoding, as both are passed as
                    // null.
                    store.setResourceContent(ctx, to, in, null, null);
                }
            }
        }
    }

    private class Lock extends DavMethodHandler {
        /**
         * DOTALL lets the non-greedy group span lines and keep nested XML such as an href element;
         * only the first owner element is used.
         */
        private final Pattern owner = Pattern.compile("<(?:[\\w-]+:)?owner>(.*?)</(?:[\\w-]+:)?owner>", Pattern.DOTALL);
        /**
         * Captures the first opaquelocktoken inside angle brackets in the If header.
         */
        private final Pattern token = Pattern.compile("<(opaquelocktoken:[^>]+)>");

        @Override
        public void handle(DavContext ctx, HttpServletRequest req,
            HttpServletResponse resp) throws IOException
        {
            String path = getPath(req);
            int timeout = timeout(req.getHeader("Timeout"));
            String body = new String(req.getInputStream().readAllBytes(),
                java.nio.charset.StandardCharsets.UTF_8);
            LockManager.Lock lock;
            // An empty body is a refresh of an existing lock, not a new lock.
            if (body.trim().isEmpty()) {
                // Refresh of a lock named in the If header
                Matcher m = token.matcher(String.valueOf(req.getHeader("If")));
                lock = m.find() ? lockManager.refresh(m.group(1), timeout) : null;
                if (lock == null) {
                    resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return;
                }
            } else {
                // A plain substring test: the lock is exclusive unless the word shared appears
                // anywhere in the body.
                boolean exclusive = !body.contains("shared");
                // Only depths 0 and infinity (-1) exist here; Depth 1 or no header gives infinity.
                int depth = "0".equals(req.getHeader("Depth")) ? 0 : -1;
                Matcher m = owner.matcher(body);
                // Without an owner element the remote user's name is used, or the text "null" when
                // there is none.
                String lockOwner = m.find() ? m.group(1).trim() : String
                    .valueOf(req.getRemoteUser());
                // The nanoTime suffix makes each key unique so getLock finds exactly this lock;
                // owner "w" at time 42 gives "w@42", which activeLock prints again as "w".
                String ownerKey = lockOwner + '@' + System.nanoTime();
                if (!lockManager.lock(ctx, path, ownerKey, exclusive, depth,
                    timeout, false))
                {
                    // A conflicting lock gives 423 Locked.
                    resp.setStatus(423);
                    return;
                }
                lock = lockManager.getLock(path, ownerKey);
                // Locking an unmapped URL creates an empty file and answers 201; otherwise the
                // status stays at the default 200.
                if (store.getStoredObject(ctx, path) == null) {
                    // Lock-null resource: an empty file
                    store.createResource(ctx, path);
                    resp.setStatus(HttpServletResponse.SC_CREATED);
                }
            }
            // Sent for new and refreshed locks alike.
            resp.setHeader("Lock-Token", "<" + lock.getToken() + ">");
            resp.setContentType("text/xml; charset=UTF-8");
            PrintWriter w = resp.getWriter();
            w.print("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
            w.print("<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery>");
            w.print(activeLock(lock, req));
            w.print("</D:lockdiscovery></D:prop>");
            w.flush();
        }

        /**
         * Second-600 gives 600, Infinite or no header gives 3600, Second-700000 is capped at
         * 604800, and a number too long for int also gives 604800. Only the first Second- value
         * counts.
         */
        private int timeout(String header) {
            if (header != null) {
                Matcher m = Pattern.compile("Second-(\\d+)").matcher(header);
                if (m.find()) {
                    try {
                        return Math.min(MAX_LOCK_SECONDS, Integer.parseInt(m.group(1)));
                    } catch (NumberFormatException e) {
                        return MAX_LOCK_SECONDS;
                    }
                }
            }
            return DEFAULT_LOCK_SECONDS;
        }
    }

    private class Unlock extends DavMethodHandler {
        @Override
        public void handle(DavContext ctx, HttpServletRequest req,
            HttpServletResponse resp) throws IOException
        {
            String header = req.getHeader("Lock-Token");
            // Removes angle brackets and whitespace, so "<opaquelocktoken:x>" becomes
            // "opaquelocktoken:x".
            String token = header == null ? null : header.replaceAll("[<>\\s]", "");
            // The lock is found by token alone; the request URI is not used.
            LockManager.Lock lock = token == null ? null : lockManager.findByToken(token);
            if (lock == null) {
                // A missing or unknown token gives 409 Conflict.
                resp.sendError(HttpServletResponse.SC_CONFLICT);
                return;
            }
            // Unlocks on the lock's own path, which may differ from the request's path.
            lockManager.unlock(ctx, lock.getPath(), token);
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    private static String activeLock(LockManager.Lock lock,
        HttpServletRequest req)
    {
        // Depth below 0 prints infinity, anything else 0; the "@digits" suffix that Lock added to
        // the owner key is stripped, and the timeout shows the lock's remaining seconds.
        return "<D:activelock><D:locktype><D:write/></D:locktype><D:lockscope>"
            + (lock.isExclusive() ? "<D:exclusive/>" : "<D:shared/>")
            + "</D:lockscope><D:depth>" + (lock.getDepth() < 0 ? "infinity" : "0")
            + "</D:depth><D:owner>" + lock.getOwner().replaceAll("@\\d+$", "")
            + "</D:owner><D:timeout>Second-" + lock.getSecondsLeft()
            + "</D:timeout><D:locktoken><D:href>" + lock.getToken()
            + "</D:href></D:locktoken></D:activelock>";
    }

    /**
     * @return the locks on the path (for subclasses that report them).
     */
    protected List<LockManager.Lock> getLocks(String path) {
        // Delegates to the lock manager shared by all handlers.
        return lockManager.getLocks(path);
    }
}
