/*
 * Creates, finds and deletes Stripe invoices, and turns a reseller's organizations into one
 * monthly invoice. createMonthlyInvoice counts starter packages, extra terabytes, extra accounts
 * and an optional storage plan. createInvoiceFromPlan turns those counts into priced line items.
 * prepareInvoice adds the collection method, automatic tax, custom fields, month metadata and the
 * service period, and createInvoice creates the invoice, attaches the items and reloads it.
 * findByMonth finds an existing invoice through the same month metadata that prepareInvoice
 * writes; Stripe rate limits get a random wait and a recursive retry, and other Stripe errors are
 * logged.
 */
package de.prinonor.powerfolder.server.stripe;

import com.stripe.exception.RateLimitException;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceCollection;
import com.stripe.model.InvoiceItem;
import com.stripe.model.InvoiceSearchResult;
import com.stripe.net.RequestOptions;
import com.stripe.param.InvoiceSearchParams;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.billing.InvoiceRepository;
import de.prinonor.powerfolder.server.util.HtmlUtils;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Waiter;

import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stripe specific code to access the Invoice entities.
 */
public class StripeInvoiceRepository extends PFComponent implements InvoiceRepository {
    // Interne Berechnung
    private static final long STARTER_PRICE = 1250;
    /**
     * Like STARTER_PRICE, these prices are passed as Stripe unit_amount values, which count in the
     * currency's smallest unit.
     */
    private static final long ADDITIONAL_TB_PRICE = 2500;
    private static final long EXTRA_ACCOUNT_PRICE = 625;
    /**
     * Reduced per-account prices for the account tiers computed in createInvoiceFromPlan.
     */
    private static final long EXTRA_ACCOUNT_5_PRICE = 525;
    private static final long EXTRA_ACCOUNT_50_PRICE = 425;
    /**
     * Accounts included in one starter package. It is also the number of additional accounts
     * billed at full price before the tiers start.
     */
    private static final int INCLUDED_USERS = 2;
    /**
     * Converts a subscription's GB into whole extra terabytes beyond the first.
     */
    private static final int GB_PER_TB = 1024;

    /**
     * Payment term; it is set only for invoices collected with send_invoice.
     */
    private static final int DAYS_UNTIL_DUE = 14;

    /**
     * Invoice metadata key holding the service month as month-year without zero padding.
     * prepareInvoice writes it and findByMonth searches it, so both must keep the same format.
     */
    private static final String MONTH_KEY = "month";

    private final RequestOptions requestOptions;

    /**
     * Creates a repository for the invoices at Stripe.
     *
     * @param controller The PowerFolder controller
     * @param secretKey  The used Stripe key.
     */
    public StripeInvoiceRepository(Controller controller, String secretKey) {
        super(controller);

        this.requestOptions = RequestOptions.builder()
                .setApiKey(secretKey)
                .build();
    }


