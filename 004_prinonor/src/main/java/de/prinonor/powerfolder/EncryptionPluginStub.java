package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * Stands for the licensed feature of encrypted transfers: the license switches it on or off through the plugin
 * manager; the feature itself has no work to do on the server, which runs as a single node.
 */
public class EncryptionPluginStub extends AbstractPFPlugin {

    public EncryptionPluginStub(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "Encryption";
    }

    @Override
    public String getDescription() {
        return "Feature: encrypted transfers";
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
