/*
 * Part of the plain stand-in for the file-transfer engine: the server runs as a single node, so
 * no file is ever transferred to or from another node.
 */
package de.prinonor.powerfolder.transfer;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.event.TransferManagerListener;
import de.prinonor.powerfolder.light.FileInfo;

/**
 * The transfers of this node: none run, as the server is a single node. Listeners may be added;
 * they are not called, as no transfer starts.
 */
public class TransferManager extends PFComponent {

    private final TransferManagerListener listeners = ListenerSupportFactory
        .createListenerSupport(TransferManagerListener.class);
    private final Map<FileInfo, DownloadManager> downloads = new ConcurrentHashMap<>();

    public TransferManager(Controller controller) {
        super(controller);
    }

    public void addListener(TransferManagerListener listener) {
        ListenerSupportFactory.addListener(listeners, listener);
    }

    public void removeListener(TransferManagerListener listener) {
        ListenerSupportFactory.removeListener(listeners, listener);
    }

    public Collection<DownloadManager> getActiveDownloads() {
        return downloads.values();
    }

    /**
     * Aborts the downloads that the filter selects.
     */
    public void abortDownloads(Predicate<DownloadManager> filter) {
        downloads.values().removeIf(manager -> {
            if (filter.test(manager)) {
                manager.abortAndCleanup();
                return true;
            }
            return false;
        });
    }

    /**
     * Saves the pending downloads to resume after a restart: there are none.
     */
    public void storeDownloads() {
        logFine(downloads.size() + " pending download(s) to store");
    }
}
