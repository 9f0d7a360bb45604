/*
 * Admin page for entering an order by hand and issuing a server license key for it. doRequest
 * reads and checks each form field, puts the raw values into the template context and builds a
 * single error string. It calls processOrder only when the action is "process" and no field
 * failed. processOrder writes the key file into a per-order directory and registers it with the
 * maintenance folder. It then creates the account if no account matched the email, attaches the
 * key, stores the account and mails a message built by createPurchaseEmail.
 */
package de.prinonor.powerfolder.server.web.ecommerce;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyManager;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.PasswordGenerator;
import de.prinonor.powerfolder.server.crm.OrderProcessor;
import de.prinonor.powerfolder.server.web.context.AccountContextBuilder;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/***
 * Page to hand key.
 * 
 */
public class ManualOrderPage extends BaseWebHandler {

    private static final long serialVersionUID = 1L;

    public ManualOrderPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "ecommerce/manual_order.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        // Admin permission is required before any parameter is read or any file is touched.
        requiredAdminPermission();
        // Collects one sentence for each field that failed; an empty string means every required
        // field parsed.
        String error = "";
        Account targetAccount = null;
        String email = request.getParameter("email");
        if (email != null) {
            // The email is trimmed and lowercased, so the account lookup and the key file name use
            // the same form.
            email = email.trim().toLowerCase();
        }
        getContext().put("email", email);
        if (MailSender.isValidEmail(email)) {
            // May return null; a null targetAccount makes processOrder create a new account for
            // this email.
            targetAccount = getDAOProvider().getAccountDAO().findByUsername(email);
            getContext().put("targetAccount", targetAccount);
        } else {
            error += "Email invalid. ";
        }

        String orderNumber = request.getParameter("orderNumber");
        if (StringUtils.isBlank(orderNumber)) {
            error += "Order number empty. ";
        } else {
            try {
                // Numeric order numbers get the prefix: "12345" becomes "AVG-12345". "X-77" is
                // kept as is, and so is "99999999999", because it is outside int range and valueOf
                // throws.
                Integer.valueOf(orderNumber);
                orderNumber = "AVG-" + orderNumber;
            } catch (Exception e) {
                // Not numeric: keep order number as is
            }
        }
        getContext().put("orderNumber", orderNumber);

        String nComputers = request.getParameter("nComputers");
        getContext().put("nComputers", nComputers);
        // Stays 0 when the field is blank or invalid, but the error then blocks processOrder.
        int computers = 0;
        if (StringUtils.isBlank(nComputers)) {
            error += "Servers empty. ";
        } else {
            try {
                computers = Integer.valueOf(nComputers);
            } catch (Exception e) {
                error += "Servers invalid. ";
            }
        }

        String expires = request.getParameter("expires");
        getContext().put("expires", expires);
        Date activateTill = null;
        if (StringUtils.isBlank(expires)) {
            error += "Expiry date empty. ";
        } else {
            try {
                activateTill = Format.parseDateCanonical(expires);
            } catch (Exception e) {
                error += "Expiry date invalid. ";
            }
        }

        String users = request.getParameter("users");
        getContext().put("users", users);
        int accounts = 0;
        if (StringUtils.isBlank(users)) {
            error += "Users empty. ";
        } else {
            try {
                accounts = Integer.valueOf(users);
            } catch (Exception e) {
                error += "Users invalid. ";
            }
        }

        String storageGB = request.getParameter("storageGB");
        getContext().put("storageGB", storageGB);
        int storageGBInt = 0;
        // Storage is optional; a blank value leaves 0, which writeLicenseKeyFile treats as no
        // storage setting on the key.
        if (StringUtils.isNotBlank(storageGB)) {
            try {
                storageGBInt = Integer.valueOf(storageGB);
            } catch (Exception e) {
                error += "Storage invalid. ";
            }
        }

        String action = request.getParameter("action");
        getContext().put("action", action);

        // Errors are shown only after a form action was sent, so the empty form on first visit
        // lists no "empty" messages.
        if (StringUtils.isNotBlank(action) && StringUtils.isNotBlank(error)) {
            getContext().put("error", error);
        }

