package de.prinonor.powerfolder.server.billing.stripe;

import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.billingportal.Session;
import com.stripe.param.billingportal.SessionCreateParams;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper to generate Stripe customer portal links for self-service billing management.
 * Returns the URL string for a redirect.
 */
public class StripePortal {
    /**
     * Only used for warnings; logging at FINE keeps an unknown language setting from cluttering
     * the log.
     */
    private static final Logger LOGGER = Logger.getLogger(StripePortal.class
        .getName());

    public static final String BASE_URL = "https://files.stripe.com";

    private StripePortal() {
    }

    /**
     * Create a portal session URL for a customer.
     *
     * @param account  The account requesting the portal URL (needed for locale)
     * @param customer The Stripe customer
     * @param returnUrl URL to return to after portal interaction
     * @return The portal session URL, or null if creation failed
     */
    public static String createPortalLink(Account account, Customer customer, String returnUrl) {
        // Both are dereferenced below, so null input gets the same null result as a failed Stripe
        // call instead of throwing.
        if (account == null || customer == null) {
            LOGGER.warning("Cannot create Stripe portal link: account or customer is null");
            return null;
        }

        try {
            // Map account language to SessionCreateParams.Locale
            SessionCreateParams.Locale locale = SessionCreateParams.Locale.AUTO;
            // A missing or blank language keeps AUTO, which leaves the locale choice to Stripe.
            if (StringUtils.isNotBlank(account.getLanguage())) {
                try {
                    // Convert account language (e.g., "de-DE", "en") to uppercase enum name
                    String localeName = account.getLanguage().replace("-", "_").toUpperCase();
                    locale = SessionCreateParams.Locale.valueOf(localeName);
                } catch (IllegalArgumentException e) {
                    LOGGER.log(Level.FINE,
                        "Invalid locale for account " + account.getUsername() + ": " + account.getLanguage() + ", using AUTO", e);
                    locale = SessionCreateParams.Locale.AUTO;
                }
            }

            SessionCreateParams params = SessionCreateParams.builder()
                .setCustomer(customer.getId())
                .setLocale(locale)
                .setReturnUrl(returnUrl)
                .build();

            // This is a network call to Stripe. Any StripeException is caught below and turned
            // into a null result.
            Session session = Session.create(params);
            return session.getUrl();

        } catch (StripeException e) {
            LOGGER.log(Level.WARNING,
                "Failed to create Stripe portal link for account " + account.getUsername() + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Check if Stripe billing is configured.
     * Stripe integration requires STRIPE_API_SECRET_KEY to be set.
     *
     * @param controller The controller to check configuration on
     * @return true if Stripe billing is configured
     */
    public static boolean isConfigured(Controller controller) {
        // Only checks that a non-blank key is set, not that Stripe accepts it.
        return ConfigurationServerEntry.STRIPE_API_SECRET_KEY
            .hasNonBlankValue(controller);
    }
}
