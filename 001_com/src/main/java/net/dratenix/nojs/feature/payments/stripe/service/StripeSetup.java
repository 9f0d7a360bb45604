/*
 * Holds the four Stripe settings as an immutable record. with() fills it from the application
 * configuration under keys prefixed stripe_.
 */
package net.dratenix.nojs.feature.payments.stripe.service;

import net.dratenix.configure.AppConfiguration;

public record StripeSetup(
        String secretApiKey,
        String staticDir,
        String publishableKey,
        String webhookSecret) {

    /**
     * Values are stored exactly as getAsString returns them, with no checks.
     */
    public static StripeSetup with(AppConfiguration appConfiguration) {
        return new StripeSetup(
                appConfiguration.getAsString("stripe_secretApiKey"),
                appConfiguration.getAsString("stripe_staticDir"),
                appConfiguration.getAsString("stripe_publishableKey"),
                appConfiguration.getAsString("stripe_webhookSecret")
        );
    }
}
