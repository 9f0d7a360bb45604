/*
 * Debounces the cleanup of upload-form metadata. Each scheduleCleanup call records the folder and
 * restarts a one-minute timer on the controller's thread pool, cancelling a run that has not
 * started yet. When the timer fires, every recorded folder has all its FileLinkDAO entries deleted
 * and its lp<id>.json file in the system subdirectory removed.
 */
package de.prinonor.powerfolder.server.web.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cache.FileLinkDAO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class UploadMetaCleaner extends PFComponent {

/**
 * Most recent scheduled run; replaced on each scheduleCleanup call.
 */
private ScheduledFuture<?> pendingCleanup;
/**
 * Shared between callers of scheduleCleanup and the pool thread that runs the cleanup task.
 */
private Set<Folder> scheduledFolders = Collections.synchronizedSet(new HashSet<>());
private FileLinkDAO metaDataStore;

    private static final Logger logger = Logger.getLogger(UploadMetaCleaner.class.getName());

    public UploadMetaCleaner(Controller controller) {
        super(controller);

        metaDataStore = ServerServices.getInstance(controller).getFileLinkDAO();
    }

    public synchronized void scheduleCleanup(Folder folder) {
        // Only a run whose delay is still positive is cancelled; cancel(false) would not interrupt
        // a run already in progress.
        if (pendingCleanup != null && pendingCleanup.getDelay(TimeUnit.MILLISECONDS) > 0) {
            pendingCleanup.cancel(false);
        }

        scheduledFolders.add(folder);

        pendingCleanup = getController().getThreadPool()
                .schedule(cleanupTask(), 1, TimeUnit.MINUTES);
    }

    private Path metaDataPath(Folder folder) {
        // A folder with id abc maps to lpabc.json inside its system subdirectory.
        return folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");
    }

    private Runnable cleanupTask() {
        return () -> scheduledFolders.forEach(this::cleanFolder);
    }

    private void cleanFolder(Folder folder) {
        metaDataStore.findAllByFolder(folder.getInfo())
                     .forEach(metaDataStore::delete);

        Path path = metaDataPath(folder);

        try {
            // A missing file raises NoSuchFileException, an IOException, which is only logged at
            // fine level.
            Files.delete(path);
        } catch (IOException e) {
            logger.fine("Upload form MetaData not Found: " + path);
        }
    }
}
