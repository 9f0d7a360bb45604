package com.dorrerio.paymentgateway.model.exception;

/**
 * Raised when a request lacks the product details an operation needs.
 */
public class ProductException extends Exception {

  public ProductException(String message) {
    super(message);
  }
}
