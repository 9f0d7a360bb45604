package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * Stands for the licensed feature of writing the file lists of folders to disk: the license switches it on or off through the plugin
 * manager; the feature itself has no work to do on the server, which runs as a single node.
 */
public class FileListWriterPluginStub extends AbstractPFPlugin {

    public FileListWriterPluginStub(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "FileListWriter";
    }

    @Override
    public String getDescription() {
        return "Feature: writing the file lists of folders to disk";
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
