/*
 * Data access for StoragePath records: lookup by path, by enabled, disabled or orphaned state, or
 * all of them.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.List;

public interface AccountDAO extends GenericDAO<StoragePath> {
    StoragePath findByPath(String filename);
    List<StoragePath> findAllEnabled();
    List<StoragePath> findAllDisabled();
    List<StoragePath> findAllOrphaned();

    List<StoragePath> findAll();
}
