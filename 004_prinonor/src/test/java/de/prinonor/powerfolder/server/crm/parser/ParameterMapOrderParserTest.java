/*
 * Builds the parameter map of an order notification, in which each product field is an array under
 * a "[]" key and index i belongs to item i. It checks the invoice the parser derives, the order
 * file it writes, and the inputs it refuses. Each call to order() returns a fresh map, so a test
 * can remove or replace entries without affecting the others.
 */
package de.prinonor.powerfolder.server.crm.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.pro.register.domain.Item;

class ParameterMapOrderParserTest {

    /**
     * The map has the shape of a servlet request's parameter map, with each name mapped to a
     * String array.
     */
    private static Map<String, String[]> order() {
        Map<String, String[]> params = new HashMap<>();
        params.put("REFNO", new String[] {"12345"});
        params.put("IPN_DATE", new String[] {"20240307101500"});
        params.put("FIRSTNAME", new String[] {"Ada"});
        params.put("LASTNAME", new String[] {"Lovelace"});
        params.put("COMPANY", new String[] {"Engines Ltd"});
        params.put("COUNTRY_CODE", new String[] {"DE"});
        params.put("CUSTOMEREMAIL", new String[] {"ada@example.org"});
        params.put("CURRENCY", new String[] {"EUR"});
        params.put("IPN_TOTALGENERAL", new String[] {"59.50"});
        params.put("IPN_PID[]", new String[] {"1", "2"});
        params.put("IPN_PCODE[]", new String[] {"PRO-5", ""});
        params.put("IPN_PNAME[]", new String[] {"Pro", "Cloud"});
        params.put("IPN_QTY[]", new String[] {"2", "1"});
        params.put("IPN_PRICE[]", new String[] {"20.00", "10.00"});
        params.put("IPN_LICENSE_REF[]", new String[] {"", "LIC-9"});
        return params;
    }

    @Test
    void theNotificationBecomesTheInvoiceOfTheOrder() {
        Invoice invoice = new ParameterMapOrderParser(order()).getInvoice();

        // The order number is a fixed prefix followed by the REFNO value.
        assertEquals("O-AVG-ID-12345", invoice.getOrderNumber());
        // Only the second product has a license reference, and the invoice takes that non-empty
        // one.
        assertEquals("LIC-9", invoice.getLicenseReference());
        assertEquals("ada@example.org", invoice.getReceiver().getEmail());
        assertEquals("Lovelace", invoice.getReceiver().getLastName());
        assertEquals("Engines Ltd", invoice.getReceiver().getCompanyName());
        assertEquals("DE", invoice.getReceiver().getCountryCode());
        // getTotalAmount returns the notification's general total of 59.50, while
        // calculateTotalAmount sums the items: 2 × 20.00 + 1 × 10.00 = 50.00.
        assertEquals(new BigDecimal("59.50"), invoice.getTotalAmount());
        List<Item> items = invoice.getItems();
        assertEquals(2, items.size());
        assertEquals("PRO-5", items.get(0).getArticleNo());
        assertEquals(2, items.get(0).getNPurchases());
        // The second product's code is empty, so its product id "2" is used as the article number.
        assertEquals("2", items.get(1).getArticleNo(), "the product id stands in for a missing code");
        assertEquals(new BigDecimal("50.00"), invoice.calculateTotalAmount());
        assertEquals("EUR", invoice.getCurrencyCode());
    }

    @Test
    void theKeptOrderFileMarksTheOrderAsProcessed(@TempDir Path dir) throws Exception {
        // The target directory "used" does not exist beforehand; the file ends up in it, named
        // after the order number.
        new ParameterMapOrderParser(order()).copyOrderFile(dir.resolve("used"));

        Path file = dir.resolve("used").resolve("O-AVG-ID-12345.avangate");
        // The file keeps the parameters as name=value lines.
        assertTrue(Files.readAllLines(file).contains("CUSTOMEREMAIL=ada@example.org"));
    }

    @Test
    void anOrderWithoutReferenceOrWithABadDateIsRefused() {
        Map<String, String[]> noRef = order();
        noRef.remove("REFNO");
        // Both refusals happen in the constructor, before any invoice is built.
        assertThrows(IllegalArgumentException.class, () -> new ParameterMapOrderParser(noRef));
        Map<String, String[]> badDate = order();
        // The date must be the compact digits-only form; a dashed form is refused.
        badDate.put("IPN_DATE", new String[] {"2024-03-07"});
        assertThrows(IllegalArgumentException.class, () -> new ParameterMapOrderParser(badDate));
    }
}
