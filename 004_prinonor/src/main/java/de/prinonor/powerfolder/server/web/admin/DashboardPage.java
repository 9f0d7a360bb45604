/*
 * Fills the admin dashboard template with three counts: all accounts, disabled accounts and
 * organizations. After the admin check, the counts are read from the server's caches on every
 * request, so the page shows their current state.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.server.cache.ServerServices;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin dashboard (/admin/, /admin/dashboard): the numbers of accounts and organizations.
 */
public class DashboardPage extends BaseWebHandler {

    public DashboardPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/dashboard.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // Comes before any cache is read, so the counts are gathered only after the admin
        // permission check.
        requiresPermission(AdminPermission.INSTANCE);
        ServerServices services = getDAOProvider();
        getContext().put("nAccounts", services.getAccountCache().countAccounts());
        getContext().put("nDisabledAccounts", services.getAccountCache().countDisabledAccounts());
        // The session cache gives only the full list of organizations here, so its size is the
        // count. The whole list is fetched just to be counted.
        getContext().put("nOrganizations", services.getSessionCache().findAllOrganizations().size());
    }
}
