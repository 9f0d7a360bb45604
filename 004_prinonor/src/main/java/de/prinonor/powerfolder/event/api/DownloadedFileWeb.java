/*
 * Builds a downloaded-file event for web access. It adds the remote address or account and, for
 * each file, an icon URL and a resource URL resolved against the web base. of(FileInfo) applies
 * the parent's parameters first, then picks folder or file URLs. The protected constructor lets
 * subclasses reuse this with another event URL.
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
 * Event API for DownloadedFile
 * <p>
 */
public class DownloadedFileWeb extends DownloadedFile {

    /**
     * Create an empty DownloadedFile Event API Object
     * 
     */
    public DownloadedFileWeb(Controller controller) {
        super(controller, ConfigurationEntry.EVENT_API_URL_DOWNLOADED_FILE_WEB);
    }
    
    protected DownloadedFileWeb(Controller controller, ConfigurationEntry webhook) {
        super(controller, webhook);
    }

    /**
     * Declared to return DownloadedFile, so a call chained after it sees only that type's methods.
     */
    public DownloadedFile fromRemote(String addr) {
        addParameter("remoteAddress", addr);
        return this;
    }
    
    public DownloadedFileWeb fromRemote(Account account) {
        // A null account adds no remote parameters.
        if (account != null) {
            addParameter("remoteUsername", account.getUsername());
            addParameter("remoteDisplayName", account.getDisplayName());
            addParameter("remoteAccountID", account.getOID());
        }
        return this;
    }

    @Override
    public DownloadedFileWeb of(FileInfo fileInfo) {
        super.of(fileInfo);

        final String iconURL;
        final String resourceURL;
        // Directories link to the file table with a folder icon; files link to the download path.
        if (fileInfo.isDiretory()) {
            iconURL = getURL("/skin/images/folder_white.png");

            // The folder id is Base64-encoded and the relative name URL-encoded so both fit as
            // path segments.
            resourceURL = getURL("/filestable"
                    + "/" + VelocityTools.base64Encode(fileInfo.getFolderInfo().id)
                    + "/" + VelocityTools.URLEncode(fileInfo.getRelativeName()));
        } else {
            String extension = fileInfo.getExtension();
            // externalView is set only for files with an extension; without one the unknown icon
            // is used and the parameter is left out.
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
        // Non-short-circuit | asks every provider even after one has returned true.
        return InlineViewProvider.ONLYOFFICE.handlesExtension(extension, controller)
                | InlineViewProvider.MS_OFFICE.handlesExtension(extension, controller)
                | InlineViewProvider.GOOGLE_DOCS.handlesExtension(extension, controller)
                | InlineViewProvider.BROWSER.handlesExtension(extension, controller);
    }

    private String getURL(String path) {
        return WebUrls.resolveUrl(getController(), path);
    }
}
