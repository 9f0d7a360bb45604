/*
 * Redirects a folder request to one of two web pages. GET is handled exactly like POST. An
 * anonymous visitor is sent to the public view when the folder identified by the request has a web
 * permission. Everyone else is sent to the files table, reached by rewriting the start of the
 * request URI.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class FolderRedirectServlet extends BaseServlet {

	public FolderRedirectServlet(Controller controller) {
		super(controller);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestContext context = RequestContext.fromRequest(request);
		String folderId = context.getFolderId();

		// The anonymous check comes first, so the web permission of the folder is only looked up
		// for anonymous sessions; any non-null permission counts as public access.
		if (SessionAuth.getAccount() instanceof AnonymousAccount &&
				getService(SecurityService.class).getWebPermission(FolderInfoFactory.lookupInstance(folderId)) != null) {
			// The folder id travels Base64-encoded in the folderID query parameter, and the method
			// returns so that no second redirect is sent.
			response.sendRedirect(getURL("/public?folderID=" + VelocityTools.base64Encode(folderId)));
			return;
		}

		response.sendRedirect(getURL(changeURIStart(request, "/filestable")));
	}

}
