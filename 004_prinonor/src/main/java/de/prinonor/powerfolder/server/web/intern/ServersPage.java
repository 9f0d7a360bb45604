/*
 * Backs the internal servers page. It names the template file to render, and on each request it
 * only demands admin permission, putting no extra data into the request. What a caller without
 * that permission gets is up to requiresPermission.
 */
package de.prinonor.powerfolder.server.web.intern;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServersPage extends BaseWebHandler {
    public ServersPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/servers.vm";
    }

    @Override
    public void doRequest(
            HttpServletRequest request,
            HttpServletResponse response
    ) throws ServletException, IOException {

        requiresPermission(AdminPermission.INSTANCE);
    }
}
