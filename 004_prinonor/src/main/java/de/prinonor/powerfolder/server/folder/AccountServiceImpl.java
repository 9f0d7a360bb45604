/*
 * Creates, checks, enables, merges, closes and deletes server accounts and organizations, and
 * handles changes to an account's e-mail addresses through merge and add-email tokens. Both public
 * register overloads end in createAccount, which builds, stores and optionally LDAP-syncs the
 * account, then starts the activation mail on an IO thread. updateEmails splits the submitted
 * addresses first; requestAccountMerges then takes out the addresses owned by other accounts
 * before requestEmailAdditions handles what is left, so the order of those two calls matters.
 * Tokens are stored through the token DAO and recorded in a "token_info" array inside the
 * account's JSON object, which findToken reads and storeTokenInfo extends. Mails are rendered from
 * Velocity templates with a Translator under the key "t".
 */
package de.prinonor.powerfolder.server.folder;

import de.prinonor.powerfolder.server.account.ReferralService;
import de.prinonor.powerfolder.server.account.ServerComponent;
import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.clientserver.RegisterFailedException;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.clientserver.UpdateEmailResponse;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderRemovePermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.federation.AccountDiscovery;
import de.prinonor.powerfolder.server.federation.FederatedAccountService;
import de.prinonor.powerfolder.server.accountcheck.AccountChecker;
import de.prinonor.powerfolder.server.accountcheck.DuplicateFolderCheck;
import de.prinonor.powerfolder.server.accountcheck.UsernameEmailLabelUpdater;
import de.prinonor.powerfolder.server.accountcheck.AccountRemovalTask;
import de.prinonor.powerfolder.server.accountcheck.ServiceMigrationMounter;
import de.prinonor.powerfolder.server.accountcheck.AccountQuotaReset;
import de.prinonor.powerfolder.server.accountcheck.ProductExpiryNotifier;
import de.prinonor.powerfolder.server.accountcheck.TrialEndNotifier;
import de.prinonor.powerfolder.server.accountcheck.FolderEncryptionCheck;
import de.prinonor.powerfolder.server.accountcheck.FederationMergeTask;
import de.prinonor.powerfolder.server.accountcheck.OfflineAccountAlert;
import de.prinonor.powerfolder.server.accountcheck.StorageQuotaNotifier;
import de.prinonor.powerfolder.server.accountcheck.StoragePathCheck;
import de.prinonor.powerfolder.server.check.LoginPostWorker;
import de.prinonor.powerfolder.server.accountcheck.CloudFolderCleanupTask;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.directory.AuthenticationMethods;
import de.prinonor.powerfolder.server.directory.LdapAccountImporter;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.core.AvatarFiles;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.server.web.account.ChangePasswordPage;
import de.prinonor.powerfolder.server.web.skin.AccountContextBuilder;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.velocity.VelocityContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helpers inherited from ServerComponent (getController, getDAOProvider, getAccount,
 * requiresLogin, requiredAdminPermission, getService and the log methods) are used throughout, and
 * webHelper is the only instance state.
 */
public class AccountServiceImpl extends ServerComponent implements AccountService {

    /**
     * ACTION_KEY, NAME_KEY, TOKEN_KEY and VERIFY_KEY build the query of the verify link in
     * buildMergeContext, and EMAIL_KEY also names the target address in the Velocity context.
     */
    private static final String ACTION_KEY = "action";
    private static final String NAME_KEY = "name";
    private static final String TOKEN_KEY = "token";
    private static final String EMAIL_KEY = "email";
    private static final String VERIFY_KEY = "verify";

    /**
     * Shared builder for the base template variables of merge and add-email mails; the other mail
     * methods create their own AccountContextBuilder on each call.
     */
    private AccountContextBuilder webHelper;

    public AccountServiceImpl(Controller controller) {
        super(controller);
        // Built after super(controller) so that getController() already returns the controller
        // passed in.
        webHelper = new AccountContextBuilder(getController());
    }

    /**
     * Throwing variant: each refusal raises RegisterFailedException with a reason instead of
     * returning null. It also works out whether the new account should get an activation mail and
     * passes that on as checkVerified.
     */
    @Override
    public Account register(String username, String password,
                            boolean resellerSubscription, String recaptchaResponse)
            throws RegisterFailedException
    {
        // Base rule for open registration: the invite flag and the invite-new-users flag must both
        // be on.
        boolean registrationAllowed = ConfigurationEntry.SERVER_INVITE_ENABLED.getValueBoolean(getController())
                && ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED.getValueBoolean(getController());

        boolean unverified = false;
        boolean inLdap = false;
        // With LDAP enabled, a user found in LDAP may always register, even when the config flags
        // are off. A user not found may register only if the flags allow it and the DATABASE
        // authenticator is in the chain. A user not found is also marked unverified.
        if (LdapClient.isEnabled(getController())) {
            inLdap = new AccountDiscovery(getController()).existsInLdap(username.trim().toLowerCase());
            unverified = !inLdap;
            if (inLdap) {
                registrationAllowed = true;
            } else if (registrationAllowed) {
                registrationAllowed = AuthenticationMethods.chainContains(
                        getController(), AuthenticationMethods.AuthenticatorType.DATABASE);
            }
        }

        // For users not in LDAP while Shibboleth is in the chain, unverified is recomputed and
        // overrides the LDAP result: it becomes true when no organization has claimed the e-mail
        // domain of the username.
        if (!inLdap &&
                AuthenticationMethods.chainContains(getController(), AuthenticationMethods.AuthenticatorType.SHIBBOLETH)) {

            unverified = !getDAOProvider().getOrganizationDAO()
                    .isEmailDomainTaken(username);
        }

        // This check runs before any input validation, so a server that forbids registration
        // rejects even malformed names with this message.
        if (!registrationAllowed) {
            String msg = username + ": Unable to register new account: Not allowed on this server.";
            logWarning(msg);
            throw new RegisterFailedException(msg);
        }

        // A null password passes; only a non-null password under 6 characters fails, so "abc12"
        // (5) is rejected and "abc123" is accepted. Both reasons can appear together in one
        // message.
        if (StringUtils.isEmpty(username)
            || password != null && password.length() < 6)
        {
            StringBuilder b = new StringBuilder();
            b.append("Unable to register new account from ");
            b.append(getCallSource());
            b.append(": ");
            if (StringUtils.isEmpty(username)) {
                b.append("The username was empty. ");
            }
            if (password != null && password.length() < 6) {
                b.append("Password to short.");
            }
            logSevere(b.toString());
            throw new RegisterFailedException(b.toString());
        }

        // LoginUtil decides validity; the message reports the failure as an invalid e-mail
        // address.
        if (!LoginUtil.isValidUsername(getController(), username)) {
            StringBuilder b = new StringBuilder();
            b.append("Unable to register new account from ");
            b.append(getCallSource());
            b.append(": Username '");
            b.append(username);
            b.append("' is not a valid e-mail address.");
            logSevere(b.toString());
            throw new RegisterFailedException(b.toString());
        }

        // Rejection needs both lookups, the raw username and its trimmed lower-case form, to find
        // an account.
        if (getAccountDAO().findByUsername(username) != null
                && getAccountDAO().findByUsername(username.trim().toLowerCase()) != null) {

            StringBuilder b = new StringBuilder();
            b.append("Unable to register new account from ");
            b.append(getCallSource());
            b.append(": Username '");
            b.append(username);
            b.append("' already exists.");
            logSevere(b.toString());
            throw new RegisterFailedException(b.toString());
        }

        // checkVerified is !unverified. For example, with LDAP on and the user not found,
        // unverified is true, so createAccount gets false and sends no activation mail. The null
        // serverInfo makes createAccount ask the cluster for a node.
        return register(username, password, resellerSubscription, null, recaptchaResponse, !unverified);
    }

