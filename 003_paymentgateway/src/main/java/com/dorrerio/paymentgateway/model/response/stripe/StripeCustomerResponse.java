package com.dorrerio.paymentgateway.model.response.stripe;

/**
 * Answer of the Stripe customer operations.
 */
public class StripeCustomerResponse extends StripeResponse {
}
