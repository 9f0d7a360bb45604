package de.prinonor.powerfolder.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stream helpers.
 */
public final class StreamUtils {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * Copies the whole stream into out. Neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copyToStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Copies the file's content into out. The output stream is not closed.
     */
    public static long copyToStream(Path file, OutputStream out) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return copyToStream(in, out);
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readIntoByteArray(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyToStream(input, out);
            return out.toByteArray();
        }
    }

    /**
     * Reads exactly len bytes into buffer at offset.
     *
     * @throws EOFException if the stream ends before
     */
    public static void read(InputStream in, byte[] buffer, int offset, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int read = in.read(buffer, offset + done, len - done);
            if (read < 0) {
                throw new EOFException("Stream ended after " + done + " of " + len + " bytes");
            }
            done += read;
        }
    }
}
