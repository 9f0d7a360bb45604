package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Date;
import java.util.List;

public interface ServerInfoDAO extends GenericDAO {
    ServerInfo findByID(String oid);

    List<ServerInfo> findAllServers();

    List<ServerInfo> findAllOnlineServers();

    List<ServerInfo> findAllPublicServers();

    List<ServerInfo> findAllLocalServers();

    ServerInfo findByNetworkId(String networkId);

    Date getLastSeenDate(String oid);

    /**
     * Routes the generic lookup by OID to findByID, so a GenericDAO caller gets the same
     * ServerInfo or null.
     */
    @Override
    default Object get(String oid) {
        return findByID(oid);
    }
}
