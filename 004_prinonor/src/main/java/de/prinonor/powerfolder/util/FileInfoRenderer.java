package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FileInfo;

/**
 * Renders files for the web pages (the templates call it as "render").
 */
public class FileInfoRenderer {

    private final Controller controller;

    public FileInfoRenderer(Controller controller) {
        this.controller = controller;
    }

    /**
     * @return the size, e.g. "1.5 MB", or "" for directories.
     */
    public String size(FileInfo fileInfo) {
        return fileInfo.isDiretory() ? "" : Format.formatBytesShort(fileInfo.getSize());
    }

    /**
     * @return the date of the last change.
     */
    public String modified(FileInfo fileInfo) {
        return Format.formatDateShort(fileInfo.getModifiedDate());
    }

    /**
     * @return true if someone locked the file.
     */
    public boolean locked(FileInfo fileInfo) {
        return fileInfo.isLocked(controller);
    }
}
