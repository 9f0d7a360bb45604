package com.dorrerio.paymentgateway.model.exception;

/**
 * Outcome of an operation, carried in StatusDetails.
 */
public enum StatusEnum {
  SUCCESS, FAIL
}
