package com.dorrerio.paymentgateway.model.request;

import com.dorrerio.paymentgateway.model.constant.PaymentProviderType;

/**
 * A request to a payment provider; its type picks the provider service.
 */
public abstract class ProviderRequest {

  public abstract PaymentProviderType getPaymentProviderType();
}
