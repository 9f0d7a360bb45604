package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

/**
 * DAO for member info.
 *
 */
public interface MemberInfoDAO extends GenericDAO<MemberInfo> {

    Collection<MemberInfo> searchMembers(String searchString, int max);

    /**
     * Deletes the node of the server, which is deleted next.
     */
    void deleteByServerInfo(ServerInfo server);
}
