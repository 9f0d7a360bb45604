/*
 * Groups the issuing API services behind one object. Each accessor builds a new service bound to
 * the response getter this instance was given, so every sub-service sends its requests through
 * that one shared getter.
 */
package com.stripe.service;

import com.stripe.net.ApiService;
import com.stripe.net.StripeResponseGetter;
import com.stripe.service.issuing.AuthorizationService;
import com.stripe.service.issuing.CardService;
import com.stripe.service.issuing.CardholderService;
import com.stripe.service.issuing.TransactionService;

public final class IssuingService extends ApiService {
    public IssuingService(StripeResponseGetter responseGetter) {
        super(responseGetter);
    }

    public AuthorizationService authorizations() {
        return new AuthorizationService(getResponseGetter());
    }

    public CardholderService cardholders() {
        return new CardholderService(getResponseGetter());
    }

    public CardService cards() {
        return new CardService(getResponseGetter());
    }

    /**
     * The fully qualified name makes this return the DisputeService from the issuing package.
     */
    public com.stripe.service.issuing.DisputeService disputes() {
        return new com.stripe.service.issuing.DisputeService(getResponseGetter());
    }

    public TransactionService transactions() {
        return new TransactionService(getResponseGetter());
    }
}
