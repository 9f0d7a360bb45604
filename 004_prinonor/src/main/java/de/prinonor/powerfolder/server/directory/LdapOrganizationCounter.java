/*
 * Builds Organization records from LDAP entries and links accounts and groups to them by DN.
 * syncOrganizations searches the configured base for organization-like entries. It keeps those at
 * exactly the configured comma depth whose first RDN starts with a DnAttributeType code, drops
 * those with no account below them, stores the rest, and then assigns groups and accounts. A
 * static flag allows one sync at a time across all instances. The DirContext opened by
 * searchDirectory is kept in a field so that the finally block can close it. assignOrganization
 * maps a single account to the nearest stored organization by stripping RDNs from its DN.
 */
package de.prinonor.powerfolder.server.directory;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This is a utility class that allows to create a list of all the organization
 * based on their DistinguishedName
 */
public class LdapOrganizationCounter extends PFComponent {

    /**
     * Shared by all instances, so a second concurrent syncOrganizations call returns -1 instead of
     * running in parallel.
     */
    private static AtomicBoolean syncRunning = new AtomicBoolean(false);

    private final LDAPConfiguration ldapConfig;
    private final OrganizationDAO organizationDAO;
    private final AccountDAO accountDAO;
    private final GroupDAO groupDAO;
    /**
     * Set by searchDirectory and closed only in the finally block of syncOrganizations. The search
     * enumeration is read while this context is still open.
     */
    private DirContext dirContext;

    public LdapOrganizationCounter(Controller controller,
        LDAPConfiguration ldapConfig)
    {
        super(controller);
        this.ldapConfig = ldapConfig;
        // The server's session cache serves as the OrganizationDAO.
        this.organizationDAO = ServerServices.getInstance(getController()).getSessionCache();
        this.accountDAO = ServerServices.getInstance(getController()).getAccountCache();
        this.groupDAO = ServerServices.getInstance(getController()).getGroupDAO();
    }

    /**
     * Resolves the distinguished name of an account to the longest
     * distinguished name matching {@link Organization}
     *
     * @param account
     *            the account to assign to an organization.
     * @return true if the organization has changed and re-persist is required.
     */
    public boolean assignOrganization(Account account) {
        // Without a DN there is nothing to walk, so the account stays unchanged.
        if (StringUtils.isBlank(account.getLdapDN())) {
            logInfo("Not importing organization for " + account
                + ". No LDAP DN found for this account.");
            return false;
        }
        String nextOrgDN = account.getLdapDN();
        // Walks up the DN one RDN at a time and stops at the first stored organization. For
        // "cn=bob,ou=sales,dc=ex,dc=com" it looks up the full DN, then "ou=sales,dc=ex,dc=com",
        // then "dc=ex,dc=com", then "dc=com".
        do {
            Organization org = organizationDAO.findByOID(nextOrgDN);
            if (org != null) {
                boolean changed = !Util.equals(account.getOrganizationOID(),
                    org.getOID());
                if (changed) {
                    logInfo(account + ": Assigned to " + org);
                    account.setOrganizationOID(org.getOID());
                }
                // Returns true only when the account's organization OID actually differed, so
                // callers re-persist only on a real change.
                return changed;
            }
            int firstComma = nextOrgDN.indexOf(',');
            if (firstComma < 0) {
                // No comma is left, so the last RDN has already been tried.
                break;
            }
            nextOrgDN = nextOrgDN.substring(firstComma + 1);
        } while (StringUtils.isNotBlank(nextOrgDN));
        return false;
    }

    public int syncOrganizations() {
        // The compare-and-set claims the static flag atomically. If another sync holds it, this
        // call returns at once.
        if (!syncRunning.compareAndSet(false, true)) {
            // Break, already running
            return -1;
        }
        // Cleared so that the finally block closes only a context opened by this run.
        dirContext = null;
        try {
            // Matches any of four object classes under the search base, and requests only the name
            // and DN attributes that toOrganization reads.
            NamingEnumeration<SearchResult> searchResult = searchDirectory(
                ldapConfig.getSearchBase(), "(|(objectClass=organization)"
                    + "(objectClass=organizationalUnit)"
                    + "(objectClass=dcObject)"
                    + "(objectClass=domain))",
                "name", "distinguishedName",
                "dn");

            List<Organization> organizations = toOrganizations(searchResult);
            // Keep only those which have a matching LDAP user in the same
            // branch.
            organizations = keepOrganizationsWithLdapUsers(organizations);
            // Persist the organizations before assigning groups and accounts.
            for (Organization org : organizations) {
                organizationDAO.store(org);
            }

            // Groups and accounts are assigned only to the filtered and stored organizations.
            assignGroupsToOrganizations(organizations);
            assignAccountsToOrganizations(organizations);

            logInfo("Synced " + organizations.size() + " Organizations from "
                + ldapConfig.getServerURL() + ": " + organizations);
            // The result is the number of organizations kept. -1 means a sync was already running
            // or the directory search failed.
            return organizations.size();
        } catch (NamingException e) {
            logWarning("Problem while importing organizations. " + e);
            return -1;
        } finally {
            // Released even on failure, so the next sync is not blocked.
            syncRunning.set(false);
            if (dirContext != null) {
                try {
                    dirContext.close();
                } catch (NamingException e) {
                    // Ignore
                }
            }
        }
    }

