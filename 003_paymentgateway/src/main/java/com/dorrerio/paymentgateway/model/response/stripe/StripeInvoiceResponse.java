package com.dorrerio.paymentgateway.model.response.stripe;

/**
 * Answer of the Stripe invoice operations.
 */
public class StripeInvoiceResponse extends StripeResponse {
}
