/*
 * Converts a shared FileLink into JSON for the web API in two shapes. toJSON builds the full link
 * descriptor: account, counters, dates, URLs, permission and upload flags. convert returns a
 * compact entry for the linked item, handing base-directory links to FolderInfoJSONConverter. The
 * URL helpers follow the same scheme as FileInfoJSONConverter and resolve paths through WebUrls.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.server.web.api.FileLinkAPIServlet;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FileLinkJSONConverter extends PFComponent implements JSONConverter<FileLink> {

    private static final Logger log = Logger.getLogger(FileInfo.class.getName());

    /**
     * Sent in place of any real password when a link is protected; an unprotected link gets an
     * empty string.
     */
    private static final String PASSWORD_UNCHANGED = "PASSWORD_UNCHANGED";

    public FileLinkJSONConverter(Controller controller) {
        super(controller);
    }

    public JSONObject toJSON(Controller controller, FileLink link) throws JSONException {
        FileInfo fileInfo = link.getFileInfo(controller);
        // relName is the linked item's parent directory with a leading slash, e.g. "docs" gives
        // "/docs". relLink is built before relName is shortened, so when the directory name is
        // empty relLink ends in "/" while relName becomes "".
        String relName = "/" + fileInfo.getDirectory().getRelativeName();
        String relLink = WebUrls.resolveUrl(controller, "files") + "/" + VelocityTools.base64Encode(link.getFolderInfo().getId()) + relName;
        if (relName.length() == 1) {
            relName = "";
        }

        String accountUsername = link.getAccountUsername();
        JSONObject object = new JSONObject();

        // accountDisplayname is always present; it is empty when no username is stored or the
        // account cache finds no match.
        if (StringUtils.isNotBlank(accountUsername)) {
            Account account = ServerServices.getInstance(controller).getAccountCache().findByUsername(accountUsername);
            if (account != null) {
                object.put("accountDisplayname", account.getDisplayName());
            } else {
                object.put("accountDisplayname", "");
            }
        } else {
            object.put("accountDisplayname", "");
        }

        object.put("ID", link.getId());
        object.put("name", link.getDisplayName());
        object.put("downloads", link.getDownloads());
        object.put("maxDownloads", link.getMaxDownloads());
        if (null != link.getCreationDate()) {
            object.put("creationDate", Format.formatDateWithTimeCanonical(link.getCreationDate()));
        }
        if (null != link.getExpirationDate()) {
            object.put("expirationDate", Format.formatDateWithTimeCanonical(link.getExpirationDate()));
        }
        object.put("relName", relName);
        object.put("relLink", relLink);
        object.put("link", WebUrls.resolveUrl(controller, link.getLinkURI()));
        object.put("downloadUrl", WebUrls.resolveUrl(controller, link.getDownloadURI()));
        object.put("folder", link.getFolderInfo().getName());
        object.put("folderDisplay", link.getFolderInfo().getLocalizedName() + relName);
        // The casts let both branches of the conditional share the type Object. The result is the
        // mode string of the public permission, or the AccessMode.NO_ACCESS constant itself when
        // there is none.
        object.put("permission", link.getPublicPermission() != null ? (Object) link.getPublicPermission().getMode().toString() : (Object) AccessMode.NO_ACCESS);
        object.put("password", link.isPasswordProtected() ? PASSWORD_UNCHANGED : "");
        object.put("isFile", fileInfo.isFile());
        object.put("documentPublicEditingEnabled", ConfigurationServerEntry.WEB_LINKS_DOCUMENT_EDITING_ENABLED.getValueBoolean(controller));
        // fileID holds the id of the link's folder.
        object.put("fileID", link.getFolderInfo().getId());
        object.put("isPasswordProtected", link.isPasswordProtected());

        // Links without a creator get isAnonymous true and no accountOid; links with a creator get
        // accountOid and no isAnonymous key.
        if (null == link.getCreator()) {
            object.put("isAnonymous", true);
        } else {
            object.put("accountOid", link.getCreator().getOID());
        }

        // isDeleted is written only when the folder is available here and holds an entry for the
        // link's relative name; otherwise the key is absent.
        Folder folder = link.getFolderInfo().getFolder(controller);
        if (folder != null) {
            FileInfo file = folder.getFile(FileInfoFactory.lookupInstance(link.getFolderInfo(), link.getRelativeName()));
            if (file != null) {
                object.put("isDeleted", file.isDeleted());
            }
        }
        // True exactly when relName was shortened to "" above.
        object.put("isRoot", relName.isEmpty());
        // Uploads count as allowed only for a FolderReadWritePermission. The server-wide setting
        // is reported separately, so a client needs both flags.
        object.put("isUploadAllowed", link.getPublicPermission() instanceof FolderReadWritePermission);
        object.put("serverAllowsFileLinkUploads", ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.getValueBoolean(controller));

        // Any NullPointerException, IOException or JSONException while reading upload form
        // metadata sets hasUploadForm to false and leaves uploadForm out.
        try {
            object.put("uploadForm", FileLinkAPIServlet.getUploadFormMetaData(link.getFolderInfo().getFolder(controller)));
            object.put("hasUploadForm", true);
        } catch (NullPointerException | IOException | JSONException e) {
            object.put("hasUploadForm", false);
        }

        return object;
    }

    @Override
    public JSONObject convert(FileLink link) {
        // Links to a folder's base directory become folder entries; every other target, file or
        // directory, goes through convertDirectory.
        if (link.getFileInfo(getController()).isBaseDirectory()) {
            return convertFolder(link.getFolderInfo());
        } else {
            return convertDirectory(link.getFileInfo(getController()));
        }

    }

    /**
     * Handles files and directories alike, and type follows isDiretory. A JSONException is logged
     * at fine level and the partly filled object is returned. When getOpenURL returns null,
     * org.json's put stores no openURL key.
     */
    public JSONObject convertDirectory(FileInfo info) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", info.isDiretory()? "dir": "file");
            object.put("relativeName", info.getRelativeName());
            object.put("fileName", info.getFilenameOnly());
            object.put("resourceURL", getResourceURL(info));
            object.put("openURL", getOpenURL(info));
            // Unlike FileInfoJSONConverter, the extension is passed on as is, without
            // lower-casing, and no null check comes first.
            object.put("externalView", isExternalExtension(getController(), info.getExtension()));
        } catch (JSONException e) {
            log.fine("Error While Building JSONObject for FileInfo" + info);
        }
    return object;
    }

    /**
     * Directories map to "/filestable/" and files to "/download/", followed by the encoded folder
     * id and relative name.
     */
    private String getResourceURL(FileInfo info) {
        return getURL((info.isDiretory() ? "/filestable/" : "/download/") +
                VelocityTools.base64Encode(info.getFolderInfo().getId()) + "/" + VelocityTools.URLEncode(info.getRelativeName()));
    }

    /**
     * Returns a URL only when some inline viewer handles the extension; otherwise null.
     */
    private String getOpenURL(FileInfo info) {
        if (!isExternalExtension(getController(), info.getExtension())) {
            return null;
        }
        return getURL("/open/" + VelocityTools.base64Encode(info.getFolderInfo().id) + "/" + VelocityTools.URLEncode(info.getRelativeName()));
    }

    private String getURL(String path) {
        return WebUrls.resolveUrl(getController(), path);
    }

    private boolean isExternalExtension(Controller controller, String extension) {
        return InlineViewProvider.ONLYOFFICE.handlesExtension(extension, controller)
                | InlineViewProvider.WOPI.handlesExtension(extension, controller)
                | InlineViewProvider.MS_OFFICE.handlesExtension(extension, controller)
                | InlineViewProvider.GOOGLE_DOCS.handlesExtension(extension, controller)
                | InlineViewProvider.BROWSER.handlesExtension(extension, controller);
    }

    /**
     * A new FolderInfoJSONConverter is created on each call.
     */
    private JSONObject convertFolder(FolderInfo info) {
        return new FolderInfoJSONConverter(getController()).convert(info);
    }

}
