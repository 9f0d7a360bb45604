package de.prinonor.powerfolder.server.web.computers;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.ComputersAppPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The table of all computers of the server's accounts (/computerstable), for accounts with the
 * computers app. The page loads the rows from the devices API.
 */
public class ComputersTableServlet extends BaseWebHandler {

    public ComputersTableServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/computers.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        requiresPermission(ComputersAppPermission.INSTANCE);
        getContext().put("jsonURL", getURL("/wapi/devices?action=getAll"));
    }
}
