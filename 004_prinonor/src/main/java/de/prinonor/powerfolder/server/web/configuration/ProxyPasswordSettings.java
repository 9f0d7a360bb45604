/*
 * Settings section for the HTTP proxy host, port, user name and password, all plain config entries
 * handled by the base section.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationEntry;

/**
 * The HTTP proxy the server uses, with its user and password.
 */
public class ProxyPasswordSettings extends AbstractConfigSection {

    public ProxyPasswordSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        // The proxy password goes through the plain saveEntry, so it is stored as sent and fetched
        // back as stored.
        return new String[]{ConfigurationEntry.HTTP_PROXY_HOST.getConfigKey(), ConfigurationEntry.HTTP_PROXY_PORT.getConfigKey(), ConfigurationEntry.HTTP_PROXY_USERNAME.getConfigKey(), ConfigurationEntry.HTTP_PROXY_PASSWORD.getConfigKey()};
    }
}
