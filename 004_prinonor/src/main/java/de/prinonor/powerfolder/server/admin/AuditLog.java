package de.prinonor.powerfolder.server.admin;

import java.util.logging.Logger;

/**
 * The audit trail of the server: what maintenance tasks changed or found, written to its own
 * logger ("audit") so that it can be kept apart from the other logs.
 */
public class AuditLog {

    private static final Logger LOG = Logger.getLogger("audit");

    private AuditLog() {
    }

    public static void record(String message) {
        LOG.info(message);
    }
}