    public Invoice findByID(String id) {
        try {
            return Invoice.retrieve(id, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return findByID(id);
        } catch (StripeException e) {
            // Errors other than rate limits yield null; createInvoice relies on this to fall back
            // to the invoice it did not reload.
            logWarning(id + ": findByID failed. " + e);
            return null;
        }
    }

    @Override
    public void store(Invoice invoice) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void delete(Invoice invoice) {
        Reject.ifNull(invoice, "Invoice");
        try {
            // Errors other than rate limits are only logged, and the method returns normally.
            invoice.delete();
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            delete(invoice);
        } catch (StripeException e) {
            logWarning(invoice.getId() + ": delete failed. " + e);
        }
    }

    @Override
    public InvoiceCollection listAll() {
        InvoiceCollection invoices = null;
        Map<String, Object> invoiceParams = new HashMap<>();
        // Only the first page is fetched, up to 100 invoices.
        invoiceParams.put("limit", 100);
        try {
            invoices = Invoice.list(invoiceParams, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return listAll();
        } catch (StripeException e) {
            logWarning("getAll failed: " + e.getMessage(), e);
            // On failure, an empty collection is returned instead of null.
            invoices = new InvoiceCollection();
        }
        return invoices;
    }


    @Override
    public Invoice findByMonth(Customer customer, int month, int year) {
        Reject.ifNull(customer, "customer");
        // prepareInvoice checks the same month and year bounds again.
        Reject.ifFalse(month >= 1 && month <= 12, "Illegal month: " + month);
        Reject.ifFalse(year >= 2020 && year <= 3000, "Illegal year: " + year);

        // Check if already existing. Do not create new
        String monthYearStr = month + "-" + year;
        // The month is not zero-padded: month 3 of 2024 gives '3-2024', which matches what
        // prepareInvoice stores. The search is also limited to this customer.
        InvoiceSearchParams searchParams =
                InvoiceSearchParams.builder()
                        .setQuery("metadata['" + MONTH_KEY + "']:'" + monthYearStr + "'"
                                + " AND customer:'" + customer.getId() + "'")
                        .build();

        InvoiceSearchResult search;
        try {
            search = Invoice.search(searchParams, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return findByMonth(customer, month, year);
        } catch (StripeException e) {
            logWarning(e.getMessage(), e);
            return null;
        }
        if (search.getData().size() == 0) {
            return null;
        }
        // Duplicates are only logged, and the first hit is returned.
        if (search.getData().size() > 1) {
            logWarning(customer.getEmail() + ": Found " + search.getData().size() +
                    " already existing invoices for month " + monthYearStr);
        }
        return search.getData().get(0);
    }


    /**
     * Storage plans billed as a single line for organizations with unlimited users; the price is a
     * unit_amount like the other prices.
     */
    private enum StoragePlan {
        ONE_TB_FREE(0, 1024),
        FIFTY_GB_FREE(0, 50),
        ONE_TB_PAYED(1250, 1024);

        private final int price;
        private final int storageGB;

        StoragePlan(int price, int storageGB) {
            this.price = price;
            this.storageGB = storageGB;
        }

        public int getPrice() {
            return price;
        }

        public int getStorageGB() {
            return storageGB;
        }

        public long getStorageBytes() {
            // The long literal keeps the product from overflowing int: 1024 GB is
            // 1,099,511,627,776 bytes and 50 GB is 53,687,091,200 bytes.
            return 1024L * 1024 * 1024 * storageGB;
        }

        public String getStorageLabel() {
            return Format.formatBytesShort(getStorageBytes());
        }
    }


    private static boolean loggedInAfter2022(Account account) {
        if (account.getLastLoginDate() == null) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2022);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date cutoff = cal.getTime();
        return account.getLastLoginDate().after(cutoff);
    }

    @Override
    public Invoice createMonthlyInvoice(Customer customer, int month, int year,
                                        Collection<Organization> organizations)
    {
        // An empty collection produces no line items, so no invoice is created and null is
        // returned.
        Reject.ifNull(organizations, "Organizations");

        String invoiceTxt = "";

        int nStarter = 0;
        int nAdditionalTB = 0;
        int nAdditionalAccounts = 0;
        int nUsers;
        StoragePlan storagePlan = null;
        long storageQuota;
        for (Organization organization : organizations) {
            // An organization not serviced in this month adds nothing: no counts and no name in
            // the description.
            if (!organization.getOSSubscription().isServicedInMonth(month, year)) {
                continue;
            }
            if (organization.isUnlimitedUsers()) {
                // The size counts every organization passed in, including any skipped above for
                // this month. So any second organization selects the free 1 TB plan without
                // measuring usage.
                if (organizations.size() > 1) {
                    // Multiple orgs.
                    storagePlan = StoragePlan.ONE_TB_FREE;
                } else {
                    // only one org.
                    storageQuota = ControllerServices.getInstance(getController()).getStorageStats()
                            .getUsedBytes(organization.getOID());

                    // Usage up to 50 GB (53,687,091,200 bytes) keeps the free plan, and anything
                    // above switches to the paid 1 TB plan. storagePlan holds one value, so a
                    // later unlimited organization overwrites an earlier choice.
                    if (storageQuota <= StoragePlan.FIFTY_GB_FREE.getStorageBytes()) {
                        storagePlan = StoragePlan.FIFTY_GB_FREE;
                    } else {
                        storagePlan = StoragePlan.ONE_TB_PAYED;
                    }
                }
            } else {
                // Two or more users make one starter package that covers two of them, and the rest
                // become additional accounts. For example, 7 users give one starter and 5
                // additional, while 1 user gives no starter and 1 additional account.
                nUsers = organization.getMaxUsers();
                if (nUsers >= INCLUDED_USERS) {
                    nStarter++;
                    nUsers -= INCLUDED_USERS;
                }
                nAdditionalAccounts += nUsers;
                // Whole terabytes beyond the first, truncated toward zero: 3072 GB gives (3072 -
                // 1024) / 1024 = 2, and 1500 GB gives 0.
                int TBs = (organization.getOSSubscription().getStorageSizeGB() - GB_PER_TB) / GB_PER_TB;
                nAdditionalTB += TBs;

                // Only organizations with limited users are named; each name is reduced to plain
                // text and ended with CRLF.
                invoiceTxt += HtmlUtils.toPlainText(organization.getName()) + "\r\n";
            }
        }
        if (StringUtils.isNotBlank(invoiceTxt)) {
            // trim drops the final CRLF before the Endkunden header is put in front.
            invoiceTxt = "Endkunden:\r\n" + invoiceTxt.trim();
        }

        return createInvoiceFromPlan(customer, month, year, storagePlan,
                nStarter, nAdditionalTB, nAdditionalAccounts, invoiceTxt);
    }

    private Invoice createInvoiceFromPlan(Customer customer, int month, int year,
                                          StoragePlan storagePlan, int nStarter,
                                          int nAdditionalTB, int nAdditionalAccounts,
                                          String desc)
    {
        Reject.ifFalse(nStarter >= 0, "illegal nStarter: " + nStarter);
        Reject.ifFalse(nAdditionalTB >= 0, "illegal nAdditionalTB: " + nAdditionalTB);
        Reject.ifFalse(nAdditionalAccounts >= 0, "illegal nAdditionalAccounts: " + nAdditionalAccounts);

        List<Map<String, Object>> items = new ArrayList<>();

        // Each non-zero count becomes one item map with quantity, unit_amount and description.
        // prepareInvoice and createInvoice later add period, tax_behavior, invoice and customer.
        if (storagePlan != null) {
            Map<String, Object> line = new HashMap<>();
            line.put("quantity", 1);
            line.put("unit_amount", storagePlan.getPrice());
            line.put("description", "Drive Partner Paket (interne Nutzerkonten, " + storagePlan.getStorageLabel() + " Speicher)");
            items.add(line);
        }
        if (nStarter > 0) {
            Map<String, Object> line = new HashMap<>();
            line.put("quantity", nStarter);
            line.put("unit_amount", STARTER_PRICE);
            line.put("description", "Drive Starter Paket (" + INCLUDED_USERS + " Nutzerkonten, " + "1TB Speicher)");
            items.add(line);
        }
        if (nAdditionalTB > 0) {
            Map<String, Object> line = new HashMap<>();
            line.put("quantity", nAdditionalTB);
            line.put("unit_amount", ADDITIONAL_TB_PRICE);
            line.put("description", "Drive 1TB zusätzlicher Speicher");
            items.add(line);
        }

        // Staffelung der Accounts ab 5 und ab 50
        int nAccounts = nAdditionalAccounts + INCLUDED_USERS;
        int nAccounts5 = 0;
        int nAccounts50 = 0;
        // Tiers are chosen by the total account count, including the two starter users. The first
        // two additional accounts cost full price, the next 45 get the 5-tier price and the rest
        // the 50-tier price; below a total of 5, all are full price. For example, 3 additional
        // (total 5) give 2 + 1, and 60 additional (total 62) give 2, 45 and 60 - 2 - 45 = 13.
        if (nAccounts < 5) {
            nAccounts = nAdditionalAccounts;
        } else if (nAccounts < 50) {
            nAccounts = INCLUDED_USERS;
            nAccounts5 = nAdditionalAccounts - nAccounts;
        } else {
            nAccounts = INCLUDED_USERS;
            nAccounts5 = 45;
            nAccounts50 = nAdditionalAccounts - nAccounts - nAccounts5;
        }
        if (nAccounts > 0) {
            Map<String, Object> line = new HashMap<>();
            line.put("quantity", nAccounts);
            line.put("unit_amount", EXTRA_ACCOUNT_PRICE);
            line.put("description", "Drive zusätzliches Nutzerkonto");
            items.add(line);
        }
        if (nAccounts5 > 0) {
            Map<String, Object> line = new HashMap<>();
            line.put("quantity", nAccounts5);
            line.put("unit_amount", EXTRA_ACCOUNT_5_PRICE);
            line.put("description", "Drive zusätzliches Nutzerkonto (5er Staffel)");
            items.add(line);
        }
        if (nAccounts50 > 0) {
            Map<String, Object> line = new HashMap<>();
            line.put("quantity", nAccounts50);
            line.put("unit_amount", EXTRA_ACCOUNT_50_PRICE);
            line.put("description", "Drive zusätzliches Nutzerkonto (50er Staffel)");
            items.add(line);
        }

        // With nothing to bill, no invoice is created and null is returned.
        if (items.isEmpty()) {
            return null;
        }

        return prepareInvoice(customer, month, year, items, desc);
    }

    private Invoice prepareInvoice(Customer customer, int month, int year,
                                   List<Map<String, Object>> items, String desc)
    {
        Reject.ifNull(customer, "Customer");
        Reject.ifFalse(month >= 1 && month <= 12, "Illegal month: " + month);
        Reject.ifFalse(year >= 2020 && year <= 3000, "Illegal year: " + year);

        Map<String, Object> invoiceParams = new HashMap<>();
        invoiceParams.put("customer", customer.getId());
        // A default payment method or a default source lets Stripe charge automatically. Otherwise
        // the invoice is sent to the customer and is due after DAYS_UNTIL_DUE days.
        if (customer.getInvoiceSettings().getDefaultPaymentMethod() != null ||
                customer.getDefaultSource() != null) {
            // For accounts with a default source specified
            invoiceParams.put("collection_method", "charge_automatically");
        } else {
            invoiceParams.put("collection_method", "send_invoice");
            invoiceParams.put("days_until_due", DAYS_UNTIL_DUE);
            invoiceParams.put("auto_advance",
                    // if customer.metadata.invoiceDrafts is set
                    // the invoice stays a draft in order
                    // to modify it manually before sending it to the customer
                    !StripeCustomerRepository.isInvoiceDraftsEnabled(customer)
            );
            // The allowed payment methods for sent invoices come from server configuration.
            Map<String, Object> paymentSettings = new HashMap<>();
            paymentSettings.put("payment_method_types", getPaymentMethodTypes());
            invoiceParams.put("payment_settings", paymentSettings);
        }

        if (StringUtils.isNotBlank(desc)) {
            invoiceParams.put("description", desc);
        }

        // Stripe calculates the tax. Each item is later marked tax_behavior exclusive, so its
        // unit_amount is net of tax.
        Map<String, Object> automaticTax = Collections.singletonMap("enabled", true);
        invoiceParams.put("automatic_tax", automaticTax);

        Month monthEnum = Month.of(month);
        Locale locale;
        // The country code is read as a language tag for the month name, and a blank one falls
        // back to German; month 3 with 'de' gives 'März'.
        if (StringUtils.isNotBlank(customer.getAddress().getCountry())) {
            locale = Locale.forLanguageTag(customer.getAddress().getCountry());
        } else {
            locale = Locale.forLanguageTag("de");
        }
        String monthLabel = monthEnum.getDisplayName(TextStyle.FULL, locale);

        List<Map<String, String>> customField = new ArrayList<>();
        Map<String, String> f1 = new HashMap<>();
        f1.put("name", "Leistungsmonat");
        f1.put("value", monthLabel + " " + year);
        customField.add(f1);
        // The debitor number is optional, and the Kundennummer field is added only when it is
        // non-blank.
        String debitorNr = (String) customer.getMetadata().get(StripeCustomerRepository.DEBITOR_NR_KEY);
        if (StringUtils.isNotBlank(debitorNr)) {
            Map<String, String> f2 = new HashMap<>();
            f2.put("name", "Kundennummer");
            f2.put("value", debitorNr);
            customField.add(f2);
        }
        invoiceParams.put("custom_fields", customField);

        // Must use the format that findByMonth searches for.
        Map<String, Object> metadata = Collections.singletonMap(MONTH_KEY, month + "-" + year);
        invoiceParams.put("metadata", metadata);

        YearMonth thisMonth = YearMonth.of(year, monthEnum);
        LocalDate first = thisMonth.atDay(1);
        LocalDate last = thisMonth.atEndOfMonth();
        Map<String, Object> period = new HashMap<>();
        // Both bounds are midnight UTC in epoch seconds: start is the first day of the month, and
        // end is the start of the last day, not its end.
        period.put("start", first.atStartOfDay().toEpochSecond(ZoneOffset.UTC));
        period.put("end", last.atStartOfDay().toEpochSecond(ZoneOffset.UTC));
        // All items share one period map. Values already present in an item are kept, so a caller
        // can set its own period or tax behavior.
        for (Map<String, Object> item : items) {
            if (!item.containsKey("period")) {
                item.put("period", period);
            }
            if (!item.containsKey("tax_behavior")) {
                item.put("tax_behavior", "exclusive");
            }
        }

        return createInvoice(invoiceParams, items);
    }

    private String[] getPaymentMethodTypes() {
        // Splits the configured list on commas plus any following whitespace, so 'x, y' yields 'x'
        // and 'y'.
        return ConfigurationServerEntry.STRIPE_DEFAULT_PAYMENT_TYPES.getValue(getController()).split(",\\s*");
    }

    @Override
    public Invoice createInvoice(Map<String, Object> invoiceParams,
                                 List<Map<String, Object>> invoiceItemsParams)
    {
        // Item params may be null; then only the invoice is created, and it is not reloaded.
        Reject.ifNull(invoiceParams, "Params");
        Invoice invoice = null;
        try {
            invoice = Invoice.create(invoiceParams, requestOptions);
            if (invoice != null && invoiceItemsParams != null) {
                for (Map<String, Object> invoiceItemParams : invoiceItemsParams) {
                    // Each item map is changed in place to point at the new invoice and its
                    // customer before the item is created.
                    invoiceItemParams.put("invoice", invoice.getId());
                    invoiceItemParams.put("customer", invoice.getCustomer());
                    InvoiceItem.create(invoiceItemParams);
                }
                // Reload the invoice including its items
                Invoice invoice2 = findByID(invoice.getId());
                if (invoice2 != null) {
                    invoice = invoice2;
                }
            }
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return createInvoice(invoiceParams, invoiceItemsParams);
        } catch (StripeException e) {
            // Do not leave failed invoices lying around
            try {
                // A created invoice is deleted on failure. Errors from that delete are swallowed,
                // so the original error is the one that gets logged.
                if (invoice != null) {
                    invoice.delete();
                }
            } catch (StripeException ignore) {
                // intended without logging
            }
            logWarning("create failed. " + e);
            // Any Stripe error other than a rate limit ends in null.
            invoice = null;
        }
        return invoice;
    }

    @Override
    public Object findEntityByID(String invoiceID) {
        return findByID(invoiceID);
    }
}
