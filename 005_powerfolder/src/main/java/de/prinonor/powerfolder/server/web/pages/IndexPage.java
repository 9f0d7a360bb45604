/*
 * Renders the index template with two fixed flags, one hiding the password change and one
 * shortening the folder menu; no request data is read.
 */
package de.prinonor.powerfolder.server.web.pages;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.setup.TemplatePage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IndexPage extends TemplatePage {

    public IndexPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "index.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response)
    {
        getContext().put("hidePasswordChange", true);
        getContext().put("shortFolderMenu", true);
    }
}
