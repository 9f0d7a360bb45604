/*
 * Maps the download-client page to its Velocity template; doRequest itself neither reads the
 * request nor writes a response.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadClientPage extends BaseWebHandler {

    public DownloadClientPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        // This path is relative and has no web-resources/templates/ prefix, unlike the full paths
        // the other handlers here pass to Velocity.
        return "picasso/pages/extern/download_client.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    }

}
