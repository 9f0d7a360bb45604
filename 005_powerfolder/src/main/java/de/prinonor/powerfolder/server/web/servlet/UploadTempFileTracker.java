/*
 * Deletes upload temp files in one batch instead of per file like its Commons IO parent. Callers
 * register paths with trackPath. deleteTrackedFiles, which exitWhenFinished also runs, sweeps each
 * tracked file's directory for old upload temp files, deletes everything found and empties the
 * set.
 */
package de.prinonor.powerfolder.server.web.servlet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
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

public class UploadTempFileTracker extends FileCleaningTracker {
    private Set<Path> trackedPaths = new HashSet<>();
    /**
     * Fixed once at construction: three days before the local wall-clock time of that moment, read
     * as UTC epoch seconds.
     */
    private final long cutoffEpochSeconds = LocalDateTime.now().minusDays(3).atZone(ZoneOffset.UTC).toEpochSecond();
    private static final Logger LOG = Logger.getLogger(UploadTempFileTracker.class.getName());

    public synchronized void deleteTrackedFiles() {
        // Iterates over a copy because addAll grows the same set, which would break iteration over
        // the live one.
        for (Path p : new HashSet<>(trackedPaths)) {
            trackedPaths.addAll(listStaleUploads(p.getParent()));
        }

        for (Path p : trackedPaths) {
            try {
                // A failed delete, e.g. for a file already gone, is logged at fine level and the
                // loop continues.
                Files.delete(p);
            } catch (IOException e) {
                LOG.fine("File not Found: " + p);
            }
        }
        trackedPaths.clear();
    }

    @Override
    public synchronized void exitWhenFinished() {
        deleteTrackedFiles();
    }

    @Override
    public int getTrackCount() {
        return trackedPaths.size();
    }

    /**
     * Both inherited track methods do nothing, so only paths given to trackPath are ever deleted.
     */
    @Override
    public void track(String path, Object marker) {}

    @Override
    public void track(String path, Object marker, FileDeleteStrategy deleteStrategy) {}

    public void trackPath(Path p) {
        this.trackedPaths.add(p);
    }

    private List<Path> listStaleUploads(Path parent) {

        try {
            // Keeps names like "upload_a1.tmp": "upload", then non-whitespace characters, then
            // ".tmp" or ".temp"; a listing failure yields an empty list.
            return java.nio.file.Files.list(parent)
                    .filter(p -> p.getFileName().toString().matches("^upload[\\S]*\\.(temp|tmp)$"))
                    .filter(isExpiredUpload())
                    .map(p -> p.toAbsolutePath())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            LOG.warning("Error getting Files in path " + parent + ". " + e);
        }
        return Collections.EMPTY_LIST;
    }

    private Predicate<Path> isExpiredUpload() {
        // A creation time of -1 from a failed read is excluded by the positive check, so
        // unreadable files are kept.
        return p -> getCreationTimeSeconds(p) <= cutoffEpochSeconds && getCreationTimeSeconds(p) > 0;
    }

    private long getCreationTimeSeconds(Path p) {
        try {
            BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
            return a.creationTime().to(TimeUnit.SECONDS);
        } catch (IOException e) {
            LOG.fine("Cannot get file creation date: " + p);
            return -1;
        }
    }
}
