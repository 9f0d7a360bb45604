package com.dorrerio.paymentgateway.model.exception;

/**
 * Raised when a request lacks the pricing details an operation needs.
 */
public class PricingException extends Exception {

  public PricingException(String message) {
    super(message);
  }
}
