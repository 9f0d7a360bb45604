package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.accounts.OrganizationListener;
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

    Organization findByLdapDN(String dn);

    void addListener(OrganizationListener listener);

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
     * @return The storage size of all accounts of the organization with that id
     */
    long countFolders(String organizationOID);

    /**
     * @param organization
     * @param currentAccount
     * @return The storage size of the given organization's accounts, without the given account
     */
    long sumStorageSizeExcluding(Organization organization, Account currentAccount);

    /**
     * @param email an email address
     * @return true if an organization holds the domain of the email
     */
    boolean exists(String email);

    /**
     * @param organization the organization to check
     * @param domain a domain
     * @return true if an organization other than the given one holds the domain
     */
    boolean isOwnedBy(Organization organization, String oid);

    /**
     * @param domainlist domains
     * @return true if any organization holds one of the domains
     */
    boolean isDomainTaken(List<String> domainlist);
}
