/*
 * Holds two values, either may be null, with equality and hash taken from both, so a pair can
 * serve as a map key.
 */
package de.prinonor.powerfolder.util;

import java.util.Objects;

/**
 * Two values, equal if both are equal.
 */
public class Pair<F, S> {

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // Generic type arguments are erased at runtime, so pairs with equal components are equal
        // whatever F and S were declared.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
