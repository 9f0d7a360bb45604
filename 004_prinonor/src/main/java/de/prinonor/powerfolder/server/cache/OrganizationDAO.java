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
    Organization findByOID(String oid);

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
     * @return The count of all folders that are part of the organization with that id
     */
    long countFolders(String organizationOID);

    /**
     * @param organization
     * @param currentAccount
     * @return The account count of the given organization that can be seen by the given account
     */
    long countAccountsIn(Organization organization, Account currentAccount);

    /**
     * @param oid The organization to check
     * @return true if the organization exists, false otherwise
     */
    boolean exists(String oid);

    /**
     * @param organization the organization to check
     * @param oid The organization id
     */
    boolean isOwnedBy(Organization organization, String oid);

    /**
     * @param usernames
     * @return result signalizing success
     */
    boolean removeAll(List<String> usernames);

    Organization findByLdapDN(String dn);

    long sumStorageSize(String organizationOID);

    long sumStorageSizeExcluding(Organization org, Account acc);

    boolean isEmailDomainTaken(String email);

    boolean isDomainTaken(List<String> domainlist);

    boolean isDomainTaken(Organization org, String domain);

    boolean isDomainTakenByOther(Organization org, List<String> domainlist);

    void addListener(OrganizationListener listener);
}
