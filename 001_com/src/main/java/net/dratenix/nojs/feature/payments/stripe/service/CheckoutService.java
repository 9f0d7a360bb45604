package net.dratenix.nojs.feature.payments.stripe.service;

import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.checkout.Session;
import com.stripe.param.checkout.SessionCreateParams;

import net.dratenix.configure.AppConfiguration;

/**
 * Starts Stripe Checkout sessions with the configured keys. The setting stripe_apiBase, when
 * present, points the Stripe calls at another server.
 */
public final class CheckoutService {

    private final StripeSetup stripeSetup;
    private final String successUrl;

    private CheckoutService(StripeSetup stripeSetup, String successUrl) {
        this.stripeSetup = stripeSetup;
        this.successUrl = successUrl;
    }

    public static CheckoutService of(AppConfiguration appConfiguration) {
        StripeSetup stripeSetup = StripeSetup.with(appConfiguration);
        Stripe.apiKey = stripeSetup.secretApiKey();
        String apiBase = appConfiguration.getAsString("stripe_apiBase");
        if (null != apiBase) {
            Stripe.overrideApiBase(apiBase);
        }
        return new CheckoutService(stripeSetup, appConfiguration.getAsString("stripe_successUrl"));
    }

    /**
     * A Checkout session that saves a card for the account, named by its client reference id.
     */
    public Session createStripeSession(String idAccount) throws StripeException {
        return Session.create(SessionCreateParams.builder()
                .setMode(SessionCreateParams.Mode.SETUP)
                .addPaymentMethodType(SessionCreateParams.PaymentMethodType.CARD)
                .setClientReferenceId(idAccount)
                .setSuccessUrl(successUrl)
                .build());
    }

    public String publishableKey() {
        return stripeSetup.publishableKey();
    }
}
