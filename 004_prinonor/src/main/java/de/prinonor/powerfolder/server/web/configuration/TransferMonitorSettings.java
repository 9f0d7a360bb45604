/*
 * Settings section for two pro config entries that choose whether transfers are logged to SQL and
 * to CSV; the base section fetches and saves them.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationProEntry;

/**
 * Where transfers are logged: the database and/or CSV files.
 */
public class TransferMonitorSettings extends AbstractConfigSection {

    public TransferMonitorSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.getConfigKey(), ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.getConfigKey()};
    }
}
