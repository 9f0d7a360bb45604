/*
 * Serves the public folder view, provided the server configuration allows public web access. When
 * access is disallowed it answers 403 and puts nothing into the context. When it is allowed it
 * supplies the same "/wapi/folders" JSON URL the files page uses.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PublicFolderPage extends BaseFilesPage {

	public PublicFolderPage(Controller controller) {
		super(controller);
	}

	@Override
	public String getTemplateFilename() {
		return "picasso/pages/extern/public.vm";
	}

	@Override
	public void doRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(getController())) {
			response.sendError(403); // URL is forbidden
			return;
		}

		String url = getURL(changeURIStart(request, "/wapi/folders"));
		getContext().put("jsonURL", url);
	}
}
