package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The table of the logged in account's file links (/linkstable). The page loads the rows from the
 * file link API.
 */
public class LinksTablePage extends BaseWebHandler {

    public LinksTablePage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/links.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        requiresLogin();
        getContext().put("jsonURL", getURL(changeURIStart(request, "/wapi/filelink")));
    }
}
