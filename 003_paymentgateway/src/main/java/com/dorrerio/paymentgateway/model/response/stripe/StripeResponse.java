package com.dorrerio.paymentgateway.model.response.stripe;

import com.dorrerio.paymentgateway.model.response.ProviderResponse;

/**
 * Answer of a Stripe provider operation.
 */
public class StripeResponse extends ProviderResponse {
}
