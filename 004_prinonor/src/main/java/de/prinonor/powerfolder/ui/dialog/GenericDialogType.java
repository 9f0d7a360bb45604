package de.prinonor.powerfolder.ui.dialog;

/**
 * Kinds of messages that a dialog shows.
 */
public enum GenericDialogType {
    ERROR
}
