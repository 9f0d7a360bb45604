/*
 * Declares the account store on top of the generic DAO for Account. It offers lookups of a single
 * account by a key such as username, email, OID, login key, Shibboleth id or LDAP DN. It also has
 * collection finders by group, organization, folder, permission or server, and counters that sit
 * beside many of these finders. Bulk store and merge calls and the registration of AccountListener
 * instances complete it. Callers see only this interface, so any concrete implementing class has
 * to supply every member listed here.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface AccountDAO extends GenericDAO<Account> {

    /**
     * Single-result finders return one Account for a key, while findAllByEmailDomain below returns
     * a List for a domain string.
     */
    public Account findByUsername(final String username);

    public List<Account> findAllByEmailDomain(String domain);

    public Account findByEmail(String email);

    public Account findByOID(String accountOID);

    public Account findByDisplayName(String name);

    public Collection<Account> findAllByGroup(Group group);

    public Collection<Account> findAllByOrganization(Organization organization);

    public Collection<Account> findAllMembersByOrganization(Organization organization);

    /**
     * Paired with countByFolder, which takes the same FolderInfo argument and returns an int
     * instead of the collection.
     */
    public Collection<Account> findAllByFolder(
        FolderInfo folderInfo);

    int countByFolder(FolderInfo folderInfo);
 
    int countByPermission(Permission permission);

    Collection<Account> findAllByPermission(Permission permission);
    
    public Collection<Account> findMembersOfGroup(Group group);

    Collection<Account> findGroupAdmins(Group group);

    /**
     * Owner lookups for a folder come in several forms, all keyed by a FolderInfo: the whole
     * Account, its name, a JSON string, its email, its organization OID and its display name.
     */
    public Account findOwnerOfFolder(FolderInfo fi);

    public String getFolderOwnerName(FolderInfo fi);

    public String findOwnerJson(FolderInfo folder);

    // Finders and updates of the account store that its callers use beside the ones above.

    Collection<Account> findAll();

    /**
     * The first account is a separate parameter from the varargs, so every call passes at least
     * one account.
     */
    void merge(Account account, Account... accounts);

    void updateLastLogin(Account account);

    Account findByShibbolethId(String shibbolethPersistentID);

    Account findByLdapDN(String ldapDN);

    List<Account> findByDNPart(String dnPart);

    int countByLdapDNPart(String dnPart);

    Collection<Account> findByOrganizationOID(String orgID);

    Collection<Account> findOrganizationAdmins(Organization org);

    Collection<Account> findOrganizationCreators(Organization org);

    /**
     * Paging finder for the server given by id: firstResult is the offset of the first row and
     * maxResults the page size.
     */
    Collection<Account> findByServerPage(String id, int firstResult, int maxResults);

    int deleteByServer(ServerInfo server);

    Collection<String> findAllLicenseKeys();
    
    public String getFolderOwnerEmail(FolderInfo folderInfo);

    public boolean existsByUsername(final String username);
    
    public Collection<Account> findAllEnabled();

    public Collection<Account> findAllAdmins();

    public int countAccounts();

    public int countDisabledAccounts();

    /**
     * Both period counters take a start Date, an end Date and an excludeAdmin flag, with the same
     * parameter shape.
     */
    public int countCreatedBetween(
        Date startPeriod, Date endPeriod, boolean excludeAdmin);

    public int countForServer(ServerInfo server);

    public int countLoginsBetween(
        Date startPeriod, Date endPeriod, boolean excludeAdmin);

    int countInGroup(Group group);

    int countInOrganization(Organization organization);

    int countByEmail(String email);
    
    int countAccountsOnServer(ServerInfo server);

    int countByStoragePath(StoragePath path);
    
    List<Account> findByFilter(AccountFilterModel filter);

    /**
     * String-filtered page with offset and limit, beside the structured AccountFilterModel query
     * of findByFilter above.
     */
    Collection<Account> findPage(String filter, int offset, int limit);

    public void storeAll(Account... accounts);

    /**
     * The first account is passed as 'two', apart from the varargs of further accounts that are
     * stored with it.
     */
    public void storeWithSubAccounts(
        Account two, Account... additionalAccounts);

    
    public Collection<String> findAllUsernames();

    int countOnlineOnServer(ServerInfo serverInfo);

    int countEnabledOnServer(ServerInfo serverInfo);

    /**
     * Listener registration: AccountListener declares callbacks for added, updated and removed
     * accounts.
     */
    public void removeListener(final AccountListener listener);
    
    public void addListener(final AccountListener listener);

    Account findByLoginKey(String loginKey);

    // Further members of the account store that it overrides.

    void updateOTP(Account account);

    int deleteTokensByServer(ServerInfo server);

    boolean isEmailTaken(String email);

    String findOwnerOrganizationOID(FolderInfo folder);

    String findOwnerDisplayName(FolderInfo folder);

    Collection<Account> findWithoutBasePath();

    int countProUsers();

    int countByRegisterDate(Date from, Date to, boolean onlyPro);

    int countActiveByServer(ServerInfo server);

    int countByLastLogin(Date from, Date to, boolean onlyPro);

    Account findByJsonData(String jsonData);

    /**
     * @return the time of the latest change stored on an account, 0 if none holds one
     */
    long getLastModified();
}
