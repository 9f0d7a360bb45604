package com.dorrerio.paymentgateway.provider;

import com.dorrerio.paymentgateway.model.constant.PaymentProviderType;

/**
 * Hands out the provider service for a payment provider type.
 */
public interface PaymentProvider<S> {

  S getProvider(PaymentProviderType paymentProviderType);
}
