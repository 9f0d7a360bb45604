/*
 * Serializes one FileInfo as a JSON object written through a caller-supplied JSONWriter, combining
 * file metadata with web URLs and a lock or sync status for the web UI. write opens the object,
 * emits the metadata, picks a folder-listing or download URL from the directory flag, adds viewer
 * hints for files, and closes the object. The private helpers resolve paths through WebUrls
 * against this component's controller. Because write calls object() and endObject() itself, the
 * writer must be at a point where a value is allowed.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.SyncStatus;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.VelocityTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Writes a FileInfo as a JSON object to a JSONWriter
 *
 */
public class FileInfoJSONConverter extends PFComponent {

    public FileInfoJSONConverter(Controller controller) {
        super(controller);
    }

    /**
     * Both arguments are checked before anything is written, so a failed check leaves the writer
     * untouched. Keys without a value (modifiedDate, modifiedBy, modifiedByAccount, externalView,
     * openURL, webSyncStatus) are left out rather than written as null.
     */
    public void write(JSONWriter writer, FileInfo info) throws JSONException {
        Reject.ifNull(info, "File Info");
        Reject.ifNull(writer, "JSON writer");

        String url;

        Controller controller = getController();
        FolderInfo folderInfo = info.getFolderInfo();
        final boolean directory = info.isDiretory();

        writer.object();
        if (directory) {
            writer.key("type").value("dir");
        } else {
            writer.key("type").value("file");
        }

        writer.key("deleted").value(info.isDeleted());
        // True when the folder repository resolves a local counterpart for this file info.
        writer.key("local").value(info.getLocalFileInfo(controller.getFolderRepository()) != null);
        writer.key("relativeName").value(info.getRelativeName());
        writer.key("fileName").value(info.getFilenameOnly());
        writer.key("size").value(info.getSize());
        writer.key("version").value(info.getVersion());
        // The same date is written twice, as a canonical formatted string and as epoch
        // milliseconds; both are omitted when the date is null.
        if (null != info.getModifiedDate()) {
            writer.key("modifiedDate").value(Format.formatDateWithTimeCanonical(info.getModifiedDate()));
            writer.key("modifiedDateMS").value(info.getModifiedDate().getTime());
        }
        // The nick is left out when the modifying node is a server, so only non-server members
        // show up as modifiedBy.
        if (info.getModifiedBy() != null && !info.getModifiedBy().getNode(getController(), true).isServer()) {
            writer.key("modifiedBy").value(info.getModifiedBy().getNick());
        }
        if (info.getModifiedByAccount() != null) {
            writer.key("modifiedByAccount").value(info.getModifiedByAccount().getDisplayName());
        }

        // Directories link to the files table and files link to a download; both paths are the
        // prefix, the base64-encoded folder id, "/", and the URL-encoded relative name.
        if (directory) {
            url = getURL("/filestable/" + VelocityTools.base64Encode(folderInfo.id) + "/" + VelocityTools.URLEncode(info.getRelativeName()));
        } else {
            String extension = info.getExtension();
            // A file without an extension gets neither externalView nor openURL.
            if (extension != null) {
                writer.key("externalView").value(isExternalExtension(controller, extension));
                if (isExternalExtension(controller, extension)) {
                    writer.key("openURL").value(getOpenURL(info));
                }
            }

            url = getURL("/download/" + VelocityTools.base64Encode(folderInfo.id) + "/" + VelocityTools.URLEncode(info.getRelativeName()));
        }

        writer.key("resourceURL").value(url);

        // A locked file defaults to "locked" and becomes "edit" when the lock holder is this node
        // or any known server node; if isLocked is true but no Lock object is returned, no status
        // is written. An unlocked file gets "syncing" only while SyncStatus reports SYNCING, and
        // no key otherwise.
        if (info.isLocked(getController())) {
            Lock lock = info.getLock(getController());
            if (lock != null) {
                String status = "locked";
                if (lock.getMemberInfo().equals(getMySelf().getInfo())) {
                    status = "edit";
                }
                // The loop has no break, but further matches only set the same "edit" value again.
                for (Member member : getController().getNodeManager().getNodesAsCollection()) {
                    if (member.isServer() && member.getInfo().equals(lock.getMemberInfo())) {
                        status = "edit";
                    }
                }
                writer.key("webSyncStatus").value(status);
            }
        } else if (SyncStatus.of(getController(), info) == SyncStatus.SYNCING) {
            writer.key("webSyncStatus").value("syncing");
        }

        writer.endObject();
    }

    /**
     * The extension is lower-cased before each inline viewer provider is asked. The
     * non-short-circuit | asks all five providers even after one matches.
     */
    private boolean isExternalExtension(Controller controller, String extension) {
        String lowerExtension = StringUtils.lowerCase(extension);
        return InlineViewProvider.ONLYOFFICE.handlesExtension(lowerExtension, controller) |
                InlineViewProvider.WOPI.handlesExtension(lowerExtension, controller) |
                InlineViewProvider.MS_OFFICE.handlesExtension(lowerExtension, controller) |
                InlineViewProvider.GOOGLE_DOCS.handlesExtension(lowerExtension, controller) |
                InlineViewProvider.BROWSER.handlesExtension(lowerExtension, controller);
    }

    private String getURL(String path) {
        return WebUrls.resolveUrl(getController(), path);
    }

    private String getOpenURL(FileInfo info) {
        return getURL("/open/" + VelocityTools.base64Encode(info.getFolderInfo().id) + "/" + VelocityTools.URLEncode(info.getRelativeName()));
    }

}
