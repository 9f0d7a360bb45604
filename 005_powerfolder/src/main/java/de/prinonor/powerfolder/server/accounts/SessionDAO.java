/*
 * Data-access contract for sessions that link a node's MemberInfo to an account. It offers counts
 * by server and by state, and lookups from node to account and from account or username to nodes.
 * Only the contract is declared here; implementations define what active, inactive and stale mean.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

public interface SessionDAO extends GenericDAO<Session> {

    void addSession(MemberInfo node, AccountInfo info);

    void removeSession(MemberInfo node);

    int countAll();

    /**
     * @return the number of devices of the accounts that have no session
     */
    int countDevices();

    int countActiveByServer(String serverOid);

    int countActive();

    int countInactiveByServer(String serverOid);

    int countStale();

    int countByServer(String serverId);

    String getAccountOID(MemberInfo node);

    String findActiveAccountOID(MemberInfo node);

    Collection<MemberInfo> findByAccount(AccountInfo acc);

    Collection<MemberInfo> findActiveByUsername(String username, int maximum);

    Collection<MemberInfo> findByOnlineState(Boolean online);
}
