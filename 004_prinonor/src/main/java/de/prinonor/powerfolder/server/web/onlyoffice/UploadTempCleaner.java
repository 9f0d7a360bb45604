/*
 * Collects paths handed in through addFile in one set shared by all methods, which synchronize on
 * the instance. When deleteTempFiles runs, it widens that set with old matching upload temp files
 * from each path's parent directory. It then deletes every path in the set and empties it.
 * exitWhenFinished triggers this at once, and getTrackCount reports how many paths are pending.
 * The inherited track methods are overridden with empty bodies, so paths passed to them are never
 * recorded.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileCleaningTracker;
import org.apache.commons.io.FileDeleteStrategy;

/**
 * Deletes the added files and, in their directories, files named 'upload*.temp' or
 * 'upload*.tmp' created at least three days before this cleaner was constructed.
 */
public class UploadTempCleaner extends FileCleaningTracker {

    private final Set<Path> pendingFiles = new HashSet<>();
    /**
     * Computed once when the instance is built, in epoch seconds, so a long-lived cleaner keeps
     * comparing against that same moment.
     */
    private final long cutoffTime = LocalDateTime.now().minusDays(3).atZone(ZoneOffset.UTC).toEpochSecond();

    private static final Logger LOG = Logger.getLogger(UploadTempCleaner.class.getName());

    public synchronized void deleteTempFiles() {
        // Iterates over a copy because addAll grows pendingFiles; looping over the set itself
        // while adding would throw ConcurrentModificationException.
        for (Path path : new ArrayList<>(pendingFiles)) {
            pendingFiles.addAll(listUploadTempFiles(path.getParent()));
        }
        for (Path p : pendingFiles) {
            try {
                Files.delete(p);
            } catch (IOException e) {
                // A failed delete is only logged at fine level and the loop goes on with the
                // remaining paths.
                LOG.fine("File not Found: " + p);
            }
        }
        // Clearing makes getTrackCount return 0 until new files are added.
        pendingFiles.clear();
    }

    @Override
    public synchronized void exitWhenFinished() {
        deleteTempFiles();
    }

    @Override
    public synchronized int getTrackCount() {
        return pendingFiles.size();
    }

    @Override
    public void track(final String path, final Object marker) {

    }

    @Override
    public void track(final String path, final Object marker, final FileDeleteStrategy deleteStrategy) {

    }

    public synchronized void addFile(final Path file) {
        pendingFiles.add(file);
    }

    private List<Path> listUploadTempFiles(Path path) {
        try {
            return Files
                    .list(path)
                    .filter((file) -> file.getFileName().toString().matches("^upload[\\S]*\\.(temp|tmp)$"))
                    .filter(creationTimeFilter())
                    .map((file) -> file.toAbsolutePath())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            LOG.warning("Error getting Files in path " + path + ". " + e);
            return Collections.emptyList();
        }
    }

    private Predicate<Path> creationTimeFilter() {
        // The lower bound excludes files whose creation time could not be read, since
        // getCreationTime returns -1 for those.
        return (path) -> getCreationTime(path) <= cutoffTime && getCreationTime(path) > 0;
    }

    private long getCreationTime(Path path) {
        try {
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
            return attr.creationTime().to(TimeUnit.SECONDS);
        } catch (IOException e) {
            LOG.fine("Cannot get file creation date: " + path);
            return -1;
        }
    }

}
