package de.prinonor.powerfolder.server.crm.parser;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.server.crm.OrderParser;

/**
 * An order that already is an invoice (e.g. built from a license change notification).
 */
public class InvoiceOrderParser implements OrderParser {

    private final Invoice invoice;

    public InvoiceOrderParser(Invoice invoice) {
        if (invoice == null) {
            throw new IllegalArgumentException("Invoice is null");
        }
        this.invoice = invoice;
    }

    @Override
    public Invoice parse() {
        return invoice;
    }

    /**
     * Writes the invoice as ORDER_NUMBER.avangate, which also marks the order
     * as processed.
     */
    @Override
    public void copyOrderFile(Path directory) throws IOException {
        Files.createDirectories(directory);
        Path file = directory.resolve(invoice.getOrderNumber() + ".avangate");
        try (OutputStream out = Files.newOutputStream(file);
            ObjectOutputStream oOut = new ObjectOutputStream(out))
        {
            oOut.writeObject(invoice);
        }
    }
}
