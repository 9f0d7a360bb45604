/*
 * Read access to products and prices in the Stripe catalog; every method is declared to throw
 * StripeException.
 */
package de.prinonor.powerfolder.server.crm;

import com.stripe.exception.StripeException;
import com.stripe.model.Price;
import com.stripe.model.Product;

import java.util.List;

public interface StripeCatalog {
    List<Product> listProducts() throws StripeException;
    List<Price> listPrices(String productId) throws StripeException;
    Price getPrice(String priceId) throws StripeException;
    Product getProduct(String productId) throws StripeException;
}
