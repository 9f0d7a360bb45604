package de.prinonor.powerfolder.util;

/**
 * How a folder keeps old versions of its files.
 */
public enum ArchiveMode {
    /** Every replaced version is kept in the folder's archive. */
    FULL_BACKUP
}
