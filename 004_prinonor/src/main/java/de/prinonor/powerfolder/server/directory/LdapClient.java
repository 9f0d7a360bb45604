package de.prinonor.powerfolder.server.directory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

/**
 * Talks to LDAP / Active Directory servers through JNDI: connects, binds, finds entries and reads
 * their attributes.
 */
public class LdapClient {

    private static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    private static final String BINARY_ATTRIBUTES = "java.naming.ldap.attributes.binary";
    private static final int PAGE_SIZE = 500;
    /** Flag ACCOUNTDISABLE of the Active Directory attribute userAccountControl */
    private static final int ACCOUNT_DISABLED = 0x2;

    private LdapClient() {
    }

    /**
     * @return true if LDAP is in the authentication order of this server.
     */
    public static boolean isEnabled(Controller controller) {
        return AuthenticationMethods.chainContains(controller,
            AuthenticationMethods.AuthenticatorType.LDAP1);
    }

    public static boolean isLdapEnabled(Controller controller) {
        return isEnabled(controller);
    }

    /**
     * @return the environment to connect to the server with the user and
     *         password (simple authentication; anonymous if no user is given).
     */
    public static Hashtable<String, String> buildEnvironment(String serverURL,
        String username, String password)
    {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
        env.put(Context.PROVIDER_URL, serverURL);
        env.put(Context.REFERRAL, "follow");
        if (StringUtils.isNotBlank(username)) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, username);
            env.put(Context.SECURITY_CREDENTIALS, password != null
                ? password
                : "");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return env;
    }

    /**
     * Binds to the server as the given user.
     *
     * @throws NamingException
     *             if the bind failed (AuthenticationException for wrong
     *             credentials).
     */
    public static DirContext connect(String serverURL, String dn,
        String password) throws NamingException
    {
        return new InitialDirContext(buildEnvironment(serverURL, dn, password));
    }

    /**
     * Binds as the search user and looks for an entry that matches the
     * filter below the search base.
     *
     * @throws NamingException
     *             if the bind or search failed or no entry matches.
     */
    public static void testConnection(String serverURL, String searchBase,
        String filter, String searchUser, String password)
        throws NamingException
    {
        DirContext ctx = connect(serverURL, searchUser, password);
        try {
            NamingEnumeration<SearchResult> results = ctx.search(searchBase,
                filter, subtree(new String[0]));
            try {
                if (!results.hasMore()) {
                    throw new NamingException("No entry matches " + filter
                        + " below " + searchBase);
                }
            } finally {
                results.close();
            }
        } finally {
            ctx.close();
        }
    }

    public static void bind(String serverURL, String searchBase,
        String filter, String searchUser, String password)
        throws NamingException
    {
        testConnection(serverURL, searchBase, filter, searchUser, password);
    }

    /**
     * @return the distinguished name of the one entry that matches the filter
     *         below the search base of the configuration, null if none.
     * @throws IllegalStateException
     *             if several entries match.
     */
    public static String findDn(LDAPConfiguration configuration, String filter)
        throws NamingException
    {
        DirContext ctx = connect(configuration.getServerURL(),
            configuration.getSearchUsername(), password(configuration));
        try {
            SearchResult result = findOne(ctx, configuration.getSearchBase(),
                filter, new String[0]);
            return result != null ? result.getNameInNamespace() : null;
        } finally {
            ctx.close();
        }
    }

    /**
     * @return false if the directory marks the entry as disabled
     *         (userAccountControl).
     */
    public static boolean isEnabled(LDAPConfiguration configuration, String dn)
        throws NamingException
    {
        DirContext ctx = connect(configuration.getServerURL(),
            configuration.getSearchUsername(), password(configuration));
        try {
            Attributes attrs = ctx.getAttributes(dn,
                new String[]{"userAccountControl"});
            Attribute control = attrs.get("userAccountControl");
            if (control == null || control.get() == null) {
                return true;
            }
            try {
                int flags = Integer.parseInt(control.get().toString().trim());
                return (flags & ACCOUNT_DISABLED) == 0;
            } catch (NumberFormatException e) {
                return true;
            }
        } finally {
            ctx.close();
        }
    }

    /**
     * @return the value of the attribute of the one entry that matches the
     *         filter, null if no entry matches or it has no such attribute.
     * @throws IllegalStateException
     *             if several entries match.
     */
    public static Object search(String serverURL, String searchUser,
        String password, String searchBase, String filter, String attribute)
        throws NamingException
    {
        DirContext ctx = connect(serverURL, searchUser, password);
        try {
            SearchResult result = findOne(ctx, searchBase, filter,
                new String[]{attribute});
            if (result == null) {
                return null;
            }
            Attribute attr = result.getAttributes().get(attribute);
            return attr != null ? attr.get() : null;
        } finally {
            ctx.close();
        }
    }

    public static Object searchAttribute(String serverURL, String searchUser,
        String password, String searchBase, String filter, String attribute)
        throws NamingException
    {
        return search(serverURL, searchUser, password, searchBase, filter,
            attribute);
    }

    /**
     * @return all values of the attribute (e.g. memberOf) of the entries that
     *         match the filter. The collection may be added to.
     */
    public static Collection<String> findMemberOfGroups(String serverURL,
        String searchUser, String password, String searchBase, String filter,
        String attribute) throws NamingException
    {
        Collection<String> groups = new ArrayList<>();
        DirContext ctx = connect(serverURL, searchUser, password);
        try {
            NamingEnumeration<SearchResult> results = ctx.search(searchBase,
                filter, subtree(new String[]{attribute}));
            try {
                while (results.hasMore()) {
                    Attribute attr = results.next().getAttributes().get(
                        attribute);
                    if (attr == null) {
                        continue;
                    }
                    NamingEnumeration<?> values = attr.getAll();
                    while (values.hasMore()) {
                        groups.add(String.valueOf(values.next()));
                    }
                }
            } finally {
                results.close();
            }
        } finally {
            ctx.close();
        }
        return groups;
    }

    /**
     * Active Directory names the primary group of an account not in memberOf
     * but as its relative id (primaryGroupID) in the domain of the account's
     * SID.
     *
     * @return the distinguished name of the primary group of the account,
     *         null if it has none.
     */
    public static String getPrimaryGroup(LDAPConfiguration configuration,
        Account account) throws NamingException
    {
        if (StringUtils.isBlank(account.getLdapDN())) {
            return null;
        }
        Hashtable<String, String> env = buildEnvironment(configuration
            .getServerURL(), configuration.getSearchUsername(),
            password(configuration));
        env.put(BINARY_ATTRIBUTES, "objectSid");
        DirContext ctx = new InitialDirContext(env);
        try {
            Attributes attrs = ctx.getAttributes(account.getLdapDN(),
                new String[]{"objectSid", "primaryGroupID"});
            Attribute sidAttr = attrs.get("objectSid");
            Attribute ridAttr = attrs.get("primaryGroupID");
            if (sidAttr == null || ridAttr == null
                || !(sidAttr.get() instanceof byte[]))
            {
                return null;
            }
            byte[] sid = ((byte[]) sidAttr.get()).clone();
            long rid = Long.parseLong(ridAttr.get().toString().trim());
            // The last sub authority of the account's SID is its own RID
            int last = sid.length - 4;
            for (int i = 0; i < 4; i++) {
                sid[last + i] = (byte) ((rid >> (8 * i)) & 0xFF);
            }
            StringBuilder filter = new StringBuilder("(objectSid=");
            for (byte b : sid) {
                filter.append('\\').append(String.format("%02x", b & 0xFF));
            }
            filter.append(')');
            SearchResult group = findOne(ctx, configuration.getSearchBase(),
                filter.toString(), new String[0]);
            return group != null ? group.getNameInNamespace() : null;
        } finally {
            ctx.close();
        }
    }

    /**
     * @return the filter that matches the accounts to import: the login
     *         filter for any username, else all persons.
     */
    public static String buildUserFilter(LDAPConfiguration configuration) {
        String expression = configuration.getSearchExpression();
        if (StringUtils.isNotBlank(expression)) {
            String filter = expression.trim().replace("$username", "*");
            if (!filter.startsWith("(")) {
                filter = '(' + filter + ')';
            }
            return filter;
        }
        if (configuration.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY)
        {
            return "(&(objectClass=person)(!(objectClass=computer)))";
        }
        return "(objectClass=person)";
    }

    /**
     * Counts the entries that match the filter, page by page.
     *
     * @param passwordObf
     *            the obfuscated password of the search user.
     */
    public static int countEntries(String serverURL, String searchUser,
        String passwordObf, String searchBase, String filter)
        throws IOException
    {
        LdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(buildEnvironment(serverURL,
                searchUser, Util.toString(LoginUtil.deobfuscate(passwordObf))),
                null);
            int count = 0;
            byte[] cookie = null;
            do {
                ctx.setRequestControls(new Control[]{new PagedResultsControl(
                    PAGE_SIZE, cookie, Control.CRITICAL)});
                NamingEnumeration<SearchResult> results = ctx.search(
                    searchBase, filter, subtree(new String[0]));
                while (results.hasMore()) {
                    results.next();
                    count++;
                }
                results.close();
                cookie = null;
                Control[] controls = ctx.getResponseControls();
                if (controls != null) {
                    for (Control control : controls) {
                        if (control instanceof PagedResultsResponseControl) {
                            cookie = ((PagedResultsResponseControl) control)
                                .getCookie();
                        }
                    }
                }
            } while (cookie != null && cookie.length > 0);
            return count;
        } catch (NamingException e) {
            throw new IOException("Unable to count entries at " + serverURL
                + ": " + e, e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    // Closing only
                }
            }
        }
    }

    public static int countAccounts(String serverURL, String searchUser,
        String passwordObf, String searchBase, String filter)
        throws IOException
    {
        return countEntries(serverURL, searchUser, passwordObf, searchBase,
            filter);
    }

    private static SearchControls subtree(String[] attributes) {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(attributes);
        return controls;
    }

    private static SearchResult findOne(DirContext ctx, String searchBase,
        String filter, String[] attributes) throws NamingException
    {
        NamingEnumeration<SearchResult> results = ctx.search(searchBase,
            filter, subtree(attributes));
        try {
            if (!results.hasMore()) {
                return null;
            }
            SearchResult result = results.next();
            if (results.hasMore()) {
                throw new IllegalStateException("Several entries match "
                    + filter + " below " + searchBase);
            }
            return result;
        } finally {
            results.close();
        }
    }

    private static String password(LDAPConfiguration configuration) {
        if (StringUtils.isBlank(configuration.getPasswordObf())) {
            return null;
        }
        return Util.toString(LoginUtil.deobfuscate(configuration
            .getPasswordObf()));
    }
}
