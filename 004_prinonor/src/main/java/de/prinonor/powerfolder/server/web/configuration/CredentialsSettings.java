package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationServerEntry;

/**
 * The user name and password of the server's own web interface login.
 */
public class CredentialsSettings extends AbstractConfigSection {

    public CredentialsSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationServerEntry.WEBINTERFACE_USERNAME.getConfigKey(), ConfigurationServerEntry.WEBINTERFACE_PASSWORD.getConfigKey()};
    }
}
