/*
 * Orders folder infos by name without regard to case, then by id, so same-named folders with
 * different ids still get a fixed order.
 */
package de.prinonor.powerfolder.util.compare;

import java.util.Comparator;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Orders folder infos by name, ignoring case, then by id.
 */
public final class FolderInfoNameComparator implements Comparator<FolderInfo> {

    public static final FolderInfoNameComparator INSTANCE = new FolderInfoNameComparator();

    private FolderInfoNameComparator() {
    }

    @Override
    public int compare(FolderInfo a, FolderInfo b) {
        // Null names become "null"; e.g. "docs" and "Docs" give 0 here and fall through to the id
        // order.
        int byName = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getName()), String.valueOf(b.getName()));
        return byName != 0 ? byName : FolderInfoIdComparator.INSTANCE.compare(a, b);
    }
}
