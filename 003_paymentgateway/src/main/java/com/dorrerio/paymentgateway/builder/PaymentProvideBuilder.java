/*
 * Gives callers one shared object whose methods each take a StripeRequest and pass it unchanged to
 * the gateway held by PaymentGatewayFactory, returning the gateway's response. No state is kept
 * here besides the singleton itself. The gateway is looked up again on every call, so a replaced
 * factory instance is picked up at once. The singleton is created eagerly, and
 * getPaymentProviderInstance only rebuilds it under a lock if the field reads null.
 */
package com.dorrerio.paymentgateway.builder;

import com.dorrerio.paymentgateway.model.request.stripe.StripeRequest;
import com.dorrerio.paymentgateway.model.response.ProviderResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton builder that forwards payment operations to the payment gateway.
 */
public class PaymentProvideBuilder {
	private final static Logger logger = LogManager.getLogger(PaymentProvideBuilder.class);

	private PaymentProvideBuilder() {
	}

	/**
	 * Package-private and not final, so code in the same package can replace or clear it; it is
	 * created when the class loads.
	 */
	static PaymentProvideBuilder paymentProviderBuilder = new PaymentProvideBuilder();

	/**
	 * A StripeRequest is accepted where the gateway expects a ProviderRequest, so it must extend
	 * that type; the gateway still chooses the provider from the request's payment provider type.
	 * If the factory returns null, this and every other forwarding method throws
	 * NullPointerException.
	 */
	public ProviderResponse createCustomer(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().createCustomer(stripeRequest);
	}
	
	public ProviderResponse deleteCustomer(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().deleteCustomer(stripeRequest);
	}
	
	public ProviderResponse getProduct(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().getProduct(stripeRequest);
	}

	public ProviderResponse getPrice(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().getPrice(stripeRequest);
	}
	
	public ProviderResponse createProduct(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().createProduct(stripeRequest);
	}
	
	public ProviderResponse createSessionID(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().createSessionID(stripeRequest);
	}
	
	public ProviderResponse deleteCard(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().deleteCard(stripeRequest);
	}
	
	public ProviderResponse deleteCustomerAllCards(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().deleteCustomerAllCards(stripeRequest);
	}
	
	public ProviderResponse createPricing(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().createPricing(stripeRequest);
	}

	public ProviderResponse createInvoice(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().createInvoice(stripeRequest);
	}
	
	public ProviderResponse payInvoice(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().payInvoice(stripeRequest);
	}

	public ProviderResponse getInvoice(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().getInvoice(stripeRequest);
	}
	
	public ProviderResponse getPaymentInfo(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().getPaymentInfo(stripeRequest);
	}
	
	public ProviderResponse sendInvoiceOrReceipt(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().sendInvoiceOrReceipt(stripeRequest);
	}
	
	public ProviderResponse getCards(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().getCards(stripeRequest);
	}
	
	/**
	 * The only method whose name differs from the gateway call it makes: it forwards to
	 * setupDefaultCard.
	 */
	public ProviderResponse makeItDefaultCard(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().setupDefaultCard(stripeRequest);
	}
	
	public ProviderResponse getInvoiceStatus(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().getInvoiceStatus(stripeRequest);
	}

	public ProviderResponse findCustomerByEmail(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().findCustomerByEmail(stripeRequest);
	}
	
	public ProviderResponse getInvoiceHistory(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().getInvoiceHistory(stripeRequest);
	}
	
	/**
	 * The request is still passed, although the default gateway uses it only to pick the provider
	 * and then calls getAPIkeys on that provider with no arguments.
	 */
	public ProviderResponse getAPIkeys(StripeRequest stripeRequest) {
		return PaymentGatewayFactory.getPaymentgatewayInstance().getAPIkeys(stripeRequest);
	}
	
	public ProviderResponse createTaxRegistration(StripeRequest stripeRequest) {
        return PaymentGatewayFactory.getPaymentgatewayInstance().createTaxRegistration(stripeRequest);
    }
	
	public ProviderResponse updateCustomer(StripeRequest paymentRequest) {
	  return PaymentGatewayFactory.getPaymentgatewayInstance().updateCustomer(paymentRequest);
  }
	
	/**
	 * Returns the eagerly created instance; the synchronized path runs only when the field reads
	 * null, and the null check itself is not synchronized.
	 */
	public static PaymentProvideBuilder getPaymentProviderInstance() {
		if (paymentProviderBuilder != null) {
			return paymentProviderBuilder;
		} else
			return getPaymentProviderBuilder();
	}

	/**
	 * On an exception during construction, prints the trace and returns null, leaving the field
	 * null so a later call retries.
	 */
	private static synchronized PaymentProvideBuilder getPaymentProviderBuilder() {
		try {
			logger.info("PaymentProvideBuilder initiated ..");
			paymentProviderBuilder = new PaymentProvideBuilder();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return paymentProviderBuilder;
	}
}
