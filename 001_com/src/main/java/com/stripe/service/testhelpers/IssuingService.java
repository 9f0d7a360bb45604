/*
 * Exposes the issuing card test-helper operations. Each call returns a new card service that
 * shares this instance's response getter.
 */
package com.stripe.service.testhelpers;

import com.stripe.net.ApiService;
import com.stripe.net.StripeResponseGetter;
import com.stripe.service.testhelpers.issuing.CardService;

public final class IssuingService extends ApiService {
    public IssuingService(StripeResponseGetter responseGetter) {
        super(responseGetter);
    }

    public CardService cards() {
        return new CardService(getResponseGetter());
    }
}
