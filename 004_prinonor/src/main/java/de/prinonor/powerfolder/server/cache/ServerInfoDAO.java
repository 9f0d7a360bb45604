/*
 * Data access for ServerInfo records: lookup by ID or web URL, filtering by node or validated
 * federation, and last up time.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Date;
import java.util.List;

public interface ServerInfoDAO extends GenericDAO<ServerInfo> {
    ServerInfo findByID(String oid);

    List<ServerInfo> findAll();

    List<ServerInfo> findWithNode();

    List<ServerInfo> findValidatedFederationServices();

    List<ServerInfo> findWithoutNode();

    ServerInfo findByWebUrl(String webUrl);

    Date getLastUpTime(String oid);

    @Override
    default Object get(String oid) {
        return findByID(oid);
    }
}
