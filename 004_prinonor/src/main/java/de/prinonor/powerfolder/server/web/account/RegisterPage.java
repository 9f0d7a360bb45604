/*
 * Serves the public registration page and turns its form into new or updated accounts. doRequest
 * reads the form parameters, puts escaped copies into the Velocity context and decides which
 * optional field groups the template shows. It then checks two token paths before normal
 * rendering: an invite link, which either activates an account that already has a password or
 * renders the form to set one, and a close-account confirmation, which closes the account in the
 * background. Otherwise registration must be enabled unless an invite token is present, the shared
 * page context is added, and POST requests go to handleRegistration. Both token paths and the
 * invited branch look tokens up through findTokenByPrefix, and the final response status is
 * exposed to the template as statusCode.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.OrganizationService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.crm.SugarCrmClient;
import de.prinonor.powerfolder.server.crm.SugarLead;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.server.web.configuration.DeploymentMessages;
import de.prinonor.powerfolder.server.web.security.Recaptcha;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.UtmTrackingUtil;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public registration page.
 */
public class RegisterPage extends BaseWebHandler {

    /**
     * Query parameter for the invite token; its presence also selects the invited-account branch
     * in handleRegistration and lifts the registration-enabled check in doRequest.
     */
    private static final String PARAM_INVITE_TOKEN = "inviteToken";

    /**
     * These form parameter names double as the Velocity context keys under which the escaped
     * values are echoed back to the template.
     */
    private static final String PARAM_SURNAME = "Surname";

    private static final String PARAM_FIRSTNAME = "Firstname";

    private static final String PARAM_ORGANIZATION = "Organization";

    private static final String PARAM_PHONE = "Phone";

    private static final String PARAM_STREET = "Street";

    private static final String PARAM_POSTAL_CODE = "PostalCode";

    private static final String PARAM_LOCATION = "Location";

    private static final String PARAM_DEPARTMENT = "Department";

    private static final String PARAM_REASON = "Reason";

    private static final String PARAM_EMAIL = "Email";

    /**
     * Key of the nested object inside the account's JSON where storeAddressFields writes the
     * address group; it is not read from the request.
     */
    private static final String PARAM_ADDRESS = "address";

