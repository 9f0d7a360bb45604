/*
 * Turns a storage path into a JSONObject for display. The object holds the path's id, path and
 * notes; its primary, connected and enabled flags; how many accounts and folders use it; and, only
 * when the path is connected, its free and used space, both in bytes and as short formatted text.
 * A JSONException is logged at fine level, and the object built so far is still returned.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.Format;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class StoragePathJSONConverter extends PFComponent implements JSONConverter<StoragePath> {

    private static final Logger log = Logger.getLogger(FileInfo.class
            .getName());

    public StoragePathJSONConverter(Controller controller) {
        super(controller);
    }

    @Override
    public JSONObject convert(StoragePath storagePath) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ID", storagePath.getID());
            jsonObject.put("path", storagePath.getPath());
            jsonObject.put("notes", storagePath.getNotes());
            jsonObject.put("primary", storagePath.isPrimary(getController()));
            jsonObject.put("connected", storagePath.isConnected());
            jsonObject.put("enabled", storagePath.isEnabled());
            jsonObject.put("nAccounts", ServerServices.getInstance(getController())
                    .getAccountCache().countByStoragePath(storagePath));
            jsonObject.put("nFolders", countFolders(storagePath));

            // Space figures are read only from a connected path. For a disconnected path the four
            // space keys are absent rather than zero.
            if (storagePath.isConnected()) {
                long freeSpace = storagePath.getFreeSpace();
                long usedSpace = storagePath.getUsedSpace();
                jsonObject.put("spaceFreeBytes", freeSpace);
                jsonObject.put("spaceFree", Format.formatBytesShort(freeSpace));
                jsonObject.put("spaceUsedBytes", usedSpace);
                jsonObject.put("spaceUsed", Format.formatBytesShort(usedSpace));
            }

        } catch (JSONException e) {
            log.fine("Error While Building JSONObject for StoragePath" + storagePath);
        }
        return jsonObject;
    }

    /**
     * With dynamic mounting, the folder settings DAO counts folders by storage path, including
     * folders that are not loaded. Otherwise only loaded folders are counted, namely those whose
     * local base starts with this storage path.
     */
    private int countFolders(StoragePath storagePath) {
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            return ServerServices.getInstance(getController()).getFolderSettingsDAO()
                    .countByStoragePath(storagePath);
        } else {
            int nFolders = 0;
            for (Folder folder : getController().getFolderRepository().getFolders()) {
                if (folder.getLocalBase().startsWith(storagePath.getPath())) {
                    nFolders++;
                }
            }
            return nFolders;
        }
    }
}
