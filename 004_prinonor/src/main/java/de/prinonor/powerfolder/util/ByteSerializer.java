package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads data of a known length from streams, reusing its buffer where it fits.
 */
public class ByteSerializer {

    private byte[] buffer = new byte[0];

    /**
     * @return exactly len bytes of the stream (a new array of that length).
     */
    public byte[] read(InputStream in, int len) throws IOException {
        if (buffer.length < len) {
            buffer = new byte[len];
        }
        StreamUtils.read(in, buffer, 0, len);
        byte[] data = new byte[len];
        System.arraycopy(buffer, 0, data, 0, len);
        return data;
    }
}
