/*
 * One bean serves two uses: a product's price (product id, price id, lookup key, currency, unit
 * price) and an invoice line (quantity, suffix, amount off, coupon name). Which fields matter
 * depends on the caller, and every pair is a plain getter and setter with no checks.
 */
package com.dorrerio.paymentgateway.model.request.stripe;

import java.math.BigDecimal;

/**
 * A price of a product, or an invoice line (price, quantity, suffix and discount).
 */
public class PriceInfo {

  private String productId;
  private String priceId;
  private String lookUpKey;
  private String currency;
  /**
   * A BigDecimal, so amounts such as 0.10 stay exact; it is null until set.
   */
  private BigDecimal unitPrice;
  private String description;
  /**
   * A primitive, so a line whose quantity is never set reads 0 rather than null.
   */
  private long quantity;
  private String suffix;
  /**
   * The discount for this line alone, apart from the invoice-wide fields in InvoiceInfo; it reads
   * 0 when unset.
   */
  private long amountOff;
  private String couponName;

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public String getPriceId() {
    return priceId;
  }

  public void setPriceId(String priceId) {
    this.priceId = priceId;
  }

  public String getLookUpKey() {
    return lookUpKey;
  }

  public void setLookUpKey(String lookUpKey) {
    this.lookUpKey = lookUpKey;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public BigDecimal getUnitPrice() {
    return unitPrice;
  }

  public void setUnitPrice(BigDecimal unitPrice) {
    this.unitPrice = unitPrice;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public long getQuantity() {
    return quantity;
  }

  public void setQuantity(long quantity) {
    this.quantity = quantity;
  }

  public String getSuffix() {
    return suffix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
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
}
