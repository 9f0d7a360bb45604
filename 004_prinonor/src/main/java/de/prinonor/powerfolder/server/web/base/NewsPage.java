/*
 * Page handler whose request step only calls requiresLogin, adding no page-specific values before
 * the news template named by getTemplateFilename is used.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NewsPage extends BaseWebHandler {

    public NewsPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/news.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        requiresLogin();
    }


}