    public RegisterPage(Controller controller) {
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
        // Throttling comes first, before any account lookup or token check is done for this
        // request.
        RequestUtils.throttleRequest(request);

        Account account = null;
        String email = request.getParameter(PARAM_EMAIL);
        String firstname = request.getParameter(PARAM_FIRSTNAME);
        String surname = request.getParameter(PARAM_SURNAME);
        String organization = request.getParameter(PARAM_ORGANIZATION);
        String phone = request.getParameter(PARAM_PHONE);
        String street = request.getParameter(PARAM_STREET);
        String postalCode = request.getParameter(PARAM_POSTAL_CODE);
        String location = request.getParameter(PARAM_LOCATION);
        String department = request.getParameter(PARAM_DEPARTMENT);
        String reason = request.getParameter(PARAM_REASON);
        if (StringUtils.isNotBlank(email)) {
            email = email.toLowerCase().trim();
            getContext().put("email", VelocityTools.escapeXSite(email));
            account = getDAOProvider().getAccountDAO().findByEmail(email);
        }

        // Each optional field group starts at its configured visibility and is forced visible when
        // the request already carries a value for it. For example, with the setting false and
        // Firstname=Ann, showNameFields becomes true so the prefilled name is not hidden.
        boolean showNameFields = ConfigurationServerEntry.REGISTER_ACCOUNT_SHOW_NAME_FIELDS
            .getValueBoolean(getController());
        if (StringUtils.isNotBlank(firstname)) {
            getContext().put(PARAM_FIRSTNAME,
                VelocityTools.escapeXSite(firstname));
            showNameFields = true;
        }
        if (StringUtils.isNotBlank(surname)) {
            getContext().put(PARAM_SURNAME, VelocityTools.escapeXSite(surname));
            showNameFields = true;
        }
        getContext().put("server_register_show_name_fields", showNameFields);

        boolean showOrganizationField = ConfigurationServerEntry.REGISTER_ACCOUNT_SHOW_ORGANIZATION_FIELD
            .getValueBoolean(getController());
        if (StringUtils.isNotBlank(organization)) {
            getContext().put(PARAM_ORGANIZATION,
                VelocityTools.escapeXSite(organization));
            showOrganizationField = true;
        }
        getContext().put("server_register_show_organization_field",
            showOrganizationField);

        boolean showPhoneField = ConfigurationServerEntry.REGISTER_ACCOUNT_SHOW_PHONE_FIELD
            .getValueBoolean(getController());
        if (StringUtils.isNotBlank(phone)) {
            getContext().put(PARAM_PHONE, VelocityTools.escapeXSite(phone));
            showPhoneField = true;
        }
        getContext().put("server_register_show_phone_field", showPhoneField);

        // Department, street, postal code, location and reason all count toward the address group;
        // any one of them non-blank shows the whole group.
        boolean showAddressFields = ConfigurationServerEntry.REGISTER_ACCOUNT_SHOW_ADDRESS_FIELDS
            .getValueBoolean(getController());
        if (StringUtils.isNotBlank(department)) {
            getContext().put(PARAM_DEPARTMENT,
                VelocityTools.escapeXSite(department));
            showAddressFields = true;
        }
        if (StringUtils.isNotBlank(street)) {
            getContext().put(PARAM_STREET, VelocityTools.escapeXSite(street));
            showAddressFields = true;
        }
        if (StringUtils.isNotBlank(postalCode)) {
            getContext().put(PARAM_POSTAL_CODE,
                VelocityTools.escapeXSite(postalCode));
            showAddressFields = true;
        }
        if (StringUtils.isNotBlank(location)) {
            getContext().put(PARAM_LOCATION,
                VelocityTools.escapeXSite(location));
            showAddressFields = true;
        }
        if (StringUtils.isNotBlank(reason)) {
            getContext().put(PARAM_REASON, VelocityTools.escapeXSite(reason));
            showAddressFields = true;
        }
        getContext().put("server_register_show_address_fields",
            showAddressFields);

        String inviteToken = request.getParameter(PARAM_INVITE_TOKEN);

        // The invite path runs only when no password was submitted, which is the case when the
        // invite link is followed; a submission with a password falls through to
        // handleRegistration instead.
        boolean isPasswordEmpty = StringUtils.isBlank(request
            .getParameter("Password"));
        if (isPasswordEmpty && null != inviteToken && null != account) {
            Token token = findTokenByPrefix(inviteToken, account.getOID());
            if (null != token) {
                // An account that already has a password only needs activating: the token is
                // consumed and the user is sent to login with the username prefilled.
                if (StringUtils.isNotBlank(account.getPassword())) {
                    account.setActivationDate(new Date());
                    getDAOProvider().getAccountDAO().store(account);
                    getDAOProvider().getTokenDAO().delete(token);
                    response.sendRedirect(getURL("/login?Username="
                        + account.getUsername()));
                    return;
                } else {
                    // This return skips addPageContext and the registration-enabled check, so the
                    // captcha settings the template needs are put into the context here directly.
                    getContext().put("inviteToken", inviteToken);

                    // Recaptcha settings for the template
                    getContext().put("isRecaptchaEnabled",
                        isRecaptchaEnabled());
                    getContext().put("recaptchaSiteKey",
                        getRegisterRecaptchaSiteKeyValue());

                    // This overrides the organization visibility computed earlier, so the
                    // set-password form never shows that field.
                    getContext().put(
                        "server_register_show_organization_field", false);

                    response.setStatus(StatusCode.OK.getCode());
                    // Render register page (to set password)
                    return;
                }
            }
        }

        String closeAccountConfirmToken = request
            .getParameter("closeAccountConfirmToken");
        // Closing needs a token of this account and a non-federated account; if either check fails
        // the request carries on as a normal page view.
        if (null != closeAccountConfirmToken && null != account) {
            // Close account
            Account accountToClose = account;
            Token token = findTokenByPrefix(closeAccountConfirmToken,
                account.getOID());
            if (null != token && !account.isFederatedAccount()) {

                // The lambda uses accountToClose because account is reassigned above and is
                // therefore not effectively final. The service call runs with the system account
                // bound to the session, and the finally block clears that binding even if
                // closeAccount throws.
                Runnable runnable = () -> {
                    try {
                        // Bind the session account for the service call
                        SessionAuth
                            .bindAccount(ServerSecurityManager.forController(
                                getController()).getSystemAccount());
                        getService(AccountService.class)
                            .closeAccount(accountToClose);
                    } finally {
                        SessionAuth.clearSession();
                    }
                };
                getController().getIOProvider().startIO(runnable);
                // The token is deleted and the redirect is sent without waiting for the background
                // close to finish; the redirect target sets the accountClosed flag below.
                getDAOProvider().getTokenDAO().delete(token);
                response.sendRedirect(getURL("register?accountClosed=true"));
                return;
            }
        }

        if (request.getParameter("accountClosed") != null) {
            getContext().put("accountClosed", true);
        }

        // The registration-enabled setting blocks only requests without an invite token, so
        // invited users can still complete registration when self-registration is switched off.
        if (StringUtils.isBlank(inviteToken)) {
            boolean canRegister = ConfigurationEntry.SERVER_REGISTER_ENABLED
                .getValueBoolean(getController());
            if (!canRegister) {
                // Do NOT allow registration
                response.sendError(StatusCode.FORBIDDEN.getCode());
                return;
            }
        }

        addPageContext(request);

        // The context is filled for every method, but registration is processed only for POST.
        // statusCode then carries whatever status handleRegistration set, for example 412 after a
        // failed captcha.
        if ("post".equalsIgnoreCase(request.getMethod())) {
            handleRegistration(request, response, email, account);
        }
        getContext().put("statusCode", response.getStatus());
    }

