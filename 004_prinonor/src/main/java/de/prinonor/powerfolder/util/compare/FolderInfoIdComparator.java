/*
 * Orders folder infos by their ids, compared as case-sensitive strings.
 */
package de.prinonor.powerfolder.util.compare;

import java.util.Comparator;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Orders folder infos by id.
 */
public final class FolderInfoIdComparator implements Comparator<FolderInfo> {

    public static final FolderInfoIdComparator INSTANCE = new FolderInfoIdComparator();

    private FolderInfoIdComparator() {
    }

    @Override
    public int compare(FolderInfo a, FolderInfo b) {
        // String.valueOf makes a null id the text "null", so it sorts as that word instead of
        // throwing.
        return String.valueOf(a.getId()).compareTo(String.valueOf(b.getId()));
    }
}