    private List<Organization> keepOrganizationsWithLdapUsers(
        List<Organization> organizations)
    {
        // Keeps an organization only if countByLdapDNPart finds at least one account for its DN.
        // The input order is preserved.
        List<Organization> result = new ArrayList<>(organizations.size());
        for (Organization org : organizations) {
            int accountCount = accountDAO.countByLdapDNPart(org.getLdapDN());
            if (accountCount > 0) {
                result.add(org);
            }
        }
        return result;
    }

    private void assignAccountsToOrganizations(
        List<Organization> organizations)
    {
        for (Organization org : organizations) {
            List<Account> ldapAccountsOfOrg = accountDAO.findByDNPart(org.getLdapDN());
            List<Account> changedAccounts = new LinkedList<>();
            for (Account acc : ldapAccountsOfOrg) {
                // Only accounts whose organization actually changes are collected, which keeps the
                // store call limited to real updates.
                if (!Util.equals(acc.getOrganizationOID(), org.getOID())) {
                    // Assign!
                    acc.setOrganizationOID(org.getOID());
                    changedAccounts.add(acc);
                }
            }
            // Called once per organization, with an empty array when nothing changed.
            accountDAO.storeAll(
                changedAccounts.toArray(new Account[0]));
        }
    }

    private void assignGroupsToOrganizations(
        List<Organization> organizations)
    {
        for (Organization org : organizations) {
            // Groups are matched by DN suffix, and each group is stored only when its organization
            // OID changes.
            List<Group> groups = groupDAO.findByLdapDNSuffix(org.getLdapDN());
            for (Group group : groups) {
                if (!Util.equals(group.getOrganizationOID(), org.getOID())) {
                    group.setOrganizationOID(org.getOID());
                    groupDAO.store(group);
                }
            }
        }
    }

    private List<Organization> toOrganizations(
        NamingEnumeration<SearchResult> searchResult)
        throws NamingException
    {
        List<Organization> result = new ArrayList<>();
        while (searchResult.hasMore()) {
            // A NamingException on a single entry is logged and that entry skipped. An exception
            // from hasMore still propagates and ends the sync with -1.
            try {
                SearchResult next = searchResult.next();
                Organization organization = toOrganization(next);
                if (organization != null) {
                    result.add(organization);
                } else {
                    logFine("Not importing Node "
                        + next.getNameInNamespace()
                        + ". Does not match criteria.");
                }
            } catch (NamingException e) {
                logWarning("Could not read single entry for Organization. " + e);
            }
        }
        return result;
    }

