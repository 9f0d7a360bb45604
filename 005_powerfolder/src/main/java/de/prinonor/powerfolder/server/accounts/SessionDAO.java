package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

/**
 * Stores which node is logged in under which account, with counts and lookups of those sessions by
 * account, organization, server and online state.
 */
public interface SessionDAO extends GenericDAO<Session> {

    void addSession(MemberInfo node, AccountInfo info);

    void removeSession(MemberInfo node);

    int countAll();

    int countByAccount(String accountOid);

    int countActive();

    int countByOrganization(String organizationOid);

    int countStale();

    int countByServer(String serverId);

    String getAccountOID(MemberInfo node);

    String getServerOID(MemberInfo node);

    Collection<MemberInfo> findByAccount(AccountInfo acc);

    Collection<MemberInfo> findByServer(String serverOid, int conLimit);

    Collection<MemberInfo> findByOnlineState(Boolean online);
}
