package de.prinonor.powerfolder.activity.db;

import de.prinonor.powerfolder.activity.domain.InvitationActivity;

/**
 * Stores the detail records of invitation activities.
 */
public interface InvitationActivityDAO {
    void store(InvitationActivity activity);

    void delete(InvitationActivity activity);

    /**
     * @return the record with that OID
     */
    Object loadById(String oid);
}
