package de.prinonor.powerfolder.disk.problem;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * The storage of the folder (its directory on disk) is not reachable.
 */
public class DeviceDisconnectedProblem extends Problem {

    private final FolderInfo folderInfo;

    public DeviceDisconnectedProblem(FolderInfo folderInfo) {
        this.folderInfo = folderInfo;
    }

    @Override
    public String getDescription() {
        return "The storage of " + folderInfo.getName() + " is disconnected";
    }
}
