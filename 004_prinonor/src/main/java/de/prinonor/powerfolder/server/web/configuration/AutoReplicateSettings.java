package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationServerEntry;

/**
 * Whether new folders are replicated to the other servers of the cluster.
 */
public class AutoReplicateSettings extends AbstractConfigSection {

    public AutoReplicateSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getConfigKey()};
    }
}
