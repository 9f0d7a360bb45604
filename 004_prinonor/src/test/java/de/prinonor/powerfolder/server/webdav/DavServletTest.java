/*
 * Runs DavServlet in an embedded Jetty server on a loopback port, backed by an in-memory store,
 * and drives it with WebDAV requests through the JDK HTTP client. The store keeps files and
 * directories in the entries map by path, a null value marking a directory; JUnit makes a fresh
 * instance per test, so each test starts with only the root. Tests assert on status codes and on
 * pieces of the returned XML or content.
 */
package de.prinonor.powerfolder.server.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.prinonor.powerfolder.server.webdav.exceptions.NotFoundException;

class DavServletTest {

    private Server server;
    private String base;
    private final HttpClient http = HttpClient.newHttpClient();

    /** Files (content) and directories (null) by path */
    private final Map<String, byte[]> entries = new TreeMap<>();

    @BeforeEach
    void start() throws Exception {
        // Without this, getStoredObject("/") would return null, as it does for a missing path.
        entries.put("/", null);
        server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        // Overriding init means the servlet's only configuration is this setup call with the
        // memory store.
        context.addServlet(new ServletHolder(new DavServlet() {
            @Override
            public void init() {
                setup(new MemoryStore(), null, null, -1, false);
            }
        }), "/webdav/*");
        server.setHandler(context);
        server.start();
        // Port 0 let Jetty pick a free port, so it is read back after start; base ends in the
        // /webdav mapping, which response hrefs also carry.
        base = "http://127.0.0.1:" + server.getURI().getPort() + "/webdav";
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    @Test
    void putThenListAndRead() throws Exception {
        assertEquals(201, send("PUT", "/a.txt", "hello", Map.of()).statusCode());
        assertEquals(201, send("MKCOL", "/docs", null, Map.of()).statusCode());
        // MKCOL on a path that already exists is refused with 405.
        assertEquals(405, send("MKCOL", "/docs", null, Map.of()).statusCode());

        // Depth 1 lists the root and its direct children; a directory's href ends with a slash.
        HttpResponse<String> list = send("PROPFIND", "/", null, Map.of("Depth", "1"));
        assertEquals(207, list.statusCode());
        assertTrue(list.body().contains("<D:href>/webdav/a.txt</D:href>"), list.body());
        assertTrue(list.body().contains("<D:getcontentlength>5</D:getcontentlength>"));
        assertTrue(list.body().contains("<D:href>/webdav/docs/</D:href>"));

        assertEquals("hello", send("GET", "/a.txt", null, Map.of()).body());
        assertEquals(404, send("GET", "/missing.txt", null, Map.of()).statusCode());
        // A PUT under a folder that does not exist gives 409 rather than creating the folder.
        assertEquals(409, send("PUT", "/nodir/b.txt", "x", Map.of()).statusCode());
    }

    @Test
    void lockedResourceNeedsItsToken() throws Exception {
        send("PUT", "/a.txt", "one", Map.of());
        HttpResponse<String> lock = send("LOCK", "/a.txt",
            "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
                + "<D:locktype><D:write/></D:locktype><D:owner>me</D:owner></D:lockinfo>",
            Map.of("Timeout", "Second-60"));
        assertEquals(200, lock.statusCode());
        // The lock token comes back in the Lock-Token header, and later requests must quote it.
        String token = lock.headers().firstValue("Lock-Token").orElse(null);
        assertNotNull(token);

        // Without the token, both a write and a second lock get 423.
        assertEquals(423, send("PUT", "/a.txt", "two", Map.of()).statusCode());
        assertEquals(423, send("LOCK", "/a.txt", "<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope></D:lockinfo>",
            Map.of()).statusCode());
        // The If header carries the token in parentheses; overwriting an existing file answers
        // 204, not 201.
        assertEquals(204, send("PUT", "/a.txt", "two", Map.of("If", "(" + token + ")")).statusCode());
        assertEquals(204, send("UNLOCK", "/a.txt", null, Map.of("Lock-Token", token)).statusCode());
        assertEquals(204, send("PUT", "/a.txt", "three", Map.of()).statusCode());
        assertEquals("three", send("GET", "/a.txt", null, Map.of()).body());
    }

    @Test
    void moveCopiesAndDeletesTheSource() throws Exception {
        send("PUT", "/a.txt", "moved", Map.of());
        send("PUT", "/c.txt", "keep", Map.of());
        // The memory store's renameResource returns false, so this MOVE can only succeed through
        // the store's create, content and remove calls.
        assertEquals(201, send("MOVE", "/a.txt", null,
            Map.of("Destination", base + "/b.txt")).statusCode());
        assertEquals(404, send("GET", "/a.txt", null, Map.of()).statusCode());
        assertEquals("moved", send("GET", "/b.txt", null, Map.of()).body());

        // Overwrite F forbids replacing an existing target, so the copy onto c.txt fails with 412
        // and c.txt keeps its content.
        assertEquals(412, send("COPY", "/b.txt", null,
            Map.of("Destination", base + "/c.txt", "Overwrite", "F")).statusCode());
        assertEquals("keep", send("GET", "/c.txt", null, Map.of()).body());
    }

    private HttpResponse<String> send(String method, String path, String body,
        Map<String, String> headers) throws IOException, InterruptedException
    {
        // HttpRequest.method takes any verb, such as PROPFIND or MKCOL; a null body sends no
        // request body.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).method(
            method, body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body));
        headers.forEach(b::header);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The resources in memory */
    private class MemoryStore implements DavStore {
        @Override
        public DavContext begin(Principal principal) {
            // The context only carries the principal, so authentication, commit and rollback have
            // nothing to do.
            return () -> principal;
        }

