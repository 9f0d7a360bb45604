/*
 * Plugin that owns a single FileConflictNotifier and attaches it to every folder's problem
 * listeners on start, then detaches it on stop. When a notifier type is configured, start also
 * forces conflict detection on and enables preservation of NTFS file owners before listening.
 */
package de.prinonor.powerfolder.pro.fileconflict;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;

public class FileConflictNotifierPlugin extends AbstractPFPlugin {

    private FileConflictNotifier notifier;

    public FileConflictNotifierPlugin(Controller controller) {
        super(controller);
        // One notifier instance is kept so stop removes the very listener object that start added.
        notifier = new FileConflictNotifier(controller);
    }

    @Override
    public String getName() {
        return Translation.get("file_conflict_notification.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("file_conflict_notification.description");
    }

    @Override
    public void start() {
        if (StringUtils.isNotBlank(ConfigurationProEntry.CONFLICT_NOTIFIER_TYPE
            .getValue(getController())))
        {
            ConfigurationEntry.CONFLICT_DETECTION.setValue(getController(), true);
            Feature.NTFS_PRESERVE_FILE_OWNER.enable();
        }
        // The listener is attached even when the type is blank; the notifier then simply returns
        // for each problem.
        getController().getFolderRepository()
            .addProblemListenerToAllFolders(notifier);
    }

    @Override
    public void stop() {
        getController().getFolderRepository()
            .removeProblemListenerFromAllFolders(notifier);
    }
}
