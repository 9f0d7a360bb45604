/*
 * Turns one euro invoice into a single booking record for a bookkeeping import. The revenue
 * account comes from the receiver's country and tax, and the money account from the payment text.
 * Both are rendered with the FREEFIBU_EDI Velocity template, written to a temporary .ffxml file
 * and mailed as an attachment from a fixed sender. Each call works alone; the only shared state is
 * the static enabled switch, the EU country set and the static date format.
 */
package de.prinonor.powerfolder.server.crm;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.activation.DataSource;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

public class FreeFibuExporter extends PFComponent {

    private static final String senderAddress = "ledger@bookkeeping.example";
    /**
     * Shared by every instance; booking dates are written in year-month-day order.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Global switch: while false, exportInvoice returns false after its argument checks and sends
     * nothing.
     */
    public static boolean enabled = true;

    private MailSender invoiceService;
    /**
     * Receiver countries in this set, other than DE, are booked on the EU delivery account unless
     * the invoice carries tax.
     */
    private static Set<String> euCountryCodes = new HashSet<String>();

    static {
        String[] ccs = new String[]{"AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI",
            "FR", "GB", "GR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL",
            "PL", "PT", "RO", "SE", "SI", "SK"};
        euCountryCodes.addAll(Arrays.asList(ccs));
    }

    /**
     * Ledger account numbers; toString yields the bare number, so the constant can be printed
     * straight into text.
     */
    private enum AccountCode {
        PAYPAL_SALES(1801),
        PAYPAL_PURCHASE(1804),
        TWO_CHECKOUT(1800),
        MONEYBOOKERS(1802),
        ERLOESE(4400),
        LIEFERUNG_DRITTLAND(4120),
        LIEFERUNG_EU(4125),
        KONTOFUEHRUNGSGEBUEHREN(6855);

        private int accountNumber;

        AccountCode(int accountNumber) {
            this.accountNumber = accountNumber;
        }

        public int getAccountNumber() {
            return accountNumber;
        }

        @Override
        public String toString() {
            return String.valueOf(accountNumber);
        }
    }

    public FreeFibuExporter(Controller controller) {
        super(controller);
        invoiceService = MailSender.getInstance(getController());
    }

