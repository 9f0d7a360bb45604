/*
 * Web handler that names core/authsuccess.vm as its template and does no per-request work of its
 * own.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthSuccessServlet extends BaseWebHandler {
    public AuthSuccessServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "core/authsuccess.vm";
    }

    /**
     * The body takes no action on the request, so this method puts nothing from the request into
     * the page.
     */
    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {

    }
}