    /**
     * Fills the context every render needs: the skin and its title, captcha settings, the
     * powered-by flag, the username hint, an optional register message, and whether a non-blank
     * terms of service version is configured.
     */
    private void addPageContext(HttpServletRequest request) {
        // Set skin
        String skin = skinManager.getSkin(request, getAccount());
        skinManager.applySkin(getContext(), skin);
        getContext().put("title", skinManager.getTitle(skin));
        getContext().put("currentSkin", skin);

        // Recaptcha settings for the template
        getContext().put("isRecaptchaEnabled", isRecaptchaEnabled());
        getContext().put("recaptchaSiteKey", getRegisterRecaptchaSiteKeyValue());

        // Show product powered by remark and logo
        getContext().put("showPoweredBy",
            ConfigurationServerEntry.WEB_SHOW_POWERED_BY
                .getValueBoolean(getController()));

        // Info text for username
        getContext().put("usernameText", LoginUtil.getUsernameText(getController()));

        // The register message text is looked up through DeploymentMessages by the entry's config
        // key, and only when the entry has a value.
        if (ConfigurationServerEntry.REGISTER_MESSAGE
            .getValue(getController()) != null)
        {
            DeploymentMessages deploymentMessages = new DeploymentMessages(
                getController());
            String message = deploymentMessages
                .getMessage(ConfigurationServerEntry.REGISTER_MESSAGE
                    .getConfigKey());
            getContext().put("messageRegister", message);
        }

        boolean isTosEnabled = ConfigurationServerEntry.SERVER_TOS_VERSION
            .hasNonBlankValue(getController());
        getContext().put("tosEnabled", isTosEnabled);
    }

