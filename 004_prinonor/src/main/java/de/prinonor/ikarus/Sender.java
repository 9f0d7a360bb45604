/*
 * Scans one file per call by opening a new socket to the ICAP server named in the configuration.
 * It sends the file as the chunked body of a RESPMOD request and parses only the status line and
 * headers of the answer. send runs the steps in order: scanServerUri checks the configured URL,
 * writeRequest writes the ICAP header, an encapsulated HTTP response header and the body, and
 * readVerdict turns the answer into a Result. Calls share only the controller, and each connection
 * is closed when send returns or throws.
 */
package de.prinonor.ikarus;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sends a file to the scan server configured under {@code ikarus.scanserver.url}
 * (e.g. {@code icap://scanserver:1344/avscan}) as an ICAP RESPMOD request (RFC 3507) and reads
 * its verdict: 204 means clean; a 200 answer names the malware in its X-Infection-Found
 * (Threat=...) and X-Virus-ID headers.
 */
public class Sender {

    /**
     * Used when the URL names no port, since URI.getPort() gives -1 then.
     */
    private static final int DEFAULT_PORT = 1344;
    /**
     * Five minutes, applied both to the connect and, through setSoTimeout, to each blocking read
     * of the answer, so a slow scan fails only if a single read waits longer than this.
     */
    private static final int TIMEOUT_MILLIS = 5 * 60 * 1000;
    /**
     * The file goes out in chunks of at most 64 KiB, so a full chunk's size line reads 10000 in
     * hex.
     */
    private static final int CHUNK_SIZE = 64 * 1024;

    private final Controller controller;

    public Sender(Controller controller) {
        Reject.ifNull(controller, "Controller");
        this.controller = controller;
    }

    /**
     * Scans the content of the file.
     *
     * @throws IOException if the file cannot be read or the scan server gives no verdict.
     */
    public Result send(Path file) throws IOException {
        URI uri = scanServerUri();
        int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), port), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            OutputStream out = socket.getOutputStream();
            writeRequest(out, uri, port, file);
            return readVerdict(new BufferedInputStream(socket.getInputStream()));
        }
    }

    private URI scanServerUri() throws IOException {
        String url = ConfigurationServerEntry.IKARUS_SCANSERVER_URL.getValue(controller);
        try {
            URI uri = new URI(url == null ? "" : url.trim());
            // A missing setting is parsed as an empty URI, which has no scheme, so it fails this
            // check just like an http URL or an icap URL without a host.
            if (!"icap".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                throw new IOException("Scan server URL is not an icap:// URL: " + url);
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IOException("Illegal scan server URL: " + url, e);
        }
    }

    private void writeRequest(OutputStream out, URI uri, int port, Path file)
        throws IOException
    {
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String resHeader = "HTTP/1.1 200 OK\r\n"
            + "Content-Length: " + Files.size(file) + "\r\n\r\n";
        // res-body is the offset of the body inside the encapsulated part, that is, the length of
        // the HTTP header; with ASCII, chars and bytes match. For a 1234-byte file that header is
        // 17 + 22 + 2 = 41 bytes, so res-body=41.
        String icapHeader = "RESPMOD icap://" + uri.getHost() + ":" + port + path + " ICAP/1.0\r\n"
            + "Host: " + uri.getHost() + "\r\n"
            + "Allow: 204\r\n"
            + "Encapsulated: res-hdr=0, res-body=" + resHeader.length() + "\r\n\r\n";
        out.write(icapHeader.getBytes(StandardCharsets.US_ASCII));
        out.write(resHeader.getBytes(StandardCharsets.US_ASCII));
        byte[] buf = new byte[CHUNK_SIZE];
        try (InputStream in = Files.newInputStream(file)) {
            int read;
            while ((read = in.read(buf)) > 0) {
                out.write((Integer.toHexString(read) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(buf, 0, read);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        }
        // The zero-length chunk ends the body, and the flush is needed because the answer is read
        // from the same socket right after.
        out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private Result readVerdict(InputStream in) throws IOException {
        String status = readLine(in);
        if (status == null || !status.startsWith("ICAP/")) {
            throw new IOException("No ICAP answer from the scan server: " + status);
        }
        // A status line with no space has no parts[1]; the index error is caught below and turned
        // into an IOException, like a non-numeric code.
        String[] parts = status.split(" ", 3);
        int code;
        try {
            code = Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            throw new IOException("Illegal ICAP status line: " + status);
        }
        Map<String, String> headers = new HashMap<>();
        // Headers are read up to the blank line or the end of the stream. Keys are lowercased so
        // that lookups ignore case, and a repeated header keeps its last value. A body after the
        // headers is never read.
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                    line.substring(colon + 1).trim());
            }
        }
        // The request sent Allow: 204, so the server can answer 204 without a body to say the file
        // is clean.
        if (code == 204) {
            return new Result(false, null, null);
        }
        if (code != 200) {
            throw new IOException("Scan server answered " + status);
        }
        String threat = attribute(headers.get("x-infection-found"), "Threat");
        String virusId = headers.get("x-virus-id");
        // A 200 without either header counts as clean. If only one header is present, it fills
        // both fields of the Result: Threat=X alone gives name X and signature id X.
        if (threat == null && virusId == null) {
            // The server passed the file through unchanged.
            return new Result(false, null, null);
        }
        return new Result(true, threat != null ? threat : virusId,
            virusId != null ? virusId : threat);
    }

    /**
     * @return the value of "name=value;" in a header such as "Type=0; Resolution=2; Threat=X;".
     */
    private static String attribute(String header, String name) {
        if (header == null) {
            return null;
        }
        // For "Type=0; Resolution=2; Threat=X;" the parts are Type=0, Resolution=2 and Threat=X.
        // The first name that matches, ignoring case, wins, and the split limit keeps any further
        // '=' inside the value.
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(name)) {
                return kv[1].trim();
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads byte by byte, which is why send wraps the socket stream in a buffer. Every CR is
        // dropped, not only one before LF. A bare CRLF gives an empty string, which ends the
        // header loop; null comes only when the stream ends before any byte.
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.US_ASCII.name());
    }
}
