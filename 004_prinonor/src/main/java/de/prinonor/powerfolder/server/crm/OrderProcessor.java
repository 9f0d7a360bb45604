/*
 * Turns one parsed shop order into account changes, license key files, cloud storage, an invoice
 * PDF and a confirmation mail. processOrder drives the whole run. It parses the order, optionally
 * checks the items against the stored articles, and refuses an order whose per-order directory
 * already holds result files. It then routes each item to license creation, a single-user storage
 * upgrade, organization setup or malware protection, and stores every account it touched. The
 * parsed invoice is kept in a field that getUsedLicenseDir, validatePurchase,
 * createOrUpgradeOrganization and createConfirmationMail read, so they depend on processOrder
 * having parsed first. Delivery events go to registered OrderListener instances, and CRM lead
 * registration swallows its own failures.
 */
package de.prinonor.powerfolder.server.crm;

import com.lowagie.text.DocumentException;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyManager;
import de.prinonor.powerfolder.pro.register.domain.Address;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.pro.register.domain.Item;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.PasswordGenerator;
import de.prinonor.powerfolder.server.crm.OrderParser;
import de.prinonor.powerfolder.server.web.velocity.AccountContextBuilder;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

/**
 * Processes a parsed shop order: creates / upgrades accounts, license keys,
 * cloud space, the invoice and the confirmation mail.
 */
public class OrderProcessor extends PFComponent {
    /**
     * Added as a BCC recipient to every confirmation mail that is actually sent, but only after
     * the mail has been saved to disk.
     */
    public static final String SHOP_EMAIL = "shop@store.example";
    /**
     * Key under which enableMalwareProtection stores the protection expiry, as a canonically
     * formatted date string, on the account.
     */
    public static final String CMP_EXPIRES_KEY = "cmpExpires";
    /**
     * createLicenseKeyFile replaces the three placeholders with the order number, the running
     * license count and the target username. It then strips characters that are invalid in file
     * names.
     */
    public static final String LICENSE_KEY_FILE_PATTERN = "PowerFolder_LicenseKey-%ORDERNO%-%NO%-%EMAIL%.key";
    /**
     * The slashes turn into three nested directories (year, month, day) below license_keys/used
     * when resolveUsedLicenseDir formats the date.
     */
    private static final String DATE_PATTERN = "yyyy/MM/dd";
    /**
     * Name of the copy of the confirmation mail written into the order's used directory.
     */
    public static final String PURCHASE_MAIL_FILE = "Purchase.eml";
    /**
     * %NO% becomes the invoice number, which is the order number with everything up to the last
     * "-ID" removed. %COUNTRYCODE% comes from the invoice receiver.
     */
    public static final String INVOICE_FILE_PATTERN = "Invoice-%NO%-%COUNTRYCODE%.pdf";
    /**
     * Multiplied onto the EUR-converted total of non-EUR orders before it goes to the CRM
     * opportunity. For example, 100 EUR after conversion is recorded as 95.00.
     */
    public static final BigDecimal CURRENCY_FACTOR = new BigDecimal("0.95");
    /**
     * Source of the account cache, organization cache, server folder, node manager and cluster
     * config store used throughout the processing.
     */
    private ServerServices daoProvider;
    private OrderParser orderParser;
    /**
     * Stays null until processOrder writes an invoice PDF. createConfirmationMail attaches the
     * file only when this is set.
     */
    private Path invoicePath;
    /**
     * Set by the first step of processOrder. Every helper that reads it assumes that parse has
     * already run.
     */
    private Invoice invoice;
    private boolean validateItems;
    /**
     * Defaults to true. processOrder sets it to false when an order totals zero, and the false
     * value remains for later calls on this instance.
     */
    private boolean generateInvoice;
    /**
     * Defaults to false. When true, processOrder subtracts the tax amount from the invoice total
     * before the PDF is built.
     */
    private boolean removeTax;
    /**
     * Calls such as deliveredCloudAccount on this object are how delivery events reach the
     * listeners registered through addOrderListener.
     */
    private OrderListener listenerSupport;

    /**
     * Both collaborators are required. Item validation and invoice generation start enabled and
     * tax removal starts disabled.
     */
    public OrderProcessor(Controller controller,
                          ServerServices daoProvider, OrderParser orderParser) {
        super(controller);
        Reject.ifNull(daoProvider, "DAO Provider is null");
        Reject.ifNull(orderParser, "OrderParser is null");
        this.orderParser = orderParser;
        this.daoProvider = daoProvider;
        this.validateItems = true;
        this.generateInvoice = true;
        this.listenerSupport = ListenerSupportFactory
                .createListenerSupport(OrderListener.class);
    }

    /**
     * @return if {@link OrderProcessor#processOrder()} should compare the items
     *         of the order to the locally stored articles.
     */
    public boolean isValidateItems() {
        return validateItems;
    }

    /**
     * @param validateItems
     *            if {@link OrderProcessor#processOrder()} should compare the
     *            items of the order to the locally stored articles
     */
    public void setValidateItems(boolean validateItems) {
        this.validateItems = validateItems;
    }

    /**
     * @return if {@link OrderProcessor#processOrder()} should generate an
     *         invoice PDF.
     */
    public boolean isGenerateInvoice() {
        return generateInvoice;
    }

    /**
     * @param generateInvoice
     *            if {@link OrderProcessor#processOrder()} should generate an
     *            invoice PDF.
     */
    public void setGenerateInvoice(boolean generateInvoice) {
        this.generateInvoice = generateInvoice;
    }

    /**
     * @return if {@link OrderProcessor#processOrder()} should remove tax from
     *         the invoice.
     */
    public boolean isRemoveTax() {
        return removeTax;
    }

    /**
     * Sets if {@link OrderProcessor#processOrder()} should remove tax from the
     * invoice. removeTax true = Deduct tax amount from total invoice amount.
     * False: Keep tax.
     */
    public void setRemoveTax(boolean removeTax) {
        this.removeTax = removeTax;
    }

    /**
     * @return the path to the invoice file. Available after
     *         {@link #processOrder()}
     */
    public Path getInvoicePath() {
        // Only meaningful after processOrder has written an invoice. It is null before that.
        return invoicePath;
    }

