package de.prinonor.powerfolder.server.web.velocity;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;

import org.apache.velocity.VelocityContext;

/**
 * Fills the context of a mail template with the server's title and address and the account's skin.
 */
public class AccountContextBuilder extends de.prinonor.powerfolder.server.web.skin.AccountContextBuilder {

    public AccountContextBuilder(Controller controller) {
        super(controller);
    }

    public void addAccountValues(VelocityContext context, Account account) {
        addBaseVariables(context, account);
    }

    public void populate(VelocityContext context, Account account) {
        addBaseVariables(context, account);
    }
}
