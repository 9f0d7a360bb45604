/*
 * Routes each gateway operation to a provider service chosen per request. Every method reads the
 * request's payment provider type, asks the injected PaymentProvider for the matching
 * ProviderService, and calls the same-named operation on it with the same request, returning its
 * response unchanged. Nothing is cached between calls, so the lookup runs once per operation, and
 * the gateway holds no state beyond the provider it was built with.
 */
package com.dorrerio.paymentgateway.gateway.impl;

import com.dorrerio.paymentgateway.gateway.PaymentGateway;
import com.dorrerio.paymentgateway.model.request.ProviderRequest;
import com.dorrerio.paymentgateway.model.response.ProviderResponse;
import com.dorrerio.paymentgateway.provider.PaymentProvider;
import com.dorrerio.paymentgateway.service.ProviderService;

/**
 * Payment gateway that delegates each operation to the provider service
 * selected by the request's payment provider type.
 */
public class DefaultPaymentGatewayImpl implements PaymentGateway<ProviderResponse, ProviderRequest> {

  /**
   * The only state: a registry that maps a payment provider type to a service, set once in the
   * constructor and never reassigned.
   */
  private final PaymentProvider<ProviderService<ProviderRequest, ProviderResponse>> paymentProvider;

  /**
   * The provider is stored as given, so a null provider makes every operation fail with
   * NullPointerException on first use.
   */
  public DefaultPaymentGatewayImpl(
      PaymentProvider<ProviderService<ProviderRequest, ProviderResponse>> paymentProvider) {
    this.paymentProvider = paymentProvider;
  }

  /**
   * Pattern shared by every method below: a null request fails with NullPointerException when its
   * provider type is read, and what happens for an unknown provider type depends entirely on
   * getProvider.
   */
  @Override
  public ProviderResponse createCustomer(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).createCustomer(paymentRequest);
  }

  @Override
  public ProviderResponse deleteCustomer(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).deleteCustomer(paymentRequest);
  }
  
  @Override
  public ProviderResponse getProduct(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).getProduct(paymentRequest);
  }
  
  @Override
  public ProviderResponse getPrice(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).getPrice(paymentRequest);
  }
  
  @Override
  public ProviderResponse createProduct(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).createProduct(paymentRequest);
  }

  @Override
  public ProviderResponse createPricing(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).createPricing(paymentRequest);
  }
  
  @Override
  public ProviderResponse createInvoice(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).createInvoice(paymentRequest);
  }

  /**
   * Returns the service's response as is; nothing is wrapped, checked or logged at this layer, so
   * errors surface only through that response or an exception from the service.
   */
  @Override
  public ProviderResponse payInvoice(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).payInvoice(paymentRequest);
  }

  @Override
  public ProviderResponse getInvoice(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).getInvoice(paymentRequest);
  }

  @Override
  public ProviderResponse getPaymentInfo(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).getPaymentInfo(paymentRequest);
  }

  @Override
  public ProviderResponse sendInvoiceOrReceipt(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).sendInvoiceOrReceipt(paymentRequest);
  }
  
  @Override
  public ProviderResponse getCards(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).getCards(paymentRequest);
  }

  /**
   * Backs the builder's makeItDefaultCard; here the name matches the service method it calls.
   */
  @Override
  public ProviderResponse setupDefaultCard(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).setupDefaultCard(paymentRequest);
  }

  @Override
  public ProviderResponse getInvoiceStatus(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).getInvoiceStatus(paymentRequest);
  }

  @Override
  public ProviderResponse findCustomerByEmail(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).findCustomerByEmail(paymentRequest);
  }

  @Override
  public ProviderResponse createSessionID(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).createSessionID(paymentRequest);
  }

  @Override
  public ProviderResponse deleteCard(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).deleteCard(paymentRequest);
  }

  @Override
  public ProviderResponse deleteCustomerAllCards(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).deleteCustomerAllCards(paymentRequest);
  }

  @Override
  public ProviderResponse getInvoiceHistory(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).getInvoiceHistory(paymentRequest);
  }
  
  /**
   * Breaks the pattern: the request serves only to choose the service, and the service's
   * getAPIkeys is called without it, so other request fields have no effect.
   */
  @Override
  public ProviderResponse getAPIkeys(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).getAPIkeys();
  }
  
  @Override
  public ProviderResponse createTaxRegistration(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).createTaxRegistration(paymentRequest);
  }

  /**
   * Like the others, the provider is resolved per call, so requests with different provider types
   * can reach different services through the same gateway.
   */
  @Override
  public ProviderResponse updateCustomer(ProviderRequest paymentRequest) {
    return paymentProvider.getProvider(paymentRequest.getPaymentProviderType()).updateCustomer(paymentRequest);
  }
}
