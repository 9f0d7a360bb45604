package de.prinonor.powerfolder.util;

import java.util.Date;

/**
 * Not thrown: records the stack trace where it was created, to be logged.
 */
public class StackDump extends Exception {

    private static final long serialVersionUID = 1L;

    private final Date created = new Date();

    public StackDump() {
        super("Stack dump");
    }

    public StackDump(String message) {
        super(message);
    }

    /**
     * @return when the stack was recorded.
     */
    public Date getCreated() {
        return created;
    }
}
