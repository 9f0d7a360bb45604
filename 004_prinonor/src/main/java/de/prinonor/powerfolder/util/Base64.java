package de.prinonor.powerfolder.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with option flags: {@link #DONT_BREAK_LINES} leaves out the line breaks that are put after
 * every 76 characters otherwise, {@link #URL_SAFE} uses the URL and file name safe alphabet.
 */
public final class Base64 {

    public static final int NO_OPTIONS = 0;
    public static final int DONT_BREAK_LINES = 8;
    public static final int URL_SAFE = 16;

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, NO_OPTIONS);
    }

    public static String encodeBytes(byte[] source, int options) {
        if ((options & URL_SAFE) != 0) {
            return java.util.Base64.getUrlEncoder().encodeToString(source);
        }
        if ((options & DONT_BREAK_LINES) != 0) {
            return java.util.Base64.getEncoder().encodeToString(source);
        }
        return java.util.Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII))
            .encodeToString(source);
    }

    public static byte[] decode(String s) {
        return decode(s, NO_OPTIONS);
    }

    public static byte[] decode(String s, int options) {
        if ((options & URL_SAFE) != 0) {
            return java.util.Base64.getUrlDecoder().decode(s.trim());
        }
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    /**
     * Encodes the UTF-8 bytes of the string in one line.
     */
    public static String encodeString(String s) {
        return encodeBytes(s.getBytes(StandardCharsets.UTF_8), DONT_BREAK_LINES);
    }

    public static String decodeString(String s) {
        return new String(decode(s), StandardCharsets.UTF_8);
    }

    /**
     * Encodes the UTF-8 bytes of the string with the URL safe alphabet, in one line.
     */
    public static String encode4URL(String s) {
        return encodeBytes(s.getBytes(StandardCharsets.UTF_8), URL_SAFE | DONT_BREAK_LINES);
    }
}
