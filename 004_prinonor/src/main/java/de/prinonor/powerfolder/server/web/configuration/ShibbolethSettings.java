package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationServerEntry;

/**
 * Sign-in through Shibboleth: whether it is on and where the federation's metadata is.
 */
public class ShibbolethSettings extends AbstractConfigSection {

    public ShibbolethSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationServerEntry.SHIBBOLETH_ENABLED.getConfigKey(), ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.getConfigKey()};
    }
}