    /**
     * Applies the allowed-domain restriction (checkAllowedDomains true).
     */
    @Override
    public Account register(String username, String password, boolean resellerSubscription, ServerInfo serverInfo, String recaptchaResponse, boolean checkVerified) {
        return createAccount(username, password, serverInfo, recaptchaResponse, checkVerified, true);
    }

    /**
     * Same as register except that the allowed-domain restriction is skipped, so invitees from any
     * domain can be created.
     */
    @Override
    public Account registerInvitee(String username, String password, boolean resellerSubscription, ServerInfo serverInfo, String recaptchaResponse, boolean checkVerified) {
        return createAccount(username, password, serverInfo, recaptchaResponse, checkVerified, false);
    }

    /**
     * Returns null and only logs on each validation failure, so callers must check for null. The
     * checks are repeated here because the public six-argument overloads reach this method without
     * passing through the throwing register.
     */
    @Nullable
    private Account createAccount(
            String username, String password, ServerInfo serverInfo, String recapchaResponse, boolean checkVerified, boolean checkAllowedDomains)
    {
        if (StringUtils.isEmpty(username)
                || password != null && password.length() < 6)
        {
            // No need to tell him: Failed
            logWarning("Unable to register new account '" + username + "' from "
                    + getCallSource() + ". Password mismatch/empty.");
            return null;
        }

        if (!LoginUtil.isValidUsername(getController(), username)) {
            logWarning("Unable to register new account '" + username + "' from "
                    + getCallSource()
                    + ". Username is not a valid e-mail address.");
            return null;
        }

        if (getAccountDAO().findByUsername(username) != null
                && getAccountDAO().findByUsername(username.trim().toLowerCase()) != null) {

            // No need to tell him: Failed
            logWarning(username + ": Unable to register new account from " + getCallSource() + ". Already exists.");
            return null;
        }

        String allowedDomains = ConfigurationServerEntry.REGISTER_ACCOUNT_DOMAINS_ALLOWED.getValue(getController());
        if (checkAllowedDomains && StringUtils.isNotBlank(allowedDomains)) {
            List<String> allowed = Arrays.asList(allowedDomains.trim().toLowerCase()
                    .replace("@", "").split(","));
            String accountToCheck = username.trim().toLowerCase();
            if (accountToCheck.indexOf('@') >= 0) {
                accountToCheck = accountToCheck.substring(accountToCheck.indexOf('@') + 1);
            }
            if (!allowed.contains(accountToCheck)) {
                logWarning("Unable to register new account from " + getCallSource() + ": Username '" + username + "' not allowed to register.");
                return null;
            }
        }

        // The account is activated at once unless REGISTER_DONT_ACTIVATE_ACCOUNTS is on. With that
        // feature on, the activation date stays null, which later makes notifyActivation create a
        // registration token.
        Account newAccount = AccountFactory.createAccountWithLanguage(getController());
        if (Feature.REGISTER_DONT_ACTIVATE_ACCOUNTS.isDisabled()) {
            newAccount.setActivationDate(new Date());
        }
        // In strict permission mode, folder create and remove rights are not implicit, so they are
        // granted here explicitly.
        if (ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(getController())) {
            newAccount.grant(FolderCreatePermission.INSTANCE);
            newAccount.grant(FolderRemovePermission.INSTANCE);
        }
        // Placement: a given serverInfo is used, but for a non-federated server with dynamic
        // folder mounting the cluster service picks the node instead. Without serverInfo the
        // cluster service always picks it.
        ClusterService clusterService = getService(ClusterService.class);
        if (serverInfo != null) {
            newAccount.setServer(serverInfo);

            if (!serverInfo.isFederatedService()) {
                if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                    // Find a new place to play for folders
                    newAccount.setServer(clusterService.getNodeForNewAccounts(null));
                }
            }
        } else {
            newAccount.setServer(clusterService.getNodeForNewAccounts(null));
        }
        newAccount.setRegisterDate(new Date());
        // The username is stored lower-cased and trimmed. The password goes to setPasswordSalted
        // as passed, which may be null.
        newAccount.setUsername(username.toLowerCase().trim());
        newAccount.setPasswordSalted(password);

        // A DN found in LDAP is kept on the account, and after the first store the account details
        // are re-imported from LDAP.
        boolean V6ActivationNeeded = false;
        if (LdapClient.isEnabled(getController())) {
            AccountDiscovery accountDiscovery = new AccountDiscovery(getController());
            String ldapDN = accountDiscovery.findLdapAttribute(newAccount.getUsername());
            if (StringUtils.isNotBlank(ldapDN)) {
                newAccount.setLdapDN(ldapDN);
                V6ActivationNeeded = true;
            }
        }