    /**
     * Checks the captcha, the username and the password in that order, and each failure returns
     * early with its own status: 412, then BAD_REQUEST, then NOT_ACCEPTABLE. It then picks a
     * branch from the invite token and the looked-up account: a fresh registration, completing an
     * invited account, or handling an existing account.
     */
    private void handleRegistration(HttpServletRequest request,
        HttpServletResponse response, String email, Account account)
        throws IOException
    {

        String refCode = request.getParameter("ref");

        if (isRecaptchaEnabled()) {
            boolean isVerified = Recaptcha.verify(
                request.getParameter("g-recaptcha-response"),
                getServerRegisterRecaptchaSecretKeyValue());
            if (!isVerified) {
                response.setStatus(412);
                return;
            }
        }

        // The email doubles as the username, so it must pass the username rules.
        boolean acceptedUsername = LoginUtil
            .isValidUsername(getController(), email);
        String password = request.getParameter("Password");
        boolean acceptedPassword = StringUtils.isNotBlank(password)
            && LoginUtil.satisfiesUnixPolicy(password);

        // The username is checked before the password, so a request that fails both gets
        // BAD_REQUEST.
        if (!acceptedUsername) {
            response.setStatus(StatusCode.BAD_REQUEST.getCode());
            return;
        }
        if (!acceptedPassword) {
            response.setStatus(StatusCode.NOT_ACCEPTABLE.getCode());
            return;
        }
        String inviteToken = request.getParameter(PARAM_INVITE_TOKEN);
        // A new account is created only when there is no invite token and no existing account by
        // either email or username.
        if (StringUtils.isBlank(inviteToken) && null == account
            && null == getDAOProvider().getAccountDAO().findByUsername(email)) {
            // No request token -> normal Registration and not existing
            Account newAccount = getService(AccountService.class).register(
                email, password, false,
                getService(ClusterService.class).getNodeForNewAccounts(request
                    .getParameter("RegionCode")),
                refCode, true);
            // A null result means the registration was refused; the response carries an
            // explanatory message only when a domain allow-list is configured, and otherwise an
            // empty one.
            if (newAccount == null) {
                String message = "";
                if (ConfigurationServerEntry.REGISTER_ACCOUNT_DOMAINS_ALLOWED
                    .hasNonBlankValue(getController()))
                {
                    message = "Registrierung mit dieser E-Mail Adresse nicht erlaubt.";
                }
                response.sendError(StatusCode.FORBIDDEN.getCode(), message);
                return;
            }
            // Names, salted password, trimmed phone, address fields and tracking data are all set
            // on the returned account before it is stored once.
            newAccount.setFirstname(request.getParameter(PARAM_FIRSTNAME));
            newAccount.setSurname(request.getParameter(PARAM_SURNAME));
            newAccount.setPasswordSalted(password);
            String phone = request.getParameter(PARAM_PHONE);
            if (StringUtils.isNotBlank(phone)) {
                newAccount.setTelephone(phone.trim());
            }
            
            storeAddressFields(newAccount, request);
            UtmTrackingUtil.storeUtmTrackingData(newAccount, request);
            
            getDAOProvider().getAccountDAO().store(newAccount);
            String organization = request.getParameter(PARAM_ORGANIZATION);
            // The trial organization is created only after the account has been stored.
            if (StringUtils.isNotBlank(organization)) {
                getService(OrganizationService.class).createTrial(organization,
                    newAccount);
            }
            logInfo("Registered new user: " + email + " from "
                + request.getRemoteAddr());

            // The full request is written to the log only when a conversion tracking id is
            // configured.
            if (ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID
                .hasNonBlankValue(getController()))
            {
                logInfo(RequestUtils.dumpRequest(request));
            }

            // The registration sends the activation email when the domain allows self-activation
            if (MailSender.getInstance(getController())
                .isDomainAllowedForActivation(email))
            {
                // Which page the user sees depends on whether the mail domain allows
                // self-activation: if it does they are told to check their mail, otherwise their
                // account waits for approval.
                response.sendRedirect(getURL("/register_check_mails"));
            } else {
                // Newly registered account is NOT active yet because admin didn't approve yet
                response.sendRedirect(getURL("/register_approval_pending"));
            }

        } else if (account != null && inviteToken != null) {

            // This branch requires a token that belongs to this account; a missing or blank token
            // value gives status 400.
            Token token = findTokenByPrefix(inviteToken, account.getOID());
            if (null == token) {
                response.setStatus(400);
                return;
            }

            // Existing but invited
            account.setFirstname(request.getParameter(PARAM_FIRSTNAME));
            account.setSurname(request.getParameter(PARAM_SURNAME));
            account.setActivationDate(new Date());
            account.setPasswordSalted(password);
            String phone = request.getParameter(PARAM_PHONE);
            if (StringUtils.isNotBlank(phone)) {
                account.setTelephone(phone.trim());
            }
            storeAddressFields(account, request);
            // A store failure only sets status 409. The token is deleted in either case, and the
            // code still goes on to the CRM step and the redirect.
            try {
                getDAOProvider().getAccountDAO().store(account);
            } catch (Exception e) {
                response.setStatus(409);
            } finally {
                getDAOProvider().getTokenDAO().delete(token);
            }
            logInfo("Successfully updated invited user: " + email);
            // Register lead with CRM
            if (SugarCrmClient.isConfigured(getController())) {
                registerLeadInCrm(email, refCode, request.getRemoteAddr(),
                    account);
            }
            // To Login
            String redirectUrl = getURL("/login") + "?Username="
                + account.getUsername();
            // When captcha is disabled, the password is also passed to the login page as a query
            // parameter.
            if (!isRecaptchaEnabled()) {
                redirectUrl += "&Password=" + password;
            }
            response.sendRedirect(redirectUrl);

        } else if (account != null) {
            // To login or send email with reset password link
            if (account.passwordMatches(password.toCharArray())) {
                String url = getURL("/login?Username=" + account.getUsername());
                if (account.getActivationDate() != null
                    && !isRecaptchaEnabled())
                {
                    url += "&Password=" + password;
                }
                response.sendRedirect(url);
            } else {
                // Security: Existing -> send email
                sendPasswordRecovery(request, account);
                response.sendRedirect(getURL("/register_check_mails"));
            }
        }
    }

