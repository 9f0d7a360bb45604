/*
 * Wraps the Stripe Java library behind the gateway's ProviderService contract. Most service
 * operations follow one pattern: validate the fields they need from a StripeRequest, call Stripe's
 * static model APIs, write the returned ids, links or objects back into that same request, and
 * return it inside a StripeResponse with a StatusDetails code. Errors are mostly caught inside
 * each operation and turned into a FAIL status with null data instead of being thrown. The only
 * shared state is the process-wide Stripe.apiKey, set once when the class loads, and one eagerly
 * built instance. Invoice work chains several calls in a fixed order: clear pending items, create
 * coupons, create the invoice and its lines, finalize, then re-read the totals.
 */
package com.dorrerio.paymentgateway.service.impl;

import com.dorrerio.paymentgateway.model.constant.Constant;
import com.dorrerio.paymentgateway.model.exception.CardException;
import com.dorrerio.paymentgateway.model.exception.CustomerException;
import com.dorrerio.paymentgateway.model.exception.InvoiceException;
import com.dorrerio.paymentgateway.model.exception.PricingException;
import com.dorrerio.paymentgateway.model.exception.ProductException;
import com.dorrerio.paymentgateway.model.exception.SessionException;
import com.dorrerio.paymentgateway.model.exception.StatusEnum;
import com.dorrerio.paymentgateway.model.request.stripe.CardInfo;
import com.dorrerio.paymentgateway.model.request.stripe.KeyInfo;
import com.dorrerio.paymentgateway.model.request.stripe.PaymentInfo;
import com.dorrerio.paymentgateway.model.request.stripe.PriceInfo;
import com.dorrerio.paymentgateway.model.request.stripe.StripeRequest;
import com.dorrerio.paymentgateway.model.response.Invoices;
import com.dorrerio.paymentgateway.model.response.StatusDetails;
import com.dorrerio.paymentgateway.model.response.stripe.PaymentMethodInfo;
import com.dorrerio.paymentgateway.model.response.stripe.StripeCustomerResponse;
import com.dorrerio.paymentgateway.model.response.stripe.StripeInvoiceResponse;
import com.dorrerio.paymentgateway.model.response.stripe.StripePaymentsResponse;
import com.dorrerio.paymentgateway.model.response.stripe.StripePriceResponse;
import com.dorrerio.paymentgateway.model.response.stripe.StripeProductResponse;
import com.dorrerio.paymentgateway.model.response.stripe.StripeResponse;
import com.dorrerio.paymentgateway.service.ProviderService;
import com.dorrerio.paymentgateway.utility.TaxRegistrationUtility;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Address;
import com.stripe.model.Charge;
import com.stripe.model.Coupon;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceCollection;
import com.stripe.model.InvoiceItem;
import com.stripe.model.InvoiceItemCollection;
import com.stripe.model.PaymentIntent;
import com.stripe.model.PaymentMethod;
import com.stripe.model.PaymentMethodCollection;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.model.Refund;
import com.stripe.model.checkout.Session;
import com.stripe.model.tax.Registration;
import com.stripe.param.CouponCreateParams;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.CustomerListParams;
import com.stripe.param.CustomerUpdateParams;
import com.stripe.param.InvoiceCreateParams;
import com.stripe.param.InvoiceItemCreateParams;
import com.stripe.param.InvoiceItemListParams;
import com.stripe.param.InvoiceListParams;
import com.stripe.param.InvoicePayParams;
import com.stripe.param.InvoiceRetrieveParams;
import com.stripe.param.PaymentMethodDetachParams;
import com.stripe.param.PaymentMethodListParams;
import com.stripe.param.PriceCreateParams;
import com.stripe.param.PriceSearchParams;
import com.stripe.param.ProductCreateParams;
import com.stripe.param.RefundCreateParams;
import com.stripe.param.checkout.SessionCreateParams;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-call state, only static fields. Every Stripe call goes through the library's static
 * methods and its global API key, so one instance can serve all callers.
 */
public class StripeProviderServiceImpl implements ProviderService<StripeRequest, StripeResponse> {
	/**
	 * Built during class initialization, before getInstance can be called. getInstance therefore
	 * normally returns this object without entering the synchronized path.
	 */
	static StripeProviderServiceImpl stripeProviderServiceInstace = new StripeProviderServiceImpl();
	private static final Logger logger = LogManager.getLogger(StripeProviderServiceImpl.class);

	/**
	 * Read once from Constant. The secret key authenticates every Stripe call this class makes,
	 * and getAPIkeys returns both keys to its caller.
	 */
	private static final String stripe_secret_key = Constant.STRIPE_SECRET_KEY;
	private static final String stripe_public_key = Constant.STRIPE_PUBLIC_KEY;

	static {

		// Stripe.apiKey is a static field of the Stripe library. Setting it here configures
		// authentication for every Stripe call in this JVM that does not pass its own request
		// options.
		Stripe.apiKey = stripe_secret_key;

	}

	/**
	 * Private, so instances come only from the static field initializer or from
	 * getStripeImplementation.
	 */
	private StripeProviderServiceImpl() {

	}

	/**
	 * Returns the eagerly built instance. The other branch runs only if the package-visible static
	 * field has been set to null, and then a new instance is created under the class lock.
	 */
	public static StripeProviderServiceImpl getInstance() {

		if (stripeProviderServiceInstace != null) {
			return stripeProviderServiceInstace;
		} else {
			return getStripeImplementation();
		}
	}

	/**
	 * Synchronized on the class, so concurrent callers create instances one at a time. Each run
	 * replaces the shared field with a new object. If construction throws, the error is logged and
	 * null is returned instead of an exception.
	 */
	private static synchronized StripeProviderServiceImpl getStripeImplementation() {
		try {
			logger.trace("Stripe provider implementation created.");
			stripeProviderServiceInstace = new StripeProviderServiceImpl();
			return stripeProviderServiceInstace;
		} catch (Exception e) {
			logger.error("Failed to initialize the Stripe provider implementation: {}.", e);
			return null;
		}

	}

