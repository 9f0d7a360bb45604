package de.prinonor.powerfolder.server.directory;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.license.LicenseLimitException;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Authenticates users against an LDAP or Active Directory server.
 *
 */
public class LdapAuthenticator extends PFComponent implements AuthenticationProvider {

    // ///////////////
    // Fields //
    // ///////////////

    private LDAPConfiguration configuration;

    // ////////////////
    // Constructor //
    // ////////////////

    public LdapAuthenticator(Controller controller,
             LDAPConfiguration configuration) {
        super(controller);
        this.configuration = configuration;
    }

    // ///////////////
    // Interface //
    // ///////////////

    /**
     * Tries to authenticate a user against the directory.
     *
     * @param username
     *            the login name
     * @param credentials
     *            the password as char[] or a Kerberos service ticket as byte[]
     * @return the user account on success.
     * @throws AuthenticationFailedException
     */
    @Override
    public Account authenticate(String username, Object credentials)
        throws SecurityException {

        ProfilingEntry pe = Profiling.start();
        try {
            String dn = null;
            try {
                if (credentials instanceof byte[]) {
                    String loginName = username;
                    if (username.contains("@")) {
                        loginName = username.split("@")[0].trim().toLowerCase();
                    }
                    dn = findDistinguishedName(loginName);
                } else {
                    dn = findDistinguishedName(username);
                }
            } catch (SecurityException se) {
                // Try Local authentication against DB then:
                try {
                    Account a = new DatabaseAuthenticator(ServerServices
                        .getInstance(getController()).getAccountCache())
                        .authenticate(username, credentials);
                    boolean systemAdmin = a.hasPermission(AdminPermission.INSTANCE) && a.hasPermission(SystemSettingsPermission.INSTANCE);
                    if (systemAdmin) {
                        return a; // Return directly
                    }
                } catch (Exception e2) {
                    logInfo("Login failed for " + username + " (DN=" + dn + " @ "
                        + configuration.getServerURL()
                        + ')' + ". " + se + " / " + e2);
                    throw new SecurityException(
                        "Login failed for " + username);
                }
            }
            if (StringUtils.isBlank(dn)) {
                throw new SecurityException("Login failed for " +
                    username + ". DN not found in LDAP/AD");
            }

            logFine("Authenticating for username '" + username + "', DN='"
                + dn + "' @ '" + configuration.getServerURL() + "'");
            try {
                // If dn disabled do not let log in
                if (!LdapClient.isEnabled(configuration, dn)) {
                    throw new SecurityException("Login failed for " +
                        username + ". Account is disabled.");
                }

                if (credentials instanceof char[]) {
                    testBind(dn, new String((char[]) credentials));
                } else if (credentials instanceof byte[]) {
                    performKerberosLogin(username, (byte[]) credentials);
                } else {
                    throw new IllegalArgumentException(
                        "Password in wrong format.");
                }

                LdapAccountImporter importer = new LdapAccountImporter(
                    getController(), configuration);
                Account a = importer.retrieveAccount(username, dn);
                if (a == null) {
                    throw new SecurityException("Login failed for " +
                        username + ". Unable to register account for service.");
                }
                if (ConfigurationServerEntry.AUTH_DISABLED_LDAP_AFTER_SAML
                    .getValueBoolean(getController())
                    && a.authByShibboleth()) {
                    throw new SecurityException("Login failed for " +
                        username + ". Please login with SAML.");
                }
                return a;
            } catch (AuthenticationException e) {
                logInfo("Login failed for DN='" + dn + "' @\u00A0'"
                    + configuration.getServerURL()
                    + "'. Authentication failed.");
                throw new AuthenticationFailedException("Login failed for " +
                    username);
            } catch (NamingException e) {
                logWarning("Login failed for DN='" + dn + "' @ '"
                    + configuration.getServerURL()
                    + "'. See cause for details." + e);
                throw new SecurityException("Login failed for " + username);
            } catch (LicenseLimitException e) {

                logWarning("Login failed for DN='" + dn + "' @\u00A0'"
                    + configuration.getServerURL()
                    + "'. Maximum number of accounts for license reached.");
                throw new SecurityException("Login failed for " + username);
            } catch (IOException | LoginException | PrivilegedActionException e) {
                logWarning(
                    "Kerberos SSO failed for " + username + ". " + e);
                throw new SecurityException("Kerberos SSO failed for " + username);
            }
        } finally {
            Profiling.end(pe);
        }
    }

