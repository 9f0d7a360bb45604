/*
 * Runs LDAP synchronisation for one or for all configured LDAP servers, and looks up accounts by
 * LDAP identity. For each configuration with a positive sync type, run() imports accounts,
 * creating missing ones only for sync type 2, and syncs organizations when the organization depth
 * is at least 1. ACLs are imported for every configuration whenever the server-wide ACL flag is
 * set, whatever the sync type. authenticateViaLdap tries the configurations in order and returns
 * the first account retrieved. Both entry points do nothing when LDAP is disabled for the
 * controller.
 */
package de.prinonor.powerfolder.server.directory;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Synchronizes accounts, organizations and ACLs from the configured LDAP
 * servers.
 */
public class LdapAccountSynchronizer extends PFComponent implements Runnable {

    /**
     * Configurations are processed in insertion order and are fixed once construction finishes.
     */
    private List<LDAPConfiguration> ldapConfigurations = new ArrayList<>();

    public LdapAccountSynchronizer(Controller controller) {
        super(controller);
        // Copies every LDAP configuration known to the server plugin.
        ldapConfigurations.addAll(ServerPlugin.findInstance(getController()).getLdapConfigurations());
    }

    public LdapAccountSynchronizer(Controller controller,
        LDAPConfiguration ldapConfig)
    {
        super(controller);
        ldapConfigurations.add(ldapConfig);
    }

    @Override
    public void run() {
        if (!LdapClient.isEnabled(getController())) {
            return;
        }
        for (LDAPConfiguration ldapConfig : ldapConfigurations) {
            // A sync type of 0 or less skips account and organization import, but not the ACL
            // import further down.
            if (ldapConfig.getSyncType() > 0) {
                boolean createUsersIfNotFound = false;
                if (ldapConfig.getSyncType() == 2) {
                    createUsersIfNotFound = true;
                }
                LdapAccountImporter accountImporter = new LdapAccountImporter(
                    getController(), ldapConfig);
                accountImporter.importAccounts(false, createUsersIfNotFound);

                // Organizations are synced after accounts because LdapOrganizationCounter keeps
                // only organizations that already have matching LDAP accounts.
                if (ldapConfig.getOrgDepth() >= 1) {
                    LdapOrganizationCounter counter = new LdapOrganizationCounter(
                        getController(), ldapConfig);
                    counter.syncOrganizations();
                }
            }
            if (ConfigurationServerEntry.ACL_IMPORT_ENABLED
                .getValueBoolean(getController()))
            {
                LdapAclImporter importer = new LdapAclImporter(getController(), ldapConfig);
                importer.importAcls();
            }
        }
    }

    public Account authenticateViaLdap(String ldapUsername, String ldapDN) {
        if (!LdapClient.isEnabled(getController())) {
            return null;
        }
        // Try all LDAP configurations
        for (LDAPConfiguration ldapConfig : ldapConfigurations) {
            // A DN supplied by the caller is used as it is. When it is blank, it is searched for
            // in this configuration's tree. Because the parameter is reassigned, a DN found here
            // is also used for the configurations that follow.
            if (StringUtils.isBlank(ldapDN)) {
                // Try to find DN in respective LDAP tree
                LdapAuthenticator ldapAuthenticator = new LdapAuthenticator(getController(), ldapConfig);
                ldapDN = ldapAuthenticator.findDistinguishedName(ldapUsername);
            }
            if (StringUtils.isBlank(ldapDN)) {
                // This tree has no entry for the user, so the next configuration is tried.
                continue;
            }
            LdapAccountImporter importer = new LdapAccountImporter(getController(), ldapConfig);
            Account account = importer.retrieveAccount(ldapUsername, ldapDN);
            if (account != null) {
                return account;
            }
        }
        // Null means LDAP is disabled or no configuration produced an account.
        return null;
    }
}
