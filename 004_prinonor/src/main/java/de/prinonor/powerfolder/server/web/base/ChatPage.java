/*
 * Serves the chat page template and only requires that an account is logged in; the request
 * handler adds nothing to the template context before the page is rendered.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders the chat dashboard.
 *
 */
public class ChatPage extends BaseWebHandler {
    public ChatPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/chat.vm";
    }

    @Override
    public void doRequest(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException {

        requiresLogin();
    }
}
