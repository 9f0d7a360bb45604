/*
 * Presents several collections as one, in the order given, and copies their elements only when an
 * iterator is requested.
 */
package de.prinonor.powerfolder.util.collection;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only view of several collections one after the other.
 */
public class CompositeCollection<E> extends AbstractCollection<E> {

    private final List<Collection<? extends E>> parts;

    @SafeVarargs
    public CompositeCollection(Collection<? extends E>... parts) {
        // Keeps the given collections themselves, so later changes to them show in size and in new
        // iterators.
        this.parts = Arrays.asList(parts);
    }

    @Override
    public Iterator<E> iterator() {
        // Each call copies all elements into a fresh list, so the iterator is a snapshot, and its
        // remove throws UnsupportedOperationException.
        List<E> all = new ArrayList<>();
        for (Collection<? extends E> part : parts) {
            all.addAll(part);
        }
        return java.util.Collections.unmodifiableList(all).iterator();
    }

    @Override
    public int size() {
        int size = 0;
        for (Collection<? extends E> part : parts) {
            size += part.size();
        }
        return size;
    }
}
