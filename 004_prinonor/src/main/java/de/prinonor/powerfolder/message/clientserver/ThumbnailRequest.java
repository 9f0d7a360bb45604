package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FileInfo;

/**
 * Asks for the thumbnail of a file.
 */
public class ThumbnailRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final FileInfo fileInfo;

    public ThumbnailRequest(String requestCode, FileInfo fileInfo) {
        super(requestCode);
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * @return true if the request code and the file are set
     */
    @Override
    public boolean isValid() {
        return super.isValid() && fileInfo != null;
    }
}
