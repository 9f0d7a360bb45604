package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

/**
 * How clients handle their credentials for this server: whether they may connect without a
 * password, and whether they may remember it.
 */
public class CredentialsSettings extends AbstractConfigSection {

    public CredentialsSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED.getConfigKey(),
            ConfigurationEntry.SERVER_CONNECT_REMEMBER_PASSWORD_ALLOWED.getConfigKey()};
    }
}
