/*
 * Serves the admin maintenance page and runs the action named by the request's action parameter. A
 * refresh reloads the maintenance folder, and a restart restarts the server. Each action is logged
 * with the admin's username and reported to the template as a message. A missing or unknown action
 * only renders the page.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.server.web.settings.WebConfigService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin maintenance page (/admin/maintenance). Action "refresh" reloads the maintenance folder's settings and folders, "restart" restarts the server.
 */
public class MaintenancePage extends BaseWebHandler {

    public MaintenancePage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/maintenance.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        requiresPermission(AdminPermission.INSTANCE);
        String action = request.getParameter("action");
        // Actions match exactly and by case, so, for example, action=Refresh or action=RESTART
        // does nothing.
        if ("refresh".equals(action)) {
            new WebConfigService(getController()).refreshServerFolder();
            logInfo("Maintenance folder refreshed by " + getAccount().getUsername());
            getContext().put("message", "refreshed");
        } else if ("restart".equals(action)) {
            // The log line comes before restartServer is called, so the request is recorded
            // whatever that call does next.
            logInfo("Server restart requested by " + getAccount().getUsername());
            new WebConfigService(getController()).restartServer();
            getContext().put("message", "restarting");
        }
    }
}
