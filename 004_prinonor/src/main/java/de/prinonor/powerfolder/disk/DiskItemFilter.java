package de.prinonor.powerfolder.disk;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.light.FileInfo;

/**
 * The patterns (globs such as "*.tmp" or "thumbs.db", ignoring case) of the files that a folder
 * leaves out of sync. The folder's system directory is always left out.
 */
public class DiskItemFilter {

    /** The patterns that {@link Folder#addDefaultExcludes()} adds. */
    static final String[] DEFAULT_EXCLUDES = {"*thumbs.db", "*.ds_store", "*desktop.ini", "*~$*", "*.tmp",
        "*.part"};

    private final List<String> patterns = new CopyOnWriteArrayList<>();

    public List<String> getPatterns() {
        return Collections.unmodifiableList(new ArrayList<>(patterns));
    }

    public void addPattern(String pattern) {
        if (pattern != null && !pattern.isBlank() && !patterns.contains(pattern.toLowerCase())) {
            patterns.add(pattern.toLowerCase());
        }
    }

    public void removePattern(String pattern) {
        patterns.remove(pattern.toLowerCase());
    }

    /**
     * @return true if the file lies in the system directory or matches a pattern.
     */
    public boolean isExcluded(FileInfo fileInfo) {
        return isExcluded(fileInfo.getRelativeName());
    }

    public boolean isExcluded(String relativeName) {
        String name = relativeName.toLowerCase();
        if (name.equals(Constants.POWERFOLDER_SYSTEM_SUBDIR.toLowerCase())
            || name.startsWith(Constants.POWERFOLDER_SYSTEM_SUBDIR.toLowerCase() + '/'))
        {
            return true;
        }
        Path path = Paths.get(name);
        Path fileName = path.getFileName();
        for (String pattern : patterns) {
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
            if (matcher.matches(path) || fileName != null && matcher.matches(fileName)) {
                return true;
            }
        }
        return false;
    }
}
