/*
 * Renders the admin-only organizations template. The handler loads no data itself; it only hands
 * the template the address of the organizations web API, and the page fetches its rows from there.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin table of the organizations (/admin/organizations). The page loads the rows from the organizations API.
 */
public class OrganizationsPage extends BaseWebHandler {

    public OrganizationsPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/organizations.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // This comes first so the permission check runs before anything is put into the template
        // context.
        requiresPermission(AdminPermission.INSTANCE);
        getContext().put("jsonURL", getURL("/wapi/organizations"));
    }
}
