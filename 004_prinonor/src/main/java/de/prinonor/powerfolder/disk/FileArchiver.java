package de.prinonor.powerfolder.disk;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.util.PathUtils;

/**
 * The archive of the old versions of the files of a folder, in the directory "archive" of the
 * folder's system directory: each version as "&lt;relative name&gt;_K_&lt;version&gt;", the infos of
 * the versions in the file "index". At most {@link #getVersionsPerFile()} versions are kept per
 * file (0: none, a negative number: all).
 */
public class FileArchiver {

    private static final Logger LOG = Logger.getLogger(FileArchiver.class.getName());
    private static final String INDEX = "index";

    private final Path archiveDir;
    private volatile int versionsPerFile;
    private final Map<String, List<FileInfo>> index = new HashMap<>();

    @SuppressWarnings("unchecked")
    public FileArchiver(Path archiveDir, int versionsPerFile) {
        this.archiveDir = archiveDir;
        this.versionsPerFile = versionsPerFile;
        Path indexFile = archiveDir.resolve(INDEX);
        if (Files.exists(indexFile)) {
            try (InputStream in = Files.newInputStream(indexFile); ObjectInputStream oin = new ObjectInputStream(in)) {
                index.putAll((Map<String, List<FileInfo>>) oin.readObject());
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                LOG.warning("Unable to read archive index " + indexFile + ": " + e);
            }
        }
    }

    public int getVersionsPerFile() {
        return versionsPerFile;
    }

    public void setVersionsPerFile(int versionsPerFile) {
        this.versionsPerFile = versionsPerFile;
        maintain();
    }

    private Path archivedPath(FileInfo fileInfo) {
        return archiveDir.resolve(fileInfo.getRelativeName() + "_K_" + fileInfo.getVersion());
    }

    /**
     * Copies the file on disk, as the version that the info describes, into the archive.
     */
    public synchronized boolean archive(FileInfo fileInfo, Path file) {
        if (versionsPerFile == 0 || fileInfo.isDiretory() || !Files.isRegularFile(file)) {
            return false;
        }
        try {
            Path target = archivedPath(fileInfo);
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            List<FileInfo> versions = index.computeIfAbsent(fileInfo.getRelativeName(), k -> new ArrayList<>());
            // File infos are equal by name, so only the same version is replaced
            versions.removeIf(v -> v.getVersion() == fileInfo.getVersion());
            versions.add(fileInfo);
            trim(versions);
            saveIndex();
            return true;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to archive " + fileInfo.toDetailString() + ": " + e);
            return false;
        }
    }

    /**
     * @return the archived versions of the file, oldest first.
     */
    public synchronized List<FileInfo> getArchivedFilesInfos(FileInfo fileInfo) {
        List<FileInfo> versions = index.get(fileInfo.getRelativeName());
        return versions == null ? Collections.emptyList() : new ArrayList<>(versions);
    }

    public synchronized boolean hasArchivedFileInfo(FileInfo fileInfo) {
        for (FileInfo archived : getArchivedFilesInfos(fileInfo)) {
            if (archived.getVersion() == fileInfo.getVersion()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the archived file of that version, or null if it is not archived.
     */
    public synchronized Path getArchivedFile(FileInfo fileInfo) {
        Path path = archivedPath(fileInfo);
        return hasArchivedFileInfo(fileInfo) && Files.exists(path) ? path : null;
    }

    /**
     * @return the bytes that the archive holds.
     */
    public synchronized long getSize() {
        long size = 0;
        for (List<FileInfo> versions : index.values()) {
            for (FileInfo version : versions) {
                size += version.getSize();
            }
        }
        return size;
    }

    /**
     * Copies the archived version to the target file.
     *
     * @return true if restored, false if not archived or the copy failed.
     */
    public synchronized boolean restore(FileInfo archived, Path target) {
        Path source = getArchivedFile(archived);
        if (source == null) {
            return false;
        }
        try {
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch (IOException e) {
            LOG.warning("Unable to restore " + archived.toDetailString() + " to " + target + ": " + e);
            return false;
        }
    }

    /**
     * Archives the current version (if it is on disk), then restores the archived one.
     */
    public synchronized boolean restore(FileInfo archived, FileInfo current, Path target) {
        if (current != null && !current.isDeleted() && Files.isRegularFile(target)) {
            archive(current, target);
        }
        return restore(archived, target);
    }

    /**
     * Removes the versions beyond the number to keep.
     */
    public synchronized void maintain() {
        for (List<FileInfo> versions : index.values()) {
            trim(versions);
        }
        saveIndex();
    }

    /**
     * Removes all archived versions of the file.
     *
     * @throws IOException
     *             if an archived version cannot be deleted
     */
    public synchronized void purge(FileInfo fileInfo) throws IOException {
        List<FileInfo> versions = index.remove(fileInfo.getRelativeName());
        if (versions != null) {
            for (FileInfo version : versions) {
                Files.deleteIfExists(archivedPath(version));
            }
            saveIndex();
        }
    }

    /**
     * Removes all archived versions of all files.
     *
     * @throws IOException
     *             if the archive cannot be deleted
     */
    public synchronized void purge() throws IOException {
        index.clear();
        PathUtils.recursiveDelete(archiveDir);
    }

    private void trim(List<FileInfo> versions) {
        if (versionsPerFile < 0) {
            return;
        }
        while (versions.size() > versionsPerFile) {
            deleteQuietly(archivedPath(versions.remove(0)));
        }
    }

    private void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            LOG.fine("Unable to delete " + path + ": " + e);
        }
    }

    private void saveIndex() {
        if (index.isEmpty() && Files.notExists(archiveDir)) {
            return;
        }
        try {
            Files.createDirectories(archiveDir);
            try (OutputStream out = Files.newOutputStream(archiveDir.resolve(INDEX));
                ObjectOutputStream oout = new ObjectOutputStream(out))
            {
                oout.writeObject(new HashMap<>(index));
            }
        } catch (IOException e) {
            LOG.warning("Unable to write archive index in " + archiveDir + ": " + e);
        }
    }
}
