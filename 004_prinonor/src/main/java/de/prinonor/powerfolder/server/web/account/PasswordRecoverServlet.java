/*
 * Handles a password-recovery request by username, and every branch ends in a redirect to the
 * login page with a translated message. Unknown users, accounts that are not yet activated, and
 * accounts authenticating through LDAP, Shibboleth or RADIUS are handled before any mail is sent.
 * Unactivated accounts get their activation mail resent in the background instead. For the
 * remaining accounts, a reset mail is rendered from a template with a link built by buildResetUrl.
 * It is sent to the account's address or, if none resolves, to the admin address.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.folder.AccountServiceImpl;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Sends a password recovery mail to the requested account and redirects to
 * the login page.
 */
public class PasswordRecoverServlet extends BaseServlet {

    public PasswordRecoverServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void service(HttpServletRequest request,
                           HttpServletResponse response)
        throws IOException {
        String username = request.getParameter("Username");
        if (StringUtils.isBlank(username)) {
            // Empty username not allowed.
            redirectToLoginWithMessage(response, null, t(request, "msg.unable_password_email_username_empty"));
            return;
        }

        Account account = getDAOProvider().getAccountDAO()
                .findByUsername(username.toLowerCase().trim());

        // Unknown users get hideLogin=true and no Username in the URL, because account is null.
        if (account == null) {
            // No such account.
            redirectToLogin(response, null,
                    t(request, "msg.unable_password_recover_account_inactive"),
                    true);
            return;
        }
        // An account without an activation date receives the activation mail again, together with
        // the same msg.password_recover message as a real recovery.
        if (account.getActivationDate() == null) {
            notifyActivationInBackground(account);
            redirectToLoginWithMessage(response, account,
                t(request, "msg.password_recover", username));
            return;
        }

        if (account.authByLDAP()) {
            // Cannot retrieve LDAP password! Don't allow recovery
            redirectToLoginWithMessage(response, account,
                t(request, "msg.unable_password_recover_ldap", username));
            return;
        }
        if (account.authByShibboleth()) {
            // Cannot retrieve Shibboleth password! Don't allow recovery
            redirectToLoginWithMessage(response, account,
                t(request, "msg.unable_password_recover_shibboleth", username));
            return;
        }
        if (account.authByRADIUS()) {
            // Cannot retrieve RADIUS password! Don't allow recovery
            redirectToLoginWithMessage(response, account,
                t(request, "msg.unable_password_recover_radius", username));
            return;
        }

        // Send reset email to account
        boolean emailSend = sendRecoveryEmail(request, account);

        // Sending failed or the template produced no body, so the login form stays visible.
        if (!emailSend) {
            redirectToLoginWithMessage(response, account,
                t(request, "msg.unable_password_recover_error"));
            return;
        }

        // Success also hides the login form.
        redirectToLogin(response, account,
            t(request, "msg.password_recover"), true);
    }

    /**
     * Sends the account activation message in the background.
     */
    private void notifyActivationInBackground(final Account account) {
        // Runs on the IO provider, so the request returns without waiting for the mail. If no
        // AccountService is registered, nothing is sent.
        Runnable runnable = () -> {
            AccountServiceImpl service = (AccountServiceImpl) RemoteServiceRegistry.getService(getController(), AccountService.class);
            if (service != null) {
                service.notifyActivation(account, true);
            }
        };
        getController().getIOProvider().startIO(runnable);
    }

    /**
     * Send recovery email
     *
     * @param account
     * @return true if the mail was sent
     */
    private boolean sendRecoveryEmail(HttpServletRequest request, Account account) {
        // Build email with reset link
        VelocityContext context = new VelocityContext();
        // The mail uses the same skin the account sees in the web interface.
        skinManager.applySkin(context, skinManager.getSkin(account));

        String resetUrl = buildResetUrl(getController(), account);
        context.put("resetURL", resetUrl);
        context.put("account", account);
        Translator t = Translator.findOrCreate(request, getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), account);
        context.put("t", t);
        context.put("language", account.getLanguage());
        // The display name is escaped before it goes into the template.
        context.put("targetName", VelocityTools.escapeXSite(account.getDisplayName()));
        String body = EmailTemplate.PASSWORD_RECOVER.render(getController(),
            context, account);

        if (body == null) {
            return false;
        }

        String receiverAddress = MailSender.getInstance(getController())
            .getAccountEmail(account);
        // Falls back to the admin address, so a mail is still attempted when the account has no
        // resolvable email.
        if (receiverAddress == null) {
            receiverAddress = MailSender.getInstance(getController()).getAdminEmail();
        }

        return MailSender.getInstance(getController())
                .sendEmail(receiverAddress, t.get("mail.subject.password_recovery"), body);
    }

    public static String buildResetUrl(Controller controller, Account account) {
        String resetUrl = WebUrls.resolveUrl(controller, "/changepassword");

        String username = LoginUtil.obfuscate(Util
            .toCharArray(account.getUsername()));
        String timestamp = LoginUtil.obfuscate(Util.toCharArray(String
            .valueOf(System.currentTimeMillis())));
        String password = LoginUtil.obfuscate(Util.toCharArray(account
            .getPassword()));

        resetUrl += "?token1=" + VelocityTools.URLEncode(username) + '&' + "token2="
                + VelocityTools.URLEncode(timestamp);
        if (password != null) {
            resetUrl += '&' + "token3=" + VelocityTools.URLEncode(password);
        }
        return resetUrl;
    }

    private void redirectToLoginWithMessage(
        HttpServletResponse response, Account account, String message)
        throws IOException
    {
        redirectToLogin(response, account, message, false);
    }

    private void redirectToLogin(HttpServletResponse response,
        Account account, String message, boolean hideLogin) throws IOException
    {
        // Query parameters are appended only when a message exists. For example, with message M,
        // account u and hideLogin, the URL ends in ?error=M&Username=u&hideLogin=true.
        String loginURL = WebUrls.loginUrl(getController());
        if (StringUtils.isNotBlank(message)) {
            loginURL += "?error=" + RequestUtils.urlEncode(message);
            if (account != null) {
                loginURL += "&Username=" + RequestUtils.urlEncode(account.getUsername());
            }
            if (hideLogin) {
                loginURL += "&hideLogin=true";
            }
        }
        logFine("Redirecting to login page. Message: " + message);
        response.sendRedirect(loginURL);
    }

}
