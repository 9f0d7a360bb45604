/*
 * Builds comparators for listing files, with the chosen key placed between a directory-first rule
 * and two tie-breakers, folder id and then relative name. Callers pass one of the BY_ constants;
 * any other value throws.
 */
package de.prinonor.powerfolder.util.compare;

import java.util.Comparator;
import java.util.Date;

import de.prinonor.powerfolder.light.FileInfo;

/**
 * Orders of files. Directories come before files; equal keys are ordered by folder and relative
 * name, so that only equal files compare as equal.
 */
public final class FileInfoComparator {

    public static final int BY_FILE_TYPE = 0;
    public static final int BY_NAME = 1;
    public static final int BY_SIZE = 2;
    public static final int BY_MEMBER = 3;
    public static final int BY_MODIFIED_DATE = 4;
    public static final int BY_FOLDER = 5;
    public static final int BY_RELATIVE_NAME = 6;

    private FileInfoComparator() {
    }

    public static Comparator<FileInfo> getComparator(int type) {
        Comparator<FileInfo> key;
        switch (type) {
            case BY_FILE_TYPE:
                key = Comparator.comparing(FileInfo::getExtension);
                break;
            case BY_NAME:
                // Lower-casing makes the name order case-insensitive.
                key = Comparator.comparing(f -> f.getFilenameOnly().toLowerCase());
                break;
            case BY_SIZE:
                key = Comparator.comparingLong(FileInfo::getSize);
                break;
            case BY_MEMBER:
                // A file with no modifier sorts as an empty nick, before named members; nullsFirst
                // handles a null nick.
                key = Comparator.comparing(f -> f.getModifiedBy() != null ? f.getModifiedBy().getNick() : "",
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                break;
            case BY_MODIFIED_DATE:
                key = Comparator.comparing(FileInfo::getModifiedDate,
                    Comparator.nullsFirst(Comparator.<Date> naturalOrder()));
                break;
            case BY_FOLDER:
                key = Comparator.comparing(f -> String.valueOf(f.getFolderInfo().getName()));
                break;
            case BY_RELATIVE_NAME:
                // Every pair ties here, so this order is decided by folder id and relative name
                // alone.
                key = (a, b) -> 0;
                break;
            default:
                throw new IllegalArgumentException("Unknown order " + type);
        }
        // Boolean order puts false first, so directories, whose isFile is false, come before
        // files: sorted by name, a directory "b" still precedes a file "a".
        return Comparator.comparing(FileInfo::isFile).thenComparing(key)
            .thenComparing(f -> String.valueOf(f.getFolderInfo().getId()))
            .thenComparing(FileInfo::getRelativeName);
    }
}
