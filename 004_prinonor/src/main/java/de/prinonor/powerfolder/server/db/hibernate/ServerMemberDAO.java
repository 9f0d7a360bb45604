/*
 * Reads and deletes stored nodes through Hibernate. Each method opens a transactional session from
 * the inherited provider and commits when it succeeds. On any runtime exception it rolls back and
 * rethrows. searchMembers builds a criteria query, while deleteByServerInfo runs two bulk HQL
 * statements inside a single transaction.
 */
package de.prinonor.powerfolder.server.db.hibernate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.cache.MemberInfoDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * Stores the infos of the nodes (devices) in the database.
 */
public class ServerMemberDAO extends AbstractHibernateDAO<MemberInfo>
    implements MemberInfoDAO
{

    public ServerMemberDAO(ServerServices serverServices) {
        super(serverServices);
    }

    @Override
    protected String getIdOfClass(MemberInfo object) {
        // Nodes are keyed by their own id string.
        return object.getId();
    }

    /**
     * @return up to max nodes whose nick or id contains the search text
     *         (ignoring case), ordered by nick.
     */
    public Collection<MemberInfo> searchMembers(String searchString, int max) {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(MemberInfo.class);
            // A null or blank search text adds no restriction, so the query returns the first max
            // nodes ordered by nick.
            if (searchString != null && !searchString.trim().isEmpty()) {
                // The trimmed text goes through the inherited encodeParameter before it becomes an
                // ANYWHERE pattern, so "  ab " is searched as ab in nick or id, ignoring case.
                String s = encodeParameter(searchString.trim());
                crit.add(Restrictions.or(
                    Restrictions.ilike("nick", s, MatchMode.ANYWHERE),
                    Restrictions.ilike("id", s, MatchMode.ANYWHERE)));
            }
            // The order is set together with the limit, so the cap keeps the first max nodes by
            // nick, not an arbitrary subset.
            crit.addOrder(Order.asc("nick"));
            crit.setMaxResults(max);
            @SuppressWarnings("unchecked")
            List<MemberInfo> found = crit.list();
            sProvider.commitSession(session);
            // The result is copied into a new list after the commit.
            return new ArrayList<>(found);
        } catch (RuntimeException e) {
            // The rollback comes before the rethrow, so the caller sees the original exception and
            // the session does not stay half done.
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    /**
     * The server is detached from its node first, so that the node can go before the server.
     */
    @Override
    public void deleteByServerInfo(ServerInfo server) {
        MemberInfo node = server.getNode();
        // A server without a node has nothing to delete, and no session is opened.
        if (node == null) {
            return;
        }
        Session session = sProvider.openTransactionalSession();
        try {
            // Clearing the link before the delete lets the node row go first; both statements
            // share one transaction, so a failed delete also restores the link.
            session.createQuery("UPDATE ServerInfo SET node = NULL WHERE id = :id")
                .setString("id", server.getId()).executeUpdate();
            session.createQuery("DELETE FROM MemberInfo WHERE id = :id")
                .setString("id", node.getId()).executeUpdate();
            sProvider.commitSession(session);
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }
}
