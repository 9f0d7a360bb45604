package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.clientserver.Notification;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

public interface NotificationDAO extends GenericDAO<Notification> {
    /**
     * Find a collection of notifications for a given receiver OID.
     *
     * @param receiverId
     * @param oid
     * @return the found notifications
     */
    Collection<Notification> findNotifications(String receiverId, String oid);
}
