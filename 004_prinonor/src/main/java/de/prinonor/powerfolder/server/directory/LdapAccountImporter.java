/*
 * Imports directory users from an LDAP or Active Directory server into the local account store,
 * either as a full paged import or one account at a time by distinguished name. A full import
 * searches page by page, checks each entry for a usable name, enabled state and the search
 * account, then hands it to syncAccount. syncAccount finds or registers the matching Account,
 * reconciles its emails, collects accounts that share an email, copies mapped attributes and then
 * merges, stores and federates it. A static flag allows only one full import at a time in the JVM,
 * and the enum constants carry the counts reported back as JSON.
 */
package de.prinonor.powerfolder.server.directory;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.license.LicenseLimitException;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.federation.FederatedAccountService;
import de.prinonor.powerfolder.util.DateUtil;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs accounts from an LDAP server
 */
public class LdapAccountImporter extends PFComponent {

    /**
     * Outcome of a full import. Each constant maps to a message key and also carries account and
     * group counts; enum constants are single shared instances, so these counts are shared by
     * every import and every importer object.
     */
    public enum ImportStatus {
        SUCCESSFUL, FAILED_READ_NEXT_ELEMENT, FAILED_RETRIEVE_ATTRIBUTES, FAILED_IMPORT_ACCOUNT, FAILED_MAXIMUM_EXCEEDED, STOPPED_SHUTDOWN;

        /**
         * Combined with the lowercased constant name by getMessageKey, e.g.
         * FAILED_MAXIMUM_EXCEEDED becomes "ldap.import.failed_maximum_exceeded", which
         * importAccounts puts into the JSON error field.
         */
        private final String keyPrefix = "ldap.import.";

        /**
         * Set by importSearchResults on the status it returns and read by importAccounts for
         * "numberOfAccounts"; the group count is written by syncGroups on SUCCESSFUL only.
         */
        private long accountCount = 0;
        private long groupCount = 0;

        public String getMessageKey() {
            return keyPrefix + this.name().toLowerCase();
        }

        public void setAccountCount(long numAccounts) {
            this.accountCount = numAccounts;
        }

        public void setGroupCount(long groupCount) {
            this.groupCount = groupCount;
        }
    }

    /**
     * Supplies the server URL, bind credentials, search base, filter inputs and every attribute
     * mapping used here.
     */
    public LDAPConfiguration ldapConfiguration;
    /**
     * Account cache from ServerServices; when it is null, syncAccount returns null and nothing is
     * imported or stored.
     */
    private final AccountDAO accountDatabase;

    /**
     * Static, so the single-import lock covers all instances. importAccounts takes it with
     * compareAndSet and releases it in its finally block.
     */
    private static AtomicBoolean syncRunning = new AtomicBoolean(false);

    /**
     * Number of entries requested per page through the paged-results control.
     */
    private static final int PAGE_SIZE = 1000;

    /**
     * Result of countLdapAccounts, -1 when counting failed; it is used only in progress log
     * messages.
     */
    private int totalAccountCount;

    public LdapAccountImporter(final Controller controller, LDAPConfiguration ldapConfiguration) {
        super(controller);
        this.ldapConfiguration = ldapConfiguration;
        // Resolved once at construction; later changes to the registered account cache are not
        // seen by this instance.
        this.accountDatabase = ServerServices.getInstance(getController()).getAccountCache();
    }

