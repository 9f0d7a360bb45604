/*
 * Holds one card's fields as plain get and set pairs with no checks: the customer and payment
 * method ids select the card, and the remaining fields describe it.
 */
package com.dorrerio.paymentgateway.model.request.stripe;

/**
 * A customer's card (payment method): the ids that select it and the details listed for it.
 */
public class CardInfo {

  private String customerId;
  private String paymentMethodId;
  /**
   * A request flag kept apart from defaultPayMethod further down; both are primitives, so each
   * reads false until it is set.
   */
  private boolean makeItDefault;
  private String cardHolderName;
  private String brand;
  /**
   * Kept as a String, so whatever form the caller gives is stored unchanged.
   */
  private String cardNumber;
  /**
   * The month and year are Strings, and nothing here checks their range or format.
   */
  private String expMonth;
  private String expYear;
  /**
   * One of the listed details, separate from the makeItDefault request flag.
   */
  private boolean defaultPayMethod;

  public String getCustomerId() {
    return customerId;
  }

  public void setCustomerId(String customerId) {
    this.customerId = customerId;
  }

  public String getPaymentMethodId() {
    return paymentMethodId;
  }

  public void setPaymentMethodId(String paymentMethodId) {
    this.paymentMethodId = paymentMethodId;
  }

  public boolean isMakeItDefault() {
    return makeItDefault;
  }

  public void setMakeItDefault(boolean makeItDefault) {
    this.makeItDefault = makeItDefault;
  }

  public String getCardHolderName() {
    return cardHolderName;
  }

  public void setCardHolderName(String cardHolderName) {
    this.cardHolderName = cardHolderName;
  }

  public String getBrand() {
    return brand;
  }

  public void setBrand(String brand) {
    this.brand = brand;
  }

  public String getCardNumber() {
    return cardNumber;
  }

  public void setCardNumber(String cardNumber) {
    this.cardNumber = cardNumber;
  }

  public String getExpMonth() {
    return expMonth;
  }

  public void setExpMonth(String expMonth) {
    this.expMonth = expMonth;
  }

  public String getExpYear() {
    return expYear;
  }

  public void setExpYear(String expYear) {
    this.expYear = expYear;
  }

  public boolean isDefaultPayMethod() {
    return defaultPayMethod;
  }

  public void setDefaultPayMethod(boolean defaultPayMethod) {
    this.defaultPayMethod = defaultPayMethod;
  }
}
