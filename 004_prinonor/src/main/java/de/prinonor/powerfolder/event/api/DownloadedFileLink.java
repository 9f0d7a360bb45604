/*
 * Builds a downloaded-file event for a file link, sent to the link-specific event URL, adding the
 * link's download count and web URL to the web event's parameters.
 */
package de.prinonor.powerfolder.event.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.server.web.base.WebUrls;

/**
 * 
 * Event API for DownloadedFile
 * <p>
 */
public class DownloadedFileLink extends DownloadedFileWeb {
    /**
     * Create an empty DownloadedFile Event API Object
     * 
     */
    public DownloadedFileLink(Controller controller) {
        super(controller, ConfigurationEntry.EVENT_API_URL_DOWNLOADED_FILE_LINK);
    }

    /**
     * Adds only link data; file details come from the inherited of(FileInfo).
     */
    public DownloadedFileLink of(FileLink fileLink) {
        addParameter("downloads", fileLink.getDownloads());
        addParameter("downloadURL", WebUrls.fileLinkUrl(getController(), fileLink));

        return this;
    }
}
