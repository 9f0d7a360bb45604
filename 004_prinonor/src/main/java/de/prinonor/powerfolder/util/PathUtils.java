package de.prinonor.powerfolder.util;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Stream;

import de.prinonor.powerfolder.util.os.OSUtil;

/**
 * Helpers for files and directories.
 */
public final class PathUtils {

    private static final Logger LOG = Logger.getLogger(PathUtils.class.getName());

    /** Characters that are not allowed in file names on at least one system. */
    private static final String INVALID_CHARS = "/\\:*?\"<>|";

    private PathUtils() {
    }

    public static boolean containsInvalidChar(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 32 || INVALID_CHARS.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the name without the characters that are not allowed in file names.
     */
    public static String removeInvalidFilenameChars(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c >= 32 && INVALID_CHARS.indexOf(c) < 0) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * @return the path with the characters that are not allowed removed from its last part.
     */
    public static Path removeInvalidFilenameChars(Path path) {
        if (path == null || path.getFileName() == null) {
            return path;
        }
        return path.resolveSibling(removeInvalidFilenameChars(path.getFileName().toString()));
    }

    /**
     * @return true if both names are the same file name (ignoring case, as on Windows and Mac).
     */
    public static boolean isSameName(String a, String b) {
        return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    /**
     * @return true if the path is a directory without entries.
     */
    public static boolean isEmptyDir(Path dir) {
        return isEmptyDir(dir, entry -> true);
    }



    /**
     * @return true if the path is a directory without entries that the filter accepts.
     */
    public static boolean isEmptyDir(Path dir, Predicate<Path> filter) {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filter::test)) {
            return !stream.iterator().hasNext();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the number of sub-directories of the directory.
     */
    public static int getNumberOfSiblings(Path dir) {
        try (Stream<Path> entries = Files.list(dir)) {
            return (int) entries.filter(Files::isDirectory).count();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * @return true if child lies inside parent (or is parent).
     */
    public static boolean isSubdirectory(Path parent, Path child) {
        if (parent == null || child == null) {
            return false;
        }
        Path p = parent.toAbsolutePath().normalize();
        Path c = child.toAbsolutePath().normalize();
        return c.startsWith(p);
    }

    /**
     * Resolves "." and ".." in a relative path with "/" separators.
     *
     * @return the normalized path or null if it leads out of its root.
     */
    public static String normalizePath(String path) {
        if (path == null || escapes(path)) {
            return null;
        }
        String normalized = Paths.get("/").resolve(path.replace('\\', '/').replaceAll("^/+", ""))
            .normalize().toString().replace('\\', '/');
        return path.startsWith("/") ? normalized : normalized.substring(1);
    }

    private static boolean escapes(String path) {
        int depth = 0;
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.equals("..")) {
                depth--;
                if (depth < 0) {
                    return true;
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                depth++;
            }
        }
        return false;
    }

    /**
     * Creates a new directory below base with the name, or with the name and a number if that
     * already exists.
     *
     * @throws UncheckedIOException
     *             if the directory cannot be created
     */
    public static Path createEmptyDirectory(Path base, String name) {
        return createEmptyDirectory(base.resolve(removeInvalidFilenameChars(name).trim()));
    }

    /**
     * Creates the directory, or one with its name and a number if that already exists.
     *
     * @throws UncheckedIOException
     *             if the directory cannot be created
     */
    public static Path createEmptyDirectory(Path dir) {
        Path candidate = dir;
        for (int i = 2; Files.exists(candidate); i++) {
            candidate = dir.resolveSibling(dir.getFileName() + " (" + i + ")");
        }
        try {
            return Files.createDirectories(candidate);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the stream to the file, replacing it, and closes the stream.
     */
    public static void copyFromStreamToFile(InputStream in, Path file) throws IOException {
        try (InputStream input = in) {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void recursiveDelete(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void recursiveDeleteVisitor(Path path) throws IOException {
        recursiveDelete(path);
    }

    /**
     * Copies the directory tree (or file) to the target.
     */
    public static void recursiveCopy(Path source, Path target) throws IOException {
        recursiveCopy(source, target, entry -> true);
    }

    /**
     * Copies the directory tree (or file) to the target, taking only the entries that the filter
     * accepts.
     */
    public static void recursiveCopy(Path source, Path target, DirectoryStream.Filter<Path> filter)
        throws IOException
    {
        if (Files.isDirectory(source)) {
            Files.createDirectories(target);
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(source, filter)) {
                for (Path entry : entries) {
                    recursiveCopy(entry, target.resolve(entry.getFileName().toString()), filter);
                }
            }
        } else {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    public static void recursiveCopyVisitor(Path source, Path target) throws IOException {
        recursiveCopy(source, target);
    }

    /**
     * Moves the directory tree to the target, merging into what the target holds.
     */
    public static void recursiveMoveVisitor(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.createDirectories(target);
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(source)) {
                for (Path entry : entries) {
                    recursiveMoveVisitor(entry, target.resolve(entry.getFileName().toString()));
                }
            }
            Files.delete(source);
        } else {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * @return the total size in bytes and the number of files below the directory.
     */
    public static long[] calculateDirectorySizeAndCount(Path dir) throws IOException {
        long[] result = new long[2];
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                result[0] += attrs.size();
                result[1]++;
                return FileVisitResult.CONTINUE;
            }
        });
        return result;
    }

    /**
     * Sets the hidden and system attributes; does nothing on other systems than Windows.
     */
    public static boolean setAttributesOnWindows(Path path, boolean hidden, boolean system) {
        if (!OSUtil.isWindowsSystem()) {
            return false;
        }
        DosFileAttributeView view = Files.getFileAttributeView(path, DosFileAttributeView.class);
        if (view == null) {
            return false;
        }
        try {
            view.setHidden(hidden);
            view.setSystem(system);
            return true;
        } catch (IOException e) {
            LOG.fine("Unable to set attributes on " + path + ": " + e);
            return false;
        }
    }

    /**
     * @return true if the directory lies on a WebDAV mount.
     */
    public static boolean isWebDAVFolder(Path dir) {
        try {
            return Files.getFileStore(dir).type().toLowerCase().contains("dav");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the file with the program that the desktop links to it.
     *
     * @return false if there is no desktop or the file could not be opened
     */
    public static boolean openFile(Path file) {
        if (!Desktop.isDesktopSupported()) {
            return false;
        }
        try {
            Desktop.getDesktop().open(file.toFile());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
