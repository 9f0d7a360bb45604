/*
 * Serves the account registration page and its POST form, filling one shared template context as
 * it goes. A GET first reads and normalizes the email and names, and looks up the account by
 * email. It then handles two token links: an invite visit without a password, and an account-close
 * confirmation. Next it refuses the request when registration is disabled and no invite token is
 * present, and otherwise adds page-wide template values. A POST then runs processPost with the
 * normalized email and the looked-up account. The response status is copied into the context last,
 * so the template sees whatever status the earlier steps set.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.crm.CrmLead;
import de.prinonor.powerfolder.server.crm.CrmService;
import de.prinonor.powerfolder.server.http.JsonRequests;
import de.prinonor.powerfolder.server.account.AccountServiceImpl;
import de.prinonor.powerfolder.server.accounts.AccountService2;
import de.prinonor.powerfolder.server.mount.ServiceLocator;
import de.prinonor.powerfolder.server.web.auth.RecaptchaVerifier;
import de.prinonor.powerfolder.server.web.auth.SessionAuth;
import de.prinonor.powerfolder.server.web.licenses.content.wiki.WikiRenderer;
import de.prinonor.powerfolder.server.web.setup.TemplatePage;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterServlet extends TemplatePage {

    /**
     * Request parameter names; the first name and surname keys are also reused as template context
     * keys.
     */
    private static final String INVITE_TOKEN_PARAM = "inviteToken";

    private static final String SURNAME_PARAM = "Surname";

    private static final String FIRSTNAME_PARAM = "Firstname";

    private static final String EMAIL_PARAM = "Email";

    public RegisterServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/register.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        JsonRequests.checkRequest(request);
        Account account = null;
        String username = request.getParameter(EMAIL_PARAM);
        String firstname = request.getParameter(FIRSTNAME_PARAM);
        String lastname = request.getParameter(SURNAME_PARAM);

        if (username != null) {
            username = username.toLowerCase().trim();

            // Only the escaped copy goes to the template; the lookup and processPost use the raw
            // normalized value.
            getContext().put("email", VelocityTools.escapeXSite(username));
            account = getDAOProvider().getAccountDAO().findByEmail(username);
        }

        if (firstname != null) {
            getContext().put(FIRSTNAME_PARAM,
                VelocityTools.escapeXSite(firstname));
        }

        if (lastname != null) {
            getContext().put(SURNAME_PARAM, VelocityTools.escapeXSite(lastname));
        }

        String inviteToken = request.getParameter(INVITE_TOKEN_PARAM);
        // An invite link visit is recognised only when no password was submitted, so the completed
        // invite form falls through to processPost. It also needs a token and an account found by
        // the email.
        if (StringUtils.isBlank(request.getParameter("Password"))
            && null != inviteToken && null != account)
        {
            Token invite = findToken(inviteToken, account.getOID());
            if (null != invite) {
                // Invite valid
                if (StringUtils.isNotBlank(account.getPassword())) {
                    // External user already activated
                    account.setActivationDate(new Date());
                    getDAOProvider().getAccountDAO().store(account);
                    getDAOProvider().getTokenDAO().delete(invite);
                    // Redirect to login.
                    response.sendRedirect(getURL("login?Email=" + account.getUsername()));
                    return;
                }

                // Passing the token back to the template lets the form resubmit it. Returning here
                // skips the registration-enabled check and addTemplateValues.
                getContext().put("inviteToken", inviteToken);
                response.setStatus(StatusCode.OK.getCode());
                return;
            }
        }
        // Account-close confirmation uses the same token matching as invites; federated accounts
        // are not closed by this path.
        String confirmDeleteTO = request.getParameter("closeAccountConfirmToken");
        if (null != confirmDeleteTO && null != account) {
            // A copy is needed because account is assigned more than once and so cannot be
            // captured by the lambda directly.
            Account a = account;
            Token invite = findToken(confirmDeleteTO, account.getOID());
            if (null != invite && !account.isFederatedAccount()) {

                // The close runs on an IO thread, which has no request session, so it binds the
                // service account's session first. The finally block clears it so the thread does
                // not keep that binding afterwards.
                Runnable runnable = () -> {
                    try {
                        // Bind a session for the closing
                        SessionAuth.bindSession(AccountService2.getInstance(getController()).getServiceAccount(), false);
                        // Close account
                        ((AccountServiceImpl) ServiceLocator.getService(getController(), AccountService.class)).closeAccount(a);
                    } finally {
                        SessionAuth.clearSession();
                    }
                };
                // The close is only started here; the token is deleted and the redirect sent
                // without waiting for it to finish.
                getController().getIOProvider().startIO(runnable);

                // delete token
                getDAOProvider().getTokenDAO().delete(invite);
                // Redirect again with success account
                response.sendRedirect(getURL("register?accountClosed=true"));
            }
        }
        // Set when the redirect after a close lands back on this page, so the template can show
        // the result.
        if (request.getParameter("accountClosed") != null) {
            getContext().put("accountClosed", true);
        }

        // With registration disabled, only requests that carry a non-blank invite token get past
        // this point; all others get 403.
        if (StringUtils.isBlank(inviteToken)
                && !ConfigurationEntry.SERVER_REGISTER_ENABLED.getValueBoolean(getController()))
        {
            response.sendError(StatusCode.FORBIDDEN.getCode());
            return;
        }

        addTemplateValues(request);

        // POST handling runs after the template values are in place, so a failed submission still
        // renders the full page with its error status.
        if ("post".equalsIgnoreCase(request.getMethod())) {
            processPost(request, response, username, account);
        }

        getContext().put("statusCode", response.getStatus());
    }

    /**
     * Picks the skin from the request and the current account, and exposes the captcha, branding
     * and username label settings. The wiki register message is added only when it is configured.
     */
    private void addTemplateValues(HttpServletRequest request) {
        String theme = skinManager.getSkin(request, getAccount());
        skinManager.applySkin(getContext(), theme);
        getContext().put("PowerFolderVersion", "22.1.102.57");

        getContext().put("title", skinManager.getTitle(theme));
        getContext().put("currentSkin", theme);
        getContext().put("isRecaptchaEnabled", isRecaptchaEnabled());
        getContext().put("recaptchaSiteKey",
            getRegisterRecaptchaSiteKeyValue());
        getContext().put("showPoweredBy",
            ConfigurationServerEntry.WEB_SHOW_POWERED_BY
                .getValueBoolean(getController()));
        getContext().put("usernameText",
            LoginUtil.getUsernameText(getController()));
        if (ConfigurationServerEntry.REGISTER_MESSAGE
                        .getValue(getController()) != null) {
            WikiRenderer wiki = new WikiRenderer(
                            getController());
            // The message is rendered by its configuration key, not by the value fetched in the
            // check above.
            String message = wiki.renderValue(ConfigurationServerEntry.REGISTER_MESSAGE
                            .getConfigKey());
            getContext().put("messageRegister", message);
        }
    }

    /**
     * Checks run in a fixed order, and each failure only sets a status and returns: captcha 412,
     * invalid username 400, blank password or one failing the policy 406. After that, the request
     * either registers a new account or completes an invited one.
     */
    private void processPost(HttpServletRequest request,
                             HttpServletResponse response,
                             String email,
                             Account account) throws IOException {
        String ref = request.getParameter("ref"); // SugarCRM ref
        if (isRecaptchaEnabled()) {
            boolean validated = RecaptchaVerifier.verify(
                request.getParameter("g-recaptcha-response"),
                getServerRegisterRecaptchaSecretKeyValue());
            if (!validated) {
                response.setStatus(412);
                return;
            }
        }

        boolean validUser = LoginUtil.isValidUsername(getController(), email);
        String password = request.getParameter("Password");
        boolean validPassword = StringUtils.isNotBlank(password)
            && LoginUtil.satisfiesUnixPolicy(password);

        if (!validUser) {
            response.setStatus(StatusCode.BAD_REQUEST.getCode());
            return;
        }
        if (!validPassword) {
            response.setStatus(StatusCode.NOT_ACCEPTABLE.getCode());
            return;
        }

        String inviteToken = request.getParameter(INVITE_TOKEN_PARAM);

        // handle normal registration
        if (StringUtils.isBlank(inviteToken) && null == account
            && null == getDAOProvider().getAccountDAO().findByUsername(email))
        {
            // The cluster node for the new account is chosen from the optional RegionCode
            // parameter.
            Account a = getService(AccountService.class).register(
                email,
                password,
                false,
                getService(ClusterService.class).getNodeForNewAccounts(
                    request.getParameter("RegionCode")),
                ref,
                true
            );

            // A null result means registration was refused (403). The explanatory text is sent
            // only when an allowed-domains list is configured.
            if (a == null) {
                String message = "";
                if (ConfigurationServerEntry.REGISTER_ACCOUNT_DOMAINS_ALLOWED
                    .hasNonBlankValue(getController()))
                {
                    message = "Registrierung mit dieser E-Mail Adresse nicht erlaubt.";
                }
                response.sendError(StatusCode.FORBIDDEN.getCode(), message);
                return;
            }

            // Names and the salted password are applied after creation, and the account is stored
            // again to keep them.
            a.setFirstname(request.getParameter(FIRSTNAME_PARAM));
            a.setSurname(request.getParameter(SURNAME_PARAM));
            a.setPasswordSalted(password);
            getDAOProvider().getAccountDAO().store(a);
            logInfo("Registered new user: " + email + " from "
                + request.getRemoteAddr());
            response.sendRedirect(getURL("/confirmation"));
            return;
        } else {
            // Completing an invite re-checks the token against this account, so a token that was
            // already used or belongs to someone else gives 400.
            if (account != null && inviteToken != null) {
                Token invite = findToken(inviteToken, account.getOID());
                if (null == invite) {
                    response.setStatus(400);
                    return;
                }

                // inflate with user entries
                account.setFirstname(request.getParameter(FIRSTNAME_PARAM));
                account.setSurname(request.getParameter(SURNAME_PARAM));

                account.setActivationDate(new Date());
                account.setPasswordSalted(password);
                try {
                    getDAOProvider().getAccountDAO().store(account);
                } catch (Exception e) {
                    // DO NOT LEAK ANY EXCEPTIONS.
                    response.setStatus(409);
                } finally {
                    // The token is deleted in finally, so it is consumed even when storing fails
                    // and the status is set to 409.
                    getDAOProvider().getTokenDAO().delete(invite);
                }
                logInfo("Successfully updated invited user: " + email);

                // Register as CRM lead
                if (CrmService.isEnabled(getController())) {
                    registerCrmLead(email, ref, request.getRemoteAddr(), account);
                }

                response.sendRedirect(getURL("login?Email=" + account.getUsername()));
            } else if (account != null && inviteToken == null) {
                response.sendError(StatusCode.CONFLICT.getCode());
            }
        }
    }

    /**
     * Loads every token of the account and returns the first whose id matches. A match is the
     * exact id, or the submitted value starting with the id plus "-": id "abc" matches "abc" and
     * "abc-x7" but not "abcd". A blank input, a null collection or no match returns null, and
     * tokens with blank ids are skipped.
     */
    private Token findToken(String inviteToken, String accountOid) {
        Collection<Token> tokens = getDAOProvider().getTokenDAO()
                            .getTokensForAccount(accountOid);

        if (StringUtils.isBlank(inviteToken) || tokens == null) {
            return null;
        }
        for (Token t : tokens) {
            String id = t.getId();
            if (StringUtils.isBlank(id)) {
                continue;
            }
            if (inviteToken.equals(id) || inviteToken.startsWith(id + "-")) {
                return t;
            }
        }
        return null;
    }

    /**
     * Registers the user as a lead in the CRM in the background.
     *
     * @param email
     *            the email of the newly registered user.
     * @param ref
     *            the referrer of the registration.
     * @param remoteAddress
     *            the address the registration came from.
     * @param account
     *            the account of the user.
     */
    private void registerCrmLead(String email, String ref,
        String remoteAddress, Account account)
    {
        // Runs in the background and only when the CRM reports itself available. The lead id comes
        // from account.getCustom3, and the id returned after registerLead is stored back on the
        // account, so a later call reuses it. Any exception is only logged as a warning.
        Runnable runnable = () -> {
            try {
                CrmService crm = CrmService.getInstance(getController());
                if (crm.isAvailable()) {
                    CrmLead lead = new CrmLead();
                    lead.setId(
                                    account.getCustom3());
                    lead.setLeadSource("Registration_in_Client");
                    lead.setLeadSourceDescription("Registration in Client");
                    lead.setReferrer(ref);
                    lead.setEmail(email);
                    lead.setOptIn(true);
                    lead.setRemoteAddress(
                        remoteAddress, false);
                    lead.setUsername(email);
                    // Username is the email, so only a blank email marks the lead "Dead".
                    if (StringUtils.isNotBlank(lead.getUsername())) {
                        lead.setStatus("New");
                    } else {
                        lead.setStatus("Dead");
                    }
                    lead
                        .setLastLoginDate(account.getLastLoginDate());
                    crm.registerLead(lead);
                    account.setCustom3(lead.getId());
                    getDAOProvider().getAccountDAO().store(account);

                }
            } catch (Exception e) {
                logWarning("Unable to register lead in SugarCRM (" + e + ") "
                    + email);
            }
        };
        // Started on the IO provider, so the request returns without waiting for the CRM call.
        getController().getIOProvider().startIO(runnable);

    }
}
