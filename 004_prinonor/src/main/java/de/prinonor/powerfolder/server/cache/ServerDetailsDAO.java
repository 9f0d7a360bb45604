package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.domain.ServerDetails;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Date;
import java.util.List;

/**
 * Data access for ServerDetails records of known servers.
 */
public interface ServerDetailsDAO extends GenericDAO<ServerDetails> {

    /**
     * Returns every stored server record.
     */
    List<ServerDetails> findAllServers();

    /**
     * @param nodeId
     * @return the time the server was last seen
     */
    Date findLastSeen(String nodeId);

    /**
     * @return true if available.
     */
    boolean isAvailable();

    ServerDetails findByID(String oid);
}
