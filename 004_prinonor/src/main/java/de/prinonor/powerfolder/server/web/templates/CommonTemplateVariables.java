package de.prinonor.powerfolder.server.web.templates;

import de.prinonor.powerfolder.Controller;

import org.apache.velocity.VelocityContext;

/**
 * The variables every mail template shares: the server's title and address and its skin.
 */
public class CommonTemplateVariables extends de.prinonor.powerfolder.server.web.skin.AccountContextBuilder {

    public CommonTemplateVariables(Controller controller) {
        super(controller);
    }

    public void addTo(VelocityContext context) {
        putTemplateVariables(context, null);
    }
}
