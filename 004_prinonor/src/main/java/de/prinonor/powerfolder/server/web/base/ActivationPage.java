/*
 * Prepares the external activation page: each request first goes through
 * RequestUtils.throttleRequest, then the template context receives whether reCAPTCHA is enabled
 * and the registration site key, both taken from inherited helpers.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.core.RequestUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActivationPage extends BaseWebHandler {

    public ActivationPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/activation.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse response)
        throws IOException
    {
        RequestUtils.throttleRequest(req);

        getContext().put("isRecaptchaEnabled", isRecaptchaEnabled());
        getContext().put("recaptchaSiteKey", getRegisterRecaptchaSiteKeyValue());

    }

}
