package de.prinonor.powerfolder.activity.db;

import de.prinonor.powerfolder.activity.domain.FileActivity;

/**
 * Stores the detail records of file activities.
 */
public interface FileActivityDAO {
    void store(FileActivity activity);

    void delete(FileActivity activity);

    /**
     * @return the record with that OID
     */
    Object loadById(String oid);
}
