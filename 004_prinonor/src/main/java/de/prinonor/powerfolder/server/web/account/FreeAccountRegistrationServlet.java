/*
 * Handles a registration form. It throttles the request, checks the email and an optional
 * recaptcha, then finds or registers an account by its lower-cased email and applies the limits of
 * an Edition picked from the "type" parameter. The edition drives license key creation,
 * subscription expiry, storage quota, organization user limit and folder limits. A CRM lead is
 * built in a task scheduled through the controller, and that task stores the account again once it
 * has the lead id. After the account is stored, a templated mail goes to the user and a copy may
 * go to a ref address. Every path that passes the email and recaptcha checks ends in a redirect.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.PasswordGenerator;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.crm.AccountRecord;
import de.prinonor.powerfolder.server.crm.SugarCrmClient;
import de.prinonor.powerfolder.server.crm.SugarLead;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.security.Recaptcha;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Handles the web form that registers free and trial accounts and redirects
 * back to the download page.
 */
public class FreeAccountRegistrationServlet extends BaseServlet {

    public static final String FREE_REGISTER_URL = "https://my.syncbox.example/register/free";

    public static final String EMAIL_PARAM = "email";
    public static final String PASSWORD_PARAM = "password";

    private static final int ENABLED_FLAG = 1;

    /**
     * Product id passed to revokeLicenses when existing server keys are cleared for the FREE and
     * GRACE editions.
     */
    private static final int SERVER_LICENSE_PRODUCT_ID = 380;

    /**
     * Redirect target used when the request carries no returnURL parameter.
     */
    private static final String DOWNLOAD_URL = "https://www.syncbox.example/sync-und-share-download/";
    /**
     * From and Reply-To of the user's greeting mail; the copy sent to a ref address later replaces
     * the From with the user's own address.
     */
    private static final String SUPPORT_EMAIL = "info@syncbox.example";

    public FreeAccountRegistrationServlet(Controller controller) {
        super(controller);
    }

