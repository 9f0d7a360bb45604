package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * An organization with its number of users, the space assigned to it and its resellers: the
 * admins that may create organizations. Without an organization it stands for the accounts that
 * belong to none.
 */
public class OrganizationDetails implements Serializable {

    private static final long serialVersionUID = 100L;

    private final Organization organization;
    private final long users;
    private final long assignedSpace;
    private final boolean resellerOrg;
    private final Collection<Account> resellers;

    /**
     * @param organization
     *            the organization, null for none
     * @param users
     *            the number of its accounts
     * @param assignedSpace
     *            the bytes assigned to it
     * @param resellerOrg
     *            whether one of its resellers is a member of it
     * @param resellers
     *            the admins of it that may create organizations
     */
    public OrganizationDetails(Organization organization, long users,
        long assignedSpace, boolean resellerOrg, Collection<Account> resellers)
    {
        this.organization = organization;
        this.users = users;
        this.assignedSpace = assignedSpace;
        this.resellerOrg = resellerOrg;
        this.resellers = new ArrayList<>(resellers);
    }

    public Organization getOrganization() {
        return organization;
    }

    /**
     * @return true if it stands for the accounts without an organization
     */
    public boolean isNoOrganization() {
        return organization == null;
    }

    public long getUsers() {
        return users;
    }

    public long getAssignedSpace() {
        return assignedSpace;
    }

    public boolean isResellerOrg() {
        return resellerOrg;
    }

    /**
     * @return the usernames of the resellers, separated by commas
     */
    public String getResellersAsString() {
        return resellers.stream().map(Account::getUsername)
            .collect(Collectors.joining(", "));
    }
}
