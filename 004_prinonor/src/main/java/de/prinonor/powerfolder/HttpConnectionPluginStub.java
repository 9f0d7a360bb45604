package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * Stands for the licensed feature of connections through HTTP tunnels: the license switches it on or off through the plugin
 * manager; the feature itself has no work to do on the server, which runs as a single node.
 */
public class HttpConnectionPluginStub extends AbstractPFPlugin {

    public HttpConnectionPluginStub(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "HttpConnection";
    }

    @Override
    public String getDescription() {
        return "Feature: connections through HTTP tunnels";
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
