/*
 * Turns an accounting CSV export into one PDF invoice per customer and prints a revenue summary.
 * Each row becomes an Item on the Invoice kept for its customer id in a TreeMap. The invoice's
 * totals and 19 percent tax are recomputed after each added item. After all rows are read, each
 * invoice with a non-zero total is rendered by InvoicePdfBuilder and written under invoices/. The
 * run ends with the EUR revenue sum, the count of written invoices and a fee estimate.
 */
package de.prinonor.powerfolder.pro.register.domain;

import au.com.bytecode.opencsv.CSVReader;

import com.lowagie.text.DocumentException;

import de.prinonor.powerfolder.server.crm.InvoicePdfBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Creates PDF invoices from a CSV accounting export and writes them to the
 * invoices directory.
 */
public class InvoiceCSVReader {

    /**
     * @param column
     *            the column read from CSV.
     * @return the value adapted. Either trimmed or {@code null} if value in
     *         input was {@code null}, blank or "NULL"
     */
    private static String getValue(String column) {
        if (column == null) {
            return null;
        }
        // The NULL match is case-insensitive but made on the untrimmed cell, and isBlank also
        // treats whitespace-only cells as empty; for example " 5.90 " becomes "5.90" and "null"
        // becomes null.
        if ("NULL".equalsIgnoreCase(column) || column.isBlank()) {
            return null;
        }
        return column.trim();
    }