    /**
     * Runs the whole registration in one pass: validate, find or create the account, apply the
     * edition, store the account, send mails and redirect. Error pages are only sent before any
     * account is touched; later mail failures are logged and the redirect still happens.
     */
    @Override
    protected void service(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException {

        // Comes before any parsing, so every request is throttled, including ones later rejected.
        RequestUtils.throttleRequest(request);

        String ref = request.getParameter("ref");
        // A blank ref becomes null, so the register call and later isNotBlank checks see a single
        // empty state.
        if (StringUtils.isBlank(ref)) {
            ref = null;
        }
        String remoteAddr = request.getRemoteAddr();
        String referer = request.getHeader("Referer");
        String comments = request.getParameter("comments");
        String companyName = request.getParameter("companyName");
        String contactName = request.getParameter("contactName");
        String installSize = request.getParameter("installSize");
        String phone = request.getParameter("phone");
        String type = request.getParameter("type");
        String gclid = request.getParameter("gclid");
        // The request parameter wins over the cookie for gclid, and likewise for partnerid; the
        // cookie is only read when the parameter is blank.
        if (StringUtils.isBlank(gclid)) {
            gclid = RequestUtils.getCookieValue(request, "gclid");
        }
        String partnerId = request.getParameter("partnerid");
        if (StringUtils.isBlank(partnerId)) {
            partnerId = RequestUtils.getCookieValue(request, "partnerid");
        }
        boolean newsletter = request.getParameter("Newsletter") != null;

        String email = request.getParameter(EMAIL_PARAM);
        // An invalid address ends the request with an error page before any account is looked up
        // or created.
        if (StringUtils.isBlank(email) || !Util.isValidEmail(email)) {
            sendError(request, response, "Unable to create account. " +
                    "Please provide a valid email address.");
            return;
        }

        // The token is checked only when recaptcha is enabled, using the server's secret key; a
        // failed check stops before any account work.
        if (isRecaptchaEnabled()) {
            boolean valid = Recaptcha.verify(
                    request.getParameter("g-recaptcha-response"),
                    getServerRegisterRecaptchaSecretKeyValue());
            if (!valid) {
                sendError(request, response, "Unable to verify recaptcha token.");
                return;
            }
        }

        String normalizedEmail = email.trim().toLowerCase();

        boolean campaignMode = true;

        Edition edition = Edition.FREE;
        // A phone of exactly this value redirects with the campaign flag set and creates nothing.
        if ("123456".equals(phone)) {
            redirectWithMessage(request, response, "", true);
            return;
        }

        String sendMails = request.getParameter("sendMails");
        // && binds tighter than ||, so a missing parameter short-circuits before equalsIgnoreCase
        // runs. Absent gives true, "FALSE" or "0" gives false, and "no" gives true.
        boolean sendMail = request.getParameter("sendMails") == null
            || !sendMails.equalsIgnoreCase("0")
            && !sendMails.equalsIgnoreCase("false");

        boolean licensable = true;
        boolean newAccount = false;
        boolean generatedPassword = false;
        String password = request.getParameter(PASSWORD_PARAM);

        Account acc = getDAOProvider().getAccountDAO().findByEmail(
                normalizedEmail);
        // An existing account keeps its password; only a new account takes the supplied password
        // or a generated one.
        if (acc == null) {
            if (StringUtils.isBlank(password)) {
                // This flag later decides whether the password goes into the greeting mail and
                // whether the mail body is logged.
                generatedPassword = true;
                password = PasswordGenerator.generate();
            }
            acc = getService(AccountService.class).register(
                    normalizedEmail, password, sendMail, null, ref, false);

            // Auto-activate
            acc.setActivationDate(new Date());

            // Marks the account as created in this request; the mail template gets it as
            // accountNew.
            newAccount = true;
        }
        if (StringUtils.isNotBlank(ref)) {
            // Overwrites custom1 on new and existing accounts alike whenever a ref is given.
            acc.setCustom1(ref);
        }
        acc.setSendEmail(sendMail);
        // A name is only filled in when the account has none. It is split at the first space, so
        // "Ann Lee Smith" gives first name "Ann" and surname "Lee Smith". A leading space (index
        // 0) puts the whole string into the first name.
        if (StringUtils.isBlank(acc.getFirstname())
            && StringUtils.isNotBlank(contactName))
        {
            int firstSpaceAt = contactName.indexOf(" ");
            if (firstSpaceAt > 0) {
                acc.setFirstname(contactName.substring(0, firstSpaceAt));
                acc.setSurname(contactName.substring(firstSpaceAt + 1));
            } else {
                acc.setFirstname(contactName);
            }
        }

        // Only an empty telephone is replaced, and the value may itself be null.
        if (StringUtils.isBlank(acc.getTelephone())) {
            acc.setTelephone(phone);
        }
        // Case-insensitive match on the enum name; an unknown or missing type keeps FREE. For
        // example, type "demo" selects DEMO.
        for (Edition ed : Edition.values()) {
            if (ed.name().equalsIgnoreCase(type)) {
                edition = ed;
            }
        }

        String campgaingId = request.getParameter("campaignID");
        if (StringUtils.isBlank(campgaingId)) {
            // Falls back to the edition's product id, which stays null for editions built without
            // one (FREE, DEMO, GRACE, NFR).
            campgaingId = edition != null ? edition.getProductId() : null;
        }

        // DEMO gives "DEMO edition for 30 days for 1000 users"; FREE, with trialDays -1, gives
        // "FREE edition for unlimited days for 5 users".
        acc.addNotesWithDate(edition.name()
            + " edition for "
            + (edition.getTrialDays() > 0 ? String.valueOf(edition
                .getTrialDays()) : "unlimited")
            + " days for "
            + edition.getMaxUsers()
            + " users");

        // Register lead
        sendLeadToCrm(acc, normalizedEmail, companyName, contactName, phone,
            installSize, comments, remoteAddr, referer, gclid, ref, partnerId,
            campgaingId, edition);

        // Only editions with a positive license count get a key; PROMO and BILD have 0 and skip
        // this block.
        if (licensable && edition.getLicenseCount() > 0) {
            LicenseGrantor lg = new LicenseGrantor(getController());

            // Check if we need to update the license key
            List<LicenseKey> licenseKeys = lg.loadLicenseKeys(acc);
            int licensesRevoked = 0;

            // Server keys are counted before revokeLicenses runs, so the note reflects the keys
            // held beforehand. With two such keys the note reads "Removed existing(2) server
            // license key".
            if (edition == Edition.FREE || edition == Edition.GRACE) { // Not if it's CORONA_CLOUD
                // Revoke server licenses before creating new one !
                for (LicenseKey key : licenseKeys) {
                    if (key.getType() != null && key.getType().isServer()) {
                        // Server key
                        licensesRevoked++;
                    }
                }
                lg.revokeLicenses(acc, SERVER_LICENSE_PRODUCT_ID,
                    LicenseKey.LicenseType.SERVERCL);
                // Stores the account right after the revocation, before the new key is assigned.
                lg.storeAccount(acc);
                if (licensesRevoked > 0) {
                    acc.addNotesWithDate("Removed existing("
                        + licensesRevoked + ") server license key");
                }
            }

            // Filename-invalid characters are stripped from the generated id, which then forms the
            // key name, for example "EDITION-DEMO-" plus the id.
            String licenseId = PathUtils.removeInvalidFilenameChars(IdGenerator
                .makeId());
            LicenseKey licenseKey = createLicenseKey(normalizedEmail,
                LicenseKey.LicenseType.SERVERCL, "EDITION-" + edition.name() + "-"
                    + licenseId, edition.getTrialDays(),
                edition.getLicenseCount(), edition.getMaxUsers());

            lg.assignLicense(acc, licenseKey,
                lg.createLicenseFile(licenseKey, licenseKey.getKeyData()));
            // This expiry is replaced below by the trial-day computation, which runs for every
            // edition.
            acc.getOSSubscription().setValidTill(licenseKey.getValidTill());
            acc.getOSSubscription().setWarnedExpirationDate(null);
            acc.getOSSubscription().setDisabledExpirationDate(null);
        }

        // Set subscription
        boolean createOrganization = StringUtils.isNotBlank(companyName);

        // Modify permissions of ex-business accounts
        if (acc.isMemberOfOrganization() && !acc.isAdminOfAnyOrganization()) {
            // Members who administer no organization are detached from it. Admins keep their OID,
            // which is reused below when a company name is given.
            acc.setOrganizationOID(null);
        }

        Date validTill = null;
        // Adds trialDays + 1 whole days to now, using long arithmetic; DEMO's 30 gives 31 days
        // ahead. Editions with trialDays -1 leave validTill null.
        if (edition.getTrialDays() > 0) {
            long t = System.currentTimeMillis() + 1000L * 3600 * 24
                * (edition.getTrialDays() + 1);
            validTill = new Date(t);
        }
        acc.getOSSubscription().setValidTill(validTill);
        acc.getOSSubscription().setWarnedExpirationDate(null);
        acc.getOSSubscription().setDisabledExpirationDate(null);

        // The configured value is used when the edition sets no storage. A positive edition value
        // is multiplied by 1024, and the next step multiplies by 1024 * 1024 again. FREE: 5 → 5120
        // → 5,368,709,120. The 1024L literals keep every product in long.
        long storageGB = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB
            .getValueInt(getController());
        if (edition.getStorageGb() > 0) {
            storageGB = 1024L * edition.getStorageGb();
        }
        long storageSize = 1024L * 1024 * storageGB;
        acc.getOSSubscription().setStorageSize(storageSize);

        // Runs only when a company name was submitted. It reuses or creates the organization OID
        // and makes the account its admin.
        if (createOrganization) {
            String organizationOID = acc.getOrganizationOID();
            if (StringUtils.isBlank(organizationOID)) {
                organizationOID = IdGenerator.makeId();
            }
            acc.setOrganizationOID(organizationOID);

            acc.grant(new OrganizationAdminPermission(organizationOID));
            Organization organization = getDAOProvider().getOrganizationDAO()
                .findByOID(organizationOID);
            // The organization is created on first use and otherwise updated in place, then stored
            // under the same OID.
            if (organization == null) {
                organization = new Organization(organizationOID);
            }
            if (StringUtils.isNotBlank(companyName)) {
                organization.setName(companyName);
            } else if (StringUtils.isNotBlank(contactName)) {
                organization.setName(contactName);
            } else {
                organization.setName(normalizedEmail);
            }

            // The organization gets the edition's user limit and the same storage and expiry just
            // given to the account.
            organization.setMaxUsers(edition.getMaxUsers());

            organization.getOSSubscription().setStorageSize(storageSize);
            organization.getOSSubscription().setValidTill(validTill);
            organization.getOSSubscription().setWarnedExpirationDate(null);
            organization.getOSSubscription().setDisabledExpirationDate(null);

            organization.addNotesWithDate(edition.name()
                + " edition with "
                + Format.formatBytesShort(storageSize) + " for "
                + edition.getMaxUsers() + " users by "
                + acc.getUsername());
            getDAOProvider().getOrganizationDAO().store(organization);

            // When the account's quota is at least the organization's, it is cut to 1 GB, leaving
            // the edition storage on the organization.
            if (acc.getOSSubscription().getStorageSize() >= storageSize) {
                acc.getOSSubscription().setStorageSizeGB(1);
            }
        }

        acc.setAutoRenew(999, null, false);

        // A configured folder limit applies only to non-pro accounts whose folders are still
        // unlimited; pro accounts are set to unlimited. DEMO and GRACE then get -1 regardless of
        // either branch.
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                .hasNonBlankValue(getController()) && !acc.isProUser()
                && acc.isMaxFoldersUnlimited()) {
            acc.setMaxFolders(ConfigurationServerEntry
                    .REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(getController()));
        } else if (acc.isProUser()) {
            acc.setMaxFoldersUnlimited();
        }
        if (edition == Edition.DEMO || edition == Edition.GRACE) {
            acc.setMaxFolders(-1);
        }

        // Set account language from the request
        String lang = Translator.getLanguage(request, acc);
        // The language is only changed when one could be resolved from the request or account.
        if (StringUtils.isNotBlank(lang)) {
            acc.setLanguage(lang);
        }

        // Everything set, save
        getDAOProvider().getAccountDAO().store(acc);

        // Send greeting mail
        MimeMessage msg = buildTrialEmail(acc, newAccount,
            !generatedPassword ? null : password, request, comments, type);
        // A failure to set From or Reply-To is only logged; the mail is still sent.
        try {
            msg.setFrom(new InternetAddress(SUPPORT_EMAIL));
            msg.setReplyTo(new Address[]{new InternetAddress(SUPPORT_EMAIL)});
        } catch (Exception e) {
            logWarning("Unable to set email addresses", e);
        }
        // The greeting only goes out when the account's sendEmail flag, set from sendMails above,
        // is on.
        if (acc.isSendEmail()) {
            MailSender.getInstance(getController()).sendMessage(msg);
        }
        // The same message is reused as an internal notice. From becomes the user's address, read
        // from the first TO recipient that createMessage set, and Reply-To is cleared.
        try {
            msg.setFrom(msg.getRecipients(Message.RecipientType.TO)[0]);
            msg.setReplyTo(null);

            // For example: "SyncBox DEMO edition for Example Ltd (10 Users) Call Ann at 555 0100".
            // Without a phone the contact part reads " Contact: Ann".
            String subject = "SyncBox "
                + edition.name() + " edition";
            if (StringUtils.isNotBlank(companyName)) {
                subject += " for " + companyName.trim();
            }

            if (StringUtils.isNotBlank(installSize)) {
                subject += " (" + installSize.trim() + " Users)";
            }

            if (StringUtils.isNotBlank(contactName)) {
                if (StringUtils.isNotBlank(phone)) {
                    subject += " Call " + contactName.trim();
                } else {
                    subject += " Contact: " + contactName.trim();
                }
            }
            if (StringUtils.isNotBlank(phone)) {
                subject += " at " + phone.trim();
            }

            msg.setSubject(subject);

            // The notice is only sent when ref holds a valid email, with the username appended to
            // the subject. Any exception in this block is logged, and the redirect still follows.
            if (Util.isValidEmail(ref)) {
                msg.setRecipients(Message.RecipientType.TO, ref);
                msg.setSubject(subject + " / " + acc.getUsername());
                MailSender.getInstance(getController()).sendMessage(msg);
            }

        } catch (Exception e) {
            logWarning("Unable to send email. " + e, e);
        }

        String goodPasswordMessage = "";
        if (!newAccount) {
            if (StringUtils.isNotBlank(password)) {
                goodPasswordMessage = ". Note: Password not changed, please "
                    + "use your existing password.";
            }
        }
        redirectWithMessage(request, response, "", campaignMode);
    }