    /**
     * Returns the mail sender's result, or false when the invoice is skipped, export is disabled
     * or any step throws.
     */
    public boolean exportInvoice(Invoice record) {
        Reject.ifNull(record, "Invoice");
        Reject.ifFalse(record.getCurrencyCode().equals("EUR"), "cannot handle non-Euro invoices");

        if (!enabled) {
            return false;
        }

        Path tmp = null;
        Writer w = null;

        try {
            VelocityContext ctx = new VelocityContext();
            AccountCode gk;
            // The code is trimmed and upper-cased before lookup, so " de " counts as DE.
            String cc = record.getReceiver().getCountryCode().trim().toUpperCase();
            if ("DE".equals(cc))
                gk = AccountCode.ERLOESE;
            else if (euCountryCodes.contains(cc))
                gk = AccountCode.LIEFERUNG_EU;
            else
                gk = AccountCode.LIEFERUNG_DRITTLAND;


            // Method and info are joined and lower-cased, then tested in order, and the first
            // keyword found wins. Invoices paid by invoice or through the other ignored channel
            // are not booked, and unknown methods are logged and skipped.
            String paymentInfo = (record.getPaymentMethod() + ":" + record.getPaymentInfo()).toLowerCase();
            AccountCode konto;
            if (paymentInfo.contains("paypal")) {
                konto = AccountCode.PAYPAL_SALES;
            } else if ( paymentInfo.contains("2checkout"))
                konto = AccountCode.TWO_CHECKOUT;
            else if ( paymentInfo.contains("moneybookers") || paymentInfo.contains("skrill") )
                konto = AccountCode.MONEYBOOKERS;
            else if ( paymentInfo.contains("invoice") ) {
                // Ignore normal invoices
                return false;
            }
            else if ( paymentInfo.contains("avangate") ) {
                // Ignore Avangate payments
                return false;
            } else {
                logSevere("Unknown payment method: " + paymentInfo + " on " + record);
                return false;
            }
            Money invoiceTotal = new Money(record.getTotalAmount(), record.getCurrencyCode());
            BigDecimal total = invoiceTotal.getAmount();

            String buchungsart = "SOLL";

            BigDecimal steuersatz = BigDecimal.ZERO;
            // The rate is tax*100/(total - tax), rounded at the tax amount's scale. For example,
            // total 119.00 and tax 19.00 give a net of 100.00 and 1900.00/100.00 = 19.00, which is
            // sent as 19. A tax equal to the total makes the divisor zero, which throws and ends
            // in the catch with false.
            if (record.getTaxAmount() != null && record.getTaxAmount().compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal nettoBetrag = record.getTotalAmount().subtract(record.getTaxAmount());
                steuersatz = record.getTaxAmount().multiply(BigDecimal.valueOf(100)).divide(nettoBetrag, RoundingMode.HALF_UP);
            }

            // With tax present, an EU receiver is booked like a domestic sale.
            if (steuersatz.compareTo(BigDecimal.ZERO) != 0) {
                if (gk == AccountCode.LIEFERUNG_EU) {
                    // Taxed EU deliveries are booked as domestic revenue
                    gk = AccountCode.ERLOESE;
                }
            }

            Date datum = record.getDate();

            String rechnungsNr = record.getNumber();
            // For example, R-1234 becomes 1234.
            if (rechnungsNr.startsWith("R-"))
                rechnungsNr = rechnungsNr.substring(2);

            // The booking text is the number, receiver name and country, e.g. "1234 Example GmbH
            // AT".
            String bemerkung = rechnungsNr + ' ' + record.getReceiver().getName1() + ' ' + record.getReceiver().getCountryCode().toUpperCase();

            if (!record.getCurrencyCode().equals("EUR")) {
                // ratio of the invoiced amount to the EUR amount
                BigDecimal currencyRatio = invoiceTotal.getAmount().multiply(BigDecimal.valueOf(10000)).divide(total, RoundingMode.HALF_UP).divide(BigDecimal.valueOf(10000));

                bemerkung += " (";
                bemerkung += invoiceTotal.getAmount().setScale(2, RoundingMode.HALF_UP).toString();
                bemerkung += ' ';
                bemerkung += invoiceTotal.getCurrencyCode();
                bemerkung += " Kurs ";
                bemerkung += currencyRatio.setScale(4, RoundingMode.HALF_UP).toString();
                bemerkung += ")";
            }

            // Line breaks are removed because the text also becomes the mail subject and the
            // attachment name.
            bemerkung = bemerkung.replace("\n", "").replace("\r", "");

            // These keys are the names the template sees; the amount goes out with two decimals
            // and the rate as a whole number.
            ctx.put("kontoSchluessel", konto.getAccountNumber());
            ctx.put("gegenkontoSchluessel", gk.getAccountNumber());
            ctx.put("betragEUR", total.setScale(2, RoundingMode.HALF_UP).toString());
            ctx.put("buchungsart", buchungsart);
            ctx.put("steuersatz", steuersatz.setScale(0, RoundingMode.HALF_UP).toString());
            ctx.put("datum", dateFormat.format(datum));
            ctx.put("text", bemerkung);

            String message = EmailTemplate.FREEFIBU_EDI.render(getController(), ctx);

            // The subject names the revenue and money accounts by constant name after the booking
            // text.
            String subject = bemerkung + " / " + gk.name() + " an " + konto.name();

            // Each call writes its own temp file, so parallel exports do not share a file.
            tmp = Files.createTempFile("FreeFIBU_Export", ".ffxml");
            w = Files.newBufferedWriter(tmp, Charset.forName("UTF-8"));
            w.write(message);

            // The attachment name is the booking text with spaces turned into underscores, invalid
            // file name characters removed and .ffxml appended.
            DataSource attachment = MailSender.createDataSource(tmp, PathUtils.removeInvalidFilenameChars(bemerkung.replace(" ", "_")) + ".ffxml");
            MimeMessage mm = invoiceService.createMessage(senderAddress, subject, subject, attachment);

            return invoiceService.sendMessage(mm);
        } catch (Exception e) {
            logSevere("Unable to send transaction: " + e, e);
            return false;
        } finally {
            // Cleanup runs on every path: the writer is closed first, then the temp file is
            // deleted, and a failed delete is only logged.
            if (w != null) {
                try {
                    w.close();
                } catch (IOException ignored) {
                }
            }
            if (tmp != null) {
                try {
                    Files.delete(tmp);
                } catch (IOException e) {
                    logWarning(e.getMessage());
                }
            }
        }
    }
}
