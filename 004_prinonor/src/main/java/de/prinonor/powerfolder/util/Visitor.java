package de.prinonor.powerfolder.util;

/**
 * Visits objects one after the other.
 */
public interface Visitor<T> {

    /**
     * @return true to continue with the next object, false to stop.
     */
    boolean visit(T object);
}
