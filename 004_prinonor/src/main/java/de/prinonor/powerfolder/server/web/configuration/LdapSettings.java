package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;

/**
 * LDAP: whether it is on, whether database accounts may still log in, the group of the config, the ACL import and the order of the authenticators.
 */
public class LdapSettings extends AbstractConfigSection {

    public LdapSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationServerEntry.LDAP_ENABLED.getConfigKey(), ConfigurationServerEntry.LDAP_ALLOW_DB_USERS.getConfigKey(), ConfigurationEntry.CONFIG_LDAP_GROUP.getConfigKey(), ConfigurationServerEntry.ACL_IMPORT_ENABLED.getConfigKey()};
    }
}