    /**
     * Imports all accounts from Ldap.
     *
     * @param sendMails
     *            should mails be sent to new accounts?
     * @param importNewAccounts
     *            should new accounts be imported?
     */
    String importAccounts(boolean sendMails, boolean importNewAccounts) {
        // already running?
        if (!syncRunning.compareAndSet(false, true)) {
            // A second concurrent call gets this fixed JSON error string and touches neither the
            // lock nor the server.
            return "{ \"error\" : \"Already syncing\" }";
        }

        InitialLdapContext context = null;
        JSONObject json = new JSONObject();
        NamingEnumeration<SearchResult> searchResults = null;
        // The same user filter drives the counting query and every page of the search, so the
        // logged total and the imported entries come from the same selection.
        String filter = LdapClient.buildUserFilter(ldapConfiguration);

        // Counted before connecting and with its own connection; a count failure does not stop the
        // import and only leaves -1 in the logs.
        totalAccountCount = countLdapAccounts();
        logInfo("Starting import of up to " + totalAccountCount + " accounts from " + ldapConfiguration.getServerURL()
                + ". Import non-existing accounts? " + importNewAccounts);
        try {
            // Binds with the configured search user; the same environment construction is repeated
            // in fetchAttributes for single-account lookups.
            Hashtable<String, String> env = LdapClient.buildEnvironment(
                    ldapConfiguration.getServerURL(), ldapConfiguration.getSearchUsername(),
                    Util.toString(LoginUtil
                            .deobfuscate(ldapConfiguration.getPasswordObf())));

            // Connect to the LDAP server
            context = new InitialLdapContext(env, null);

            // enable pagination
            Control pageControl = new PagedResultsControl(PAGE_SIZE, true);

            // The paged-results request control is marked critical, so a server that cannot page
            // fails the search with a NamingException instead of returning an unpaged or truncated
            // result.
            context.setRequestControls(new Control[] { pageControl });

            // Get the user fields we want
            String[] attributeFilter = getSearchAttributes();
            // Asks for only the mapped attributes plus the fixed ones from getSearchAttributes,
            // searched through the whole subtree below the search base.
            SearchControls controls = new SearchControls();
            controls.setReturningObjFlag(true);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(attributeFilter);
            ImportStatus importStatus = null;

            byte[] cookie = null;
            // Resets the shared success counter before the first page, since the enum constant
            // keeps its value from any earlier import.
            ImportStatus.SUCCESSFUL.setAccountCount(0);

            // Each pass fetches one page, imports it, then reads the server's cookie and sends it
            // back with the next request. An empty or missing cookie means the server has no more
            // pages. The status of the last processed page decides the JSON reply.
            do {
                // Query the server
                searchResults = context.search(ldapConfiguration.getSearchBase(), filter, controls);
                importStatus = importSearchResults(searchResults, sendMails, importNewAccounts);

                // get cookie, this may throw an IOException
                cookie = getPagingCookie(context.getResponseControls());
                // The cookie from the previous response must accompany the next search request,
                // otherwise the server would restart from the first page.
                context.setRequestControls(new Control[] { new PagedResultsControl(PAGE_SIZE, cookie, true) });
            } while (cookie != null && cookie.length != 0);

            // Success yields counts, e.g. {"numberOfAccounts":…, "numberOfGroups":…}; any other
            // status yields only its message key under "error".
            if (importStatus == ImportStatus.SUCCESSFUL) {
                json.put("numberOfAccounts", importStatus.accountCount);
                json.put("numberOfGroups", importStatus.groupCount);
            } else {
                json.put("error", importStatus.getMessageKey());
            }

            return json.toString();
        } catch (NamingException ex) {
            // Covers connection, bind and search failures, including a server rejecting the
            // critical paging control.
            String msg = "Could not connect to the LDAP/AD server. " + ex;
            logWarning(msg);
            try {
                json.put("error", msg);
                return json.toString();
            } catch (JSONException ej) {
                logWarning("Could not generate JSON reply. " + ej);
                return null;
            }
        } catch (IOException ex) {
            // Raised when building the next PagedResultsControl with the cookie fails.
            String msg = "Controls could not be applied. " + ex;
            logWarning(msg);
            try {
                json.put("error", msg);
                return json.toString();
            } catch (JSONException ej) {
                logWarning("Could not generate JSON reply. " + ej);
                return null;
            }
        } catch (JSONException ex) {
            // Built by hand because the JSONObject itself failed; the message text is inserted
            // without escaping.
            String msg = "Could not generate JSON reply. " + ex;
            logWarning(msg);
            return "{ \"error\" : \"" + msg + "\" }";
        } finally {
            // Release the lock
            syncRunning.set(false);
            // Close stuff if open
            if (context != null) {
                // Closing happens after the lock is released; a failure while closing is ignored
                // so it cannot replace the method's return value.
                try {
                    context.close();
                } catch (NamingException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Imports all accounts from ldap
     */
    public String importAllAccounts() {
        // Full import that registers accounts missing locally and sends no mails to them.
        return importAccounts(false, true);
    }

    /**
     * Counts the number of LDAP objects in the directory.
     *
     * @see LdapClient#countEntries(String, String, String, String, String)
     */
    private int countLdapAccounts() {
        // Delegates to LdapClient with the stored password and the same user filter as the import;
        // any IOException is logged at fine level only.
        try {
            return LdapClient.countEntries(ldapConfiguration.getServerURL(),
                    ldapConfiguration.getSearchUsername(), ldapConfiguration
                            .getPasswordObf(), ldapConfiguration.getSearchBase(), LdapClient
                            .buildUserFilter(ldapConfiguration));
        } catch (IOException e) {
            logFine("Counting element in LDAP @ " +
                    ldapConfiguration.getServerURL() + " failed. " + e);
        }
        // Sentinel for "unknown count", stored in totalAccountCount by importAccounts.
        return -1;
    }

    /////////////////////////////
    // Import of all accounts //
    ////////////////////////////

    /**
     * PRIVATE: Extract the control data which contains the cookie from the
     * server's response controls.
     */
    private byte[] getPagingCookie(Control[] controls) {
        // No response controls means no paging information, which importAccounts treats as the
        // final page.
        if (controls == null) {
            return null;
        }
        byte[] cookie = null;
        // If several paged-results response controls were present, the last one's cookie wins.
        for (Control control : controls) {
            if (control instanceof PagedResultsResponseControl) {
                PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                cookie = prrc.getCookie();
            }
        }
        return cookie;
    }

    /**
     * Imports the accounts and returns an indicator if the import was
     * successful.
     *
     * @param sendMails
     *            should mails be sent to new accounts?
     * @param importNewAccounts
     *            should new accounts be imported?
     * @return Indicator if the import of the account was a success.
     */
    private ImportStatus importSearchResults(
            NamingEnumeration<SearchResult> searchResults, boolean sendMails,
            boolean importNewAccounts) {

        // Assume success, overwrite if this import will fail
        ImportStatus importStatus = ImportStatus.SUCCESSFUL;
        // Counts only entries for which syncAccount returned an Account, so skipped, failed and
        // unchanged lookups returning null are excluded.
        long numberOfSuccessfulImports = 0;
        while (searchResults.hasMoreElements()) {

            // Checked before each entry so a controller shutdown stops the page promptly and
            // reports STOPPED_SHUTDOWN.
            if (!getController().isStarted()) {
                importStatus =ImportStatus.STOPPED_SHUTDOWN;
                break;
            }
            try {
                // Failures inside this try set a failure status but the loop goes on with the next
                // entry, so one bad entry does not stop the page; a later success does not reset
                // the status back to SUCCESSFUL.
                SearchResult result = searchResults.nextElement();
                Attributes attrs = result.getAttributes();

                String username = "";
                String distinguishedName;

                // see if all required fields are provided
                username = getAttributeValue(attrs, ldapConfiguration.getMappingUsername());
                // Active Directory returns the DN as 'distinguishedName', OpenLDAP as 'dn'; when
                // neither exists the entry's full name in the namespace is used. Every DN is
                // lowercased so lookups by DN match regardless of case.
                Attribute dnAttr = attrs.get("distinguishedName");
                if (dnAttr == null) {
                    // Active Directory uses 'distinguishedName'
                    // OpenLdap uses 'dn'
                    dnAttr = attrs.get("dn");
                }
                if (dnAttr != null) {
                    distinguishedName = ((String) dnAttr.get()).toLowerCase();
                } else {
                    // Fall back to the full name in namespace as DN
                    distinguishedName = result.getNameInNamespace()
                            .toLowerCase();
                }
                // Without a mapped username, the value of the first RDN is used, e.g. "cn=jane
                // doe,ou=staff,dc=example" gives "jane doe". A DN with no comma makes substring
                // throw, which is caught below as FAILED_IMPORT_ACCOUNT.
                if (StringUtils.isBlank(username)
                        && StringUtils.isNotBlank(distinguishedName)) {
                    username = distinguishedName.substring(
                            distinguishedName.indexOf('=') + 1,
                            distinguishedName.indexOf(','));
                }
                // Entries missing a name or DN are logged with whatever is present and skipped
                // without changing the status.
                if (StringUtils.isBlank(username)
                        || StringUtils.isBlank(distinguishedName)) {

                    // Log what is there
                    StringBuilder lb = new StringBuilder();
                    lb.append("Could not retrieve username / distinguishedName. Name ");
                    if (StringUtils.isBlank(username)) {
                        lb.append("n/a");
                    } else {
                        lb.append(username);
                    }
                    lb.append(", Distinguished Name ");
                    if (StringUtils.isBlank(distinguishedName)) {
                        lb.append("n/a");
                    } else {
                        lb.append(distinguishedName);
                    }

                    logWarning(lb.toString());
                    continue;
                }

                // Check if account is enabled
                if (!isAccountEnabled(attrs)) {
                    // Disabled entries are skipped without changing the status.
                    logFine("Not importing disabled account "
                            + distinguishedName);
                    continue;
                }

                // Ignore the account used to read the data
                String userPrincipalName = getAttributeValue(attrs, "userPrincipalName");
                // The bind account used for searching is recognised by its userPrincipalName being
                // equal to the configured search username and is never imported.
                if (StringUtils.isEqual(userPrincipalName,
                    ldapConfiguration.getSearchUsername())) {
                    logFine("Not importing ldap search account");
                    continue;
                }
                // Registers new accounts only when importNewAccounts is true; a null result means
                // nothing was found or created.
                Account a = syncAccount(attrs, username, distinguishedName,
                    sendMails, importNewAccounts);
                if (a != null) {
                    numberOfSuccessfulImports++;
                    // Progress is logged every 100 successful imports, e.g. "Imported 200 of 950
                    // Accounts".
                    if (numberOfSuccessfulImports % 100 == 0) {
                        logInfo("Imported " + numberOfSuccessfulImports +
                                " of " + totalAccountCount + " Accounts");
                    }
                }
            } catch (NoSuchElementException ex) {
                logWarning("Could not read the next element while importing accounts from LDAP. "
                        + ex);
                // Each failure branch overwrites the status, so with several different failures
                // the last one is reported.
                importStatus = ImportStatus.FAILED_READ_NEXT_ELEMENT;
            } catch (NamingException ex) {
                logWarning("Could not retrieve the 'sAMAccountName', 'distinguishedName' or 'userAccountControl'. "
                        + ex);
                importStatus = ImportStatus.FAILED_RETRIEVE_ATTRIBUTES;
            } catch (LicenseLimitException ex) {
                logWarning("Stopping import. Maximum number of accounts for this license reached.");
                // A license limit ends the whole page at once; the account count is not recorded
                // on this status, and importAccounts keeps paging with the next cookie.
                return ImportStatus.FAILED_MAXIMUM_EXCEEDED;
            } catch (RuntimeException ex) {
                logWarning("Could not import an account. " + ex);
                // Covers unchecked failures from syncAccount and the username fallback, such as
                // Reject checks, substring errors or a non-numeric quota.
                importStatus = ImportStatus.FAILED_IMPORT_ACCOUNT;
            }
        }
        // The count covers this page only, since numberOfSuccessfulImports starts from zero on
        // each call.
        importStatus.setAccountCount(numberOfSuccessfulImports);
        return importStatus;
    }

    /**
     * Check if specified account is enabled, based on bit flags in
     * LdapAttributes.
     *
     * @return true if account is enabled
     */
    private boolean isAccountEnabled(Attributes attr) {
        // Reads the Active Directory userAccountControl flag word from the search attributes.
        String userAccountControl = getAttributeValue(attr,
            "userAccountControl");

        // Happens n OpenLDAP, userAccountControl is not supported, so all
        // users are enabled.
        if (StringUtils.isBlank(userAccountControl)) {
            // A missing or blank value, as on servers without this attribute, counts as enabled.
            return true;
        }

        try {
            // Bit value 2 marks a disabled account: 514 & 2 = 2, so disabled; 512 & 2 = 0, so
            // enabled.
            boolean disabled = (Integer.parseInt(userAccountControl) & 2) == 2;
            if (!disabled) {
                return true;
            }
        } catch (NumberFormatException e) {
            // A non-numeric flag value is treated as disabled, so such an entry is not imported.
            return false;
        }
        return false;

    }

    ///////////////////////////////////////
    // Import of a single account
    ///////////////////////////////////////


    public Account retrieveAccount(final String username, final String distinguishedName) {
        // Escape special char of LDAP DN (backslash)
        String distinguishedNameESC = distinguishedName.replaceAll("\\\\",
                "\\\\\\\\");
        // Backslashes in the DN are doubled first, e.g. "cn=doe\, jane" becomes "cn=doe\\, jane",
        // and the escaped DN is both searched and stored as the account's LDAP DN.
        Attributes attributes = fetchAttributes(distinguishedNameESC);
        if (attributes == null) {
            return null;
        }
        // Single lookups never send mails and may register a missing account; the result is null
        // when attributes cannot be fetched or the sync yields nothing.
        return syncAccount(attributes, username, distinguishedNameESC, false,
                true);
    }

    /**
     * @param distinguishedName
     * @return the found attributes or null if not found.
     */
    private Attributes fetchAttributes(String distinguishedName) {
        // Opens its own short-lived connection per call, closed in the finally block, and is timed
        // through Profiling.
        InitialLdapContext context = null;
        // A blank DN is rejected before any connection is opened.
        Reject.ifBlank(distinguishedName, "Distinguished Name");
        ProfilingEntry pe = Profiling.start();

        try {
            Hashtable<String, String> env = LdapClient.buildEnvironment(
                    ldapConfiguration.getServerURL(), ldapConfiguration.getSearchUsername(),
                    Util.toString(LoginUtil
                            .deobfuscate(ldapConfiguration.getPasswordObf())));

            // Connect to the LDAP server
            context = new InitialLdapContext(env, null);

            // Get the user fields we want
            String[] attributeFilter = getSearchAttributes();
            SearchControls controls = new SearchControls();
            controls.setReturningObjFlag(true);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(attributeFilter);

            String filter = "";
            String base = ldapConfiguration.getSearchBase();

            // Active Directory can be searched by its distinguishedName attribute under the search
            // base. Other servers are searched one level below the DN's parent, using the first
            // RDN as the filter.
            if (ldapConfiguration.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY) {
                // Prepare query
                filter = "(distinguishedName=" + distinguishedName + ")";
            } else {
                // Split DN into parts
                int commaPos = distinguishedName.indexOf(',');
                // A DN whose first comma is missing or at position 0 cannot be split into an RDN
                // and a parent.
                if (commaPos <= 0) {
                    logWarning("Could not split distinguished name "
                            + distinguishedName);
                    return null;
                }
                // Example: "uid=jane,ou=people,dc=example" gives base "ou=people,dc=example" and
                // filter "(uid=jane)".
                base = distinguishedName.substring(commaPos + 1);
                filter = distinguishedName.substring(0, commaPos);
                filter = "(" + filter + ")";
                controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            }

            // Query the server
            NamingEnumeration<SearchResult> results = context.search(base,
                    filter, controls);

            // No match means null, which retrieveAccount passes on as "no account".
            if (!results.hasMoreElements()) {
                logFine("No attributes found for " + distinguishedName
                        + " with filter " + filter);
                return null;
            }

            // User exists so get fields requested
            SearchResult searchResult = results.nextElement();
            // Only the first match is used; further results are not read.
            Attributes attributes = searchResult.getAttributes();

            return attributes;
        } catch (NamingException ex) {
            logInfo("Error while trying to get attributes to retrieve account data for "
                    + distinguishedName + ". " + ex);
            return null;
        } finally {
            // Close stuff if open
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    // Ignore
                }
            }
            Profiling.end(pe);
        }
    }

    ///////////////////////////////////////
    // Shared import routines //
    ///////////////////////////////////////

    private Account syncAccount(Attributes attributes, String userName,
            String distinguishedName, boolean sendMails, boolean importNewAccounts)
    {
        // Blank names, a blank DN or null attributes are rejected with an exception before any
        // lookup.
        Reject.ifBlank(userName, "username");
        Reject.ifBlank(distinguishedName, "distinguished name");
        Reject.ifNull(attributes, "No Attributes for retrieving account passed");

        if (accountDatabase == null) {
            return null;
        }

        // Ignore system accounts
        if (userName.trim().toLowerCase().startsWith("sm_")) {
            // Any username starting with "sm_", after trimming and lowercasing, is skipped as a
            // system account.
            logInfo(userName + " is a system account");
            return null;
        }

        // Strip the domain part of user@domain names when Kerberos SSO is
        // enabled.
        if (ConfigurationEntry.KERBEROS_SSO_ENABLED.getValueBoolean(this.getController())) {
            if (userName.contains("@")) {
                userName = userName.split("@")[0].trim().toLowerCase();
            }
        }
        // Everything from here is timed; the finally block ends the profiling entry on every
        // return and exception path.
        ProfilingEntry pe = Profiling.start();

        try {
            boolean update = false;
            int numConnections = 0;

            // Lookup order is LDAP DN, then username, then email; the DN is trimmed so stored and
            // incoming DNs compare equal despite surrounding spaces.
            Account a = accountDatabase.findByLdapDN(distinguishedName.trim());
            if (a != null) {
                // user was imported manually (username was changed)
                if (StringUtils.isBlank(a.getUsername()) ||
                        !a.getUsername().equals(userName)) {
                    // An account linked by DN but stored under another name is renamed only if no
                    // other account already holds the new name.
                    final Account accountByUsername =
                            accountDatabase.findByUsername(userName);
                    if (accountByUsername != null) {
                        // Another account already owning this username is only logged; neither
                        // account is changed here.
                        if (!accountByUsername.getOID().equals(a.getOID())) {
                            // ?? Duplicate hit ??
                            logSevere("Duplicate account found in database " +
                                "for single LDAP user found: " + "'" +
                                userName + "' and '" + a.getUsername() + "'");
                        }
                    } else {
                        // no account with this username
                        if (!MailSender.isValidEmail(userName)){
                            // A username that is a valid email address is not applied as the new
                            // name.
                            a.setUsername(userName);
                            update = true;
                        }
                    }
                }
            }

            // Only accounts not linked by DN reach this branch, e.g. ones created locally before
            // LDAP import.
            if (a == null) {
                // DN search failed, try username search
                a = accountDatabase.findByUsername(userName);

                if (a == null) {
                    // try to find by email
                    a = accountDatabase.findByEmail(userName);
                }

                if (a != null) {
                    // this account was found, link to ldap dn
                    String mappedUsername = findAttributeValue(attributes,
                            ldapConfiguration.getMappingUsername(), userName);
                    // The mapped attribute value equal to userName is preferred, falling back to
                    // the attribute's first value, then stored trimmed and lowercased.
                    if (StringUtils.isNotBlank(mappedUsername)) {
                        a.setUsername(mappedUsername.trim().toLowerCase());
                    }

                    // Linking to the DN also resets the stored salted password to a fixed constant
                    // string, done only when the link is new or the DN differs.
                    if (StringUtils.isBlank(a.getLdapDN())
                            || !a.getLdapDN().equals(distinguishedName))
                    {
                        a.setLdapDN(distinguishedName);
                        a.setPasswordSalted("$BL4NK.P4SSW0RD$");

                        update |= true;
                    }
                }
            }

            // A new account is registered through the AccountService only when nothing was found
            // and new accounts are allowed.
            if (a == null && importNewAccounts) {
                String mappedUsername = findAttributeValue(attributes,
                        ldapConfiguration.getMappingUsername(), userName);

                if (StringUtils.isNotBlank(mappedUsername)) {
                    userName = mappedUsername;
                }

                // Registration is passed the same fixed password constant used when linking, and
                // sendMails decides whether the new user is mailed.
                a = RemoteServiceRegistry.getService(getController(), AccountService.class)
                        .register(userName,
                                "$BL4NK.P4SSW0RD$",
                                false, null, null, sendMails);
                // Registration may yield null; that falls through to the null return below.
                if (a != null) {
                    a.setLdapDN(distinguishedName);
                    numConnections += 1;
                    update |= true;
                }
            }

            if (a != null) {
                // wipe out ldap mails
                for (String email : a.getRawEmails()) {
                    // Addresses ending with the LDAP server URL are removed before the current
                    // directory addresses are applied.
                    if (email.toLowerCase().endsWith(
                            ldapConfiguration.getServerURL().toLowerCase())) {
                        a.removeEmail(email);
                    }
                }
                // Adds the default address from the mail sender's lookup for this account; a blank
                // result adds nothing.
                String defaultMail = MailSender.getInstance(getController())
                        .lookupAccountEmail(a, true);
                if (StringUtils.isNotBlank(defaultMail)) {
                    boolean modified = a.addEmail(defaultMail);
                    update |= modified;
                }
                if (a.getLastLoginDate() == null) {
                    numConnections += 1;
                }
                // Accounts that never had an activation date get the current time.
                if (a.getActivationDate() == null) {
                    a.setActivationDate(new Date());
                    update |= true;
                }
            } else {
                return null;
            }

            // Sync Emails
            if (StringUtils.isNotBlank(ldapConfiguration.getMappingMail())) {
                // Mail attribute errors are logged and skipped so the remaining sync steps still
                // run.
                try {
                    // The mail mapping may name several attributes, e.g. "mail,proxyAddresses";
                    // all values of each are collected.
                    String[] mailAttributes = ldapConfiguration.getMappingMail().split(",");
                    ArrayList<String> lstEmail = new ArrayList<String>();
                    for (String ml : mailAttributes) {
                        if (StringUtils.isBlank(ml)) {
                            continue;
                        }
                        Collection<String> emails = getAttributeValues(
                                attributes, ml);
                        if (emails != null) {
                            for (String e : emails) {
                                if (StringUtils.isBlank(e)) {
                                    continue;
                                }
                                // Strip a protocol prefix, only keep SMTP addresses
                                int p = e.indexOf(':');
                                if (p >= 0) {
                                    String prot = e.substring(0, p)
                                            .toUpperCase();
                                    e = e.substring(p + 1);
                                    if (!"SMTP".equals(prot)) {
                                        continue;
                                    }
                                }
                                // Valid addresses are added under the search base as their source
                                // and remembered lowercased for the cleanup below.
                                if (MailSender.isValidEmail(e)) {
                                    boolean modified = a.addEmail(e, ldapConfiguration.getSearchBase());
                                    update |= modified;
                                    lstEmail.add(e.trim().toLowerCase());
                                }
                            }
                        }
                    }

                    // Addresses recorded under this search base that LDAP no longer reports are
                    // removed; lstEmail holds every address seen in this run.
                    if (a.removeNonExistingLdapEmails(lstEmail, ldapConfiguration.getSearchBase())) {
                        update |= true;
                    }

                } catch (Exception e) {
                    logWarning("Problem retrieving email addresses from LDAP for " +
                            userName + ": " + e);
                }
            }

            // Check for namsake accounts
            Collection<Account> namesake = new ArrayList<Account>(a
                    .getEmails().size());
            // Each of the account's emails is looked up to find other accounts sharing it; blank
            // addresses are only logged.
            for (String email : a.getEmails()) {
                if (StringUtils.isBlank(email)) {
                    logWarning("Found account " + a.getUsername()
                            + " with empty email");
                    continue;
                }
                final Account namsakeAccount =
                        accountDatabase.findByEmail(email);
                // Another account sharing an email is queued for merging if email matching is
                // enabled, or otherwise only if it does not authenticate through LDAP.
                if (namsakeAccount != null && !a.equals(namsakeAccount) &&
                        (ldapConfiguration.isMatchEmail() || !namsakeAccount.authByLDAP()))
                {
                    namesake.add(namsakeAccount);
                    update |= true;
                }

            }

            // Sync attributes
            update |= syncAccountAttributes(a, attributes);
            // Merging with the namesakes happens only when something changed; the flag is then
            // cleared so that storing depends on later changes.
            if (update) {
                accountDatabase.merge(a, namesake
                        .toArray(new Account[0]));
                update = false;
            }

            // Guards the activation date once more after the merge; a change here makes the
            // account be stored.
            if (a.getActivationDate() == null) {
                a.setActivationDate(new Date());
                update = true;
            }

            // Storing and federation happen only when this second phase changed something.
            if (update) {
                if (isInfo()) {
                    logInfo("retrieveAccount: Sync account data from LDAP: "
                        + a.getUsername());
                }
                accountDatabase.store(a);
                federateAccount(a);
            }
            // The account is returned even when nothing changed, so callers count it as imported.
            return a;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Federates an Account
     * @param sourceAccount
     *            account to federate
     */
    private void federateAccount(Account sourceAccount) {
        // Accounts that are themselves federated are not sent on again.
        if (sourceAccount.isFederatedAccount()) {
            return;
        }

        // Federation is controlled by a server setting; when it is off, nothing is sent.
        if (!ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
            return;
        }

        // Sends the account's changed details through a newly created FederatedAccountService.
        new FederatedAccountService(getController())
                .sendAccountDetailsChange(sourceAccount);
    }

    private Collection<String> getAttributeValues(Attributes attrs,
        String name) {
        // Returns an empty list when the attribute is absent; a NamingException midway keeps the
        // values read so far.
        Collection<String> result = new ArrayList<String>();
        try {
            Attribute attr = attrs.get(name);
            if (attr != null) {
                NamingEnumeration<?> namingEnumeration = attr.getAll();
                while (namingEnumeration.hasMore()) {
                    // Each value is cast to String, so a binary attribute value would throw
                    // ClassCastException.
                    String node = (String) namingEnumeration.next();
                    result.add(node);
                }
            }
        } catch (NamingException e) {
            // Ignore
        }
        return result;
    }

    ///////////////////////////////////
    // Attribute sync routines //
    //////////////////////////////////

    /**
     * Sync attributes from LDAP to the account.
     *
     * @param acc
     * @param attrs
     * @return true if something of the account has changed.
     */
    private boolean syncAccountAttributes(Account acc, Attributes attrs) {
        // Collects whether any attribute sync changed the account; syncAccount uses the result to
        // decide on merging and storing.
        boolean sync = false;

        // The single | operator makes every sync method run even after an earlier one reported a
        // change; || would skip the rest.
        sync |= syncUsername(attrs, acc) | syncNames(attrs, acc);
        sync |= syncTitle(attrs, acc) | syncTelephone(attrs, acc);
        sync |= syncCustomFields(attrs, acc);
        // Organization assignment happens only for an organization depth of at least 1.
        if (ldapConfiguration.getOrgDepth() >= 1) {
            sync |= syncOrganization(acc);
        }
        // Group sync runs only when enabled in the configuration, since it queries group
        // memberships for each account.
        if (ldapConfiguration.isSyncGroupsEnabled()) {
            sync |= syncGroups(acc);
        }

        // Expiration and validity start both run; each returns true when the parsed date differs
        // from the stored one.
        sync |= syncExpiration(attrs, acc) | syncValidFrom(attrs, acc);
        sync |= syncQuota(attrs, acc);

        // Hint in note that account was imported
        final String au = "Imported from LDAP/Active Directory";
        // The import note is appended only to accounts that already have notes and lack the text;
        // empty notes stay empty.
        if (StringUtils.isNotBlank(acc.getNotes())) {
            if (!acc.getNotes().contains(au)) {
                acc.addNotesWithDate(au);
                sync = true;
            }
        }

        return sync;
    }

    private boolean syncOrganization(Account acc) {
        // A new LdapOrganizationCounter is built per account; its result is passed on as the
        // change flag.
        LdapOrganizationCounter orgCounter = new LdapOrganizationCounter(
                getController(), ldapConfiguration);
        return orgCounter.assignOrganization(acc);
    }

    private boolean syncGroups(Account acc) {
        // The shared group counter on SUCCESSFUL is reset and then set to this account's count, so
        // it holds the value from the latest account synced.
        ImportStatus.SUCCESSFUL.setGroupCount(0);
        // A copy of the groups before sync, needed because syncGroups updates the account's groups
        // in place.
        List<Group> oldGroups = new ArrayList<Group>( acc.getGroups());
        GroupMembershipCounter groupCounter = new GroupMembershipCounter(
            getController(), ldapConfiguration);
        long numGroups = groupCounter.syncGroups(acc,
            ldapConfiguration.getSearchBase(), ldapConfiguration.getGroupsMemberOf(),
            ldapConfiguration.getGroupsExpression());
        ImportStatus.SUCCESSFUL.setGroupCount(numGroups);

        // A different count means changed. With equal counts the lists are compared position by
        // position, so the same groups in another order also count as a change.
        boolean resync = acc.getGroups().size() != oldGroups.size();
        if (!resync && acc.getGroups().size() == oldGroups.size()) {
            // same size, check if same
            List<Group> s = new ArrayList<Group>(acc.getGroups());
            for (int i = 0; i < s.size(); i++ ) {
                if(! s.get(i).equals(oldGroups.get(i))) {
                    return true;
                }
            }
        }
        return resync;
    }

    /**
     * Syncs Account expiration. Expiration reflects as 'validTill'
     * in the account's OSSub.
     *
     * @param attrs
     * @param acc
     * @return if the expiration was changed
     */
    private boolean syncExpiration(Attributes attrs, Account acc) {
        // A blank or unmapped expiration attribute leaves validTill untouched.
        String validTillString = getAttributeValue(attrs,
            ldapConfiguration.getMappingExpiration());
        if (StringUtils.isNotBlank(validTillString)) {
            Date current = acc.getOSSubscription().getValidTill();
            Date newDate = null;
            try {
                // An unparsable date is logged and newDate stays null, which then clears
                // validTill.
                newDate = DateUtil.parseDate(validTillString);
            } catch (ParseException e) {
                logInfo("Could not parse the expiration date '"
                    + validTillString + "' for account " + acc);
            }
            // Reports a change by comparing new and old dates, where two nulls count as equal.
            acc.getOSSubscription().setValidTill(newDate);
            return !Util.equals(newDate, current);
        } else {
            // No change of expiration.
            return false;
        }
    }

    /**
     * Syncs Account validFrom. Start of validity reflects as 'validFrom'
     * in the account's OSSub.
     *
     * @param attributes
     * @param acc
     * @return if the start of validity was changed
     */
    private boolean syncValidFrom(Attributes attributes, Account acc) {
        // Same scheme as syncExpiration, but for validFrom: blank leaves it alone, an unparsable
        // value clears it.
        String validFromString = getAttributeValue(attributes,
                ldapConfiguration.getMappingValidFrom());
        if (StringUtils.isNotBlank(validFromString)) {
            Date current = acc.getOSSubscription().getValidFrom();
            Date newDate = null;
            try {
                newDate = DateUtil.parseDate(validFromString);
            } catch (ParseException e) {
                logInfo("Could not parse the expiration date '"
                        + validFromString + "' for account " + acc);
            }
            // Clearing a previously set validFrom through a parse failure counts as a change.
            acc.getOSSubscription().setValidFrom(newDate);
            return !Util.equals(newDate, current);
        } else {
            // No change of start of validity.
            return false;
        }
    }

    /**
     * Syncs the Account quota.
     * @param attrs
     * @param acc
     * @return true if a quota value was applied
     */
    private boolean syncQuota(Attributes attrs, Account acc) {
        // Reads the quota attribute named by the mapping; an unmapped quota yields an empty
        // string.
        String quotaStr = getAttributeValue(attrs,
                ldapConfiguration.getMappingQuota());
        // A quota mapping with no value on the entry sets unlimited storage (-1) but reports no
        // change, so this alone does not trigger a store.
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingQuota())
                && StringUtils.isBlank(quotaStr))
        {
            // Set to unlimited
            acc.getOSSubscription().setStorageSize(-1L);
            return false;
        }

        if (StringUtils.isNotBlank(quotaStr)) {
            String if_unit = ldapConfiguration.getQuotaUnit();
            // Long.parseLong throws on non-numeric input; the exception leaves syncAccount, and
            // importSearchResults reports it as FAILED_IMPORT_ACCOUNT.
            long if_value = Long.parseLong(quotaStr);
            // The value is scaled to bytes by the configured unit, e.g. 5 with "GB" gives 5 ×
            // 1073741824 = 5368709120; any other unit leaves it unchanged.
            switch (if_unit) {
                case "KB":
                    if_value *= 1024;
                    break;
                case "MB":
                    if_value *= (1024 * 1024);
                    break;
                case "GB":
                    if_value *= (1024 * 1024 * 1024);
                    break;
            }
            acc.getOSSubscription().setStorageSize(if_value);
            return true;
        } else {
            // No quota value.
            return false;
        }
    }

    private boolean syncUsername(Attributes attrs, Account acc) {
        // Only runs when a username mapping is configured; the comparison ignores case, so "JDoe"
        // versus "jdoe" is no change.
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingUsername())) {
            String userName = getAttributeValue(attrs,
                ldapConfiguration.getMappingUsername());
            // The stored username is assumed non-null here; a null one would throw.
            if (!acc.getUsername().equalsIgnoreCase(userName)) {
                acc.setUsername(userName);
                return true;
            }
        }
        return false;
    }

