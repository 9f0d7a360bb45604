/*
 * One operation per provider job. Each takes a single K request, except getAPIkeys, which takes
 * none, and each answers with a T whose status and data carry the outcome.
 * DefaultPaymentProviderImpl hands out the Stripe implementation as this type.
 */
package com.dorrerio.paymentgateway.service;

import com.dorrerio.paymentgateway.model.request.ProviderRequest;
import com.dorrerio.paymentgateway.model.response.ProviderResponse;

/**
 * The operations of one payment provider. K is the request type and T the response type.
 */
public interface ProviderService<K extends ProviderRequest, T extends ProviderResponse> {

  T findCustomerByEmail(K request);

  T createCustomer(K request);

  T deleteCustomer(K request);

  T updateCustomer(K request);

  T getProduct(K request);

  T getPrice(K request);

  T createProduct(K request);

  T deleteProduct(K request);

  T createPricing(K request);

  T createInvoice(K request);

  T getPaymentInfo(K request);

  T createSessionID(K request);

  T deleteCard(K request);

  T deleteCustomerAllCards(K request);

  T getAPIkeys();

  T getInvoiceHistory(K request);

  T payInvoice(K request);

  T getInvoice(K request);

  T refund(K request);

  T sendInvoiceOrReceipt(K request);

  T getCards(K request);

  T setupDefaultCard(K request);

  T getInvoiceStatus(K request);

  T createTaxRegistration(K request);
}