    @Override
    public boolean acceptsUsername(String username) {
        if (StringUtils.isBlank(username)) {
            return false;
        }
        for (String suffix : configuration.getUsernameSuffixes()) {
            if (StringUtils.isNotBlank(suffix) &&
                    username.trim().toLowerCase().endsWith(
                            suffix.trim().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // ///////////////////
    // Utility methods //
    // ///////////////////

    /**
     * Validates the Kerberos service ticket and checks that it belongs to the
     * given username.
     *
     * @param username
     *            the expected username
     * @param serviceTicket
     *            the service ticket sent by the client
     * @throws LoginException
     * @throws IOException
     * @throws PrivilegedActionException
     */
    private void performKerberosLogin(String username, byte[] serviceTicket)
            throws IOException, LoginException, PrivilegedActionException {
        Reject.ifNull(serviceTicket, "No Service Ticket");
        Path confFile = Controller.getMiscFilesLocation()
                .resolve("PowerFolder-Service.conf");
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream template = classLoader.getResourceAsStream("kerberos/service.conf");
        BufferedReader reader = new BufferedReader(new InputStreamReader(template));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                Files.newOutputStream(confFile)));
        String line = reader.readLine();
        while (line != null) {
            if (line.contains("$")) {
                String principal = ConfigurationEntry.KERBEROS_SSO_SERVICE_NAME
                        .getValue(getController()) + '@' +
                        ConfigurationEntry.KERBEROS_SSO_REALM
                        .getValue(getController());
                String ktabLocation = Controller.getMiscFilesLocation()
                        .resolve("keytab").toAbsolutePath().toString();
                // escape single backslashes of Windows paths for the config file
                System.err.println(ktabLocation);
                if (ktabLocation.contains("\\")) {
                    if (!ktabLocation.contains("\\\\")) {
                        ktabLocation = ktabLocation.replaceAll("\\\\", "\\\\\\\\");
                    }
                }

                line = line.replace("$PRINCIPAL", principal)
                        .replace("$KEYTAB_LOCATION", ktabLocation);
            }
            writer.write(line);
            writer.write("\r\n");
            line = reader.readLine();
        }
        writer.flush();

        System.setProperty("java.security.auth.login.config", confFile.
                toAbsolutePath().toString());
        System.setProperty("java.security.krb5.realm", ConfigurationEntry.KERBEROS_SSO_REALM
                .getValue(getController()));
        String ky = ConfigurationEntry.KERBEROS_SSO_KDC
                .getValue(getController());
        if (StringUtils.isBlank(ky)) {
            ky = configuration.getServerURL();
        }
        System.setProperty("java.security.krb5.kdc", ky);
        LoginContext loginContext = new LoginContext("Service");
        loginContext.login();
        String acceptedUsername = Subject.doAs(loginContext.getSubject(),
                new KerberosAcceptAction(serviceTicket));
        if (!StringUtils.isEqual(username, acceptedUsername)) {
            throw new LoginException("Usernames did not match. Expected " +
                    username + " - Actual " + acceptedUsername);
        }
    }

    /**
     * Checks if the user account exists. If anything went wrong, false is returned.
     *
     * @param username
     * @return if the user account could be found.
     */
    public boolean userExists(String username) {
        Reject.ifBlank(username, "Username");
        ProfilingEntry pe = Profiling.start();
        try {
            return findDistinguishedName(username) != null;
        } catch (Exception e) {
            return false;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Binds the given distinguished name
     * 
     * @param dn
     * @throws NamingException
     *             if bind failed
     */
    private void testBind(String dn, String password)
        throws NamingException {
        DirContext dirContext = null;
        try {
            dirContext = LdapClient.connect(configuration.getServerURL(), dn,
                password);
        } finally {
            if (dirContext != null) {
                dirContext.close();
            }
        }
    }

    private String buildSearchFilter(String username) {
        String expression = configuration.getSearchExpression().trim();
        if (!expression.startsWith("(") && !expression.endsWith(")")) {
            expression = "(" + expression + ")";
        }
        expression = expression.replace("$username", escapeFilterValue(username));
        return expression;
    }

    /**
     * Escapes the special characters of an LDAP search filter value (RFC 4515).
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\u0000':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Discovers the Distinguished Name for the given user from the directory
     * server.
     *
     * @param username
     * @return the distinguished name
     * @throws SecurityException
     */
    public String findDistinguishedName(String username)
        throws SecurityException {
        if (StringUtils.isBlank(configuration.getServerURL())) {
            logWarning(
                "Unable to get distinguished name from LDAP. Server host missing in LDAP config " +
                    configuration.getName());
            return null;
        }

        String filter = buildSearchFilter(username);
        if (StringUtils.isBlank(configuration.getSearchUsername()) ||
                StringUtils.isBlank(configuration.getPasswordObf())) {
            throw new SecurityException(
                "Please specify the LDAP username and password in the preferences.");
        }
        try {
            String dn = LdapClient.findDn(configuration, filter);
            if (dn == null) {
                throw new SecurityException(
                        "Distinguished name not found for '" + filter +
                                "' @ '" + configuration.getServerURL() +
                                "', search base '" + configuration.getSearchBase() +
                                "'.");
            }
            return dn;
        } catch (NamingException e) {
            throw new SecurityException(
                "Distinguished name not found for '" + filter + "' @ '"
                    + configuration.getServerURL()
                    + "', search base '"
                    + configuration.getSearchBase()
                    + "': " + e, e);
        } catch (IllegalStateException e) {
            throw new SecurityException(
                "Found multiple distinguished names not found for '" + filter + "' @ '"
                    + configuration.getServerURL()
                    + "', search base '"
                    + configuration.getSearchBase()
                    + "'.",
                e);
        }
    }

    @Override
    public String toString() {
        return "LDAP(server=" + configuration.getServerURL() + ')';
    }

    private class KerberosAcceptAction implements
            PrivilegedExceptionAction<String> {
        private byte[] token;

        public KerberosAcceptAction(byte[] token) {
            this.token = token;
        }

        @Override
        public String run() throws GSSException {
            Oid krb5Oid = new Oid("1.2.840.113554.1.2.2");
            GSSManager manager = GSSManager.getInstance();
            // create a GSSName out of the server's name
            String name = ConfigurationEntry.KERBEROS_SSO_SERVICE_NAME
                    .getValue(getController())
                    + '@'
                    + ConfigurationEntry.KERBEROS_SSO_REALM
                            .getValue(getController());
            GSSName serverName = manager.createName(name,
                    GSSName.NT_USER_NAME);

            // create a GSSCredential for the server to use
            GSSCredential serverCreds = manager.createCredential(serverName,
                    GSSCredential.INDEFINITE_LIFETIME, krb5Oid,
                    GSSCredential.ACCEPT_ONLY);

            // create a GSSContext to receive the incoming request from the
            // client
            GSSContext context = manager.createContext(serverCreds);

            context.acceptSecContext(token, 0, token.length);
            String clientName = context.getSrcName().toString();
            context.dispose();
            return clientName;
        }
    }
}
