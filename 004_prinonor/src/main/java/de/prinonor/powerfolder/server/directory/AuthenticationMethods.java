/*
 * Builds an ordered list of authentication providers from the comma-separated authenticator chain
 * setting, and authenticates users against that list. authenticate works in up to three stages:
 * the first provider that accepts the username's suffix, then every provider in configured order,
 * and finally a local database login that only counts for administrators. The first stage to
 * produce an account wins. If all stages fail, an AuthenticationFailedException is thrown. The
 * static helpers read and rewrite the chain setting itself and do not touch the provider list of
 * an existing instance, which is built once in the constructor.
 */
package de.prinonor.powerfolder.server.directory;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Chain of Authentication Providers, handeling the given chain in
 * {@link ConfigurationServerEntry#AUTHENTICATOR_CHAIN}.
 *
 */
public class AuthenticationMethods extends PFComponent
    implements AuthenticationProvider {

    /** The chain of Authenticators to use. */
    private List<AuthenticationProvider> authenticators;

    /**
     * The provider list is built once here, so later changes to the chain setting only take effect
     * in a new instance or through add.
     */
    public AuthenticationMethods(Controller controller) {
        super(controller);
        buildChain();
    }

    // ///////////////
    // Interface //
    // ///////////////

    /**
     * Tries to authenticate a user against the chain of authenticators.
     *
     * @param username
     * @param credentials
     * @return the user account on success.
     * @throws AuthenticationFailedException
     */
    @Override
    public Account authenticate(String username, Object credentials)
        throws SecurityException {

        // The same variable carries the result through all stages; each stage overwrites it, and a
        // non-null value ends the search.
        Account a = null;

        // - First try to find authenticator via suffix of username
        AuthenticationProvider foundAuthenticator = findAuthenticatorFor(username);
        // Null means no provider claims the username's suffix, so the search goes straight to the
        // full chain.
        if (foundAuthenticator != null) {
            logFine("Found authenticator " + foundAuthenticator
                + " by suffix of " + username);
            // A SecurityException counts as a plain rejection. A RuntimeException is logged and
            // also treated as rejection, so one faulty provider does not stop the rest of the
            // chain.
            try {
                a = foundAuthenticator.authenticate(username, credentials);
            } catch (SecurityException e) {
                // Authentication failed, oh no!
            } catch (RuntimeException e) {
                logSevere("Error in authenticator " + foundAuthenticator + ": "
                    + e, e);
            }
            if (a != null) {
                logFine("User " + username + " successfully authenticated by "
                    + foundAuthenticator);
                return a;
            }
            logFine("User " + username + " NOT authenticated by "
                + foundAuthenticator + ". Trying rest of chain.");
        }

        // - If authentication NOT OK, try check on all available
        // authenticators
        for (AuthenticationProvider p : authenticators) {
            // Walks every provider in configured order, whether or not it accepts the suffix, and
            // returns the first non-null account.
            try {
                a = p.authenticate(username, credentials);
            } catch (SecurityException e) {
                // Authentication failed, oh no!
            } catch (RuntimeException e) {
                logSevere("Error in authenticator " + p + ": " + e, e);
            }
            if (a != null) {
                logFine("User " + username
                    + " successfully authenticated by " + p);
                return a;
            }
        }

        // - If not working, try local admin authentication
        try {
            // Last resort after the whole chain has failed: a database login is accepted only when
            // the account holds AdminPermission.
            a = authenticateAsAdministrator(username, credentials);
        } catch (SecurityException e) {
            // Authentication as admin failed, oh no!
        } catch (RuntimeException e) {
            logSevere("Error in administrator authentication: " + e, e);
        }

        if (a != null) {
            logInfo("User " + username
                    + " successfully authenticated as administrator");
            return a;
        }

        // Reached only when the suffix stage, the full chain and the administrator fallback all
        // produced no account.
        throw new AuthenticationFailedException("Login failed for " + username);
    }

    @Override
    public boolean acceptsUsername(String username) {
        // True as soon as any provider in the chain accepts the username.
        return findAuthenticatorFor(username) != null;
    }

    private AuthenticationProvider findAuthenticatorFor(String username) {
        // Chain order decides ties. If two LDAP configurations accept the same suffix, the one
        // with the lower index comes first, because buildChain adds them sorted by index.
        for (AuthenticationProvider authenticator : authenticators) {
            if (authenticator.acceptsUsername(username)) {
                return authenticator;
            }
        }
        return null;
    }

    public boolean hasAuthenticators() {
        return authenticators.size() > 0;
    }

    // ///////////////////
    // Private methods //
    // ///////////////////

    private Account authenticateAsAdministrator(String username, Object credentials) {
        // A fresh database authenticator is created for each call, independent of whether the
        // database entry is part of the chain.
        Account a = new DatabaseAuthenticator(getController())
                .authenticate(username, credentials);
        if (!a.hasPermission(AdminPermission.INSTANCE)) {
            return null;
        }
        return a;
    }

    private void buildChain() {
        authenticators = new ArrayList<>();
        String chain = ConfigurationServerEntry.AUTHENTICATOR_CHAIN.
                getValue(getController());
        // Example: "LDAP, db,,radius" splits into "LDAP", " db", "" and "radius". The blank part
        // is skipped, and the rest become the LDAP providers, then database, then RADIUS.
        String[] parts = chain.split(",");
        for (String part : parts) {
            // matches also trims and ignores case, so this normalisation mainly keeps the warning
            // for unknown entries readable.
            part = part.trim().toLowerCase();
            if (StringUtils.isBlank(part)) {
                continue;
            }
            addAuthenticator(part);
        }

        if (isFine()) {
            logFine("Authentication order (" + authenticators.size() + "): "
                    + this.toString());
        }
    }

    private void addAuthenticator(String part) {
        // A single LDAP entry expands into one provider per LDAP configuration. The configurations
        // are sorted by index in a local copy, so the plugin's own list keeps its order.
        if (AuthenticatorType.LDAP1.matches(part)) {
            ServerPlugin serverPlugin = ServerPlugin.findInstance(getController());
            List<LDAPConfiguration> configs = new ArrayList<>(
                serverPlugin.getLdapConfigurations());
            configs.sort(Comparator.comparingInt(LDAPConfiguration::getIndex));
            for (LDAPConfiguration config : configs) {
                authenticators.add(new LdapAuthenticator(getController(), config));
            }
        } else if (AuthenticatorType.RADIUS.matches(part)) {
            authenticators.add(new RadiusSettings(getController()));
        } else if (AuthenticatorType.SHIBBOLETH.matches(part)) {
            authenticators.add(new ShibbolethAuthenticator(getController()));
        } else if (AuthenticatorType.DATABASE.matches(part)) {
            authenticators.add(new DatabaseAuthenticator(getController()));
        } else {
            // Unknown entries are only logged and skipped, so a typo silently drops that provider
            // from the chain.
            logWarning("Unknown entry in authentication order: "
                    + part);
        }
    }

    /**
     * Adds a authentication provider to the chain.
     *
     * @param authenticator
     */
    void add(AuthenticationProvider authenticator) {
        // Appends after all configured providers, so a provider added here is tried last in both
        // the suffix stage and the full-chain stage.
        authenticators.add(authenticator);
    }

    public static boolean chainContains(Controller controller,
                                        AuthenticatorType authenticatorType) {
        String chain = ConfigurationServerEntry.AUTHENTICATOR_CHAIN.
                getValue(controller);
        if (StringUtils.isBlank(chain)) {
            return false;
        }
        // Each entry is trimmed and may match by name or by alias, so "AD" counts as an LDAP
        // entry.
        String[] entries = chain.trim().split(",");
        for (String entry : entries) {
            if (authenticatorType.matches(entry.trim())) {
                return true;
            }
        }
        return false;
    }

    public static void addToChain(Controller controller,
                                  AuthenticatorType authenticator) {
        if (controller == null || authenticator == null) {
            return;
        }

        String chain = ConfigurationServerEntry.AUTHENTICATOR_CHAIN.
                getValue(controller);
        if (StringUtils.isBlank(chain)) {
            // Always writes the canonical name, never an alias.
            chain = authenticator.name;
            ConfigurationServerEntry.AUTHENTICATOR_CHAIN.setValue(controller, chain);
            return;
        }

        // An alias already present also counts as contained. For example, with chain "db", adding
        // DATABASE leaves the setting unchanged.
        if (chainContains(controller, authenticator)) {
            // Already in chain
            return;
        }
        // Example: chain "database" plus RADIUS becomes "database,radius".
        chain += ',' + authenticator.name;
        ConfigurationServerEntry.AUTHENTICATOR_CHAIN.setValue(controller, chain);
    }

    public static void removeFromChain(Controller controller,
                                  AuthenticatorType authenticator) {
        if (controller == null || authenticator == null) {
            return;
        }

        String chain = ConfigurationServerEntry.AUTHENTICATOR_CHAIN.
                getValue(controller);
        if (StringUtils.isBlank(chain)) {
            return;
        }

        if (!chainContains(controller, authenticator)) {
            // Not in chain
            return;
        }
        // Every entry matching the name or an alias is dropped, while the other entries are kept
        // untrimmed. For example, "db, ldap,database" with DATABASE removed becomes " ldap".
        String[] entries = chain.split(",");
        List<String> remain = new ArrayList<>(entries.length);
        for (String entry : entries) {
            if (authenticator.matches(entry)) {
                continue;
            }
            remain.add(entry);
        }
        chain = String.join(",", remain);
        ConfigurationServerEntry.AUTHENTICATOR_CHAIN.setValue(controller, chain);
    }

    /**
     * Enumeration describing all supported authenticators.
     *
     */
    public enum AuthenticatorType {
        DATABASE("database", "db"),
        LDAP1("ldap", "ad", "activedirectory"),
        RADIUS("radius", "eduroam"),
        SHIBBOLETH("shibboleth", "shib");

        /**
         * The canonical name, also written into the chain setting by addToChain.
         */
        private String name;
        private String[] aliases;

        AuthenticatorType(String name, String... aliases) {
            this.name = name;
            this.aliases = aliases;
        }

        public boolean matches(String type) {
            // Null or blank input never matches any type.
            if (type == null || StringUtils.isBlank(type)) {
                return false;
            }
            type = type.trim();
            // Compares case-insensitively, first against the canonical name and then against each
            // alias.
            if (name.equalsIgnoreCase(type)) {
                return true;
            }
            if (aliases == null) {
                return false;
            }
            for (String alias : aliases) {
                if (alias.equalsIgnoreCase(type)) {
                    return true;
                }
            }
            return false;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null for input that no type recognises. No name or alias is shared between
         * types, so the order of the checks does not change the result.
         */
        public static AuthenticatorType fromName(String name) {
            if (DATABASE.matches(name)) {
                return DATABASE;
            }
            if (LDAP1.matches(name)) {
                return LDAP1;
            }
            if (RADIUS.matches(name)) {
                return RADIUS;
            }
            if (SHIBBOLETH.matches(name)) {
                return SHIBBOLETH;
            }
            return null;
        }
    }

    @Override
    public String toString() {
        // Shows each provider's own toString, for example "Chain: [LDAP(server=...), ...]".
        return "Chain: " + authenticators;
    }
}
