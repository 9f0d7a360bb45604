package de.prinonor.powerfolder.server.store;

import de.prinonor.powerfolder.pro.register.domain.Invoice;

/**
 * Interface to store and load invoices.
 * 
 */
public interface InvoiceStore {

    /**
     * Stores an invoice.
     * 
     * @param invoice
     *            the invoice to store
     */
    void save(Invoice invoice);

    /**
     * Loads an invoice from a given order number.
     * 
     * @param orderNumber
     *            the order number
     * @return the invoice or <code>null</code> if not found
     */
    Invoice findByOrderNumber(String orderNumber);

    /**
     * Loads an invoice from a given license reference.
     * 
     * @param licenseReference
     *            the license reference
     * @return the invoice or <code>null</code> if not found
     */
    Invoice findByLicenseReference(String licenseReference);

    /**
     * Retrieves the current invoice number.
     * 
     * @param increment
     *            true if the stored invoice number should be incremented
     * @return the current invoice number
     */
    String nextInvoiceNumber(boolean increment);
}
