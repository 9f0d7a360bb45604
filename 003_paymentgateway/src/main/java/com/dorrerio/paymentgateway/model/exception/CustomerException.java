package com.dorrerio.paymentgateway.model.exception;

/**
 * Raised when a request lacks the customer details an operation needs.
 */
public class CustomerException extends Exception {

  public CustomerException(String message) {
    super(message);
  }
}
