/*
 * Holds the one shared permission to remove folders, so deserializing it yields that same
 * instance.
 */
package de.prinonor.powerfolder.security;

/**
 * The holder may remove folders.
 */
public final class FolderRemovePermission extends SingletonPermission {
    private static final long serialVersionUID = 1L;

    public static final FolderRemovePermission INSTANCE = new FolderRemovePermission();

    private FolderRemovePermission() {
    }

    /**
     * Swaps any deserialized copy for the shared instance.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
