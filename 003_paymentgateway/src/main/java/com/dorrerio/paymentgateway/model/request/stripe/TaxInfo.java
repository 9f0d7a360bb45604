/*
 * Holds the inputs and the result of a tax set-up, and automaticTax chooses between two paths.
 * When it is true, countryCode and state lead to a Stripe Tax registration kept in registration.
 * When it is false, country, countryCode and taxRate lead to a tax rate whose id lands in taxId,
 * as the tests read them back.
 */
package com.dorrerio.paymentgateway.model.request.stripe;

import com.stripe.model.tax.Registration;
import java.math.BigDecimal;

/**
 * A tax registration (automatic tax) or tax rate (manual tax) to create, and what it gives.
 */
public class TaxInfo {

  private boolean automaticTax;
  private String countryCode;
  /**
   * TaxRegistrationUtility uses the state only when the country code is US.
   */
  private String state;
  private String country;
  /**
   * A percentage, not a fraction: 8 gives 8 percent, and the tests read percentage 8 back from the
   * stored rate.
   */
  private BigDecimal taxRate;
  private Registration registration;
  private String taxId;

  public boolean isAutomaticTax() {
    return automaticTax;
  }

  public void setAutomaticTax(boolean automaticTax) {
    this.automaticTax = automaticTax;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public BigDecimal getTaxRate() {
    return taxRate;
  }

  public void setTaxRate(BigDecimal taxRate) {
    this.taxRate = taxRate;
  }

  public Registration getRegistration() {
    return registration;
  }

  public void setRegistration(Registration registration) {
    this.registration = registration;
  }

  public String getTaxId() {
    return taxId;
  }

  public void setTaxId(String taxId) {
    this.taxId = taxId;
  }
}
