/*
 * Serves the admin page that lists all folders. After login and a permission check, it gives the
 * page template the URL of the folders JSON API, from which the page loads its rows.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The table of all folders (/folderstable) for server and organization admins. The page loads the
 * rows from the folders API.
 */
public class FoldersTablePage extends BaseWebHandler {

    public FoldersTablePage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/folderstable.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        requiresLogin();
        // Either server admin or organization admin rights are enough; an account with neither
        // gets a SecurityException instead of the page.
        if (!hasServerAdminPermission() && !hasOrganizationAdminPermission()) {
            throw new SecurityException("Permission denied for " + getAccount().getUsername());
        }
        // The template fetches its rows from jsonURL, which is derived from the current request
        // and the /wapi/folders path.
        getContext().put("jsonURL", getURL(changeURIStart(request, "/wapi/folders")));
    }
}
