/*
 * Passes each Plugin call on to one delegate fixed at construction, so the wrapper names,
 * describes, starts and stops itself exactly as the delegate does. The plugin manager looks inside
 * a wrapper through getDeligate, both when it searches by class and when it resolves which listed
 * plugin to switch on or off, so a delegate is found whether it is listed bare or wrapped.
 */
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.Reject;

/**
 * A plugin that passes every call on to another plugin, its delegate.
 */
public class PluginWrapper implements Plugin {

    private final Plugin deligate;

    public PluginWrapper(Plugin deligate) {
        Reject.ifNull(deligate, "Delegate is null");
        this.deligate = deligate;
    }

    public Plugin getDeligate() {
        return deligate;
    }

    @Override
    public String getName() {
        return deligate.getName();
    }

    @Override
    public String getDescription() {
        return deligate.getDescription();
    }

    @Override
    public void start() {
        deligate.start();
    }

    @Override
    public void stop() {
        deligate.stop();
    }

    @Override
    public boolean hasOptionsDialog() {
        return deligate.hasOptionsDialog();
    }

    @Override
    public void showOptionsDialog(PreferencesDialog dialog) {
        deligate.showOptionsDialog(dialog);
    }

    @Override
    public String toString() {
        // The plugin manager builds its error log lines from the plugin itself, so these lines
        // name the delegate.
        return deligate.toString();
    }
}
