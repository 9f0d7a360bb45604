/*
 * Sends cache-region changes as one Message. The constructor copies the given collection, and
 * getUpdates hands out a read-only view, so the list can't be changed through the message once it
 * is built. Each Update names a region, an operation and an optional key, and compares by all
 * three.
 */
package de.prinonor.powerfolder.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * A batch of cache changes that one cluster server sends to the others, so they drop the entries
 * that went stale.
 */
public class ClusterCacheUpdates extends Message {

    private static final long serialVersionUID = 100L;

    private final Collection<Update> updates;

    public ClusterCacheUpdates(Collection<Update> updates) {
        // Copying detaches the batch from the caller's collection, so later changes there don't
        // reach this message. A null argument throws NullPointerException here.
        this.updates = new ArrayList<>(updates);
    }

    public Collection<Update> getUpdates() {
        // Gives a read-only view over the internal list, so whoever receives it can't add or drop
        // updates.
        return Collections.unmodifiableCollection(updates);
    }

    @Override
    public String toString() {
        return "ClusterCacheUpdates " + updates;
    }

    /**
     * One change of one cache region. Equal updates are the same change.
     */
    public static class Update implements Serializable {

        private static final long serialVersionUID = 100L;

        public enum Operation {
            PUT, UPDATE, REMOVE, CLEAR
        }

        private final String regionName;
        private final Operation operation;
        private final Object key;

        public Update(String regionName, Operation operation, Object key) {
            this.regionName = regionName;
            this.operation = operation;
            this.key = key;
        }

        public String getRegionName() {
            return regionName;
        }

        public Operation getOperation() {
            return operation;
        }

        /**
         * @return the key of the changed entry, null for CLEAR
         */
        public Object getKey() {
            return key;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Update)) {
                return false;
            }
            Update other = (Update) obj;
            // Equal only if the operation, region and key all match. For example, two REMOVE
            // updates on the same region with key 42 are equal, and null keys match each other.
            return operation == other.operation
                && Objects.equals(regionName, other.regionName)
                && Objects.equals(key, other.key);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so the two stay consistent.
            return Objects.hash(regionName, operation, key);
        }

        @Override
        public String toString() {
            // Leaves out a null key, so an update without a key prints as just the operation and
            // the region.
            return operation + " " + regionName + (key != null ? " " + key : "");
        }
    }
}
