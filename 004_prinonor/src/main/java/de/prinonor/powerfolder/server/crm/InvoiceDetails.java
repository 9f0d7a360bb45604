/*
 * Mutable holder for an invoice's receiver address, date, amount, currency, payment data and
 * related sales fields, with no logic beyond getters and setters. Nothing is validated or
 * converted, so every value comes back exactly as it was set, and unset object fields stay null.
 */
package de.prinonor.powerfolder.server.crm;

import java.util.Date;

public class InvoiceDetails {

    private String name1;
    private String name2;
    private String street;
    private String zip;
    private String city;
    private String country;
    /**
     * The Date is stored by reference, not copied, so later changes to the passed object show
     * through the getter.
     */
    private Date date;
    private String currency;
    private String paymentMethod;
    private String paymentInfo;
    /**
     * -1 marks a status that was never set; any other value can only come from setStatus.
     */
    private int status = -1;
    private String number;
    /**
     * The amount is kept as text and never parsed here, so its number format is up to the caller,
     * and its currency lives in the separate currency field.
     */
    private String totalAmount;
    private String email;
    /**
     * A reference to an external shop order, stored as given.
     */
    private String avangateOrderReference;
    private String nextStep;
    private String assignedUserId;
    private String referralUrl;

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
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

    /**
     * @return the payment status of this invoice, -1 if not set
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the number of the shop order this opportunity was won with
     */
    public String getAvangateOrderReference() {
        return avangateOrderReference;
    }

    public void setAvangateOrderReference(String avangateOrderReference) {
        this.avangateOrderReference = avangateOrderReference;
    }

    public String getNextStep() {
        return nextStep;
    }

    public void setAssignedUserId(String assignedUserId) {
        this.assignedUserId = assignedUserId;
    }

    public void setReferralUrl(String referralUrl) {
        this.referralUrl = referralUrl;
    }

}
