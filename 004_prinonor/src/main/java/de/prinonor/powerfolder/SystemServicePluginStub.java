package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * Stands for the licensed feature of running as a system service: the license switches it on or off through the plugin
 * manager; the feature itself has no work to do on the server, which runs as a single node.
 */
public class SystemServicePluginStub extends AbstractPFPlugin {

    public SystemServicePluginStub(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "SystemService";
    }

    @Override
    public String getDescription() {
        return "Feature: running as a system service";
    }

    @Override
    public void start() {
        logFine(getName() + " on");
    }

    @Override
    public void stop() {
        logFine(getName() + " off");
    }
}
