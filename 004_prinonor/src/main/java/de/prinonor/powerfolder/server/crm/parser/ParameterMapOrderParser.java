/*
 * Turns the notification's request parameters into an Invoice once, in the constructor, and hands
 * out that same invoice from parse. Single-value fields are read at index 0, while fields ending
 * in "[]" are read at the product's index, and the length of IPN_PID[] decides how many items
 * exist. copyOrderFile writes the sorted parameters back out as text lines, in a file named after
 * the order number.
 */
package de.prinonor.powerfolder.server.crm.parser;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import de.prinonor.powerfolder.pro.register.domain.Address;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.pro.register.domain.Item;
import de.prinonor.powerfolder.server.crm.OrderParser;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * An order as the shop's payment notification (IPN) sends it: the request parameters, with one
 * value per ordered product in the parameters ending with "[]".
 */
public class ParameterMapOrderParser implements OrderParser {
    /**
     * The shop's order references become order numbers like "O-AVG-ID-12345".
     */
    private static final String ORDER_NUMBER_PREFIX = "O-AVG-ID-";
    /**
     * Fourteen digits, from year down to seconds, with no separators.
     */
    private static final String DATE_FORMAT = "yyyyMMddHHmmss";

    private final Map<String, String[]> parameters;
    private final Invoice invoice;

    public ParameterMapOrderParser(Map<String, String[]> parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException("Parameters are null");
        }
        // The TreeMap copy sorts the parameters by name, so the saved file lists them in name
        // order, and later puts to the caller's map do not reach this parser.
        this.parameters = new TreeMap<>(parameters);
        // Read eagerly, so a malformed notification fails here with IllegalArgumentException or
        // its subclass NumberFormatException, not in parse.
        this.invoice = read();
    }

    @Override
    public Invoice parse() {
        return invoice;
    }

    /**
     * Writes the parameters as received, one "name=value" line each, as ORDER_NUMBER.avangate,
     * which also marks the order as processed.
     */
    @Override
    public void copyOrderFile(Path directory) throws IOException {
        Files.createDirectories(directory);
        List<String> lines = new ArrayList<>();
        // Each value of a multi-valued parameter gets its own line, e.g. IPN_PID[] with two values
        // gives two "IPN_PID[]=..." lines.
        for (Map.Entry<String, String[]> param : parameters.entrySet()) {
            for (String value : param.getValue()) {
                lines.add(param.getKey() + '=' + value);
            }
        }
        // Named after the order number, so writing the same order again replaces the earlier file.
        Files.write(directory.resolve(invoice.getOrderNumber() + ".avangate"), lines,
            StandardCharsets.UTF_8);
    }

    private Invoice read() {
        String refNo = value("REFNO", 0);
        // Required because it forms the order number and thus the file name.
        if (StringUtils.isBlank(refNo)) {
            throw new IllegalArgumentException("Order reference (REFNO) missing");
        }
        Invoice order = new Invoice();
        // E.g. REFNO " 12345 " gives "O-AVG-ID-12345".
        order.setOrderNumber(ORDER_NUMBER_PREFIX + refNo.trim());
        String date = value("IPN_DATE", 0);
        if (StringUtils.isNotBlank(date)) {
            try {
                // No time zone is set on the format, so the JVM's default zone applies.
                order.setDate(new SimpleDateFormat(DATE_FORMAT).parse(date.trim()));
            } catch (ParseException e) {
                throw new IllegalArgumentException("Illegal order date (IPN_DATE): " + date);
            }
        }
        order.setPaymentMethod(value("PAYMETHOD", 0));
        order.setTotalAmount(amount("IPN_TOTALGENERAL", 0));

        Address receiver = new Address();
        // A missing first or last name leaves only the other, e.g. only LASTNAME "Doe" gives
        // "Doe", and both missing give "".
        receiver.setName1((Objects.toString(value("FIRSTNAME", 0), "") + ' '
            + Objects.toString(value("LASTNAME", 0), "")).trim());
        receiver.setName2(value("COMPANY", 0));
        receiver.setStreet(value("ADDRESS1", 0));
        receiver.setStreet2(value("ADDRESS2", 0));
        receiver.setZip(value("ZIPCODE", 0));
        receiver.setCity(value("CITY", 0));
        receiver.setState(value("STATE", 0));
        receiver.setCountry(value("COUNTRY", 0));
        receiver.setCountryCode(value("COUNTRY_CODE", 0));
        receiver.setEmail(value("CUSTOMEREMAIL", 0));
        receiver.setPhone(value("PHONE", 0));
        order.setReceiver(receiver);

        String[] productIds = parameters.get("IPN_PID[]");
        // Without IPN_PID[] the invoice has no items; shorter "[]" arrays give null at indexes
        // they lack.
        for (int i = 0; productIds != null && i < productIds.length; i++) {
            Item item = new Item();
            String articleNo = value("IPN_PCODE[]", i);
            // Falls back to the product id when the product code is blank.
            item.setArticleNo(StringUtils.isNotBlank(articleNo) ? articleNo : productIds[i]);
            item.setShortText(value("IPN_PNAME[]", i));
            item.setPrice(amount("IPN_PRICE[]", i));
            item.setCurrencyCode(value("CURRENCY", 0));
            String quantity = value("IPN_QTY[]", i);
            if (StringUtils.isNotBlank(quantity)) {
                // A blank quantity leaves the item's default; a non-numeric one throws
                // NumberFormatException.
                item.setNPurchases(Integer.parseInt(quantity.trim()));
            }
            order.getItems().add(item);
            String licenseRef = value("IPN_LICENSE_REF[]", i);
            // Only the first non-blank license reference across all items is kept.
            if (order.getLicenseReference() == null && StringUtils.isNotBlank(licenseRef)) {
                order.setLicenseReference(licenseRef.trim());
            }
        }
        return order;
    }

    /**
     * @return the index-th value of the parameter, null if it has none
     */
    private String value(String name, int index) {
        String[] values = parameters.get(name);
        // A missing parameter or an index past the end of its array gives null instead of an
        // exception.
        return values != null && index < values.length ? values[index] : null;
    }

    private BigDecimal amount(String name, int index) {
        String amount = value(name, index);
        // Blank gives null; a non-numeric amount throws NumberFormatException.
        return StringUtils.isBlank(amount) ? null : new BigDecimal(amount.trim());
    }
}
