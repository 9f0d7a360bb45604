/*
 * One mutable bean serves both sides of an invoice call. The caller fills in the customer, lines,
 * currency, due days, metadata, discount and tax fields, and the results (id, number, total,
 * download link, status) are set on the same object. No setter checks its value, so nulls,
 * negatives and empty lists pass through unchanged.
 */
package com.dorrerio.paymentgateway.model.request.stripe;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * An invoice: what it is made of (customer, lines, discount, tax) and what it gets (id, number, total, status, link).
 */
public class InvoiceInfo {

  private String invoiceId;
  private String customerId;
  /**
   * Each line is a PriceInfo, which carries its own quantity, amount off and coupon name on top of
   * the discount for the whole invoice.
   */
  private List<PriceInfo> priceInfo;
  private String currency;
  private String description;
  /**
   * Boxed, so it can be null; percentageDiscount and amountOff are primitives and read 0 when
   * never set.
   */
  private Long daysUntilDue;
  /**
   * A free String-to-String map stored by reference, so later changes to the passed map show here.
   */
  private Map<String, String> map;
  /**
   * Both discount fields are plain longs; nothing here stops both from being set at once, or from
   * being negative.
   */
  private long percentageDiscount;
  private long amountOff;
  private String couponName;
  private boolean automaticTax;
  private String taxId;
  /**
   * The accessor is getPaymentMethodID, with a capital ID, unlike getPaymentMethodId in CardInfo
   * and PaymentInfo.
   */
  private String paymentMethodID;
  /**
   * Boxed like daysUntilDue, so null is possible and must be handled by whoever unboxes it.
   */
  private Long fetchLimit;
  /**
   * A BigDecimal, so decimal totals such as 47.10 are kept exactly; it is null until set.
   */
  private BigDecimal totalAmount;
  private String invoiceNumber;
  private String invoiceDownloadLink;
  /**
   * Kept as a raw String, with no enum restricting its values.
   */
  private String status;

  public String getInvoiceId() {
    return invoiceId;
  }

  public void setInvoiceId(String invoiceId) {
    this.invoiceId = invoiceId;
  }

  public String getCustomerId() {
    return customerId;
  }

  public void setCustomerId(String customerId) {
    this.customerId = customerId;
  }

  public List<PriceInfo> getPriceInfo() {
    return priceInfo;
  }

  public void setPriceInfo(List<PriceInfo> priceInfo) {
    this.priceInfo = priceInfo;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getDaysUntilDue() {
    return daysUntilDue;
  }

  public void setDaysUntilDue(Long daysUntilDue) {
    this.daysUntilDue = daysUntilDue;
  }

  public Map<String, String> getMap() {
    return map;
  }

  public void setMap(Map<String, String> map) {
    this.map = map;
  }

  public long getPercentageDiscount() {
    return percentageDiscount;
  }

  public void setPercentageDiscount(long percentageDiscount) {
    this.percentageDiscount = percentageDiscount;
  }

  public long getAmountOff() {
    return amountOff;
  }

  public void setAmountOff(long amountOff) {
    this.amountOff = amountOff;
  }

  public String getCouponName() {
    return couponName;
  }

  public void setCouponName(String couponName) {
    this.couponName = couponName;
  }

  public boolean isAutomaticTax() {
    return automaticTax;
  }

  public void setAutomaticTax(boolean automaticTax) {
    this.automaticTax = automaticTax;
  }

  public String getTaxId() {
    return taxId;
  }

  public void setTaxId(String taxId) {
    this.taxId = taxId;
  }

  public String getPaymentMethodID() {
    return paymentMethodID;
  }

  public void setPaymentMethodID(String paymentMethodID) {
    this.paymentMethodID = paymentMethodID;
  }

  public Long getFetchLimit() {
    return fetchLimit;
  }

  public void setFetchLimit(Long fetchLimit) {
    this.fetchLimit = fetchLimit;
  }

  public BigDecimal getTotalAmount() {
    return totalAmount;
  }

  public void setTotalAmount(BigDecimal totalAmount) {
    this.totalAmount = totalAmount;
  }

  public String getInvoiceNumber() {
    return invoiceNumber;
  }

  public void setInvoiceNumber(String invoiceNumber) {
    this.invoiceNumber = invoiceNumber;
  }

  public String getInvoiceDownloadLink() {
    return invoiceDownloadLink;
  }

  public void setInvoiceDownloadLink(String invoiceDownloadLink) {
    this.invoiceDownloadLink = invoiceDownloadLink;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
