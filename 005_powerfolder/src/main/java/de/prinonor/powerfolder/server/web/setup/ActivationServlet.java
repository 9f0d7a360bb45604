/*
 * Renders the account activation page: it validates the request, then gives the template the
 * reCAPTCHA flag and the registration site key so the page can show a captcha.
 */
package de.prinonor.powerfolder.server.web.setup;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.requests.JsonRequests;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders the account activation page.
 */
public class ActivationServlet extends TemplatePage {

    public ActivationServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/activation.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                             HttpServletResponse response) throws IOException {
        // Validation runs before any value reaches the context.
        JsonRequests.validate(request);

        getContext().put("isRecaptchaEnabled", isRecaptchaEnabled());
        // The key is set whether or not reCAPTCHA is enabled; the flag above tells the template
        // whether to use it.
        getContext().put("recaptchaSiteKey", getRegisterRecaptchaSiteKeyValue());
    }

}
