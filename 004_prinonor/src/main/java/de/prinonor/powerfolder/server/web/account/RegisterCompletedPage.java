/*
 * Shows the page a visitor sees once registration is finished. Each of the two static factories
 * fixes a different message key, one for "confirm your mail" and one for "awaiting approval".
 * doRequest only passes that key to the register_completed template, which picks the text.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterCompletedPage extends BaseWebHandler {

    private String messageKey;

    /**
     * The constructor is private, so instances come only from the two factories, and messageKey is
     * always one of their two keys.
     */
    private RegisterCompletedPage(Controller controller, String messageKey) {
        super(controller);
        this.messageKey = messageKey;
    }

    public static RegisterCompletedPage newMailConfirmationPage(Controller controller)
    {
        return new RegisterCompletedPage(controller, "dialog_body_registration_mail_confirmation");
    }

    public static RegisterCompletedPage newPendingApprovalPage(Controller controller)
    {
        return new RegisterCompletedPage(controller, "dialog_body_registration_pending_approval");
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/register_completed.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response)
        throws ServletException, IOException
    {
        getContext().put("messageKey",messageKey);
    }
}
