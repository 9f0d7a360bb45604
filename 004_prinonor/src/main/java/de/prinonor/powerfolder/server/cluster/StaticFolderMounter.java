/*
 * A FolderMounter that never mounts anything: mount reports failure, mountAccountFolders reports
 * zero folders, and start, keepMounted and release do nothing.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * Folder mounter that does not mount any folders.
 */
public class StaticFolderMounter extends FolderMounter {

    StaticFolderMounter(Controller controller, ServerInfo thisServer,
                        ServerServices services) {
        super(controller, thisServer, services, null);
    }

    @Override
    void start() {
    }


    @Override
    public boolean mount(FolderInfo folderInfo) {
        // false tells callers the folder was not mounted.
        return false;
    }

    @Override
    public int mountAccountFolders(Account account) {
        // Zero mounted folders is reported for any account.
        return 0;
    }

    @Override
    public void keepMounted(FolderInfo folderInfo) {
    }

    @Override
    public void release(FolderInfo folderInfo) {
    }

}
