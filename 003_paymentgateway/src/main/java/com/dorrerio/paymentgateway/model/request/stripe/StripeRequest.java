/*
 * Carries the inputs of a Stripe operation and receives its results: the tests read ids and
 * fetched objects back out of the same holder they filled. The key lookup even answers with the
 * whole request as its data. Each holder stays null until a caller sets it, and an operation reads
 * only the holders it needs.
 */
package com.dorrerio.paymentgateway.model.request.stripe;

import com.dorrerio.paymentgateway.model.constant.PaymentProviderType;
import com.dorrerio.paymentgateway.model.request.ProviderRequest;
import com.dorrerio.paymentgateway.model.response.stripe.PaymentMethodInfo;

/**
 * A request to the Stripe provider; the details an operation reads and fills in.
 */
public class StripeRequest extends ProviderRequest {

  private CustomerInfo customerInfo;
  private ProductInfo productInfo;
  private PriceInfo priceInfo;
  private InvoiceInfo invoiceInfo;
  /**
   * Names a customer and, for operations on one card, that card's payment method id; the id is
   * left null for a plain listing.
   */
  private CardInfo cardInfo;
  private CheckoutSessionInfo checkoutSessionInfo;
  private TaxInfo taxInfo;
  private KeyInfo keyInfo;
  /**
   * A result holder: the tests read a customer's card listing from it after getCards.
   */
  private PaymentMethodInfo paymentMethodInfo;

  /**
   * Fixed to STRIPE, so a request's provider type always matches its subclass.
   */
  @Override
  public PaymentProviderType getPaymentProviderType() {
    return PaymentProviderType.STRIPE;
  }

  public CustomerInfo getCustomerInfo() {
    return customerInfo;
  }

  public void setCustomerInfo(CustomerInfo customerInfo) {
    this.customerInfo = customerInfo;
  }

  public ProductInfo getProductInfo() {
    return productInfo;
  }

  public void setProductInfo(ProductInfo productInfo) {
    this.productInfo = productInfo;
  }

  public PriceInfo getPriceInfo() {
    return priceInfo;
  }

  public void setPriceInfo(PriceInfo priceInfo) {
    this.priceInfo = priceInfo;
  }

  public InvoiceInfo getInvoiceInfo() {
    return invoiceInfo;
  }

  public void setInvoiceInfo(InvoiceInfo invoiceInfo) {
    this.invoiceInfo = invoiceInfo;
  }

  public CardInfo getCardInfo() {
    return cardInfo;
  }

  public void setCardInfo(CardInfo cardInfo) {
    this.cardInfo = cardInfo;
  }

  public CheckoutSessionInfo getCheckoutSessionInfo() {
    return checkoutSessionInfo;
  }

  public void setCheckoutSessionInfo(CheckoutSessionInfo checkoutSessionInfo) {
    this.checkoutSessionInfo = checkoutSessionInfo;
  }

  public TaxInfo getTaxInfo() {
    return taxInfo;
  }

  public void setTaxInfo(TaxInfo taxInfo) {
    this.taxInfo = taxInfo;
  }

  public KeyInfo getKeyInfo() {
    return keyInfo;
  }

  public void setKeyInfo(KeyInfo keyInfo) {
    this.keyInfo = keyInfo;
  }

  public PaymentMethodInfo getPaymentMethodInfo() {
    return paymentMethodInfo;
  }

  public void setPaymentMethodInfo(PaymentMethodInfo paymentMethodInfo) {
    this.paymentMethodInfo = paymentMethodInfo;
  }
}
