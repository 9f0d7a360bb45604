package de.prinonor.powerfolder.server.web.context;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;

import org.apache.velocity.VelocityContext;

/**
 * Fills the context of a mail template: the server's title and address and the skin of the
 * account it is about (see the skin manager it extends).
 */
public class AccountContextBuilder extends de.prinonor.powerfolder.server.web.skin.AccountContextBuilder {

    public AccountContextBuilder(Controller controller) {
        super(controller);
    }

    public void build(VelocityContext context, Account account) {
        addBaseVariables(context, account);
    }

    public void populate(VelocityContext context, Account account) {
        addBaseVariables(context, account);
    }

    /** Without an account: the server's skin. */
    public void populateContext(VelocityContext context) {
        putTemplateVariables(context, null);
    }

    public void fillContext(VelocityContext context, AccountInfo accountInfo) {
        putTemplateVariables(context, getSkinName(accountInfo));
    }

    public AccountInfo getAccountInfo(Account account) {
        return account != null ? account.createInfo() : null;
    }
}
