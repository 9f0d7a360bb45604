/*
 * Builds an uploaded-file event for web uploads on the DownloadedFile base, using its own event
 * URL. It adds the remote address or account and, for the file, icon and resource URLs resolved
 * against the web base. of(FileInfo) applies the base parameters first, then chooses folder or
 * file URLs.
 */
package de.prinonor.powerfolder.event.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.VelocityTools;

/**
 * 
 * Event API for UploadedFileWeb
 * <p>
 */
public class UploadedFileWeb extends DownloadedFile {

    /**
     * Create an empty UploadedFileWeb Event API Object
     * 
     */
    public UploadedFileWeb(Controller controller) {
        super(controller, ConfigurationEntry.EVENT_API_URL_UPLOADED_FILE_WEB);
    }
    
    protected UploadedFileWeb(Controller controller, ConfigurationEntry webhook) {
        super(controller, webhook);
    }
    /**
     * Returns the base type DownloadedFile, so a call chained after it loses UploadedFileWeb's
     * methods.
     */
    public DownloadedFile fromRemote(String addr) {
        addParameter("remoteAddress", addr);
        return this;
    }
    
    public UploadedFileWeb fromRemote(Account account) {
        // Without an account no remote user parameters are added.
        if (account != null) {
            addParameter("remoteUsername", account.getUsername());
            addParameter("remoteDisplayName", account.getDisplayName());
            addParameter("remoteAccountID", account.getOID());
        }
        return this;
    }

    @Override
    public UploadedFileWeb of(FileInfo fileInfo) {
        super.of(fileInfo);

        final String iconURL;
        final String resourceURL;
        // A directory gets the folder icon and a file-table link; a file gets an extension icon
        // and a download link.
        if (fileInfo.isDiretory()) {
            iconURL = getURL("/skin/images/folder_white.png");

            // Base64 for the folder id and URL encoding for the relative name keep both usable as
            // path segments.
            resourceURL = getURL("/filestable"
                    + "/" + VelocityTools.base64Encode(fileInfo.getFolderInfo().id)
                    + "/" + VelocityTools.URLEncode(fileInfo.getRelativeName()));
        } else {
            String extension = fileInfo.getExtension();
            // Files without an extension get the unknown icon and no externalView parameter.
            if (extension != null) {
                iconURL = getURL("/icon/" + extension);
                addParameter("externalView", isExternalExtension(getController(), extension));
            } else {
                iconURL = getURL("/icon/unknown");
            }

            resourceURL = getURL("/download" 
                    + "/" + VelocityTools.base64Encode(fileInfo.getFolderInfo().id) + "/"
                    + VelocityTools.URLEncode(fileInfo.getRelativeName()));
        }
        
        addParameter("iconURL", iconURL);
        addParameter("resourceURL", resourceURL);

        return this;
    }

    private boolean isExternalExtension(Controller controller, String extension) {
        // Single | evaluates all four providers rather than stopping at the first true.
        return InlineViewProvider.ONLYOFFICE.handlesExtension(extension, controller)
                | InlineViewProvider.MS_OFFICE.handlesExtension(extension, controller)
                | InlineViewProvider.GOOGLE_DOCS.handlesExtension(extension, controller)
                | InlineViewProvider.BROWSER.handlesExtension(extension, controller);
    }

    private String getURL(String path) {
        return WebUrls.resolveUrl(getController(), path);
    }
}
