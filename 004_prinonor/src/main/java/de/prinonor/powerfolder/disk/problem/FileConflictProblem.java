package de.prinonor.powerfolder.disk.problem;

import de.prinonor.powerfolder.light.FileInfo;

/**
 * Two versions of a file were changed at the same time: one was kept, the other archived.
 */
public class FileConflictProblem extends Problem {

    private final FileInfo fileInfo;

    public FileConflictProblem(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    @Override
    public String getDescription() {
        return "Conflicting changes of " + fileInfo.getRelativeName();
    }
}
