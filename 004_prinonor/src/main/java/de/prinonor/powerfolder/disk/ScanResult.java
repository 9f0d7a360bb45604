package de.prinonor.powerfolder.disk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.prinonor.powerfolder.light.FileInfo;

/**
 * The result of a scan of a folder: the files found new, changed and deleted.
 */
public class ScanResult {

    private final List<FileInfo> newFiles = new ArrayList<>();
    private final List<FileInfo> changedFiles = new ArrayList<>();
    private final List<FileInfo> deletedFiles = new ArrayList<>();

    public List<FileInfo> getNewFiles() {
        return Collections.unmodifiableList(newFiles);
    }

    public List<FileInfo> getChangedFiles() {
        return Collections.unmodifiableList(changedFiles);
    }

    public List<FileInfo> getDeletedFiles() {
        return Collections.unmodifiableList(deletedFiles);
    }

    void add(FileInfo before, FileInfo after) {
        if (after.isDeleted()) {
            deletedFiles.add(after);
        } else if (before == null || before.isDeleted()) {
            newFiles.add(after);
        } else {
            changedFiles.add(after);
        }
    }

    public boolean isChanged() {
        return !newFiles.isEmpty() || !changedFiles.isEmpty() || !deletedFiles.isEmpty();
    }

    @Override
    public String toString() {
        return "ScanResult: " + newFiles.size() + " new, " + changedFiles.size() + " changed, "
            + deletedFiles.size() + " deleted";
    }
}
