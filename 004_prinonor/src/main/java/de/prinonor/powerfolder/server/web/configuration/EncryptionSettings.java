package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationEntry;

/**
 * Encrypted storage: whether it is offered, and whether new folders are encrypted by default.
 */
public class EncryptionSettings extends AbstractConfigSection {

    public EncryptionSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationEntry.ENCRYPTED_STORAGE.getConfigKey(), ConfigurationEntry.ENCRYPTED_STORAGE_DEFAULT.getConfigKey()};
    }
}
