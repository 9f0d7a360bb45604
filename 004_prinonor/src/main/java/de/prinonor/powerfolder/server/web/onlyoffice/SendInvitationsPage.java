/*
 * Sends folder invitations on behalf of the logged-in account. The folder comes from the request
 * context or the FolderID parameter, and the account must hold admin permission on it. The invitee
 * parameter is split into recipients, and one Invitation per non-blank token is sent through
 * FolderService. Each invitation carries the requested access mode, automatic synchronization and
 * the message text. A success message is returned only if at least one invitation was sent;
 * otherwise the response is an error.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class SendInvitationsPage extends BaseServlet {
	public SendInvitationsPage(Controller controller) {
		super(controller);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The request context takes precedence; the FolderID parameter is consulted only when the
		// context yields no folder.
		Folder folder = RequestContext.fromRequest(request).getFolder2();
		if (folder == null) {
			folder = getFolderByID(request.getParameter("FolderID"));
		}
		if (folder == null) {
			this.sendError(request, response, t(request, "fis.folder_not_found"));
			return;
		}

		Account account = this.requiresLogin();
		// The admin check is made against the folder's info, so admin rights on one folder do not
		// allow inviting to another.
		if (!account.hasAdminPermission(folder.getInfo())) {
			this.logWarning("Admin access denied to " + folder + ". Account: "
					+ account
					+ " from "
					+ request.getRemoteAddr());
			this.sendError(request,
					response,
					t(request, "fis.only_admin_invite", folder.getName()));
			return;
		}

		boolean invitationsSent = false;
		String invitees = request.getParameter("invitee");
		request.getParameter("nodeId");

		AccessMode permission;
		try {
			// valueOf throws on a missing parameter or an unknown name, and either case falls back
			// to READ.
			permission = AccessMode.valueOf(request.getParameter("permission"));
		} catch (Exception e) {
			permission = AccessMode.READ;
		}
		if (StringUtils.isNotBlank(invitees)) {
			FolderPermission folderPermission = FolderPermission.get(
					folder.getInfo(), permission);
			// Whitespace and commas both separate recipients, so "a, b c" yields the three tokens
			// "a", "b" and "c".
			StringTokenizer nizer = new StringTokenizer(invitees, " \t\n\r\f,");
			while (nizer.hasMoreTokens()) {
				// Every token gets its own Invitation object, all sharing the same
				// FolderPermission, sync profile and message.
				Invitation invitation = folder.createInvitation(folderPermission);
				invitation.setSuggestedSyncProfile(SyncProfile.AUTOMATIC_SYNCHRONIZATION);
				invitation.setInvitationText(request.getParameter("message"));

				String invitee = nizer.nextToken().trim();
				invitation.setSender(account.getUsername());
				invitation.setRecipient(invitee);
				// The check runs after trimming, so a token left blank is skipped without being
				// sent.
				if (StringUtils.isNotBlank(invitee)) {
					getService(FolderService.class).sendInvitation(invitation,
							false);
					invitationsSent = true;
				}
			}
		}
		// This branch is also reached when the invitee parameter was blank and no tokens were
		// read.
		if (!invitationsSent) {
			this.sendError(request, response, t(request, "fis.no_invitee"));
			return;
		}
		this.sendSuccess(request, response, t(request, "fis.successful_invite"));
	}
}
