package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Searches the files of a folder, below a path, by a keyword.
 */
public class FileSearchRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String folderId;
    private final String relativePath;
    private final String keyword;

    public FileSearchRequest(String requestCode, String folderId, String relativePath,
        String keyword)
    {
        super(requestCode);
        this.folderId = folderId;
        this.relativePath = relativePath;
        this.keyword = keyword;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * @return true if the request code and the folder and the keyword are set
     */
    @Override
    public boolean isValid() {
        return super.isValid() && folderId != null && keyword != null;
    }
}
