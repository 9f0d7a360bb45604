package com.dorrerio.paymentgateway.model.request.stripe;

import com.stripe.model.Product;

/**
 * The product of a request: Stripe's own Product (id, name, description).
 */
public class ProductInfo {

  private Product product;

  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }
}
