package com.dorrerio.paymentgateway.model.exception;

/**
 * Raised when a request lacks the card details an operation needs.
 */
public class CardException extends Exception {

  public CardException(String message) {
    super(message);
  }
}
