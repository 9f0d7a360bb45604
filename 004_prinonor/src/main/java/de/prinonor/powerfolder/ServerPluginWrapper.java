/*
 * Wraps a ServerPlugin created for the given controller as a PluginWrapper.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.PluginWrapper;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;

public class ServerPluginWrapper extends PluginWrapper {

    public ServerPluginWrapper(Controller c) {
        super(new ServerPlugin(c));
    }
}
