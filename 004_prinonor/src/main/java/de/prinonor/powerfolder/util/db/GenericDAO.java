package de.prinonor.powerfolder.util.db;

/**
 * Stores, loads and deletes objects of one type.
 */
public interface GenericDAO<T> {

    /**
     * Saves a new object or updates a stored one.
     */
    void store(T object);

    /**
     * @return the object with the id or null if none is stored. DAOs that find by their own
     *         finders leave this out.
     */
    default T load(String id) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " finds by its own finders");
    }

    void delete(T object);

    /**
     * @return the object with the id or null if none is stored.
     */
    default T findById(String id) {
        return load(id);
    }

    /**
     * @return the object with the id or null, for callers that do not know the type.
     */
    default Object get(String id) {
        return findById(id);
    }
}
