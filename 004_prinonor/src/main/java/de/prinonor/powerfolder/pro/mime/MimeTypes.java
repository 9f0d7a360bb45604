package de.prinonor.powerfolder.pro.mime;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

/**
 * The MIME types of files by the extension of their name.
 */
public final class MimeTypes {
    /**
     * Types of the web that the JDK's table does not hold.
     */
    private static final Map<String, String> EXTRA = Map.of(
        "woff", "font/woff",
        "woff2", "font/woff2",
        "ttf", "font/ttf",
        "ico", "image/x-icon",
        "webp", "image/webp",
        "webm", "video/webm");
    private static final FileNameMap JDK_TYPES = URLConnection.getFileNameMap();

    private MimeTypes() {
    }

    /**
     * @param name
     *            a file name or path, or just an extension (e.g. "ZIP")
     * @return the MIME type, null if unknown
     */
    public static String getMimeType(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String lower = name.trim().toLowerCase(Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        int slash = Math.max(lower.lastIndexOf('/'), lower.lastIndexOf('\\'));
        String extension = dot > slash ? lower.substring(dot + 1) : lower.substring(slash + 1);
        String extra = EXTRA.get(extension);
        return extra != null ? extra : JDK_TYPES.getContentTypeFor("file." + extension);
    }

    /**
     * @return the content type to send a resource with, as {@link #getMimeType(String)}
     */
    public static String getContentType(String resource) {
        return getMimeType(resource);
    }
}
