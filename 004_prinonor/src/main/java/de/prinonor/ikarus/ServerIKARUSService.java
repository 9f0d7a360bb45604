/*
 * Server-side component that hands folders to the IKARUS plugin for a full scan. Each FolderInfo
 * is resolved against the controller and the resulting folder is passed to the plugin's queue,
 * with an info log line per folder.
 */
package de.prinonor.ikarus;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.server.account.ServerComponent;
import de.prinonor.powerfolder.util.Reject;

import java.util.Collection;

public class ServerIKARUSService extends ServerComponent implements
    IKARUSService
{

    private IKARUSPlugin plugin;

    public ServerIKARUSService(Controller controller, IKARUSPlugin plugin) {
        super(controller);
        Reject.ifNull(plugin, "IKARUSPlugin");
        this.plugin = plugin;
    }

    @Override
    public void queueForScan(Collection<FolderInfo> folderInfos) {
        Reject.ifNull(folderInfos, "FolderInfos");

        for (FolderInfo folderInfo : folderInfos) {
            Folder folder = folderInfo.getFolder(getController());
            // A FolderInfo that does not resolve to a folder on this controller is skipped without
            // logging, so only folders known here are queued.
            if (folder == null) {
                continue;
            }

            logInfo("Queuing for full scan: " + folder);
            plugin.queueForScan(folder);
        }
    }

}
