package com.dorrerio.paymentgateway.model.response.stripe;

/**
 * Answer of the Stripe product operations.
 */
public class StripeProductResponse extends StripeResponse {
}
