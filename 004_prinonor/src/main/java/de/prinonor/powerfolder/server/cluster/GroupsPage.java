/*
 * Serves the internal groups page template, and a request is only checked for permission here.
 * When group administration is disabled it requires organization admin permission, and otherwise
 * only a login.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web page for groups
 *
 */
public class GroupsPage extends BaseWebHandler {

    private static final long pageTimeout = 100;

    public GroupsPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/groups.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Either check is the whole of the request handling in this method.
        if (!ConfigurationServerEntry.GROUP_ADMIN_ENABLED.getValueBoolean(getController())) {
            requiredOrganizationAdminPermission();
            return;
        }

        requiresLogin();
    }
}
