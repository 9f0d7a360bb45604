package de.prinonor.powerfolder.server.sales;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Where the files of an order (its invoice) are kept below the base of the maintenance folder:
 * database/orders/ORDER_NUMBER.
 */
public class InvoicePaths {

    public static final String ORDERS_DIRECTORY = "database/orders";

    private InvoicePaths() {
    }

    /**
     * @param date
     *            names the directory of an order without a number.
     * @throws IllegalArgumentException
     *             if the order number points outside the orders directory.
     */
    public static Path getOrderDirectory(Path baseDir, String orderNumber,
        Date date)
    {
        Path ordersDir = baseDir.resolve(ORDERS_DIRECTORY).normalize();
        String name = orderNumber != null && !orderNumber.trim().isEmpty()
            ? orderNumber.trim()
            : new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(date);
        Path dir = ordersDir.resolve(name).normalize();
        if (!dir.startsWith(ordersDir) || dir.equals(ordersDir)) {
            throw new IllegalArgumentException("Invalid order number: "
                + orderNumber);
        }
        return dir;
    }
}
