package net.dratenix.nojs.pages;

/**
 * Builds the pages of one host. The checkout page loads Stripe.js and /static/checkout.js, which
 * asks /merchant/stripe-key and /merchant/create-session and sends the buyer to the session.
 */
public final class PageBuilder {

    private static final String CHECKOUT = """
            <!DOCTYPE html>
            <html>
            <head>
            <meta charset="utf-8">
            <title>Checkout</title>
            <script src="https://js.stripe.com/v3/"></script>
            <script src="//{host}/static/checkout.js" defer></script>
            </head>
            <body><p id="status">Opening the checkout...</p></body>
            </html>
            """;

    private final String host;

    private PageBuilder(String host) {
        this.host = host;
    }

    public static PageBuilder of(String host) {
        return new PageBuilder(host);
    }

    public String checkout() {
        return CHECKOUT.replace("{host}", host);
    }
}
