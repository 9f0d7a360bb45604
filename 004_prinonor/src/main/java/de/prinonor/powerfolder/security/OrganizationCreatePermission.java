/*
 * Holds the one shared permission to create organizations, a singleton kept unique across
 * serialization.
 */
package de.prinonor.powerfolder.security;

/**
 * The holder may create organizations (a reseller).
 */
public final class OrganizationCreatePermission extends SingletonPermission {
    private static final long serialVersionUID = 1L;

    public static final OrganizationCreatePermission INSTANCE = new OrganizationCreatePermission();

    private OrganizationCreatePermission() {
    }

    /**
     * Returns the shared instance in place of each deserialized copy.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
