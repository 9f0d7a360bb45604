/*
 * Builds and sends email over SMTP for a Controller and finds email addresses for accounts.
 * getInstance keeps one instance per controller. Construction runs configure, which turns config
 * entries into JavaMail properties and sets the configured flag. createMessage builds plain, HTML
 * or multipart messages with the default sender and reply-to addresses. sendMessage then either
 * collects them in test mode or sends them, plus an optional admin copy, through a new transport
 * from connectTransport. Account address lookup falls back from stored emails to the username and
 * then to LDAP searches. Static helpers check addresses, match free-mail domains and build file
 * attachments.
 */
package de.prinonor.powerfolder.server.core;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.pro.mime.MimeTypes;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.NamingException;

/**
 * Sends the email to a SMTP.
 *
 */
public final class MailSender extends PFComponent {

    /**
     * Weak keys let an entry go once its controller is no longer strongly referenced; all access
     * goes through the synchronized getInstance.
     */
    private static final Map<Controller, MailSender> instances = new WeakHashMap<>();

    /**
     * isFreeMailDomain matches each entry as a substring of the whole lowercased address, so an
     * entry ending in a dot matches every domain that contains that fragment.
     */
    public static final String[] freeMailDomains = new String[]{
        "gmx.", "imail.de", "arcor.de",
        "web.de", "gmail.com", "googlemail.com", "yahoo.", "ymail.com", "yahoomail", "hotmail.", "mail.ru",
        "aol.com", "aol.de", "msn.com",
        "live.", "outlook.", "icloud.com",
        "qq.", "kpnmail.nl", "yandex.ru", "yandex.com",
        "me.com", "mail.de", "bk.ru",
        "posteo.de", "me.com", "telenet.be",
        "www.chammy.info", "mailinator.com", "trash-mail.com", "onewaymail.com",
        "163.com", "qq.com", "hinet.net", "yopmail.com", "trashmail.de",
        "tiscali.it", "mailoo.org", "free.fr", "gustr.com", "trbvm.com",
        "t-online.de", "freenet.de", "hetnet.nl", "pt.lu", "neumann.net",
        "tin.it", "post.pl", "foxmail.com", "laposte.net", "opayq.com",
        "inmail.de", "arcor.de", "mac.com", "btinternet.com", "one.com",
        "inbox.lv", "ya.ru", "www.abv.bg", "163.com", "online.de", "mail.bg",
        "inbox.ru", "list.ru", "mail.com", "freemail.", "rambler.ru",
        "rediffmail.com", "wanadoo.fr", "126.com"
    };

    /**
     * True only when configure ran to its end; while false, sendMessage returns false without
     * sending unless test mode is on.
     */
    private boolean configured;
    /**
     * Rebuilt on every configure call and read by getSession whenever a transport is opened.
     */
    private Properties mailProperties;

    /** For testing. */
    private List<MimeMessage> testMessages;

    // Initializing ***********************************************************

    private MailSender(Controller controller) {
        super(controller);

        // Construction configures at once, so getInstance returns an instance whose properties
        // already reflect the current config.
        configure();
    }