    /**
     * Resolve to used license key dir.
     *
     * @param serverFolderBase
     *            The file path of the crm base dir {orderbasedir}
     * @param orderNo
     *            the order no (parsed from order)
     * @param date
     *            The date to choose the sub /yyyy/MM/dd dir
     * @return the resolved used dir to this order.
     */
    public static Path resolveUsedLicenseDir(Path serverFolderBase,
                                             String orderNo, Date date) {
        // A null date falls back to the current day, so the same order number maps to a different
        // directory on each day it is resolved with no date.
        if (date == null) {
            date = new Date();
        }
        // For example, base B and order number "123" resolve to
        // B/license_keys/used/<year>/<month>/<day>/123.
        return serverFolderBase.resolve("license_keys/used/"
                + new SimpleDateFormat(DATE_PATTERN).format(date) + "/"
                + orderNo);
    }

    /**
     * Get used license dir to this order.
     *
     * @return the resolved used dir to this order
     */
    public Path getUsedLicenseDir() {
        // The invoice must already be parsed. Using the invoice's own date means the same order
        // maps back to the same directory, which the already-processed check in processOrder
        // relies on.
        return resolveUsedLicenseDir(
                daoProvider.getServerFolder().getMaintenanceFolder().getLocalBase(),
                invoice.getOrderNumber(), invoice.getDate());
    }

    /**
     * This really processes this order
     * <p>
     * Results are stored in the used license dir of the order
     * (license_keys/used/YYYY/MM/DD/ORDERNO).
     *
     * @return the used license dir of the order or null on I/O or mail errors
     **/
    public synchronized Path processOrder() {
        // Only I/O, PDF and mail exceptions are caught and turned into a null result. Validation
        // failures, Reject failures and OrderAlreadyProcessedException are runtime exceptions that
        // reach the caller.
        try {
            // Each call replaces the invoice field, so the helpers below always see the order
            // currently being processed.
            invoice = orderParser.parse();
            if (validateItems) {
                // Validation runs before any directory, file or account is touched, so a rejected
                // order leaves nothing behind.
                validatePurchase();
            }

            boolean newAccount;

            Path usedFileDir = getUsedLicenseDir();
            boolean alreadyProcessed = false;
            // A directory that is missing, or that exists with no matching files, counts as not
            // yet processed.
            if (Files.exists(usedFileDir) && Files.isDirectory(usedFileDir)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                        usedFileDir, new DirectoryStream.Filter<Path>() {
                            public boolean accept(Path entry) {
                                // The name is lowercased first, so the suffix test ignores case.
                                // It matches any name ending in these letters, not just
                                // extensions: a file named "monkey" also counts because it ends in
                                // "key".
                                String postfix = entry.getFileName().toString()
                                        .toLowerCase();
                                return postfix.endsWith("pdf")
                                        || postfix.endsWith("key")
                                        || postfix.endsWith("avangate");
                            }
                        })) {

                    Iterator<Path> it = stream.iterator();
                    // A single matching entry is enough to treat the order as already processed.
                    if (it.hasNext()) {
                        alreadyProcessed = true;
                    }
                }
            }
            if (alreadyProcessed) {
                // Thrown before the directory is created and before any account changes. As an
                // IllegalStateException it passes through the catch below to the caller.
                throw new OrderAlreadyProcessedException(
                        "Order has already been processed. "
                                + invoice.getOrderNumber() + ". dir: "
                                + usedFileDir);
            }

            // Create it.
            try {
                Files.createDirectories(usedFileDir);
            } catch (IOException e) {
                // Failure is only logged and processing continues. Later writes into this
                // directory will then fail with their own IOException and end the run with null.
                logWarning("Unable to create order base dir @ " + usedFileDir
                        + ". " + e);
            }

            // First copy the order file
            orderParser.copyOrderFile(usedFileDir);

            // The order file has already been copied at this point, so an order rejected here
            // still leaves its copy in the used directory.
            if (invoice.getReceiver() == null
                    || StringUtils.isBlank(invoice.getReceiver().getEmail())) {
                throw new IllegalStateException(
                        "No address / email found for invoice");
            }
            if (StringUtils.isBlank(invoice.getOrderNumber())) {
                throw new IllegalArgumentException("Order number of invoice is blank");
            }
            // Only applied if findOrCreateAccount has to create the buyer's account. An existing
            // account keeps its password.
            String confirmationPassword = PasswordGenerator.generate();
            // The normalized address is used for every lookup below, so case and surrounding
            // spaces in the order do not create duplicate accounts.
            String email = invoice.getReceiver().getEmail().toLowerCase().trim();

            // Computed before this order changes anything: true when no account exists yet or the
            // existing one is not a pro user.
            newAccount = daoProvider.getAccountCache()
                    .findByUsername(email) == null
                    || !daoProvider.getAccountCache()
                    .findByUsername(email).isProUser();
            Account account = findOrCreateAccount(email, invoice, confirmationPassword);
            // Becomes false as soon as any item names a different target account. The final
            // registerLead call receives this value.
            boolean buyerIsOnlyTarget = true;
            String specialPassword = null;
            // Allows one single-user cloud space item per order. A second such item trips the
            // Reject check below.
            boolean singleUserItemOrdered = false;
            // Starts at 1 and advances only for license items, so key files and key numbers of one
            // order run 1, 2, 3 across the licenses.
            int licenseCount = 1;

