package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

/**
 * A part of the program that the configuration names (setting "plugins") and the plugin manager
 * creates, starts and stops.
 */
public interface Plugin {

    String getName();

    String getDescription();

    void start();

    void stop();

    /**
     * @return true if the plugin has settings of its own to show.
     */
    boolean hasOptionsDialog();

    void showOptionsDialog(PreferencesDialog dialog);
}
