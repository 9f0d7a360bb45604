/*
 * Serves the internal versions page: getTemplateFilename names its Velocity template, and
 * doRequest does nothing but require a login.
 */
package de.prinonor.powerfolder.server.web.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionsServlet extends BaseWebHandler {

    public VersionsServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/versions.vm";
    }

    @Override
    public void doRequest(final HttpServletRequest request,
                             final HttpServletResponse response)
        throws ServletException, IOException
    {
        // Any other content for the page must come from the template.
        requiresLogin();
    }
}
