package de.prinonor.powerfolder.server.crm;

import java.io.IOException;
import java.nio.file.Path;

import de.prinonor.powerfolder.pro.register.domain.Invoice;

/**
 * Reads an order (e.g. the notification of the payment provider) into an invoice.
 */
public interface OrderParser {

    /**
     * @return the invoice of the order.
     */
    Invoice parse();

    /**
     * @return the invoice of the order.
     */
    default Invoice getInvoice() {
        return parse();
    }

    /**
     * Keeps the order as received in the directory of the processed order.
     */
    void copyOrderFile(Path directory) throws IOException;
}