    /**
     * Builds a CRM lead from the form fields inside a Runnable and schedules it on the controller
     * with a delay of 5000. It runs apart from the request, so failures never reach the user. It
     * ends by storing the captured account with the lead id and type.
     */
    private void sendLeadToCrm(final Account acc,
                               final String email,
                               final String companyName,
                               final String contactName,
                               final String phone,
                               final String installSize,
                               final String comments,
                               final String remoteAddr,
                               final String referer,
                               final String gclid,
                               final String ref,
                               final String partnerId,
                               final String campaignId,
                               final Edition edition) {
        Runnable lr = new Runnable() {
            @Override
            public void run() {
                try {
                    SugarCrmClient crm = SugarCrmClient
                        .fromConfig(getController());

                    // With no CRM URL configured, the task returns without storing the account.
                    if (!crm.hasUrl()) {
                        // Skip
                        return;
                    }

                    // Give a lead a try
                    SugarLead lead = new SugarLead();
                    // custom3 holds the lead id saved by an earlier run, so a repeat registration
                    // carries the same id into storeLead.
                    lead.setSugarId(acc.getCustom3());
                    lead.setSourceDescription(ref);
                    lead.setEmail(email);
                    lead.setEmailOptIn(true);
                    lead.addIpAddress(remoteAddr, false);
                    lead.setAccountName(companyName);
                    lead.setPhone(phone);
                    lead.setComments(comments);
                    lead.setLastLoginDate(acc.getLastLoginDate());
                    if (StringUtils.isNotBlank(contactName)) {
                        // Try first/last name split
                        int lastSpaceAt = contactName.lastIndexOf(' ');
                        if (lastSpaceAt > 0) {
                            lead.setFirstName(contactName.substring(0,
                                lastSpaceAt).trim());
                            lead.setLastName(contactName.substring(
                                lastSpaceAt).trim());
                        } else {
                            lead.setLastName(contactName);
                        }
                    }

                    // Is it a valid lead?
                    boolean isValid = StringUtils.isNotBlank(lead.getFirstName())
                            || StringUtils.isNotBlank(lead.getPhone());
                    isValid &= StringUtils.isNotBlank(email)
                            && StringUtils.isNotBlank(companyName)
                            && StringUtils.isNotBlank(phone);

                    if (isValid) {
                        lead.setStatus("Assigned");
                    }

                    // This cannot coincide with the valid case, which needs a company name. It
                    // only applies to leads without a stored id.
                    if (lead.getSugarId() == null
                        && MailSender.isFreeMailDomain(email)
                        && StringUtils.isBlank(companyName)
                        && StringUtils.isBlank(lead.getLastName()))
                    {
                        lead.setStatus("Dead");
                    }
                    lead.setInstallSize(installSize);

                    // Source priority is ref, then partnerId, then gclid, then the plain web form
                    // with the referer as description.
                    if (StringUtils.isNotBlank(ref)) {
                        // Partner registration via URL
                        lead.setType("Partner");
                        lead.setLeadSourceDetail("Web Site");
                        lead.setSourceDescription(ref);
                    } else if (StringUtils.isNotBlank(partnerId)) {
                        // Partner registration
                        lead.setType("Partner");
                        lead.setSourceDescription("partnerid=" + partnerId);
                    } else if (StringUtils.isNotBlank(gclid)) {
                        // Google ads
                        lead.setType("Campaign");
                        // The test holds only when the gclid contains exactly four hyphens, as a
                        // 36-character UUID-style id does.
                        if ((gclid.replace("-", "").length() + 4) == gclid.length()) {
                            // Part of existing campaign
                            lead.setCampaignId(gclid);
                            lead.setSourceDescription("gclid=" + gclid);
                        } else {
                            lead.setLeadSourceDetail("Goole Adwords");
                            lead.setCampaignId("dadc0ee1-36d6-1c71-5b97-54277f759f5b");
                            lead.setSourceDescription("gclid=" + gclid);
                        }
                    } else {
                        lead.setType("Web Site");
                        lead.setLeadSourceDetail("Edition " + edition.name());
                        lead.setSourceDescription(referer);
                    }

                    // An explicit campaign id, from the request or the edition's product id,
                    // overrides any id set from gclid.
                    if (StringUtils.isNotBlank(campaignId)) {
                        lead.setCampaignId(campaignId);
                    }

                    if ("Partner".equals(lead.getSource())) {
                        lead.setStatus("Assigned");
                    }

                    // Without a phone the last name becomes the email, replacing any name taken
                    // from contactName.
                    if (StringUtils.isBlank(lead.getPhone())) {
                        lead.setLastName(email);
                    }

                    crm.storeLead(lead);
                    // A partner lead is linked to an account record that carries only the partner
                    // id.
                    if (StringUtils.isNotBlank(partnerId)) {
                        // Link lead to account
                        AccountRecord partnerAccount = new AccountRecord();
                        partnerAccount.setPartnerId(partnerId);
                        crm.linkLeadToAccount(lead, partnerAccount);
                    }

                    // custom2 is only set when blank, so the first lead type recorded for an
                    // account sticks.
                    acc.setCustom3(lead.getId());
                    if (StringUtils.isNotBlank(lead.getType())) {
                        if (StringUtils.isBlank(acc.getCustom2())) {
                            acc.setCustom2(lead.getType());
                        }
                    }
                    getDAOProvider().getAccountDAO().store(acc);
                } catch (Exception e) {
                    // Any CRM failure is logged with the contact name; nothing retries the lead.
                    logWarning(
                        "Unable to register lead in SugarCRM (" + e + ") "
                        + contactName);
                }
            }
        };
        getController().schedule(lr, 5000);
    }

