package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.util.db.GenericDAO;

/**
 * DAO to deal with transfer log entries.
 *
 */

public interface ServerStatistics extends GenericDAO<TransferLogEntry> {
    /**
     * Looks up a transfer log entry by its key.
     */
    TransferLogEntry findByKey(String key);
}
