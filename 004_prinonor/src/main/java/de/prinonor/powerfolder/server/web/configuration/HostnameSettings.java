package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationEntry;

/**
 * The host name under which the server is reached.
 */
public class HostnameSettings extends AbstractConfigSection {

    public HostnameSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationEntry.HOSTNAME.getConfigKey()};
    }
}
