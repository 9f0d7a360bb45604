package com.dorrerio.paymentgateway.model.exception;

/**
 * Raised when a request lacks the session details an operation needs.
 */
public class SessionException extends Exception {

  public SessionException(String message) {
    super(message);
  }
}
