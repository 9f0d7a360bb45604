package com.dorrerio.paymentgateway.utility;

import com.stripe.exception.StripeException;
import com.stripe.model.TaxRate;
import com.stripe.model.tax.Registration;
import com.stripe.param.TaxRateCreateParams;
import com.stripe.param.tax.RegistrationCreateParams;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Creates the tax set-up of an account: a Stripe Tax registration (automatic tax) or a tax rate
 * (manual tax).
 */
public class TaxRegistrationUtility {

  /**
   * Registers the account for tax in a country from now on; in the US, for the state's sales tax.
   */
  public Registration createTaxRegistration(String countryCode, String state) throws StripeException {
    RegistrationCreateParams.CountryOptions.Builder options = RegistrationCreateParams.CountryOptions.builder();
    if ("US".equalsIgnoreCase(countryCode)) {
      options.setUs(RegistrationCreateParams.CountryOptions.Us.builder().setState(state)
          .setType(RegistrationCreateParams.CountryOptions.Us.Type.STATE_SALES_TAX).build());
    } else {
      options.putExtraParam(countryCode.toLowerCase(), Map.of("type", "standard"));
    }
    return Registration.create(RegistrationCreateParams.builder().setCountry(countryCode)
        .setCountryOptions(options.build()).setActiveFrom(RegistrationCreateParams.ActiveFrom.NOW).build());
  }

  /**
   * Creates an exclusive tax rate of the given percentage for a country and returns its id.
   */
  public String createTaxRate(String country, String countryCode, BigDecimal taxRate) throws StripeException {
    TaxRateCreateParams params = TaxRateCreateParams.builder().setDisplayName("Tax").setJurisdiction(country)
        .setCountry(countryCode).setPercentage(taxRate).setInclusive(false).build();
    return TaxRate.create(params).getId();
  }
}
