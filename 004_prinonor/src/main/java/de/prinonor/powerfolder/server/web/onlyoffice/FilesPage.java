/*
 * Prepares the Velocity context for the logged-in files page. It places a folder-creation flag,
 * the JSON listing URL and three configuration switches into the context, then adds the file-type
 * extensions.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FilesPage extends BaseWebHandler {

	public FilesPage(Controller controller) {
		super(controller);
	}

	@Override
	public String getTemplateFilename() {
		return "picasso/pages/intern/files.vm";
	}

	@Override
	public void doRequest(HttpServletRequest request, HttpServletResponse response) {
		// The account returned by requiresLogin decides the folder-creation flag below.
		Account account = requiresLogin();

		// Only a positive storage size enables folder creation, so a size of 0 yields false.
		if (account.getOSSubscription().getStorageSize() > 0) {
			boolean canCreateFolders = true;
			getContext().put("canCreateFolders", canCreateFolders);
		} else {
			getContext().put("canCreateFolders", false);
		}

		// The request URI has its leading part replaced by "/wapi/folders" and is resolved into
		// the URL the page fetches its listing from.
		String url = getURL(changeURIStart(request, "/wapi/folders"));
		getContext().put("jsonURL", url);

		getContext()
				.put("isUploadFormEnabled",
						ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED
								.getValueBoolean(getController()));

		getContext()
				.put("isFolderEncryptionEnabled",
						ConfigurationEntry.ENCRYPTED_STORAGE
								.getValueBoolean(getController()));

		getContext()
				.put("isPublicAccessEnabled",
						ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED
								.getValueBoolean(getController()));

		populateFileTypeExtensionsFromConfig();
	}
}
