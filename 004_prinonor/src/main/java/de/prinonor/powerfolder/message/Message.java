package de.prinonor.powerfolder.message;

import java.io.Serializable;

/**
 * Base of everything that one node sends to another. Messages go over the wire (and into
 * persisted tasks), so they are serializable.
 */
public abstract class Message implements Serializable {

    private static final long serialVersionUID = 100L;

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
