package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * Stands for the licensed feature of connections over UDT: the license switches it on or off through the plugin
 * manager; the feature itself has no work to do on the server, which runs as a single node.
 */
public class UdtConnectionPluginStub extends AbstractPFPlugin {

    public UdtConnectionPluginStub(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "UdtConnection";
    }

    @Override
    public String getDescription() {
        return "Feature: connections over UDT";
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
