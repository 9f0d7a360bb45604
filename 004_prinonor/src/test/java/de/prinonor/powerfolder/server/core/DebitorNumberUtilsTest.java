/*
 * Checks how a debitor number of at least four digits is read from a customer name, either as a
 * separate leading word or in parentheses, and how formatName moves it to the front and trims the
 * name.
 */
package de.prinonor.powerfolder.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DebitorNumberUtilsTest {

    @Test
    void theDebitorNumberIsASeparateNumberOfAtLeastFourDigits() {
        assertEquals("10042", DebitorNumberUtils.extractDebitorNr("10042 Example Ltd"));
        assertEquals("10042", DebitorNumberUtils.toDebitorNumber("Example Ltd (10042)"));
        // "123" has only three digits, so the result is null; a null name also gives null rather
        // than an exception.
        assertNull(DebitorNumberUtils.extractDebitorNr("Example 123 Ltd"));
        assertNull(DebitorNumberUtils.extractDebitorNr(null));
    }

    @Test
    void theInvoiceNameStartsWithTheNumber() {
        assertEquals("10042 Example Ltd", DebitorNumberUtils.formatName("Example Ltd (10042)"));
        assertEquals("Example Ltd", DebitorNumberUtils.formatName(" Example Ltd "));
    }
}
