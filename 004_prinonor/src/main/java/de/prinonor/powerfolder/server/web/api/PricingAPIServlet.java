/*
 * Serves the pricing page's JSON API on top of the Stripe catalog. getAll lists only products
 * whose metadata category is "cloud", sorted by their storageGB value. Each listed product gets
 * monthly and yearly price blocks and flags for current plan, too small and highlighted, worked
 * out from the caller's storage, usage and organization size. createCheckout turns a price ID into
 * a Stripe Checkout subscription session URL, except that an anonymous caller picking the free
 * registration product gets a redirect to registration. The helpers read the same product metadata
 * keys declared at the top of the class.
 */
package de.prinonor.powerfolder.server.web.api;

import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.model.checkout.Session;
import com.stripe.param.checkout.SessionCreateParams;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.billing.stripe.StripePortal;
import de.prinonor.powerfolder.server.crm.CustomerGateway;
import de.prinonor.powerfolder.server.crm.StripeCatalog;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PricingAPIServlet extends AbstractAPIServlet {

    /**
     * The nAccounts value is compared with an organization's maximum users. The storageGB value
     * drives sorting and the current-plan, too-small and free-registration checks. Both keys are
     * public constants.
     */
    public static final String METADATA_N_ACCOUNTS_KEY = "nAccounts";
    public static final String METADATA_STORAGE_GB_KEY = "storageGB";
    /**
     * A product is listed only when this key's value equals "cloud", ignoring case, so "Cloud"
     * also qualifies.
     */
    private static final String METADATA_CATEGORY_KEY = "category";
    private static final String METADATA_CATEGORY_CLOUD = "cloud";
    /**
     * Only a value that parses to the integer 1 marks a product as highlighted.
     */
    private static final String METADATA_HIGHLIGHT_KEY = "highlight";

    public PricingAPIServlet(Controller controller) {
        super(controller);
    }

    /**
     * GET and POST go through the same action dispatch, so either verb reaches the same action
     * methods.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        callActionMethod(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        callActionMethod(req, resp);
    }

    /**
     * Returns whatever StripePortal.isConfigured reports for this controller; the request itself
     * is not inspected.
     */
    public boolean getAllAllowed(HttpServletRequest req, HttpServletResponse res) {
        return StripePortal.isConfigured(getController());
    }

    /**
     * Returns the Stripe catalog:
     * [
     *   { "name": "Plan", "monthly": { "price": 12.99, "priceId": "...", "desc": "...", "metadata": {...}} },
     *   ...
     * ]
     */
    public void getAll(HttpServletRequest req, HttpServletResponse res)
            throws IOException, JSONException {
        // A StripeException from listing products or prices becomes a 500 carrying the Stripe
        // message, and nothing partial is sent.
        try {
            // The account may be null for anonymous callers. The defaults below then apply:
            // storage 0, one seat and 0 GB used, so no product is flagged too small.
            Account account = getAccount();
            StripeCatalog catalog = getDAOProvider().getStripeSubscriptionService();
            // Products with a missing or unparseable storageGB sort last, because their sort key
            // is Long.MAX_VALUE.
            List<Product> products = catalog.listProducts();

            // Sort by storage metadata "storageGB"
            products.sort(Comparator.comparingLong(this::getStorageSizeFromMetadata));

            // Current subscribed resources of the account
            long asTotal = 0;
            // One seat selects the storage comparison in isIsCurrentPlan, and more than one seat
            // selects the nAccounts comparison. Only admins of their own organization can raise
            // this above 1.
            int gsTotal = 1;
            float spaceInGBUsed = 0;
            if (account != null) {
                asTotal = account.getOSSubscription().getStorageSizeGB();
                // Dividing by 2^30 turns the used-space count into GB as a float, so 1610612736
                // gives 1.5.
                spaceInGBUsed = collectAccountDetails(account).getSpaceUsed() / 1073741824F;
                if (account.isMemberOfOrganization() &&
                        account.isAdminOfOwnOrganization()) {
                    Organization o = getDAOProvider().getOrganizationDAO()
                            .findByOID(account.getOrganizationOID());
                    // If no organization is found, the seat count stays 1 and the plan is matched
                    // by storage instead.
                    if (o != null) {
                        gsTotal = o.getMaxUsers();
                    }
                }
            }

            JSONArray arr = new JSONArray();
            for (Product prod : products) {
                // Non-cloud products are skipped before any price lookup, so they add no Stripe
                // price calls.
                if (!isCloudProduct(prod)) {
                    continue;
                }
                JSONObject jsonProd = new JSONObject();
                jsonProd.put("name", prod.getName());

                // Product images
                if (prod.getImages() != null && !prod.getImages().isEmpty()) {
                    JSONArray images = new JSONArray();
                    for (String image : prod.getImages()) {
                        images.put(image);
                    }
                    jsonProd.put("images", images);
                }

                // Marketing features
                if (prod.getMarketingFeatures() != null && !prod.getMarketingFeatures().isEmpty()) {
                    JSONArray features = new JSONArray();
                    for (Product.MarketingFeature feature : prod.getMarketingFeatures()) {
                        if (feature != null && feature.getName() != null) {
                            features.put(feature.getName());
                        }
                    }
                    jsonProd.put("marketingFeatures", features);
                }

                // Current plan, too small plan, highlighted plan indicator
                boolean isCurrentPlan = isIsCurrentPlan(prod, asTotal, gsTotal);
                boolean isPlanTooSmall = isPlanTooSmall(prod, spaceInGBUsed);
                boolean isHighlightedPlan = isHighlightedProduct(prod);
                jsonProd.put("isCurrentPlan", isCurrentPlan);
                // isDisabled is true when the plan's storage is below what the account already
                // uses, e.g. a 100 GB plan against 120.5 GB used.
                jsonProd.put("isDisabled", isPlanTooSmall);
                jsonProd.put("isHighlighted", isHighlightedPlan);

                // All prices for this product
                List<Price> prices = catalog.listPrices(prod.getId());
                // Both intervals are read from the same price list. A product without a price for
                // an interval still gets a block, with price 0.
                JSONObject monthly = buildPriceJson(prices, "month", prod);
                JSONObject yearly = buildPriceJson(prices, "year", prod);

                // Build the price info by interval
                jsonProd.put("monthly", monthly);
                jsonProd.put("yearly", yearly);

                arr.put(jsonProd);
            }

            sendResultSet(req, res, arr);
        } catch (StripeException e) {
            sendMessageWithStatus(req, res, "Stripe error: " + e.getMessage(),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Always true, so checkout can be started without a logged-in account.
     */
    public boolean createCheckoutAllowed(HttpServletRequest req, HttpServletResponse res) {
        return true;
    }

    /**
     * Creates a Stripe checkout session for the given priceId.
     * Returns { sessionUrl: "..." }
     */
    public void createCheckout(HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        Account account = getAccount();

        String priceId = req.getParameter("priceId");
        // A blank priceId is rejected with 400 before any Stripe call is made.
        if (StringUtils.isBlank(priceId)) {
            sendMessageWithStatus(req, res, "Missing priceId", StatusCode.BAD_REQUEST);
            return;
        }

        // Early redirect for zero-cost registration product (before Stripe session creation)
        if (account == null) {
            try {
                StripeCatalog catalog = getDAOProvider().getStripeSubscriptionService();
                Price price = catalog.getPrice(priceId);
                if (price != null) {
                    Product product = catalog.getProduct(price.getProduct());
                    if (product != null && isFreeRegistrationProduct(product)) {
                        JSONObject redirectData = new JSONObject();
                        // This response carries redirectUrl instead of sessionUrl, so the client
                        // has to handle both shapes.
                        redirectData.put("redirectUrl", getURL("/register"));
                        sendJSONObject(req, res, redirectData);
                        return;
                    }
                }
            } catch (Exception e) {
                logWarning("redirect check failed: " + e.getMessage(), e);
            }
        }

        // Builds a subscription with one line item whose quantity starts at 1 and can be changed
        // from 1 to 100. Stripe fills the {CHECKOUT_SESSION_ID} placeholder in the success URL.
        SessionCreateParams.Builder params = SessionCreateParams.builder()
                .setMode(SessionCreateParams.Mode.SUBSCRIPTION)

                // qty steppers and line items
                .addLineItem(SessionCreateParams.LineItem.builder()
                        .setPrice(priceId)
                        .setQuantity(1L)
                        .setAdjustableQuantity(SessionCreateParams.LineItem.AdjustableQuantity.builder()
                                .setEnabled(true).setMinimum(1L).setMaximum(100L).build())
                        .build())

                .setSuccessUrl(getURL("/pricing?session_id={CHECKOUT_SESSION_ID}"))
                .setCancelUrl(getURL("/pricing?canceled=true"))

                .setBillingAddressCollection(SessionCreateParams.BillingAddressCollection.REQUIRED)
                .setAutomaticTax(SessionCreateParams.AutomaticTax.builder().setEnabled(true).build())
                .setAllowPromotionCodes(true);

        // Default payment methods (config-driven)
        addDefaultPaymentMethodTypes(params);

        // Pass customer if user is logged in and not an admin
        if (account != null && !account.hasPermission(AdminPermission.INSTANCE)) {
            // Only logged-in non-admin accounts get a Stripe customer attached, creating one when
            // none exists. The AUTO update settings let the address and name entered in checkout
            // be written back to that customer.
            CustomerGateway gw = getDAOProvider().getCustomerGateway();
            Customer cust = gw.findCustomer(account);
            if (cust == null) {
                cust = gw.createCustomer(account);
            }
            params.setCustomer(cust.getId());
            params.setCustomerUpdate(SessionCreateParams.CustomerUpdate.builder()
                    .setAddress(SessionCreateParams.CustomerUpdate.Address.AUTO)
                    .setName(SessionCreateParams.CustomerUpdate.Name.AUTO)
                    .build());
        }

        try {
            // On success only the hosted session URL is returned to the client.
            Session session = Session.create(params.build());
            JSONObject json = new JSONObject();
            json.put("sessionUrl", session.getUrl());
            sendJSONObject(req, res, json);
        } catch (StripeException e) {
            sendMessageWithStatus(req, res, "Stripe error: " + e.getMessage(),
                    StatusCode.INTERNAL_SERVER_ERROR);
        } catch (JSONException e) {
            sendMessageWithStatus(req, res, "JSON error: " + e.getMessage(),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
        // Tracking runs after the response is written, whether session creation succeeded or
        // failed. The early returns above skip it.
        AmplitudeTracker.getInstance().track(getAccount(), "checkout_started");
    }

    /**
     * Each configured entry is trimmed, upper-cased and matched against the PaymentMethodType
     * enum, so "card, sepa_debit" adds CARD and SEPA_DEBIT. An entry that does not match is logged
     * and skipped.
     */
    private void addDefaultPaymentMethodTypes(
            SessionCreateParams.Builder paramsBuilder
    ) {
        String[] paymentTypes = getDefaultPaymentTypes();
        for (String paymentType : paymentTypes) {
            try {
                paramsBuilder.addPaymentMethodType(SessionCreateParams.PaymentMethodType.valueOf(
                        paymentType.trim().toUpperCase()));
            } catch (Exception ignored) {
                logWarning("Unable to parse payment method type: " + paymentType +
                        ". from " + ConfigurationServerEntry.STRIPE_DEFAULT_PAYMENT_TYPES
                        .getValue(getController()));
            }
        }
    }

    /**
     * Null metadata means the product is not a cloud product.
     */
    public static boolean isCloudProduct(Product prod) {
        Map<String, String> metadata = prod.getMetadata();
        return metadata != null && METADATA_CATEGORY_CLOUD.equalsIgnoreCase(
                metadata.get(METADATA_CATEGORY_KEY));
    }

    /**
     * With more than one seat, the product matches when nAccounts equals the seat count: 5 seats
     * and "5" gives true. With exactly one seat, storageGB must equal the subscribed storage: 100
     * and "100" gives true. A seat count below 1, or unparseable metadata, gives false.
     */
    private static boolean isIsCurrentPlan(Product prod, long asTotal, int gsTotal) {
        Map<String, String> metadata = prod.getMetadata();
        if (metadata == null) {
            return false;
        }
        boolean isCurrentPlan = false;
        if (gsTotal > 1 && metadata.containsKey(METADATA_N_ACCOUNTS_KEY)) {
            try {
                int nAccounts = Integer.parseInt(metadata.get(METADATA_N_ACCOUNTS_KEY));
                if (nAccounts == gsTotal) {
                    isCurrentPlan = true;
                }
            } catch (NumberFormatException ignore) {
            }
        }
        if (gsTotal == 1 && metadata.containsKey(METADATA_STORAGE_GB_KEY)) {
            try {
                long storageGB = Long.parseLong(metadata.get(METADATA_STORAGE_GB_KEY));
                if (storageGB == asTotal) {
                    isCurrentPlan = true;
                }
            } catch (NumberFormatException ignore) {
            }
        }
        return isCurrentPlan;
    }
    /**
     * A product counts as the free registration plan only when it is a cloud product, its default
     * price has a zero or null amount, and its storageGB equals the configured registration size.
     * Any exception is logged and treated as not free.
     */
    private boolean isFreeRegistrationProduct(Product product) {
        try {
            if (product == null || !isCloudProduct(product)) {
                return false;
            }

            // Get the default price for this product
            de.prinonor.powerfolder.server.crm.StripeCatalog catalog = getDAOProvider().getStripeSubscriptionService();
            com.stripe.model.Price defaultPrice = catalog.getPrice(product.getDefaultPrice());
            if (defaultPrice == null) {
                return false;
            }

            // Check if price is €0
            double priceInEUR = 0.0;
            if (defaultPrice.getUnitAmount() != null) {
                // Stripe amounts are in minor units, so 0 stays 0.0 and 1299 becomes 12.99. A null
                // amount counts as free.
                priceInEUR = defaultPrice.getUnitAmount() / 100.0;
            }
            if (priceInEUR != 0.0) {
                return false; // Not a free plan
            }

            // Check if metadata contains storageGB matching registration storage
            Map<String, String> metadata = product.getMetadata();
            if (metadata == null || !metadata.containsKey(METADATA_STORAGE_GB_KEY)) {
                return false;
            }

            // Get the configured registration storage in GB
            long registerAccountMB = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(getController());
            // Integer division converts MB to GB, so 5120 MB gives 5 and 1536 MB gives 1.
            long registerAccountGB = registerAccountMB / 1024;

            // Exclude the 9999 GB registration setting
            if (registerAccountGB == 9999) {
                return false;
            }

            // Check if the storage matches registration storage
            long storageGB = Long.parseLong(metadata.get(METADATA_STORAGE_GB_KEY));
            return storageGB == registerAccountGB;
        } catch (Exception e) {
            logWarning("isFreeRegistrationProduct check failed: " + e.getMessage(), e);
            return false;
        }
    }
    /**
     * Missing or unparseable storageGB never disables a plan.
     */
    private boolean isPlanTooSmall(Product prod, float spaceInGBUsed) {
        Map<String, String> metadata = prod.getMetadata();
        if (metadata == null || !metadata.containsKey(METADATA_STORAGE_GB_KEY)) {
            return false;
        }
        try {
            long storageGB = Long.parseLong(metadata.get(METADATA_STORAGE_GB_KEY));
            return storageGB < spaceInGBUsed;
        } catch (NumberFormatException ignore) {
            return false;
        }
    }

    /**
     * Among recurring prices with the requested interval, the last one in the list wins.
     * Non-recurring prices are ignored. When none matches, the block keeps price 0, no priceId and
     * currency EUR.
     */
    private JSONObject buildPriceJson(List<Price> prices, String interval, Product product) throws JSONException {
        double price = 0;
        String priceId = null;
        String currency = "EUR";
        for (Price p : prices) {
            if (p.getRecurring() != null &&
                    interval.equalsIgnoreCase(p.getRecurring().getInterval())) {
                double raw = (p.getUnitAmount() != null) ? p.getUnitAmount() / 100.0 : 0;
                price = raw;
                priceId = p.getId();
                if (p.getCurrency() != null) {
                    // Stripe currency codes are lower case, so "eur" becomes "EUR".
                    currency = p.getCurrency().toUpperCase();
                }
            }
        }
        JSONObject obj = new JSONObject();
        obj.put("price", price);
        // org.json's put with a null value leaves the key out, so a product without a description
        // has no desc field.
        obj.put("desc", product.getDescription());
        obj.put("metadata", product.getMetadata());
        obj.put("priceId", priceId); // will be null if not available
        obj.put("currency", currency);
        // True only when this interval's chosen price is the product's default price.
        obj.put("priceIsDefault", product.getDefaultPrice() != null &&
                product.getDefaultPrice().equals(priceId));
        return obj;
    }

    /**
     * Sort key for getAll. Long.MAX_VALUE pushes products without usable storage metadata to the
     * end, and the stable list sort keeps their order as listed.
     */
    private long getStorageSizeFromMetadata(Product prod) {
        Map<String, String> metadata = prod.getMetadata();
        if (metadata != null && metadata.containsKey(METADATA_STORAGE_GB_KEY)) {
            try {
                return Long.parseLong(metadata.get(METADATA_STORAGE_GB_KEY));
            } catch (NumberFormatException e) {
                return Long.MAX_VALUE;
            }
        }
        return Long.MAX_VALUE;
    }

    /**
     * Splits on commas followed by optional whitespace, so "card, paypal" yields "card" and
     * "paypal".
     */
    private String[] getDefaultPaymentTypes() {
        return ConfigurationServerEntry.STRIPE_DEFAULT_PAYMENT_TYPES
                .getValue(getController()).split(",\\s*");
    }

    /**
     * Values such as "01" also parse to 1 and count, while "yes" or " 1" do not.
     */
    private boolean isHighlightedProduct(Product prod) {
        Map<String, String> metadata = prod.getMetadata();
        if (metadata != null && metadata.containsKey(METADATA_HIGHLIGHT_KEY)) {
            try {
                return Integer.parseInt(metadata.get(METADATA_HIGHLIGHT_KEY)) == 1;
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
