/*
 * Gives subclasses leveled logging through java.util.logging, each object logging under the logger
 * named after its runtime class. Every log method funnels into logIt, which returns early when the
 * level is disabled, prepends the optional prefix from getLoggerName and passes the throwable
 * along when one is given. The format variants test the level before calling String.format, so a
 * disabled level costs no formatting.
 */
package de.prinonor.powerfolder.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class of objects that log under their class name (java.util.logging).
 */
public abstract class Loggable {

    /**
     * Transient and created lazily, so a serialized subclass does not carry the logger and fetches
     * it again on first use after deserialization.
     */
    private transient Logger log;

    protected Logger getLogger() {
        if (log == null) {
            log = Logger.getLogger(getClass().getName());
        }
        return log;
    }

    /**
     * @return the prefix of each log message, by default none.
     */
    protected String getLoggerName() {
        // Subclasses override this to tag messages; e.g. prefix "Folder" and message "synced" are
        // logged as "Folder: synced".
        return null;
    }

    public boolean isLog(Level level) {
        return getLogger().isLoggable(level);
    }

    public boolean isFiner() {
        return isLog(Level.FINER);
    }

    public boolean isFine() {
        return isLog(Level.FINE);
    }

    public boolean isInfo() {
        return isLog(Level.INFO);
    }

    public boolean isWarning() {
        return isLog(Level.WARNING);
    }

    public void logIt(Level level, String message, Throwable t) {
        if (!isLog(level)) {
            return;
        }
        String prefix = getLoggerName();
        String text = prefix != null ? prefix + ": " + message : message;
        if (t != null) {
            getLogger().log(level, text, t);
        } else {
            getLogger().log(level, text);
        }
    }

    public void logSevere(String message) {
        logIt(Level.SEVERE, message, null);
    }

    public void logSevere(String message, Throwable t) {
        logIt(Level.SEVERE, message, t);
    }

    /**
     * The throwable-only variants use the throwable's toString as the message, and "null" for a
     * null throwable.
     */
    public void logSevere(Throwable t) {
        logIt(Level.SEVERE, String.valueOf(t), t);
    }

    public void logWarning(String message) {
        logIt(Level.WARNING, message, null);
    }

    public void logWarning(String message, Throwable t) {
        logIt(Level.WARNING, message, t);
    }

    public void logWarning(Throwable t) {
        logIt(Level.WARNING, String.valueOf(t), t);
    }

    public void logInfo(String message) {
        logIt(Level.INFO, message, null);
    }

    public void logInfo(String message, Throwable t) {
        logIt(Level.INFO, message, t);
    }

    /**
     * Logs the message made by {@link String#format(String, Object...)}.
     */
    public void logInfo(String format, Object... args) {
        // The level test comes before String.format so that arguments are not formatted for a
        // disabled level; logIt tests the level again.
        if (isInfo()) {
            logIt(Level.INFO, String.format(format, args), null);
        }
    }

    public void logInfo(Throwable t) {
        logIt(Level.INFO, String.valueOf(t), t);
    }

    public void logFine(String message) {
        logIt(Level.FINE, message, null);
    }

    public void logFine(String message, Throwable t) {
        logIt(Level.FINE, message, t);
    }

    /**
     * Logs the message made by {@link String#format(String, Object...)}.
     */
    public void logFine(String format, Object... args) {
        if (isFine()) {
            logIt(Level.FINE, String.format(format, args), null);
        }
    }

    public void logFine(Throwable t) {
        logIt(Level.FINE, String.valueOf(t), t);
    }

    public void logFiner(String message) {
        logIt(Level.FINER, message, null);
    }

    public void logFiner(String message, Throwable t) {
        logIt(Level.FINER, message, t);
    }

    public void logFiner(Throwable t) {
        logIt(Level.FINER, String.valueOf(t), t);
    }
}