    /**
     * @param searchResult
     *            the LDAP entry to read.
     * @return the organization read from LDAP, or null if the entry does not
     *         match the criteria.
     */
    private Organization toOrganization(SearchResult searchResult) {
        Attributes attributes = searchResult.getAttributes();
        if (attributes == null) {
            logWarning("Could not access attributes");
            return null;
        }

        try {
            String distinguishedName = null;
            // The DN is taken from the distinguishedName attribute, then from dn, and finally from
            // the entry's name in namespace.
            Attribute distinguishedNameAttr = attributes
                .get("distinguishedName");
            if (distinguishedNameAttr != null) {
                distinguishedName = (String) distinguishedNameAttr.get();
            }
            if (distinguishedName == null) {
                Attribute dnAttr = attributes.get("dn");
                if (dnAttr != null) {
                    distinguishedName = (String) dnAttr.get();
                }
            }
            // As last resort consult NameInNamespace
            if (distinguishedName == null) {
                distinguishedName = searchResult.getNameInNamespace();
            }
            // Lowercased and trimmed so that the same entry always yields the same key for the
            // findByOID lookup below.
            distinguishedName = distinguishedName.toLowerCase().trim();
            if (distinguishedName == null) {
                logWarning("Could not access attributes "
                    + "distinguishedName");
                return null;
            }
            // Depth is the number of commas. "ou=sales,dc=ex,dc=com" has depth 2 and is kept only
            // when getOrgDepth() is 2.
            int depth = StringUtils.countChar(distinguishedName, ',');
            if (depth != ldapConfig.getOrgDepth()) {
                logInfo(distinguishedName + " has depth " + depth
                    + " and not the right depth of " + ldapConfig.getOrgDepth());
                return null;
            }
            // The first part of the DN must start with a known attribute type
            String firstPartOfDN = distinguishedName.split(",")[0];
            boolean foundValidName = false;
            for (DnAttributeType dnAttributeType : DnAttributeType.values()) {
                if (firstPartOfDN.trim().toLowerCase()
                    .startsWith(dnAttributeType.getCode()))
                {
                    foundValidName = true;
                    break;
                }
            }
            if (!foundValidName) {
                logFine("Entry " + distinguishedName
                    + " is not the right attribute.");
                return null;
            }

            // An organization already stored under this DN is returned unchanged. Only a new one
            // gets unlimited users and storage, a name and an import note.
            Organization org = organizationDAO
                .findByOID(distinguishedName);
            if (org == null) {
                org = new Organization();
                org.setLdapDN(distinguishedName);
                // Unlimited
                org.setUnlimitedUsers();
                org.getOSSubscription().setStorageSizeUnlimited();
                org.setName(readOrganizationName(attributes,
                    distinguishedName));
                org.addNotesWithDate(
                    "Imported from LDAP (" + distinguishedName + ")");
            }
            return org;
        } catch (NamingException e) {
            logWarning(
                "Could not access attribute "
                    + "distinguishedName"
                    + "/name. " + e);
            return null;
        }
    }

    private String readOrganizationName(Attributes attributes,
        String distinguishedName)
        throws NamingException
    {
        Attribute nameAttr = attributes.get("name");
        if (nameAttr == null) {
            // Without a name attribute, the lowercased DN doubles as the organization name.
            return distinguishedName;
        }
        return (String) nameAttr.get();
    }

    /**
     * Performs a subtree query below the given search base and returns the
     * matching entries.
     *
     * @param searchBase
     *            the base DN to search below
     * @param filter
     *            a subset LDAP filter syntax query
     * @param attributes
     *            only return these attributes (optimization).
     * @return the matching entries
     */
    private NamingEnumeration<SearchResult> searchDirectory(
        String searchBase, String filter, String... attributes)
        throws NamingException
    {
        // Null varargs become an empty array. For SearchControls, an empty array requests no
        // attributes, whereas null would request all of them.
        if (attributes == null) {
            attributes = new String[0];
        }

        // Initial ctx factory, URL and authentication as search user.
        Hashtable<String, String> env = createContextEnvironment();

        // Stored in the field rather than a local variable, because syncOrganizations must close
        // it after the enumeration has been read.
        dirContext = new InitialDirContext(env);
        SearchControls controls = new SearchControls();
        controls.setReturningObjFlag(true);
        // A subtree scope searches every level below the search base, not just its direct
        // children.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(attributes);
        NamingEnumeration<SearchResult> enumeration = dirContext
            .search(searchBase, filter, controls);
        return enumeration;
    }

    private Hashtable<String, String> createContextEnvironment() {
        Hashtable<String, String> env = new Hashtable<>(5);
        env.put(Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.ldap.LdapCtxFactory");
        String serverURL = ldapConfig.getServerURL();
        if (!serverURL.startsWith("ldap://") && !serverURL.startsWith("ldaps://")) {
            serverURL = "ldaps://" + serverURL;
        }
        env.put(Context.PROVIDER_URL, serverURL);
        // Without a search username, no principal or credentials are set and referrals keep the
        // JNDI default. With one, the bind uses simple authentication with the configured password
        // decoded by LoginUtil.
        if (StringUtils.isNotBlank(ldapConfig.getSearchUsername())) {
            env.put(Context.REFERRAL, "follow");
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, ldapConfig.getSearchUsername());
            env.put(Context.SECURITY_CREDENTIALS, Util.toString(LoginUtil.deobfuscate(ldapConfig.getPasswordObf())));
        }
        return env;
    }
}