    /**
     * Configures the message sender.
     */
    public void configure() {
        // Building up properties
        mailProperties = new Properties(System.getProperties());
        mailProperties.putAll(getController().getConfig());

        String smtpHostWithPort = ConfigurationServerEntry.MAIL_SMTP_HOST.getValue(getController());
        // Without an SMTP host nothing else is set up and configured is false.
        if (StringUtils.isBlank(smtpHostWithPort)) {
            configured = false;
            logSevere("Won't be able to send emails. SMTP host not set in preferences.");
            return;
        }
        // The host entry is either "host" or "host:port"; for example "mailhost:465" gives host
        // "mailhost" and port 465.
        int index = smtpHostWithPort.indexOf(':');
        if (index < 0) {
            mailProperties.put("mail.smtp.host", smtpHostWithPort);
        } else {
            try {
                int port = Integer.valueOf(
                    smtpHostWithPort.substring(index + 1,
                        smtpHostWithPort.length()).trim());
                String smtpHost = smtpHostWithPort.substring(0, index);
                mailProperties.put("mail.smtp.host", smtpHost);
                mailProperties.put("mail.smtp.port", port);

                // With SSL enabled, the connection uses an SSL socket factory on the same port and
                // STARTTLS is turned off; otherwise the socket factory keys are removed and
                // STARTTLS follows its own entry. Both branches only apply when a port is given.
                if (ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED
                    .getValueBoolean(getController()))
                {
                    mailProperties.put("mail.smtp.starttls.enabled", false);
                    mailProperties.put("mail.smtp.socketFactory.class",
                        "javax.net.ssl.SSLSocketFactory");
                    mailProperties.put("mail.smtp.socketFactory.port",
                        port);
                } else {
                    // These keys may have been copied from the controller config above, so they
                    // are dropped for a plain or STARTTLS connection.
                    mailProperties.remove("mail.smtp.socketFactory.class");
                    mailProperties.remove("mail.smtp.socketFactory.port");
                    boolean tls = ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED
                                    .getValueBoolean(getController());
                    mailProperties.put("mail.smtp.starttls.enabled", tls);
                }
            } catch (Exception e) {
                // A port that does not parse ends configure early without touching configured,
                // which keeps its earlier value (false on the first run).
                logSevere("Unable to parse smtp host: " + smtpHostWithPort
                    + ". " + e);
                return;
            }
        }

        if (StringUtils.isNotBlank(ConfigurationServerEntry.MAIL_SMTP_USER
            .getValue(getController())))
        {
            // SMTP authentication is only requested when a user name is configured.
            mailProperties.put("mail.smtp.auth", "true");
        }

        if (!StringUtils.isBlank(ConfigurationEntry.NET_BIND_ADDRESS
            .getValue(getController())))
        {
            // The first configured bind address is given as the local host name that JavaMail
            // announces to the SMTP server.
            mailProperties.put("mail.smtp.localhost",
                ConfigurationEntry.NET_BIND_ADDRESS.getValueArray(getController())[0]);
        }

        if (ConfigurationServerEntry.MAIL_SMTP_EXCHANGE_WORKAROUND.getValueBoolean(getController())) {
            // Turns off PLAIN login for IMAP and IMAPS when the Exchange workaround entry is set.
            mailProperties.put("mail.imap.auth.plain.disable", "true");
            mailProperties.put("mail.imaps.auth.plain.disable", "true");
        }

        configured = true;
    }

    // Instantiate ************************************************************