        @Override
        public void checkAuthentication(DavContext dc) {
        }

        @Override
        public void commit(DavContext dc) {
        }

        @Override
        public void rollback(DavContext dc) {
        }

        @Override
        public void createFolder(DavContext dc, String uri) {
            entries.put(uri, null);
        }

        @Override
        public void createResource(DavContext dc, String uri) {
            entries.put(uri, new byte[0]);
        }

        @Override
        public long setResourceContent(DavContext dc, String uri, InputStream content,
            String contentType, String characterEncoding)
        {
            try {
                byte[] data = content.readAllBytes();
                entries.put(uri, data);
                return data.length;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String[] getChildrenNames(DavContext dc, String uri) {
            // For "/" the prefix stays "/", and for "/docs" it becomes "/docs/"; an entry is a
            // child only if text follows the prefix and that text holds no further slash, so
            // "/docs/x" counts and "/docs/x/y" does not.
            String prefix = uri.endsWith("/") ? uri : uri + '/';
            List<String> names = new ArrayList<>();
            for (String p : entries.keySet()) {
                if (p.startsWith(prefix) && p.length() > prefix.length()
                    && p.indexOf('/', prefix.length()) < 0)
                {
                    names.add(p.substring(prefix.length()));
                }
            }
            return names.toArray(new String[0]);
        }

        @Override
        public void removeObject(DavContext dc, String uri) {
            // Removes the path and everything below it; matching on uri plus a slash keeps "/a"
            // from taking a sibling "/ab".
            entries.keySet().removeIf(p -> p.equals(uri) || p.startsWith(uri + '/'));
        }

        @Override
        public InputStream getResourceContent(DavContext dc, String uri) {
            // A directory maps to null too, so asking for a folder's content reports not found,
            // just as for a missing path.
            byte[] data = entries.get(uri);
            if (data == null) {
                throw new NotFoundException(uri);
            }
            return new ByteArrayInputStream(data);
        }

        @Override
        public long getResourceLength(DavContext dc, String uri) {
            return entries.get(uri).length;
        }

        @Override
        public StoredObject getStoredObject(DavContext dc, String uri) {
            // containsKey tells a missing path from a directory, since get gives null for both.
            if (!entries.containsKey(uri)) {
                return null;
            }
            byte[] data = entries.get(uri);
            StoredObject so = new StoredObject();
            so.setDirectory(data == null);
            so.setContentLength(data == null ? 0 : data.length);
            so.setCreationDate(new Date(0));
            so.setLastModified(new Date(0));
            return so;
        }

        @Override
        public boolean renameResource(DavContext dc, String uri, String newUri) {
            return false;
        }

        @Override
        public void shutdown() {
        }
    }
}
