/*
 * Converts a FolderInfo into a small JSON object holding the folder id, name and resource URL. A
 * resource URL is produced only for folders that FolderInfoRenderer reports as in the cloud. It
 * comes from the hosting server found through the folder settings DAO, or from WebUrls.folderUrl
 * when no hosting server is recorded.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.FolderInfoRenderer;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderInfoJSONConverter extends PFComponent implements JSONConverter<FolderInfo> {

    private static final Logger log = Logger.getLogger(FileInfo.class.getName());

    public FolderInfoJSONConverter(Controller controller) {
        super(controller);
    }

    @Override
    public JSONObject convert(FolderInfo info) {
        JSONObject object = new JSONObject();
        try {
            object.put("folderID", info.getId());
            object.put("folderName", info.getName());
            object.put("resourceURL", getResourceURL(info));
        } catch (JSONException e) {
            log.fine("Error While Building JSONObject for FolderInfo" + info);
        }
        return object;
    }

    private String getResourceURL(FolderInfo info) {
        // A folder that is not in the cloud gets null, which org.json's put stores as no
        // resourceURL key.
        if (!new FolderInfoRenderer(getController()).inCloud(info)) {
            return null;
        } else {
            ServerInfo serverInfo = ServerServices.getInstance(getController()).getFolderSettingsDAO().findHostingServer(info.getId());
            String url;
            // Falls back to this controller's own folder URL when no hosting server is recorded
            // for the folder id.
            if (serverInfo != null) {
                url = serverInfo.getURL(info);
            } else {
                url = WebUrls.folderUrl(getController(), info);
            }
            return url;
        }
    }
}
