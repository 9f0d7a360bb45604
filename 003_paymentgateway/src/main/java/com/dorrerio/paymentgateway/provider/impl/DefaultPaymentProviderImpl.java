/*
 * Resolves the ProviderService for a type by comparing it with each known type. Only STRIPE has a
 * branch; every other value ends in an exception.
 */
package com.dorrerio.paymentgateway.provider.impl;

import com.dorrerio.paymentgateway.model.constant.PaymentProviderType;
import com.dorrerio.paymentgateway.model.request.ProviderRequest;
import com.dorrerio.paymentgateway.model.response.ProviderResponse;
import com.dorrerio.paymentgateway.provider.PaymentProvider;
import com.dorrerio.paymentgateway.service.ProviderService;
import com.dorrerio.paymentgateway.service.impl.StripeProviderServiceImpl;

/**
 * Picks the provider service by type: STRIPE gives the Stripe provider.
 */
public class DefaultPaymentProviderImpl
    implements PaymentProvider<ProviderService<ProviderRequest, ProviderResponse>> {

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public ProviderService<ProviderRequest, ProviderResponse> getProvider(PaymentProviderType paymentProviderType) {
    if (paymentProviderType == PaymentProviderType.STRIPE) {
      // The raw cast drops the Stripe service's own type arguments so it can be returned as the
      // general type. Callers must still pass requests that service accepts.
      return (ProviderService) StripeProviderServiceImpl.getInstance();
    }
    // A null type also ends here, because == against STRIPE is false, giving the message "No
    // payment provider for null".
    throw new IllegalArgumentException("No payment provider for " + paymentProviderType);
  }
}