	/**
	 * Finds at most one Stripe customer with the given email and writes that customer's id into
	 * the request's customer object. The request itself is returned as the data. A missing or
	 * empty email, or an email with no match, gives a 500 FAIL status whose message is the
	 * exception text.
	 */
	@Override
	public StripeResponse findCustomerByEmail(StripeRequest request) {
		StripeCustomerResponse response = new StripeCustomerResponse();
		try {
			// The checks run from the outside in, so a null request or a null customer is caught
			// before any getter is called on it.
			if (request == null || request.getCustomerInfo() == null || request.getCustomerInfo().getCustomer() == null
					|| request.getCustomerInfo().getCustomer().getEmail() == null
					|| request.getCustomerInfo().getCustomer().getEmail().isEmpty()) {
				logger.error("Request or customer details are null. Cannot proceed for further details.");
				throw new CustomerException("Customer email id is mandatory for fetching the Customer.");
			}
			logger.trace("Fetch the customer details through email: {}.", request.getCustomerInfo().getCustomer().getEmail());

			// With a limit of 1, when several customers share the email only the first one Stripe
			// returns is used. The others are never seen.
			CustomerListParams params = CustomerListParams.builder().setEmail(request.getCustomerInfo().getCustomer().getEmail())
					.setLimit(1l).build();

			List<Customer> customers = Customer.list(params).getData();
			if (customers == null || customers.isEmpty()) {
				logger.error("No Customer found with this email: {}.", request.getCustomerInfo().getCustomer().getEmail());
				throw new CustomerException("Customer not found for " + request.getCustomerInfo().getCustomer().getEmail());
			} else {
				logger.debug("Customer details found with this email: {} | Customer Details: {}.",
						request.getCustomerInfo().getCustomer().getEmail(), customers);
				// The request object doubles as the response payload, so the caller reads the
				// found id from the same customer instance it sent.
				request.getCustomerInfo().getCustomer().setId(customers.get(0).getId());
				logger.info("Successfully fetched the customer: {} for email: {}.",
						request.getCustomerInfo().getCustomer().getId(), request.getCustomerInfo().getCustomer().getEmail());
				StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
						"Customer found in the Stripe provider system.");
				response.setStatus(status);
				response.setData(request);
			}
		} catch (Exception e) {
			logger.error("Exception occurred during fetching the customer via email address .Reason, ", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

	/**
	 * Creates a new Stripe customer from name, email and a full address; line2 is the only
	 * optional address part. The new customer id is stored back in the request. Validation errors
	 * and Stripe errors both lead to a 500 FAIL status with null data.
	 */
	@Override
	public StripeResponse createCustomer(StripeRequest request) {
		StripeCustomerResponse response = new StripeCustomerResponse();

		try {
			if (request == null || request.getCustomerInfo() == null || request.getCustomerInfo().getCustomer() == null) {
				logger.error("Request or customer details are null. Cannot proceed with customer creation.");
				throw new CustomerException("Customer details are mandatory.");
			}
			// Every address part except line2 must be non-null. Empty strings are rejected only
			// for email and name, not for address fields.
			if (request.getCustomerInfo().getCustomer().getEmail() == null || request.getCustomerInfo().getCustomer().getEmail().isEmpty()
					|| request.getCustomerInfo().getCustomer().getName() == null
					|| request.getCustomerInfo().getCustomer().getName().isEmpty()
					|| request.getCustomerInfo().getCustomer().getAddress() == null
					|| request.getCustomerInfo().getCustomer().getAddress().getLine1() == null
					|| request.getCustomerInfo().getCustomer().getAddress().getCity() == null
					|| request.getCustomerInfo().getCustomer().getAddress().getState() == null
					|| request.getCustomerInfo().getCustomer().getAddress().getPostalCode() == null
					|| request.getCustomerInfo().getCustomer().getAddress().getCountry() == null) {
				logger.error("Name , email and address are mandatory.");
				throw new CustomerException("Customer name,email and address are mandatory.");
			}
			logger.trace("Request for creating the customer: {}.", request.getCustomerInfo());
			if (request.getCustomerInfo().getCustomer().getAddress() == null) {
				logger.debug("Address not found, creating empty object for address.");
				request.getCustomerInfo().getCustomer().setAddress(new Address());
			}

			// An empty Tax block is sent and the 'tax' field is expanded, so Stripe returns the
			// customer with its tax details filled in rather than as a bare reference.
			CustomerCreateParams createparams = CustomerCreateParams.builder()
					.setEmail(request.getCustomerInfo().getCustomer().getEmail())
					.setName(request.getCustomerInfo().getCustomer().getName())
					.setAddress(CustomerCreateParams.Address.builder()
							.setLine1(request.getCustomerInfo().getCustomer().getAddress().getLine1())
							.setLine2(request.getCustomerInfo().getCustomer().getAddress().getLine2())
							.setCity(request.getCustomerInfo().getCustomer().getAddress().getCity())
							.setState(request.getCustomerInfo().getCustomer().getAddress().getState())
							.setCountry(request.getCustomerInfo().getCustomer().getAddress().getCountry())
							.setPostalCode(request.getCustomerInfo().getCustomer().getAddress().getPostalCode()).build())
					.setTax(CustomerCreateParams.Tax.builder().build()).addExpand("tax").build();

			logger.debug("Creating customer using params on Stripe.");
			// Each call creates a new customer. Nothing here looks for an existing customer with
			// the same email, so callers that want to reuse a customer should call
			// findCustomerByEmail first.
			Customer customer = Customer.create(createparams);

			request.getCustomerInfo().getCustomer().setId(customer.getId());
			logger.info("Customer is successfully created on stripe with Name: {} and Email: {}.",
					request.getCustomerInfo().getCustomer().getName(), request.getCustomerInfo().getCustomer().getEmail());

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS, "Customer created.");
			response.setStatus(status);
			response.setData(request);
		} catch (Exception e) {
			logger.error("Exception occurred during the Customer creation: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}

		return response;
	}

	/**
	 * Deletes the Stripe customer whose id is in the request, then sets that id to null in the
	 * request on success. A null or empty id is rejected before any Stripe call is made.
	 */
	@Override
	public StripeResponse deleteCustomer(StripeRequest request) {

		StripeCustomerResponse response = new StripeCustomerResponse();

		try {
			if (request == null || request.getCustomerInfo().getCustomer().getId() == null
					|| request.getCustomerInfo().getCustomer().getId().isEmpty()) {
				logger.error("Request and customer Id is null. Cannot proceed with deletion customer.");
				throw new CustomerException("Customer id is mandatory.");

			}
			logger.trace("Delete the customer with customer Id: {}.l", request.getCustomerInfo().getCustomer().getId());
			// Customer.retrieve raises a StripeException for an id Stripe does not know. The catch
			// below turns that into a 500 FAIL status carrying Stripe's message.
			Customer customer = Customer.retrieve(request.getCustomerInfo().getCustomer().getId());
			if (customer == null) {
				logger.error("Customer not found.");
				throw new CustomerException(request.getCustomerInfo().getCustomer().getId() + " not found in the system.");
			}
			logger.debug("Delete the customer: {}.", request.getCustomerInfo().getCustomer().getId());
			customer.delete();
			logger.info("Customer is successfully deleted: {}.", customer.getId());

			// Clearing the id tells the caller that the customer in the returned request no longer
			// exists in Stripe.
			request.getCustomerInfo().getCustomer().setId(null);
			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS, "deleted created.");

			response.setStatus(status);
			response.setData(request);
		} catch (Exception e) {
			logger.error("Exception occurred during the Customer deletion: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}

		return response;
	}

	/**
	 * Overwrites the name, email and address of an existing customer. The request's customer is
	 * then replaced with the updated Stripe object. The same fields as in createCustomer are
	 * required because the whole address is sent again rather than changed field by field.
	 */
	@Override
	public StripeResponse updateCustomer(StripeRequest request) {

		StripeResponse response = new StripeResponse();

		try {

			String customerId = request.getCustomerInfo().getCustomer().getId();

			if (request.getCustomerInfo() == null || request.getCustomerInfo().getCustomer() == null) {

				logger.error("Request or Customer details are null. Cannot proceed with customer creation.");
				throw new CustomerException("Customer details are mandatory.");
			}
			if (request.getCustomerInfo().getCustomer().getEmail() == null || request.getCustomerInfo().getCustomer().getEmail().isEmpty()
					|| request.getCustomerInfo().getCustomer().getName() == null
					|| request.getCustomerInfo().getCustomer().getName().isEmpty()
					|| request.getCustomerInfo().getCustomer().getAddress() == null
					|| request.getCustomerInfo().getCustomer().getAddress().getLine1() == null
					|| request.getCustomerInfo().getCustomer().getAddress().getCity() == null
					|| request.getCustomerInfo().getCustomer().getAddress().getState() == null
					|| request.getCustomerInfo().getCustomer().getAddress().getPostalCode() == null
					|| request.getCustomerInfo().getCustomer().getAddress().getCountry() == null) {

				logger.error("Name,Email and Address are mandatory for update the customer.");
				throw new CustomerException("Customer name,email and address are mandatory.");
			}

			// The customer is retrieved first because the update is made through the retrieved
			// instance's update method.
			Customer customer = Customer.retrieve(customerId);
			if (customer == null) {
				logger.error("Customer not found.");
				throw new IllegalArgumentException("Customer not found");
			}
			logger.trace("Updating the details of the customer for billing: {}.", request.getCustomerInfo().getCustomer());
			Address address = request.getCustomerInfo().getCustomer().getAddress();
			// Tax is sent empty again and 'tax' is expanded, so the returned customer shows its
			// tax status after the address change.
			CustomerUpdateParams params = CustomerUpdateParams.builder().setName(request.getCustomerInfo().getCustomer().getName())
					.setEmail(request.getCustomerInfo().getCustomer().getEmail())
					.setAddress(CustomerUpdateParams.Address.builder().setLine1(address.getLine1()).setLine2(address.getLine2())
							.setCity(address.getCity()).setState(address.getState())
							.setPostalCode(address.getPostalCode()).setCountry(address.getCountry()).build())
					.setTax(CustomerUpdateParams.Tax.builder().build())	.addExpand("tax")
					.build();	
			
			Customer updatedCustomer = customer.update(params);
			logger.debug("Customer params for updating the customer details.");
			// Replacing the customer object means the response carries Stripe's full record,
			// including the expanded tax details, and not only the fields the caller sent.
			request.getCustomerInfo().setCustomer(updatedCustomer);
			logger.info("Customer details is successfully updated: {}.", updatedCustomer);

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS, "Customer Updated.");

			response.setStatus(status);
			response.setData(request);
		} catch (Exception e) {
			logger.error("Exception occurred during the Customer deletion: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

	/**
	 * Retrieves a product by id and puts the Stripe object into the request. A 404 from Stripe is
	 * reported with status code 404 and a message naming the product id. Other Stripe errors keep
	 * Stripe's own status code and a general message.
	 */
	@Override
	public StripeResponse getProduct(StripeRequest request) {
		String response = null;
		StripeResponse stripeResponse = new StripeResponse();

		try {
			// Only StripeException is handled below. Any other exception thrown in this block
			// passes out of the method to the caller.
			Product product = Product.retrieve(request.getProductInfo().getProduct().getId());
			request.getProductInfo().setProduct(product);
			logger.debug("Checking existence of product with product ID: {}.", request.getProductInfo().getProduct().getId());
			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
					"Product already available in stripe.");
			stripeResponse.setStatus(status);
			stripeResponse.setData(request);

			return stripeResponse;

		} catch (StripeException e) {
			// Stripe's HTTP status is passed through as the response code, unlike the fixed 500
			// most other methods use.
			StatusDetails status = new StatusDetails(e.getStatusCode(), StatusEnum.FAIL,
					"Stripe exception occurred while checking product existence.");
			if (e.getStatusCode() == 404) {
				response = "Product does not exist in Stripe with the given product ID: " + request.getProductInfo().getProduct().getId();
				logger.error("Product does not exist in Stripe with the given product ID: {} due to error: {}.",
						request.getProductInfo().getProduct().getId(), e.getMessage());
				status.setMessage(response);
			} else {
				logger.error("Stripe exception occurred while checking product existence: {}.", e.getMessage());
			}
			stripeResponse.setStatus(status);
			stripeResponse.setData(null);
		}
		return stripeResponse;

	}

	/**
	 * Looks up a price by lookup key. A match fills priceId in the request. When nothing matches,
	 * the method still returns SUCCESS with priceId unchanged, so callers must check priceId, not
	 * the status, to tell the two cases apart.
	 */
	@Override
	public StripeResponse getPrice(StripeRequest request) {

		StripeResponse response = new StripeResponse();

		try {
			// Uses the search in retrievePriceByLookupKey because only the lookup key is known
			// here; a direct retrieve would need the price id.
			Price price = retrievePriceByLookupKey(request.getPriceInfo().getLookUpKey());

			if (price != null) {

				logger.debug("Price object already exist with lookupkey: {}.", request.getPriceInfo().getLookUpKey());
				request.getPriceInfo().setPriceId(price.getId());
				StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
						"Price already available.");
				response.setStatus(status);
				response.setData(request);
				return response;
			}

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
					"Price not available in stripe.");
			response.setStatus(status);
			response.setData(request);
			return response;

		} catch (StripeException e) {
			StatusDetails status = new StatusDetails(e.getStatusCode(), StatusEnum.FAIL,
					"Stripe exception occurred while checking product existence.");

			if (e.getStatusCode() == 404) {
				status.setMessage("Price does not exist in Stripe with the given price ID: " + request.getPriceInfo().getPriceId());
				logger.error("Price does not exist in Stripe with the given price ID: {} due to error: {}.", request.getPriceInfo().getPriceId(),
						e.getMessage());
			} else {
				logger.error("Stripe exception occurred while checking price existence: {}.", e.getMessage());
			}
			response.setStatus(status);
			response.setData(null);

		}
		return response;
	}

	/**
	 * Creates a product under an id chosen by the caller, together with a name and description. It
	 * first asks Utility.isProductAvailable whether the id is already taken, so calling it again
	 * with the same id returns SUCCESS and creates nothing.
	 */
	@Override
	public StripeResponse createProduct(StripeRequest request) {
		StripeProductResponse response = new StripeProductResponse();
		int productStatus = 0;
		try {

			if (request == null || request.getProductInfo() == null || request.getProductInfo().getProduct() == null
					|| request.getProductInfo().getProduct().getName() == null
					|| request.getProductInfo().getProduct().getName().isEmpty()
					|| request.getProductInfo().getProduct().getDescription() == null
					|| request.getProductInfo().getProduct().getDescription().isEmpty()) {
				logger.error("Request, name and description are null. Cannot proceed with product details.");
				throw new ProductException("Product Name and description are mandatory.");

			}

			// The id is required here because it becomes the Stripe product id. Other calls such
			// as getProduct and deleteProduct then find the product by that same id.
			if (request.getProductInfo().getProduct().getId() == null || request.getProductInfo().getProduct().getId().isEmpty()) {
				logger.error("Product Id is null. Cannot proceed with product Id.");
				throw new ProductException("Product ID is mandatory to create product in stripe provider.");
			}

			logger.trace("Create product with product Id: {}.", request.getProductInfo().getProduct().getId());

			// Only a result of 1 is treated as already present. Any other value goes on to create
			// the product.
			productStatus = Utility.isProductAvailable(request.getProductInfo().getProduct().getId());

			if (productStatus == 1) {
				logger.debug("Product is already available.");
				request.getProductInfo().getProduct().setId(request.getProductInfo().getProduct().getId());
				StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
						"Product already available in stripe provider.");
				response.setStatus(status);
				response.setData(request);
				return response;
			}

			// Sends the caller's id as the Stripe product id, so Stripe does not assign its own.
			ProductCreateParams productParams = ProductCreateParams.builder().setId(request.getProductInfo().getProduct().getId())
					.setName(request.getProductInfo().getProduct().getName())
					.setDescription(request.getProductInfo().getProduct().getDescription()).build();

			logger.debug("Creating the params for product.");

			Product product = Product.create(productParams);
			logger.info("Product is successfully created in Stripe provider: {}.", product.getId());
			request.getProductInfo().getProduct().setId(product.getId());

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
					"Product created in Stripe provider.");
			response.setStatus(status);
			response.setData(request);

		} catch (Exception e) {
			logger.error("Exception occurred during product: {}.", e.getMessage());
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

	/**
	 * Retrieves the product by id, deletes it, and returns the request unchanged. Unlike
	 * deleteCustomer, the product id is not cleared. A Stripe error from either the retrieve or
	 * the delete gives a 500 FAIL status.
	 */
	@Override
	public StripeResponse deleteProduct(StripeRequest request) {
		StripePriceResponse response = new StripePriceResponse();

		try {

			if (request == null || request.getProductInfo() == null) {
				logger.error("Request and product Info are null.Cannot proceed to deleting the product.");
				throw new ProductException("Product details are mandatory.");

			}

			// The id is checked only for null; an empty id reaches Product.retrieve and fails
			// there.
			if (request.getProductInfo().getProduct() == null || request.getProductInfo().getProduct().getId() == null) {
				logger.error("Product Id is null. Cannot proceed with product Id.");
				throw new ProductException("Product ID is mandatory.");
			}
			logger.trace("Delete the product: {}.", request.getProductInfo().getProduct().getId());

			Product product = Product.retrieve(request.getProductInfo().getProduct().getId());
			logger.debug("Product retrieval done: {}.", product);
			product.delete();
			logger.info("Product is successfully deleted: {}.", product);

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS, "Product deleted.");
			response.setStatus(status);
			response.setData(request);

		} catch (Exception e) {
			logger.error("Exception occurred during deleted Product: {}.", e.getMessage());
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);

		}

		return response;
	}

	/**
	 * Finds the price whose lookup_key exactly equals the given key. It runs a Stripe price
	 * search, then checks each result for an exact match, so a search hit with a different key is
	 * never returned. Returns null when the result list is null or nothing matches.
	 */
	private static Price retrievePriceByLookupKey(String lookupKey) throws StripeException {

		logger.trace("Retrieve price by lookup key: {}.", lookupKey);
		// Escape backslashes and quotes so the key stays a single quoted search term
		String escapedLookupKey = lookupKey == null ? null : lookupKey.replace("\\", "\\\\").replace("'", "\\'");
		// The key is wrapped in single quotes to build a Stripe search query. For example, the key
		// basic_monthly gives lookup_key:'basic_monthly', and with the escaping above the key
		// o'clock gives lookup_key:'o\'clock'.
		PriceSearchParams priceSearchParams = PriceSearchParams.builder().setQuery("lookup_key:'" + escapedLookupKey + "'").build();
		List<Price> priceList = Price.search(priceSearchParams).getData();
		if (priceList == null) {
			logger.debug("No price found by this lookup key: {}.", lookupKey);
			return null;
		}
		for (Price price : priceList) {
			// The argument is the receiver of equals, so callers must pass a non-null key.
			// createPricing rejects null and empty keys before calling this.
			if (lookupKey.equals(price.getLookupKey())) {
				logger.info("Price object found: {}.", price);
				return price;
			}
		}
		logger.info("No price Object found");
		return null;

	}

	/**
	 * Creates a USD price for an existing product, identified by a lookup key. If a price with
	 * that lookup key already exists, its id is returned and nothing is created. The unit price
	 * must be positive and is given in major units.
	 */
	@Override
	public StripeResponse createPricing(StripeRequest request) {

		StripePriceResponse response = new StripePriceResponse();

		try {

			// Currency is compared ignoring case, so "usd" passes. compareTo with zero rejects
			// both 0 and negative unit prices.
			if (request == null || request.getPriceInfo() == null || request.getPriceInfo().getCurrency() == null
					|| !request.getPriceInfo().getCurrency().equalsIgnoreCase("USD")
					|| request.getPriceInfo().getUnitPrice() == null || request.getPriceInfo().getLookUpKey() == null
					|| request.getPriceInfo().getLookUpKey().isEmpty()
					|| request.getPriceInfo().getUnitPrice().compareTo(new BigDecimal("0")) <= 0
					|| request.getPriceInfo().getProductId() == null || request.getPriceInfo().getProductId().isEmpty()) {
				logger.error(
						"Request, product Id,Currency and unit amount are null.Cannot proceed to creation the price.");
				throw new PricingException("Product ID,Currency,Unit amount are mandatory.");
			}

			logger.trace("Creating the price with price info: {}.", request.getPriceInfo());

			// The lookup key acts as the idempotency key for prices. A repeat call with the same
			// key returns the existing price id even when the amount or product in the request
			// differ.
			Price priceObj = retrievePriceByLookupKey(request.getPriceInfo().getLookUpKey());

			if (priceObj != null) {
				logger.debug("Price object already exist with lookupkey: {}.", request.getPriceInfo().getLookUpKey());
				request.getPriceInfo().setPriceId(priceObj.getId());
				StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
						"Price already available.");
				response.setStatus(status);
				response.setData(request);
				return response;
			}

			// Stripe expects amounts in the smallest currency unit, so the unit price is
			// multiplied by 100. For example, 19.99 becomes 1999.00. It is sent as a decimal
			// amount, so a fractional cent such as 0.005 becomes 0.500 instead of being rounded.
			// The description is stored as the price's nickname.
			PriceCreateParams params = PriceCreateParams.builder().setCurrency(request.getPriceInfo().getCurrency())
					.setUnitAmountDecimal(request.getPriceInfo().getUnitPrice().multiply(new BigDecimal("100")))
					.setProduct(request.getPriceInfo().getProductId()).setNickname(request.getPriceInfo().getDescription())
					.setLookupKey(request.getPriceInfo().getLookUpKey()).build();

			logger.debug("Params for creating price at stripe.");
			Price price = Price.create(params);
			logger.info("Price created at stripe: {}.", price);
			request.getPriceInfo().setPriceId(price.getId());
			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS, "Price  created.");
			response.setStatus(status);
			response.setData(request);

		} catch (Exception e) {
			logger.error("Exception occurred during price creation: {}.", e.getMessage());
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);

		}
		return response;
	}

	/**
	 * Builds an invoice for one customer from a list of existing prices. Options are one
	 * invoice-wide coupon, fixed-amount coupons on single lines, and either automatic tax or one
	 * tax rate id applied to every line. The invoice is finalized and then fetched again, and its
	 * total, number and id are written back into the request.
	 */
	@Override
	public StripeResponse createInvoice(StripeRequest request) {

		StripeInvoiceResponse response = new StripeInvoiceResponse();

		boolean validRequest = true;
		try {
			if (request == null || request.getInvoiceInfo() == null || request.getInvoiceInfo().getCustomerId() == null
					|| request.getInvoiceInfo().getCustomerId().isEmpty() || request.getInvoiceInfo().getPriceInfo() == null) {

				logger.error("Missing essential invoice details.");
				throw new InvoiceException("Either price details or customer details are missing.");
			}

			// The percentage must be between 0 and 100 inclusive, and the amount off must not be
			// negative. Zero for both means no invoice-wide discount.
			if (request.getInvoiceInfo().getPercentageDiscount() < 0 || request.getInvoiceInfo().getPercentageDiscount() > 100
					|| request.getInvoiceInfo().getAmountOff() < 0) {
				logger.error("Invalid discount parameters.");
				throw new InvoiceException("Discount percentage should be between 1 to 100.");
			}

			// When automatic tax is off, a tax rate id is required because it is attached to every
			// line item below.
			if (!request.getInvoiceInfo().isAutomaticTax()
					&& (request.getInvoiceInfo().getTaxId() == null || request.getInvoiceInfo().getTaxId().isEmpty())) {
				logger.error("Tax Id is necessary if automatic tax is not available.");
				throw new InvoiceException("Tax Id is necessary if automatic tax is false.");
			}

			// Each price line must have currency exactly "USD" (case-sensitive, unlike
			// createPricing), a positive quantity, and both a product id and a price id. The first
			// bad line stops the scan, and the whole request is rejected.
			for (PriceInfo priceObj : request.getInvoiceInfo().getPriceInfo()) {
				if (priceObj.getCurrency() == null || !priceObj.getCurrency().equals("USD")
						|| priceObj.getQuantity() <= 0 || priceObj.getProductId() == null || priceObj.getProductId().isEmpty()
						|| priceObj.getPriceId() == null || priceObj.getPriceId().isEmpty()) {
					validRequest = false;
					break;
				}
			}

			if (!validRequest) {
				logger.error("Pricing list is not accurate in Invoice Request.");
				throw new InvoiceException("pricing list is not accurate in Invoice Request.");
			}

			logger.trace("Request for invoice creation: {}.", request.getInvoiceInfo());

			// Deletes the customer's pending invoice items before anything new is created, so
			// items left over from an earlier run are gone before this invoice's lines are added.
			clearInvoiceItems(request.getInvoiceInfo().getCustomerId());

			LocalDateTime ldt = LocalDateTime.now(ZoneOffset.UTC);
			long newDate = ldt.plusMinutes(2).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
			newDate = newDate / 1000; // milliseconds to seconds

			InvoiceCreateParams invoiceParams = null;

			// A missing metadata map is replaced with an empty one before it is passed to
			// putAllMetadata.
			if (request.getInvoiceInfo().getMap() == null) {
				logger.error("Invoice information is null.");
				request.getInvoiceInfo().setMap(new HashMap<>());
			}
			// With SEND_INVOICE and daysUntilDue, Stripe does not charge the customer
			// automatically; the invoice stays open until it is paid. payInvoice is the method
			// that charges it later.
			InvoiceCreateParams.Builder invoiceCreateParamsBuilder = InvoiceCreateParams.builder()
					.setCustomer(request.getInvoiceInfo().getCustomerId())
					.setCurrency(request.getInvoiceInfo().getCurrency())
					.setCollectionMethod(InvoiceCreateParams.CollectionMethod.SEND_INVOICE)
					.setDaysUntilDue(request.getInvoiceInfo().getDaysUntilDue())
					.setDescription(request.getInvoiceInfo().getDescription())
					.setFooter("Thank you for your business!\nIf you have any questions about this invoice, please contact us at support@company.example or call (000) 000-000 \n\n\nsales@company.example\nUS +1 000-000-0000\nIN +91-0000000000\nSupport +1-000-000-0000 / +91-000-0000000\n")
					.putAllMetadata(request.getInvoiceInfo().getMap())
					.setAutomaticTax(InvoiceCreateParams.AutomaticTax.builder().setEnabled(request.getInvoiceInfo().isAutomaticTax()).build());

			// A percentage discount takes priority over an amount discount when both are set. For
			// example, 10 percent together with 500 off produces only the 10 percent coupon.
			if (request.getInvoiceInfo().getPercentageDiscount() != 0 || request.getInvoiceInfo().getAmountOff() != 0) {

				Coupon coupon = null;

				if (request.getInvoiceInfo().getPercentageDiscount() > 0) {
					coupon = createPercentageDiscountCoupon(request.getInvoiceInfo().getPercentageDiscount(),
							request.getInvoiceInfo().getCouponName(), request.getInvoiceInfo().getCurrency());
				} else if (request.getInvoiceInfo().getAmountOff() > 0) {
					coupon = createAmountDiscountCoupon(request.getInvoiceInfo().getAmountOff(),
							request.getInvoiceInfo().getCouponName(), request.getInvoiceInfo().getCurrency());
				}
				if (coupon == null) {
					logger.error("Coupon is null.");
					throw new InvoiceException("coupon is null.");
				}
				// A new coupon with duration ONCE is created for every invoice, so no two invoices
				// share a coupon object.
				invoiceCreateParamsBuilder.addDiscount(
						InvoiceCreateParams.Discount.builder().setCoupon(coupon.getId()).build());

			}

			invoiceParams = invoiceCreateParamsBuilder.build();

			if (invoiceParams == null) {
				logger.error("InvoiceParams is null.");
				throw new InvoiceException("invoiceParams is null.");
			}
			logger.trace("Params for invoice creation created successfully.");

			// The invoice is created empty first. Line items are then attached to it by id in the
			// loop, so the invoice must exist before the loop runs.
			Invoice invoice = Invoice.create(invoiceParams);

			InvoiceItemCreateParams invoiceItemParams = null;
			for (PriceInfo priceObj : request.getInvoiceInfo().getPriceInfo()) {
				// Each line needs two extra Stripe reads: the price, to find its product, and the
				// product, to get the name used as the line description.
				Price p = Price.retrieve(priceObj.getPriceId());
				Product pp = Product.retrieve(p.getProduct());
				String description = pp.getName();

				// A suffix is added in parentheses. For example, a product named Support with the
				// suffix Q1 gives the description "Support (Q1)".
				if (priceObj.getSuffix() != null && !priceObj.getSuffix().isEmpty()) {
					description += " (" + priceObj.getSuffix() + ")";
				}

				InvoiceItemCreateParams.Builder invoiceItemParamsBuilder = InvoiceItemCreateParams.builder()
						.setCustomer(request.getInvoiceInfo().getCustomerId())
						.setCurrency(priceObj.getCurrency())
						.setPrice(priceObj.getPriceId())
						.setQuantity(priceObj.getQuantity())
						.setDescription(description)
						.setInvoice(invoice.getId());

				// Line discounts support only fixed amounts. Each one creates its own one-time
				// coupon in that line's currency, with the amount in the smallest unit.
				if (priceObj.getAmountOff() > 0) {
					Coupon coupon = createAmountDiscountCoupon(priceObj.getAmountOff(), priceObj.getCouponName(), priceObj.getCurrency());

					invoiceItemParamsBuilder.addDiscount(
							InvoiceItemCreateParams.Discount.builder().setCoupon(coupon.getId()).build());
				}

				// With automatic tax off, the same tax rate id is attached to each line, which is
				// why it was required during validation.
				if (!request.getInvoiceInfo().isAutomaticTax()) {
					logger.debug("If the automatic tax not present in the stripe");
					invoiceItemParamsBuilder.addTaxRate(request.getInvoiceInfo().getTaxId());
				}

				invoiceItemParams = invoiceItemParamsBuilder.build();

				// Each item is created and attached right away. If a later line fails, the earlier
				// items stay on the draft invoice, and the method reports FAIL.
				InvoiceItem.create(invoiceItemParams);
			}
			logger.debug("Params for invoice created successfully.");
			// Finalizing fixes the invoice lines and gives the invoice its number. It must come
			// after all items are added.
			invoice.finalizeInvoice();
			logger.info("Finalize the invoice: {}.", invoice);

			// The invoice is fetched again because the local object was loaded before the items
			// were added and the invoice was finalized, so its amount due and number would be out
			// of date.
			invoice = Invoice.retrieve(invoice.getId());
			Long totalAmount = invoice.getAmountDue();
			// Amount due is in cents. For example, 2599 becomes 25.99 through
			// processAmountFromGivenCurrency.
			BigDecimal amountInTargetCurrency = processAmountFromGivenCurrency(totalAmount,
					request.getInvoiceInfo().getCurrency());
			request.getInvoiceInfo().setTotalAmount(amountInTargetCurrency);
			request.getInvoiceInfo().setInvoiceNumber(invoice.getNumber());
			request.getInvoiceInfo().setInvoiceId(invoice.getId());

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
					"invoice  created for Customer " + request.getInvoiceInfo().getCustomerId() + ", Invoice Id "
							+ invoice.getId());
			response.setStatus(status);
			response.setData(request);

		} catch (Exception e) {
			logger.error("Exception occurred during invoice creation for customer: {}.", e.getMessage());

			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

	/**
	 * Converts an amount in the smallest currency unit into major units by dividing by 100,
	 * whatever the currency. For example, 12345 gives 123.45. BigDecimal.divide without a scale
	 * works because dividing a whole number by 100 always gives an exact decimal.
	 */
	private BigDecimal processAmountFromGivenCurrency(Long amount, String currency) {
		switch (currency.toUpperCase()) {
		case "USD":
			return BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(100));
		default:
			return BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(100));
		}
	}

	/**
	 * Finds the invoice's payment intent and copies its fields into a new PaymentInfo, turning the
	 * amount fields from cents into major units. An invoice with no payment intent returns SUCCESS
	 * with an empty PaymentInfo. A missing invoice id gives a 400 status, and a Stripe error gives
	 * 500.
	 */
	@Override
	public StripeResponse getPaymentInfo(StripeRequest request) {
		StripeInvoiceResponse response = new StripeInvoiceResponse();

		try {

			if (request == null || request.getInvoiceInfo() == null || request.getInvoiceInfo().getInvoiceId() == null
					|| request.getInvoiceInfo().getInvoiceId().isEmpty()) {

				throw new InvoiceException("Invoice ID is missing.");
			}

			// An unknown invoice id throws StripeException here, which the first catch maps to
			// 500.
			Invoice invoice = Invoice.retrieve(request.getInvoiceInfo().getInvoiceId());

			String paymentIntentId = invoice.getPaymentIntent();
			PaymentInfo paymentInfo = new PaymentInfo();

			if (paymentIntentId != null) {
				PaymentIntent paymentIntent = PaymentIntent.retrieve(paymentIntentId);

				// The cast to double happens before the division, so 1050 cents gives 10.5 rather
				// than the integer 10.
				paymentInfo.setAmount((double) (paymentIntent.getAmount()) / 100);
				paymentInfo.setAmountCapturable((double) (paymentIntent.getAmountCapturable()) / 100);
				paymentInfo.setAmountDetails(paymentIntent.getAmountDetails());
				paymentInfo.setAmountReceived((double) (paymentIntent.getAmountReceived()) / 100);
				paymentInfo.setApplication(paymentIntent.getApplication());
				paymentInfo.setCanceledAt(paymentIntent.getCanceledAt());
				paymentInfo.setCancellationReason(paymentIntent.getCancellationReason());
				paymentInfo.setCaptureMethods(paymentIntent.getCaptureMethod());
				paymentInfo.setCreated(paymentIntent.getCreated());
				paymentInfo.setCurrency(paymentIntent.getCurrency());
				paymentInfo.setCustomerId(paymentIntent.getCustomer());
				paymentInfo.setDescription(paymentIntent.getDescription());
				paymentInfo.setPaymentIntentId(paymentIntent.getId());
				paymentInfo.setInvoiceId(paymentIntent.getInvoice());
				paymentInfo.setLastPaymentError(paymentIntent.getLastPaymentError());
				paymentInfo.setNextAction(paymentIntent.getNextAction());
				paymentInfo.setOnBehalfOf(paymentIntent.getOnBehalfOf());
				paymentInfo.setPaymentMethodId(paymentIntent.getPaymentMethod());
				paymentInfo.setPaymentMethodOptions(paymentIntent.getPaymentMethodOptions());
				// Stripe returns the payment method types as a list; they are stored here as an
				// array.
				paymentInfo.setPaymentMethodTypes(paymentIntent.getPaymentMethodTypes().toArray(new String[0]));
				paymentInfo.setReceiptMail(paymentIntent.getReceiptEmail());
				paymentInfo.setStatus(paymentIntent.getStatus());
			}

			response.setData(paymentInfo);

			response.setStatus(new StatusDetails(200, StatusEnum.SUCCESS,
					"Payment information retrieved successfully."));

		} catch (StripeException e) {
			response.setStatus(new StatusDetails(500, StatusEnum.FAIL, e.getMessage()));
			response.setData(null);
		} catch (InvoiceException e) {
			response.setStatus(new StatusDetails(400, StatusEnum.FAIL, e.getMessage()));
			response.setData(null);
		}
		return response;
	}

	/**
	 * Opens a Stripe Checkout session in SETUP mode, which collects and saves a card for the
	 * customer without charging it. The session id and hosted URL are returned in the request.
	 * Both redirect URLs are required.
	 */
	@Override
	public StripeResponse createSessionID(StripeRequest request) {

		StripeResponse response = new StripeResponse();
		try {

			if (request == null || request.getCheckoutSessionInfo() == null
					|| request.getCheckoutSessionInfo().getSuccessUrl() == null
					|| request.getCheckoutSessionInfo().getSuccessUrl().isEmpty()
					|| request.getCheckoutSessionInfo().getCancelUrl() == null
					|| request.getCheckoutSessionInfo().getCancelUrl().isEmpty()) {

				logger.error("Request and session info are null.Cannot proceed to provide the session info.");
				throw new SessionException("Session not created");

			}
			logger.trace("Set up the parameters for creating a new Stripe checkout session: {}.",
					request.getCheckoutSessionInfo().getSessionId());
			SessionCreateParams params = SessionCreateParams.builder().setMode(SessionCreateParams.Mode.SETUP)
					.setBillingAddressCollection(SessionCreateParams.BillingAddressCollection.AUTO)
					.addPaymentMethodType(SessionCreateParams.PaymentMethodType.CARD)
					.setSuccessUrl(request.getCheckoutSessionInfo().getSuccessUrl() + "?session_id={CHECKOUT_SESSION_ID}")
					.setCancelUrl(request.getCheckoutSessionInfo().getCancelUrl())
					.setCustomer(request.getCheckoutSessionInfo().getCustId()).build();

			logger.debug("Params for checkout session created successfully.");
			Session session = Session.create(params);

			// The hosted URL is where the caller must send the user to enter card details. The
			// session id lets the success page find out which session finished.
			request.getCheckoutSessionInfo().setSessionUrl(session.getUrl());
			request.getCheckoutSessionInfo().setSessionId(session.getId());
			logger.info("Successfully session id is created: {}.", request.getCheckoutSessionInfo());
			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
					"Checkout session created successfully.");

			response.setData(request);
			response.setStatus(status);

		} catch (Exception e) {
			logger.error("Exception occurred during fetching the session: {}.", e);

			// Unlike most methods here, the failure message is fixed and does not include the
			// exception text; the cause is only logged.
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL,
					"Failed in creating checkout session.");

			response.setStatus(status);
			response.setData(null);

		}
		return response;

	}

	/**
	 * Detaches one payment method from the customer it belongs to instead of deleting it, then
	 * sets its id to null in the request on success.
	 */
	@Override
	public StripeResponse deleteCard(StripeRequest request) {
		StripeResponse response = new StripeResponse();
		try {
			if (request == null || request.getCardInfo() == null || request.getCardInfo().getPaymentMethodId() == null) {
				logger.error("Request or card info or PaymentMethod ID may be null. Cannot proceed with deletion of the card.");
				throw new CardException("PaymentMethod ID is mandatory.");
			}

			logger.trace("Delete the card with card ID: {}.", request.getCardInfo().getPaymentMethodId());
			// An unknown payment method id throws StripeException here, and the catch reports it
			// as a 500 FAIL status.
			PaymentMethod paymentMethod = PaymentMethod.retrieve(request.getCardInfo().getPaymentMethodId());

			if (paymentMethod == null) {
				logger.error("Card not found.");
				throw new CardException(request.getCardInfo() + " not found in the system.");
			}
			// Detach the card (payment method) from the customer
			logger.debug("Detaching the card: {}.", paymentMethod);
			PaymentMethodDetachParams params = PaymentMethodDetachParams.builder().build();
			// After detaching, the card can no longer be used for that customer's payments. The
			// returned object replaces the local one so the log shows its new state.
			paymentMethod = paymentMethod.detach(params);
			logger.info("Card is successfully detached: {}.", paymentMethod.getId());

			// Clear the payment method ID from the request object
			request.getCardInfo().setPaymentMethodId(null);

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS, "Card detached successfully.");
			response.setStatus(status);
			response.setData(request);
		} catch (Exception e) {
			logger.error("Exception occurred during the card detachment: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

	/**
	 * Detaches every card payment method Stripe lists for the customer. When there are none, the
	 * method returns SUCCESS with null data, so callers cannot assume data is present on success.
	 */
	@Override
	public StripeResponse deleteCustomerAllCards(StripeRequest request) {
		StripeResponse response = new StripeResponse();

		try {
			if (request == null || request.getCustomerInfo().getCustomer().getId() == null) {
				logger.error("Request or Customer ID is null. Cannot proceed with deletion of cards.");
				throw new CardException("Customer ID is mandatory.");
			}

			String customerId = request.getCustomerInfo().getCustomer().getId();
			logger.trace("Fetching all cards for customer ID: {}.", customerId);

			// Fetch all payment methods (cards) for the customer
			PaymentMethodListParams params = PaymentMethodListParams.builder().setCustomer(customerId)
					.setType(PaymentMethodListParams.Type.CARD).build();

			List<PaymentMethod> paymentMethods = PaymentMethod.list(params).getData();

			if (paymentMethods.isEmpty()) {
				logger.info("No cards found for the customer: {}.", customerId);
				StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
						"No cards found for the customer.");
				response.setStatus(status);
				response.setData(null);
				return response;
			}

			logger.info("Found {} card(s) for customer ID: {}. Proceeding with deletion.", paymentMethods.size(), customerId);

			// Iterate through each payment method and detach it
			for (PaymentMethod paymentMethod : paymentMethods) {
				logger.debug("Detaching card: {}.", paymentMethod.getId());
				PaymentMethodDetachParams detachParams = PaymentMethodDetachParams.builder().build();
				paymentMethod.detach(detachParams);
				logger.info("Card {} successfully detached.", paymentMethod.getId());
			}

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
					"All cards detached successfully.");
			response.setStatus(status);
			response.setData(request);

		} catch (Exception e) {
			logger.error("Exception occurred during deleting all cards: {}.", e.getMessage());
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

	/**
	 * Returns the configured public and secret keys inside a new StripeRequest. No Stripe call is
	 * made, so this fails only if building the objects fails.
	 */
	@Override
	public StripeResponse getAPIkeys() {

		StripeResponse response = null;
		try {
			logger.trace("Starting to set the keys.");
			StripeRequest stripeRequest = new StripeRequest();
			response = new StripeResponse();
			KeyInfo keyInfo = new KeyInfo();
			keyInfo.setSecretKey(stripe_secret_key);
			keyInfo.setPublicKey(stripe_public_key);

			logger.info("Fetch the API keys.");
			stripeRequest.setKeyInfo(keyInfo);

			StatusDetails statusDetails = new StatusDetails(200, StatusEnum.SUCCESS,
					"Keys retrieved successfully.");
			response.setStatus(statusDetails);
			response.setData(stripeRequest);

		} catch (Exception e) {
			logger.error("Exception occurred while receiving the keys: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);

		}
		return response;
	}

	/**
	 * Returns a list of invoice summaries: one entry when an invoice id is given, otherwise up to
	 * fetchLimit invoices for the customer. The invoice id wins when both ids are supplied. With
	 * neither id, the call fails.
	 */
	@Override
	public StripeResponse getInvoiceHistory(StripeRequest request) {

		StripeInvoiceResponse response = new StripeInvoiceResponse();
		Invoices invoices = null;
		List<Invoices> invoiceList = new ArrayList<>();

		try {
			if (request == null || request.getInvoiceInfo() == null) {
				logger.error("Request and null. Cannot proceed to get the invoice history.");
				throw new InvoiceException("invoice object is required.");
			}

			logger.trace("Getting the invoice history: {}.", request.getInvoiceInfo().getInvoiceId());

			String invoiceId = request.getInvoiceInfo().getInvoiceId();
			String customerId = request.getInvoiceInfo().getCustomerId();

			Invoice invoice = null;
			if (invoiceId != null && !invoiceId.isEmpty()) {
				logger.debug("Invoice id is not empty.");
				invoice = Invoice.retrieve(invoiceId);
				invoices = new Invoices();
				invoices.setAmountDue(invoice.getAmountDue());
				invoices.setCustId(invoice.getCustomer());
				invoices.setCreatedDate(invoice.getCreated());
				invoices.setStatus(invoice.getStatus());
				invoices.setInvoiceId(invoice.getId());
				// invoicePdf is the downloadable PDF and hostedInvoiceUrl is Stripe's hosted
				// invoice page. They are stored as the invoice link and the receipt link.
				invoices.setInvoiceLink(invoice.getInvoicePdf());
				invoices.setReceiptLink(invoice.getHostedInvoiceUrl());
				invoiceList.add(invoices);
			} else if (customerId != null && !customerId.isEmpty()) {
				logger.debug("Customer id is not empty.");
				// fetchLimit is passed to Stripe as the page size, so it caps how many invoices
				// one call returns. Stripe accepts limits from 1 to 100.
				InvoiceListParams params = InvoiceListParams.builder().setCustomer(customerId)
						.setLimit(request.getInvoiceInfo().getFetchLimit()).build();

				InvoiceCollection partnerInvoiceList = Invoice.list(params);

				if (partnerInvoiceList != null && partnerInvoiceList.getData() != null
						&& !partnerInvoiceList.getData().isEmpty()) {
					// One summary is built for each invoice in the order Stripe lists them. If the
					// customer has no invoices, the method returns SUCCESS with an empty list.
					for (Invoice invoiceObj : partnerInvoiceList.getData()) {
						invoices = new Invoices();
						invoices.setAmountDue(invoiceObj.getAmountDue());
						invoices.setCustId(invoiceObj.getCustomer());
						invoices.setCreatedDate(invoiceObj.getCreated());
						invoices.setInvoiceId(invoiceObj.getId());
						invoices.setInvoiceLink(invoiceObj.getInvoicePdf());
						invoices.setReceiptLink(invoiceObj.getHostedInvoiceUrl());
						invoiceList.add(invoices);
					}
				}
			} else {
				logger.error("Either invoiceId or customerId must be provided.");
				throw new InvoiceException("Either invoiceId or customerId must be provided.");
			}

			logger.debug("Get the invoice history: {}.", invoices);
			logger.info("Successfully getting the invoice history.");
			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
					"Invoice History fetched.");
			response.setStatus(status);
			response.setData(invoiceList);
		} catch (Exception e) {
			logger.error("Exception occurred during fetching the invoice: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;

	}

	/**
	 * Creates a one-time coupon that takes percentOff percent off. For example, 15 gives a 15
	 * percent coupon used on one invoice, as createInvoice does.
	 */
	public Coupon createPercentageDiscountCoupon(long percentOff, String couponName, String currency)
			throws StripeException {

		logger.trace("Set the parameters for creating the Percentage Discount coupon.");
		// The long is wrapped in a BigDecimal because Stripe's percent_off accepts fractions, even
		// though only whole percentages reach this method.
		CouponCreateParams params = CouponCreateParams.builder().setPercentOff(new BigDecimal(percentOff))
				.setDuration(CouponCreateParams.Duration.ONCE).setCurrency(currency)
				.setName(couponName).build();
		logger.debug("Params for percentage discount coupon created successfully.");
		Coupon coupon = Coupon.create(params);
		logger.info("Coupon created for percentage discount: {}.", coupon);
		return coupon;
	}

	/**
	 * Creates a one-time coupon for a fixed amount in the currency's smallest unit. For example,
	 * 500 with USD means 5.00 off.
	 */
	public Coupon createAmountDiscountCoupon(long amount, String couponName, String currency) throws StripeException {

		logger.trace("Set the parameters for creating the amount Discount coupon.");
		CouponCreateParams params = CouponCreateParams.builder().setAmountOff(amount).setDuration(CouponCreateParams.Duration.ONCE)
				.setCurrency(currency).setName(couponName).build();
		logger.debug("Params for Amount discount coupon created successfully.");
		Coupon coupon = Coupon.create(params);
		logger.info("Coupon created for amount discount: {}.", coupon);
		return coupon;

	}

	public Coupon createCoupon(String duration, Long amountOff, String currency) throws StripeException {

		logger.trace("Set the parameters while creating of the coupon.");
		CouponCreateParams params = CouponCreateParams.builder().setDurationInMonths(12l).setPercentOff(null).setCurrency(currency).build();
		logger.debug("Params for coupon created successfully.");
		Coupon coupon = Coupon.create(params);
		logger.info("Created the coupon: {}.", coupon);
		return coupon;
	}

	/**
	 * Sets the coupon on the customer record itself, so Stripe applies it to that customer rather
	 * than to a single invoice, unlike the coupons attached in createInvoice.
	 */
	public Customer applyCouponToCustomer(String customerId, String couponId) throws StripeException {
		logger.trace("Set the coupon Id while apply coupon to the customer.");
		CustomerUpdateParams params = CustomerUpdateParams.builder().setCoupon(couponId).build();
		logger.debug("Customer Params for coupon updated successfully.");
		Customer customer = Customer.retrieve(customerId).update(params);
		logger.info("Coupon applied to customer: {}.", customer);
		return customer;
	}

	/**
	 * Charges an existing invoice. If a payment method id is given, it pays with that method,
	 * first making it the customer's default when cardInfo asks for that. Otherwise it checks
	 * whether the customer has a default method, makes the first listed card the default if not,
	 * and then lets Stripe pay with the default.
	 */
	@Override
	public StripeResponse payInvoice(StripeRequest request) {

		StripeInvoiceResponse response = new StripeInvoiceResponse();

		try {
			if (request == null || request.getInvoiceInfo() == null || request.getInvoiceInfo().getInvoiceId() == null
					|| request.getInvoiceInfo().getInvoiceId().isEmpty()) {
				logger.error("Invoice ID is mandatory for paying invoice.");
				throw new InvoiceException("invoice id is mandatory for paying invoice.");
			}
			Invoice invoice = Invoice.retrieve(request.getInvoiceInfo().getInvoiceId());

			if (invoice == null) {
				logger.error("No invoice found.");
				throw new InvoiceException("No invoice found for Id ." + request.getInvoiceInfo().getInvoiceId());
			}

			InvoicePayParams payParams = null;

			if (request.getInvoiceInfo().getPaymentMethodID() != null
					&& !request.getInvoiceInfo().getPaymentMethodID().isEmpty()) {

				// setupDefaultCard returns a response instead of throwing, so a failure to set the
				// default does not stop the payment.
				if (request.getCardInfo() != null && request.getCardInfo().isMakeItDefault()) {
					setupDefaultCard(request);
				} else {
					logger.error("No card information received for setting as default.");
				}

				payParams = InvoicePayParams.builder().setPaymentMethod(request.getInvoiceInfo().getPaymentMethodID())
						.build();
			} else {
				logger.info("Payment method id is null.");
				Customer customerObj = null;

				try {
					// A failure to load the customer is tolerated. customerObj stays null,
					// getDefaultPaymentMethodId then returns null, and the fallback below runs.
					customerObj = Customer.retrieve(invoice.getCustomer());
				} catch (Exception e) {
					logger.error(
							"Customer not found in Invoice {} while validating default payment method. Fallback to setting up default card. Error: {}.",
							invoice.getCustomer(), e.getMessage());
				}

				String defaultPaymentId = getDefaultPaymentMethodId(customerObj);

				if (defaultPaymentId == null) {
					logger.error("Default payment method not found for customer {} and invoice: {}.",
							invoice.getCustomer(), invoice.getId());
					// The fallback needs request.cardInfo to be present, because it writes the
					// chosen card id and customer id into it before calling setupDefaultCard. If
					// the customer has no cards it throws, and no payment is attempted.
					defaultcardAttachFallback(request, invoice.getCustomer());
				}

				// Empty pay parameters let Stripe charge the customer's default payment method,
				// which is why a default is set up above.
				payParams = InvoicePayParams.builder().build();
			}

			if (payParams == null) {
				logger.error("Payment parameters are missing or null.");
				throw new InvoiceException("payment parameters are missing or null.");
			}
			Invoice paidInvoice = invoice.pay(payParams);
			logger.debug("Payment done: {}.", paidInvoice);
			logger.info("Invoice paid successfully: {}.", paidInvoice.getId());
			// The paid invoice keeps its id; writing it back just confirms which invoice was
			// charged.
			request.getInvoiceInfo().setInvoiceId(paidInvoice.getId());

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
					"Invoice paid successfully : " + paidInvoice.getId());

			response.setStatus(status);
			response.setData(request);
		} catch (Exception e) {
			logger.error("Exception occurred during paying invoice: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

	/**
	 * Returns a download link for the invoice. For a paid invoice this is the receipt URL of its
	 * charge; for any other status it is the invoice PDF.
	 */
	@Override
	public StripeResponse getInvoice(StripeRequest request) {

		StripeInvoiceResponse response = new StripeInvoiceResponse();
		try {

			if (request == null || request.getInvoiceInfo() == null || request.getInvoiceInfo().getInvoiceId() == null
					|| request.getInvoiceInfo().getInvoiceId().isEmpty()) {
				logger.error("Request and Invoice Id is null.Cannot proceed to getting the invoice.");
				throw new InvoiceException("invoice Id is mandatory.");

			}

			logger.trace("Getting of the invoice with invoice id: {}.", request.getInvoiceInfo().getInvoiceId());

			Invoice retrievedInvoice = Invoice.retrieve(request.getInvoiceInfo().getInvoiceId());

			if (retrievedInvoice == null) {
				logger.warn("No invoice found for invoice ID: {}", request.getInvoiceInfo().getInvoiceId());
				throw new InvoiceException("Invoice not found for the given ID.");
			}

			String invoicePdfLink = retrievedInvoice.getInvoicePdf();

			// Status is compared with "paid" ignoring case. A draft, open, void or uncollectible
			// invoice takes the PDF branch.
			if (retrievedInvoice.getStatus().equalsIgnoreCase("paid")) {
				logger.debug("Invoice is paid. Retrieving charge details for receipt link.");
				// A paid invoice points to the charge that settled it, and the receipt URL is read
				// from that charge.
				Charge charge = Charge.retrieve(retrievedInvoice.getCharge());

				if (charge != null) {
					request.getInvoiceInfo().setInvoiceDownloadLink(charge.getReceiptUrl());
					logger.info("Receipt link retrieved successfully: {}", charge.getReceiptUrl());
				} else {
					logger.warn("Charge details not found for the invoice ID: {}", retrievedInvoice);
				}
			} else {

				request.getInvoiceInfo().setInvoiceDownloadLink(invoicePdfLink);
				logger.info("Invoice PDF link set successfully: {}", invoicePdfLink);
			}
			logger.info("Invoice status: {}, PDF link: {}", retrievedInvoice.getStatus(), invoicePdfLink);

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS, "invoice retrieved.");

			response.setStatus(status);
			response.setData(request);
		} catch (Exception e) {
			logger.error("Exception occurred during fetching the download link for  invoice: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

	/**
	 * Refunds an invoice's payment by creating a Refund against its payment intent for the
	 * invoice's current amount due, in cents. An invoice with no payment intent is only logged,
	 * and the method still returns SUCCESS with the request unchanged.
	 */
	@Override
	public StripeResponse refund(StripeRequest request) {
		StripeInvoiceResponse response = new StripeInvoiceResponse();
		try {
			logger.trace("Starting to give the refund.");
			// payment_intent is expanded in the same fetch, so the invoice comes back with the
			// intent embedded.
			InvoiceRetrieveParams params = InvoiceRetrieveParams.builder().addExpand("payment_intent").build();
			Invoice invoice = Invoice.retrieve(request.getInvoiceInfo().getInvoiceId(), params, null);

			String paymentIntentId = invoice.getPaymentIntent();
			if (paymentIntentId != null) {
				PaymentIntent.retrieve(paymentIntentId);

				// Issue a refund for the invoice's amount due
				RefundCreateParams refundParams = RefundCreateParams.builder().setPaymentIntent(paymentIntentId)
						.setAmount(invoice.getAmountDue())
						.build();
				logger.debug("Params for refund successfully created.");

				Refund refund = Refund.create(refundParams);
				logger.info("Refund created successfully: {}.", refund);
				logger.debug("Pdf: {}.", invoice.getInvoicePdf());

			} else {
				logger.error("No payment intent found for the invoice.");
			}
			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS, "invoice sent.");
			response.setStatus(status);
			response.setData(request);
		} catch (Exception e) {
			logger.error("Exception occurred during sending invoice to customer: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}

		return response;
	}

	/**
	 * Asks Stripe to email the invoice to its customer, and returns the request unchanged on
	 * success. Stripe sends only finalized invoices, so a draft invoice gives a FAIL status.
	 */
	@Override
	public StripeResponse sendInvoiceOrReceipt(StripeRequest request) {
		StripeInvoiceResponse response = new StripeInvoiceResponse();
		try {
			if (request == null || request.getInvoiceInfo() == null || request.getInvoiceInfo().getInvoiceId() == null
					|| request.getInvoiceInfo().getInvoiceId().isEmpty()) {
				logger.error("Request and invoice Info are null.Cannot proceed to send the invoice.");
				throw new InvoiceException("Invoice Id is required.");

			}

			logger.trace("Send the invoice with invoice id: {}.", request.getInvoiceInfo().getInvoiceId());
			Invoice retrievedInvoice = Invoice.retrieve(request.getInvoiceInfo().getInvoiceId());
			logger.debug("Invoice sent successfully: {}.", retrievedInvoice);

			retrievedInvoice.sendInvoice();
			logger.info("Invoice sent successfully: {}.", retrievedInvoice.sendInvoice());
			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS, "invoice sent.");
			response.setStatus(status);
			response.setData(request);
		} catch (Exception e) {
			logger.error("Exception occurred during sending invoice to customer: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}

		return response;
	}

	/**
	 * Finds the customer's default payment id in a fixed order: the legacy default source first,
	 * then the default payment method in invoice settings. Returns null when the customer is null,
	 * when neither is set, or when reading them throws.
	 */
	private String getDefaultPaymentMethodId(Customer customer) {
		try {

			logger.trace("Starting to get the payment method Id is default.");
			if (customer == null) {
				logger.debug("Customer is null.");
				return null;
			}

			// The default source wins when both are set, so a customer with a legacy source is
			// reported with that id even if invoice settings name a different method.
			if (customer.getDefaultSource() != null && !customer.getDefaultSource().isEmpty()) {
				logger.info("Default payment ID stored in getDefaultSource method in Customer: {}.",
						customer.getDefaultSource());
				return customer.getDefaultSource();
			}

			if (customer.getInvoiceSettings() != null
					&& customer.getInvoiceSettings().getDefaultPaymentMethod() != null
					&& !customer.getInvoiceSettings().getDefaultPaymentMethod().isEmpty()) {
				logger.info("Default payment method from customer's Invoice settings: {}.",
						customer.getInvoiceSettings().getDefaultPaymentMethod());
				return customer.getInvoiceSettings().getDefaultPaymentMethod();
			}
		} catch (Exception e) {
			logger.error("Error while getting the default payment method id: {}.", e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lists up to 50 card payment methods for a customer and returns one CardInfo for each
	 * distinct card fingerprint, marking the entry that is the customer's default. The list goes
	 * into paymentMethodInfo on the request.
	 */
	@Override
	public StripeResponse getCards(StripeRequest request) {

		StripePaymentsResponse response = new StripePaymentsResponse();
		try {
			if (request == null || request.getCardInfo() == null || request.getCardInfo().getCustomerId() == null
					|| request.getCardInfo().getCustomerId().isEmpty()) {

				logger.error("Request ,card Info and customer Id is null. Cannot proceed to getting the cards.");
				throw new InvoiceException("customer Id is mandatory.");
			}

			logger.trace("Getting the cards while fetching of the customer Id: {}.",
					request.getCardInfo().getCustomerId());

			Customer customer = Customer.retrieve(request.getCardInfo().getCustomerId());
			// The default id comes from getDefaultPaymentMethodId, so a legacy default source is
			// compared with payment method ids in the loop below.
			String defaultSourceId = getDefaultPaymentMethodId(customer);

			List<CardInfo> cardInfoList = new ArrayList<>();
			PaymentMethodInfo stripeCardsResponse = new PaymentMethodInfo();

			PaymentMethodListParams params = PaymentMethodListParams.builder().setCustomer(request.getCardInfo().getCustomerId())
					.setType(PaymentMethodListParams.Type.CARD).setLimit(50l).build();

			PaymentMethodCollection paymentMethods = PaymentMethod.list(params);

			// Group cards by fingerprint so the same card attached several times is listed once
			Map<String, List<PaymentMethod>> paymentMethodMap = paymentMethods.getData().stream()
					.collect(Collectors.groupingBy(pm -> pm.getCard().getFingerprint()));

			// In each fingerprint group, the card shown is the default one if it is in the group,
			// otherwise the last one. For example, in a group of pm_a and pm_b where pm_a is the
			// default, the loop stops at pm_a with isDefault true; with no default it shows pm_b.
			PaymentMethod defaultPaymentMethod;
			for (Map.Entry<String, List<PaymentMethod>> paymentMethodEntry : paymentMethodMap.entrySet()) {
				boolean isDefault = false;
				// groupingBy never produces an empty group, so this placeholder is always replaced
				// inside the inner loop.
				defaultPaymentMethod = new PaymentMethod();
				for (PaymentMethod paymentMethod : paymentMethodEntry.getValue()) {

					defaultPaymentMethod = paymentMethod;
					if (defaultSourceId != null && paymentMethod.getId().equals(defaultSourceId)) {
						isDefault = true;
						break;
					}
				}

				CardInfo cardInfo = new CardInfo();
				cardInfo.setCardHolderName(defaultPaymentMethod.getBillingDetails().getName());
				cardInfo.setBrand(defaultPaymentMethod.getCard().getBrand());
				// Only the last four digits from Stripe are stored in cardNumber.
				cardInfo.setCardNumber(defaultPaymentMethod.getCard().getLast4());
				cardInfo.setExpMonth(String.valueOf(defaultPaymentMethod.getCard().getExpMonth()));
				cardInfo.setExpYear(String.valueOf(defaultPaymentMethod.getCard().getExpYear()));
				cardInfo.setPaymentMethodId(defaultPaymentMethod.getId());
				cardInfo.setDefaultPayMethod(isDefault);

				cardInfoList.add(cardInfo);
			}

			stripeCardsResponse.setCustomerId(request.getCardInfo().getCustomerId());
			stripeCardsResponse.setCardInfo(cardInfoList);

			logger.debug("All cards are show: {}.", cardInfoList);
			request.setPaymentMethodInfo(stripeCardsResponse);
			logger.info("Successfully retrieve the cards.");
			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS, "Card fetched.");
			response.setStatus(status);
			response.setData(request);

		} catch (Exception e) {
			logger.error("Exception occurred during fetching payment methods: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

	/**
	 * Makes the customer's first listed card the default by filling in cardInfo and calling
	 * setupDefaultCard. It throws InvoiceException when the customer id is missing or the customer
	 * has no cards, and that ends payInvoice with a FAIL status.
	 */
	private void defaultcardAttachFallback(StripeRequest request, String customerId) throws Exception {
		if (request != null && customerId != null && !customerId.isEmpty()) {

			logger.trace("Customer Id in set up default card attach fallback: {}.", customerId);
			PaymentMethodListParams params = PaymentMethodListParams.builder().setCustomer(customerId)
					.setType(PaymentMethodListParams.Type.CARD).build();

			PaymentMethodCollection paymentMethods = PaymentMethod.list(params);

			if (paymentMethods.getData() != null && !paymentMethods.getData().isEmpty()) {
				// The first card in Stripe's list is chosen; nothing ranks the cards by age or
				// expiry.
				request.getCardInfo().setPaymentMethodId(paymentMethods.getData().get(0).getId());
				request.getCardInfo().setCustomerId(customerId);
				setupDefaultCard(request);
				logger.info("Default card is updated.");
			} else {
				logger.error("No cards found for customer: {}.", customerId);
				throw new InvoiceException("No cards available to set as default.");
			}
		} else {

			logger.error("Request and customer Id is null.Cannot proceed to attach the default card in fallback.");
			throw new InvoiceException("customer Id is required.");
		}

	}

	/**
	 * Makes the given payment method the default in the customer's invoice settings.
	 * getDefaultPaymentMethodId reads this setting, and payInvoice relies on it when it pays with
	 * empty parameters.
	 */
	@Override
	public StripeResponse setupDefaultCard(StripeRequest request) {

		StripePaymentsResponse response = new StripePaymentsResponse();

		try {

			if (request == null || request.getCardInfo() == null || request.getCardInfo().getCustomerId() == null
					|| request.getCardInfo().getCustomerId().isEmpty()
					|| request.getCardInfo().getPaymentMethodId() == null
					|| request.getCardInfo().getPaymentMethodId().isEmpty()) {
				logger.error("Request ,card Info and customer iD is null. Cannot proceed to set the default card.");
				throw new CardException("customer Id and Payment Method is required.");
			}

			logger.trace("Payment method Id in set up default card: {}.",
					request.getCardInfo().getPaymentMethodId());

			CustomerUpdateParams params = CustomerUpdateParams.builder()
					.setInvoiceSettings(CustomerUpdateParams.InvoiceSettings.builder()
							.setDefaultPaymentMethod(request.getCardInfo().getPaymentMethodId()).build())
					.build();
			// The customer is retrieved so the update can be made on it. The updated object is not
			// kept, so the log shows the customer as it was before the update.
			Customer customer = Customer.retrieve(request.getCardInfo().getCustomerId());
			customer.update(params);
			logger.debug("Default card is successfully attached: {}.", customer);
			logger.info("Successfully default card is attached.");
			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
					"Default setup on card.");
			response.setStatus(status);
			response.setData(request);
		} catch (Exception e) {
			logger.error("Exception occurred during setting up the default card: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

	/**
	 * Copies the invoice's current Stripe status string, such as draft, open or paid, into the
	 * request.
	 */
	@Override
	public StripeResponse getInvoiceStatus(StripeRequest request) {

		StripeInvoiceResponse response = new StripeInvoiceResponse();

		try {

			if (request == null || request.getInvoiceInfo() == null || request.getInvoiceInfo().getInvoiceId() == null
					|| request.getInvoiceInfo().getInvoiceId().isEmpty()) {

				logger.error("Request and Invoice Id is null.Cannot proceed to give the status of invoice.");
				throw new InvoiceException("Invoice Id is required.");
			}

			logger.trace("Getting the status of invoice: {}.", request.getInvoiceInfo().getInvoiceId());
			Invoice retrievedInvoice = Invoice.retrieve(request.getInvoiceInfo().getInvoiceId());

			request.getInvoiceInfo().setStatus(retrievedInvoice.getStatus());
			logger.info("Successfully get the invoice status.");

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
					"invoice status fetched.");
			response.setStatus(status);
			response.setData(request);
		} catch (Exception e) {
			logger.error("Exception occurred during fetching the invoice status: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

	/**
	 * Deletes the customer's pending invoice items, which are items not yet attached to any
	 * invoice. It runs at the start of createInvoice, before the new invoice exists.
	 */
	private static void clearInvoiceItems(String customerId) throws StripeException {
		logger.trace("Clear the invoice item.");
		InvoiceItemListParams params = InvoiceItemListParams.builder().setCustomer(customerId).setPending(true).build();
		InvoiceItemCollection invoiceItems = InvoiceItem.list(params);
		if (invoiceItems != null) {
			for (InvoiceItem item : invoiceItems.getData()) {
				item.delete();
			}
		}
		logger.info("Clear the invoice items.");
	}

	/**
	 * Sets up tax through TaxRegistrationUtility. With automatic tax on, it creates a Stripe tax
	 * registration for the country code and state and stores it in the request. Otherwise it
	 * creates a tax rate from country, country code and rate, and stores the returned id as taxId.
	 */
	@Override
	public StripeResponse createTaxRegistration(StripeRequest request) {
		StripeCustomerResponse response = new StripeCustomerResponse();

		try {
			logger.trace("Create Tax registration for country");
			TaxRegistrationUtility taxRegistration = new TaxRegistrationUtility();
			// The automatic-tax flag here is read from taxInfo, not invoiceInfo, so each request
			// chooses its own tax path.
			if (request.getTaxInfo().isAutomaticTax()) {
				Registration registration = taxRegistration.createTaxRegistration(
						request.getTaxInfo().getCountryCode(),
						request.getTaxInfo().getState());

				logger.debug("Registration for automatic tax");
				request.getTaxInfo().setRegistration(registration);
			} else {
				String taxId = taxRegistration.createTaxRate(request.getTaxInfo().getCountry(),
						request.getTaxInfo().getCountryCode(),
						request.getTaxInfo().getTaxRate());

				logger.debug("Registration for manual tax");
				request.getTaxInfo().setTaxId(taxId);

			}
			logger.info("Tax rate created successfully with tax ID: {}.", request.getTaxInfo().getTaxId());

			StatusDetails status = new StatusDetails(200, StatusEnum.SUCCESS,
					"New registration created.");
			response.setStatus(status);
			response.setData(request);
		} catch (Exception e) {
			logger.error("Exception occurred during tax registration creation: {}.", e);
			StatusDetails status = new StatusDetails(500, StatusEnum.FAIL, e.getMessage());
			response.setStatus(status);
			response.setData(null);
		}
		return response;
	}

}
