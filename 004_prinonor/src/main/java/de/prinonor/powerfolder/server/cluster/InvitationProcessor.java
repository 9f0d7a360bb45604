/*
 * Turns one folder invitation from a sender account into three things: an account for the
 * recipient, either granted folder permissions or a stored invitation, and an e-mail.
 * prepareInvitation must run before deliver. It resolves or registers targetAccount, sets
 * newAccount and picks the ServerInfo to invite on, and deliver reads all three. For a federated
 * recipient with an e-mail address, deliver first pushes the invitation to the remote services and
 * skips the local e-mail. Otherwise it either grants the permission at once or stores the
 * invitation so the recipient can agree to it. Mails are rendered from Velocity templates in the
 * recipient's language when one is set, else in the sender's.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.activity.InvitationActivityListener;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.crm.SugarCrmClient;
import de.prinonor.powerfolder.server.crm.SugarLead;
import de.prinonor.powerfolder.server.directory.AuthenticationMethods;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.federation.AccountDiscovery;
import de.prinonor.powerfolder.server.federation.FederationInvitationSync;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.web.context.AccountContextBuilder;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.task.SendMessageTask;
import de.prinonor.powerfolder.util.InvitationUtil;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.util.Collection;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

/**
 * Prepares and delivers a folder invitation.
 */
public class InvitationProcessor extends PFComponent {

    /**
     * The constructor fills in the invitation's sender name when it is blank.
     */
    private Invitation invitation;
    private FolderInfo folder;
    private final String senderUsername;
    private final Account senderAccount;
    private final String recipient;
    /**
     * Set by prepareInvitation. It stays null when the recipient neither exists nor may be
     * registered, and deliver and both e-mail builders check for that case.
     */
    private Account targetAccount;
    /**
     * Passed to the member e-mail template. prepareInvitation sets it true and then may clear it:
     * for LDAP-known recipients, when nothing is registered, or when Shibboleth finds a cached
     * session.
     */
    private boolean newAccount;
    /**
     * Starts as the sender's server. With federation and federated sharing both enabled it becomes
     * the recipient's hosting server, which deliver may invite on in addition to the target
     * account's own server.
     */
    private ServerInfo server;
    /**
     * Set by inviteOnServer when any remote service reports acceptance. deliver then stores the
     * invitation instead of granting permission directly.
     */
    private boolean remoteAccepted;
    private AccountDiscovery accountDiscovery;

    public InvitationProcessor(Controller controller, Invitation invitation,
        Account senderAccount)
    {
        super(controller);
        this.senderUsername = senderAccount.getUsername();
        this.senderAccount = senderAccount;
        this.server = senderAccount.getServer();
        this.invitation = invitation;
        this.folder = invitation.folder;
        // The recipient is trimmed and lowercased once so the settings, cache and LDAP lookups all
        // use the same key. A null recipient stays null.
        String recipient = invitation.getRecipient();
        if (recipient != null) {
            recipient = recipient.trim().toLowerCase();
        }

        // Default invitation sender
        if (StringUtils.isBlank(this.invitation.getSender())) {
            invitation.setSender(senderAccount.getUsername());
        }
        this.recipient = recipient;
        this.newAccount = false;
        this.remoteAccepted = false;
        this.accountDiscovery = new AccountDiscovery(getController());
    }

    /**
     * Prepares the invitation, possibly registers the referenced lead.
     * Creates the targetAccount.
     *
     * @return the targetAccount, if already created. Actual creation perhaps
     *         requires approval/confirmation.
     */
    public Account prepareInvitation() {
        // Abort if the recipient was already invited to this folder
        if (getServices().getServerSettingsDAO().existsFor(folder,
                recipient))
        {
            // A stored invitation for the same folder and recipient stops the process with the
            // project's SecurityException. This happens before any account is looked up or
            // created.
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Account " + recipient
                + " already invited. Aborting invitation process.");
        }

        logFine("Preparing invitation of '" + recipient + "' by '"
            + senderUsername + "' to '" + folder.getLocalizedName() + "' / "
            + folder.getId());

