/*
 * Flattens a Stripe PaymentIntent into a mutable bean. Ids, amounts, timestamps and text become
 * plain fields, while Stripe's own nested types are kept as they are for the amount details, next
 * action, payment method options and last error. Nothing is computed here: every value is exactly
 * what the caller set, and the getters return the same references.
 */
package com.dorrerio.paymentgateway.model.request.stripe;

import com.stripe.model.PaymentIntent;
import com.stripe.model.StripeError;

/**
 * The payment of an invoice, read from its PaymentIntent (amounts in currency units).
 */
public class PaymentInfo {

  private String paymentIntentId;
  /**
   * Ties the payment to its invoice and customer by id alone; neither is looked up here.
   */
  private String invoiceId;
  private String customerId;
  /**
   * Held as a double in currency units, so 4700 minor units would read 47.0; no conversion happens
   * in this class.
   */
  private double amount;
  private double amountCapturable;
  private double amountReceived;
  private PaymentIntent.AmountDetails amountDetails;
  private String application;
  /**
   * Boxed Longs, so canceledAt and created can be null; Stripe gives such times as Unix seconds.
   */
  private Long canceledAt;
  private String cancellationReason;
  private String captureMethods;
  private Long created;
  private String currency;
  private String description;
  /**
   * Kept as Stripe's StripeError, so its code and message are read from that object directly.
   */
  private StripeError lastPaymentError;
  /**
   * Stripe's nested type, whose type text names the step asked of the payer, such as
   * use_stripe_sdk or redirect_to_url in the charge adapter tests.
   */
  private PaymentIntent.NextAction nextAction;
  private String onBehalfOf;
  private String paymentMethodId;
  private PaymentIntent.PaymentMethodOptions paymentMethodOptions;
  /**
   * The setter stores the array reference without copying it, so later changes to the passed array
   * show through the getter.
   */
  private String[] paymentMethodTypes;
  private String receiptMail;
  /**
   * The status text as Stripe reports it, for example "succeeded".
   */
  private String status;

  public String getPaymentIntentId() {
    return paymentIntentId;
  }

  public void setPaymentIntentId(String paymentIntentId) {
    this.paymentIntentId = paymentIntentId;
  }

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

  public double getAmount() {
    return amount;
  }

  public void setAmount(double amount) {
    this.amount = amount;
  }

  public double getAmountCapturable() {
    return amountCapturable;
  }

  public void setAmountCapturable(double amountCapturable) {
    this.amountCapturable = amountCapturable;
  }

  public double getAmountReceived() {
    return amountReceived;
  }

  public void setAmountReceived(double amountReceived) {
    this.amountReceived = amountReceived;
  }

  public PaymentIntent.AmountDetails getAmountDetails() {
    return amountDetails;
  }

  public void setAmountDetails(PaymentIntent.AmountDetails amountDetails) {
    this.amountDetails = amountDetails;
  }

  public String getApplication() {
    return application;
  }

  public void setApplication(String application) {
    this.application = application;
  }

  public Long getCanceledAt() {
    return canceledAt;
  }

  public void setCanceledAt(Long canceledAt) {
    this.canceledAt = canceledAt;
  }

  public String getCancellationReason() {
    return cancellationReason;
  }

  public void setCancellationReason(String cancellationReason) {
    this.cancellationReason = cancellationReason;
  }

  public String getCaptureMethods() {
    return captureMethods;
  }

  public void setCaptureMethods(String captureMethods) {
    this.captureMethods = captureMethods;
  }

  public Long getCreated() {
    return created;
  }

  public void setCreated(Long created) {
    this.created = created;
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

  public StripeError getLastPaymentError() {
    return lastPaymentError;
  }

  public void setLastPaymentError(StripeError lastPaymentError) {
    this.lastPaymentError = lastPaymentError;
  }

  public PaymentIntent.NextAction getNextAction() {
    return nextAction;
  }

  public void setNextAction(PaymentIntent.NextAction nextAction) {
    this.nextAction = nextAction;
  }

  public String getOnBehalfOf() {
    return onBehalfOf;
  }

  public void setOnBehalfOf(String onBehalfOf) {
    this.onBehalfOf = onBehalfOf;
  }

  public String getPaymentMethodId() {
    return paymentMethodId;
  }

  public void setPaymentMethodId(String paymentMethodId) {
    this.paymentMethodId = paymentMethodId;
  }

  public PaymentIntent.PaymentMethodOptions getPaymentMethodOptions() {
    return paymentMethodOptions;
  }

  public void setPaymentMethodOptions(PaymentIntent.PaymentMethodOptions paymentMethodOptions) {
    this.paymentMethodOptions = paymentMethodOptions;
  }

  public String[] getPaymentMethodTypes() {
    return paymentMethodTypes;
  }

  public void setPaymentMethodTypes(String[] paymentMethodTypes) {
    this.paymentMethodTypes = paymentMethodTypes;
  }

  public String getReceiptMail() {
    return receiptMail;
  }

  public void setReceiptMail(String receiptMail) {
    this.receiptMail = receiptMail;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