    private boolean syncTelephone(Attributes attrs, Account acc) {
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingTelephone())) {
            String userTelephone = getAttributeValue(attrs,
                ldapConfiguration.getMappingTelephone());

            // A missing mapped attribute gives "", which replaces a stored telephone and counts as
            // a change.
            if (acc.getTelephone() == null
                || !acc.getTelephone().equals(userTelephone)) {
                acc.setTelephone(userTelephone);
                return true;
            }
        }
        return false;
    }

    private boolean syncTitle(Attributes attrs, Account acc) {
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingTitle())) {
            String userTitle = getAttributeValue(attrs,
                ldapConfiguration.getMappingTitle());

            // Same rule as the telephone: an empty value from LDAP overwrites the stored title.
            if (acc.getTitle() == null || !acc.getTitle().equals(userTitle)) {
                acc.setTitle(userTitle);
                return true;
            }
        }
        return false;
    }

    private boolean syncCustomFields(Attributes attrs, Account acc) {
        boolean sync = false;
        // The three custom fields are checked independently; any single change makes the method
        // return true.
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingCustom1())) {
            String text = getAttributeValue(attrs,
                ldapConfiguration.getMappingCustom1());

            if (acc.getCustom1() == null || !acc.getCustom1().equals(text)) {
                acc.setCustom1(text);
                sync = true;
            }
        }
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingCustom2())) {
            String text = getAttributeValue(attrs,
                ldapConfiguration.getMappingCustom2());

            if (acc.getCustom2() == null || !acc.getCustom2().equals(text)) {
                acc.setCustom2(text);
                sync = true;
            }
        }
        if (StringUtils.isNotBlank(ldapConfiguration.getMappingCustom3())) {
            String text = getAttributeValue(attrs,
                ldapConfiguration.getMappingCustom3());

            if (acc.getCustom3() == null || !acc.getCustom3().equals(text)) {
                acc.setCustom3(text);
                sync = true;
            }
        }

        return sync;
    }

    // Set name information
    private boolean syncNames(Attributes attrs, Account acc) {
        // Given name and surname are applied first, so common and display name only fill in when
        // both are still blank.
        return syncGivenName(attrs, acc) | syncSurname(attrs, acc)
            | syncCommonName(attrs, acc) | syncDisplayName(attrs, acc);
    }

    private boolean syncDisplayName(Attributes attrs, Account acc) {
        String displayName = getAttributeValue(attrs,
            ldapConfiguration.getMappingDisplayName());

        // The display name is only a fallback; any existing first or surname leaves the account
        // unchanged.
        if (StringUtils.isNotBlank(acc.getFirstname())
            || StringUtils.isNotBlank(acc.getSurname()))
        {
            // name found
            return false;
        }

        if (StringUtils.isNotBlank(displayName)) {
            // Splits at the first space: "Jane Q Doe" gives first name "Jane" and surname "Q Doe";
            // without a space the whole text is the first name and the surname is cleared.
            int iSpace = displayName.indexOf(' ');
            if (iSpace > 0) {
                acc.setFirstname(displayName.substring(0, iSpace).trim());
                acc.setSurname(displayName.substring(iSpace).trim());
            } else {
                acc.setFirstname(displayName);
                acc.setSurname(null);
            }
            return true;
        }
        return false;

    }

    private boolean syncCommonName(Attributes attrs, Account acc) {
        String commonName = getAttributeValue(attrs,
            ldapConfiguration.getMappingCommonName());

        if (StringUtils.isNotBlank(acc.getFirstname())
            || StringUtils.isNotBlank(acc.getSurname()))
        {
            // name found
            return false;
        }

        // Same split as for the display name, e.g. "Jane Doe" gives "Jane" and "Doe".
        if (StringUtils.isNotBlank(commonName)) {
            int iSpace = commonName.indexOf(' ');
            if (iSpace > 0) {
                acc.setFirstname(commonName.substring(0, iSpace).trim());
                acc.setSurname(commonName.substring(iSpace).trim());
            } else {
                acc.setFirstname(commonName);
                acc.setSurname(null);
            }
            return true;
        }
        return false;
    }

    private boolean syncSurname(Attributes attrs, Account acc) {
        String userSurname = getAttributeValue(attrs,
            ldapConfiguration.getMappingSurname());
        // Unlike the given name, a blank or missing surname still overwrites the stored one with
        // "".
        if (acc.getSurname() == null || !acc.getSurname().equals(userSurname)) {
            acc.setSurname(userSurname);
            return true;
        }
        return false;
    }

    private boolean syncGivenName(Attributes attrs, Account acc) {
        String userGiven = getAttributeValue(attrs,
            ldapConfiguration.getMappingGivenName());
        String userMiddle = getAttributeValue(attrs,
            ldapConfiguration.getMappingMiddleName());
        boolean sync = false;

        // A blank given name changes nothing; a middle name is appended with a space, e.g. "Jane"
        // and "Q" give "Jane Q".
        if (StringUtils.isNotBlank(userGiven)) {
            if (StringUtils.isNotBlank(userMiddle)) {
                userGiven += " " + userMiddle;
            }
            if (acc.getFirstname() == null
                || !acc.getFirstname().equals(userGiven)) {
                acc.setFirstname(userGiven);
                sync = true;
            }
        }
        return sync;
    }

    /**
     * Returns an attribute of the attributes.
     *
     * @param attrs
     * @param toFetch
     *            comma separated list of the attributes to fetch
     */
    private String getAttributeValue(final Attributes attrs, final String toFetch) {
        // Without a wanted value, this returns the first value of the first listed attribute
        // present, or "".
        return findAttributeValue(attrs, toFetch, null);
    }

    /**
     * Returns a value of an attribute of the attributes. Optional containing a
     * specific value
     *
     * @param attrs
     * @param toFetch
     *            comma separated list of the attributes to fetch
     * @param toGet optional value to find in the attribute.
     */
    private String findAttributeValue(final Attributes attrs, final String toFetch,
            final String toGet)
    {
        Reject.ifNull(attrs, "No Attributes to get value " + toFetch + " for");
        // An unmapped field yields "" rather than null, so callers can test it with isBlank.
        if (StringUtils.isBlank(toFetch)) {
            return "";
        }
        // Attributes are tried in list order and the first one present decides the result; later
        // names are ignored.
        String[] atts = toFetch.split(",");
        String retValue = "";
        for (String att : atts) {
            Attribute attr = attrs.get(att);
            if (attr != null) {
                try {
                    // With no wanted value, the attribute's first value is returned directly.
                    if (StringUtils.isBlank(toGet)) {
                        retValue = (String) attr.get();
                        return retValue;
                    }
                    // Looks for an exact, case-sensitive match among all values, e.g. the value
                    // equal to the username.
                    NamingEnumeration<?> ne = attr.getAll();
                    while (ne.hasMore()) {
                        String v = (String) ne.next();;
                        if (toGet.equals(v)) {
                            retValue = v;
                            return retValue;
                        }
                    }
                    // Nothing found, return first
                    retValue = (String) attr.get();
                    return retValue;
                } catch (NamingException e) {
                    // On a read error the next attribute name in the list is tried.
                    logFine("Could not get attribute value for " + att);
                }
            }
        }
        // Reached only when no listed attribute exists or all failed to read; then it is "".
        return retValue;
    }


    /**
     * Builds an array with names of LdapAttributes or OptionAttributes which are
     * requested for an account.
     */
    private String[] getSearchAttributes() {
        // All mapped attribute names plus userPrincipalName, userAccountControl and mail, which
        // are read outside the configurable mappings.
        return compileAttributeNames(ldapConfiguration.getMappingUsername(), ldapConfiguration
                .getMappingGivenName(), ldapConfiguration.getMappingCommonName(), ldapConfiguration
                .getMappingMiddleName(), ldapConfiguration.getMappingSurname(), ldapConfiguration
                .getMappingDisplayName(), ldapConfiguration.getMappingTelephone(), ldapConfiguration
                .getMappingTitle(), ldapConfiguration.getMappingCustom1(), ldapConfiguration
                .getMappingCustom2(), ldapConfiguration.getMappingCustom3(), ldapConfiguration
                .getMappingExpiration(), ldapConfiguration.getMappingValidFrom(), ldapConfiguration.getMappingQuota(),
                ldapConfiguration.getMappingMail(), "userPrincipalName", "userAccountControl", "mail"
                );
    }

    /**
     * Compiles from various separated strings one single String array
     *
     * @param attributeNames
     *            the names of the attributes. Each may contain multiple comma
     *            seperated attribute names
     * @return the String array with the attributes.
     */
    private String[] compileAttributeNames(final String... attributeNames) {
        Reject.ifNull(attributeNames, "No Attributes for compiling passed");
        // A set removes duplicates such as one attribute mapped to several fields; the order of
        // the resulting array is not defined.
        Set<String> attrs = new HashSet<String>(30);
        for (String attr : attributeNames) {
            addAttributeNames(attrs, attr);
        }
        // Defensive removal; addAttributeNames already skips blank and null names.
        attrs.remove("");
        attrs.remove(null);
        return attrs.toArray(new String[0]);
    }

    private void addAttributeNames(Set<String> attrs, String attrList) {
        // Unset mappings arrive as null and contribute nothing.
        if (attrList == null) {
            return;
        }
        // Each mapping may list several names, e.g. "givenName,firstName" adds both.
        String[] toAdd = attrList.split(",");
        for (String s : toAdd) {
            if (StringUtils.isNotBlank(s)) {
                attrs.add(s);
            }
        }
    }
}
