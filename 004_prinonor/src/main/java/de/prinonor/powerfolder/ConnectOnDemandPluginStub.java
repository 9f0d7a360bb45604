package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * Stands for the licensed feature of connecting to servers only on demand: the license switches it on or off through the plugin
 * manager; the feature itself has no work to do on the server, which runs as a single node.
 */
public class ConnectOnDemandPluginStub extends AbstractPFPlugin {

    public ConnectOnDemandPluginStub(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "ConnectOnDemand";
    }

    @Override
    public String getDescription() {
        return "Feature: connecting to servers only on demand";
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
