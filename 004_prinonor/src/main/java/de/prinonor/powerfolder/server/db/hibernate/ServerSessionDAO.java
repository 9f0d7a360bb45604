package de.prinonor.powerfolder.server.db.hibernate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import de.prinonor.powerfolder.clientserver.Notification;
import de.prinonor.powerfolder.server.cache.NotificationDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * Stores the notifications of accounts in the database. A notification is named by its OID; its
 * database id is generated.
 */
public class ServerSessionDAO extends AbstractHibernateDAO<Notification>
    implements NotificationDAO
{

    public ServerSessionDAO(ServerServices serverServices) {
        super(serverServices);
    }

    @Override
    protected String getIdOfClass(Notification object) {
        return object.getOID();
    }

    /**
     * Saves a new notification or updates the stored one (its id is generated
     * by the database).
     */
    @Override
    public synchronized void store(Notification notification) {
        Session session = sProvider.openTransactionalSession();
        try {
            session.saveOrUpdate(notification);
            sProvider.commitSession(session);
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    /**
     * @return the notification with the OID, null if none.
     */
    @Override
    public Notification load(String oid) {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Notification.class);
            crit.add(Restrictions.eq("oid", oid));
            Notification n = uniqueResult(crit);
            sProvider.commitSession(session);
            return n;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    /**
     * @return the notifications of the receiving account; only the one with
     *         the OID if an OID is given.
     */
    @Override
    public Collection<Notification> findNotifications(String receiverId,
        String oid)
    {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Notification.class);
            crit.add(Restrictions.eq("accountOID", receiverId));
            if (oid != null) {
                crit.add(Restrictions.eq("oid", oid));
            }
            @SuppressWarnings("unchecked")
            List<Notification> found = new ArrayList<>(crit.list());
            sProvider.commitSession(session);
            return found;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }
}
