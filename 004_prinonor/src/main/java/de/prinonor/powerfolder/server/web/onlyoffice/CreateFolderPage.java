/*
 * Handles a folder-creation request, arriving by GET or POST, for the logged-in account. Accounts
 * whose subscription is disabled or has a storage size of 0 are refused before anything else
 * happens. Otherwise the FolderName parameter is validated and a FolderInfo is built, optionally
 * combined with the folder ID from the request. The FolderService is then asked to create the
 * folder, and the browser is redirected to that folder's files view. Every rejection sends a
 * translated error through sendError and returns before any folder is created.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class CreateFolderPage extends BaseServlet {
	public CreateFolderPage(Controller controller) {
		super(controller);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		// GET reuses the POST path, so both methods get the same storage check and validation.
		doPost(req, resp);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		// Either condition blocks creation on its own: a disabled subscription, or one that is
		// active but has a storage size of exactly 0.
		if (getAccount().getOSSubscription().isDisabled()
				|| getAccount().getOSSubscription().getStorageSize() == 0) {
			this.logInfo("Tried to join/create a folder without available cloud space. Account: "
					+ this.getAccount()
					+ " from "
					+ req.getRemoteAddr());
			this.sendError(req, resp, t(req, "folder.no_cloud_space"));
			return;
		}

		createFolder2(req, resp);
	}

	private void createFolder2(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		// A missing or whitespace-only parameter produces the illegal-character message, not the
		// empty-name message.
		String name = req.getParameter("FolderName");
		if (StringUtils.isBlank(name)) {
			this.sendError(req, resp, t(req, "fapi.error.illegal_character"));
			return;
		}

		// Forbidden pattern
		if (name.contains("/") || name.contains("../")) {
			this.sendError(req, resp, t(req, "fapi.error.illegal_character"));
			return;
		}

		if (name.contains("/") || name.contains("../")) {
			this.sendError(req, resp, t(req, "fapi.error.illegal_character"));
			return;
		}

		if (name.contains("/") || name.contains("../")) {
			this.sendError(req, resp, t(req, "fapi.error.illegal_character"));
			return;
		}
		// PFM-491 Workaround
		if (name.equals("Mobile+Uploads")) {
			name = "Mobile Uploads";
			this.logInfo("PFM-491: Corrected folder name Mobile Uploads: " + RequestUtils
					.dumpRequest(req));
		}

		String folderParent = getFolderID(req);
		if (StringUtils.isEmpty(name) && folderParent == null) {
			this.sendError(req, resp, t(req, "folder.name_empty"));
			return;
		}
		Account account = getAccount();
		// Trimming happens after validation, so "  Docs  " passes the checks and the folder is
		// created as "Docs".
		name = name.trim();

		FolderInfo folderInfo;
		// With a blank or absent folder ID the name alone is used; otherwise the folder ID and the
		// name are both handed to the factory.
		if (StringUtils.isBlank(folderParent)) {
			folderInfo = FolderInfoFactory.newTopFolder(name);
		} else {
			folderInfo = FolderInfoFactory.newTopFolder(folderParent, name);
		}

		this.logInfo("Creating new folder:" + folderInfo + " by " + account);
		getService(FolderService.class).createFolder(folderInfo);
		// The redirect target is "/files/" followed by the Base64 encoding of the new folder's ID,
		// resolved through getURL.
		resp.sendRedirect(getURL("/files/" + VelocityTools.base64Encode(folderInfo
				.getId())));
	}
}
