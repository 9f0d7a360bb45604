/*
 * The tests see code 200 on success, 500 when the gateway refuses input, and Stripe's own code,
 * such as 404, passed through.
 */
package com.dorrerio.paymentgateway.model.response;

import com.dorrerio.paymentgateway.model.exception.StatusEnum;

/**
 * Status code, outcome and message of a provider operation.
 */
public class StatusDetails {

  private final Integer code;
  private final StatusEnum status;
  /**
   * Unlike code and status, the message can be replaced after construction.
   */
  private String message;

  public StatusDetails(Integer code, StatusEnum status, String message) {
    this.code = code;
    this.status = status;
    this.message = message;
  }

  public Integer getCode() {
    return code;
  }

  public StatusEnum getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
