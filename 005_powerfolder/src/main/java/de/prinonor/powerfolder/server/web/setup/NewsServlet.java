/*
 * Renders the internal news page template; doRequest only demands a login and puts nothing into
 * the template context, so the page comes from the template alone.
 */
package de.prinonor.powerfolder.server.web.setup;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the news page to logged-in users.
 */
public class NewsServlet extends TemplatePage {

    public NewsServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/news.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {
        requiresLogin();
    }

}
