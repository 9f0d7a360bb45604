package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationServerEntry;

/**
 * Whether the folder permissions are imported from the LDAP ACLs.
 */
public class AclImportSettings extends AbstractConfigSection {

    public AclImportSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationServerEntry.ACL_IMPORT_ENABLED.getConfigKey()};
    }
}