        // newAccount starts out true here. The LDAP, Shibboleth and registration steps below may
        // clear it.
        newAccount = true;
        targetAccount = getServices().getAccountCache().findByUsername(
            recipient);
        // server of the receiving side in case of federation
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
            .getValueBoolean(getController())
            && ConfigurationEntry.SERVER_FEDERATED_SHARING
                .getValueBoolean(getController()))
        {
            // The discovered hosting server replaces the sender's server. If discovery returns
            // null and the account exists, the branch below falls back to that account's own
            // server.
            this.server = accountDiscovery.findHostingServer(recipient);
        }

        if (targetAccount != null) {
            // Already exists on this server.
            if (this.server == null) {
                this.server = targetAccount.getServer();
            } else if (!this.server.equals(targetAccount.getServer())) {
                // Both servers are kept: this.server holds the discovered one and
                // targetAccount.getServer() the other. deliver sends a remote invite to each when
                // the target is federated.
                logInfo(folder + ": Invitation recipient " + targetAccount
                    + " found on multiple services: " + this.server + " and "
                    + targetAccount.getServer() + ". Sending invite to both.");
            }
            return targetAccount;
        }

        // Registration needs invites enabled plus either new-user invites enabled or a federated
        // recipient server. Because && binds tighter than ||, a recipient on a federated service
        // still qualifies when new-user invites are switched off.
        boolean registerAccount = ConfigurationEntry.SERVER_INVITE_ENABLED
            .getValueBoolean(getController())
            && (ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED
                .getValueBoolean(getController()) || server != null
                && server.isFederatedService());

        boolean federatedAccount = false;
        if (targetAccount != null) {
            federatedAccount = targetAccount.isFederatedAccount();
        }

        // Holds the LDAP attribute found for the recipient. A non-blank value later serves as the
        // key for findByLdapDN.
        String val = null;
        // Do not check LDAP for existing federated accounts
        if (!federatedAccount) {
            // Check LDAP
            if (LdapClient.isEnabled(getController())) {
                boolean existingLDAPAccount = accountDiscovery
                    .existsInLdap(recipient.trim().toLowerCase());
                if (existingLDAPAccount) {
                    newAccount = false;
                    val = accountDiscovery.findLdapAttribute(recipient.trim()
                        .toLowerCase());
                    // For a recipient known to LDAP, an account is registered when the attribute
                    // is blank or when no account carries that LDAP key. For example, with
                    // attribute "k" and an existing account for "k", that account is returned and
                    // nothing is registered. If "k" matches no account, registerAccount becomes
                    // true further down.
                    registerAccount = StringUtils.isBlank(val);
                } else if (registerAccount) {
                    // Accounts unknown to LDAP may only be created if
                    // database authentication is enabled
                    registerAccount = AuthenticationMethods.chainContains(
                        getController(), AuthenticationMethods.AuthenticatorType.DATABASE) &
                        LoginUtil.isValidUsername(getController(), recipient);
                }
                // With Shibboleth in the authentication chain, a recipient unknown to LDAP counts
                // as new only if no session for that name is cached.
                if (!existingLDAPAccount &&
                    AuthenticationMethods.chainContains(getController(),
                        AuthenticationMethods.AuthenticatorType.SHIBBOLETH))
                {
                    newAccount = !getServices().getSessionCache().exists(recipient);
                }
            } else {
                // Without LDAP only valid usernames may be registered
                registerAccount &= LoginUtil.isValidUsername(getController(),
                    recipient);
            }
            // Check whether another Account with the same LDAP key exists...
            if (StringUtils.isNotBlank(val)) {
                // An existing account with the same LDAP key is reused as the target. Registration
                // is forced on only when no such account is found.
                targetAccount = getServices().getAccountCache().findByLdapDN(
                    val);
                if (targetAccount == null) {
                    registerAccount = true;
                }
            }
        }

        if (!federatedAccount && registerAccount) {
            // Registration goes through the AccountService. It passes the normalized recipient,
            // the chosen server, the sender's OID when there is a sender, and newAccount, so the
            // service can tell a brand-new user from an existing directory user.
            AccountService as = RemoteServiceRegistry.getService(
                getController(), AccountService.class);
            String senderAccountOID = senderAccount != null ? senderAccount
                .getOID() : null;
            String userDN = null;
            targetAccount = as.registerInvitee(
                recipient.trim().toLowerCase(), userDN, true,
                server, senderAccountOID, newAccount);

            // Update lead
            try {
                // Lead registration is best effort. It runs only when a CRM URL is configured, and
                // any exception is logged so the invitation continues with the already registered
                // account.
                SugarCrmClient client = SugarCrmClient
                    .fromConfig(getController());
                if (client.hasUrl()) {
                    SugarLead lead = new SugarLead();
                    lead.setLastName(recipient.trim().toLowerCase());
                    lead.setEmail(recipient.trim().toLowerCase());
                    lead.setConverted(true);
                    lead.setLeadSource("Invitation");
                    lead.setDescription("Invited/Referred by existing user");
                    lead.setReferredBy(this.senderUsername);
                    lead.setStatus("Dead");
                    lead.setLastLoginDate(targetAccount.getLastLoginDate());

                    client.storeLead(lead);
                    // The target account keeps the stored lead's id in custom3. The sender's
                    // custom2 value is copied only when the target has none, so an existing value
                    // is never overwritten.
                    targetAccount.setCustom3(lead.getId());

                    if (senderAccount != null && StringUtils.isNotBlank(senderAccount.getCustom2())) {
                        // copy user invited by for tracking campaigns
                        if (StringUtils.isBlank(targetAccount.getCustom2())) {
                            targetAccount.setCustom2(senderAccount.getCustom2());
                        }
                    }
                }
            } catch (Exception ue) {
                logWarning("Unable to register lead in SugarCRM (" + ue + ") "
                    + recipient);
            }

        } else {
            // Nothing was registered, so newAccount is cleared. targetAccount is whatever the
            // LDAP-key lookup found, possibly null.
            newAccount = false;
        }

        return targetAccount;
    }

    /**
     * Actually delivers the invitation by creating membership, permission for
     * the particular folder or by storing the invitation.
     */
    public boolean deliver() {
        // A federated target with an e-mail address is handled through remote services and gets no
        // e-mail from here. The remote invites are attempted only when the sender also has an
        // e-mail address.
        boolean federatedTarget = targetAccount != null
            && targetAccount.isFederatedAccount()
            && StringUtils.isNotBlank(targetAccount.getEmail());
        boolean senderHasEmail = senderAccount != null
            && StringUtils.isNotBlank(senderAccount.getEmail());
        if (federatedTarget && senderHasEmail) {
            // Invite on the remote services
            boolean processed = true;
            // processed turns false when either remote invite reports an error. The target's own
            // server is invited when it is validated. The discovered server is invited too when it
            // differs from the target's server and is a validated federated service. For example,
            // with the target on A and a discovered B, both validated, two sends are made, and a
            // failure on B makes deliver return false even if A succeeded.
            if (targetAccount.getServer().isValidated()
                && inviteOnServer(targetAccount.getServer()))
            {
                processed = false;
            }
            if (!targetAccount.getServer().equals(server) && server != null
                && server.isFederatedService() && server.isValidated()
                && inviteOnServer(server))
            {
                processed = false;
            }
            if (!processed) {
                return false;
            }
        }
        // No e-mail from here for federated recipients with an e-mail address
        boolean sendEmail = !federatedTarget;

        // Once a remote side has accepted, the invitation is stored here as well rather than
        // granted, even when an open invitation would otherwise apply.
        boolean sendInvitation = targetAccount != null
            && targetAccount.isFederatedAccount() && remoteAccepted;

        // Owner invitations, and setups where the invitee must agree first, are never granted at
        // once; they take the store branch below.
        boolean openInvitation = invitation.getPermission().getMode() != AccessMode.OWNER
            && !ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED
                .getValueBoolean(getController());

        // Either the permission is granted now, or the invitation is stored and an
        // invitation-received activity is recorded for the sender.
        if (!sendInvitation && openInvitation) {
            if (targetAccount != null) {
                // All existing permissions on this folder are revoked first, so the new permission
                // replaces the old ones rather than adding to them.
                targetAccount.revokeAllFolderPermission(folder);
                // A missing permission falls back to read access on the folder.
                FolderPermission permission = invitation.getPermission() != null
                    ? invitation.getPermission()
                    : FolderPermission.read(folder);

                if (targetAccount.isLimitedUser() && permission != null) {
                    String permString = ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION
                        .getValue(getController());
                    FolderPermission limitedUserPermission = FolderPermission
                        .get(invitation.folder, AccessMode.valueOf(permString));
                    // Limited users are capped at the configured limited-user mode. If that mode
                    // neither implies nor equals the requested permission, the limited one is
                    // granted instead, so a request above the cap is lowered to the cap.
                    if (limitedUserPermission != null
                        && !limitedUserPermission.implies(permission)
                        && !limitedUserPermission.equals(permission))
                    {
                        // Invites should automatically be downgraded to the
                        // allowed permission
                        permission = limitedUserPermission;
                    }
                }

                SecurityService as = RemoteServiceRegistry.getService(
                    getController(), SecurityService.class);

                // The permission is set only when a SecurityService is available; without one
                // nothing is granted, and deliver still goes on to the e-mail.
                if (as != null) {
                    as.setFolderPermission(targetAccount.createInfo(), folder,
                        permission);
                }
            }
        } else {
            // Store invitation
            getServices().getServerSettingsDAO().store(invitation);
            // Invitation received
            new InvitationActivityListener(ServerPlugin.findInstance(
                getController()).getActivityController()).invitationReceived(
                senderAccount, invitation);
        }
        // send email if needed
        if (sendEmail) {

            // Notify accounts
            notifyInvitation(invitation, targetAccount);

            MailSender sender = MailSender.getInstance(getController());

            // The target account's e-mail is preferred. The raw recipient is used only when it is
            // itself a valid address. With no valid address no mail is sent, yet deliver still
            // returns true.
            String inviteeMail = targetAccount != null ? sender
                .getAccountEmail(targetAccount) : null;
            if (inviteeMail == null && MailSender.isValidEmail(recipient)) {
                inviteeMail = recipient;
            }

            if (MailSender.isValidEmail(inviteeMail)) {
                // Wait a moment before sending the e-mail
                try {
                    // The pause lasts 2.5 seconds. An interrupt ends deliver with false, after the
                    // permission or stored invitation has already been applied.
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    return false;
                }
                // Owner invitations use the ownership-change template and every other mode uses
                // the folder invitation template.
                if (invitation.getPermission().getMode()
                    .equals(AccessMode.OWNER))
                {
                    sendOwnerEmail(inviteeMail);
                } else {
                    sendMemberEmail(inviteeMail);
                }
            }
        }
        // Reached whenever the remote step did not fail and the pause was not interrupted, whether
        // or not a mail was actually sent.
        logInfo(senderUsername + " invited " + recipient + " to " + folder);
        return true;
    }

    /**
     * Sends the invitation to a remote service
     * 
     * @param remoteServer
     * @return true if an error occured, false otherwise
     */
    private boolean inviteOnServer(final ServerInfo remoteServer) {
        FederationInvitationSync invitationSync = new FederationInvitationSync(
            getController());
        // Only status code 200 counts as success. Acceptance flags from several servers are ORed
        // together, so one accepting server is enough.
        int statusCode = invitationSync.sendInvite(remoteServer, invitation, targetAccount, senderAccount);
        if (statusCode == 200) {
            remoteAccepted |= invitationSync.wasAccepted(remoteServer);
            return false;
        }
        // Any other status code is logged and reported as an error by returning true, the inverse
        // of the usual success flag.
        logWarning("Failed to process federated invite on remote side at " + remoteServer + " for account " + 
            targetAccount + ". Reason: " + statusCode);
        
        return true;
    }

    /**
     * Sends the e-mail for an owner invitation.
     */
    private void sendOwnerEmail(String mailAddress) {
        final MailSender mailSender = MailSender.getInstance(getController());

        final VelocityContext context = new VelocityContext();
        // The context starts with the sender's account details. The login link carries the target
        // username when a target account exists.
        new AccountContextBuilder(getController()).build(context, senderAccount);
        context.put("targetName", recipient);
        context.put("senderName", senderUsername);
        context.put("folderName", folder.getName());
        String loginURL = WebUrls.loginUrl(getController());
        if (targetAccount != null) {
            loginURL = LoginUtil.decorateURL(loginURL,
                targetAccount.getUsername(), (String) null);
        }
        context.put("loginURL", loginURL);

        ClassLoader classLoader = ServerServices.getInstance(getController())
            .getServerFolder().createWebInterfaceClassLoader();
        final Translator translator;
        // The target's translator is used when it has a language set, otherwise the sender's. The
        // same translator also renders the subject line.
        if (targetAccount != null && targetAccount.getLanguage() != null) {
            translator = Translator.findOrCreate(null, classLoader,
                targetAccount);
        } else {
            translator = Translator.findOrCreate(null, classLoader,
                senderAccount);
        }
        context.put("t", translator);

        String body = EmailTemplate.CHANGE_OWNERSHIP.render(getController(),
            context, targetAccount);
        MimeMessage message = mailSender.createMessage(mailAddress,
            translator.get("mail.subject.folder_invitation",
                folder.getLocalizedName()), body);

        // Header failures are only logged and do not stop the send below, so the mail may go out
        // with the defaults from createMessage.
        try {
            InternetAddress from = mailSender.getDefaultFromAddress();
            if (message != null) {
                message.setFrom(from);
                String replyAddress = mailSender
                    .getAccountEmail(senderAccount);
                // Reply-To and Return-Path point to the sender's account e-mail when one is known,
                // so replies reach the sender rather than the default from address.
                if (replyAddress != null) {
                    Address replyTo = new InternetAddress(replyAddress);
                    message.setReplyTo(new Address[]{replyTo});
                    message.setHeader("Return-Path:", "<" + replyAddress + ">");
                }
                message.saveChanges();
            }
        } catch (Exception e) {
            logWarning("Failed to send email to " + mailAddress + ". " + e, e);
        }
        if (mailSender.sendMessage(message)) {
            logFine("Invitation to " + folder.getLocalizedName() + " sent to "
                + mailAddress);
        } else {
            logWarning("Failed to send email to " + mailAddress);
        }
    }

    public void sendMemberEmail(String mailAddress) {
        final MailSender mailSender = MailSender.getInstance(getController());

        FolderInfo currentInfo = invitation.folder;
        // Tells the template whether the folder is present on this server.
        final boolean folderOnline = currentInfo.getFolder(getController()) != null;

        final VelocityContext context = new VelocityContext();
        new AccountContextBuilder(getController()).build(context, senderAccount);
        String loginURL = WebUrls.loginUrl(getController());
        String folderURL = WebUrls.resolveUrl(getController(), "/folderstable");
        if (targetAccount != null) {
            loginURL = LoginUtil.decorateURL(loginURL,
                targetAccount.getUsername(), (String) null);
            folderURL = LoginUtil.decorateURL(folderURL,
                targetAccount.getUsername(), (String) null);
        }
        // Several values go into the context under two names each: target and recipient,
        // targetName and recipientName, folder and folderName. Templates may use either name.
        // User-supplied text passes through escapeXSite before it reaches the template.
        context.put("language", targetAccount != null ? targetAccount
            .getLanguage() : null);
        context.put("loginURL", loginURL);
        context.put("folderstableURL", folderURL);
        context.put("isToAgreeOnMembership", ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED.getValueBoolean(getController()));
        context.put("isOwnerInvitation", invitation.getPermission().getMode() == AccessMode.OWNER);
        context.put("sender", VelocityTools.escapeXSite(senderUsername));
        if (senderAccount != null) {
            context.put("senderAccount", senderAccount);
            context.put("senderUsername", senderAccount.getUsername());
            context.put("senderName", VelocityTools.escapeXSite(senderAccount
                .getDisplayName()));
        } else {
            context.put("senderName", VelocityTools.escapeXSite(senderUsername));
        }
        context.put("target", VelocityTools.escapeXSite(recipient));
        context.put("targetAccount", targetAccount);
        if (targetAccount != null) {
            context.put("targetName", VelocityTools.escapeXSite(targetAccount
                .getDisplayName()));
        } else {
            context.put("targetName", VelocityTools.escapeXSite(recipient));
        }
        context.put("hasTargetAccount", targetAccount != null);
        context.put("recipient", VelocityTools.escapeXSite(recipient));
        context.put("recipientAccount", targetAccount);
        if (targetAccount != null) {
            context.put("recipientName", VelocityTools
                .escapeXSite(targetAccount.getDisplayName()));
            context.put("recipientUsername", targetAccount.getUsername());
        } else {
            context.put("recipientName", VelocityTools.escapeXSite(recipient));
        }
        context.put("hasRecipientAccount", targetAccount != null);
        context.put("newAccount", newAccount);
        context.put("folder", VelocityTools.escapeXSite(folder
            .getLocalizedName()));
        context.put("folderName", VelocityTools.escapeXSite(folder
            .getLocalizedName()));
        context.put("folderOnline", folderOnline);

        ClassLoader classLoader = ServerServices.getInstance(getController())
            .getServerFolder().createWebInterfaceClassLoader();
        final Translator translator;
        if (targetAccount != null && targetAccount.getLanguage() != null) {
            translator = Translator.findOrCreate(null, classLoader,
                targetAccount);
        } else {
            translator = Translator.findOrCreate(null, classLoader,
                senderAccount);
        }
        context.put("t", translator);

        // Add custom message.
        if (invitation.getInvitationText() != null
            && !InvitationUtil.isDefaultMessage(invitation.getInvitationText()))
        {
            context.put("message", VelocityTools.escapeXSite(invitation
                .getInvitationText()));
        } else {
            context.put("message", "");
        }

        String body = EmailTemplate.FOLDER_INVITATION.render(getController(),
            context, targetAccount);
        MimeMessage message = mailSender.createMessage(mailAddress,
            translator.get("mail.subject.folder_invitation",
                folder.getLocalizedName()), body);

        try {
            InternetAddress from = mailSender.getDefaultFromAddress();
            if (message != null) {
                message.setFrom(from);
                String replyAddress = mailSender
                    .getAccountEmail(senderAccount);
                // Unlike owner mails, the reply address must also pass isValidEmail and carries
                // the sender's display name. With MAIL_FROM_USE_SENDER_EMAIL enabled it also
                // replaces the From address.
                if (replyAddress != null
                    && MailSender.isValidEmail(replyAddress))
                {
                    InternetAddress replyTo = new InternetAddress(replyAddress);
                    if (StringUtils.isNotBlank(senderAccount.getDisplayName())) {
                        replyTo.setPersonal(senderAccount.getDisplayName());
                    }
                    message.setReplyTo(new Address[]{replyTo});
                    message.setHeader("Return-Path:", "<" + replyAddress + ">");
                    if (ConfigurationServerEntry.MAIL_FROM_USE_SENDER_EMAIL
                        .getValueBoolean(getController()))
                    {
                        message.setFrom(replyTo);
                    }
                }
                message.saveChanges();
            }
        } catch (Exception e) {
            logWarning("Failed to send email to " + mailAddress + ". " + e, e);
        }
        if (mailSender.sendMessage(message)) {
            logFine("Invitation to " + folder.getLocalizedName() + " sent to "
                + mailAddress);
        } else {
            logWarning("Failed to send email to " + mailAddress);
        }
    }

    /**
     * Notify invitation to members of account and layer
     *
     * @param invitation
     * @param account
     *            to notify
     */
    private void notifyInvitation(Invitation invitation, Account account) {
        ServerSecurityManager securityManager = ServerSecurityManager
                .forController(getController());
        if (securityManager != null && account != null) {
            // Notify account if on this node
            Collection<Member> members = securityManager
                    .getMembersOfAccount(account);
            // Each of the account's nodes gets the invitation right away if completely connected.
            // Otherwise a SendMessageTask is scheduled for that node's id. After that, the
            // account's state is pushed through a new AccountStateNotifier.
            for (Member member : members) {
                if (member.isCompletelyConnected()) {
                    member.sendMessagesAsynchron(invitation);
                } else {
                    getController().getTaskManager().scheduleTask(
                            new SendMessageTask(invitation, member.getId()));
                }
            }
        }
        // Notify account
        new AccountStateNotifier(getController()).notifyAccounts(account);
    }

    private ServerServices getServices() {
        return ServerServices.getInstance(getController());
    }
}
