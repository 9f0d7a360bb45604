/*
 * Passes Velocity's log output to a java.util.logging logger named after this class. Velocity's
 * numeric levels are mapped to JUL levels by one shared helper, which both logging and the level
 * check use. That lets Velocity ask whether a level is enabled before it builds a message.
 */
package de.prinonor.powerfolder.server.support;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
 * Hands Velocity's log output to java.util.logging, the logging of the server.
 */
public class VelocityLogger implements LogChute {

    private static final Logger LOG = Logger.getLogger(VelocityLogger.class
        .getName());

    @Override
    public void init(RuntimeServices rs) {
    }

    @Override
    public void log(int level, String message) {
        // Hands over with no throwable, so both log methods share one level mapping and one
        // loggable check.
        log(level, message, null);
    }

    @Override
    public void log(int level, String message, Throwable t) {
        Level l = toLevel(level);
        if (LOG.isLoggable(l)) {
            LOG.log(l, message, t);
        }
    }

    @Override
    public boolean isLevelEnabled(int level) {
        return LOG.isLoggable(toLevel(level));
    }

    private static Level toLevel(int level) {
        // Velocity info becomes FINE, not INFO, so a logger set at INFO shows only warnings and
        // errors. For example, INFO_ID gives FINE, which isLoggable rejects at INFO. Trace and any
        // unknown level fall to FINEST.
        switch (level) {
            case ERROR_ID :
                return Level.SEVERE;
            case WARN_ID :
                return Level.WARNING;
            case INFO_ID :
                return Level.FINE;
            case DEBUG_ID :
                return Level.FINER;
            default :
                return Level.FINEST;
        }
    }
}
