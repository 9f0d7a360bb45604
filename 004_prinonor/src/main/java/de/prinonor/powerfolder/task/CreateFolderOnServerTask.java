package de.prinonor.powerfolder.task;

import java.io.UncheckedIOException;
import java.nio.file.Path;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.PathUtils;

/**
 * Sees to it that the server holds the folder of the account: this program is the server (a
 * single node), so the folder is created here if it is not yet, below the folders base directory.
 */
public class CreateFolderOnServerTask extends PersistentTask {

    private static final long serialVersionUID = 1L;

    private final AccountInfo account;
    private final FolderInfo folderInfo;
    private final SyncProfile syncProfile;

    /**
     * @param syncProfile
     *            the profile of the folder on the server; null for the default
     */
    public CreateFolderOnServerTask(AccountInfo account, FolderInfo folderInfo, SyncProfile syncProfile) {
        this.account = account;
        this.folderInfo = folderInfo;
        this.syncProfile = syncProfile;
    }

    @Override
    public boolean execute(Controller controller) {
        if (controller.getFolderRepository().hasJoinedFolder(folderInfo)) {
            return true;
        }
        try {
            Path dir = PathUtils.createEmptyDirectory(controller.getFolderRepository().getFoldersBasedir(),
                folderInfo.getName());
            SyncProfile profile = syncProfile != null ? syncProfile : SyncProfile.getDefault(controller);
            controller.getFolderRepository().createFolder(folderInfo, new FolderSettings(dir, profile,
                ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(controller)));
            return true;
        } catch (UncheckedIOException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Create " + folderInfo + " of " + account + " on the server";
    }
}
