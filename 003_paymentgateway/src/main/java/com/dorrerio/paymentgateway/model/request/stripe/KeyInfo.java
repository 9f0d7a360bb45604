/*
 * Holds the secret and public Stripe keys as two plain string fields with no checks.
 */
package com.dorrerio.paymentgateway.model.request.stripe;

/**
 * The Stripe API keys handed back by getAPIkeys.
 */
public class KeyInfo {

  private String secretKey;
  private String publicKey;

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public String getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(String publicKey) {
    this.publicKey = publicKey;
  }
}
