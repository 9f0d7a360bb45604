package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.server.accounts.OrganizationListener;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.List;

/**
 * Data access for Organization entities, by name or OID, with member and folder counts.
 */
public interface OrganizationDAO extends GenericDAO<Organization> {

    /**
     * @param name The name of an {@link Organization}
     * @return The organization with that name
     */
    Organization findByName(String name);

    /**
     * @param oid The OID of an {@link Organization}
     * @return The organization with that OID
     */
    default Organization findByOID(String oid) {
        return findById(oid);
    }

    /**
     * @return All entities that are organizations
     */
    List<Organization> findAllOrganizations();

    /**
     * @param organizationFilterModel filter for the query
     * @return All organizations of the given filter
     */
    List<Organization> findFiltered(OrganizationFilterModel organizationFilterModel);

    /**
     * @param organizationOID The organization id
     * @return count of account members of the given organization
     */
    long countMembers(String organizationOID);

    /**
     * @param organizationOID The organization id
     * @return The storage size of the accounts of the organization with that id
     */
    default long countFolders(String organizationOID) {
        return sumStorageSize(organizationOID);
    }

    /**
     * @param organization
     * @param currentAccount
     * @return The account count of the given organization that can be seen by the given account
     */
    default long countAccountsIn(Organization organization, Account currentAccount) {
        return countMembers(organization.getOID());
    }

    /**
     * @param email an email address
     * @return true if an organization holds the domain of the email
     */
    default boolean exists(String email) {
        return isEmailDomainTaken(email);
    }

    /**
     * @param organization the organization to check
     * @param domain a domain
     * @return true if an organization other than the given one holds the domain
     */
    default boolean isOwnedBy(Organization organization, String domain) {
        return isDomainTaken(organization, domain);
    }

    /**
     * @param usernames names of organizations
     * @return true if every named organization was found and removed
     */
    default boolean removeAll(List<String> usernames) {
        boolean allRemoved = true;
        for (String name : usernames) {
            Organization organization = findByName(name);
            if (organization == null) {
                allRemoved = false;
            } else {
                delete(organization);
            }
        }
        return allRemoved;
    }

    Organization findByLdapDN(String dn);

    long sumStorageSize(String organizationOID);

    long sumStorageSizeExcluding(Organization org, Account acc);

    boolean isEmailDomainTaken(String email);

    boolean isDomainTaken(List<String> domainlist);

    boolean isDomainTaken(Organization org, String domain);

    boolean isDomainTakenByOther(Organization org, List<String> domainlist);

    void addListener(OrganizationListener listener);
}
