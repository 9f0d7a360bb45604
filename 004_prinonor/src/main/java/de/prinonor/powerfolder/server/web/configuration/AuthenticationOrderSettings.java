/*
 * Exposes one server config entry, the authenticator order, as a settings section; fetch and save
 * are the base section's, so the sent value is stored trimmed and unchecked.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationServerEntry;

/**
 * The order in which the authenticators are asked (security.auth.order).
 */
public class AuthenticationOrderSettings extends AbstractConfigSection {

    public AuthenticationOrderSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getConfigKey()};
    }
}
