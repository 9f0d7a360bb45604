package com.dorrerio.paymentgateway.model.exception;

/**
 * Raised when a request lacks the invoice details an operation needs.
 */
public class InvoiceException extends Exception {

  public InvoiceException(String message) {
    super(message);
  }
}
