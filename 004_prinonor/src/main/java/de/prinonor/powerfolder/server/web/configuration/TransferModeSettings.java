package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationEntry;

/**
 * The transfer mode that new folders get.
 */
public class TransferModeSettings extends AbstractConfigSection {

    public TransferModeSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey()};
    }
}