        // The directory is derived from the order number and the current date; whether it exists
        // tells the template if this order was processed already.
        Path path = getOrderPath(orderNumber);
        getContext().put("processed", Files.exists(path));

        String invoiceLink = request.getParameter("invoiceLink");
        if (StringUtils.isNotBlank(invoiceLink)) {
            getContext().put("invoiceLink", invoiceLink);
        }

        // Processing needs the action "process" in any case and an empty error string.
        if ("process".equalsIgnoreCase(action) && StringUtils.isBlank(error)) {
            processOrder(request, response, targetAccount, email, orderNumber,
                computers, activateTill, accounts, storageGBInt, path,
                invoiceLink);
        }
    }

    private void processOrder(HttpServletRequest request,
        HttpServletResponse response, Account targetAccount, String email,
        String orderNumber, int computers, Date activateTill, int accounts,
        int storageGBInt, Path path, String invoiceLink) throws IOException
    {
        // The directory must exist before the key file and Purchase.eml are written into it.
        Files.createDirectories(path);
        Path keyFile = writeLicenseKeyFile(path, email, orderNumber, computers,
            activateTill, accounts, storageGBInt);
        // Reloads the written key from disk to confirm it loads and is valid; a problem is only
        // put into the context as an error.
        LicenseKey key = LicenseKeyManager.getInstance().loadKey(keyFile);
        getContext().put("key", key);
        if (key == null) {
            getContext().put("error", "Error while generating license");
        } else if (!key.isValid() || Files.notExists(keyFile)) {
            getContext().put("error", "Unable to generate license: " + key
                + " for " + email);
        }

        // Register key file in the licenses folder.

        Folder licensesFolder = getDAOProvider().getServerFolder().getMaintenanceFolder();
        // Maps the key file path to the folder's file info; parent directories are scanned before
        // the file itself.
        FileInfo fInfo = FileInfoFactory
            .lookupInstance(licensesFolder, keyFile);
        licensesFolder.scanAllParentDirectories(fInfo);
        licensesFolder.scanChangedFile(fInfo);
        licensesFolder.recommendScanOnNextMaintenance();

        // Create account if required.
        LicenseGrantor grantor = new LicenseGrantor(getController());
        String password = null;
        Account account = targetAccount;
        // With no matching account, a new one with defaults is made: username is the email,
        // activation is now, and a 10-character password is generated. That non-null password
        // later marks the account as new in the mail.
        if (targetAccount == null) {
            account = AccountFactory.createAccountWithDefaults(getController());
            account.setUsername(email);
            account.setActivationDate(new Date());

            // Generate password
            password = PasswordGenerator.generate(10);
        }

        // Existing SERVERCL keys are cleared through the grantor before the new key file is
        // attached by its folder-relative name.
        grantor.removeExpiringKeys(account, 999_999_999, LicenseKey.Type.SERVERCL);
        account.addLicenseKeyFile(fInfo.getRelativeName());
        // Auto-renewal and the OS subscription both end at the key's expiry date.
        account.setAutoRenew(999, activateTill, true);
        account.getOSSubscription().setValidTill(activateTill);

        logInfo("License added to " + account.getUsername() + ": " + key);

        // Prefixed orders are shop orders: "AVG-12345" gives the note "Shop order #12345". Other
        // order numbers get a note with the user and server counts.
        if (orderNumber.contains("AVG-")) {
            account.addNotesWithDate("Shop order #"
                + orderNumber.replace("AVG-", ""));
        } else {
            account.addNotesWithDate("Order " + orderNumber + " ("
                + accounts + " accounts, " + computers + " server)");
        }

        // The account is stored before mailing, so the license assignment stays even if the mail
        // fails.
        getDAOProvider().getAccountDAO().store(account);

        Account mailAccount = account;
        boolean accountNew = password != null;

        try {
            MimeMessage msg = createPurchaseEmail(mailAccount, accountNew,
                password, key, invoiceLink);

            // Null means the template did not render; then nothing is written or sent and no error
            // is reported.
            if (msg != null) {

                // Write eMail to path
                OutputStream fout = Files.newOutputStream(path
                    .resolve("Purchase.eml"));

                // The copy is saved before the BCC recipient is added, so Purchase.eml does not
                // list it.
                msg.writeTo(fout);

                fout.close();
                msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(
                        "orders@shop.example"));

                MailSender.getInstance(getController()).sendMessage(msg);
            }
        } catch (Exception e) {
            // Any failure while writing or sending becomes an error response; the key file and
            // stored account remain.
            sendError(request, response, "Unable to send email to " + email
                + ": " + e);
        }
    }

    /**
     * Delegates to OrderProcessor with the maintenance folder's local base, the order number and
     * the current date.
     */
    private Path getOrderPath(String orderNumber) {
        return OrderProcessor.resolveUsedLicenseDir(getDAOProvider().getServerFolder()
            .getMaintenanceFolder().getLocalBase(), orderNumber, new Date());
    }

    /**
     * Fills a Velocity context with escaped account names, the password (null for existing
     * accounts), the new-account flag and the key text as the only item. It renders the template
     * in the account's language and returns null if rendering gives null. The attachment list
     * stays empty.
     */
    private MimeMessage createPurchaseEmail(Account account, boolean accountNew,
        String password, LicenseKey key, String invoiceLink)
    {
        List<DataSource> attachments = new ArrayList<>();
        VelocityContext context = new VelocityContext();
        new AccountContextBuilder(getController()).populate(context, account);
        context.put("username",
            VelocityTools.escapeXSite(account.getUsername()));
        context.put("displayName",
            VelocityTools.escapeXSite(account.getDisplayName()));
        context.put("password", password);
        context.put("accountNew", accountNew);
        context.put("name",
            VelocityTools.escapeXSite(account.getDisplayName()));
        context.put("items",
            Collections.singleton((Object) key.toString()));

        if (StringUtils.isNotBlank(invoiceLink)) {
            context.put("invoiceLink", invoiceLink);
        }

        Translator t = Translator.findOrCreate(null, getDAOProvider().getServerFolder()
            .createWebInterfaceClassLoader(), account);
        context.put("t", t);
        String lang = account.getLanguage();
        context.put("language", lang);
        String bodyText = EmailTemplate.PURCHASE_COMPLETED_INVOICE_KEY.render(
            getController(), context, account);
        logFine("Rendered purchase email. Account: " + account.getUsername()
            + " new? " + accountNew + ". bodyText:\n" + bodyText);
        if (bodyText == null) {
            logSevere("Unable to render order delivery mail for Account: "
                + account.getUsername() + " new? " + accountNew
                + ". bodyText:\n" + bodyText);
            return null;
        }
        return MailSender
            .getInstance(getController())
            .createMessage(
                account.getUsername(),
                t.get("mail.subject.purchase_completed_invoice_key"),
                bodyText, attachments.toArray(new DataSource[0]));
    }

    /**
     * Order "AVG-12345" gives "PowerFolder_LicenseKey-AVG-12345-1-" plus the email plus ".key",
     * before invalid file name characters are removed.
     */
    private Path writeLicenseKeyFile(Path path, String email, String orderNumber,
        int computers, Date activateTill, int accounts, int storageGBInt)
        throws IOException
    {
        String template = "PowerFolder_LicenseKey-%ORDERNO%-%NO%-%EMAIL%.key";
        String filename = template.replace("%ORDERNO%", orderNumber).replace(
            "%NO%", "1").replace("%EMAIL%", email);
        filename = PathUtils.removeInvalidFilenameChars(filename);
        Path keyFile = path.resolve(filename);

        LicenseKey key = new LicenseKey();
        key.setEmail(email);
        key.setOrderNumber(orderNumber);
        key.setType(LicenseKey.Type.SERVERCL);
        key.setComputers(computers);

        key.setUsers(accounts);

        if (storageGBInt > 0) {
            key.setStorageGB(storageGBInt);
        }

        // The key is valid from 24 hours before now until the entered expiry date.
        key.setValidFrom(new Date(System.currentTimeMillis()
            - TimeUnit.DAYS.toMillis(1)));
        key.setValidTill(activateTill);

        LicenseKeyManager.getInstance().saveKey(key, keyFile);
        return keyFile;
    }
}
