package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

/**
 * Base of plugins: a component of the controller without settings of its own.
 */
public abstract class AbstractPFPlugin extends PFComponent implements Plugin {

    protected AbstractPFPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public boolean hasOptionsDialog() {
        return false;
    }

    @Override
    public void showOptionsDialog(PreferencesDialog dialog) {
        throw new UnsupportedOperationException(getName() + " has no options");
    }

    /**
     * @return the plugin of the class that the controller's plugin manager holds, or null.
     */
    protected static Plugin findPluginByClass(Controller controller, Class<? extends Plugin> pluginClass) {
        return controller.getPluginManager().findPluginByClass(pluginClass);
    }

    @Override
    public String toString() {
        return getName();
    }
}
