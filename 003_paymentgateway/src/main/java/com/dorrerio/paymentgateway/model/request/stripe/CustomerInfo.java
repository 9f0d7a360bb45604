package com.dorrerio.paymentgateway.model.request.stripe;

import com.stripe.model.Customer;

/**
 * The customer of a request: Stripe's own Customer, whose email, name, address and id are read and set.
 */
public class CustomerInfo {

  private Customer customer;

  public Customer getCustomer() {
    return customer;
  }

  public void setCustomer(Customer customer) {
    this.customer = customer;
  }
}
