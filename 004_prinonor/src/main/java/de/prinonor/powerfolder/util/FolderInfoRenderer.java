package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Renders folders for the web pages.
 */
public class FolderInfoRenderer {

    private final Controller controller;

    public FolderInfoRenderer(Controller controller) {
        this.controller = controller;
    }

    /**
     * @return true if this server holds the folder.
     */
    public boolean inCloud(FolderInfo folderInfo) {
        return controller.getFolderRepository().hasJoinedFolder(folderInfo);
    }

    /**
     * @param shared
     *            the folder is shared with the viewer by someone else
     * @return the name to show: the localized name, marked with the owner's note if shared.
     */
    public String name(FolderInfo folderInfo, boolean shared) {
        String name = folderInfo.getLocalizedName();
        return shared ? name + " (" + Translation.get("general.shared") + ')' : name;
    }
}
