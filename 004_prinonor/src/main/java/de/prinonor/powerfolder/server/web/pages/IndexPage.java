/*
 * Handler for the index.vm template. Each request just sets the hidePasswordChange and
 * shortFolderMenu context flags to true and ignores its parameters.
 */
package de.prinonor.powerfolder.server.web.pages;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IndexPage extends BaseWebHandler {
    public IndexPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "index.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) {
        getContext().put("hidePasswordChange", true);
        getContext().put("shortFolderMenu", true);
    }
}
