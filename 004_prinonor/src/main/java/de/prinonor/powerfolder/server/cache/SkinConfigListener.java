/*
 * Watches folder events for files under resources/web-resources/skins/<skin>/. When such a file is
 * new, changed or deleted, it sets that skin's Default.config modification time to now and has the
 * folder rescan it, so the config shows up as changed as well. Scan results and single file
 * changes feed the same check.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.FileTime;
import java.util.Collection;

public class SkinConfigListener extends PFComponent implements FolderListener {
    /**
     * Package-private, so instances are created within this package.
     */
    SkinConfigListener(Controller controller) {
        super(controller);
    }

    private void checkSkinDefaultConfig(FolderEvent event, FileInfo file) {
        // Files outside the skins directory are ignored.
        if (!file.getRelativeName().startsWith("resources/web-resources/skins")) {
            return;
        }
        // Changes to Default.config itself are skipped, so touching it does not lead to another
        // touch.
        if (file.getFilenameOnly().equals("Default.config")) {
            return;
        }
        // Example: "resources/web-resources/skins/blue/css/a.css" becomes "/blue/css/a.css", then
        // "blue/css/a.css".
        String skinName = file.getRelativeName().replace("resources/web-resources/skins", "");
        if (skinName.startsWith("/")) {
            skinName = skinName.substring(1);
        }
        // Cuts everything from the first slash, leaving "blue" in the example.
        skinName = skinName.replaceAll("/.*", "");

        // Blank when the path is the skins directory itself.
        if (StringUtils.isBlank(skinName)) {
            return;
        }

        String configFile = "resources/web-resources/skins/" + skinName + "/Default.config";
        Folder folder = event.getFolder();

        FileInfo fileInfo = FileInfoFactory.lookupInstance(folder.getInfo(),
                configFile);
        // The newest known version of the config, used to check that the skin has one at all.
        FileInfo dbFile = fileInfo.getNewestVersion(event.getFolder());
        // The folder's own entry; without it there is nothing local to touch.
        FileInfo myFile = folder.getFile(fileInfo);

        if (dbFile == null) {
            logWarning("No Default.config file in skin directory: " + folder.getLocalBase().resolve(configFile));
            return;
        }

        if (myFile == null) {
            return;
        }

        try {
            // Setting the time to now makes the following scan see the file as changed.
            Files.setLastModifiedTime(folder.getDiskFile(myFile),
                    FileTime.fromMillis(System.currentTimeMillis()));
            folder.scanChangedFile(myFile);
        } catch (NoSuchFileException e) {
            // File vanished meanwhile, ignore
        } catch (IOException e) {
            logInfo("Cannot modify default config file:" + e, e);
        }
    }

    @Override
    public boolean fireInEventDispatchThread() {
        // False keeps the handling out of the event dispatch thread.
        return false;
    }

    @Override
    public void syncProfileChanged(FolderEvent folderEvent) {
    }

    @Override
    public void statisticsCalculated(FolderEvent folderEvent) {
    }

    @Override
    public void scanResultCommitted(FolderEvent folderEvent) {
        // Scans without detected changes are ignored.
        if (!folderEvent.getScanResult().isChangeDetected()) {
            return;
        }

        // Each file is checked separately, so three changed files in one skin touch and rescan its
        // Default.config three times.
        for (FileInfo fileInfo : folderEvent.getScanResult().getNewFiles()) {
            checkSkinDefaultConfig(folderEvent, fileInfo);
        }
        for (FileInfo fileInfo : folderEvent.getScanResult().getChangedFiles()) {
            checkSkinDefaultConfig(folderEvent, fileInfo);
        }
        // Deleted files count as well, so removing a skin file also touches its config.
        for (FileInfo fileInfo : folderEvent.getScanResult().getDeletedFiles()) {
            checkSkinDefaultConfig(folderEvent, fileInfo);
        }
    }

    @Override
    public void remoteContentsChanged(FolderEvent folderEvent) {

    }

    @Override
    public void filesDeleted(FolderEvent folderEvent) {

    }

    @Override
    public void fileChanged(FolderEvent folderEvent) {
        // Handles single file changes through the same check as scan results.
        Collection<FileInfo> changes = folderEvent.getScannedFileInfos();
        for (FileInfo fileInfo : changes) {
            checkSkinDefaultConfig(folderEvent, fileInfo);
        }
    }

    @Override
    public void archiveSettingsChanged(FolderEvent folderEvent) {

    }

    @Override
    public void archivePurged(FolderEvent folderEvent) {

    }
}
