package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.folder.AccountServiceImpl;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Page to change/set password for an account. Activate account, too.
 */
public class ChangePasswordPage extends BaseWebHandler {

    /**
     * Two hours, 2*60*60*1000 = 7,200,000 ms. This is the maximum age of the token2 timestamp,
     * counted from the moment buildResetUrl created the link.
     */
    private static final long SESSION_TIMEOUT_MS = 2 * 60 * 60 * 1000L;

    public ChangePasswordPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/change_password.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response)
        throws ServletException, IOException
    {
        // The method names are compared without regard to case. A request that is neither GET nor
        // POST only gets its status code put into the context.
        if ("get".equalsIgnoreCase(request.getMethod())) {
            if ("recover".equalsIgnoreCase(request.getParameter("action"))) {
                handleRecoveryRequest(request, response);
                return;
            }

            // The tokens are escaped against cross-site scripting before the template writes them
            // into the form. The form sends them back unchanged in the POST that
            // handlePasswordPost decodes.
            getContext().put("token1", VelocityTools
                .escapeXSite(request.getParameter("token1")));
            getContext().put("token2", VelocityTools
                .escapeXSite(request.getParameter("token2")));
            getContext().put("token3", VelocityTools
                .escapeXSite(request.getParameter("token3")));
        } else if ("post".equalsIgnoreCase(request.getMethod())) {
            handlePasswordPost(request, response);
        }
        // Every path except the recovery request ends here. The template can therefore show the
        // status that handlePasswordPost set, for example 409 for a mismatch.
        getContext().put("statusCode", response.getStatus());
    }

    /**
     * Checks run in a fixed order, and each failure sets its own status: 409 when the confirmation
     * differs, 406 when the password policy rejects it, 412 when a token is missing, 410 when the
     * link has expired, 404 for an unknown user and 400 when token3 is wrong. Nothing is changed
     * until all checks have passed.
     */
    private void handlePasswordPost(HttpServletRequest request,
                                    HttpServletResponse response)
        throws IOException
    {
        String password = request.getParameter("password");
        String passwordConfirmation = request
            .getParameter("password_confirmation");

        if (password == null || !password.equals(passwordConfirmation)) {
            response.setStatus(HttpServletResponse.SC_CONFLICT);
            return;
        }

        // This runs only after the two entries are known to match, so a mismatch always reports
        // 409 rather than 406.
        if (!LoginUtil.satisfiesUnixPolicy(password)) {
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            return;
        }

        String accountToken = Util.toString(LoginUtil.deobfuscate(request
            .getParameter("token1")));
        if (StringUtils.isBlank(accountToken)) {
            response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
            return;
        }
        String timestampToken = Util.toString(LoginUtil.deobfuscate(request
            .getParameter("token2")));
        if (StringUtils.isBlank(timestampToken)) {
            response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
            return;
        }
        // Example: the link was built at time T and the form is posted at T+3h. validDeadline is
        // then T+1h, which is after T, so the result is 410. If posted at T+1h, the deadline is
        // T−1h and the request passes. A non-numeric token2 makes Long.valueOf throw
        // NumberFormatException, which this method does not catch.
        Date date = new Date(Long.valueOf(timestampToken));
        Date validDeadline = new Date(System.currentTimeMillis()
            - SESSION_TIMEOUT_MS);
        if (validDeadline.after(date)) {
            response.setStatus(HttpServletResponse.SC_GONE); // 410 - this resource is gone forever.
            return;
        }

        Account account = getDAOProvider().getAccountDAO().findByUsername(accountToken);
        if (account == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String passwordToken = Util.toString(LoginUtil.deobfuscate(request
            .getParameter("token3")));
        // The check applies only when the account already has a password. An account without one,
        // not yet activated, is accepted without token3. token3 carries the password value from
        // when the link was built, so the link stops matching once the stored password changes.
        if (StringUtils.isNotBlank(account.getPassword())
            && !account.getPassword().equals(passwordToken))
        {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // The account is stored before its tokens are deleted by OID. Tokens issued under the old
        // password therefore end right after the new one is saved.
        account.setPasswordSalted(password);
        getDAOProvider().getAccountDAO().store(account);
        getDAOProvider().getTokenDAO().deleteByAccount(account.getOID());

        // Destroy all devices
        for (MemberInfo memberInfo : account.getDevices()) {
            // Each registered device has its record deleted, and its node, looked up through
            // getNode(controller, true), is shut down.
            getDAOProvider().getMemberInfoDAO().delete(memberInfo);
            memberInfo.getNode(getController(), true).shutdown();
        }
        logInfo("Reset/Set new password on account " + account.getUsername() + " from " + request.getRemoteAddr());
        // On success the browser is redirected to the login page, with the username filled in as
        // the Email parameter.
        response.sendRedirect(getURL("login?Email=" + account.getUsername()));
    }

    /**
     * Triggers mail to user with password reset link.
     */
    private void handleRecoveryRequest(HttpServletRequest request,
                                       HttpServletResponse response)
        throws IOException
    {
        // Every outcome below is a translated message plus an HTTP status, sent as JSON. The
        // translator has no account yet, so it works from the request alone.
        RequestUtils.setJsonResponseHeaders(response);
        Translator translator = Translator.findOrCreate(request,
            getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), null); // generic
        String username = request.getParameter("username");

        if (StringUtils.isBlank(username)) {
            sendMessageWithStatus(request, response, translator
                .get("api.missing_parameters"), HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // The username is lowercased and trimmed before the lookup, so " Alice " finds the account
        // "alice".
        Account account = getDAOProvider().getAccountDAO().findByUsername(
            username.toLowerCase().trim());
        if (account == null) {
            sendMessageWithStatus(request, response, translator
                .get("api.account_not_found"), HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Account not activated yet
        if (account.getActivationDate() == null) {
            // This check comes before the auth-type check, so any account that is not activated
            // gets the activation mail. The reply is 200 at once, without waiting for the mail.
            sendRecoveryMailAsync(account);
            sendMessageWithStatus(request, response,
                translator.get("api.data_created"), HttpServletResponse.SC_OK);
            return;
        }

        // Only accounts with direct auth can have their password reset via this API.
        if (account.authByLDAP() || account.authByShibboleth() || account.authByRADIUS()) {
            sendMessageWithStatus(request, response, translator
                .get("api.action_not_allowed"), HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        // Unlike the activation case, the mail is sent synchronously here. Its result chooses
        // between 200 and 500.
        if (sendRecoveryMail(request, account)) {
            sendMessageWithStatus(request, response,
                translator.get("api.data_created"), HttpServletResponse.SC_OK);
        } else {
            sendMessageWithStatus(request, response, translator
                .get("api.server_error"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The lambda runs on an IO thread taken from the controller. If the registry holds no
     * AccountService, nothing is sent, and the caller has already answered 200 by then.
     */
    private void sendRecoveryMailAsync(Account account) {
        Runnable runnable = () -> {
            AccountServiceImpl as = (AccountServiceImpl) RemoteServiceRegistry.getService(
                getController(), AccountService.class);
            if (as != null) {
                as.notifyActivation(account, true);
            }
        };
        getController().getIOProvider().startIO(
            runnable);
    }

    /**
     * Returns false when the PASSWORD_RECOVER template renders null. Otherwise it returns the
     * result of sendEmail. The translator is built with the account this time, so the mail uses
     * the account's language.
     */
    private boolean sendRecoveryMail(HttpServletRequest request,
                                     Account account)
    {
        VelocityContext context = new VelocityContext();
        skinManager.addToContext(context, skinManager.getSkin(account));
        context.put("resetURL", buildResetUrl(getController(), account));
        context.put("account", account);
        Translator translator = Translator.findOrCreate(request,
            getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), account);
        context.put("t", translator);
        context.put("language", account.getLanguage());
        context.put("targetName", VelocityTools.escapeXSite(account.getDisplayName()));

        String body = EmailTemplate.PASSWORD_RECOVER.render(getController(),
            context, account);
        if (body == null) {
            return false;
        }
        // The address from getAccountEmail is the first argument to sendEmail. When that is null,
        // the admin address is used instead.
        String fromAddress = MailSender.getInstance(getController())
            .getAccountEmail(account);
        if (fromAddress == null) {
            fromAddress = MailSender.getInstance(getController()).getAdminEmail();
        }
        return MailSender
            .getInstance(getController())
            .sendEmail(fromAddress,
                translator.get("mail.subject.password_recovery"), body);
    }

    /**
     * Each call stamps token2 with the current time. The link therefore works for
     * SESSION_TIMEOUT_MS after this call, not after the mail arrives.
     */
    public static String buildResetUrl(Controller controller, Account account) {
        String resetURL = WebUrls.resolveUrl(controller,
            "/changepassword");

        // Obfuscate tokens
        String encryptedAccountID = LoginUtil.obfuscate(Util.toCharArray(account
            .getUsername()));
        String encryptedTimeStamp = LoginUtil.obfuscate(Util
            .toCharArray(String.valueOf(System.currentTimeMillis())));
        String encryptedAccountPassword = LoginUtil
            .obfuscate(Util.toCharArray(account.getPassword()));
        // Build URL
        resetURL += "?token1=" + VelocityTools.URLEncode(encryptedAccountID)
            + "&token2=" + VelocityTools.URLEncode(encryptedTimeStamp);
        if (encryptedAccountPassword != null) {
            resetURL += "&token3="
                + VelocityTools.URLEncode(encryptedAccountPassword);
        }
        return resetURL;
    }
}