    /**
     * Reads a fixed relative file name from the working directory and writes into a relative
     * invoices directory, which must already exist.
     */
    public static void main(String... args) throws IOException {
        char separator = ',';
        char quotechar = '"';
        // Passed to CSVReader as the number of lines to skip, so the header row is never read as
        // data.
        int line = 1;
        CSVReader csvReader = new CSVReader(new InputStreamReader(
                new FileInputStream("Drive-Datenexport_Accounting.csv"),
                StandardCharsets.UTF_8), separator, quotechar, line);
        String[] nextLine;
        Set<String> articles = new HashSet<>();
        // Keyed by the customer id string, so invoices are visited in lexical id order: "10" comes
        // before "9".
        Map<String, Invoice> invoices = new TreeMap<>(); // by customer id.
        // total sums EUR price times quantity over all rows; fees grows once per written invoice
        // in the output loop.
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal fees = BigDecimal.ZERO;
        while ((nextLine = csvReader.readNext()) != null) {

            // Cells are read strictly by position, so these assignments must follow the export's
            // column order; a row with fewer than 22 cells throws ArrayIndexOutOfBoundsException,
            // and extra cells are ignored.
            int idx = 0;
            String reportingDate = getValue(nextLine[idx++]);
            String customerId = getValue(nextLine[idx++]);
            String customerName = getValue(nextLine[idx++]);
            String nUsers = getValue(nextLine[idx++]);
            String storage = getValue(nextLine[idx++]);
            String contactName = getValue(nextLine[idx++]);
            String contactSurname = getValue(nextLine[idx++]);
            String street = getValue(nextLine[idx++]);
            String zipCity = getValue(nextLine[idx++]);
            String country = getValue(nextLine[idx++]);
            getValue(nextLine[idx++]); // column not used
            String articleExportCode = getValue(nextLine[idx++]);
            String description = getValue(nextLine[idx++]);
            articles.add(description);
            String productType = getValue(nextLine[idx++]);
            String quantity = getValue(nextLine[idx++]);
            String currency = getValue(nextLine[idx++]);
            String amount = getValue(nextLine[idx++]);
            String firstDay = getValue(nextLine[idx++]);
            String lastDay = getValue(nextLine[idx++]);
            String calculatedUsers = getValue(nextLine[idx++]);
            String calculatedStorage = getValue(nextLine[idx++]);
            String overpayment = getValue(nextLine[idx++]);

            // Rows for customer id "0" are dropped; an empty id cell is null here and throws
            // NullPointerException.
            if (customerId.equals("0")) {
                continue;
            }
            // Reusing the invoice from an earlier row of the same customer lets several rows add
            // items to one invoice.
            Invoice invoice = invoices.get(customerId);
            if (invoice == null) {
                invoice = new Invoice();
            }
            invoices.put(customerId, invoice);

            // A CH prefix on the export code is removed from the article number below, so these
            // rows reach the same switch cases as plain codes.
            boolean isCredit = articleExportCode.startsWith("CH");

            // Date and number are overwritten on every row of a customer, so the last row's values
            // stand; the number reads year-id-month, e.g. year-12345-03 for customer 12345 in
            // March.
            invoice.setDate(new Date());
            invoice.setNumber(
                    new SimpleDateFormat("yyyy").format(invoice.getDate()) + '-'
                            + customerId + '-'
                            + (new SimpleDateFormat("MM").format(
                            invoice.getDate())));
            invoice.setPaymentMethod("SEPA Überweisung");
            // Built from getNumber, so it must follow setNumber.
            invoice.setPaymentInfo("Bitte überweisen Sie den Rechnungsbetrag "
                    + "bis 15 Tage nach Rechnungsstellung unter Angabe der "
                    + "Rechnungsnummer " + invoice.getNumber()
                    + "\nauf unser Bankkonto IBAN DE00 0000 0000 0000 0000 00");

            // A fresh receiver replaces the previous one on every row; only name1 and name2 are
            // filled.
            Address receiver = new Address();
            receiver.setName1(customerName);
            // name2 carries the customer id, also used for the PDF file name
            receiver.setName2(customerId);

            invoice.setReceiver(receiver);

            Item item = new Item();
            // Integer.valueOf throws NumberFormatException for an empty or non-numeric quantity,
            // which aborts the whole run.
            item.setNPurchases(Integer.valueOf(quantity));
            if (isCredit) {
                item.setArticleNo(
                        articleExportCode.substring("CH".length()));
            } else {
                item.setArticleNo(articleExportCode);
            }
            // The fixed prefix is removed wherever it occurs, then a leading "CH " is dropped, and
            // then the last four characters are cut, e.g. "Plan XYZ abcd" gives "Plan XYZ". A text
            // shorter than four characters throws StringIndexOutOfBoundsException.
            String text = description.replaceAll("TERRA CLOUD ", "");
            if (text.startsWith("CH ")) {
                text = text.substring("CH ".length());
            }
            text = text.substring(0, text.length() - 4);
            item.setShortText(text.trim());
            // Any other product type aborts the run before any PDF is written.
            if (!"HEK_monthly".equalsIgnoreCase(productType)) {
                throw new IllegalArgumentException(productType);
            }
            item.setDaysValid(43);

            // Only these two currency cells are accepted; anything else aborts the run.
            if ("€".equals(currency)) {
                item.setCurrencyCode("EUR");
            } else if ("CHF".equals(currency)) {
                item.setCurrencyCode("CHF");
            } else {
                throw new IllegalArgumentException(currency);
            }
            // The BigDecimal keeps the scale of the text, which is why the checks below use
            // compareTo: "19" and "19.00" compare equal.
            item.setPrice(new BigDecimal(amount));

            // Each known article number sets the user count and storage GB, and four of the cases
            // compare the price with a fixed value. A mismatch is only printed to stderr, but an
            // unknown number aborts the run.
            switch(item.getArticleNo()) {
                case "7000036":
                    item.setnUsers(0);
                    item.setStorageGB(1024);
                    if (item.getPrice().compareTo(new BigDecimal("19.00")) != 0) {
                        System.err.println(customerId + ": Price mismatch: " + item + " for " + item.getPrice() + ' ' + item.getCurrencyCode());
                    }
                    break;
                case "7000037":
                    item.setnUsers(1);
                    item.setStorageGB(0);
                    if (item.getPrice().compareTo(new BigDecimal("5.90")) != 0) {
                        System.err.println(customerId + ": Price mismatch: " + item + " for " + item.getPrice() + ' ' + item.getCurrencyCode());
                    }
                    break;
                case "7000038":
                    item.setnUsers(999999999);
                    item.setStorageGB(1024);
                    break;
                case "7000039":
                    item.setnUsers(2);
                    item.setStorageGB(1024);
                    if (item.getPrice().compareTo(new BigDecimal("9.90")) != 0) {
                        System.err.println(customerId + ": Price mismatch: " + item + " for " + item.getPrice() + ' ' + item.getCurrencyCode());
                    }
                    break;
                case "7000056":
                    item.setnUsers(5);
                    item.setStorageGB(1024);
                    if (item.getPrice().compareTo(new BigDecimal("25.00")) != 0) {
                        System.err.println(customerId + ": Price mismatch: " + item + " for " + item.getPrice() + ' ' + item.getCurrencyCode());
                    }
                    break;
                default:
                    throw new IllegalStateException(
                            "Unexpected value: " + item.getArticleNo());
            }

            invoice.getItems().add(item);

            // The total is recomputed from all items so far and rounded HALF_UP to cents; tax is
            // 19 percent of it, e.g. 25.00 gives 4.75 and 5.90 gives 1.121, rounded to 1.12.
            invoice.setTotalAmount(
                    invoice.calculateTotalAmount().setScale(2, RoundingMode.HALF_UP));
            BigDecimal netAmount = invoice.getTotalAmount();
            BigDecimal taxAmount = netAmount.multiply(new BigDecimal("0.19"))
                    .setScale(2, RoundingMode.HALF_UP);
            invoice.setTaxAmount(taxAmount);

            // Only EUR items count toward the revenue sum, e.g. quantity 3 at 5.90 adds 17.70.
            if (item.getCurrencyCode().equals("EUR")) {
                total = total.add(
                        item.getPrice().multiply(new BigDecimal(item.getNPurchases())));
            }
            if (item.getPrice().compareTo(BigDecimal.ZERO) != 0) {
            }
        }

        // Now, write all invoices to disk
        int writtenInvoices = 0;
        // Invoices whose items sum to zero are neither written nor counted.
        for (Invoice inv : invoices.values()) {
            if (inv.calculateTotalAmount().compareTo(BigDecimal.ZERO) != 0) {
                System.out.println(
                        inv.getTotalAmount() + " " + "EUR"
                                + " " + inv);
                writtenInvoices++;
                // If PDF building throws, the stack trace is printed and the file is still written
                // with zero bytes.
                byte[] bytes = new byte[0];
                try {
                    bytes = new InvoicePdfBuilder(inv).createPdf();
                } catch (DocumentException e) {
                    e.printStackTrace();
                }
                // Named after name2, which holds the customer id, e.g. "invoices/12345
                // Rechnung.pdf"; newOutputStream replaces an existing file of that name.
                OutputStream outputStream = Files.newOutputStream(
                        Paths.get(
                                "invoices/" + inv.getReceiver()
                                        .getName2() + " Rechnung.pdf"));
                outputStream.write(bytes);
                outputStream.close();
                // Adds 1.4 percent of the invoice total plus 0.25 to the running sum, e.g. a first
                // invoice of 100.00 makes fees 1.650.
                fees = fees.add(inv.getTotalAmount()
                        .multiply(new BigDecimal("0.014"))).add(
                        new BigDecimal("0.25"));
            }
        }

        System.out.println();
        System.out.println(
                "Total monthly revenue: " + total + " EUR" + " in "
                        + writtenInvoices + " non-zero invoices." +
                        " " + fees
                        + " EUR fees.");

    }

}
