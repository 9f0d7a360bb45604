package com.dorrerio.paymentgateway.service.impl;

import com.stripe.exception.StripeException;
import com.stripe.model.Product;

/**
 * Helpers of the Stripe provider.
 */
public class Utility {

  private Utility() {
  }

  /**
   * Returns 1 if Stripe holds a product with this id, 0 if it does not.
   */
  public static int isProductAvailable(String productId) throws StripeException {
    try {
      return Product.retrieve(productId) != null ? 1 : 0;
    } catch (StripeException e) {
      if (e.getStatusCode() != null && e.getStatusCode() == 404) {
        return 0;
      }
      throw e;
    }
  }
}
