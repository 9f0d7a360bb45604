package de.prinonor.powerfolder.util;

/**
 * One action of the discovery of an online office (WOPI) server: what it does (e.g. "view",
 * "edit") with files of an extension, and the URL template of that action.
 */
public class DiscoveryItem {

    private final String actionName;
    private final String extension;
    private final String actionUrlSrc;

    public DiscoveryItem(String actionName, String extension, String actionUrlSrc) {
        this.actionName = actionName;
        this.extension = extension;
        this.actionUrlSrc = actionUrlSrc;
    }

    public String getActionName() {
        return actionName;
    }

    public String getExtension() {
        return extension;
    }

    public String getActionUrlSrc() {
        return actionUrlSrc;
    }

    @Override
    public String toString() {
        return actionName + " ." + extension + ": " + actionUrlSrc;
    }
}
