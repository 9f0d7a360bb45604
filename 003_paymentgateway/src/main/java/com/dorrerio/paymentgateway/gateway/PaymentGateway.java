/*
 * Declares every operation a gateway must offer, each taking a single request of type K, bounded
 * by ProviderRequest, and returning a response of type T, bounded by ProviderResponse.
 * DefaultPaymentGatewayImpl fixes both to those base types.
 */
package com.dorrerio.paymentgateway.gateway;

import com.dorrerio.paymentgateway.model.request.ProviderRequest;
import com.dorrerio.paymentgateway.model.response.ProviderResponse;

/**
 * Gateway contract for the supported payment operations.
 */
public interface PaymentGateway<T extends ProviderResponse, K extends ProviderRequest>{
  T createCustomer(K paymentRequest);
  
  T deleteCustomer(K paymentRequest);
  
  T getProduct(K paymentRequest);
  
  T getPrice(K paymentRequest);
  
  T createProduct(K paymentRequest);
 
  T createPricing(K paymentRequest);
  
  T createInvoice(K paymentRequest);
  
  T payInvoice(K paymentRequest);
  
  T getInvoice(K paymentRequest);
  
  T getPaymentInfo(K paymentRequest);
  
  T sendInvoiceOrReceipt(K paymentRequest);
  
  T getCards(K paymentRequest);
  
  T setupDefaultCard(K paymentRequest);
  
  T getInvoiceStatus(K paymentRequest);
  
  T findCustomerByEmail(K paymentRequest);
  
  T createSessionID(K paymentRequest);
  
  T deleteCard(K paymentRequest);
  
  T deleteCustomerAllCards(K paymentRequest);
  
  T getInvoiceHistory(K paymentRequest);
  
  /**
   * Takes a request like the rest, though the default implementation reads only its provider type
   * before calling the provider with no arguments.
   */
  T getAPIkeys(K paymentRequest);
  
  T createTaxRegistration(K paymentRequest);
  
  T updateCustomer(K paymentRequest);
}
