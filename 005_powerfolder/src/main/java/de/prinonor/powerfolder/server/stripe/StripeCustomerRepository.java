/*
 * Looks up Stripe customers for PowerFolder accounts, and creates or updates them, passing the
 * secret key as per-request options. Each search runs Stripe's customer search with a query on
 * metadata or email and expands tax_ids. When several customers match, it logs a warning and
 * returns the first one. findCustomerForAccount chains three searches in order: the account OID,
 * then the account's emails and username, then a debitor number taken from the organization name.
 * A Stripe call that hits a rate limit waits via Waiter.waitRandom(1000) and calls itself again;
 * other Stripe errors are logged and end in null.
 */
package de.prinonor.powerfolder.server.stripe;

import com.stripe.exception.RateLimitException;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.CustomerCollection;
import com.stripe.model.CustomerSearchResult;
import com.stripe.model.TaxId;
import com.stripe.net.RequestOptions;
import com.stripe.param.CustomerRetrieveParams;
import com.stripe.param.CustomerSearchParams;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.crm.CustomerGateway;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Waiter;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implements the store interface for stripe as it is based on their model.
 */
public class StripeCustomerRepository extends Loggable implements CustomerGateway {
    /**
     * Metadata key holding the account OID; findCustomerByAccountOID searches on it and
     * getAccountOID reads it back.
     */
    public static final String ACCOUNT_OID_KEY = "accountOID";
    /**
     * Metadata key for the debitor number; findCustomerByDebitorNr searches on it, and
     * StripeInvoiceRepository reads it to fill the Kundennummer custom field on invoices.
     */
    public static final String DEBITOR_NR_KEY = "DebitorNr";
    public static final String CONTACT_PERSON_KEY = "Ansprechpartner";

    /**
     * Metadata key read by isInvoiceDraftsEnabled; when it is set, send_invoice invoices stay
     * drafts.
     */
    public static final String INVOICE_DRAFTS_KEY = "invoiceDrafts";

    /**
     * Carries the secret key for each call that passes it, so those calls do not depend on the
     * global Stripe.apiKey.
     */
    private final RequestOptions requestOptions;
    /**
     * May be null; findCustomerForAccount then skips its organization-based lookup.
     */
    private final OrganizationDAO organizationRepository;

    /**
     * Creates a repository for the customers at Stripe.
     *  @param secretKey  the used Stripe key.
     * @param organizationRepository the repository to look up organizations, may be null
     */
    public StripeCustomerRepository(String secretKey, OrganizationDAO organizationRepository) {
        this.requestOptions = RequestOptions.builder()
                .setApiKey(secretKey)
                .build();

        this.organizationRepository = organizationRepository;
    }

    public Customer findByID(String id) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public Customer findCustomerForAccount(Account acc) {
        // Lookup order matters: the exact account OID link wins over email matches, and the
        // debitor number from the organization is the last resort. The first non-null result is
        // returned.
        Reject.ifNull(acc, "Account");
        Customer customer = findCustomerByAccountOID(acc.getOID());
        if (customer != null) {
            return customer;
        }
        // All addresses go into one search, so a customer matching any of them is found.
        customer = findCustomerByEmails(collectAccountEmails(acc));
        if (customer != null) {
            return customer;
        }
        if (StringUtils.isNotBlank(acc.getOrganizationOID()) && organizationRepository != null) {
            Organization organization = organizationRepository.findByOID(acc.getOrganizationOID());
            if (organization != null) {
                // The debitor number is the part of the organization name before the first hyphen:
                // '12345-Example' gives index 5 and '12345'. An index of 0 (the name starts with
                // '-') or -1 (no hyphen) skips this step.
                int KdNr = organization.getName().indexOf('-');
                if (KdNr > 0) {
                    customer = findCustomerByDebitorNr(organization.getName().substring(0, KdNr));
                    if (customer != null) {
                        return customer;
                    }
                }
            }
        }
        return null;
    }