    /**
     * Loads all of the account's tokens and returns the first non-blank id that equals the given
     * value, is followed by "-" at the start of it, or equals Token.extractId of it. For example,
     * a stored id "abc" matches "abc-xyz" through the startsWith test. A blank value, or an
     * account with no matching token, gives null.
     */
    private Token findTokenByPrefix(String token, String accountOid) {
        Collection<Token> allTokens = getDAOProvider().getTokenDAO()
            .findByAccount(accountOid);
        if (StringUtils.isBlank(token)) {
            return null;
        }
        for (Token t : allTokens) {
            String id = t.getId();
            if (StringUtils.isBlank(id)) {
                continue;
            }
            if (token.equals(id) || token.startsWith(id + "-") || id.equals(Token.extractId(token))) {
                return t;
            }
        }
        return null;
    }

    /**
     * Renders the recovery mail in a separate Velocity context with the account's skin, a reset
     * URL, a translator and the escaped display name. It returns false when the template renders
     * null, sends to the admin address when the account has none, and otherwise returns the send
     * result.
     */
    private boolean sendPasswordRecovery(HttpServletRequest req, Account to) {
        VelocityContext context = new VelocityContext();
        String skin = skinManager.getSkinForAccount(to);
        skinManager.applySkin(context, skin);

        context.put("resetURL", ChangePasswordPage.buildResetUrl(getController(),
            to));
        context.put("account", to);
        Translator translator = Translator
            .findOrCreate(req, getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), to);
        context.put("t", translator);
        context.put("language", to.getLanguage());
        context.put("targetName", VelocityTools.escapeXSite(to.getDisplayName()));

