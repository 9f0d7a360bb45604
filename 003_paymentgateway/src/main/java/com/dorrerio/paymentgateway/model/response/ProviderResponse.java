package com.dorrerio.paymentgateway.model.response;

/**
 * The answer of a provider operation: its status and its data (the filled-in request, a list or
 * null on failure).
 */
public abstract class ProviderResponse {

  private StatusDetails status;
  private Object data;

  public StatusDetails getStatus() {
    return status;
  }

  public void setStatus(StatusDetails status) {
    this.status = status;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }
}