    private Customer findCustomerByAccountOID(String accOID) {
        CustomerSearchResult search;
        // filter the list of master customers by metadata key-value pair
        try {
            // The OID is escaped so it stays inside its quoted term, as in
            // metadata['accountOID']:'abc'. tax_ids are expanded so callers get the customer's tax
            // IDs without another request.
            CustomerSearchParams customerSearchParams =
                    CustomerSearchParams.builder()
                            .setQuery("metadata['" + ACCOUNT_OID_KEY + "']:'" + escapeQueryValue(accOID) + "'")
                            .addExpand("data.tax_ids")
                            .build();
            search = Customer.search(customerSearchParams, requestOptions);
            // Several customers with one OID are only logged; the first search hit is still
            // returned.
            if (search.getData().size() > 1) {
                logWarning("Found multiple entries for accountOID=" + accOID + ": " + search.getData());
            }
            if (search.getData().size() <= 0) {
                return null;
            }
        } catch (RateLimitException e) {
            // Retries by recursion after a random wait; nothing limits the number of attempts.
            Waiter.waitRandom(1000);
            return findCustomerByAccountOID(accOID);
        } catch (StripeException e) {
            logWarning(e.getMessage(), e);
            return null;
        }
        // Reached only after a successful search with at least one hit, so search is assigned and
        // index 0 exists.
        return search.getData().get(0);
    }

