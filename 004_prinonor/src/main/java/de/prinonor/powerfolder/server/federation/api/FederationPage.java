/*
 * Renders the admin-only federation page. doRequest checks the admin permission, builds the
 * federation web API URL from the current request, and puts it in the template context as
 * "jsonURL" for the page's script.
 */
package de.prinonor.powerfolder.server.federation.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FederationPage extends BaseWebHandler {

    public FederationPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/federation.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        requiresPermission(AdminPermission.INSTANCE);

       // Replaces the start of the request URI with "/wapi/federation", so the page can reach its
       // web API URL.
       String fullPath = changeURIStart(req, "/wapi/federation");
       String wApiURL = getURL(fullPath);

       getContext().put("jsonURL", wApiURL);
        res.setContentType("text/html");
    }
}
