package de.prinonor.powerfolder.disk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import de.prinonor.powerfolder.light.FileInfo;

/**
 * The result of a scan of a folder: the files found new, changed and deleted.
 */
public class ScanResult {

    private final List<FileInfo> newFiles = new ArrayList<>();
    private final List<FileInfo> changedFiles = new ArrayList<>();
    private final List<FileInfo> deletedFiles = new ArrayList<>();
    private final List<FileInfo> restoredFiles = new ArrayList<>();

    public List<FileInfo> getNewFiles() {
        return Collections.unmodifiableList(newFiles);
    }

    public List<FileInfo> getChangedFiles() {
        return Collections.unmodifiableList(changedFiles);
    }

    public List<FileInfo> getDeletedFiles() {
        return Collections.unmodifiableList(deletedFiles);
    }

    /**
     * @return the files that were deleted and are back.
     */
    public List<FileInfo> getRestoredFiles() {
        return Collections.unmodifiableList(restoredFiles);
    }

    /**
     * @return the moved files, by their old version: none, as the scan sees a move as a deletion
     *         and a new file.
     */
    public Map<FileInfo, FileInfo> getMovedFiles() {
        return Collections.emptyMap();
    }

    void add(FileInfo before, FileInfo after) {
        if (after.isDeleted()) {
            deletedFiles.add(after);
        } else if (before != null && before.isDeleted()) {
            restoredFiles.add(after);
        } else if (before == null) {
            newFiles.add(after);
        } else {
            changedFiles.add(after);
        }
    }

    public boolean isChangeDetected() {
        return !newFiles.isEmpty() || !changedFiles.isEmpty() || !deletedFiles.isEmpty() || !restoredFiles.isEmpty();
    }

    @Override
    public String toString() {
        return "ScanResult: " + newFiles.size() + " new, " + changedFiles.size() + " changed, "
            + deletedFiles.size() + " deleted, " + restoredFiles.size() + " restored";
    }
}
