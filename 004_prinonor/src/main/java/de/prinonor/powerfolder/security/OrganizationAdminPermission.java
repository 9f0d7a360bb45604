package de.prinonor.powerfolder.security;

import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * The holder administers one organization. Which other permissions it implies (on the folders
 * and groups of the organization) is decided by {@link #ORGANIZATION_PERMISSION_HELPER}, which
 * the running server sets; without it, none.
 */
public class OrganizationAdminPermission implements Permission {
    private static final long serialVersionUID = 1L;

    /**
     * Decides whether the organization admin permission implies another permission. Set by the
     * server.
     */
    public static volatile BiPredicate<OrganizationAdminPermission, Permission> ORGANIZATION_PERMISSION_HELPER;

    private final String organizationOID;

    public OrganizationAdminPermission(String organizationOID) {
        this.organizationOID = organizationOID;
    }

    public OrganizationAdminPermission(Organization organization) {
        this(organization.getOID());
    }

    public static OrganizationAdminPermission of(String organizationOID) {
        return new OrganizationAdminPermission(organizationOID);
    }

    public String getOrganizationOID() {
        return organizationOID;
    }

    @Override
    public String getId() {
        return organizationOID + "_" + getClass().getSimpleName();
    }

    @Override
    public boolean implies(Permission permission) {
        if (equals(permission)) {
            return true;
        }
        BiPredicate<OrganizationAdminPermission, Permission> helper = ORGANIZATION_PERMISSION_HELPER;
        return permission != null && helper != null && helper.test(this, permission);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OrganizationAdminPermission
            && Objects.equals(organizationOID, ((OrganizationAdminPermission) obj).organizationOID);
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
