package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;

/**
 * Writes a single setting by its config key, whichever kind of entry holds it.
 */
public class ConfigEntrySaver extends AbstractConfigSection {

    public ConfigEntrySaver(Controller controller) {
        super(controller);
    }

    /** @return NOT_FOUND for an unknown key, CREATED where the change needs a restart, else OK. */
    public StatusCode saveValue(String key, String value) {
        return setConfigValue(key, value);
    }
}
