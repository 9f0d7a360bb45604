package com.dorrerio.paymentgateway.model.response.stripe;

/**
 * Answer of the Stripe payments operations.
 */
public class StripePaymentsResponse extends StripeResponse {
}
