/*
 * Renders the signed-in user's profile page. requiresLogin supplies the account, and only accounts
 * that authenticate against the database get the password-change flag. The page also receives
 * three server settings: the provider buy URL, whether SCU is enabled and whether registration is
 * enabled.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * User profile page
 */
public class ProfilePage extends BaseWebHandler {

    public ProfilePage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/profile.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response)
        throws IOException
    {
        // The returned account is used without a null check. requiresLogin has to supply an
        // account, or stop the request, before the next line reads it.
        Account account = requiresLogin();
        getContext()
            .put("isPasswordChangeAllowed", account.authByDatabase());
        getContext().put("provider_buy_url", ConfigurationEntry.PROVIDER_BUY_URL
            .getValue(getController()));
        getContext().put("scu_enabled", ConfigurationEntry.SCU_ENABLED
            .getValueBoolean(getController()));
        getContext().put("registerEnabled", ConfigurationEntry.SERVER_REGISTER_ENABLED
            .getValueBoolean(getController()));
    }
}