    /**
     * @param controller
     * @return the instance of this mail sender for a controller
     */
    public static synchronized MailSender getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        // The instance is created lazily on the first call for a controller and reused afterwards.
        MailSender mailSender = instances.get(controller);
        if (mailSender == null) {
            mailSender = new MailSender(controller);
            instances.put(controller, mailSender);
        }
        return mailSender;
    }

    /**
     * Set testmode. TRUE to enable testmode, FALSE to disable.
     *
     * @param testMode
     */
    public void setTestMode(boolean testMode) {

        if (testMode) {
            // Turning test mode on always starts a new empty list, dropping messages collected
            // before.
            testMessages = new CopyOnWriteArrayList<>();
        } else {
            testMessages = null;
        }
    }

    /**
     * @return if test mode is active this might get the email messages sent,
     * otherwise it is undefined
     */
    public List<MimeMessage> getTestMessages() {
        return testMessages;
    }

    // API ********************************************************************

    /**
     * @throws IllegalStateException
     *             if settings are not valid.
     */
    public void validateSettings() {
        // Checks run in this order and the first failure throws: the host must be non-blank, and
        // the sender and admin entries must be non-blank valid addresses.
        validateEntry(ConfigurationServerEntry.MAIL_SMTP_HOST, false);
        validateEntry(ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL, true);
        validateEntry(ConfigurationServerEntry.MAIL_ADMIN_EMAIL, true);
    }

    private void validateEntry(ConfigurationServerEntry e,
                               boolean checkValidEmail)
    {
        String value = e.getValue(getController());
        if (StringUtils.isBlank(value)) {
            throw new IllegalStateException(
                "Email setup incomplete. Missing entry in config file for '"
                    + e.getConfigKey() + "'");
        }
        if (checkValidEmail) {
            if (!isValidEmail(value)) {
                throw new IllegalStateException(
                    "Email setup incomplete. Invalid entry in config file for '"
                        + e.getConfigKey() + "': " + value);
            }
        }
    }

    /**
     * @return the admin's email
     */
    public String getAdminEmail() {
        return ConfigurationServerEntry.MAIL_ADMIN_EMAIL
            .getValue(getController());
    }

    /**
     * @return the default address from which all emails are to be sent.
     */
    public InternetAddress getDefaultFromAddress() {
        String name = ConfigurationServerEntry.MAIL_DEFAULT_FROM_NAME
            .getValue(getController());
        String adress = ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL
            .getValue(getController());
        try {
            // Runs inside the try, so an incomplete setup is logged and gives null instead of an
            // IllegalStateException.
            validateSettings();
            InternetAddress internetAddress = new InternetAddress(adress);
            internetAddress.setPersonal(name, "UTF-8");
            return internetAddress;
        } catch (Exception e) {
            logSevere("Unable to get default from address. Invalid: " + name
                + " (" + adress + "): " + e);
            return null;
        }
    }

    /**
     * @return the default address as reply-to. only sending if set
     */
    public InternetAddress getDefaultReplyToAddress() {
        String replytoAdress = ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_EMAIL
            .getValue(getController());
        // The reply-to address is optional; when set, it carries the same display name as the
        // sender address.
        if (StringUtils.isBlank(replytoAdress)) {
            return null;
        }

        String name = ConfigurationServerEntry.MAIL_DEFAULT_FROM_NAME
            .getValue(getController());
        try {
            InternetAddress internetAddress = new InternetAddress(
                replytoAdress);
            internetAddress.setPersonal(name, "UTF-8");
            return internetAddress;
        } catch (Exception e) {
            logSevere("Unable to get default reply-to address. Invalid: "
                + replytoAdress);
            return null;
        }
    }

    /**
     * Sends a email.
     *
     * @param toEmail
     * @param subject
     * @param text
     * @return true if the email was send.
     */
    public final boolean sendEmail(String toEmail, String subject, String text)
    {
        MimeMessage msg = createMessage(toEmail, subject, text);
        // createMessage returns null when building fails, which is reported here as not sent.
        if (msg == null) {
            return false;
        }
        return sendMessage(msg);
    }

    /**
     * Sends an email.
     *
     * @param msg
     * @return true if the email was send.
     */
    public final boolean sendMessage(MimeMessage msg) {
        Reject.ifNull(msg, "Message is null");

        String toEmail = "";
        try {
            if (isFiner()) {
                logFiner("Sending email to "
                    + Arrays.asList(msg.getRecipients(RecipientType.TO)));
            }

            // In test mode messages are only collected, not sent
            if (testMessages != null) {
                testMessages.add(msg);
                logFine("Not sending email in test mode. '" + msg.getSubject()
                    + "'");
                return true;
            }

            if (!configured) {
                return false;
            }
            // Only a message without a date is stamped, so a message sent again keeps its first
            // date.
            if (msg.getSentDate() == null) {
                msg.setSentDate(new Date());
                msg.saveChanges();
            }
            MimeMessage adminMsg = null;
            boolean sendAdminCC = ConfigurationServerEntry.MAIL_ADMIN_CC
                .getValueBoolean(getController());

            // Recipients as one string without brackets; for example "[user@host]" becomes
            // "user@host". It is used for logging and the admin copy's subject.
            toEmail = Arrays.asList(msg.getRecipients(RecipientType.TO))
                .toString().replace("[", "").replace("]", "");
            if (sendAdminCC) {
                String adminEmail = getInstance(getController()).getAdminEmail();

                // The admin copy is made only when the admin address is valid and not already a
                // substring of the recipients. It goes only to the admin, with CC and BCC cleared
                // and " | to: " plus the recipients added to the subject.
                if (isValidEmail(adminEmail) && !toEmail.contains(adminEmail))
                {
                    adminMsg = new MimeMessage(msg);
                    adminMsg.setRecipients(RecipientType.TO, adminEmail);
                    adminMsg.setRecipients(RecipientType.CC, (Address[]) null);
                    adminMsg.setRecipients(RecipientType.BCC, (Address[]) null);
                    adminMsg.setSubject(msg.getSubject() + " | to: " + toEmail);
                    adminMsg.saveChanges();
                }
            }

            // Each call opens its own connection, and the message and any admin copy go over that
            // one transport.
            Transport transport = connectTransport();
            transport.sendMessage(msg, msg.getAllRecipients());
            if (adminMsg != null) {
                transport.sendMessage(adminMsg, adminMsg.getAllRecipients());
            }
            transport.close();

            return true;
        } catch (AuthenticationFailedException e) {
            logSevere(toEmail
                + ": Authentication error while send email. Check SMTP login credentials. "
                + e.getMessage());
            return false;
        } catch (MessagingException e) {
            logWarning(toEmail + ": Unable to send email: " + e.toString()
                + ". Message: " + msg + ". " + e.getMessage());
            return false;
        }
    }

    /**
     * Creates an email message (to be sent later if wanted)
     *
     * @param toEmail
     * @param subject
     * @param text
     * @return the created message.
     */
    public final MimeMessage createMessage(String toEmail, String subject,
        String text)
    {
        // Blank arguments are refused by Reject before any message is built, so they throw instead
        // of returning null.
        Reject.ifBlank(toEmail, "toEmail is blank");
        Reject.ifBlank(subject, "Subject is blank");
        Reject.ifBlank(text, "BodyText is blank");
        try {
            // No session is attached; sending uses the transport's own session, and test mode
            // needs none.
            MimeMessage message = new MimeMessage((Session) null);
            message.setSubject(subject);

            InternetAddress replyToAdress = null;
            InternetAddress toAddress = new InternetAddress(toEmail);
            message.setRecipient(RecipientType.TO, toAddress);

            InternetAddress fromAdress = getDefaultFromAddress();
            message.setFrom(fromAdress);

            replyToAdress = getDefaultReplyToAddress();
            if (replyToAdress != null) {

                Address[] replyTo = { replyToAdress };
                message.setReplyTo(replyTo);
            }

            message.setSubject(subject, "UTF-8");
            // Text counts as HTML only when it contains the exact lowercase "<html"; either way it
            // is encoded as UTF-8.
            if (text.contains("<html")) {
                message.setText(text, "UTF-8", "html");
            } else {
                message.setText(text, "UTF-8");
            }
            message.saveChanges();
            return message;
        } catch (MessagingException e) {
            logWarning("Unable to create email: " + e + ". To: " + toEmail
                + ". Subject: " + subject + ". " + e.getMessage());
            return null;
        }
    }

    /**
     * Same headers as the plain variant. The body part comes first, then one part per attachment
     * in the given order, each named by its DataSource. A null attachment makes Reject throw out
     * of the method, since only MessagingException is caught.
     */
    public final MimeMessage createMessage(String toEmail,
        String subject, String text, DataSource... attachents)
    {
        Reject.ifBlank(toEmail, "toEmail is blank");
        Reject.ifBlank(subject, "Subject is blank");
        Reject.ifBlank(text, "BodyText is blank");
        try {
            MimeMessage message = new MimeMessage((Session) null);
            message.setSubject(subject);

            InternetAddress toAddress = new InternetAddress(toEmail);
            message.setRecipient(RecipientType.TO, toAddress);

            InternetAddress fromAdress = getDefaultFromAddress();
            message.setFrom(fromAdress);

            InternetAddress replyToAdress = getDefaultReplyToAddress();
            if (replyToAdress != null) {
                Address[] replyTo = { replyToAdress };
                message.setReplyTo(replyTo);
            }

            message.setSubject(subject);

            // Prepare multipart
            MimeMultipart multipart = new MimeMultipart();
            // Create body
            BodyPart body = new MimeBodyPart();
            // The HTML check matches the plain variant; here the HTML body gets an explicit utf-8
            // content type, while plain text uses setText.
            if (text.contains("<html")) {
                body.addHeader("Content-Type", "text/html");
                body.setContent(text, "text/html; charset=utf-8");
            } else {
                body.setText(text);
            }
            multipart.addBodyPart(body);
            // Append attachents
            for (DataSource dataSource : attachents) {
                Reject.ifNull(dataSource, "Attachement is null");
                BodyPart attach = new MimeBodyPart();
                attach.setDataHandler(new DataHandler(dataSource));
                attach.setFileName(dataSource.getName());
                multipart.addBodyPart(attach);
            }

            message.setContent(multipart);
            message.saveChanges();
            return message;
        } catch (MessagingException e) {
            logWarning("Unable to create email: " + e + ". To: " + toEmail
                + ". Subject: " + subject + ". Body: " + text + ", "
                + attachents.length + " attachments. " + e.getMessage());
            return null;
        }
    }

    public static DataSource toDataSource(Path file) {
        // With no override, the attachment name is the file's own name.
        return createDataSource(file, null);
    }

    public static DataSource createDataSource(Path file, final String name) {
        Reject.ifNull(file, "File is null");
        // The file must exist and be a regular file, otherwise Reject throws before the data
        // source is built.
        Reject.ifFalse(Files.exists(file), "File does not exists: " + file.toAbsolutePath());
        Reject.ifFalse(Files.isRegularFile(file), "File is not a file: " + file.toAbsolutePath());

        // A non-blank name given by the caller replaces the file name shown for the attachment.
        FileDataSource fds = new FileDataSource(file.toFile()) {
            @Override
            public String getName() {
                if (StringUtils.isNotBlank(name)) {
                    return name;
                }
                return super.getName();
            }
        };
        // The content type is looked up by file name through MimeTypes instead of the default type
        // map.
        fds.setFileTypeMap(new FileTypeMap() {
            @Override
            public String getContentType(File f) {
                return getContentType(f.getName());
            }

            @Override
            public String getContentType(String filename) {
                return MimeTypes.getMimeType(filename);
            }
        });
        return fds;
    }

    public static boolean isValidEmail(String toEmail) {
        return Util.isValidEmail(toEmail);
    }

    /**
     * Tries to resolve the e-mail address of an account.
     *
     * @return the e-mail address for this account - <code>null<code> if none can be found.
     */
    public String getAccountEmail(Account account) {
        // Same as lookupAccountEmail without the raw-email option.
        return lookupAccountEmail(account, false);
    }

    /**
     * Tries to resolve the e-mail address of an account. If not possible
     * <code>null<code> is returned.
     *
     * @return the e-mail address for this account - <code>null<code> if none can be found.
     */
    public String lookupAccountEmail(Account account, boolean includeModfiedFile) {
        // The order is fixed: stored emails first, taking the first raw entry when
        // includeModfiedFile is set and the first regular one otherwise. Next comes the username
        // if it is a valid address and the account does not authenticate by Shibboleth, then LDAP
        // if enabled. Any LDAP failure is logged at fine level and gives null.
        if (account == null) {
            return null;
        }
        if (!account.getEmails().isEmpty()) {
            if (includeModfiedFile) {
                return account.getRawEmails().get(0);
            }
            return account.getEmails().get(0);
        } else if (isValidEmail(account.getUsername())
            && !account.authByShibboleth())
        {
            return account.getUsername();
        } else if (LdapClient.isLdapEnabled(getController())) {
            try {
                String ldapEmail = lookupEmailInLdap(account.getUsername());
                // A blank value from LDAP is reported as null, not as an empty string.
                if (!StringUtils.isNotBlank(ldapEmail)) {
                    return null;
                }
                return ldapEmail;
            } catch (Exception e) {
                logFine(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Checks if an e-mail address belongs to a "free-mail" provider
     *
     * @return true if the e-mail server domain is a free-mail provider
     */
    public static boolean isFreeMailDomain(String email) {
        // The comparison is a case-insensitive substring test over the whole address; null is
        // never a free-mail address.
        if (email == null) {
            return false;
        }
        for (String freeMailDomain : freeMailDomains) {
            if (email.toLowerCase().contains(freeMailDomain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if an new user can get a valid account by mail verification in
     * this domain.
     *
     *
     * @return {@code true} if account auto-verification is allowed for this
     *         domain, including accounts with empty domain. {@code false}
     *         if no allowed domain defined or the user does not match
     *         the allowed domains.
     */
    public boolean isDomainAllowedForActivation(String email) {
        String domains = ConfigurationServerEntry.REGISTER_ACCOUNT_DOMAINS_MAIL_ACTIVATION
                .getValue(getController());

        // A "*" anywhere in the entry allows every address, null included, before any other check.
        if (domains != null && domains.contains("*")) {
            // Allow any domain
            return true;
        }

        if (email == null) {
            // Missing email, but valid.
            return true;
        }

        // With a non-null email, a blank entry allows no domain at all.
        if (StringUtils.isBlank(domains)) {
            return false;
        }

        List<String> allowedDomainList = Arrays.asList(domains.trim()
                .toLowerCase().replace("@", "").split(","));

        String emailString = email.trim().toLowerCase();

        // The domain is everything after the first '@'; an address without '@' is refused.
        int domainIndex = emailString.indexOf('@');
        if (domainIndex >= 0) {
            // Extract domain from the email string
            String actualDomain = emailString.substring(domainIndex + 1);
            return allowedDomainList.contains(actualDomain);
        }

        return false;
    }

    // Internal helper ********************************************************

    private Session getSession() {
        // A new session is built from the current properties on each call, so a later configure
        // takes effect for the next send.
        return Session.getInstance(mailProperties);
    }

    private Transport connectTransport() throws MessagingException {
        try {
            // Settings are checked again for each connection, and the IllegalStateException is
            // wrapped so callers only handle MessagingException.
            validateSettings();
        } catch (IllegalStateException e) {
            throw new MessagingException("Configuration validation failed.", e);
        }

        String host = ConfigurationServerEntry.MAIL_SMTP_HOST
            .getValue(getController());
        String user = ConfigurationServerEntry.MAIL_SMTP_USER
            .getValue(getController());

        char[] passwordChars = LoginUtil
            .deobfuscate(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF
                .getValue(getController()));

        String password;

        // When the stored password entry yields no characters through LoginUtil, the plain
        // MAIL_SMTP_PASSWORD entry is used.
        if (passwordChars == null || passwordChars.length == 0) {
            password = ConfigurationServerEntry.MAIL_SMTP_PASSWORD
                .getValue(getController());
        } else {
            password = Util.toString(passwordChars);
        }
        Transport transport = getSession().getTransport("smtp");
        // The host entry is parsed again here, separate from the properties set by configure. A
        // bad port raises NumberFormatException, which is an IllegalArgumentException and becomes
        // a MessagingException.
        int index = host.indexOf(':');
        if (index < 0) {
            transport.connect(host, user,
                password);
        } else {
            try {
                int port = Integer.valueOf(host.substring(index + 1,
                        host.length()).trim());
                transport.connect(host.substring(0, index), port,
                        user, password);
            } catch (IllegalArgumentException e) {
                throw new MessagingException("Unable to parse smtp host: " + host
                    + ". " + e);
            }
        }
        return transport;
    }

    /**
     * Escapes the special characters of an LDAP search filter value.
     */
    private static String escapeLdapFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Tries to lookup mail in LDAP
     *
     * @param username
     * @return the e-mail address found in LDAP
     * @throws SecurityException
     *             if no e-mail address was found
     */
    private String lookupEmailInLdap(String username)
        throws SecurityException
    {
        String mailAdress = null;
        // Configurations are tried in order until one completes its search without a naming error
        // or multiple matches.
        for (LDAPConfiguration ldapConfiguration : ServerPlugin.findInstance(getController()).getLdapConfigurations()) {
            String factoryURL = ldapConfiguration.getServerURL();
            String configSearchExpression = ldapConfiguration
                .getSearchExpression();
            // A blank expression, or one without the $username placeholder, makes Reject throw and
            // ends the whole lookup.
            Reject.ifBlank(configSearchExpression,
                "LDAP search query filter expression is blank");
            Reject.ifFalse(configSearchExpression.contains("$username"),
                "LDAP Search filter expression does not contain placeholder for username ($username).");
            String searchExpression = configSearchExpression.trim();
            // The expression is wrapped only when it neither starts with "(" nor ends with ")";
            // for example "uid=$username" becomes "(uid=$username)".
            if (!searchExpression.startsWith("(") && !searchExpression
                .endsWith(")"))
            {
                searchExpression = "(" + searchExpression + ")";
            }
            String formated = searchExpression.replace("$username", escapeLdapFilterValue(username));
            String searchBase = ldapConfiguration.getSearchBase();
            String searchUsername = ldapConfiguration.getSearchUsername();
            String securityPassword = Util.toString(LoginUtil
                .deobfuscate(ldapConfiguration.getPasswordObf()));
            try {
                // The mail mapping is a comma-separated list of attribute names tried in order,
                // skipping blank names; the first valid address found is returned at once.
                String[] mailFieldNames = ldapConfiguration.getMappingMail().split(",");
                for (String mailFieldName : mailFieldNames) {
                    if (StringUtils.isBlank(mailFieldName)) {
                        continue;
                    }
                    mailAdress = (String) LdapClient.searchAttribute(factoryURL,
                        searchUsername, securityPassword, searchBase,
                        formated, mailFieldName.trim());
                    if (!StringUtils.isBlank(mailAdress)) {
                        // Strip a type prefix such as "SMTP:"
                        int colonIndex = mailAdress.indexOf(':');
                        // A prefix before the first ':' is cut off; values whose prefix is not
                        // SMTP (any case) are skipped and the next attribute is tried.
                        if (colonIndex >= 0) {
                            String type = mailAdress.substring(0,
                                colonIndex).toUpperCase();
                            mailAdress = mailAdress
                                .substring(colonIndex + 1);
                            if (!"SMTP".equals(type)) {
                                continue;
                            }
                        }
                        if (isValidEmail(mailAdress)) {
                            return mailAdress;
                        }
                    }
                }
                if (mailAdress == null) {
                    logFine("Email not found for '" + formated + "' @ '"
                        + factoryURL + "', search base '" + searchBase
                        + "'. Mapping: " + ldapConfiguration.getMappingMail());
                }
            } catch (NamingException e) {
                logWarning("Email not found for '" + formated + "' @ '"
                    + factoryURL + "', search base '" + searchBase + "': "
                    + e);
                continue;
            } catch (IllegalStateException e) {
                logWarning("Found multiple Email not found for '" + formated
                    + "' @ '" + factoryURL + "', search base '" + searchBase
                    + "'." + e);
                continue;
            }
            // Reached when this configuration's attributes were searched without an exception, so
            // later configurations are not tried even if no address was returned.
            break;
        }
        // Only a null result raises SecurityException; otherwise the last value read is returned.
        if (mailAdress == null) {
            throw new SecurityException("Email not found for '" + username
                + "' in LDAP");
        }
        return mailAdress;
    }
}
