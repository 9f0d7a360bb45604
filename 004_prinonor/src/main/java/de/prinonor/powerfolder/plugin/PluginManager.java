package de.prinonor.powerfolder.plugin;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * Creates the plugins that the setting "plugins" names (comma separated class names, each with a
 * constructor that takes the controller), starts those that the setting "plugins.disabled" does
 * not name, and switches them on and off.
 */
public class PluginManager extends PFComponent {

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = Collections.synchronizedSet(new LinkedHashSet<>());

    public PluginManager(Controller controller) {
        super(controller);
    }

    /**
     * Creates and starts the configured plugins. A plugin that cannot be created is logged and
     * left out.
     */
    public void init() {
        Set<String> disabled = new LinkedHashSet<>(
            Arrays.asList(ConfigurationEntry.PLUGINS_DISABLED.getValueArray(getController())));
        for (String className : ConfigurationEntry.PLUGINS.getValueArray(getController())) {
            if (StringUtils.isBlank(className)) {
                continue;
            }
            Plugin plugin = createPlugin(className);
            if (plugin == null) {
                continue;
            }
            plugins.add(plugin);
        }
        // All are created before the first starts, so that the server's web interface, started
        // by its plugin, registers the pages of the plugins listed after it.
        for (Plugin plugin : plugins) {
            if (!disabled.contains(plugin.getClass().getName())) {
                startPlugin(plugin);
            }
        }
        logInfo(plugins.size() + " plugin(s) loaded, " + enabled.size() + " started");
    }

    private Plugin createPlugin(String className) {
        try {
            Class<?> clazz = Class.forName(className.trim());
            Constructor<?> constructor = clazz.getConstructor(Controller.class);
            return (Plugin) constructor.newInstance(getController());
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            logSevere("Unable to create plugin " + className + ": " + e, e);
            return null;
        }
    }

    private void startPlugin(Plugin plugin) {
        try {
            plugin.start();
            enabled.add(plugin);
            logFine("Started plugin " + plugin.getName());
        } catch (RuntimeException e) {
            logSevere("Unable to start plugin " + plugin + ": " + e, e);
        }
    }

    /**
     * Stops all started plugins, in the reverse order.
     */
    public void shutdown() {
        List<Plugin> started = new ArrayList<>(enabled);
        Collections.reverse(started);
        for (Plugin plugin : started) {
            try {
                plugin.stop();
            } catch (RuntimeException e) {
                logSevere("Unable to stop plugin " + plugin + ": " + e, e);
            }
        }
        enabled.clear();
    }

    public List<Plugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /**
     * @return the plugin of the class (also one inside a wrapper), or null.
     */
    public Plugin findPluginByClass(Class<?> pluginClass) {
        for (Plugin plugin : plugins) {
            if (pluginClass.isInstance(plugin)) {
                return plugin;
            }
            if (plugin instanceof PluginWrapper && pluginClass.isInstance(((PluginWrapper) plugin).getDeligate())) {
                return ((PluginWrapper) plugin).getDeligate();
            }
        }
        return null;
    }

    private Plugin listed(Plugin plugin) {
        for (Plugin p : plugins) {
            if (p == plugin || p instanceof PluginWrapper && ((PluginWrapper) p).getDeligate() == plugin) {
                return p;
            }
        }
        return plugin;
    }

    public boolean isEnabled(Plugin plugin) {
        return plugin != null && enabled.contains(listed(plugin));
    }

    /**
     * Starts or stops the plugin; {@link #saveConfig()} keeps the choice.
     */
    public void setEnabled(Plugin plugin, boolean enable) {
        Plugin p = listed(plugin);
        if (enable && !enabled.contains(p)) {
            startPlugin(p);
        } else if (!enable && enabled.remove(p)) {
            p.stop();
        }
    }

    /**
     * Writes the plugins and the disabled ones to the settings and saves them.
     */
    public void saveConfig() {
        List<String> all = new ArrayList<>();
        List<String> disabled = new ArrayList<>();
        for (Plugin plugin : plugins) {
            all.add(plugin.getClass().getName());
            if (!enabled.contains(plugin)) {
                disabled.add(plugin.getClass().getName());
            }
        }
        ConfigurationEntry.PLUGINS.setValue(getController(), String.join(",", all));
        ConfigurationEntry.PLUGINS_DISABLED.setValue(getController(), String.join(",", disabled));
        getController().saveConfig();
    }
}
