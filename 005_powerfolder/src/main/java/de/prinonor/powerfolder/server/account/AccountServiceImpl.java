/*
 * Creates, changes, checks and deletes server-side accounts, and sends the mails that go with
 * them. Public registration decides first whether registration is allowed and whether a mail
 * should follow. It then hands off to registerAccount, which validates the input, builds and
 * stores the account, may sync it from LDAP, and mails a registration token in the background.
 * Adding e-mail addresses and merging accounts both work through tokens. Each token is stored
 * through the token DAO and recorded in the requesting account's JSON under "token_info", so a
 * repeated request reuses it. Admin operations list, enable, close or delete accounts and
 * organizations, and checkAccounts runs a configurable chain of checkers over each account.
 */
package de.prinonor.powerfolder.server.account;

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
import de.prinonor.powerfolder.server.accountcheck.AccountChecker;
import de.prinonor.powerfolder.server.accountcheck.AccountLicenseChecker;
import de.prinonor.powerfolder.server.accountcheck.AccountQuotaReset;
import de.prinonor.powerfolder.server.accountcheck.AccountRemovalTask;
import de.prinonor.powerfolder.server.accountcheck.CloudFolderCleanupTask;
import de.prinonor.powerfolder.server.accountcheck.DuplicateFolderCheck;
import de.prinonor.powerfolder.server.accountcheck.FederationMergeTask;
import de.prinonor.powerfolder.server.accountcheck.FolderEncryptionCheck;
import de.prinonor.powerfolder.server.accountcheck.OfflineAccountAlert;
import de.prinonor.powerfolder.server.accountcheck.ProductExpiryNotifier;
import de.prinonor.powerfolder.server.accountcheck.ServiceMigrationMounter;
import de.prinonor.powerfolder.server.accountcheck.StorageQuotaNotifier;
import de.prinonor.powerfolder.server.accountcheck.StoragePathCheck;
import de.prinonor.powerfolder.server.accountcheck.TrialEndNotifier;
import de.prinonor.powerfolder.server.accountcheck.UsernameEmailLabelUpdater;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.accounts.auth.AuthChecker;
import de.prinonor.powerfolder.server.accounts.auth.FederationUtil;
import de.prinonor.powerfolder.server.accounts.auth.LdapAccountSync;
import de.prinonor.powerfolder.server.federation.AccountMerger;
import de.prinonor.powerfolder.server.federation.FederationDirectory;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.folderstats.LicenseFileManager;
import de.prinonor.powerfolder.server.mail.AvatarManager;
import de.prinonor.powerfolder.server.mail.EmailTemplate;
import de.prinonor.powerfolder.server.mail.MailSender;
import de.prinonor.powerfolder.server.mount.LdapConfigManager;
import de.prinonor.powerfolder.server.mount.ServiceLocator;
import de.prinonor.powerfolder.server.web.template.CommonTemplateVariables;
import de.prinonor.powerfolder.server.web.password.ChangePasswordServlet;
import de.prinonor.powerfolder.server.web.auth.SessionAuth;
import de.prinonor.powerfolder.server.web.setup.WebInterface;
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
import java.util.Locale;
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
 * Uses getController, getService, getDAOProvider, the log helpers and the login and permission
 * checks, none of which are declared here, so they come from BaseServerService or AccountService.
 */
