package de.prinonor.powerfolder.util;

/**
 * Not thrown: records the stack trace where it was created, to be logged.
 */
public class StackDump extends Exception {

    private static final long serialVersionUID = 1L;

    public StackDump() {
        super("Stack dump");
    }

    public StackDump(String message) {
        super(message);
    }
}
