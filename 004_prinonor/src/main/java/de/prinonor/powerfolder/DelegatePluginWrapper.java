/*
 * Wraps a MonitorPlugin constructed with the given controller so it can be handled as a
 * PluginWrapper.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.PluginWrapper;
import de.prinonor.powerfolder.server.monitor.MonitorPlugin;

/**
 * Proxy for the Monitor plugin.
 * 
 */
public class DelegatePluginWrapper extends PluginWrapper {

    public DelegatePluginWrapper(Controller controller) {
        super(new MonitorPlugin(controller));
    }
}