        String body = EmailTemplate.PASSWORD_RECOVER.render(getController(),
            context, to);
        if (body == null) {
            return false;
        }
        String recipent = MailSender.getInstance(getController())
            .getAccountEmail(to);
        if (recipent == null) {
            recipent = MailSender.getInstance(getController())
                .getAdminEmail();
        }
        return MailSender.getInstance(getController()).sendEmail(recipent,
            translator.get("mail.subject.password_recovery"), body);
    }

    /**
     * Runs in the background on the IO provider. The lead takes its id from the account's custom3
     * field, and after storeLead the lead's id is written back into custom3 and the account is
     * stored again. The status is "New" when the primary email is non-blank and "Dead" otherwise,
     * and any exception is only logged as a warning.
     */
    private void registerLeadInCrm(String email, String refCode, final String remoteAddress, Account account) {
        Runnable run = () -> {
            try {
                SugarCrmClient sugar = SugarCrmClient
                    .fromConfig(getController());
                if (sugar.hasUrl()) {
                    SugarLead lead = new SugarLead();
                    lead.setId(account
                        .getCustom3());
                    lead.setLeadSource("Registration_in_Client");
                    lead.setLeadSourceDescription("Registration in Client");
                    lead.setReferralCode(refCode);
                    lead.setEmail(email);
                    lead.setActive(true);
                    lead.setRemoteAddress(remoteAddress, false);
                    lead.setPrimaryEmail(email);
                    if (StringUtils.isNotBlank(lead
                        .getPrimaryEmail()))
                    {
                        lead.setStatus("New");
                    } else {
                        lead.setStatus("Dead");
                    }
                    lead.setLastLoginDate(account
                        .getLastLoginDate());
                    sugar.storeLead(lead);

                    account
                        .setCustom3(lead.getId());
                    getDAOProvider().getAccountDAO().store(account);
                }
            } catch (Exception e) {
                logWarning("Unable to register lead in SugarCRM (" + e + ") "
                    + email);
            }
        };
        getController().getIOProvider().startIO(run);
    }

    /**
     * Store address fields from registration form into account's JSON object.
     *
     * @param account the account to store fields into
     * @param request the HTTP request containing the address field values
     */
    private void storeAddressFields(Account account, HttpServletRequest request) {
        String department = request.getParameter(PARAM_DEPARTMENT);
        String street = request.getParameter(PARAM_STREET);
        String postalCode = request.getParameter(PARAM_POSTAL_CODE);
        String location = request.getParameter(PARAM_LOCATION);
        String reason = request.getParameter(PARAM_REASON);

        // When all five fields are blank, the account's JSON is left untouched.
        if (!StringUtils.isNotBlank(department) && !StringUtils.isNotBlank(street)
            && !StringUtils.isNotBlank(postalCode) && !StringUtils.isNotBlank(location)
            && !StringUtils.isNotBlank(reason))
        {
            return;
        }

        // New values are merged into any existing address object, so keys not sent in this request
        // are kept and blank values never overwrite stored ones. For example, an existing street
        // plus a new postal code keeps both.
        try {
            JSONObject accountJSON = account.getJSONObject();
            JSONObject addressJSON = accountJSON.optJSONObject(PARAM_ADDRESS);
            if (addressJSON == null) {
                addressJSON = new JSONObject();
            }
            if (StringUtils.isNotBlank(department)) {
                addressJSON.put("department", department.trim());
            }
            if (StringUtils.isNotBlank(street)) {
                addressJSON.put("street", street.trim());
            }
            if (StringUtils.isNotBlank(postalCode)) {
                addressJSON.put("postalCode", postalCode.trim());
            }
            if (StringUtils.isNotBlank(location)) {
                addressJSON.put("location", location.trim());
            }
            if (StringUtils.isNotBlank(reason)) {
                addressJSON.put("reason", reason.trim());
                // The reason is also appended to the account notes with a date, untrimmed.
                account.addNotesWithDate("Registrierungsgrund: " + reason);
            }
            accountJSON.put(PARAM_ADDRESS, addressJSON);
            account.setJSONObject(accountJSON);
        } catch (JSONException e) {
            logWarning("Failed to store address fields: " + e.getMessage());
        }
    }

}
