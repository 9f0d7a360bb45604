/*
 * Keeps sale invoices as Java-serialized files below the folder's local base and reads them back.
 * save writes the same invoice to a path derived from its order number and, if it has a non-blank
 * license reference, again to database/orders/<reference>/Invoice.pf. Lookups by either key
 * deserialize the matching file and return null when it is absent. nextInvoiceNumber reads an
 * "R-n" counter from a text file and can advance it after reading.
 */
package de.prinonor.powerfolder.server.store;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.server.sales.InvoicePaths;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 * Class to store invoices used in the sale process.
 * <p>
 * Invoices are stored as serialized files below the base directory of the
 * given folder, once by order number and, if present, once by license
 * reference. The current invoice number is kept in
 * {@code CurrentInvoiceNumber.txt} in the same base directory.
 *
 */
public class FileInvoiceStore extends Loggable implements InvoiceStore {
    /**
     * Only the folder's local base directory is used as the root for invoices and the counter.
     */
    private Folder folder;
    public static final String ordersDirectory = "database/orders";
    private static final String counterFileName = "CurrentInvoiceNumber.txt";

    public FileInvoiceStore(Folder folder) {
        Reject.ifNull(folder, "Folder is null");
        this.folder = folder;
    }

    @Override
    public Invoice findByOrderNumber(String orderNumber) {
        Path path = orderInvoicePath(orderNumber);
        logFine("Loading invoice by order number " + orderNumber + " from "
            + path.toAbsolutePath());
        return readInvoice(path);
    }

    @Override
    public Invoice findByLicenseReference(String licenseReference) {
        Path path;
        try {
            path = licenseInvoicePath(licenseReference);
        } catch (IllegalArgumentException e) {
            logFine(e.getMessage());
            return null;
        }
        logFine("Loading invoice by license reference " + licenseReference
                + " from " + path.toAbsolutePath());
        return readInvoice(path);
    }

    /**
     * A missing or empty file gives null. Other failures, such as a file that holds no Invoice and
     * so fails the cast, become a RuntimeException that carries the original only in its message.
     */
    private Invoice readInvoice(Path path) {
        if (Files.notExists(path)) {
            return null;
        }
        try {
            InputStream fIn = new BufferedInputStream(
                Files.newInputStream(path));
            ObjectInputStream oIn = new ObjectInputStream(fIn);
            Object inv = oIn.readObject();
            oIn.close();
            fIn.close();
            return (Invoice) inv;
        } catch (FileNotFoundException e) {
            return null;
        } catch (EOFException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException("Error loading invoice: " + e);
        }
    }

    @Override
    public void save(Invoice invoice) {
        try {
            writeInvoice(invoice, orderInvoicePath(invoice.getOrderNumber()));
            
            if (StringUtils.isNotBlank(invoice.getLicenseReference())) {
                // The same invoice object is written again. writeInvoice checks existence for this
                // path on its own, so it can set created and modified data differently from the
                // first write.
                writeInvoice(invoice, licenseInvoicePath(invoice.getLicenseReference()));    
            }
        } catch (Exception e) {
            throw new RuntimeException("Error storing invoice", e);
        }
    }

    private void writeInvoice(Invoice invoice, Path path) {
        try {
            // Created or modified data is set on the invoice itself before serializing, so the
            // caller's object changes too.
            if (Files.notExists(path)) {
                invoice.setCreatedNowBy(SessionAuth.getAccount());
            } else {
                invoice.setModifiedNowBy(SessionAuth.getAccount());
            }

            Files.createDirectories(path.getParent());
            
            logFine("Storing invoice " + invoice.getNumber() + " to "
                + path.toAbsolutePath());

            OutputStream fOut = new BufferedOutputStream(
                Files.newOutputStream(path));
            
            ObjectOutputStream oOut = new ObjectOutputStream(fOut);
            oOut.writeObject(invoice);
            oOut.close();
            fOut.close();
        } catch (Exception e) {
            throw new RuntimeException("Error storing invoice", e);
        }
    }

    @Override
    public String nextInvoiceNumber(boolean increment) {
        // Returns the number read before any increment. If the counter file holds "R-41", true
        // returns "R-41" and leaves "R-42" in the file.
        try {
            String currentInvoiceNumber = readCounter();
            if (increment) {
                storeNextNumber(currentInvoiceNumber);
            }
            return currentInvoiceNumber;
        } catch (IOException e) {
            throw new RuntimeException(
                "Unable to get current invoice number", e);
        }
    }

    private void storeNextNumber(String currentInvoiceNumber)
        throws IOException
    {
        // Takes everything after the first '-' and trims it. "R-41" becomes "41", then 42, written
        // as "R-42"; text without a number there throws NumberFormatException.
        String num = currentInvoiceNumber.substring(
            currentInvoiceNumber.indexOf("-") + 1,
            currentInvoiceNumber.length()).trim();
        int i = Integer.valueOf(num);
        i++;
        String nextNumber = "R-" + i;
        OutputStream fOut = Files.newOutputStream(
            folder.getLocalBase().resolve(counterFileName));
        fOut.write(nextNumber.getBytes("UTF-8"));
        fOut.close();
    }

    private String readCounter() throws IOException {
        Path counterFile = folder.getLocalBase().resolve(counterFileName);
        // With no counter file the first number is "R-1". An incrementing call then creates the
        // file with "R-2".
        if (Files.notExists(counterFile)) {
            return "R-1";
        }
        InputStream fIn = Files.newInputStream(counterFile);
        byte[] data = new byte[(int) Files.size(counterFile)];
        fIn.read(data);
        fIn.close();
        return new String(data, "UTF-8");
    }

    private Path orderInvoicePath(String orderNumber) {
        // The order number and the current date both go to InvoicePaths, which decides the
        // directory layout.
        return InvoicePaths.getOrderDirectory(folder.getLocalBase(), orderNumber, new Date())
            .resolve("Invoice.pf");
    }

    private Path licenseInvoicePath(String licenseReference) {
        Path ordersDir = folder.getLocalBase().resolve(ordersDirectory)
            .normalize();
        // A reference such as "../x" normalizes to database/x, which is outside the orders
        // directory and is rejected. findByLicenseReference turns that rejection into null; save
        // wraps it in a RuntimeException.
        Path path = ordersDir.resolve(licenseReference + "/Invoice.pf")
            .normalize();
        if (!path.startsWith(ordersDir)) {
            throw new IllegalArgumentException(
                "Invalid license reference: " + licenseReference);
        }
        return path;
    }
}