            // Process invoice items
            for (Item item : invoice.getItems()) {
                Account targetAccount;
                // The target counts as a different person only if it is non-blank and differs from
                // the buyer's username after trimming, ignoring case.
                if (!StringUtils.isBlank(item.getTargetUsername()) && !item.getTargetUsername()
                        .trim().equalsIgnoreCase(account.getUsername())) {
                    String tUsername = item.getTargetUsername().toLowerCase()
                            .trim();
                    Account targetAccountData2 = daoProvider
                            .getAccountCache().findByUsername(tUsername);
                    // A password is generated only for a target with no account yet. It is stored
                    // on the item so the confirmation mail can list it.
                    if (targetAccountData2 == null) {
                        item.setPassword(PasswordGenerator.generate());
                    }
                    // Captured before any change so the lead for this target reports whether it
                    // was already a pro user.
                    boolean targetWasProUser = false;
                    if (targetAccountData2 != null) {
                        targetWasProUser = targetAccountData2
                                .isProUser();
                    }
                    // The raw target username is passed on. findOrCreateAccount lowercases and
                    // trims it itself.
                    targetAccount = findOrCreateAccount(
                            item.getTargetUsername(), invoice,
                            item.getPassword());
                    // Create / update lead for specific target
                    registerLead(invoice, item.getTargetUsername(),
                            targetAccount, true, targetWasProUser);
                    // Lead registration for this target has already happened above. The buyer's
                    // own lead is registered once after the loop.
                    buyerIsOnlyTarget = false;

                } else {
                    targetAccount = account;
                }
                // Only separate target accounts are muted, so the buyer's confirmation mail is the
                // only mail this order produces.
                if (account != targetAccount) {
                    // Prevent double email
                    targetAccount.setSendEmail(false);
                }
                // A license item produces a key file in the used directory, loads it back, and
                // registers its relative path on the target account.
                if (item.isLicense()) {
                    // Create a license key file
                    Path licenseKeyOutputPath = createLicenseKeyFile(
                            usedFileDir, invoice, item, licenseCount,
                            targetAccount.getUsername());

                    // Load license
                    LicenseKey licenseKey = LicenseKeyManager.getInstance()
                            .load(licenseKeyOutputPath);

                    // Scan to server
                    Folder serverFolder = daoProvider.getServerFolder()
                            .getMaintenanceFolder();
                    // The key file lives inside the maintenance folder, so its FileInfo gives the
                    // relative name that the accounts store.
                    FileInfo fInfo = FileInfoFactory.lookupInstance(
                            serverFolder, licenseKeyOutputPath);
                    LicenseGrantor lg = new LicenseGrantor(getController());
                    // A PRO key triggers removal of the target's trial keys and of expiring PRO
                    // keys. Any server type triggers removal of expiring keys of both server
                    // types. The numeric arguments are passed through as given.
                    if (licenseKey.getType() == LicenseKey.Type.PRO) {
                        lg.removeTrialKeys(targetAccount);
                        lg.removeExpiringKeys(targetAccount, 15, LicenseKey.Type.PRO);
                    } else if (licenseKey.getType().isServer()) {
                        lg.removeExpiringKeys(targetAccount, 999999999, LicenseKey.Type.SERVERCL);
                        lg.removeExpiringKeys(targetAccount, 999999999, LicenseKey.Type.ENTSERVER);
                    }
                    targetAccount.addLicenseKeyFile(fInfo.getRelativeName());
                    // Only time-limited keys change auto-renew, the folder limit and the
                    // subscription expiry. Auto-renewal is marked true unless the key is a trial.
                    if (licenseKey.isTimeLimited()) {
                        targetAccount.setAutoRenew(999, licenseKey.getValidTill(),
                                !licenseKey.isTrial());
                        // The configured folder limit applies only to non-pro accounts that
                        // currently have no limit. A pro account is set to unlimited instead.
                        if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.hasNonBlankValue(getController())
                                && !targetAccount.isProUser()
                                && targetAccount.isMaxFoldersUnlimited()) {
                            targetAccount
                                    .setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(getController()));
                        } else if (targetAccount.isProUser()) {
                            targetAccount.setMaxFoldersUnlimited();
                        }
                        // The storage subscription expiry is aligned with the key's expiry.
                        targetAccount.getOSSubscription().setValidTill(
                                licenseKey.getValidTill());
                    }
                    logInfo("License added to " + targetAccount.getUsername()
                            + ": " + licenseKey);
                    // We still need to add license to buying user
                    if (account != targetAccount) {
                        // The buyer also gets a reference to the same key file, so both accounts
                        // list the license bought for someone else.
                        account.addLicenseKeyFile(fInfo.getRelativeName());
                        logInfo("License added to " + account.getUsername()
                                + ": " + licenseKey);

                    }
                    // Makes the maintenance folder pick up the freshly written key file.
                    serverFolder.scanChangedFile(fInfo);
                    licenseCount++;
                    // A license that includes online storage also goes through the normal cloud
                    // upgrade for the target.
                    if (item.getOnlineStorageGB() > 0) {
                        // Add space to account if incl in license
                        upgradeCloudSpace(targetAccount, item);
                    }
                } else if (item.isCloudSpaceSingleUser()) {
                    // The Reject failure is a runtime exception. Accounts already stored for
                    // earlier items of this order stay stored when it fires.
                    Reject.ifTrue(singleUserItemOrdered,
                            "Multi OS purchases not supported yet");
                    singleUserItemOrdered = true;
                    upgradeCloudSpace(targetAccount, item);
                } else if (item.isCloudSpaceOrganization()) {
                    createOrUpgradeOrganization(targetAccount, item);
                } else if (item.isCMP()) {
                    enableMalwareProtection(targetAccount, item);
                }

                // Every item enables and stores its target. When the target is the buyer, the
                // buyer is stored once per item and again after the loop.
                targetAccount.enable(getController());
                daoProvider.getAccountCache().store(targetAccount);

                // Force store all account updates to other cluster members
                if (targetAccount != account) {
                    // Only accounts other than the buyer are pushed to the other cluster members
                    // explicitly, together with the buyer's account.
                    SecurityService accountService = RemoteServiceRegistry
                            .getService(getController(),
                                    SecurityService.class);
                    accountService.notifyAccountStateChanged(targetAccount, account);
                }
            }
            // Stores the buyer after all items, including license references and notes added while
            // processing other targets.
            account.enable(getController());
            daoProvider.getAccountCache().store(account);
            // compareTo treats 0 and 0.00 alike, so any zero total disables the invoice for this
            // and every later call on this instance.
            if (generateInvoice
                    && invoice.getTotalAmount().compareTo(BigDecimal.ZERO) == 0) {
                logInfo("Not generating invoice. Order amount is 0");
                generateInvoice = false;
            }
            if (generateInvoice) {
                // Example: total 119.00 with tax 19.00 becomes total 100.00, and the tax is
                // cleared so the PDF shows no tax line.
                if (removeTax && invoice.getTaxAmount() != null) {
                    invoice.setTotalAmount(invoice.getTotalAmount()
                            .subtract(invoice.getTaxAmount()));
                    invoice.setTaxAmount(null);
                }
                String numberStr = invoice.getOrderNumber();
                // An order number like "ABC-ID12345" becomes invoice number "12345". An order
                // number without "-ID" is used unchanged.
                int idx = numberStr.lastIndexOf("-ID");
                if (idx >= 0) {
                    numberStr = numberStr.substring(idx + 3, numberStr.length());
                }
                invoice.setNumber(numberStr);
                // The invoice is saved to the cluster store with its number before the PDF is
                // built from it.
                daoProvider.getClusterConfigStore().save(invoice);
                invoicePath = usedFileDir.resolve(INVOICE_FILE_PATTERN
                        .replace("%NO%", numberStr).replace("%COUNTRYCODE%",
                        invoice.getReceiver().getCountryCode()));
                // The PDF is built entirely in memory and then written to invoicePath in one
                // write.
                byte[] data = new InvoicePdfBuilder(invoice).build();
                OutputStream fOut = Files.newOutputStream(invoicePath);
                fOut.write(data);
                fOut.close();
            } else {
                logFine("Disabled generating invoice for order: " + invoice);
            }
            SyncProfile syncProfile = daoProvider.getServerFolder()
                    .getMaintenanceFolder().getSyncProfile();
            // Only logged. The run continues even if the folder will not detect the new files by
            // itself.
            if (!syncProfile.isInstantSync() && !syncProfile.isPeriodicSync()) {
                logSevere("Order folder not on AUTO-DETECT changes!");
            }
            // Requests a rescan and triggers maintenance so the new key files and invoice become
            // known to the folder.
            daoProvider.getServerFolder()
                    .getMaintenanceFolder().recommendScanOnNextMaintenance();
            getController().getFolderRepository().triggerMaintenance();
            // The extra attachment list is empty and the password argument is null, so only the
            // invoice, if one was written, is attached.
            MimeMessage message = createConfirmationMail(account, newAccount,
                    specialPassword, new ArrayList<Path>());
            // A null message means the body could not be rendered. Then nothing is saved or sent.
            if (message != null) {
                // The saved copy is written before the BCC recipient is added, so it shows only
                // the customer as recipient.
                OutputStream fOut = Files.newOutputStream(usedFileDir
                        .resolve(PURCHASE_MAIL_FILE));
                message.writeTo(fOut);
                fOut.close();
                message.addRecipient(Message.RecipientType.BCC,
                        new InternetAddress(SHOP_EMAIL));
                sendMessage(message);
            }

            // The buyer's lead gets buyerIsOnlyTarget in the newAccount slot. It is marked as
            // existing business only when the buyer was already a pro user before this order.
            registerLead(invoice, email, account, buyerIsOnlyTarget,
                    !newAccount);

            // Returned only when every step above finished without a caught exception.
            return usedFileDir;

        } catch (IOException | DocumentException | MessagingException e) {
            // Any I/O, PDF or mail error ends processing with a null result. Changes already
            // stored before the error remain.
            logSevere(e);
            return null;
        }
    }

    /**
     * Creates and stores a license key file on server folder.
     *
     * @param invoiceFolder
     *            the folder where to store the key
     * @param invoice
     *            the invoice the item belongs to
     * @param item
     *            the item
     * @param n
     *            the count (of key) - used to uniquify the file
     * @param username
     *            the target username to locate key
     * @return the path of the generated key
     */
    private Path createLicenseKeyFile(Path invoiceFolder, Invoice invoice,
                                      Item item, int n, String username) throws IOException {
        // Both checks raise runtime exceptions that pass through the catch in processOrder.
        Reject.ifTrue(item.getNComputers() <= 0,
                "Illegal number of computers ("
                        + item.getNComputers() + ") on item " + item);
        Reject.ifFalse(item.isLicense(), "Item is not a license: " + item);
        String keyName = LICENSE_KEY_FILE_PATTERN.replace("%ORDERNO%",
                invoice.getOrderNumber()).replace("%NO%", String.valueOf(n))
                .replace("%EMAIL%", username);
        // The file name includes the username, which may contain characters not allowed in file
        // names, so it is sanitized first.
        Path licenceKeyOutputPath = invoiceFolder
                .resolve(PathUtils.removeInvalidFilenameChars(keyName));

        LicenseKey generator = new LicenseKey();
        generator.setUsername(username);
        // Example: order "ORD7" and count 2 give key number "ORD7-2", matching the number in the
        // file name.
        generator
                .setKeyNumber(invoice.getOrderNumber() + "-" + n);
        generator.setType(item.getLicenseType());
        // Computers and users scale with the number of purchases, so 5 computers bought 3 times
        // give 15. Sub-devices are not scaled.
        generator.setMaxComputers(item.getNComputers()
                * item.getNPurchases());
        generator.setMaxSubDevices(item
                .getnSubDevices());
        generator.setMaxUsers(item.getnUsers()
                * item.getNPurchases());
        // Storage is set only when the item defines a positive amount. Otherwise the key keeps the
        // generator's default.
        if (item.getStorageGB() > 0) {
            generator.setStorageGB(item.getStorageGB());
        }
        // Valid-from is backdated by one day and valid-till runs daysValid days from now, so 30
        // days gives a 31-day window. Items without days get no dates.
        if (item.getDaysValid() > 0) {
            generator.setValidFrom(new Date(System.currentTimeMillis()
                    - 86400000L));
            generator.setValidTill(new Date(System.currentTimeMillis()
                    + 86400000L * item.getDaysValid()));
        }
        generator.setTrial(item.isTrial());
        LicenseKeyManager.getInstance()
                .write(generator, licenceKeyOutputPath);
        // The file is checked after writing. A missing file raises a runtime failure instead of
        // returning an unusable path.
        Reject.ifFalse(Files.exists(licenceKeyOutputPath),
                "Was not able to generate license key file "
                        + licenceKeyOutputPath + ". Generator: "
                        + generator);
        return licenceKeyOutputPath;
    }

    /**
     * Really sends the message
     *
     * @param message
     *            the message to send
     */
    private void sendMessage(MimeMessage message) {
        MailSender mailSender = MailSender
                .getInstance(getController());
        // The mail sender shared by the controller does the actual delivery.
        mailSender.sendMessage(message);
    }

    /**
     * Find / create account for given email. Also add billing address details
     * of the invoice receiver.
     * <p>
     * Add a note to account with the shop and the order number.
     *
     * @param accountEmail
     *            valid email address for account
     * @param invoice
     *            valid billing address
     * @param password
     *            plain text password. not salted.
     * @return the found/created account.
     */
    private Account findOrCreateAccount(String accountEmail, Invoice invoice,
                                        String password) {
        // Lowercased and trimmed so lookups and the stored username are consistent regardless of
        // how the order spelled the address.
        String usernameOrEmail = accountEmail.toLowerCase().trim();
        // Find account
        Account account = daoProvider.getAccountCache().findByUsername(usernameOrEmail);
        if (account == null) {
            // Create
            account = AccountFactory.createAccountWithLanguage(getController());
            // New accounts are placed on whichever node the cluster service picks for new
            // accounts.
            account.setServer(RemoteServiceRegistry.getService(getController(), ClusterService.class).getNodeForNewAccounts(null));
            // Either the code "DE" or the literal word "Germany" in the country code field
            // switches a new account to German. Otherwise it keeps the default language from the
            // factory.
            boolean germany = "DE".equalsIgnoreCase(invoice.getReceiver()
                    .getCountryCode())
                    || "Germany".equalsIgnoreCase(invoice.getReceiver()
                    .getCountryCode());
            if (germany) {
                account.setLanguage("de");
            }
            account.setRegisterDate(new Date());
            account.setUsername(usernameOrEmail);
            // The password from the caller is applied only here, for new accounts. Existing
            // accounts keep theirs.
            account.setPasswordSalted(password);
            account.setActivationDate(new Date());
            account.touchLogin();

            // Initial storage comes from configuration in MB. For example, 500 MB becomes
            // 524288000 bytes. A non-positive day count leaves the subscription without an expiry.
            int osMB = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB
                    .getValueInt(getController());
            int osDaysValid = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS
                    .getValueInt(getController());
            Date osValidTill = null;
            if (osDaysValid > 0) {
                osValidTill = new Date(System.currentTimeMillis()
                        + 86400000L * osDaysValid);
            }
            account.getOSSubscription().setStorageSize(1024L * 1024L * osMB);
            account.getOSSubscription().setValidTill(osValidTill);
            logInfo("Created new Account: " + account.getUsername());
        } else {
            logInfo("Upgrading account: " + account.getUsername());
        }

        // Update account name if not defined
        if (StringUtils.isBlank(account.getFirstname())
                && StringUtils.isBlank(account.getSurname())) {
            // Applied only when both names are empty. "Ann Marie Lee" gives first name "Ann" and
            // surname "Marie Lee". A single word becomes the first name only.
            String name = invoice.getReceiver().getName1();
            if (StringUtils.isNotBlank(name)) {
                if (name.contains(" ")) {
                    String firstName = name.substring(0, name.indexOf(" "));
                    String lastName = name.substring(name.indexOf(" ")).trim();
                    account.setFirstname(firstName);
                    account.setSurname(lastName);
                } else {
                    account.setFirstname(name);
                }
            }
        }
        // Unlike the name, the phone number is overwritten whenever the invoice carries one.
        if (StringUtils.isNotBlank(invoice.getReceiver().getPhone())) {
            account.setTelephone(invoice.getReceiver().getPhone());
        }

        // Add note to account
        String orderNoShort = invoice.getOrderNumber();
        // The text after the last "ID" is kept only when "ID" is not at the very start. For
        // example, "O-XYZ-ID-4711" becomes "#-4711" and then "#4711".
        int idx = orderNoShort.lastIndexOf("ID");
        if (idx > 0) {
            orderNoShort = "#" + orderNoShort.substring(idx + 2);
            orderNoShort = orderNoShort.replace("-", "");
        }
        // The order number prefix chooses which of the two shop labels starts the note.
        String note = (invoice.getOrderNumber().contains("O-AVG-") ? "2Checkout"
                : "Interspire")
                + " order " + orderNoShort;
        if (invoice.getTotalAmount() != null) {
            note += " (" + invoice.getTotalAmount() + " "
                    + invoice.getCurrencyCode() + ')';
        }
        // The substring test keeps a reprocessed order from adding the same note twice.
        if (!(account.getNotes() != null && account.getNotes().contains(note))) {
            account.addNotesWithDate(note);
        }

        // Prevent autoupdate
        account.setAutoRenew(0, null, true);
        return account;
    }

    /**
     * Creates / updates a lead in SugarCRM
     *
     * @param isBusinessCustomer
     *            true if the account already was a pro user before this
     *            order (existing business).
     */
    private void registerLead(Invoice invoice, String email, Account account,
                              boolean newAccount, boolean isBusinessCustomer) {
        // Any exception inside is logged and swallowed, so CRM problems never stop order
        // processing.
        try {
            SugarCrmClient sClient = SugarCrmClient.fromConfig(getController());

            // Without a configured CRM URL, nothing is registered.
            if (!sClient.hasUrl()) {
                return;
            }
            Address receiver = invoice.getReceiver();
            String interest = "";
            String notes = "";
            String status = null;
            // Builds a summary from the item short texts. For example, items "Basic" bought twice
            // and "Extra" bought once give "2x Basic Extra" after the product-name literal is
            // removed and the text trimmed.
            for (Item item : invoice.getItems()) {
                if (StringUtils.isNotBlank(item.getShortText())) {
                    interest += " ";
                    if (item.getNPurchases() > 1) {
                        interest += item.getNPurchases() + "x ";
                    }
                    interest += item.getShortText().trim();
                }
            }
            interest = interest.replace("PowerFolder", "").trim();

            // A non-zero total marks the lead Converted, with the amount and currency as notes.
            if (invoice.getTotalAmount() != null
                    && invoice.getTotalAmount().compareTo(BigDecimal.ZERO) != 0) {
                notes = invoice.getTotalAmount().toPlainString() + " "
                        + invoice.getCurrencyCode();
                status = "Converted";
            } else {
                // Build from order item comment
                for (Item item : invoice.getItems()) {
                    // Free orders use the item comments as notes instead.
                    if (StringUtils.isNotBlank(item.getComment())) {
                        notes += " ";
                        notes += item.getComment().trim();
                    }
                }

                // A free-order lead becomes Assigned only when a first or last name, the email,
                // the company and the phone are all present.
                boolean handcraftedLead = StringUtils
                        .isNotBlank(receiver.getFirstName())
                        || StringUtils.isNotBlank(receiver.getLastName());

                handcraftedLead = handcraftedLead
                        && StringUtils.isNotBlank(email);

                handcraftedLead = handcraftedLead
                        && StringUtils
                        .isNotBlank(receiver.getCompanyName());

                handcraftedLead = handcraftedLead
                        && StringUtils.isNotBlank(receiver.getPhone());
                if (handcraftedLead) {
                    status = "Assigned";
                }
            }

            // Dead is used only when no other status applies and the email is invalid. Otherwise
            // the status may stay null.
            if (status == null && !MailSender.isValidEmail(email)) {
                status = "Dead";
            }

            String referralUrl = null;
            String orderNo = null;
            // Only order numbers with this prefix get an order reference: the number with the
            // prefix removed, appended to a fixed referral URL.
            if (invoice.getOrderNumber() != null
                    && invoice.getOrderNumber().contains("O-AVG-ID-")) {
                orderNo = invoice.getOrderNumber().replace("O-AVG-ID-", "");
                referralUrl = "https://secure.avangate.com/cpanel/order_info.php?refno="
                        + orderNo;
            }

            SugarLead pfLead = new SugarLead();
            // The lead id is read from and written back to custom3, so later orders for the same
            // account update the same lead.
            pfLead.setId(account.getCustom3());
            // A lead source is set only for accounts that have never logged in. It is also what
            // goes into the opportunity number below.
            if (account.getLastLoginDate() == null) {
                pfLead.setLeadSource("Web Site");
            }
            if (StringUtils.isNotBlank(account.getCustom2())) {
                pfLead.setCampaign(account.getCustom2());
            }
            pfLead.setReferralUrl(referralUrl);
            pfLead.setEmail(email);
            pfLead.setActive(true);
            pfLead.setFirstName(receiver.getFirstName());
            pfLead.setLastName(receiver.getLastName());
            pfLead.setCompany(receiver.getCompanyName());
            pfLead.setPhone(receiver.getPhone());
            pfLead.setStreet(receiver.getStreetAll());
            pfLead.setZip(receiver.getZip());
            pfLead.setCity(receiver.getCity());
            pfLead.setState(receiver.getState());

            pfLead.setCountry(receiver.getCountry());
            pfLead.setInterest(interest);
            pfLead.setNotes(notes.trim());

            pfLead.setStatus(status);
            pfLead.setLastLoginDate(account.getLastLoginDate());

            sClient.storeLead(pfLead);
            account.setCustom3(pfLead.getId());

            // An opportunity is created and linked only for paid orders. isBusinessCustomer
            // chooses between the two business labels.
            if ("Converted".equals(status)) {
                InvoiceDetails oppDetails = new InvoiceDetails();
                oppDetails.setName2(interest);
                oppDetails.setAssignedUserId(pfLead.getAssignedUserId());
                oppDetails.setAvangateOrderReference(orderNo);
                oppDetails.setNumber(pfLead.getLeadSource());
                if (isBusinessCustomer) {
                    oppDetails.setCountry("Existing Business");
                } else {
                    oppDetails.setCountry("New Business");
                }
                oppDetails.setDate(invoice.getDate());
                oppDetails.setReferralUrl(referralUrl);
                oppDetails.setCity("Closed Won");
                // Amount in Euro
                if (!"EUR".equals(invoice.getCurrencyCode())
                        && !StringUtils.isBlank(invoice.getCurrencyCode())) {
                    try {
                        BigDecimal eurosa = Money.convertAmount(
                                invoice.getTotalAmount(),
                                invoice.getCurrencyCode(), "EUR");
                        BigDecimal euroc = eurosa.multiply(CURRENCY_FACTOR);
                        oppDetails.setZip(euroc.toPlainString());
                    } catch (Exception e) {
                        logWarning("Unable to convert total amount from currency "
                                + invoice.getCurrencyCode()
                                + " to EUR. "
                                + e);
                    }
                } else {
                    oppDetails.setZip(invoice.getTotalAmount()
                            .toPlainString());
                }

                // The company name is preferred. Otherwise first and last name are joined with a
                // space.
                if (StringUtils.isNotBlank(receiver.getCompanyName())) {
                    oppDetails.setPaymentMethod(receiver.getCompanyName());
                } else {
                    oppDetails.setPaymentMethod(receiver.getFirstName() + ' '
                            + receiver.getLastName());
                }

                sClient.storeOpportunity(oppDetails);
                sClient.linkLeadToOpportunity(pfLead, oppDetails);
            }
        } catch (Exception e) {
            logWarning("Unable to register lead in SugarCRM (" + e + ") "
                    + invoice.getReceiver());
        }
    }

    /**
     * Sets new cloud storage on a single account and detaches it from any organization, but only
     * when the result is not worse than what the account already has.
     */
    private void upgradeCloudSpace(Account account, Item item) {
        // Items without their own duration get 372 days.
        int daysValid = item.getDaysValid() > 0 ? item.getDaysValid() : 372;

        // Storage is per-item GB times purchases, compared in bytes using 2^30 per GB. For
        // example, 50 GB bought twice is 107374182400 bytes.
        int osGB = item.getOnlineStorageGB() * item.getNPurchases();
        boolean equalSize = account.getOSSubscription().getStorageSize() == (1073741824L * osGB);
        boolean smaller = account.getOSSubscription().getStorageSize() < (1073741824L * osGB);
        boolean daysLonger = daysValid > account.getOSSubscription()
                .getDaysLeft();
        // Upgrade happens when the subscription has expired, is smaller, or is the same size with
        // fewer days left. A 100 GB plan with 30 days left takes a 100 GB, 372-day item. An
        // unexpired 200 GB plan does not.
        if (account.getOSSubscription().isExpired() || smaller
                || (equalSize && daysLonger)) {
            OrganizationDAO oDAO = daoProvider.getSessionCache();
            Organization org = null;
            // The organization is looked up only so the log can name it. The account is detached
            // in either case.
            if (account.isMemberOfOrganization()) {
                org = oDAO.findByOID(account.getOrganizationOID());
            }
            account.setOrganizationOID(null);
            account.getOSSubscription().setStorageSizeGB(osGB);
            // Add valid days for now date
            account.getOSSubscription().setValidTill(
                    new Date(System.currentTimeMillis() + 86400000L
                            * daysValid));
            logInfo("Upgraded cloud space of "
                    + account.getUsername()
                    + " to "
                    + osGB
                    + " GB, valid till "
                    + account.getOSSubscription().getValidTill() + " ("
                    + account.getOSSubscription().getDaysLeft()
                    + " days left)."
                    + (org == null ? "" : " Removed account from Organization "
                    + org.getName()));
            // Auto-renew is tied to the new storage expiry.
            account.setAutoRenew(999, account.getOSSubscription()
                    .getValidTill(), true);
            // Listeners are notified only when an upgrade actually happened.
            DeliveryEvent event = new DeliveryEvent(this, item, account);
            listenerSupport.deliveredCloudAccount(event);
        } else {
            logWarning("Not upgrading cloud space of " + account.getUsername()
                    + " to " + osGB + " GB. Already got better: "
                    + account.getOSSubscription());
        }
    }

    /**
     * Create a new organization or upgrade user org space.
     */
    private void createOrUpgradeOrganization(Account account, Item item) {
        OrganizationDAO oDAO = daoProvider.getSessionCache();
        Organization org;
        // An account without an organization gets a new one named after receiver name2, or name1
        // when name2 is blank. Otherwise its current organization is upgraded in place.
        if (account.getOrganizationOID() == null) {
            org = new Organization();
            if (StringUtils.isNotBlank(invoice.getReceiver().getName2())) {
                org.setName(invoice.getReceiver().getName2());
            } else {
                org.setName(invoice.getReceiver().getName1());
            }
            logInfo("Creating new organization " + org.getName()
                    + " for " + account.getUsername());
        } else {
            org = oDAO.findByOID(account.getOrganizationOID());
            logInfo("Upgrading organization " + org.getName() + " of "
                    + account.getUsername());
        }

        // User count and storage scale with purchases and replace the organization's previous
        // values rather than adding to them.
        org.setMaxUsers(item.getnUsers() * item.getNPurchases());

        int osGB = item.getOnlineStorageGB() * item.getNPurchases();
        org.getOSSubscription().setStorageSizeGB(osGB);
        // Add valid days for now date
        org.getOSSubscription().setValidTill(
                new Date(System.currentTimeMillis() + 86400000L
                        * item.getDaysValid()));
        // The organization is stored before its OID is linked to the account and used for the
        // admin permission.
        oDAO.store(org);
        account.setOrganizationOID(org.getOID());
        // Checked before granting, so the admin note is added only the first time the account
        // becomes admin of this organization.
        boolean alreadyOrgAdmin = account
                .hasPermission(new OrganizationAdminPermission(org.getOID()));
        account.grant(new OrganizationAdminPermission(org.getOID()));
        account.setAutoRenew(999, null, !item.isTrial());
        // Same folder-limit rule as for time-limited licenses: the configured cap for non-pro
        // accounts without a limit, unlimited for pro accounts.
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.hasNonBlankValue(getController())
                && !account.isProUser() && account.isMaxFoldersUnlimited()) {
            account.setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(getController()));
        } else if (account.isProUser()) {
            account.setMaxFoldersUnlimited();
        }
        // The account's own storage is capped at the organization's size, never raised to it.
        if (account.getOSSubscription().getStorageSizeGB() > org
                .getOSSubscription().getStorageSizeGB()) {
            account.getOSSubscription().setStorageSizeGB(
                    org.getOSSubscription().getStorageSizeGB());
        }
        account.getOSSubscription().setValidTill(
                org.getOSSubscription().getValidTill());
        if (!alreadyOrgAdmin) {
            account.addNotesWithDate("Set organization admin of "
                    + org.getName());
        }
        // Stored here and again by processOrder after the item loop step.
        daoProvider.getAccountCache().store(account);
        DeliveryEvent event = new DeliveryEvent(this, item, account, org);
        listenerSupport.deliveredCloudOrganization(event);
        logInfo("Set cloud space of organization " + org.getName() + " to "
                + osGB + " GB, valid till "
                + org.getOSSubscription().getValidTill() + " ("
                + org.getOSSubscription().getDaysLeft()
                + " days left). Organization admin: " + account.getUsername());
    }

    /**
     * Enables CMP for account.
     */
    private void enableMalwareProtection(Account account, Item item) {
        // Expiry is now plus the item's days. An item with 31 days expires 31 × 86400000 ms from
        // now, and 0 days expires at once.
        long expires = System.currentTimeMillis() + 86400000L
                * item.getDaysValid();
        account.put(CMP_EXPIRES_KEY, Format.formatDateCanonical(new Date(expires)));
        // Auto-renewal is marked true only for accounts that are pro users at this point.
        account.setAutoRenew(999, null, account.isProUser());
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.hasNonBlankValue(getController()) && !account.isProUser() && account.isMaxFoldersUnlimited()) {
            account.setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(getController()));
        } else if (account.isProUser()) {
            account.setMaxFoldersUnlimited();
        }
        daoProvider.getAccountCache().store(account);
        DeliveryEvent event = new DeliveryEvent(this, item, account);
        listenerSupport.deliveredCMP(event);
        logInfo("Enabled Cloud Malware Protect for " + account.getUsername()
                + " expires " + new Date(expires) + " ("
                + item.getDaysValid() + " days left)");
    }

    /**
     * Verifies if the complete purchase is legal.
     */
    private void validatePurchase() {
        // Each item must match a stored article by article number. The first mismatch throws an
        // IllegalArgumentException, which passes through processOrder to the caller.
        for (Item item : invoice.getItems()) {
            Item article = daoProvider.getNodeManager().findItem(item.getArticleNo());
            if (article == null) {
                throw new IllegalArgumentException("Illegal purchase. Article '"
                        + item.getArticleNo() + "' not found in article.csv");
            }

            // Stored articles must be priced in EUR, checked case-sensitively. Item currencies are
            // compared ignoring case.
            if (!article.getCurrencyCode().equals("EUR")) {
                throw new IllegalArgumentException("Illegal purchase. Article '"
                        + item.getArticleNo() + "' has not EUR as currency: "
                        + item);
            }

            BigDecimal baseAmount;
            if (item.getCurrencyCode().equalsIgnoreCase("EUR")) {
                baseAmount = item.getPrice();
            } else {
                baseAmount = Money.convertAmount(item.getPrice(),
                        item.getCurrencyCode(), "EUR");
            }
            // compareTo ignores scale, so a stored 10.0 matches an item priced 10.00.
            if (article.getPrice().compareTo(baseAmount) != 0) {
                throw new IllegalArgumentException("Illegal purchase. Article '"
                        + item.getArticleNo() + "' price mismatch. is " + item
                        + ", should be " + article);
            }

            if (article.getNComputers() != item.getNComputers()) {
                throw new IllegalArgumentException("Illegal purchase. Article '"
                        + item.getArticleNo() + "' # licenses mismatch. is "
                        + item + ", should be " + article);
            }
        }

        // A missing total skips this check. Otherwise it must equal the total computed from the
        // items.
        if (invoice.getTotalAmount() != null
                && invoice.getTotalAmount().compareTo(
                invoice.calculateTotalAmount()) != 0) {
            throw new IllegalArgumentException(
                    "Illegal purchase. Calculated total items price mismatches total amount of invoice. Calculated: "
                            + invoice.calculateTotalAmount()
                            + ", expected: " + invoice.getTotalAmount());
        }
    }

    /**
     * return generated mail, or null if the mail body could not be rendered
     */
    private MimeMessage createConfirmationMail(Account account,
                                               boolean newAccount, String password,
                                               Collection<Path> attachments) {
        // Both checks raise runtime exceptions that pass through processOrder's catch.
        Reject.ifNull(invoice, "Invoice is null");

        String email = invoice.getReceiver().getEmail();
        Reject.ifFalse(Util.isValidEmail(email),
                "Invalid email for order confirmation email: '" + email + "'");

        List<String> bodyLines = new ArrayList<>();
        List<DataSource> attachmentsDS = new ArrayList<>();
        // Builds one body line per item. For example, 3 purchases with 744 days read "3x <text>
        // valid for 2 years". 90 days read "valid for 90 days". Items with no days get no suffix.
        for (Item item : invoice.getItems()) {
            String line = item.getNPurchases() + "x " + item.getShortText();
            if (item.getDaysValid() == 372) {
                line += " valid for 1 year";
            } else if (item.getDaysValid() == 744) {
                line += " valid for 2 years";
            } else if (item.getDaysValid() == 1116) {
                line += " valid for 3 years";
            } else if (item.getDaysValid() == 31) {
                line += " valid for 1 month";
            } else if (item.getDaysValid() > 0) {
                line += " valid for " + item.getDaysValid() + " days";
            }
            // Here the target is compared case-sensitively, unlike the case-insensitive comparison
            // in processOrder.
            if (item.getTargetUsername() != null
                    && !item.getTargetUsername().equals(account.getUsername())) {
                line += " for " + item.getTargetUsername();
            }
            // Items carrying a password, such as newly created targets, show it in plain text in
            // the mail.
            if (item.getPassword() != null) {
                line += " (password: " + item.getPassword() + ")";
            }
            bodyLines.add(line);
        }

        // The invoice, when one was written, is attached and listed before any extra attachments.
        if (invoicePath != null) {
            attachmentsDS.add(MailSender.toDataSource(invoicePath));
            bodyLines.add("Your invoice");
        }
        for (Path a : attachments) {
            attachmentsDS.add(MailSender.toDataSource(a));
            bodyLines.add("Your license key file");
        }

        // Usernames, display name and receiver name are escaped for the template. The password and
        // the item lines are passed as they are.
        VelocityContext context = new VelocityContext();
        new AccountContextBuilder(getController()).populate(context, account);
        context.put("username",
                VelocityTools.escapeXSite(account.getUsername()));
        context.put("displayName",
                VelocityTools.escapeXSite(account.getDisplayName()));
        context.put("password", password);
        context.put("accountNew", newAccount);
        context.put("name",
                VelocityTools.escapeXSite(invoice.getReceiver().getName1()));
        context.put("items", bodyLines);
        context.put("language", account.getLanguage());

        // The translator is resolved for the account, so the body and subject follow the account's
        // language.
        Translator translator = Translator.findOrCreate(null, ServerServices
                .getInstance(getController())
                .getServerFolder().createWebInterfaceClassLoader(), account);
        context.put("t", translator);
        String bodyText = EmailTemplate.PURCHASE_COMPLETED_INVOICE_KEY.render(getController(),
                context, account);
        // A render failure returns null, and processOrder then neither saves nor sends a mail.
        if (bodyText == null) {
            logSevere("Unable to render order delivery mail for Account: "
                    + account.getUsername() + " new? " + newAccount);
            return null;
        }

        // Body text is not logged, it may contain generated passwords
        logFine("Rendered purchase email. Account: " + account.getUsername()
                + " new? " + newAccount);

        String subject = translator
                .get("mail.subject.purchase_completed_invoice_key");

        // The sender only builds the message here. processOrder saves it, adds the BCC and sends
        // it.
        return MailSender
                .getInstance(getController())
                .createMessage(email, subject, bodyText,
                        attachmentsDS.toArray(new DataSource[0]));
    }

    // Listener stuff *********************************************************

    public void addOrderListener(OrderListener listener) {
        ListenerSupportFactory.addListener(listenerSupport, listener);
    }

    public void removeOrderListener(OrderListener listener) {
        ListenerSupportFactory.removeListener(listenerSupport, listener);
    }

    /**
     * Extends IllegalStateException, so it is not caught by processOrder and reaches the caller
     * directly.
     */
    public static class OrderAlreadyProcessedException extends
            IllegalStateException {
        private static final long serialVersionUID = 1L;

        public OrderAlreadyProcessedException() {
            super();
        }

        public OrderAlreadyProcessedException(String s, Throwable cause) {
            super(s, cause);
        }

        public OrderAlreadyProcessedException(String s) {
            super(s);
        }

        public OrderAlreadyProcessedException(Throwable cause) {
            super(cause);
        }
    }
}
