package com.dorrerio.paymentgateway.model.constant;

/**
 * The payment providers a request can be routed to.
 */
public enum PaymentProviderType {
  STRIPE
}
