package de.prinonor.powerfolder.pro.filelist;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

/**
 * The plugin that writes the file lists of folders. The program registers it; without it, the licence plugin registers a
 * stub in its place.
 */
public abstract class FileListWriterPlugin extends AbstractPFPlugin {
    protected FileListWriterPlugin(Controller controller) {
        super(controller);
    }

    /**
     * @return the plugin of the controller, null if it has none
     */
    public static FileListWriterPlugin getFileListWriterPlugin(Controller controller) {
        return (FileListWriterPlugin) findPluginByClass(controller, FileListWriterPlugin.class);
    }
}
