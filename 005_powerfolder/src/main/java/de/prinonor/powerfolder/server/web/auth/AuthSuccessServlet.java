/*
 * Serves the page built from the "core/authsuccess.vm" template. Its request hook does nothing, so
 * the servlet adds no data of its own for each request.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.setup.TemplatePage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthSuccessServlet extends TemplatePage {
    public AuthSuccessServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "core/authsuccess.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }
}
