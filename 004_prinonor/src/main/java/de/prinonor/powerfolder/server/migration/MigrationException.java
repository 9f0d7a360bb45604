/*
 * Checked exception with message-only and message-plus-cause constructors, for migration failures.
 */
package de.prinonor.powerfolder.server.migration;

public class MigrationException extends Exception {

    public MigrationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MigrationException(String msg) {
        super(msg);
    }
}
