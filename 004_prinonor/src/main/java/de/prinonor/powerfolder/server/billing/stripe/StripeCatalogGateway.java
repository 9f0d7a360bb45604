/*
 * Read-only access to the Stripe product catalog: listings are limited to active products and to
 * the active prices of one product, and single objects are fetched by ID.
 */
package de.prinonor.powerfolder.server.billing.stripe;

import com.stripe.exception.StripeException;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.net.RequestOptions;
import com.stripe.param.PriceListParams;
import com.stripe.param.ProductListParams;

import de.prinonor.powerfolder.server.crm.StripeCatalog;

import java.util.List;

public class StripeCatalogGateway implements StripeCatalog {

    /**
     * Carries the secret key passed to the constructor; only the two listing calls use it.
     */
    private final RequestOptions requestOptions;

    public StripeCatalogGateway(String secretKey) {
        this.requestOptions = RequestOptions.builder().setApiKey(secretKey).build();
    }

    @Override
    public List<Product> listProducts() throws StripeException {
        // getData holds only the page returned by this single list request.
        return Product.list(
            ProductListParams.builder().setActive(true).build(),
            requestOptions
        ).getData();
    }

    @Override
    public List<Price> listPrices(String productId) throws StripeException {
        return Price.list(
            PriceListParams.builder().setProduct(productId).setActive(true).build(),
            requestOptions
        ).getData();
    }

    @Override
    public Price getPrice(String priceId) throws StripeException {
        // No request options are passed here or in getProduct, so both authenticate with the
        // library-wide Stripe.apiKey instead of the constructor's key.
        return Price.retrieve(priceId);
    }

    @Override
    public Product getProduct(String productId) throws StripeException {
        return Product.retrieve(productId);
    }
}
