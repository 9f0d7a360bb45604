/*
 * Servlet that receives PayPal payment notifications. service copies every request parameter into
 * a map, then posts them back to PayPal as a form body that starts with cmd=_notify-validate. It
 * goes on only if the first response line is VERIFIED and receiver_email matches the configured
 * receiver. Completed payments grant the product to the account; refunds reset the storage
 * subscription and folder limits and remove the matching license key file. The "custom" field
 * holds semicolon-separated account OID, product OID and validity period, read by findAccount,
 * findProduct and getValidityDays. Any RuntimeException or IOException is mailed to the admin with
 * the parameters and then rethrown.
 */
package de.prinonor.powerfolder.server.web.ecommerce;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.Product;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.PropertiesUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/***
 * Paypal posts it's returned data here.
 * 
 */
public class PayPalIpnPage extends BaseServlet {

    /**
     * Endpoint the received notification is echoed to for validation.
     */
    private static final String PAYPAL_URL = "https://www.paypal.com/cgi-bin/webscr";

    public PayPalIpnPage(Controller controller) {
        super(controller);
    }

    @Override
    protected void service(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // The map keeps the decoded values, while the postback body gets each value URL-encoded
        // again as UTF-8.
        Map<String, String> ipnParameters = new HashMap<String, String>();
        logInfo("Got purchase request from PayPal (" + request.getParameterMap().size() + " params)");

        Enumeration<String> en = request.getParameterNames();
        // read post from PayPal and add 'cmd'
        String str = "cmd=_notify-validate";
        while (en.hasMoreElements()) {
            String paramName = en.nextElement();
            // getParameter returns only the first value of a repeated parameter name.
            String paramValue = request.getParameter(paramName);
            logFine(" " + paramName + "=" + paramValue);
            str = str + "&" + paramName + "="
                + URLEncoder.encode(paramValue, "UTF-8");
            ipnParameters.put(paramName, paramValue);
        }

        try {
            // The transaction id is read here only for logging.
            String paypalTxnNo = ipnParameters.get("txn_id");
            // post back to PayPal system to validate
            URL u = new URL(PAYPAL_URL);
            URLConnection uc = u.openConnection();
            uc.setDoOutput(true);
            uc.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
            // The body is written and closed before the response is read, as URLConnection
            // requires.
            PrintWriter pw = new PrintWriter(uc.getOutputStream());
            pw.println(str);
            pw.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(
                uc.getInputStream()));
            // Only the first response line is checked.
            String res = in.readLine();
            in.close();

            logFine("Response text from PayPal (" + u + ") for TX " + paypalTxnNo + ": '" + res
                + "'");

            // Check if verified
            if (!"VERIFIED".equalsIgnoreCase(res)) {
                logSevere("RECEIVED UNVERIFIED PAYPAL PURCHASE from: "
                    + request.getRemoteAddr());
                throw new IllegalStateException(
                    "RECEIVED UNVERIFIED PAYPAL PURCHASE");
            }

            String paypalAccount = ConfigurationServerEntry.ECOMMERCE_PAYPAL_RECEIVER
                .getValue(getController());
            // With no receiver configured, every notification is rejected.
            if (StringUtils.isBlank(paypalAccount)) {
                logSevere("PayPal receiver email not setup!");
                throw new IllegalStateException(
                    "PayPal receiver email not setup");
            }

            // Case-insensitive compare; a missing receiver_email is null and counts as a mismatch.
            if (!paypalAccount.equalsIgnoreCase(ipnParameters
                .get("receiver_email")))
            {
                logSevere("Receiver email mismatch! got: "
                    + ipnParameters.get("receiver_email") + ", expected: "
                    + paypalAccount);
                throw new IllegalStateException(
                    "Receiver email mismatch! got: "
                        + ipnParameters.get("receiver_email") + ", expected: "
                        + paypalAccount);
            }

            // payment_status picks the branch; any status other than Completed or Refunded is only
            // logged.
            boolean completedPayment = "Completed".equalsIgnoreCase(ipnParameters
                .get("payment_status"));
            boolean refundPayment = "Refunded".equalsIgnoreCase(ipnParameters
                .get("payment_status"));

            if (completedPayment) {
                handleCompletedPayment(ipnParameters);
            } else if (refundPayment) {
                handleRefund(ipnParameters);
            } else {
                logWarning("Got incompleted payment. payment status: "
                    + ipnParameters.get("payment_status"));
            }
        } catch (RuntimeException e) {
            // Both exception kinds are mailed to the admin and rethrown, so the request still
            // fails.
            reportFailure(ipnParameters, e);
            // Dont swallow
            throw e;
        } catch (IOException e) {
            reportFailure(ipnParameters, e);
            // Dont swallow
            throw e;
        }
    }

    /**
     * Resolves the account, product and validity days from the parameters and builds the license
     * id from "PP" and the transaction id. It grants the product, enables the account and adds a
     * note. It stores the account through the grantor, drops expiring PRO keys and stores the
     * account again through the DAO. Last it logs the parameters and mails a confirmation
     * addressed by first_name, or by username when that is blank.
     */
    private void handleCompletedPayment(Map<String, String> ipnParameters) {
        String txId = ipnParameters.get("txn_id");
        Account account = findAccount(ipnParameters);
        Product product = findProduct(ipnParameters);
        int days = getValidityDays(ipnParameters);
        String extOrderId = LicenseGrantor.makeLicenseId("PP", txId);
        LicenseGrantor grantor = new LicenseGrantor(getController());

        // Grant product
        product.apply(account, grantor, days, extOrderId);
        account.enable(getController());

        account.addNotesWithDate("Shop order " + extOrderId + " / " + product);

        // 15 is the limit passed to removeExpiringKeys for PRO keys below.
        int licenseKeyTrial = 15;
        grantor.storeAccount(account);
        grantor.removeExpiringKeys(account, licenseKeyTrial, LicenseKey.Type.PRO);
        getDAOProvider().getAccountDAO().store(account);

        logIpnParameters(ipnParameters);

        String firstName = ipnParameters.get("first_name");
        if (StringUtils.isBlank(firstName)) {
            firstName = account.getUsername();
        }
        sendOrderConfirmation(account, firstName);
    }

    /**
     * Resets the account to the registration defaults from configuration and removes the license
     * key files whose names contain the parent transaction id.
     */
    private void handleRefund(Map<String, String> ipnParameters) {
        Account account = findAccount(ipnParameters);
        Product product = findProduct(ipnParameters);
        
        logInfo("Resetting storage subscription. Received cancelation/refund for "
                + account + " of " + product);
        
        Integer initialStorageMB = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(getController());
        Integer initialStorageDays = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS.getValueInt(getController());
        Date osValidTill = initialStorageDays > 0 ? new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(initialStorageDays)) : null;
        
        // The long literals keep the product in long: 1024 MB gives 1024 * 1024 * 1024 =
        // 1,073,741,824 bytes without int overflow.
        account.getOSSubscription().setStorageSize(initialStorageMB * 1024l * 1024l);
        account.getOSSubscription().setValidTill(osValidTill);
        account.setAutoRenew(ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS.getValueInt(getController()), null, AccountFactory.isRegisterProAccount(getController()));

        // A non-pro account with unlimited folders gets the configured maximum, if one is set; a
        // pro account is set to unlimited.
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.hasNonBlankValue(getController()) && !account.isProUser() && account.isMaxFoldersUnlimited()) {
            account.setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(getController()));
        } else if (account.isProUser()) {
            account.setMaxFoldersUnlimited();
        }
        
        // parent_txn_id names the original payment; it is matched as a substring of each license
        // key file name. A null id matches nothing and leads to the severe log.
        String ppTxn = ipnParameters.get("parent_txn_id");
        List<String> licenseKeyFiles = new LicenseGrantor(getController()).findLicenseKeyFiles(account);
        boolean found = false;

        for (int i = 0; i < licenseKeyFiles.size(); i++) {
            String lKeyFile = licenseKeyFiles.get(i);
            if (ppTxn != null && lKeyFile.contains(ppTxn)) {
                account.getLicenseKeyFiles().remove(i);
                logInfo("Removed license. Received cancelation/refund for "
                    + account + " of " + product);
                found = true;
            }
        }
        if (!found) {
            logSevere("Unable to remove license key with txID " + ppTxn
                + " on " + account + ". " + account.getLicenseKeyFiles());
        }
        // The note is added and the account stored even when no key file was removed.
        account.addNotesWithDate("Refund of " + ppTxn + " / " + product);
        getDAOProvider().getAccountDAO().store(account);
    }

    /**
     * Builds plain text with the exception, its stack trace lines and each parameter as
     * name=value, then mails it to the admin address.
     */
    private void reportFailure(Map<String, String> ipnParameters,
        Throwable e)
    {
        MailSender mailSender = MailSender.getInstance(getController());
        StringBuilder msg = new StringBuilder("FAILED!\n\n");
        msg.append("Reason: ");
        msg.append(e.toString() + '\n');
        for (StackTraceElement el : e.getStackTrace()) {
            msg.append(el.toString() + '\n');
        }
        msg.append("\n");
        msg.append("PayPal parameters:\n");
        for (String key : ipnParameters.keySet()) {
            String val = ipnParameters.get(key);
            msg.append(key);
            msg.append('=');
            msg.append(val);
            msg.append("\n");
        }
        mailSender.sendEmail(mailSender.getAdminEmail(), "Failed PayPal purchase",
            msg.toString());
    }

    private Invoice createInvoice(Account account, Product product,
        Map<String, String> ipnParameters)
    {
        return new Invoice();
    }

    /**
     * The first field of "custom" is the account OID; "a;b;1Y" gives "a". A blank OID, or one with
     * no account, falls back to a lookup by payer_email. If both find nothing,
     * IllegalArgumentException goes up to service, which reports it.
     */
    private Account findAccount(Map<String, String> ipnParameters) {
        String oid = null;
        String custom = ipnParameters.get("custom");
        String[] splitted = custom.split(";");
        if (splitted.length >= 1) {
            oid = splitted[0];
        }
        Account account = null;
        if (StringUtils.isNotBlank(oid)) {
            account = getDAOProvider().getAccountDAO().findByOID(oid);
        }
        if (account == null) {
            String payerEmail = ipnParameters.get("payer_email");
            account = getDAOProvider().getAccountDAO().findByEmail(payerEmail);
            if (account == null) {
                throw new IllegalArgumentException(
                    "Unable to find taget user account. OID=" + oid
                        + ". Payer email=" + payerEmail + ". Custom var: "
                        + custom);
            }
        }
        return account;
    }

    /**
     * The second field of "custom" is the product OID, with item_number as the article-number
     * fallback. If neither gives a product, IllegalArgumentException is thrown.
     */
    private Product findProduct(Map<String, String> ipnParameters) {
        String oid = null;
        String custom = ipnParameters.get("custom");
        String[] splitted = custom.split(";");
        if (splitted.length >= 2) {
            oid = splitted[1];
        }
        Product product = null;
        if (StringUtils.isNotBlank(oid)) {
            product = getDAOProvider().getProductStore().findByOID(oid);
        }
        if (product == null) {
            String articleNo = ipnParameters.get("item_number");
            product = getDAOProvider().getProductStore().findByArticleNo(articleNo);
            if (product == null) {
                throw new IllegalArgumentException(
                    "Unable to find product for subscription. OID=" + oid
                        + ". Article No.=" + articleNo + ". Custom var: "
                        + custom);
            }
        }
        return product;
    }

    /**
     * The third field of "custom" gives the period; "a;b;6M" gives 186 days. A missing field or a
     * result of 0 or less becomes 31 days. Exceptions from parseValidityDays are not caught here.
     */
    private int getValidityDays(Map<String, String> ipnParameters) {
        String custom = ipnParameters.get("custom");
        String[] splitted = custom.split(";");
        int valDuration = -1;
        if (splitted.length >= 3) {
            valDuration = parseValidityDays(splitted[2]);
        }
        if (valDuration <= 0) {
            logSevere("Invalid validity period for subscription. Using 31 days.");
            valDuration = 31;
        }
        return valDuration;
    }

    /**
     * D means days, M means 31 days each and Y means 366 days each: "10D" gives 10, "3M" gives 93,
     * "2Y" gives 732. A bad year count such as "xY" falls back to 1 year, 366 days. A bad day or
     * month count throws NumberFormatException, and any other suffix throws
     * IllegalArgumentException.
     */
    private static int parseValidityDays(String valDays) {

        if (StringUtils.isBlank(valDays)) {
            // Default of one month
            return 31;
        }

        if (valDays.endsWith("D")) {
            // Days
            return Integer.parseInt(valDays.replace("D", ""));
        }
        if (valDays.endsWith("M")) {
            // Months
            return Integer.parseInt(valDays.replace("M", "")) * 31;
        }
        if (valDays.endsWith("Y")) {
            // Years
            int y;
            try {
                y = Integer.parseInt(valDays.replace("Y", ""));
            } catch (Exception e) {
                y = 1;
            }
            return y * 366;
        }
        throw new IllegalArgumentException("Unknow validity period '" + valDays
            + "'");
    }

    /**
     * Writes the parameters as a properties file; returns true on success, or false after logging
     * the IOException.
     */
    private boolean saveIpnDump(Path invoicePath,
        Map<String, String> ipnParameters)
    {
        Properties ipn = new Properties();
        ipn.putAll(ipnParameters);
        try {
            PropertiesUtil.saveConfig(invoicePath, ipn,
                "PayPal payment IPN dump");
            return true;
        } catch (IOException e) {
            logSevere("Unable to write paypal IPN dumpt to file "
                + invoicePath.toAbsolutePath(), e);
        }
        return false;
    }

    private void logIpnParameters(Map<String, String> ipnParameters) {
        logInfo("PayPal payment IPN dump: ");
        for (String key : ipnParameters.keySet()) {
            logInfo(" " + key + "=" + ipnParameters.get(key));
        }
    }

    /**
     * Gets the address from MailSender and sends no mail when it is null. The context holds the
     * account's skin, escaped names, accountNew false, firstName and an empty item list. It uses
     * the same template and subject key as the manual order mail.
     */
    private void sendOrderConfirmation(Account account, String firstName) {
        String emailAddress = MailSender.getInstance(getController()).getAccountEmail(account);
        if (emailAddress == null) {
            logWarning("Invalid email for order confirmation email. Account: "
                + account);
            return;
        }

        VelocityContext context = new VelocityContext();
        skinManager.applySkin(context, skinManager.getSkin(account));
        context.put("username", VelocityTools.escapeXSite(account.getUsername()));
        context.put("displayName", VelocityTools.escapeXSite(account.getDisplayName()));
        context.put("accountNew", false);
        context.put("name", firstName);
        context.put("items", new ArrayList<String>());

        Translator t = Translator.findOrCreate(null, getDAOProvider().getServerFolder()
            .createWebInterfaceClassLoader(), account);
        context.put("t", t);
        String lang = account.getLanguage();
        context.put("language", lang);
        String bodyText = EmailTemplate.PURCHASE_COMPLETED_INVOICE_KEY.render(
            getController(), context, account);
        logFine("Rendered purchase email. Account: " + account.getUsername()
            + ". bodyText:\n" + bodyText);
        MimeMessage msg = MailSender.getInstance(getController()).createMessage(emailAddress, t
            .get("mail.subject.purchase_completed_invoice_key"), bodyText);
        MailSender.getInstance(getController()).sendMessage(msg);
    }
}
