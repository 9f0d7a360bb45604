/*
 * Holds an invoice's numbers, receiver address, items and stored amounts, and keeps audit fields
 * that are filled through the Auditable methods. The stored total and tax are set by callers and
 * are not tied to the items. calculateTotalAmount derives a sum from the items but does not store
 * it, so callers must set totalAmount themselves if the two should agree. The invoice's currency
 * is read from the first item alone.
 */
package de.prinonor.powerfolder.pro.register.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuditFields;
import de.prinonor.powerfolder.security.Auditable;

/**
 * An invoice (or order) with its receiver, items and amounts.
 */
public class Invoice implements Serializable, Auditable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String orderNumber;
    private String licenseReference;
    private Date date;
    private Address receiver;
    /**
     * There is no setter for the list, so callers add items through the list that getItems
     * returns.
     */
    private List<Item> items = new ArrayList<>();
    private BigDecimal totalAmount;
    private BigDecimal taxAmount;
    private String paymentMethod;
    private String paymentInfo;
    /**
     * The audit fields start empty; the two Auditable methods below pass the acting account on to
     * them.
     */
    private AuditFields auditFields = new AuditFields();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * @return the number of the order, the invoice number if none was given
     */
    public String getOrderNumber() {
        // For example, an invoice numbered "I-1" with no order number reports "I-1" as its order
        // number.
        return orderNumber != null ? orderNumber : number;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     * @return the number of the licence key this invoice is about, null if none
     */
    public String getLicenseReference() {
        return licenseReference;
    }

    public void setLicenseReference(String licenseReference) {
        this.licenseReference = licenseReference;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Address getReceiver() {
        return receiver;
    }

    public void setReceiver(Address receiver) {
        this.receiver = receiver;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * @return the currency of the items, null without items
     */
    public String getCurrencyCode() {
        // Only the first item's currency is read, and items in other currencies are not checked.
        return items.isEmpty() ? null : items.get(0).getCurrencyCode();
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * @return the sum of price times purchases over all items
     */
    public BigDecimal calculateTotalAmount() {
        // For example, items of 10.00 bought 3 times and 2.50 bought once give 32.50. Items
        // without a price are skipped, and an empty list gives zero; tax is not added.
        BigDecimal total = BigDecimal.ZERO;
        for (Item item : items) {
            if (item.getPrice() != null) {
                // The purchase count defaults to 1 in Item, so an item whose count was never set
                // adds its price once.
                total = total.add(item.getPrice().multiply(BigDecimal.valueOf(item.getNPurchases())));
            }
        }
        return total;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    @Override
    public void setCreatedNowBy(Account account) {
        auditFields.setCreatedNowBy(account);
    }

    @Override
    public void setModifiedNowBy(Account account) {
        auditFields.setModifiedNowBy(account);
    }

    @Override
    public String toString() {
        // The order part goes through getOrderNumber, so it shows the invoice number when no order
        // number was set.
        return "Invoice " + number + " (order " + getOrderNumber() + ") to " + receiver;
    }
}
