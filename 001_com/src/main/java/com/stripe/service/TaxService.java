/*
 * Gives access to the tax API services. Each call creates a new calculation, settings or
 * transaction service that uses this instance's response getter.
 */
package com.stripe.service;

import com.stripe.net.ApiService;
import com.stripe.net.StripeResponseGetter;
import com.stripe.service.tax.CalculationService;
import com.stripe.service.tax.SettingsService;
import com.stripe.service.tax.TransactionService;

public final class TaxService extends ApiService {
    public TaxService(StripeResponseGetter responseGetter) {
        super(responseGetter);
    }

    public CalculationService calculations() {
        return new CalculationService(getResponseGetter());
    }

    public SettingsService settings() {
        return new SettingsService(getResponseGetter());
    }

    /**
     * This is the tax TransactionService imported above, not the issuing class of the same name.
     */
    public TransactionService transactions() {
        return new TransactionService(getResponseGetter());
    }
}