    /**
     * Builds returnURL + "?message=" + message; the campaign flag adds "&cloud=1#CloudTrial". With
     * no returnURL and the flag set, this gives the download page followed by
     * "?message=&cloud=1#CloudTrial".
     */
    private void redirectWithMessage(HttpServletRequest request,
        HttpServletResponse response, String message, boolean campaignMode)
        throws IOException
    {
        String returnUrl = request.getParameter("returnURL");
        if (StringUtils.isBlank(returnUrl)) {
            returnUrl = DOWNLOAD_URL;
        }
        String target = returnUrl + '?'
                + "message=" + message;
        if (campaignMode) {
            target += "&cloud=1#CloudTrial";
        }
        response.sendRedirect(target);
    }

    /**
     * Renders the trial-server template with the skin, account data and escaped form fields.
     * password is null unless it was generated, so a user-chosen password never reaches the
     * template. The returned message is addressed to the username, which the notice step relies
     * on.
     */
    private MimeMessage buildTrialEmail(Account account, boolean newAccount,
                                        String password,
                                        HttpServletRequest request,
                                        String comments, String type)  {

        VelocityContext context = new VelocityContext();
        skinManager.applySkin(context, skinManager.getSkin(account));
        context.put("username", account.getUsername());
        context.put("password", password);
        context.put("accountNew", newAccount);
        context.put("type", type);
        context.put("contactName", escapeOrNull(request.getParameter("contactName")));
        context.put("companyName", escapeOrNull(request.getParameter("companyName")));
        context.put("phone", escapeOrNull(request.getParameter("phone")));
        context.put("position", escapeOrNull(request.getParameter("position")));
        context.put("installType", escapeOrNull(request.getParameter("installType")));
        context.put("installSize", escapeOrNull(request.getParameter("installSize")));
        context.put("comments", escapeOrNull(comments));
        Translator t = Translator.findOrCreate(null,
                getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), account);

