package de.prinonor.powerfolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Kinds of documents by their file name extensions.
 */
public enum DocumentType {

    IMAGE("jpg", "jpeg", "png", "gif", "bmp", "webp", "svg", "tif", "tiff"),
    VIDEO("mp4", "m4v", "webm", "ogv", "mov", "avi", "mkv"),
    AUDIO("mp3", "m4a", "ogg", "oga", "wav", "flac", "aac"),
    TEXT("txt", "md", "csv", "log", "xml", "json");

    private final List<String> extensions;

    DocumentType(String... extensions) {
        this.extensions = Collections.unmodifiableList(Arrays.asList(extensions));
    }

    /**
     * @return the extensions in lower case, without dot.
     */
    public List<String> getExtensions() {
        return extensions;
    }

    /**
     * @return a regular expression that matches the extensions, e.g. "jpg|jpeg|png".
     */
    public String toRegExp() {
        return String.join("|", extensions);
    }
}