    @Override
    public Customer findCustomerByEmails(String... emails) {
        Reject.ifNull(emails, "EMails");
        // An empty array returns null without contacting Stripe.
        if (emails.length == 0) {
            return null;
        }
        CustomerSearchResult search;
        try {
            CustomerSearchParams customerSearchParams =
                    CustomerSearchParams.builder()
                            .setQuery(buildEmailQuery(emails))
                            .addExpand("data.tax_ids")
                            .build();
            search = Customer.search(customerSearchParams, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return findCustomerByEmails(emails);
        } catch (StripeException e) {
            logWarning(e.getMessage(), e);
            return null;
        }
        if (search.getData().size() > 1) {
            logWarning("Found multiple entries for emails=" + Arrays.asList(emails) +
                    ": " + search.getData());
        }
        if (search.getData().size() > 0) {
            return search.getData().get(0);
        }
        return null;
    }

    private String[] collectAccountEmails(Account acc) {
        // Collects every stored email, then the username. Duplicates are kept; they only repeat a
        // term in the OR query.
        List<String> mails = new ArrayList<>();
        mails.addAll(acc.getEmails());
        mails.add(acc.getUsername());
        return mails.toArray(new String[0]);
    }

    private String buildEmailQuery(String[] emails) {
        // Each address becomes its own escaped term, and the terms are joined with OR: a@x and b@y
        // give email:'a@x' OR email:'b@y'.
        List<String> queries = Stream.of(emails)
                .map(email -> "email:'" + escapeQueryValue(email) + "'")
                .collect(Collectors.toList());
        return String.join(" OR ", queries);
    }

    // Escapes quotes so a value cannot break out of its quoted search term
    private static String escapeQueryValue(String value) {
        // Puts a backslash before each single quote, so O'Brien becomes O\'Brien. A null value is
        // returned unchanged.
        return value == null ? null : value.replace("'", "\\'");
    }

    @Override
    public Customer findCustomerByDebitorNr(String customerNo) {
        Reject.ifBlank(customerNo, "debitorNr");
        CustomerSearchResult search;
        // filter the list of master customers by metadata key-value pair
        CustomerSearchParams customerSearchParams =
                CustomerSearchParams.builder()
                        .setQuery("metadata['" + DEBITOR_NR_KEY + "']:'" + escapeQueryValue(customerNo) + "'")
                        .addExpand("data.tax_ids")
                        .build();
        try {
            search = Customer.search(customerSearchParams, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return findCustomerByDebitorNr(customerNo);
        } catch (StripeException e) {
            logWarning(e.getMessage(), e);
            return null;
        }
        // An empty result ends the method before the duplicate check; with several hits, the first
        // is returned after the warning.
        if (search.getData().size() == 0) {
            return null;
        }
        if (search.getData().size() > 1) {
            logWarning("Found multiple entries for " + DEBITOR_NR_KEY + "=" + customerNo + ": " + search.getData());
        }
        return search.getData().get(0);
    }

    @Override
    public void store(Customer customer) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void delete(Customer customer) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public CustomerCollection listCustomers() {
        CustomerCollection customers = null;
        Map<String, Object> customerParams = new HashMap<>();
        // Only one page is fetched, here up to 100 customers.
        customerParams.put("limit", 100);
        try {
            customers = Customer.list(customerParams, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return listCustomers();
        } catch (StripeException e) {
            // A failure other than a rate limit leaves customers unassigned, so the method returns
            // null.
            logWarning("getAll failed: " + e.getMessage(), e);
        }
        return customers;
    }


    @Override
    public Customer createCustomer(Map<String, Object> customerParams) {
        try {
            Map<String, Object> vatIdMap = new HashMap<>();
            // A vatId entry is not sent as a customer field. It is removed from the caller's map,
            // which is changed in place, and later created as a tax ID. Its value must be a Map,
            // or the cast throws ClassCastException.
            if (customerParams.containsKey("vatId")) {
                vatIdMap = (Map<String, Object>) customerParams.get("vatId");
                customerParams.remove("vatId");
            }

            Customer customer = Customer.create(customerParams, requestOptions);

            // Without VAT data, the freshly created customer is returned directly.
            if (vatIdMap.isEmpty()) {
                return customer;
            }

            CustomerRetrieveParams params = CustomerRetrieveParams.builder()
                    .addExpand("tax_ids")
                    .build();
            // The customer is fetched again with tax_ids expanded, so getTaxIds() returns a
            // collection to create the tax ID on.
            customer = Customer.retrieve(customer.getId(), params, requestOptions);
            customer.getTaxIds().create(vatIdMap);
            return customer;

        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return createCustomer(customerParams);
        } catch (StripeException e) {
            logWarning("createCustomer failed: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Customer updateCustomer(String customerID, Map<String, Object> customerParams) {
        try {
            // tax_ids are expanded so that replaceTaxIds can go through and delete the existing
            // entries.
            CustomerRetrieveParams params = CustomerRetrieveParams.builder()
                    .addExpand("tax_ids")
                    .build();
            Customer customer = Customer.retrieve(customerID, params, requestOptions);


            // VAT data is applied before the update and removed from the caller's map, so it is
            // not sent as a customer field.
            if (customerParams.containsKey("vatId")) {
                replaceTaxIds(customer, (Map<String, Object>)customerParams.get("vatId"));
                customerParams.remove("vatId");
            }
            // The remaining params go to Stripe's update, and its response is returned rather than
            // the copy retrieved above.
            return customer.update(customerParams, requestOptions);

        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return updateCustomer(customerID, customerParams);
        } catch (StripeException e) {
            logWarning("updateCustomer failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Deletes every tax ID listed on the customer, then creates one from vatIdMap. The customer
     * must have been fetched with tax_ids expanded. A failing delete propagates to updateCustomer,
     * and the rest of the list is not processed.
     */
    private void replaceTaxIds(Customer customer, Map<String, Object> vatIdMap) throws StripeException {
        for (TaxId taxId : customer.getTaxIds().getData()) {
            taxId.delete();
        }

        customer.getTaxIds().create(vatIdMap);
    }

    public static boolean isInvoiceDraftsEnabled(Customer customer) {
        // Any non-blank value other than 'false' or '0' (case-insensitive) enables drafts: 'yes'
        // or '1' give true, while 'FALSE', '0', an empty value or a missing key give false.
        String invoiceDrafts = (String)customer.getMetadata().get(INVOICE_DRAFTS_KEY);
        return !StringUtils.isBlank(invoiceDrafts) &&
                !"false".equalsIgnoreCase(invoiceDrafts) &&
                !"0".equalsIgnoreCase(invoiceDrafts);
    }

    /**
     * @return the OID of the account kept in the customer's metadata, null if none.
     */
    public static String getAccountOID(Customer customer) {
        // A customer without metadata yields null instead of failing.
        return customer.getMetadata() != null ? customer.getMetadata().get(ACCOUNT_OID_KEY) : null;
    }

    /**
     * A customer without a default payment method and default source pays the invoices sent
     * to them by hand: new invoices get the collection method send_invoice.
     */
    public static boolean isManualCollection(Customer customer) {
        // Both conditions must hold: no default payment method (or no invoice settings at all),
        // and no default source.
        return (customer.getInvoiceSettings() == null
                || customer.getInvoiceSettings().getDefaultPaymentMethod() == null)
                && customer.getDefaultSource() == null;
    }

    @Override
    public Object findEntityByID(String customerID) {
        return findByID(customerID);
    }
}