        context.put("t", t);

        String bodyText = EmailTemplate.TRIAL_SERVER.render(getController(), context, account);

        // The body text is only logged when it carries no password
        logFine("Server trial. Account: " + account.getUsername() + " new? " + newAccount
            + (password == null ? ". bodyText:\n" + bodyText : ""));
        // Subject text comes from the translator key, and the username is used as the recipient
        // address.
        return MailSender.getInstance(getController()).createMessage(account.getUsername(),
                t.get("mail.subject.trial_server"), bodyText);
    }

    /**
     * Null and blank inputs both give null, so the template sees the field as absent; other values
     * are escaped before they go into the template.
     */
    private String escapeOrNull(String value) {
        if (value == null) {
            return null;
        }
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return VelocityTools.escapeXSite(value);
    }

    /**
     * With positive trialDays the key is valid from two days ago until trialDays days from now,
     * for example 365 days ahead for NFR. The 24L keeps the product in long. For trialDays of 0 or
     * less both dates stay unset.
     */
    private LicenseKey createLicenseKey(String username, LicenseKey.LicenseType type,
        String name, int trialDays, int licenseCount, int maxUsers)
    {
        LicenseKey licenseKey = new LicenseKey();
        licenseKey.setType(type);
        if (trialDays > 0) {
            licenseKey.setValidFrom(new Date(System.currentTimeMillis()
                - (2 * 24L * 3600 * 1000)));
            licenseKey.setValidTill(new Date(System.currentTimeMillis()
                + trialDays * 24L * 3600 * 1000));
        }
        licenseKey.setLicenseCount(licenseCount);
        licenseKey.setOwner(username);
        licenseKey.setName(name);
        licenseKey.setMaxUsers(maxUsers);
        return licenseKey;
    }

    /**
     * Constructor order is maxUsers, trialDays, licenseCount, storageGb and an optional productId.
     * trialDays -1 leaves the subscription and license expiry unset. licenseCount 0 skips key
     * creation, and storageGb 0 or less falls back to the configured quota.
     */
    public enum Edition {
        FREE(5, -1, 1, 5),
        DEMO(1000, 30, 9, 1024 * 9),
        GRACE(999999999, 10, 999, 1024 * 9),
        // Global promo codes
        PROMO(5, 365, 0, 100, "83f3efd6-a9c5-519a-3027-57fb65d7e05a"),
        BILD(1, -1, 0, 100, "f1cb4010-4e6d-11e9-96c6-376b68c2b55c"),
        NFR(10, 365, 1, 10),
        // Corona
        CORONA_CLOUD(20, 183, 1, 1024, "986221d6-6dbd-11ea-a8f8-02af4f4486a2"),
        CORONA_OP(999999999, 183, 10, 5, "986221d6-6dbd-11ea-a8f8-02af4f4486a2"),
        // Edu
        EDU_COMMUNITY(1000, -1, 1, 1024, "53c50ce6-7fe2-11ea-8158-06311ffe0da2");

        private int maxUsers, trialDays, licenseCount, storageGb;
        private String productId;

        /**
         * This constructor leaves productId null, so such editions give no default campaign id.
         */
        Edition(int maxUsers, int trialDays, int licenseCount, int storageGB) {
            this.maxUsers = maxUsers;
            this.trialDays = trialDays;
            this.licenseCount = licenseCount;
            this.storageGb = storageGB;
        }

        Edition(int maxUsers, int trialDays, int licenseCount, int storageGB,
            String productId)
        {
            this.maxUsers = maxUsers;
            this.trialDays = trialDays;
            this.licenseCount = licenseCount;
            this.storageGb = storageGB;
            this.productId = productId;
        }

        public int getMaxUsers() {
            return maxUsers;
        }

        public int getTrialDays() {
            return trialDays;
        }

        public int getLicenseCount() {
            return licenseCount;
        }

        public int getStorageGb() {
            return storageGb;
        }

        public String getProductId() {
            return productId;
        }
    }
}
