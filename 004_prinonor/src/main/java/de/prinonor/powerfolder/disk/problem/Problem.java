package de.prinonor.powerfolder.disk.problem;

import java.util.Date;

/**
 * A problem of a folder that the user should know of.
 */
public abstract class Problem {

    private final Date created = new Date();

    public Date getCreated() {
        return created;
    }

    public abstract String getDescription();

    @Override
    public String toString() {
        return getDescription();
    }
}
