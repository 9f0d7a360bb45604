/*
 * Reads, searches, deletes and creates Stripe invoices, authenticating with one secret key held in
 * request options. Monthly billing starts in createInvoiceForOrganizations, which turns the
 * organizations serviced in a month into counts of starters, extra terabytes and extra accounts
 * plus one pricing tier. createInvoiceForTiers turns these into line-item maps,
 * createInvoiceWithItems adds collection, tax, period and month metadata, and
 * createInvoiceFromData creates the invoice and then its items. createInvoice later finds that
 * invoice through the month metadata. Rate-limit errors cause a random pause and a recursive
 * retry; other Stripe errors are logged and give null or an empty result.
 */
package de.prinonor.powerfolder.server.billing.stripe;

import de.prinonor.powerfolder.server.stripe.StripeCustomerRepository;
import com.stripe.exception.RateLimitException;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceCollection;
import com.stripe.model.InvoiceItem;
import com.stripe.model.InvoiceSearchResult;
import com.stripe.net.RequestOptions;
import com.stripe.param.InvoiceListParams;
import com.stripe.param.InvoiceSearchParams;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.crm.InvoiceDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.core.DebitorNumberUtils;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Waiter;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class StripeInvoiceGateway extends PFComponent implements InvoiceDAO {

    /**
     * Shared by createInvoiceWithItems, which writes the value as month-year, and createInvoice,
     * which searches on it, so both must build the value the same way.
     */
    private static final String METADATA_MONTH_KEY = "month";

    /**
     * Payment term in days, used only for invoices sent to the customer rather than charged
     * automatically.
     */
    private static final int DAYS_UNTIL_DUE = 14;

    /**
     * These amounts are passed as strings in the unit_amount_decimal field and apply to one unit
     * of a line's quantity.
     */
    public static final String STARTER_UNIT_AMOUNT = "1250";

    public static final String ADDITIONAL_TB_UNIT_AMOUNT = "2500";

    public static final String USER_ACCOUNT_UNIT_AMOUNT = "625";
    private static final String USER_ACCOUNT_5_PACK_UNIT_AMOUNT = "525";
    private static final String USER_ACCOUNT_50_PACK_UNIT_AMOUNT = "425";

    /**
     * Accounts bundled with each starter package; also the number of accounts billed at the single
     * rate before the 5-pack rate applies.
     */
    private static final int INCLUDED_ACCOUNTS_PER_STARTER = 2;
    private static final int GB_PER_TB = 1024;


    /**
     * Set once in either constructor and passed to the Stripe calls that take request options.
     */
    private final RequestOptions requestOptions;



    /**
     * A tier becomes one invoice line of quantity 1; each invoice carries at most one tier.
     */
    private enum PricingTier {
        ONE_TB_FREE(0, 1024),
        FIFTY_GB_FREE(0, 50),
        ONE_TB_PAYED(1250, 1024);

        private final int unitAmount;
        private final int storageGb;

        PricingTier(int unitAmount, int storageGb) {
            this.unitAmount = unitAmount;
            this.storageGb = storageGb;
        }

        public int getUnitAmount() {
            return unitAmount;
        }

        public int getStorageGb() {
            return storageGb;
        }

        public long getStorageBytes() {
            // Widening to long before multiplying keeps the result correct: 1024 GB is
            // 1,099,511,627,776 bytes, which is beyond the int range.
            return (long) storageGb * 1024 * 1024 * 1024;
        }

        public String getStorageLabel() {
            return Format.formatBytesShort(getStorageBytes());
        }
    }

    /**
     * Takes the secret key directly instead of reading it from the controller's configuration.
     */
    public StripeInvoiceGateway(String apiKey) {
        super(null);
        this.requestOptions = RequestOptions.builder().setApiKey(apiKey).build();
    }

    public StripeInvoiceGateway(Controller controller) {
        super(controller);

        String secretKey = ConfigurationServerEntry.STRIPE_API_SECRET_KEY.getValue(getController());

        this.requestOptions = RequestOptions.builder().setApiKey(secretKey).build();
    }

    /**
     * Any Stripe error other than rate limiting gives null; a rate-limit error is retried by
     * recursion after a random pause.
     */
    public Invoice findByID(String invoiceID) {
        try {
            return Invoice.retrieve(invoiceID, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return findByID(invoiceID);
        } catch (StripeException e) {
            logWarning(invoiceID + ": findByID failed. " + e);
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

        // Failures other than rate limiting are only logged and not rethrown, so the caller gets
        // no sign of them.
        try {
            invoice.delete();
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            delete(invoice);
        } catch (StripeException e) {
            logWarning(invoice.getId() + ": delete failed. " + e);
        }
    }

    @Override
    public InvoiceCollection getDraftInvoices() {
        // The empty parameter map sets no status filter, so invoices of every status on the
        // returned page are listed.
        Map<String, Object> params = new HashMap<>();
        try {
            return Invoice.list(params, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return getDraftInvoices();
        } catch (StripeException e) {
            logWarning("getAll failed: " + e.getMessage(), e);
            return new InvoiceCollection();
        }
    }

    @Override
    public InvoiceCollection getPendingInvoices() {
        Map<String, Object> params = new HashMap<>();
        // Restricts the listing to invoices still in draft status.
        params.put("status", "draft");
        try {
            return Invoice.list(params, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return getPendingInvoices();
        } catch (StripeException e) {
            logWarning("getDrafts failed: " + e.getMessage(), e);
            return new InvoiceCollection();
        }
    }

    @Override
    public Invoice createInvoice(Customer customer, int month, int year) {
        Reject.ifNull(customer, "customer");
        Reject.ifFalse(month >= 1 && month <= 12, "Illegal month: " + month);
        Reject.ifFalse(year >= 2020 && year <= 3000, "Illegal year: " + year);

        // The month is not zero-padded: month 3 gives "3-" followed by the year, which matches the
        // value written by createInvoiceWithItems.
        final String invoiceMonth = month + "-" + year;

        // The resulting query reads metadata['month']:'3-YYYY' AND customer:'<id>', so both
        // conditions must hold.
        String query =
            "metadata['" +
                METADATA_MONTH_KEY +
                "']:'" +
                invoiceMonth +
                "'" +
                " AND customer:'" +
                customer.getId() +
                "'";
        InvoiceSearchParams invoiceSearchParams = InvoiceSearchParams.builder()
            .setQuery(query)
            .build();
        InvoiceSearchResult invoiceSearch;
        try {
            invoiceSearch = Invoice.search(invoiceSearchParams, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return createInvoice(customer, month, year);
        } catch (StripeException e) {
            logWarning(e.getMessage(), e);
            return null;
        }
        if (invoiceSearch.getData().size() == 0) {
            return null;
        }

        // Duplicates are only logged; the first hit is returned either way.
        if (invoiceSearch.getData().size() > 1) {
            logWarning(customer.getEmail() + ": Found " + invoiceSearch.getData().size() +
                " already existing invoices for month " + invoiceMonth);
        }

        return invoiceSearch.getData().get(0);
    }

    /**
     * Returns the customer's open invoices whose due date lies more than duration days in the
     * past; invoices without a due date are dropped.
     */
    @Override
    public List<Invoice> findInvoicesByCustomer(String customerOID, int duration) {
        InvoiceListParams params =
            InvoiceListParams.builder()
                .setCustomer(customerOID)
                .setStatus(InvoiceListParams.Status.OPEN)
                .build();
        try {
            // Only the page returned by this single list call is filtered.
            List<Invoice> allInvoices = Invoice.list(params, requestOptions).getData();
            // With duration 30, an invoice due 31 days ago passes the filter and one due 29 days
            // ago does not.
            Instant thresholdDate = Instant.now().minus(duration, ChronoUnit.DAYS);

            return allInvoices.stream()
                .filter(invoice -> {
                    Long dueDate = invoice.getDueDate();
                    return dueDate != null && Instant.ofEpochSecond(dueDate).isBefore(thresholdDate);
                })
                .collect(Collectors.toList());
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return findInvoicesByCustomer(customerOID, duration);
        } catch (StripeException e) {
            logWarning("Failed to fetch open invoices for customer " + customerOID + ": " + e.getMessage(), e);
            return List.of();
        }
    }

    /**
     * Returns the customer's invoices of every status, as returned by one list call, or an empty
     * list when the call fails.
     */
    @Override
    public List<Invoice> findInvoices(String customerOID) {
        InvoiceListParams params =
                InvoiceListParams.builder()
                        .setCustomer(customerOID)
                        .build();
        try {
            return Invoice.list(params, requestOptions).getData();
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return findInvoices(customerOID);
        } catch (StripeException e) {
            logWarning("Failed to fetch invoices for customer " + customerOID + ": " + e.getMessage(), e);
            return List.of();
        }
    }

    /**
     * Only organizations serviced in the month, and for more than one day, are billed.
     * Unlimited-user organizations only set the pricing tier. Every other billed organization adds
     * a starter, extra accounts, extra terabytes and its name. Returns null when no line item
     * results.
     */
    @Override
    public Invoice createInvoiceForOrganizations(
        Customer customer,
        int month,
        int year,
        Collection<Organization> organizations) {

        Reject.ifNull(organizations, "Organizations");

        // Stays null unless an unlimited-user organization or a starter sets it; each later
        // unlimited-user organization overwrites the tier set by an earlier one.
        PricingTier pricingTier = null;
        int nStarter = 0;
        int nAdditionalTB = 0;
        int nAdditionalAccounts = 0;
        String description = "";
        for (Organization organization : organizations) {
            // The month check runs before the one-day rule, so organizations outside the month are
            // skipped without a log line.
            if (!organization.getOSSubscription().isServicedInMonth(month, year)) {
                continue;
            }
            if (!organization.getOSSubscription().isServicedMoreThanOneDay()) {
                logInfo(customer.getName() + ": " + organization.getName()
                    + " not charged, was services less than 24 hours.");
                continue;
            }
            // These organizations skip the starter, account and storage counts below, and their
            // names stay out of the description.
            if (organization.isUnlimitedUsers()) {
                // Partner package: free up to 50 GB used storage, paid otherwise
                if (ServerServices.getInstance(getController()).getOrganizationDAO().countFolders(organization.getOID())
                    <= PricingTier.FIFTY_GB_FREE.getStorageBytes()) {
                    pricingTier = PricingTier.FIFTY_GB_FREE;
                    continue;
                }
                pricingTier = PricingTier.ONE_TB_PAYED;
                continue;
            }
            int maxUsers = organization.getMaxUsers();
            // An organization with at least two seats gets one starter covering two of them, and
            // the rest count as additional accounts. Seven seats give one starter and five
            // additional accounts; one seat gives no starter and one additional account.
            if (maxUsers >= INCLUDED_ACCOUNTS_PER_STARTER) {
                nStarter++;
                maxUsers -= INCLUDED_ACCOUNTS_PER_STARTER;
            }
            nAdditionalAccounts += maxUsers;
            // The first terabyte is included, and integer division drops partial terabytes: 3072
            // GB adds 2, 2500 GB adds 1 and 1024 GB adds 0.
            nAdditionalTB += (organization.getOSSubscription().getStorageSizeGB() - GB_PER_TB) / GB_PER_TB;
            description = description + DebitorNumberUtils.formatName(organization.getName()) + "\r\n";
        }
        // Any starter replaces a tier set by unlimited-user organizations with the free 1 TB tier.
        if (nStarter > 0) {
            pricingTier = PricingTier.ONE_TB_FREE;
        }
        if (StringUtils.isNotBlank(description)) {
            // trim removes the trailing CRLF left by the loop before the header is put in front.
            description = "Endkunden:\r\n" + description.trim();
        }
        return createInvoiceForTiers(customer, month, year, pricingTier, nStarter, nAdditionalTB,
            nAdditionalAccounts, description);
    }

    private Invoice createInvoiceForTiers(
        Customer customer,
        int month,
        int year,
        PricingTier pricingTier,
        int nStarter,
        int nAdditionalTB,
        int nAdditionalAccounts,
        String description) {

        Reject.ifFalse(nStarter >= 0, "illegal nStarter: " + nStarter);
        Reject.ifFalse(nAdditionalTB >= 0, "illegal nAdditionalTB: " + nAdditionalTB);
        Reject.ifFalse(
            nAdditionalAccounts >= 0,
            "illegal nAdditionalAccounts: " + nAdditionalAccounts);

        List<Map<String, Object>> items = new ArrayList<>();

        // The tier line has quantity 1 at the tier's unit amount, which is 0 for both free tiers.
        if (pricingTier != null) {
            Map<String, Object> pricingTierItem = new HashMap<>();
            pricingTierItem.put("quantity", 1);
            pricingTierItem.put("unit_amount_decimal", pricingTier.getUnitAmount());
            pricingTierItem.put("description", "Drive Partner Paket (interne Nutzerkonten, " + pricingTier.getStorageLabel() + " Speicher)");
            items.add(pricingTierItem);
        }

        if (nStarter > 0) {
            Map<String, Object> starterItem = new HashMap<>();
            starterItem.put("quantity", nStarter);
            starterItem.put("unit_amount_decimal", STARTER_UNIT_AMOUNT);
            starterItem.put("description", "Drive Starter Paket (" + INCLUDED_ACCOUNTS_PER_STARTER + " Nutzerkonten, 1TB Speicher)");
            items.add(starterItem);
        }

        if (nAdditionalTB > 0) {
            Map<String, Object> additionalTBItem = new HashMap<>();
            additionalTBItem.put("quantity", nAdditionalTB);
            additionalTBItem.put("unit_amount_decimal", ADDITIONAL_TB_UNIT_AMOUNT);
            additionalTBItem.put("description", "Drive 1TB zusätzlicher Speicher");
            items.add(additionalTBItem);
        }

        // Accounts are split into price bands by their total, which includes the two from the
        // starter. Two additional accounts (total 4) are all single. 20 (total 22) give 2 single
        // and 18 at the 5-pack rate. 60 (total 62) give 2 single, 45 at the 5-pack rate and 13 at
        // the 50-pack rate.
        int nAccounts = nAdditionalAccounts + INCLUDED_ACCOUNTS_PER_STARTER;
        int nSingle = 0;
        int nPack5 = 0;
        int nPack50 = 0;
        if (nAccounts < 5) {
            nSingle = nAdditionalAccounts;
        } else if (nAccounts < 50) {
            nSingle = INCLUDED_ACCOUNTS_PER_STARTER;
            nPack5 = nAdditionalAccounts - nSingle;
        } else {
            nSingle = INCLUDED_ACCOUNTS_PER_STARTER;
            nPack5 = 45;
            nPack50 = nAdditionalAccounts - nSingle - nPack5;
        }

        if (nSingle > 0) {
            Map<String, Object> singleItem = new HashMap<>();
            singleItem.put("quantity", nSingle);
            singleItem.put("unit_amount_decimal", USER_ACCOUNT_UNIT_AMOUNT);
            singleItem.put("description", "Drive zusätzliches Nutzerkonto");
            items.add(singleItem);
        }
        if (nPack5 > 0) {
            Map<String, Object> pack5Item = new HashMap<>();
            pack5Item.put("quantity", nPack5);
            pack5Item.put("unit_amount_decimal", USER_ACCOUNT_5_PACK_UNIT_AMOUNT);
            pack5Item.put("description", "Drive zusätzliches Nutzerkonto (5er Staffel)");
            items.add(pack5Item);
        }
        if (nPack50 > 0) {
            Map<String, Object> pack50Item = new HashMap<>();
            pack50Item.put("quantity", nPack50);
            pack50Item.put("unit_amount_decimal", USER_ACCOUNT_50_PACK_UNIT_AMOUNT);
            pack50Item.put("description", "Drive zusätzliches Nutzerkonto (50er Staffel)");
            items.add(pack50Item);
        }

        // With no billable organization, all counts are zero and no tier is set, so no invoice is
        // created and null is returned.
        if (items.isEmpty()) {
            return null;
        }

        return createInvoiceWithItems(customer, month, year, items, description);
    }

    private Invoice createInvoiceWithItems(Customer customer, int month, int year, List<Map<String, Object>> items, String description) {
        Reject.ifNull(customer, "Customer");
        Reject.ifFalse(month >= 1 && month <= 12, "Illegal month: " + month);
        Reject.ifFalse(year >= 2020 && year <= 3000, "Illegal year: " + year);

        // Build invoice creation parameters
        Map<String, Object> invoiceParams = new HashMap<>();
        invoiceParams.put("customer", customer.getId());

        // A customer with no default payment method in the invoice settings and no default source
        // is sent the invoice with a 14-day term; otherwise Stripe charges automatically.
        if (customer.getInvoiceSettings().getDefaultPaymentMethod() == null && customer.getDefaultSource() == null) {
            invoiceParams.put("collection_method", "send_invoice");
            invoiceParams.put("days_until_due", DAYS_UNTIL_DUE);
            // auto_advance is false when drafts are enabled for the customer, so the invoice stays
            // a draft instead of being finalized automatically.
            invoiceParams.put("auto_advance", !StripeCustomerRepository.isInvoiceDraftsEnabled(customer));

            Map<String, Object> paymentSettings = new HashMap<>();
            paymentSettings.put("payment_method_types", getPaymentMethodTypes());
            invoiceParams.put("payment_settings", paymentSettings);
        } else {
            invoiceParams.put("collection_method", "charge_automatically");
        }
        if (StringUtils.isNotBlank(description)) {
            invoiceParams.put("description", description);
        }

        // Stripe computes the tax; each line is later marked tax-exclusive unless it already sets
        // tax_behavior.
        invoiceParams.put("automatic_tax",
            Collections.singletonMap("enabled", true));

        Month monthOfYear = Month.of(month);
        Locale locale;
        // The locale for the month name comes from the customer's address country, used as a
        // language tag, and falls back to "de" when the country is missing or blank.
        if (customer.getAddress() != null && StringUtils.isNotBlank(customer.getAddress().getCountry())) {
            locale = Locale.forLanguageTag(customer.getAddress().getCountry());
        } else {
            locale = Locale.forLanguageTag("de");
        }
        String monthName = monthOfYear.getDisplayName(TextStyle.FULL, locale);
        List<Map<String, String>> customFields = new ArrayList<>();
        Map<String, String> customField = new HashMap<>();
        customField.put("name", "Leistungsmonat");
        customField.put("value", monthName + " " + year);
        customFields.add(customField);

        // The DebitorNr from customer metadata becomes a second custom field only when it is
        // present and not blank.
        String customerId = (String) customer.getMetadata().get("DebitorNr");

        if (StringUtils.isNotBlank(customerId)) {
            Map<String, String> customerIdField = new HashMap<>();
            customerIdField.put("name", "Kundennummer");
            customerIdField.put("value", customerId);
            customFields.add(customerIdField);
        }

        invoiceParams.put("custom_fields", customFields);
        invoiceParams.put("metadata", Collections.singletonMap(METADATA_MONTH_KEY, month + "-" + year));

        // The service period of every line starts on the first day at 00:00 UTC and ends at 00:00
        // UTC on the last day, not at its close; for month 2 of a leap year the end is day 29 at
        // 00:00.
        YearMonth yearMonth = YearMonth.of(year, monthOfYear);
        LocalDate startOfMonth = yearMonth.atDay(1);
        LocalDate endOfMonth = yearMonth.atEndOfMonth();
        Map<String, Long> periods = new HashMap<>();
        periods.put("start", startOfMonth.atStartOfDay().toEpochSecond(ZoneOffset.UTC));
        periods.put("end", endOfMonth.atStartOfDay().toEpochSecond(ZoneOffset.UTC));
        // Lines that already carry a period or tax_behavior keep it; all other lines share the
        // same periods map instance.
        for (Map<String, Object> item : items) {
            if (!item.containsKey("period")) {
                item.put("period", periods);
            }
            if (!item.containsKey("tax_behavior")) {
                item.put("tax_behavior", "exclusive");
            }
        }
        return createInvoiceFromData(invoiceParams, items);
    }

    /**
     * Reads the comma-separated types from configuration and appends customer_balance when the
     * string lacks it, so "card, sepa_debit" yields card, sepa_debit and customer_balance.
     */
    private String[] getPaymentMethodTypes() {
        String pm = ConfigurationServerEntry.STRIPE_DEFAULT_PAYMENT_TYPES.getValue(getController());
        if (!pm.contains("customer_balance")) {
            pm += ", customer_balance";
        }
        String[] paymentMethodTypes = pm.split(",\\s*");
        return paymentMethodTypes;
    }


    /**
     * Creates the invoice first and then each item bound to it, writing the invoice and customer
     * IDs into the caller's item maps. The invoice is then read again so the returned object
     * includes the added items; if that read gives null, the object from creation is returned.
     */
    @Override
    public Invoice createInvoiceFromData(Map<String, Object> invoiceParams, List<Map<String, Object>> items) {
        Reject.ifNull(invoiceParams, "Params");

        Invoice invoice = null;
        try {
            invoice = Invoice.create(invoiceParams, requestOptions);

            // Add invoice items if provided
            if (invoice != null && items != null) {
                for (Map<String, Object> item : items) {
                    item.put("invoice", invoice.getId());
                    item.put("customer", invoice.getCustomer());
                    // No request options are passed, so the items authenticate with the
                    // library-wide Stripe.apiKey rather than this gateway's key.
                    InvoiceItem.create(item);
                }
                Invoice finalInvoice = findByID(invoice.getId());
                if (finalInvoice != null) {
                    invoice = finalInvoice;
                }

            }
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return createInvoiceFromData(invoiceParams, items);
        } catch (StripeException e) {
            // A failure after creation deletes the partly built invoice; an error during that
            // delete is ignored, and null is returned.
            try {
                if (invoice != null) {
                    invoice.delete();
                }
            } catch (StripeException e1) {
                // ignore
            }
            logWarning("create failed. " + e);
            return null;
        }

        return invoice;
    }

    /**
     * Delegates to findByID and follows its rules for retries and for returning null on errors.
     */
    @Override
    public Invoice findById(String invoiceID) {
        return findByID(invoiceID);
    }
}
