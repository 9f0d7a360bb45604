/*
 * Permission to create folders; readResolve maps any deserialized copy back to INSTANCE, keeping
 * one shared object.
 */
package de.prinonor.powerfolder.security;

/**
 * The holder may create folders.
 */
public final class FolderCreatePermission extends SingletonPermission {
    private static final long serialVersionUID = 1L;

    public static final FolderCreatePermission INSTANCE = new FolderCreatePermission();

    private FolderCreatePermission() {
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
