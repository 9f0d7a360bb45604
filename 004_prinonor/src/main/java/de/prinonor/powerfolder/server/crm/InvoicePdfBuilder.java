/*
 * Renders one invoice as an A4 PDF in memory and returns its bytes. build lays out the title, the
 * date and order number, the receiver's non-blank address lines, a four-column item table, a tax
 * and total table and an optional payment line. Null strings print as empty text and null amounts
 * as empty cells, so an incomplete invoice still renders. The fonts are shared static constants,
 * and the invoice is fixed at construction.
 */
package de.prinonor.powerfolder.server.crm;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.prinonor.powerfolder.pro.register.domain.Address;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.pro.register.domain.Item;

/**
 * Writes an invoice as PDF: number, date, receiver, the items with quantity and price, tax and
 * total.
 */
public class InvoicePdfBuilder {

    private static final Font TITLE = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16);
    private static final Font BOLD = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10);
    private static final Font NORMAL = FontFactory.getFont(FontFactory.HELVETICA, 10);

    /**
     * Never null, because the constructor rejects null.
     */
    private final Invoice invoice;

    public InvoicePdfBuilder(Invoice invoice) {
        if (invoice == null) {
            throw new IllegalArgumentException("Invoice is null");
        }
        this.invoice = invoice;
    }

    /**
     * @return the PDF of the invoice.
     */
    public byte[] build() throws DocumentException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 50 is the margin in points on each of the four sides.
        Document doc = new Document(PageSize.A4, 50, 50, 50, 50);
        // The writer must be attached before open so that everything added goes into out.
        PdfWriter.getInstance(doc, out);
        doc.open();
        // The finally closes the document even when adding content fails; the bytes are read only
        // after close, since closing finishes the PDF output.
        try {
            doc.add(new Paragraph("Invoice " + text(invoice.getNumber()), TITLE));
            // Without a date on the invoice, the current date is printed instead, in yyyy-MM-dd
            // form.
            Date date = invoice.getDate() != null ? invoice.getDate() : new Date();
            doc.add(new Paragraph("Date: " + new SimpleDateFormat("yyyy-MM-dd")
                .format(date), NORMAL));
            if (invoice.getOrderNumber() != null) {
                doc.add(new Paragraph("Order: " + invoice.getOrderNumber(), NORMAL));
            }
            doc.add(new Paragraph(" ", NORMAL));
            Address to = invoice.getReceiver();
            if (to != null) {
                // Zip and city share one line through join; null or blank entries are skipped, so
                // a missing company name leaves no empty line.
                for (String line : new String[]{to.getName1(), to.getName2(),
                    to.getStreetAll(), join(to.getZip(), to.getCity()), to.getState(),
                    to.getCountry(), to.getEmail()})
                {
                    if (line != null && !line.trim().isEmpty()) {
                        doc.add(new Paragraph(line, NORMAL));
                    }
                }
                doc.add(new Paragraph(" ", NORMAL));
            }

            // Relative column widths 2:5:1:2, so the description gets half of the table width.
            PdfPTable table = new PdfPTable(new float[]{2, 5, 1, 2});
            table.setWidthPercentage(100);
            for (String head : new String[]{"Article", "Description", "Qty", "Price"}) {
                table.addCell(new PdfPCell(new Phrase(head, BOLD)));
            }
            String currency = text(invoice.getCurrencyCode());
            // Each item adds exactly four cells, one per column, which keeps the rows aligned;
            // getItems must not be null here.
            for (Item item : invoice.getItems()) {
                table.addCell(new Phrase(text(item.getArticleNo()), NORMAL));
                table.addCell(new Phrase(text(item.getShortText()), NORMAL));
                table.addCell(new Phrase(String.valueOf(item.getNPurchases()), NORMAL));
                table.addCell(amount(item.getPrice(), currency));
            }
            doc.add(table);

            PdfPTable sums = new PdfPTable(new float[]{8, 2});
            sums.setWidthPercentage(100);
            sums.addCell(label("Tax"));
            sums.addCell(amount(invoice.getTaxAmount(), currency));
            sums.addCell(label("Total"));
            // A stored total wins; only when it is null does the invoice compute one.
            BigDecimal total = invoice.getTotalAmount() != null
                ? invoice.getTotalAmount()
                : invoice.calculateTotalAmount();
            sums.addCell(amount(total, currency));
            doc.add(sums);

            if (invoice.getPaymentMethod() != null) {
                doc.add(new Paragraph(" ", NORMAL));
                doc.add(new Paragraph("Payment: " + invoice.getPaymentMethod()
                    + (invoice.getPaymentInfo() != null ? " " + invoice.getPaymentInfo() : ""),
                    NORMAL));
            }
        } finally {
            doc.close();
        }
        return out.toByteArray();
    }

    public byte[] createPdf() throws DocumentException {
        return build();
    }

    private static PdfPCell label(String text) {
        PdfPCell cell = new PdfPCell(new Phrase(text, BOLD));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        return cell;
    }

    /**
     * Rounds half up to two decimals and appends the currency, e.g. 19.995 with "EUR" becomes
     * "20.00 EUR"; toPlainString avoids exponent notation.
     */
    private static PdfPCell amount(BigDecimal value, String currency) {
        PdfPCell cell = new PdfPCell(new Phrase(value != null
            ? value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + ' ' + currency
            : "", NORMAL));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        return cell;
    }

    /**
     * Trims so that a missing zip or city leaves no stray space, e.g. (null, "City") gives "City",
     * and two nulls give "", which the receiver loop then skips.
     */
    private static String join(String a, String b) {
        return (text(a) + ' ' + text(b)).trim();
    }

    private static String text(String s) {
        return s != null ? s : "";
    }
}