public class AccountServiceImpl extends BaseServerService implements
        AccountService {

    /**
     * Query parameter names for the verification link built in createVerificationContext; TOKEN is
     * also the key that holds the token id in each token_info entry.
     */
    private static final String ACTION = "action";
    private static final String NAME = "name";
    private static final String TOKEN = "token";
    private static final String EMAIL = "email";
    private static final String VERIFY = "verify";

    /**
     * Only createVerificationContext uses this shared helper; the other mail builders create a
     * fresh CommonTemplateVariables on each call.
     */
    private CommonTemplateVariables webContextHelper;

    public AccountServiceImpl(Controller controller) {
        super(controller);
        webContextHelper = new CommonTemplateVariables(getController());
    }

    /**
     * Gatekeeper for self-registration: it throws RegisterFailedException where registerAccount
     * would return null, and it decides whether a registration mail is sent. Example: federation
     * is on, the address is not federated, both invite flags are true and DATABASE auth is
     * enabled, so invite stays true and skipInvite is true. The account is then created without a
     * mail.
     */
    @Override
    public Account register(String username, String password, boolean optIn,
        String referralCode) throws RegisterFailedException
    {
        // Registration is allowed at all only when both invite settings are on, unless the
        // federation branch below overrides this.
        boolean invite = ConfigurationEntry.SERVER_INVITE_ENABLED.getValueBoolean(getController())
                && ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED
            .getValueBoolean(getController());
        boolean skipInvite = false;
        boolean federated = false;

        // With federation on, a federated address is always allowed and gets a mail, while any
        // other address needs DATABASE auth to be enabled and gets no mail.
        if (FederationUtil.isFederationEnabled(getController())) {
            federated = new FederationDirectory(getController()).isFederatedEmail(username.trim().toLowerCase());
            skipInvite = !federated;
            if (federated) {
                invite = true;
            } else if (invite) {
                invite = AuthChecker.isAuthTypeEnabled(getController(), AuthChecker.AuthType.DATABASE);
            }
        }

        // Under Shibboleth a non-federated address gets a registration mail only when the
        // organization DAO reports it as exempt; this overrides any skipInvite set above.
        if (!federated && AuthChecker.isAuthTypeEnabled(getController(), AuthChecker.AuthType.SHIBBOLETH)) {
            skipInvite = !ControllerServices.getInstance(getController()).getOrganizationDAO().isEmailExempt(username);
        }

        if (!invite) {
            String message = username
                + ": Unable to register new account: Not allowed on this server.";
            logWarning(message);
            throw new RegisterFailedException(message);
        }

        // A null password passes this check, so only a non-null password shorter than six
        // characters is rejected. Example: "abc12" has five characters and fails, and an empty
        // username with that password reports both problems in one message.
        if (StringUtils.isEmpty(username)
            || (password != null && password.length() < 6))
        {
            StringBuilder msg = new StringBuilder();
            msg.append("Unable to register new account from ");
            msg.append(getCallSource());
            msg.append(": ");
            if (StringUtils.isEmpty(username)) {
                msg.append("The username was empty. ");
            }
            if (password != null && password.length() < 6) {
                msg.append("Password to short.");
            }
            logSevere(msg.toString());
            throw new RegisterFailedException(msg.toString());
        }
        if (!LoginUtil.isValidUsername(getController(), username)) {
            StringBuilder msg = new StringBuilder();
            msg.append("Unable to register new account from ");
            msg.append(getCallSource());
            msg.append(": Username '");
            msg.append(username);
            msg.append("' is not a valid e-mail address.");
            logSevere(msg.toString());
            throw new RegisterFailedException(msg.toString());
        }
        // Rejects only when both the username as given and its trimmed, lowercased form find an
        // existing account by display name.
        if (getAccountDAO().findByDisplayName(username) != null
            && getAccountDAO().findByDisplayName(username.trim().toLowerCase())
                != null)
        {
            StringBuilder msg = new StringBuilder();
            msg.append("Unable to register new account from ");
            msg.append(getCallSource());
            msg.append(": Username '");
            msg.append(username);
            msg.append("' already exists.");
            logSevere(msg.toString());
            throw new RegisterFailedException(msg.toString());
        }
        // Passes a null server, so the cluster picks the node. registerAccount repeats the checks
        // above and also applies the domain restriction, so it can still return null.
        return register(username, password, optIn, null, referralCode, !skipInvite);
    }

    /**
     * Registration entry point that applies the allowed-domain restriction; the optIn flag is not
     * passed on.
     */
    @Override
    public Account register(
        String username,
        String password,
        boolean optIn,
        ServerInfo server,
        String referralCode,
        boolean sendInvite)
    {
        return registerAccount(username, password, server, referralCode, sendInvite, true);
    }

    /**
     * Same as register with a server, but skips the allowed-domain restriction.
     */
    @Override
    public Account registerInvitee(
        String username,
        String password,
        boolean optIn,
        ServerInfo server,
        String referralCode,
        boolean sendInvite)
    {
        return registerAccount(username, password, server, referralCode, sendInvite, false);
    }

    /**
     * Shared registration path, returning null instead of throwing on invalid input. The order is:
     * validate, build the account, store it, optionally resync from LDAP and reload, then start
     * the mail in the background. The returned object is the reloaded one when an LDAP DN was
     * found.
     */
    @Nullable
    private Account registerAccount(
        String username,
        String password,
        ServerInfo server,
        String referralCode,
        boolean sendInvite, boolean verifyRegistrationDomain)
    {
        if (StringUtils.isEmpty(username)
            || (password != null && password.length() < 6))
        {
            logWarning("Unable to register new account '"
                + username + "' from " + getCallSource()
                + ". Password mismatch/empty.");
            return null;
        }
        if (!LoginUtil.isValidUsername(getController(), username)) {
            logWarning("Unable to register new account '"
                + username + "' from " + getCallSource()
                + ". Username is not a valid e-mail address.");
            return null;
        }

        if (getAccountDAO().findByDisplayName(username) != null
                && getAccountDAO().findByDisplayName(username.trim().toLowerCase())
                != null) {
            logWarning(username
                    + ": Unable to register new account from " + getCallSource()
                    + ". Already exists.");
            return null;
        }

        // A blank setting means no domain restriction.
        String allowedDomainsRaw = ConfigurationServerEntry.REGISTER_ACCOUNT_DOMAINS_ALLOWED.getValue(getController());
        if (verifyRegistrationDomain && StringUtils.isNotBlank(allowedDomainsRaw)) {
            // The setting is lowercased, every '@' is removed, and the result is split on commas.
            // Example: "@example.org,example.net" gives ["example.org", "example.net"].
            List<String> allowedDomains = Arrays.asList(allowedDomainsRaw.trim().toLowerCase().replace("@", "").split(","));

            String username2 = username.trim().toLowerCase();
            if (username2.indexOf('@') >= 0) {
                username2 = username2.substring(username2.indexOf('@') + 1);
            }
            if (!allowedDomains.contains(username2)) {
                StringBuilder msg = new StringBuilder();
                msg.append("Unable to register new account from ");
                msg.append(getCallSource());
                msg.append(": Username '");
                msg.append(username);
                msg.append("' not allowed to register.");
                logWarning(msg.toString());
                return null;
            }
        }

        // The account is activated at once unless REGISTER_DONT_ACTIVATE_ACCOUNTS is enabled;
        // federated accounts are activated further down regardless of this flag.
        Account account = AccountFactory.createAccountWithLanguage(getController());
        if (Feature.REGISTER_DONT_ACTIVATE_ACCOUNTS.isDisabled()) {
            // Activate account directly.
            account.setActivationDate(new Date());
        }

        if (ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(
            getController()))
        {
            // Strict security: grant general permission to create and remove folders.
            account.grant(FolderCreatePermission.INSTANCE);
            account.grant(FolderRemovePermission.INSTANCE);
        }

        // A given server is kept unless it is not a federated service and dynamic mounting is on,
        // in which case the cluster's node for new accounts replaces it; a null server always gets
        // the cluster's choice.
        ClusterService clusterService = getService(ClusterService.class);
        if (server != null) {
            // Allocate to given server.
            account.setServer(server);
            if (!server.isFederatedService()) {
                if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                    account.setServer(clusterService.getNodeForNewAccounts(null));
                }
            }
        } else {
            // Let the cluster pick a node.
            account.setServer(clusterService.getNodeForNewAccounts(null));
        }

        account.setRegisterDate(new Date());
        // The username is stored lowercased and trimmed, so later lookups use that form.
        account.setUsername(username.toLowerCase().trim());
        account.setPasswordSalted(password);
        // The password is salted into the account before a federation DN is looked up. Nulling the
        // local variable affects only the mail below, which is skipped anyway when a DN exists.
        boolean hasLdapDN = false;
        if (FederationUtil.isFederationEnabled(getController())) {
            String ldapDN = new FederationDirectory(getController()).findLdapDN(account.getUsername());
            if (StringUtils.isNotBlank(ldapDN)) {
                account.setLdapDN(ldapDN);
                hasLdapDN = true;
                password = null;
            }
        }
        // Copies the organization of the currently logged-in caller, if there is one, onto the new
        // account.
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_INHERIT_ORGANIZATION.getValueBoolean(getController())
            && getAccount() != null)
        {
            // inherit organization
            account.setOrganizationOID(getAccount().getOrganizationOID());
        }

        // Sets the initial storage size and validity period for non-federated accounts.
        if (!account.isFederatedAccount()) {
            Integer osMB = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(getController());
            Integer days = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS.getValueInt(getController());
            Date validTill = null;
            // A positive day count sets the expiry that many days ahead, and a count below -1 sets
            // a date in the past; 0 and -1 leave validTill null. Example: 30 days gives now +
            // 2,592,000,000 ms, and -2 gives two days ago.
            if (days > 0) {
                validTill = new Date(System.currentTimeMillis() + (86400000L * days));
            } else if (days < -1) {
                validTill = new Date(System.currentTimeMillis() + (86400000L * days));
            }
            // Converts megabytes to bytes. Example: 500 MB becomes 524,288,000 bytes.
            account.getOSSubscription().setStorageSize(1024L * 1024L * osMB);
            account.getOSSubscription().setValidTill(validTill);
        }

        if (StringUtils.isNotBlank(referralCode)) {
            // The anonymous class cannot capture account directly because account is reassigned
            // after the LDAP reload, so a final copy is captured; the referral then runs off the
            // calling thread.
            final Account accountCopy = account;
            Runnable referralRunner = new Runnable() {
                @Override
                public void run() {
                    getService(ReferralService.class).referByCode(accountCopy, referralCode);
                }
            };
            getController().getIOProvider().startIO(referralRunner);
        }

        // Auto-renew gets the configured computer count, and the third argument is true only when
        // the license MB setting is zero or less.
        Integer licCount = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS.getValueInt(getController());
        boolean loose = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_MB.getValueInt(getController()) > 0;
        account.setAutoRenew(licCount, null, !loose);
        // A folder limit from configuration applies only to non-pro accounts whose limit is still
        // unlimited; pro accounts are always set to unlimited.
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.hasNonBlankValue(getController())
                && !account.isProUser() && account.isMaxFoldersUnlimited()) {
            account.setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(getController()));
        } else if (account.isProUser()) {
            account.setMaxFoldersUnlimited();
        }

        // The language is taken from the current HTTP request's translator only when the account
        // is stored locally and a request is in progress. A RuntimeException here is logged and
        // registration continues.
        if (server == null || server.isClusterServer()) {
            // Set locale of freshly registered account.
            // Only possible if it's stored locally
            HttpServletRequest req = SessionAuth.getCurrentRequest();
            if (req != null) {
                try {
                    Translator translator = Translator.findOrCreate(
                        req, getDAOProvider().getConfigDAO().getLocaleProvider(), getAccount());
                    if (translator != null) {
                        Locale locale = translator.getLocale();
                        if (locale != null) {
                            account.setLanguage(locale.getLanguage());
                        }
                    }
                } catch (RuntimeException e) {
                    logWarning("Could not set language to new account " + account.getUsername(), e);
                }
            }
        }
        
        if (account.isFederatedAccount()) {
            account.setActivationDate(new Date());
        }
        // The account must be stored before the LDAP sync so that it can be reloaded by OID
        // afterwards.
        getAccountDAO().store(account);
        
        // Every LDAP configuration is tried, and each one that returns an account stores it, so a
        // later configuration can overwrite an earlier result. A failure in one configuration is
        // logged and the others are still tried.
        if (hasLdapDN) {
            boolean success = false;
            for (LDAPConfiguration conf : LdapConfigManager.getInstance(getController()).getConfigurations()) {
                try {
                    LdapAccountSync sync = new LdapAccountSync(getController(), conf);
                    Account fa = sync.syncFromLdap(account.getUsername(), account.getLdapDN());
                    if (fa != null) {
                        success = true;
                        getAccountDAO().store(fa);
                    }
                } catch (RuntimeException e) {
                    logWarning(account.getUsername() + "Unable to sync account details from LDAP with DN: " + account.getLdapDN(), e);
                }
            }
            if (!success) {
                logWarning(account.getUsername() + "Unable to sync account details from LDAP with DN: " + account.getLdapDN());
            }
            // Replaces the in-memory account with the stored version so that the caller sees the
            // LDAP-synced fields.
            account = getAccountDAO().getAccountByOid(account.getOID());
        }

        logInfo("Registered new account '" + account.getUsername()
            + "' hosted on " + account.getServer());

        // A valid e-mail username that the organization DAO marks as exempt suppresses the welcome
        // mail.
        boolean skipWelcome = false;
        if (Util.isValidEmail(account.getUsername())) {
            skipWelcome = getDAOProvider().getOrganizationDAO().isEmailExempt(account.getUsername());
        }
        // The registration token mail goes out only for non-LDAP, non-exempt, non-federated
        // accounts and only when the caller asked for it.
        if (!hasLdapDN && !skipWelcome && !account.isFederatedAccount() && sendInvite) {
            // Final copies are needed because both account and password are reassigned earlier in
            // this method.
            final Account accountForMail = account;
            final String passwordForMail = password;
            Runnable sendEmailRunner = new Runnable() {
                @Override
                public void run() {
                    sendRegistrationToken(accountForMail, passwordForMail);
                }
            };
            getController().getIOProvider().startIO(sendEmailRunner);
        }
        return account;
    }

    /**
     * Delegates directly to SecurityService, which works out the details itself.
     */
    @Override
    public AccountDetails getAccountDetails() {
        SecurityService securityService = getService(SecurityService.class);
        return securityService.getAccountDetails();
    }

    /**
     * Persists the account only when removeDevice reports that a device was actually removed. The
     * session with the member's id is deleted only when it exists and is inactive, so an active
     * session stays.
     */
    @Override
    public void removeComputer(MemberInfo mi) {
        Account a = requiresLogin();
        if (a.removeDevice(mi)) {
            getDAOProvider().getAccountDAO().store(a);
        }
        Session s = getDAOProvider().getSessionDAO().findById(mi.getId());
        if (s != null && !s.isActive()) {
            getDAOProvider().getSessionDAO().delete(s);
        }
    }

    /**
     * Sends one invitation mail per non-blank address, trimmed, and returns false if any address
     * failed; a null collection is rejected. The sender is the account's username when that is a
     * valid address; otherwise it is the server's from address with the username as display name.
     */
    @Override
    @Deprecated
    public boolean tellFriend(Collection<String> emails, String message) {
        Reject.ifNull(emails, "Emails null");
        boolean succeeded = true;
        Account a = getAccount();
        for (String eMail : emails) {
            if (StringUtils.isBlank(eMail)) {
                continue;
            }
            eMail = eMail.trim();
            VelocityContext velocityContext = new VelocityContext();
            new CommonTemplateVariables(getController()).
                addTemplateVariables(velocityContext, a);
            velocityContext.put("sender",
                VelocityTools.escapeXSite(a.getUsername()));
            velocityContext.put("language", a.getLanguage());
            velocityContext.put("registerURL",
                WebInterface.getRegisterUrl(getController(), a.getOID()));
            velocityContext.put("target", eMail);
            Translator translator = Translator.findOrCreate(
                    null, getDAOProvider().getConfigDAO().getLocaleProvider(), a);
            velocityContext.put("t", translator);
            if (StringUtils.isNotBlank(message)) {
                velocityContext.put("message",
                    VelocityTools.escapeXSite(message));
            } else {
                velocityContext.put("message", "");
            }
            String text = EmailTemplate.TELL_FRIEND.render(getController(), velocityContext, a);
            MimeMessage msg = MailSender.getInstance(getController()).createMessage(eMail, translator.get("mail.subject.tell_friend"), text);
            try {
                InternetAddress from;
                if (MailSender.isValidEmail(a.getUsername())) {
                    from = new InternetAddress(a.getUsername());
                } else {
                    from = MailSender.getInstance(getController()).getFromAddress();
                    from.setPersonal(a.getUsername(), "UTF-8");
                }
                msg.setFrom(from);
                msg.saveChanges();
            } catch (Exception e) {
                logWarning("Failed to send email to " + eMail + ". " + e, e);
                succeeded = false;
            }
            if (MailSender.getInstance(getController()).send(msg)) {
                logFine("Tell a friend message send to " + eMail
                        + ". From: " + a.getUsername());
            } else {
                succeeded = false;
                logWarning("Failed to send email to " + eMail);
            }
        }
        return succeeded;
    }

    /**
     * Builds the checker list once per call and runs every checker on each non-null account in
     * turn. An exception from one checker is logged, and the next checker and account still run.
     * The loop stops early once the controller is not started or is shutting down, which is
     * checked before each account.
     */
    @Override
    public void checkAccounts(Collection<Account> accounts) {
        Reject.ifNull(accounts, "Accounts is null");
        List<AccountChecker> checkers = createAccountCheckers();
        for (Account account : accounts) {
            if (account == null) {
                continue;
            }
            if (!getController().isStarted() || getController().isShuttingDown()) {
                // Fast exit, nothing to do anymore.
                return;
            }
            for (AccountChecker accountChecker : checkers) {
                try {
                    accountChecker.checkAccount(account);
                } catch (RemoteCallException e) {
                    logWarning(e);
                } catch (RuntimeException e) {
                    logSevere("RuntimeException while checking " + account
                            + ": " + e, e);
                }
            }
        }
    }

    /**
     * Assembles the checkers in the order they run on each account; only the storage, license,
     * offline, label and duplicate-folder checkers are added unconditionally.
     */
    private List<AccountChecker> createAccountCheckers() {
        List<AccountChecker> list = new ArrayList<AccountChecker>();
        list.add(new StorageQuotaNotifier(getController()));
        list.add(new AccountLicenseChecker(getController()));
        list.add(new OfflineAccountAlert(getController()));
        if (ConfigurationServerEntry.ECOMMERCE_ENABLED.getValueBoolean(getController())) {
            list.add(new ProductExpiryNotifier(getController()));
            list.add(new TrialEndNotifier(getController()));
            list.add(new AccountQuotaReset(getController()));
        }
        list.add(new UsernameEmailLabelUpdater(getController()));
        if (ConfigurationServerEntry.AUTO_REMOVE_FOLDERS.getValueBoolean(getController())) {
            list.add(new AccountRemovalTask(getController()));
        }
        list.add(new DuplicateFolderCheck(getController()));
        if (ConfigurationServerEntry.FOLDER_STORAGE_PATH_CHECK.getValueBoolean(getController()) ||
            ConfigurationServerEntry.FOLDER_STORAGE_PATH_REPORT.getValueBoolean(getController())) {
            list.add(new StoragePathCheck(getController()));
        }
        if (ConfigurationServerEntry.ENCRYPTED_FOLDER_CHECK.getValueBoolean(getController())
            && ConfigurationEntry.ENCRYPTED_STORAGE.getValueBoolean(getController())
            && ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE.hasNonBlankValue(getController()))
        {
            list.add(new FolderEncryptionCheck(getController()));
        }
        // When both federation and merging are on, the always-merge setting wins over the nightly
        // one; with neither set, no merge task is added and a warning is logged on every build of
        // the list.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())
            && ConfigurationEntry.SERVER_FEDERATED_MERGE.getValueBoolean(getController()))
        {
            if (ConfigurationEntry.SERVER_FEDERATED_MERGE_ALWAYS.getValueBoolean(getController())) {
                list.add(FederationMergeTask.create(getController()));
            } else if (ConfigurationEntry.SERVER_FEDERATED_MERGE_AT_NIGHT.getValueBoolean(getController())) {
                list.add(FederationMergeTask.createNightly(getController()));
            } else {
                logWarning("Federation merge accounts is not active. Please check config entries beginning with server.federation.auto_merge_accounts");
            }
        }
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            list.add(new ServiceMigrationMounter(getController()));
        }

        if (ConfigurationEntry.SERVER_SYNC_MANDATORY.getValueBoolean(getController())) {
            list.add(new CloudFolderCleanupTask(getController()));
        }

        return list;
    }

    /**
     * Admin-only. Usage is spaceUsed × 100 / storage size, for example 950 MB used of 1000 MB
     * gives 95%, which counts as over the 90% limit. The account is fully enabled when disabled,
     * or when it was warned and is now under 90%; otherwise only sync is re-enabled and the count
     * of folders is logged. A zero storage size makes the double ratio Infinity, or NaN when
     * nothing is used, and NaN compares false.
     */
    @Override
    public void enableAccount(AccountDetails accountDetails) {
        requiredAdminPermission();
        Account a = accountDetails.getAccount();

        double disPercent = accountDetails.getSpaceUsed() * 100.0 / a.getOSSubscription().getStorageSize();
        boolean overLimitOnDisabled = disPercent >= 90.0;
        boolean warnedAccount = a.getOSSubscription().isWarnedUsage();

        if (a.getOSSubscription().isDisabled() || (!overLimitOnDisabled && warnedAccount)) {
            logInfo("Enabling: " + a);
            a.enable(getController());
            AccountDAO dao = getDAOProvider().getAccountDAO();
            dao.store(a);
        } else {
            int noFolders = a.enableSync(getController());
            if (noFolders > 0) {
                logInfo("Activated sync on " + noFolders + " folders for " + a);
            }
        }
    }

    /**
     * Returns null when input is missing or the master is federated, and returns an empty list
     * when the merge ran or nothing was left to merge. For a non-admin caller it returns the OIDs
     * that fail the auth rules and then merges nothing. On success the accounts are stored as
     * sub-accounts of the master, and their usernames and e-mails are merged into it.
     */
    @Override
    public List<String> mergeAccounts(Account master,
                                      Account... accounts)
    {
        if (master == null || accounts == null || accounts.length == 0) {
            logWarning("Failed to merge accounts. Can't find all merge accounts!");
            return null;
        }
        if (master.isFederatedAccount()) {
            logWarning("Failed to merge accounts. Merge of federated accounts not supported!");
            return null;
        }

        // Fills in the master's LDAP DN from the federation directory when it is blank; this
        // happens before storing, so the DN is persisted with the merge.
        if (StringUtils.isBlank(master.getLdapDN())) {
            // Try to get LDAP_DN
            String dn = new FederationDirectory(getController()).findLdapDN(master.getUsername());
            if (StringUtils.isNotBlank(dn)) {
                master.setLdapDN(dn);
            }
        }

        // Remove federated accounts
        for (int i = 0; i < accounts.length; i++) {
            // ArrayUtils.remove returns a new, shorter array, so the index is stepped back to
            // recheck the element that shifted into this slot.
            if (accounts[i].isFederatedAccount()) {
                accounts = (Account[]) ArrayUtils.remove(accounts, i);
                i--;
            }
        }
        if (accounts.length == 0) {
            return Collections.emptyList();
        }

        // getAccount() is the calling account here, not the master, so the admin exemption depends
        // on who requests the merge.
        if (!getAccount().hasPermission(AdminPermission.INSTANCE)) {
            // Non-admins may only merge accounts that pass the authentication checks
            List<String> unmergeable = findUnmergeableAccountOids(master, accounts);
            if (!unmergeable.isEmpty()) {
                return unmergeable;
            }
        }

        getAccountDAO().storeWithSubAccounts(master, accounts);
        for (Account account2 : accounts) {
            AccountMerger merger = new AccountMerger(getController());
            merger.mergeUsername(master, account2.getUsername());
            if (!account2.getEmails().isEmpty()) {
                merger.mergeEmails(master, account2.getEmails().toArray(new String[0]));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Collects the OIDs of accounts that may not be merged into the master. Database-auth accounts
     * always pass. An LDAP–LDAP or Shibboleth–Shibboleth pair passes only when its config flag
     * allows it, and any account that does not reach a continue is added. Example: an LDAP master
     * with a Shibboleth candidate matches neither pair, so it is added.
     */
    @NotNull
    private List<String> findUnmergeableAccountOids(@NotNull Account master, @NotNull Account... accounts) {
        List<String> badAccountOids = new ArrayList<String>();
        for (Account aMerge : accounts) {
            if (aMerge.authByDatabase()) {
                continue;
            }

            if (aMerge.authByLDAP() && master.authByLDAP()) {
                if (ConfigurationServerEntry.MERGE_LDAP_ACCOUNTS_ALLOWED.getValueBoolean(getController())) {
                    continue;
                } else {
                    badAccountOids.add(aMerge.getOID());
                }
            }

            if (aMerge.authByShibboleth() && master.authByShibboleth()) {
                if (ConfigurationServerEntry.MERGE_SHIBBOLETH_ACCOUNTS_ALLOWED.getValueBoolean(getController())) {
                    continue;
                } else {
                    badAccountOids.add(aMerge.getOID());
                }
            }

            badAccountOids.add(aMerge.getOID());
        }
        return badAccountOids;
    }

    /**
     * Treats the array as the full wanted address list. Existing addresses not named become
     * obsolete, and named addresses not already present become new. Example: with two stored
     * addresses and a null array, both are obsolete and get removed. Obsolete addresses are
     * removed only when there is no new address; otherwise this call leaves them in place.
     */
    @Override
    @NotNull
    public UpdateEmailResponse updateEmails(@NotNull Account requestor, @Nullable String[] emails) {

        Set<String> obsoleteEmails = new HashSet<String>(requestor.getRawEmails());
        Set<String> newEmails = new HashSet<String>();
        partitionEmails(requestor, emails, obsoleteEmails, newEmails);

        if (newEmails.isEmpty() && obsoleteEmails.isEmpty()) {
            return UpdateEmailResponse.createNothingChanged();
        }
        if (newEmails.isEmpty()) { //equivalent to obsoleteEmails only set
            removeEmails(requestor, obsoleteEmails);
            return UpdateEmailResponse.createRemovedEmails(obsoleteEmails);
        }

        // Order matters: mergeExistingAccounts removes addresses owned by other accounts from
        // newEmails, so processNewEmails sends add-address tokens only for the remainder. A merge
        // result, when present, is returned instead of the add result.
        final UpdateEmailResponse mergeResult = mergeExistingAccounts(requestor, newEmails);
        final UpdateEmailResponse addResult = processNewEmails(requestor, newEmails);

        if (mergeResult != null) {
            return mergeResult;
        }
        return addResult;
    }


    /**
     * The three getAll overloads check for admin permission, then return the DAO's filter result
     * unchanged.
     */
    @Override
    public List<Account> getAll(AccountFilterModel filter) {
        requiredAdminPermission();
        return getDAOProvider().getAccountDAO().findByFilter(filter);
    }

    @Override
    public List<Group> getAll(GroupFilterModel filter) {
        requiredAdminPermission();
        return getDAOProvider().getGroupDAO().getGroups(filter);
    }

    @Override
    public List<Organization> getAll(OrganizationFilterModel filter) {
        requiredAdminPermission();
        return getDAOProvider().getOrganizationDAO().findByFilter(filter);
    }

    /**
     * Admin-only; rejects an account info whose OID no longer resolves before querying
     * invitations.
     */
    @Override
    public Collection<Invitation> getInvitationsFor(AccountInfo account) {
        requiredAdminPermission();
        Account user = getAccountDAO().getAccountByOid(account.getOID());
        Reject.ifNull(user, "Account not found");
        return getDAOProvider().getInvitationDAO().findInvitationsFor(user);
    }

    /**
     * Admin-only; resolves the account by OID and returns its tokens, rejecting an unknown
     * account.
     */
    @Override
    public Collection<Token> getTokensFor(AccountInfo account) {
        requiredAdminPermission();
        Account user = getAccountDAO().getAccountByOid(account.getOID());
        Reject.ifNull(user, "Account not found");
        return getDAOProvider().getTokenDAO().findByAccountOid(user.getOID());
    }

    /**
     * Admin-only; an unknown organization id throws IllegalStateException, and the change is
     * logged at warning level.
     */
    @Override
    public void setOrganizationValidTill(String organizationID, Date validTill) {
        requiredAdminPermission();
        Organization organization = getDAOProvider().getOrganizationDAO().findByOid(organizationID);
        if (organization == null) {
            throw new IllegalStateException("Organization not found with ID=" + organizationID);
        }
        logWarning(organization.getName() + ": Set valid till to " + validTill);
        organization.getOSSubscription().setValidTill(validTill);
        getDAOProvider().getOrganizationDAO().store(organization);
    }

    /**
     * Requires admin rights on this organization and refuses the caller's own organization.
     * Accounts, groups and folder settings are collected before deleting anything. Folders go
     * first, then accounts, groups and the organization, each followed by its avatar, and avatar
     * IO errors are only logged. The caller's group removals and revocations are persisted only
     * when the final branch stores the caller.
     */
    @Override
    public void deleteOrganization(String organizationID) {
        Reject.ifBlank(organizationID, "organizationID");
        Account a = requiresPermission(new OrganizationAdminPermission(organizationID));
        if (organizationID.equals(a.getOrganizationOID())) {
            logWarning(a.getUsername() + ": Not allowed to delete own organization ID=" + organizationID);
            throw new IllegalStateException(a.getUsername() +
                    ": Not allowed to delete own organization ID=" + organizationID);
        }
        Organization organization = getDAOProvider().getOrganizationDAO().findByOid(organizationID);
        if (organization == null) {
            throw new IllegalStateException("Organization not found with ID=" + organizationID);
        }
        AccountFilterModel accountFilterModel = new AccountFilterModel();
        accountFilterModel.setMemberOfOrganizationOID(organization.getOID());
        Collection<Account> accounts = getDAOProvider().getAccountDAO().findByFilter(accountFilterModel);

        GroupFilterModel groupFilterModel = new GroupFilterModel();
        groupFilterModel.setMemberOfOrganizationOID(organization.getOID());
        Collection<Group> groups = getDAOProvider().getGroupDAO().getGroups(groupFilterModel);

        FolderSettingsFilterModel folderSettingsFilterModel = new FolderSettingsFilterModel();
        folderSettingsFilterModel.setMemberOfOrganizationOID(organization.getOID());
        Collection<FolderSettings> folderSettings = getDAOProvider().getFolderSettingsDAO().findByFilter(folderSettingsFilterModel);

        logInfo(String.format("Organization#delete - called by [ %s ] for %s. Also deleting %s accounts, %s groups and %s folders",
                a.getDisplayName(), organization.getName(), accounts.size(), groups.size(), folderSettings.size()));

        // First delete all folders
        for (FolderSettings fs : folderSettings) {
            // Each folder is removed through FolderService before its settings record is deleted,
            // so the folder is looked up while its settings still exist.
            getService(FolderService.class).removeFolder(fs.getFolder(), true, true);
            getDAOProvider().getFolderSettingsDAO().delete(fs);
        }

        for (Account account : accounts) {
            getDAOProvider().getAccountDAO().delete(account);
            try {
                AvatarManager.getInstance(getController()).deleteAvatar(account.getOID());
            } catch (IOException e) {
                logWarning(account.getUsername() + ": Unable to delete avatar. " + e);
            }
        }

        for (Group group : groups) {
            getDAOProvider().getGroupDAO().delete(group);
            try {
                AvatarManager.getInstance(getController()).deleteAvatar(group.getOID());
            } catch (IOException e) {
                logWarning(group.getName() + ": Unable to delete group avatar. " + e);
            }
            a.removeGroup(group);
            a.revoke(new GroupAdminPermission(group));
        }

        getDAOProvider().getOrganizationDAO().delete(organization);

        try {
            AvatarManager.getInstance(getController()).deleteAvatar(organization.getOID());
        } catch (IOException e) {
            logWarning(organization.getName() + ": Unable to delete organization avatar. " + e);
        }

        // Only callers who can create organizations but are not admins lose the admin permission
        // for the deleted organization; this is the only place the caller account is stored.
        if (a.hasPermission(OrganizationCreatePermission.INSTANCE) &&
                !a.hasPermission(AdminPermission.INSTANCE)) {
            // Revoke permission to manage this organization
            a.revoke(new OrganizationAdminPermission(organization.getOID()));
            getDAOProvider().getAccountDAO().store(a);
        }
    }

    /**
     * Admin-only and refused for federated accounts. Each charged folder is removed through
     * whichever folder service hosts it, and folders with no located service are skipped. The
     * account is deleted before its avatar, and any avatar failure is only logged.
     */
    public void closeAccount(Account account) {
        requiredAdminPermission();
        Reject.ifNull(account, "Account");
        Reject.ifTrue(account.isFederatedAccount(), "Federated account");
        for (FolderInfo fi : account.getFoldersCharged()) {
            FolderService mountedFolder = ServiceLocator.findFolderService(getController(), fi);
            if (mountedFolder != null) {
                mountedFolder.removeFolder(fi, true, true);
            }
        }
        getDAOProvider().getAccountDAO().delete(account);
        logInfo(account + ": Account closed");
        // Delete avatar afterwards
        try {
            AvatarManager.getInstance(getController()).deleteAvatar(account.getOID());
        } catch (Exception e) {
            logInfo(account + ": Could not delete avatar. " + e);
        }
    }

    /**
     * Reads the license keys of the logged-in account.
     */
    @Override
    public List<String> getLicenseKeyContents() {
        Account account = requiresLogin();
        LicenseFileManager licenseFileMgr = new LicenseFileManager(
            getController());
        return licenseFileMgr.readLicenseKeys(account);
    }

    /**
     * Returns false when the account has no primary e-mail or the template or message cannot be
     * built. Once a message exists it returns true whatever send reports. The plain password goes
     * into the template and may be null. inviteToken must be non-null because isEmpty is called on
     * it.
     */
    public boolean sendWelcomeEmail(Account a, String password, String inviteToken) {
        MailSender mailSender = MailSender.getInstance(getController());
        String mailTarget = mailSender.getPrimaryEmail(a);
        if (mailTarget == null) {
            logWarning("Not sending welcome email to " + a
                    + ". Email not found");
            return false;
        }

        VelocityContext context = new VelocityContext();
        new CommonTemplateVariables(getController()).
                addTemplateVariables(context, a);
        String title = ConfigurationServerEntry.WEB_TITLE
                .getValue(getController());
        context.put("title", title);
        context.put("account", a);
        context.put("resetURL",
                ChangePasswordServlet.getResetUrl(getController(), a));
        context.put("username", VelocityTools.escapeXSite(a.getUsername()));
        context.put("name", VelocityTools.escapeXSite(a.getDisplayName()));
        context.put("password", password);
        context.put("daysLeft", a.getOSSubscription().getDaysLeft());
        context.put("language", a.getLanguage());
        context.put("target", a.getUsername());
        if (!inviteToken.isEmpty()) {
            context.put("inviteToken", inviteToken);
        }
        Translator translator = Translator.findOrCreate(
                null, getDAOProvider().getConfigDAO().getLocaleProvider(), a);
        context.put("t", translator);
        String text = EmailTemplate.REGISTATION.render(getController(), context, a);
        if (text == null) {
            return false;
        }
        MimeMessage msg = mailSender.createMessage(mailTarget, translator.get("mail.subject.registration", context.get("title")), text);
        if (msg == null) {
            return false;
        }
        mailSender.send(msg);
        return true;
    }

    /**
     * The token is stored before the mail is built so that the secret in the mail already refers
     * to a saved token; whether the mail was sent is not reported.
     */
    public void sendRegistrationToken(Account a, String password) {
        Token t = Token.newRegistrationToken(a.createInfo());
        String inviteToken = t.generateSecret();
        getDAOProvider().getTokenDAO().store(t);
        sendWelcomeEmail(a, password, inviteToken);
    }

    /**
     * Shorthand for the account DAO, used throughout this class.
     */
    private AccountDAO getAccountDAO() {
        return getDAOProvider().getAccountDAO();
    }

    @Override
    @Deprecated
    public String getClientSkinName(AccountInfo accountInfo) {
        return new CommonTemplateVariables(getController()).getSkinName(accountInfo);
    }

    /**
     * Only logged-in, non-admin, database-auth accounts may request closing; the token is stored
     * before the confirmation mail carries its secret.
     */
    @Override
    public void requestToCloseOwnAccount() {
        Account a = requiresLogin();
        Reject.ifTrue(a.hasPermission(AdminPermission.INSTANCE), "Unable to close admin account");
        Reject.ifFalse(a.authByDatabase(), "Unable to close non database account");
        Token t = Token.newCloseAccountToken(a.createInfo());
        String token = t.generateSecret();
        getDAOProvider().getTokenDAO().store(t);
        sendCloseAccountEmail(a, token);
    }

    /**
     * Same pattern as sendWelcomeEmail, but the template receives the close-account secret; the
     * requester ignores the returned result.
     */
    private boolean sendCloseAccountEmail(Account a, String token) {
        Reject.ifNull(a, "Account");
        Reject.ifBlank(token, "closeAccountConfirmToken");
        MailSender mailSender = MailSender.getInstance(getController());
        String mailTarget = mailSender.getPrimaryEmail(a);
        if (mailTarget == null) {
            logWarning("Not sending close account email to " + a
                    + ". Email not found");
            return false;
        }
        VelocityContext context = new VelocityContext();
        new CommonTemplateVariables(getController()).
                addTemplateVariables(context, a);
        String title = ConfigurationServerEntry.WEB_TITLE
                .getValue(getController());
        context.put("title", title);
        context.put("name", VelocityTools.escapeXSite(a.getDisplayName()));
        context.put("target", a.getUsername());
        context.put("closeAccountConfirmToken", token);
        Translator translator = Translator.findOrCreate(
                null, getDAOProvider().getConfigDAO().getLocaleProvider(), a);
        context.put("t", translator);
        String text = EmailTemplate.CLOSE_ACCOUNT.render(getController(), context, a);
        if (text == null) {
            return false;
        }
        MimeMessage msg = mailSender.createMessage(mailTarget,
                translator.get("mail.subject.close.account", context.get("title")), text);
        if (msg == null) {
            return false;
        }
        mailSender.send(msg);
        return true;
    }

    /**
     * For LDAP or Shibboleth requestors, federated addresses are refused and dropped from
     * newEmails, iterating over a copy so removal is legal. Tokens are still sent for the
     * remaining addresses, but the response then reports only the refused ones.
     */
    @NotNull
    private UpdateEmailResponse processNewEmails(@NotNull Account requestor, @NotNull Set<String> newEmails) {
        Set<String> notAllowed = new HashSet<String>();
        FederationDirectory fDir = new FederationDirectory(getController());

        if (requestor.authByLDAP() || requestor.authByShibboleth()) {
            for (String newEmail : new HashSet<String>(newEmails)) {
                if (fDir.isFederatedEmail(newEmail)) {
                    notAllowed.add(newEmail);
                    newEmails.remove(newEmail);
                }
            }
        }

        sendAddEmailTokens(requestor, newEmails.toArray(new String[0]));

        if (!notAllowed.isEmpty()) {
            return UpdateEmailResponse.createNotAllowed(notAllowed, "addEmail");
        }
        return UpdateEmailResponse.createEmailVerificationNeeded(newEmails);
    }

    /**
     * Looks up an account by the address given as OID. A pair that fails the auth rules is refused
     * only when merging is disabled; otherwise, and for every mergeable pair, a merge is requested
     * and the address leaves newEmails. A refusal outranks merge requests, and null means no
     * address matched an account.
     */
    @Nullable
    private UpdateEmailResponse mergeExistingAccounts(@NotNull Account requestor, @NotNull Set<String> newEmails) {
        Set<String> merge = new HashSet<String>();
        Set<String> notAllowed = new HashSet<String>();

        boolean allowMerge = ConfigurationServerEntry.MERGE_ACCOUNTS_ENABLED.getValueBoolean(getController());

        for (String newEmail : new HashSet<String>(newEmails)) {
            Account oldAccount = getAccountDAO().findByOID(newEmail);
            if (oldAccount == null) {
                continue;
            }
            List<String> unmergeable = findUnmergeableAccountOids(requestor, oldAccount);
            if (!unmergeable.isEmpty()) {
                if (!allowMerge) {
                    notAllowed.add(newEmail);
                    newEmails.remove(newEmail);
                    continue;
                }
            }
            requestAccountMerge(requestor, oldAccount, newEmail);
            merge.add(newEmail);
            newEmails.remove(newEmail);
        }

        if (!notAllowed.isEmpty()) {
            return UpdateEmailResponse.createNotAllowed(notAllowed, "merge");
        }
        if (!merge.isEmpty()) {
            return UpdateEmailResponse.createMergeVerificationNeeded(merge);
        }
        return null;
    }

    /**
     * Reuses the pending merge token recorded under the owner's OID, or creates one and records it
     * before storing it. The mail goes to the address in the background, and the requestor is
     * stored so that the new token_info entry persists.
     */
    private void requestAccountMerge(@NotNull Account requestor, @NotNull Account emailOwner, @NotNull String address) {
        Token token = findPendingToken(requestor, emailOwner.getOID(), "merge");
        if (token == null) {
            token = Token.newMergeToken(requestor.createInfo(), requestor.getOID());
            storeTokenInfo(requestor, emailOwner.getOID(), token, "merge");
            getDAOProvider().getTokenDAO().store(token);
        }
        final Token t = token;

        getController().getIOProvider().startIO(new Runnable() {
            @Override
            public void run() {
                sendTokenEmail(requestor, address, t, "merge");
            }
        });
        getAccountDAO().store(requestor);
    }

    /**
     * Same reuse-or-create logic per recipient, keyed by the address itself. The requestor is
     * stored once after all tokens exist, and each mail is sent on the IO provider.
     */
    private void sendAddEmailTokens(@NotNull Account requestor, @NotNull String... recipients) {
        for (final String mail : recipients) {
            Token token = findPendingToken(requestor, mail, "addEmail");
            if (token == null) {
                token = Token.newAddEmailToken(requestor.createInfo(), mail);
                storeTokenInfo(requestor, mail, token, "addEmail");
                getDAOProvider().getTokenDAO().store(token);
            }
            final Token t = token;
            getController().getIOProvider().startIO(new Runnable() {
                @Override
                public void run() {
                    sendTokenEmail(requestor, mail, t, "addEmail");
                }
            });
        }
        getAccountDAO().store(requestor);
    }

    /**
     * Scans the requestor's token_info array and returns the token of the first entry whose
     * account and type match. A missing array returns null, and non-object entries are skipped.
     * The token DAO may still return null if the stored id is no longer found.
     */
    private Token findPendingToken(@NotNull Account requestor, @NotNull String mail, @NotNull String type) {
        JSONObject json = requestor.getJSONObject();
        JSONArray ja;
        String tokenId = null;
        try {
            ja = json.getJSONArray("token_info");
        } catch (JSONException e) {
            return null;
        }
        for (int i = 0; i < ja.length(); i++) {
            JSONObject e2;
            try {
                e2 = ja.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }
            if (mail.equals(e2.optString("account"))
                    && type.equals(e2.optString("type"))) {
                tokenId = e2.optString(TOKEN);
                if (tokenId == null) {
                    return null;
                } else {
                    return getDAOProvider().getTokenDAO().findById(tokenId);
                }
            }
        }
        return null;
    }

    /**
     * Appends one {type, token id, account} entry, creating the array on first use. The JSON is
     * written back with setJSONObject, so the change holds whether or not getJSONObject returns a
     * live object. On a JSON error nothing is recorded, so the next request creates a new token.
     * Nothing in this class removes entries.
     */
    private void storeTokenInfo(@NotNull Account requestor, @NotNull String mail, @NotNull Token token, @NotNull String type) {
        JSONArray ja = null;
        try {
            JSONObject subJson = new JSONObject();
            subJson.put("type", type);
            subJson.put(TOKEN, token.getId());
            subJson.put("account", mail);
            JSONObject json = requestor.getJSONObject();
            try {
                ja = json.getJSONArray("token_info");
            } catch (JSONException e) {
                // No token info stored yet
            }
            if (ja == null) {
                ja = new JSONArray();
            }
            ja.put(subJson);
            json.put("token_info", ja);
            requestor.setJSONObject(json);
        } catch (JSONException e) {
            // Token info is not stored on JSON errors
        }
    }

    /**
     * Removes each address and then stores the account once.
     */
    private void removeEmails(@NotNull Account requestor, @NotNull Set<String> obsoleteMails) {
        for (String mail : obsoleteMails) {
            requestor.removeEmail(mail);
        }
        getAccountDAO().store(requestor);
    }

    private void partitionEmails(@NotNull Account requestor, @Nullable String[] emails, @NotNull Set<String> obsoleteMails, @NotNull Set<String> newMails) {
        if (null == emails) {
            return;
        }
        for (String rawMail : emails) {
            if (null != rawMail) {
                boolean found = false;
                for (String existingMail : requestor.getRawEmails()) {
                    if (existingMail.startsWith(rawMail.trim().toLowerCase())) {
                        obsoleteMails.remove(existingMail);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    newMails.add(rawMail);
                }
            }
        }
    }

    /**
     * The type is compared case-insensitively with "addEmail", and every other type gets the merge
     * template and subject.
     */
    private void sendTokenEmail(@NotNull Account requestor, @NotNull String email, @NotNull Token token, @NotNull String type) {
        VelocityContext context = createVerificationContext(requestor, token, email);
        Translator translator = Translator.findOrCreate(
                null, getDAOProvider().getConfigDAO().getLocaleProvider(), requestor);
        context.put("t", translator);
        MailSender sender = MailSender.getInstance(getController());

        EmailTemplate emailTemplate;
        String emailSubject;
        if ("addEmail".equalsIgnoreCase(type)) {
            emailTemplate = EmailTemplate.ADD_EMAIL_ADDRESS;
            emailSubject = translator.get("mail.subject.add_email_address");
        } else {
            emailTemplate = EmailTemplate.MERGE;
            emailSubject = translator.get("mail.subject.merge_accounts");
        }
        String mailBody = emailTemplate.render(getController(), context, requestor);
        sender.sendEmail(email, emailSubject, mailBody);
    }

    /**
     * Builds the mail context with the verification link. The link goes to the public URL for path
     * wapi/accounts, with parameters action=verify, name, token and email. It carries the token
     * id, not a generated secret. If the URI cannot be built, verify_link is left out and only a
     * warning is logged.
     */
    @NotNull
    private VelocityContext createVerificationContext(@NotNull Account requestor, @NotNull Token token, @NotNull String address) {
        VelocityContext context = new VelocityContext();
        webContextHelper.addTemplateVariables(context, webContextHelper.buildAccountVariables(requestor));

        context.put(EMAIL, address);
        context.put("mergingAccount", requestor.getUsername());
        context.put("language", requestor.getLanguage());

        URIBuilder builder = new URIBuilder();
        builder.setPath("wapi/accounts");
        builder.addParameter(ACTION, VERIFY);
        builder.addParameter(NAME, requestor.getUsername());
        builder.addParameter(TOKEN, token.getId());
        builder.addParameter(EMAIL, address);

        try {
            context.put("verify_link", WebInterface.getPublicUrl(getController(), builder.build().toString()));
        } catch (URISyntaxException e) {
            logWarning("Could not build URI. " + e);
        }

        return context;
    }

}
