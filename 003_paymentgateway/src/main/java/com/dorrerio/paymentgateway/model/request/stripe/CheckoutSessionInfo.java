/*
 * Holds a Checkout session's inputs (success and cancel URLs, customer id) and its outputs
 * (session id and URL) in one mutable bean with no validation.
 */
package com.dorrerio.paymentgateway.model.request.stripe;

/**
 * A Checkout session: the URLs and customer it is made for, and the id and URL it gets.
 */
public class CheckoutSessionInfo {

  private String successUrl;
  private String cancelUrl;
  private String custId;
  /**
   * Null until set; the same object carries the result back once the session exists.
   */
  private String sessionId;
  private String sessionUrl;

  public String getSuccessUrl() {
    return successUrl;
  }

  public void setSuccessUrl(String successUrl) {
    this.successUrl = successUrl;
  }

  public String getCancelUrl() {
    return cancelUrl;
  }

  public void setCancelUrl(String cancelUrl) {
    this.cancelUrl = cancelUrl;
  }

  public String getCustId() {
    return custId;
  }

  public void setCustId(String custId) {
    this.custId = custId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getSessionUrl() {
    return sessionUrl;
  }

  public void setSessionUrl(String sessionUrl) {
    this.sessionUrl = sessionUrl;
  }
}
