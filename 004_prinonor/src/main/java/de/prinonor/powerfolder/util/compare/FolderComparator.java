/*
 * Orders folders the same way as their folder infos: case-insensitive name first, then id.
 */
package de.prinonor.powerfolder.util.compare;

import java.util.Comparator;

import de.prinonor.powerfolder.disk.Folder;

/**
 * Orders folders by name, ignoring case, then by id.
 */
public final class FolderComparator implements Comparator<Folder> {

    public static final FolderComparator INSTANCE = new FolderComparator();

    private FolderComparator() {
    }

    @Override
    public int compare(Folder a, Folder b) {
        // Delegating keeps folder order and folder info order identical.
        return FolderInfoNameComparator.INSTANCE.compare(a.getInfo(), b.getInfo());
    }
}
