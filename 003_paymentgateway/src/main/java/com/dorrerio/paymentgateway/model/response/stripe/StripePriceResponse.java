package com.dorrerio.paymentgateway.model.response.stripe;

/**
 * Answer of the Stripe price operations.
 */
public class StripePriceResponse extends StripeResponse {
}
