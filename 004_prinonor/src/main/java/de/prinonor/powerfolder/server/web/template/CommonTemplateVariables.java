package de.prinonor.powerfolder.server.web.template;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;

import org.apache.velocity.VelocityContext;

/**
 * The variables every mail template shares: the server's title and address, and the skin of the
 * account the mail goes to (the server's where there is none).
 */
public class CommonTemplateVariables extends de.prinonor.powerfolder.server.web.skin.AccountContextBuilder {

    public CommonTemplateVariables(Controller controller) {
        super(controller);
    }

    public void addVariables(VelocityContext context, Account account) {
        addBaseVariables(context, account);
    }

    public void populate(VelocityContext context) {
        putTemplateVariables(context, null);
    }
}
