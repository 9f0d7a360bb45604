/*
 * Data access for Stripe invoices. It lists draft and pending ones, creates invoices for a
 * customer from a local price id and quantity, optionally tied to organizations, or from raw field
 * maps, and finds them by customer. Unlike the exporter's domain Invoice, the type here is
 * Stripe's model.
 */
package de.prinonor.powerfolder.server.crm;

import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceCollection;

import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface InvoiceDAO extends GenericDAO<Invoice> {
    public static final String STATUS_DRAFT = "draft";
    public static final String COLLECTION_CHARGE_AUTOMATICALLY = "charge_automatically";
    public static final String COLLECTION_SEND_INVOICE = "send_invoice";

    /**
     * Fallback count of invoices per page for listing calls.
     */
    static final int DEFAULT_PAGE_SIZE = 40;

    InvoiceCollection getDraftInvoices();

    InvoiceCollection getPendingInvoices();

    Invoice createInvoice(Customer customer, int quantity, int priceIdLocal);

    Invoice createInvoiceForOrganizations(Customer customer, int quantity, int priceIdLocal, Collection<Organization> organizations);

    Invoice createInvoiceFromData(Map<String, Object> body, List<Map<String, Object>> items);

    List<Invoice> findInvoicesByCustomer(String customerId, int limit);

    List<Invoice> findInvoices(String customerId);
}
