/*
 * Starts synchronization and requires admin permission. It always clears the controller's paused
 * state first. When a folder is selected, it aborts the running scan, scans that folder's local
 * files and triggers file requests for it alone. Otherwise it flags every folder for a scan at the
 * next maintenance and triggers maintenance and file requesting for all folders. The translated
 * success message has the folder name appended in the single-folder case.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncFoldersPage extends BaseServlet {

	public SyncFoldersPage(Controller controller) {
		super(controller);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.requiredAdminPermission();

		// Force no pause
		if (getController().isPaused()) {
			this.logWarning("Disabling pause");
		}
		// setPaused(false) runs unconditionally; only the warning depends on whether the
		// controller was paused.
		getController().setPaused(false);

		FolderRepository folderRepository = getController().getFolderRepository();

		String message = "";

		if (getFolder(request) != null) {
			Folder folder = getFolder(request);
			// The folder scanner's current scan is aborted before this folder's local scan starts.
			folderRepository.getFolderScanner().abortScan();
			folder.scanLocalFiles();
			folderRepository.getFileRequestor().triggerFileRequesting(folder.getInfo());
			// The folder name is escaped because the message is sent back in the response.
			message += ". folder " + VelocityTools.escapeXSite(folder.getName());
			this.logInfo("Sync for " + VelocityTools.escapeXSite(folder.getName()) + " initiated");
		} else {
			Collection<Folder> folders = folderRepository.getFolders();

			for (Folder folder : folders) {
				// Folders are not scanned here; they are only flagged, and the maintenance
				// triggered below does the scanning.
				folder.recommendScanOnNextMaintenance(true);
			}

			folderRepository.triggerMaintenance();
			folderRepository.getFileRequestor().triggerFileRequesting();
			this.logInfo("Sync for " + folders.size() + " initiated");
		}

		this.sendSuccess(request, response, t(request, "sfs.sync_initiated") + message);
	}
}