        // The organization is taken from the currently logged-in account, for example an admin who
        // creates the user, and only when such an account exists.
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_INHERIT_ORGANIZATION.getValueBoolean(getController())) {
            if (getAccount() != null) {
                newAccount.setOrganizationOID(getAccount().getOrganizationOID());
            }
        }

        // Only non-federated accounts get the registration storage quota and validity. The size is
        // given in MB and stored in bytes: 5 becomes 5 * 1024 * 1024 = 5,242,880.
        if (!newAccount.isFederatedAccount()) {
            Integer osSizeMB = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(getController());
            Integer trialDays = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS.getValueInt(getController());
            Date validTill = null;
            // Positive days give now plus that many days; 0 and -1 leave validTill null; values
            // below -1 give a date in the past, so -2 means two days ago. The 24L factor makes the
            // product long, so large day counts do not overflow int.
            if (trialDays > 0) {
                validTill = new Date(System.currentTimeMillis() + trialDays * 24L * 60L * 60L * 1000L);
            } else if (trialDays < -1) {
                validTill = new Date(System.currentTimeMillis() + trialDays * 24L * 60L * 60L * 1000L);
            }
            newAccount.getOSSubscription().setStorageSize(1024L * 1024L * osSizeMB);
            newAccount.getOSSubscription().setValidTill(validTill);
        }

        // A non-blank recaptchaResponse is handed to ReferralService.referByCode as the code, on
        // an IO thread, so registration does not wait for it. accountRef is needed because
        // newAccount is reassigned later and a lambda requires an effectively final variable.
        if (StringUtils.isNotBlank(recapchaResponse)) {
            final Account accountRef = newAccount;
            Runnable runnable = () -> getService(ReferralService.class).referByCode(accountRef, recapchaResponse);
            getController().getIOProvider().startIO(runnable);
        }
        Integer autoLicensePCs = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
                .getValueInt(getController());
        // Auto-renewal uses the configured number of licensed computers, and the pro flag comes
        // from AccountFactory.
        newAccount.setAutoRenew(
                autoLicensePCs, null,
                AccountFactory.isRegisterProAccount(getController()));

        // A non-pro account with unlimited folders gets the configured folder limit when one is
        // set. A pro account always ends up unlimited, because the first branch excludes pro
        // users. A non-pro account with no configured limit keeps its factory value.
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.hasNonBlankValue(getController()) &&
                !newAccount.isProUser() && newAccount.isMaxFoldersUnlimited()) {

            newAccount.setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(getController()));
        } else
        if (newAccount.isProUser()) {
            newAccount.setMaxFoldersUnlimited();
        }

        // The language is taken from the current HTTP request only for local registrations (no
        // serverInfo, or a cluster server). A failure is only logged, and the factory language
        // stays.
        if (serverInfo == null || serverInfo.isClusterServer()) {
            HttpServletRequest request = SessionAuth.getRequest();
            if (request != null) {
                try {
                    newAccount.setLanguage(Translator.getLanguage(request, newAccount));
                } catch (RuntimeException e) {
                    logWarning("Could not set language to new account " + newAccount.getUsername(), e);
                }
            }
        }

        // Federated accounts are activated regardless of the REGISTER_DONT_ACTIVATE_ACCOUNTS
        // feature.
        if (newAccount.isFederatedAccount()) {
            newAccount.setActivationDate(new Date());
        }

        // Save to DB
        getAccountDAO().store(newAccount);

        // Each LDAP configuration is tried in turn. Every account it returns is stored, so a later
        // configuration can overwrite an earlier one. An exception in one configuration is logged
        // and the loop moves on. The reload by OID afterwards makes the remaining steps and the
        // return value see the LDAP-synced data.
        if (V6ActivationNeeded) {
            boolean updated = false;
            for (LDAPConfiguration ldapConfiguration : ServerPlugin.findInstance(getController()).getLdapConfigurations()) {
                try {
                    LdapAccountImporter accountImporter =
                            new LdapAccountImporter(getController(), ldapConfiguration);
                    Account ldapAccount = accountImporter.retrieveAccount(
                            newAccount.getUsername(), newAccount.getLdapDN());
                    if (ldapAccount != null) {
                        updated = true;
                        getAccountDAO().store(ldapAccount);
                    }
                } catch (RuntimeException e) {
                    logWarning(newAccount.getUsername() + "Unable to sync account details from LDAP with DN: " + newAccount.getLdapDN(), e);
                }
            }

            if (!updated) {
                logWarning(newAccount.getUsername() + "Unable to sync account details from LDAP with DN: " + newAccount.getLdapDN());
            }

            // Reload.
            newAccount = getAccountDAO().findById(newAccount.getOID());
        }
        logInfo("Registered new account '" + newAccount.getUsername()
                + "' hosted on " + newAccount.getServer());

        // emailTaken is true only when the username is a valid e-mail address whose domain an
        // organization has claimed.
        boolean emailTaken = Util.isValidEmail(newAccount.getUsername())
                &&
                getDAOProvider().getOrganizationDAO().isEmailDomainTaken(newAccount.getUsername());
        // The activation mail goes out asynchronously only for accounts that are not LDAP-linked,
        // not in a claimed domain, not federated, and registered with checkVerified. Passing
        // challenged true applies the self-activation domain check.
        if (!V6ActivationNeeded && !emailTaken && !newAccount.isFederatedAccount() && checkVerified) {
            final Account activationAccount = newAccount;
            Runnable runnable = () -> notifyActivation(activationAccount, true);
            getController().getIOProvider().startIO(runnable);
        }

        // A tracking event is recorded for each account that reaches this point, meaning each
        // successful registration.
        AmplitudeTracker.getInstance().track(newAccount, "register_account");
        return newAccount;
    }

    @Override
    public AccountDetails getAccountDetails() {
        // Delegates entirely to SecurityService, which works out the details for the calling
        // session.
        return getService(SecurityService.class).getAccountDetails();
    }

    @Override
    public void removeComputer(MemberInfo member) {
        // Requires a logged-in caller. The account is stored only when a device was actually
        // removed.
        Account account = requiresLogin();
        boolean changed = account.removeDevice(member);
        if (changed) {
            getDAOProvider().getAccountDAO().store(account);
        }
        Session session =
                getDAOProvider().getSessionDAO().findById(member.getId());
        // The session with the member's ID is deleted only if it is inactive, so a currently
        // active session stays.
        if (session != null && !session.isActive()) {
            getDAOProvider().getSessionDAO().delete(session);
        }
    }

    @Override
    @Deprecated
    public boolean tellFriend(Collection<String> emails, String customMessageString) {
        // Sends one invitation mail for each non-blank address and continues after failures. The
        // result is false if any mail failed; skipped blank entries do not affect it.
        Reject.ifNull(emails, "Emails null");
        boolean sentAll = true;
        Account account = getAccount();
        for (String email : emails) {
            if (StringUtils.isBlank(email)) {
                continue;
            }
            email = email.trim();
            VelocityContext ctx = new VelocityContext();
            new AccountContextBuilder(getController()).addBaseVariables(ctx, account);
            // The sender name and the custom message go through escapeXSite before entering the
            // template.
            ctx.put("sender", VelocityTools.escapeXSite(account.getUsername()));
            ctx.put("language", account.getLanguage());
            ctx.put("registerURL", WebUrls.registerUrl(getController(), account.getOID()));
            ctx.put("target", email);
            Translator t = Translator.findOrCreate(null, getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), account);
            ctx.put("t", t);
            if (StringUtils.isNotBlank(customMessageString)) {
                ctx.put("message", VelocityTools.escapeXSite(customMessageString));
            } else {
                ctx.put("message", "");
            }
            String content = EmailTemplate.TELL_FRIEND.render(getController(), ctx, account);
            MimeMessage msg = MailSender.getInstance(getController())
                    .createMessage(email, t.get("mail.subject.tell_friend"), content);
            try {
                // When the username is not a valid mail address, the server's default From address
                // is used, with the username as UTF-8 display name. Otherwise the username itself
                // is the sender.
                if (!MailSender.isValidEmail(account.getUsername())) {
                    InternetAddress from = MailSender.getInstance(getController()).getDefaultFromAddress();
                    from.setPersonal(account.getUsername(), "UTF-8");
                    msg.setFrom(from);
                } else {
                    msg.setFrom(new InternetAddress(account.getUsername()));
                }
                msg.saveChanges();
            } catch (Exception e) {
                logWarning("Failed to send email to " + email + ". " + e, e);
                sentAll = false;
            }
            boolean sent = MailSender.getInstance(getController())
                    .sendMessage(msg);
            if (sent) {
                logFine("Tell a friend message send to " + email
                        + ". From: " + account.getUsername());
            } else {
                sentAll = false;
                logWarning("Failed to send email to " + email);
            }
        }
        return sentAll;
    }

    @Override
    public void checkAccounts(Collection<Account> accounts) {
        // The check list is built once per call and runs in list order on every non-null account.
        // The controller state is tested before each account, so a shutdown stops the run between
        // accounts, never in the middle of one.
        Reject.ifNull(accounts, "Accounts is null");
        List<AccountChecker> checks = buildAccountChecks();
        for (Account account : accounts) {
            if (account == null) {
                continue;
            }
            if (!getController().isStarted() || getController().isShuttingDown()) {
                return;
            }
            for (AccountChecker check1 : checks) {
                // Exceptions are caught per check, so one failing check neither skips the
                // remaining checks for this account nor stops the remaining accounts.
                try {
                    check1.checkAccount(account);
                } catch (RemoteCallException e) {
                    logWarning(e);
                } catch (RuntimeException e) {
                    logSevere("RuntimeException while checking " + account
                            + ": "
                            + e
                            , e);
                }
            }
        }
    }

    /**
     * Insertion order is the order in which checks run on each account. Quota notifier, login post
     * worker, offline alert, label updater and duplicate-folder check are always added; the others
     * depend on config flags read at build time.
     */
    private List<AccountChecker> buildAccountChecks() {
        List<AccountChecker> accountChecks = new ArrayList<>();
        accountChecks.add(new StorageQuotaNotifier(getController()));
        accountChecks.add(new LoginPostWorker(getController()));

        accountChecks.add(new OfflineAccountAlert(getController()));

        // E-commerce mode adds product expiry, trial end and quota reset handling.
        if (ConfigurationServerEntry.ECOMMERCE_ENABLED
                .getValueBoolean(getController()))
        {
            accountChecks.add(new ProductExpiryNotifier(getController()));
            accountChecks.add(new TrialEndNotifier(getController()));
            accountChecks.add(new AccountQuotaReset(getController()));
        }
        accountChecks.add(new UsernameEmailLabelUpdater(getController()));
        if (ConfigurationServerEntry.AUTO_REMOVE_FOLDERS.getValueBoolean(getController())) {
            accountChecks.add(new AccountRemovalTask(getController()));
        }

        accountChecks.add(new DuplicateFolderCheck(getController()));

        // The storage path check needs platform support and either the check flag or the report
        // flag.
        if (StoragePathCheck.isSupported() &&
                (ConfigurationServerEntry.FOLDER_STORAGE_PATH_CHECK
                        .getValueBoolean(getController()) ||
                 ConfigurationServerEntry.FOLDER_STORAGE_PATH_REPORT
                        .getValueBoolean(getController())))
        {
            accountChecks.add(new StoragePathCheck(getController()));
        }

        // The encryption check needs its own flag, encrypted storage and a non-blank passphrase.
        if (ConfigurationServerEntry.ENCRYPTED_FOLDER_CHECK.getValueBoolean(getController())) {
            if (ConfigurationEntry.ENCRYPTED_STORAGE.getValueBoolean(getController()) &&
                    ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE.hasNonBlankValue(getController())) {
                accountChecks.add(new FolderEncryptionCheck(getController()));
            }
        }

        // With federation and merging on, the "always" mode wins over the nightly mode; when
        // neither is on, only a warning is logged and no merge task is added.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
                .getValueBoolean(getController()))
        {
            if (ConfigurationEntry.SERVER_FEDERATED_MERGE
                    .getValueBoolean(getController()))
            {
                if (ConfigurationEntry.SERVER_FEDERATED_MERGE_ALWAYS
                        .getValueBoolean(getController()))
                {
                    accountChecks.add(FederationMergeTask.create(getController()));
                }
                else if (ConfigurationEntry.SERVER_FEDERATED_MERGE_AT_NIGHT
                        .getValueBoolean(getController()))
                {
                    accountChecks.add(FederationMergeTask.createNightly(getController()));
                } else {
                    logWarning("Federation merge accounts is not active. Please check config entries beginning with " +
                            "server.federation.auto_merge_accounts");
                }
            }
        }

        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            accountChecks.add(new ServiceMigrationMounter(getController()));
        }

        if (ConfigurationEntry.SERVER_SYNC_MANDATORY.getValueBoolean(getController())) {
            accountChecks.add(new CloudFolderCleanupTask(getController()));
        }
        return accountChecks;
    }

    @Override
    public void enableAccount(AccountDetails details) {
        // Admin only. The percentage is 100 * used / storage: 950 MB used of 1000 MB gives 95,
        // which is at or above the 90 warning level.
        requiredAdminPermission();
        Account account = details.getAccount();
        // In double arithmetic a storage size of zero gives Infinity, which counts as over the
        // warning level, or NaN when nothing is used, which does not.
        double percentageUsed =
                100.0d * details.getSpaceUsed()
                        / account.getOSSubscription().getStorageSize();
        boolean usageOverWarning = percentageUsed >= 90.0d;
        boolean warnedAboutUsage = account.getOSSubscription().isWarnedUsage();

        // If the subscription is not disabled and usage is over 90% or no warning was sent yet,
        // only folder sync is switched on and nothing is stored. Otherwise, when the subscription
        // is disabled or already warned and under 90%, the account is fully enabled and stored.
        if (!account.getOSSubscription().isDisabled()
                && (usageOverWarning || !warnedAboutUsage))
        {
            // Just activate sync of all folders
            int activated = account.enableSync(getController());
            if (activated > 0) {
                logInfo("Activated sync on " + activated
                        + " folders for " + account);
            }
        } else {
            logInfo("Enabling: " + account);
            account.enable(getController());
            getAccountDAO().store(account);
        }
    }

    @Override
    public List<String> mergeAccounts(Account target, Account... accountsToMerge) {
        // Returns null on missing input or a federated target. Returns the blocking account OIDs
        // when a non-admin caller runs into blockers, and an empty list otherwise, including after
        // a completed merge.
        if (target==null || accountsToMerge==null || accountsToMerge.length==0) {
            logWarning("Failed to merge accounts. Can't find all merge accounts!");
            return null;
        }

        if (target.isFederatedAccount()) {
            logWarning("Failed to merge accounts. Merge of federated accounts not supported!");
            return null;
        }

        // The target gets an LDAP DN before merging when it has none and LDAP knows its username.
        if (StringUtils.isBlank(target.getLdapDN())) {
            AccountDiscovery accountDiscovery = new AccountDiscovery(getController());
            String ldapDN = accountDiscovery.findLdapAttribute(target.getUsername());
            if (StringUtils.isNotBlank(ldapDN)) {
                target.setLdapDN(ldapDN);
            }
        }

        // Find all non-federation accounts to be merged.
        for (int i = 0; i < accountsToMerge.length; i++) {
            // Federated sources are dropped. Decrementing i after the removal makes the element
            // shifted into slot i get checked too.
            if (accountsToMerge[i].isFederatedAccount()) {
                accountsToMerge = (Account[]) ArrayUtils.remove(accountsToMerge, i);
                i--;
            }
        }
        // If every source was federated, nothing is merged and an empty list is returned.
        if (accountsToMerge.length == 0) {
            return Collections.emptyList();
        }

        // Non-admins may only merge accounts without blockers
        if (!getAccount().hasPermission(AdminPermission.INSTANCE)) {
            List<String> blockers= collectMergeBlockers(target, accountsToMerge);

            if (!blockers.isEmpty()) {
                return blockers;
            }
        }

        // After the DAO merge, the federated proxy accounts are merged by each source's username
        // and by all of its e-mail addresses.
        getAccountDAO().merge(target, accountsToMerge);

        for (Account toMerge : accountsToMerge) {
            FederatedAccountService federatedAccountService = new FederatedAccountService(getController());
            federatedAccountService.mergeProxyAccounts(target, toMerge.getUsername());
            if (!toMerge.getEmails().isEmpty()) {
                federatedAccountService.mergeProxyAccounts(target, toMerge.getEmails().toArray(new String[]{}));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns the OIDs of sources that block a merge. Database-authenticated sources never block.
     * An LDAP source with an LDAP target, or a Shibboleth pair, is skipped when its allow flag is
     * on. With the flag off its OID is added and the loop falls through to the final add, so such
     * a source appears twice. Any other source, such as LDAP into a database target, appears once.
     */
    @NotNull
    private List<String> collectMergeBlockers(@NotNull Account target, @NotNull Account... accountsToMerge) {
        List<String> result = new ArrayList<>();

        for (Account toMerge : accountsToMerge) {

            if (toMerge.authByDatabase()) {
                continue;
            }

            if (toMerge.authByLDAP() && target.authByLDAP()) {
                if (ConfigurationServerEntry.MERGE_LDAP_ACCOUNTS_ALLOWED.getValueBoolean(getController())) {
                    continue;
                } else {
                    result.add(toMerge.getOID());
                }
            }

            if (toMerge.authByShibboleth() && target.authByShibboleth()) {
                if (ConfigurationServerEntry.MERGE_SHIBBOLETH_ACCOUNTS_ALLOWED.getValueBoolean(getController())) {
                    continue;
                } else {
                    result.add(toMerge.getOID());
                }
            }

            result.add(toMerge.getOID());
        }
        return result;
    }

    @Override
    @NotNull
    public UpdateEmailResponse updateEmails(@NotNull Account account, @Nullable String[] emails) {
        // removedEmails starts as all current addresses, and splitEmailsByExisting removes each
        // address that is still submitted. For stored {a@x, b@x} and submitted [a@x, c@x], removed
        // is {b@x} and new is {c@x}.
        Set<String> removedEmails = new HashSet<>(account.getRawEmails());
        Set<String> actualEmails  = new HashSet<>();

        splitEmailsByExisting(account, emails, removedEmails, actualEmails);

        // With no new addresses, only removals are applied. When new addresses exist, missing
        // addresses stay on the account in this call.
        if (actualEmails.isEmpty() && removedEmails.isEmpty()) {
            return UpdateEmailResponse.createNothingChanged();
        }
        if (actualEmails.isEmpty()) {
            removeEmails(account, removedEmails);
            return UpdateEmailResponse.createRemovedEmails(removedEmails);
        }

        // Merges must run first because requestAccountMerges removes the addresses owned by other
        // accounts from actualEmails, leaving only the rest for addition. The merge response, when
        // there is one, takes precedence.
        UpdateEmailResponse mergeResponse = requestAccountMerges(account, actualEmails);
        UpdateEmailResponse additionResponse = requestEmailAdditions(account, actualEmails);

        return (mergeResponse!=null) ? mergeResponse : additionResponse;
    }

    @Override
    public List<Account> getAll(AccountFilterModel filterModel) {
        // The three getAll overloads all require admin permission and pass the filter straight to
        // the matching DAO.
        requiredAdminPermission();
        return getDAOProvider().getAccountDAO().findByFilter(filterModel);
    }

    @Override
    public List<Group> getAll(GroupFilterModel filterModel) {
        requiredAdminPermission();
        return getDAOProvider().getGroupDAO().getGroups(filterModel);
    }

    @Override
    public List<Organization> getAll(OrganizationFilterModel filterModel) {
        requiredAdminPermission();
        return getDAOProvider().getOrganizationDAO().findFiltered(filterModel);
    }

    @Override
    public Collection<Invitation> getInvitationsFor(AccountInfo ai) {
        // Admin only; Reject fails when no account exists for the OID.
        requiredAdminPermission();
        Account account = getAccountDAO().findById(ai.getOID());
        Reject.ifNull(account, "Account not found");
        return getDAOProvider().getInvitationDAO()
                .findByAccount(account);
    }

    @Override
    public Collection<Token> getTokensFor(AccountInfo ai) {
        requiredAdminPermission();
        Account account = getAccountDAO().findById(ai.getOID());
        Reject.ifNull(account, "Account not found");
        return getDAOProvider().getTokenDAO()
                .findByAccount(account.getOID());
    }

    @Override
    public void setOrganizationValidTill(String organizationOID, Date validTill) {
        // Admin only. A missing organization raises IllegalStateException before anything is
        // changed, and the new date is logged at warning level.
        requiredAdminPermission();
        Organization organization = getDAOProvider().getOrganizationDAO()
                .findById(organizationOID);
        if (organization == null) {
            throw new IllegalStateException("Organization not found with ID="
                    + organizationOID);
        }
        logWarning(organization.getName() + ": Set valid till to " + validTill);
        organization.getOSSubscription().setValidTill(validTill);
        getDAOProvider().getOrganizationDAO().store(organization);
    }

    @Override
    public void deleteOrganization(String organizationOID) {
        // The caller needs organization-admin permission for this organization and may not delete
        // their own organization.
        Reject.ifBlank(organizationOID, "organizationID");
        Account admin = requiresPermission(
                new OrganizationAdminPermission(organizationOID));
        if (organizationOID.equals(admin.getOrganizationOID())) {
            logWarning(admin.getUsername()
                    + ": Not allowed to delete own organization ID=" + organizationOID);
            throw new IllegalStateException(admin.getUsername()
                    + ": Not allowed to delete own organization ID="
                    + organizationOID);
        }
        Organization organization = getDAOProvider().getOrganizationDAO()
                .findById(organizationOID);
        if (organization == null) {
            throw new IllegalStateException("Organization not found with ID="
                    + organizationOID);
        }

        // Members, groups and folders are collected before anything is deleted, so the log line
        // can report their counts.
        AccountFilterModel afm = new AccountFilterModel();
        afm.setMemberOfOrganizationOID(organization.getOID());
        Collection<Account> accounts =
                getDAOProvider().getAccountDAO().findByFilter(afm);
        GroupFilterModel gfm = new GroupFilterModel();
        gfm.setMemberOfOrganizationOID(organization.getOID());
        Collection<Group> groups =
                getDAOProvider().getGroupDAO().getGroups(gfm);
        FolderSettingsFilterModel fsfm = new FolderSettingsFilterModel();
        fsfm.setMemberOfOrganizationOID(organization.getOID());
        Collection<FolderSettings> folders =
                getDAOProvider().getFolderSettingsDAO().findByFilter(fsfm);
        logInfo(String.format("Organization#delete - called by [ %s ] for %s. Also deleting %s accounts, %s groups and %s folders", admin.getDisplayName(), organization.getName(), accounts.size(), groups.size(), folders.size()));

        // Folders are removed first through the folder service, and then their settings records
        // are deleted.
        for (FolderSettings folderSettings : folders) {
            FolderService remoteFolderService =
                    getService(FolderService.class);
            remoteFolderService.removeFolder(folderSettings.getFolder(), true, true);
            getDAOProvider().getFolderSettingsDAO().delete(folderSettings);
        }

        // deleteAccount applies canAccess for the caller and rejects federated accounts. An
        // exception there ends this method with the folders already removed.
        for (Account account : accounts) {
            deleteAccount(account);
            logInfo(account + ": Deleted because organization "
                    + organization + " was deleted");
        }

        // Each group is deleted with its avatar, and the caller loses membership and group-admin
        // rights for it. Avatar I/O errors are only logged.
        for (Group group : groups) {
            getDAOProvider().getGroupDAO().delete(group);
            logInfo(group + ": Deleted because organization " + organization
                    + " was deleted");
            try {
                AvatarFiles.getInstance(getController()).deleteAvatar(group.getOID());
            } catch (IOException e) {
                logWarning(group.getName() + ": Unable to delete group avatar. "
                        + e);
            }
            // own groups, remove
            admin.removeGroup(group);
            admin.revoke(new GroupAdminPermission(group));
        }

        getDAOProvider().getOrganizationDAO()
                .delete(organization);
        try {
            AvatarFiles.getInstance(getController()).deleteAvatar(organization
                    .getOID());
        } catch (IOException e) {
            logWarning(organization.getName()
                    + ": Unable to delete organization avatar. " + e);
        }
        // A caller with only organization-create rights, not global admin, loses the admin
        // permission for the deleted organization, and that change is stored.
        if (admin.hasPermission(OrganizationCreatePermission.INSTANCE)
                && !admin.hasPermission(AdminPermission.INSTANCE)) {
            // Remove organization admin permission if user is not global admin
            // and has only organization create priv.
            admin.revoke(
                    new OrganizationAdminPermission(organization.getOID()));
            getDAOProvider().getAccountDAO().store(admin);
        }
    }

    @Override
    public void closeAccount(Account account) {
        // closeAccount and deleteAccount do the same work and differ only in the log message.
        deleteAccountData(account);
        logInfo(account + ": Account closed");
    }

    @Override
    public void deleteAccount(Account account) {
        deleteAccountData(account);
        logInfo(account + ": Account deleted");
    }

    private void deleteAccountData(Account account) {
        // The caller must be logged in and pass canAccess, so the caller's own account can never
        // be removed through this path.
        Account actor = requiresLogin();
        if (!canAccess(getController(), actor, account)) {
            throw new de.prinonor.powerfolder.security.SecurityException("Access denied");
        }
        Reject.ifNull(account, "Account");
        Reject.ifTrue(account.isFederatedAccount(),
                "Federated account");
        // Locking on the interned OID string makes concurrent deletions of the same account run
        // one after another, since equal interned strings are the same object.
        synchronized (account.getOID().intern()) {
            getDAOProvider().getAccountDAO().delete(account);
            // Each charged folder is removed on the server that hosts it; folders without a
            // resolvable folder service are skipped.
            for (FolderInfo foInfo : account.getFoldersCharged()) {
                FolderService remoteFolderService =
                        RemoteServiceRegistry.getFolderService(
                                getController(), foInfo);
                if (remoteFolderService != null) {
                    remoteFolderService.removeFolder(foInfo, true, true);
                }
            }
            // Avatar failures are only logged, so deletion carries on to the devices.
            try {
                AvatarFiles.getInstance(getController()).deleteAvatar(account.getOID());
            } catch (Exception e) {
                logInfo(account + ": Could not delete avatar. " + e);
            }
            // Every known device node of the account is shut down after its data is gone.
            for (MemberInfo d : account.getDevices()) {
                d.getNode(getController(), true).shutdown();
            }
        }
    }

    /**
     * Decides whether actor may manage target. A null or federated actor, or the target's own
     * account, gets false. A global admin gets true. An organization admin gets true only for a
     * non-null member target of an organization the actor administers, and not when that target is
     * a restricted local admin. Everything else gets false.
     */
    public static boolean canAccess(Controller controller, Account actor, Account target) {
        if (Objects.isNull(actor)) {
            return false;
        }

        if (actor.isFederatedAccount()) {
            return false;
        }

        if (Objects.equals(actor, target)) {
            // The own account is not handled here
            return false;
        }

        if (actor.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        }

        if (actor.isAdminOfAnyOrganization() && Objects.nonNull(target)) {
            if (target.isMemberOfOrganization()) {
                boolean isTargetGlobalAdmin = target.hasPermission(AdminPermission.INSTANCE);
                boolean restrictOrgAdmin = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                        .getValueBoolean(controller);
                // A target counts as restricted when it has organization-create permission, the
                // restrict flag is on and it is not a global admin; with restrict on, such a
                // target is refused even to its organization's admin.
                boolean targetIsLocalAdminAndRestricted = target.hasPermission(OrganizationCreatePermission.INSTANCE)
                        && restrictOrgAdmin && !isTargetGlobalAdmin;

                return actor.hasPermission(OrganizationAdminPermission.of(target.getOrganizationOID()))
                        && !targetIsLocalAdminAndRestricted;
            }
        }
        return false;
    }

    @NotNull
    private UpdateEmailResponse requestEmailAdditions(
            @NotNull Account account,
            @NotNull Set<String> actualEmails)
    {

        // For LDAP or Shibboleth accounts, addresses found in LDAP are taken out of the caller's
        // set and reported as not allowed. All remaining addresses still get add-email tokens.
        Set<String> addedEmails = new HashSet<>();

        AccountDiscovery accountDiscovery = new AccountDiscovery(getController());

        if (account.authByLDAP() || account.authByShibboleth()) {
            // The loop runs over a copy because actualEmails is modified inside it.
            Set<String> emailsCopy = new HashSet<>(actualEmails);
            for (String email : emailsCopy) {
                if (accountDiscovery.existsInLdap(email)) {
                    addedEmails.add(email);
                    actualEmails.remove(email);
                }
            }
        }

        sendAddEmailTokens(account, actualEmails.toArray(new String[]{}));

        // A not-allowed response is returned even though tokens were already sent for the other
        // addresses.
        if (!addedEmails.isEmpty()) {
            return UpdateEmailResponse.createNotAllowed(addedEmails, "addEmail");
        }
        return UpdateEmailResponse.createEmailVerificationNeeded(actualEmails);
    }

    /**
     * Returns null when no submitted address belongs to another account; a not-allowed response
     * takes precedence over a merge-verification response.
     */
    @Nullable
    private UpdateEmailResponse requestAccountMerges(@NotNull Account account, @NotNull Set<String> emailSet) {
        Set<String> mergingEmails = new HashSet<>();
        Set<String> notWhitelisted = new HashSet<>();

        boolean mergeAccountsAllowed = ConfigurationServerEntry.MERGE_ACCOUNTS_ENABLED.getValueBoolean(getController());

        Set<String> emailCopy = new HashSet<>(emailSet);
        for (String email : emailCopy) {
            // Every address owned by some account leaves emailSet, whether it is blocked or sent
            // for verification, so requestEmailAdditions never sends it an add-email token.
            Account mergeCandidate = getAccountDAO().findByEmail(email);
            if (mergeCandidate != null) {
                List<String> whitelistBlockers = collectMergeBlockers(account, mergeCandidate);
                // With MERGE_ACCOUNTS_ENABLED on, blockers are ignored and the verification mail
                // is always sent.
                if (!whitelistBlockers.isEmpty() && !mergeAccountsAllowed) {
                    notWhitelisted.add(email);
                    emailSet.remove(email);
                } else {
                    sendMergeVerification(account, mergeCandidate, email);
                    mergingEmails.add(email);
                    emailSet.remove(email);
                }
            }
        }

        if (!notWhitelisted.isEmpty()) {
            return UpdateEmailResponse.createNotAllowed(notWhitelisted, "merge");
        }

        if (!mergingEmails.isEmpty()) {
            return UpdateEmailResponse.createMergeVerificationNeeded(mergingEmails);
        }

        return null;
    }

    private void sendMergeVerification(
            @NotNull Account account,
            @NotNull Account tobeDeleted,
            @NotNull String email)
    {
        // The existing merge token is reused when token_info records one for the other account's
        // OID, so repeated requests send the same token; otherwise a new one is recorded and
        // stored.
        Token token = findToken(account, tobeDeleted.getOID(), "merge");
        if (token == null) {
            token = Token.newMergeToken(account.createInfo(), tobeDeleted.getOID());
            storeTokenInfo(account, tobeDeleted.getOID(), token, "merge");
            getDAOProvider().getTokenDAO().store(token);
        }

        final Token tokenCopy = token;
        // The mail goes out on an IO thread to the address being added. The account is stored
        // because storeTokenInfo changed its JSON.
        getController().getIOProvider().startIO(() -> sendTokenMail(account, email, tokenCopy, "merge"));

        getAccountDAO().store(account);
    }

    /**
     * Same scheme as the merge case, but token_info is keyed by the address itself, and the
     * account is stored once after all addresses.
     */
    private void sendAddEmailTokens(@NotNull Account account, @NotNull String... emails) {
        for (String email : emails) {
            Token token = findToken(account, email, "addEmail");
            if (token == null) {
                token = Token.newAddEmailToken(account.createInfo(), email);
                storeTokenInfo(account, email, token, "addEmail");
                getDAOProvider().getTokenDAO().store(token);
            }

            final Token tokenCopy=token;
            getController().getIOProvider().startIO(() -> sendTokenMail(account, email, tokenCopy, "addEmail"));
        }

        getAccountDAO().store(account);
    }

    /**
     * Returns the token of the first token_info entry whose "account" and "type" match; the
     * "account" field holds an address or an OID, depending on the caller. A missing array gives
     * null and entries that are not objects are skipped. The DAO lookup can also give null when
     * the token record is gone.
     */
    private Token findToken(@NotNull Account account, @NotNull String email, @NotNull String type) {
        JSONObject accountJSON = account.getJSONObject();

        JSONArray tokenInfos;
        try {
            tokenInfos = accountJSON.getJSONArray("token_info");
        } catch (JSONException e) {
            return null; // No token info present.
        }

        for (int i = 0; i < tokenInfos.length(); i++) {
            JSONObject tokenInfo;
            try {
                tokenInfo = tokenInfos.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }

            if (email.equals(tokenInfo.optString("account"))
                    && type.equals(tokenInfo.optString("type"))) {
                String tokenId = tokenInfo.optString("token");
                if (tokenId == null) {
                    return null; // No token ID present.
                }
                return getDAOProvider().getTokenDAO().findById(tokenId);
            }
        }
        return null;
    }

    /**
     * Appends one entry and keeps the existing ones; entries are never removed here, so findToken
     * keeps finding the first match. A JSONException is swallowed: the caller still stores the
     * token, but it is not recorded, and the next request creates another one.
     */
    private void storeTokenInfo(@NotNull Account account, @NotNull String email, @NotNull Token token, @NotNull String type) {
        try {
            JSONObject tokenInfo = new JSONObject();
            tokenInfo.put("type", type);
            tokenInfo.put("token", token.getId());
            tokenInfo.put("account", email);

            JSONObject accountJsonObject = account.getJSONObject();
            JSONArray tokenInfos = null;
            try {
                tokenInfos = accountJsonObject.getJSONArray("token_info");
            } catch (JSONException e) {
                // Fine. Will be ignored below.
            }
            if (tokenInfos == null) {
                tokenInfos = new JSONArray();
            }

            tokenInfos.put(tokenInfo);
            accountJsonObject.put("token_info", tokenInfos);
            // The modified JSON is written back explicitly with setJSONObject so that the later
            // store persists it.
            account.setJSONObject(accountJsonObject);
        } catch (JSONException e) {
            // Ignore
        }
    }

    /**
     * Removes each address and then stores the account once.
     */
    private void removeEmails(@NotNull Account account, @NotNull Set<String> emails) {
        for (String email: emails) {
            account.removeEmail(email);
        }
        getAccountDAO().store(account);
    }

    private void splitEmailsByExisting(
            @NotNull Account account,
            @Nullable String[] emails,
            @NotNull Set<String> removedEmails,
            @NotNull Set<String> actualEmails)
    {
        // A null array leaves removedEmails holding every current address, so updateEmails then
        // removes all of them.
        if (null == emails) {
            return;
        }

        for (String email : emails) {
            if (null != email) {
                boolean available = false;
                for (String originalMail : account.getRawEmails()) {
                    if (originalMail.startsWith(email.trim().toLowerCase())) {
                        removedEmails.remove(originalMail);
                        available = true;
                        break;
                    }
                }
                if (!available) {
                    // Unmatched values are collected exactly as submitted, without trimming or
                    // lower-casing.
                    actualEmails.add(email);
                }
            }
        }
    }

    private void sendTokenMail(@NotNull Account account, @NotNull String email, @NotNull Token token, @NotNull String type) {
        VelocityContext context = buildMergeContext(account, token, email);
        Translator t = Translator.findOrCreate(null, getDAOProvider().getServerFolder().createWebInterfaceClassLoader(),
                account);
        context.put("t", t);

        MailSender mailSender = MailSender.getInstance(getController());

        EmailTemplate emailTemplate;
        String subject;

        // "addEmail", in any letter case, selects the add-email template; every other type uses
        // the merge template.
        if ("addEmail".equalsIgnoreCase(type)) {
            emailTemplate = EmailTemplate.ADD_EMAIL_ADDRESS;
            subject = t.get("mail.subject.add_email_address");
        } else {
            emailTemplate = EmailTemplate.MERGE;
            subject = t.get("mail.subject.merge_accounts");
        }

        // The mail goes to the address under verification, not to the account's username.
        mailSender.sendEmail(email, subject, emailTemplate.render(getController(), context, account));
    }

    @NotNull
    private VelocityContext buildMergeContext(@NotNull Account account, @NotNull Token token, @NotNull String email) {
        VelocityContext context = new VelocityContext();
        // Base variables come from the skin account resolved for this account.
        webHelper.addBaseVariables(context, webHelper.resolveSkinAccount(account));

        context.put(EMAIL_KEY, email);
        context.put("mergingAccount", account.getUsername());
        context.put("language", account.getLanguage());

        // Builds a relative link of the form wapi/accounts?action=verify&name=…&token=…&email=…,
        // and WebUrls.resolveUrl makes it absolute. URIBuilder encodes the parameter values.
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setPath("wapi/accounts");
        uriBuilder.addParameter(ACTION_KEY, VERIFY_KEY);
        uriBuilder.addParameter(NAME_KEY, account.getUsername());
        uriBuilder.addParameter(TOKEN_KEY, token.getId());
        uriBuilder.addParameter(EMAIL_KEY, email);

        try {
            String verifyUri = WebUrls.resolveUrl(getController(), uriBuilder.build().toString());
            context.put("verify_link", verifyUri);
        } catch (URISyntaxException e) {
            logWarning("Could not build URI. " + e);
        }

        return context;
    }

    @Override
    public List<String> getLicenseKeyContents() {
        // Requires login; the license key files are looked up for the calling account.
        Account account = requiresLogin();
        LicenseGrantor grantor = new LicenseGrantor(getController());
        return grantor.findLicenseKeyFiles(account);
    }

    // Private helper ********************************************************

    private void sendWelcomeEmail(Account account, String inviteToken) {
        // Without a resolvable mail address the welcome mail is skipped with a warning.
        String email = MailSender.getInstance(getController()).getAccountEmail(account);
        if (email == null) {
            logWarning("Not sending welcome email to " + account
                    + ". Email not found");
            return;
        }

        VelocityContext context = new VelocityContext();
        new AccountContextBuilder(getController()).addBaseVariables(context, account);
        context.put("title",
                ConfigurationServerEntry.WEB_TITLE.getValue(getController()));
        context.put("account", account);

        // The context carries a password-reset URL, the subscription days left and the escaped
        // username and display name; inviteToken is added only when a registration secret was
        // created.
        context.put("resetURL",
                ChangePasswordPage.buildResetUrl(getController(), account));
        context.put("username", VelocityTools.escapeXSite(account.getUsername()));
        context.put("name", VelocityTools.escapeXSite(account.getDisplayName()));

        context.put("daysLeft", account.getOSSubscription().getDaysLeft());
        context.put("language", account.getLanguage());
        context.put("target", account.getUsername());
        if (StringUtils.isNotBlank(inviteToken)) {
            context.put("inviteToken", inviteToken);
        }
        Translator t = Translator.findOrCreate(null,
                getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), account);
        context.put("t", t);
        String content = EmailTemplate.REGISTATION.render(getController(), context,
                account);
        MailSender mailSender = MailSender.getInstance(getController());
        MimeMessage msg = mailSender.createMessage(
                email,
                t.get("mail.subject.registration", context.get("title")),
                content);
        // The result of sendMessage is not checked, so a failed delivery is not reported to the
        // caller.
        mailSender.sendMessage(msg);
    }

    public void notifyActivation(Account account, boolean challenged) {
        // A registration token is needed only while the account has no activation date, for
        // example when registration left it unactivated.
        boolean createRegistrationToken = account.getActivationDate() == null;
        sendActivationEmail(account, challenged, createRegistrationToken);
    }

    public void sendActivationEmail(Account account, boolean challenged,
                                    boolean createRegistrationToken)
    {
        // A challenged account gets mail only if its address domain allows self-activation;
        // otherwise the method returns and an admin has to activate it.
        if (challenged) {
            // Check whether the account may activate itself.
            MailSender mailSender = MailSender.getInstance(getController());
            String email = mailSender.getAccountEmail(account);
            boolean selfActivation = mailSender.isDomainAllowedForActivation(email);
            if (!selfActivation) {
                // No need to proceed beyond that
                logInfo(email
                        + ": Account needs activation by admin. Not sending welcome email with self-activation link");
                return;
            }
        }

        String registrationToken = null;
        if (createRegistrationToken) {
            // The secret is generated before the token is stored, and that secret, not the token
            // ID, goes into the welcome mail.
            Token token = Token.newRegistrationToken(account.createInfo());
            registrationToken = token.generateSecret();
            getDAOProvider().getTokenDAO().store(token);
        }
        sendWelcomeEmail(account, registrationToken);
    }

    private AccountDAO getAccountDAO() {
        return getDAOProvider().getAccountDAO();
    }

    @Deprecated
    @Override
    public String getClientSkinName(AccountInfo accountInfo) {
        // A new builder is created on each call just to resolve the skin name.
        AccountContextBuilder b =
                new AccountContextBuilder(getController());
        return b.getSkinName(accountInfo);
    }

    @Override
    public void requestToCloseOwnAccount() {
        // Only logged-in, non-admin, database-authenticated accounts may ask to close themselves;
        // Reject throws otherwise.
        Account account = requiresLogin();
        Reject.ifTrue(account.hasPermission(AdminPermission.INSTANCE),
                "Unable to close admin account");
        Reject.ifFalse(account.authByDatabase(),
                "Unable to close non database account");
        // The token is stored before the mail is sent, and the mail's result is ignored, so the
        // token exists even when no mail went out.
        Token token = Token.newCloseAccountToken(account.createInfo());
        String closeToken = token.generateSecret();
        getDAOProvider().getTokenDAO().store(token);
        sendCloseAccountEmail(account, closeToken);
    }

    private boolean sendCloseAccountEmail(
            Account account, String closeAccountConfirmToken)
    {
        // Returns false when no address is found, the template renders null or the message cannot
        // be created. It returns true once sendMessage has been called, whatever sendMessage
        // reported.
        Reject.ifNull(account, "Account");
        Reject.ifBlank(closeAccountConfirmToken, "closeAccountConfirmToken");
        String email = MailSender.getInstance(getController()).getAccountEmail(account);
        if (email == null) {
            logWarning("Not sending close account email to " + account
                    + ". Email not found");
            return false;
        }

        VelocityContext context = new VelocityContext();
        new AccountContextBuilder(getController()).addBaseVariables(context, account);
        context.put("title",
                ConfigurationServerEntry.WEB_TITLE.getValue(getController()));
        context.put("name",
                VelocityTools.escapeXSite(account.getDisplayName()));
        context.put("target", account.getUsername());
        // The confirmation secret goes into the template as closeAccountConfirmToken, next to the
        // escaped display name.
        context.put("closeAccountConfirmToken", closeAccountConfirmToken);
        Translator t = Translator.findOrCreate(null,
                getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), account);
        context.put("t", t);
        String content = EmailTemplate.CLOSE_ACCOUNT.render(getController(), context,
                account);
        if (content == null) {
            return false;
        }
        MailSender mailSender = MailSender.getInstance(getController());
        MimeMessage msg = mailSender.createMessage(
                email,
                t.get("mail.subject.close.account", context.get("title")),
                content);
        if (msg == null) {
            return false;
        }
        mailSender.sendMessage(msg);
        return true;
    }
}
