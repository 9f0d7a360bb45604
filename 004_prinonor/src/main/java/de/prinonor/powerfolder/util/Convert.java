package de.prinonor.powerfolder.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between bytes and values.
 */
public final class Convert {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private Convert() {
    }

    /**
     * @return the int of the first four bytes, most significant byte first.
     */
    public static int convert2Int(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8)
            | (bytes[3] & 0xFF);
    }
}
