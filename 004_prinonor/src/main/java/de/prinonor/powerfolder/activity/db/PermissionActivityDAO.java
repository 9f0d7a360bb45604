package de.prinonor.powerfolder.activity.db;

import de.prinonor.powerfolder.activity.domain.PermissionActivity;

/**
 * Stores the detail records of permission activities.
 */
public interface PermissionActivityDAO {
    void store(PermissionActivity activity);

    void delete(PermissionActivity activity);

    /**
     * @return the record with that OID
     */
    Object loadById(String oid);
}
