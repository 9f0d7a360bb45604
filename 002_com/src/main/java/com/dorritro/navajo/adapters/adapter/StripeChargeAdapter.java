/*
 * Wraps Stripe payment calls as a bean whose plain setters collect request data and whose action
 * setters (payment-intent create, confirm, refund and the legacy charge) perform the API call as
 * soon as they are invoked. Each action setter first copies pk into the process-wide
 * Stripe.apiKey, so setPk and the data setters must come before it. Results land in fields read
 * back through getters: clientSecret, paymentIntentId and nextAction after creation, nextAction
 * after confirmation, chargeId after refund or charge. A paymentIntentId from creation or from
 * setPaymentIntentId is required by confirm and refund. A static lock shared by every instance
 * serialises refunds and legacy charges.
 */
package com.dorritro.navajo.adapters.adapter;

import com.dexels.navajo.script.api.UserException;
import com.stripe.Stripe;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.exception.StripeException;
import com.stripe.model.Charge;
import com.stripe.model.PaymentIntent;
import com.stripe.model.Refund;
import com.stripe.model.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StripeChargeAdapter {
	
	private String token;
	private String currency;
	private String description;
	private String chargeId;
	private String pk;
	private String clientSecret;
	private String paymentMethodId;
	private String paymentIntentId;
	private String nextAction;
	private int amount;
	private boolean charge;
	private boolean refund;
	private boolean createPaymentIntent;
	private boolean confirmPaymentIntent;
	private boolean cancelPaymentIntent;
	private boolean test;
	
	/**
	 * Static, so one lock covers all instances; only the refund call and legacy charge creation
	 * run inside it, while the apiKey assignment in setRefund happens before the lock is taken.
	 */
	private static Object semaphore = new Object();
	
	private String name;
	private String email;
	private String phone;
	private String event;
	private String bookingId;
	private String bookingDescription;
	
    public void setToken(String s) {
    	token =s;
    }
    
    public void setCurrency(String s) {
    	currency =s;
    }
    
    public void setDescription(String s) {
    	description =s;
    }
    
    public void setAmount(int s) {
    	amount =s;
    }
    
    public void setTest(boolean b) {
    	test = b;
    }
    
    @Deprecated
    public String getChargeId() {
    	return chargeId;
    }
    
    @Deprecated
	public void setChargeId(String chargeId) {
		this.chargeId = chargeId;
	}

	/**
	 * The system property stripe.apiBase, when set, points Stripe at another address.
	 */
	public void setPk(String s) {
    	pk = s;
    	// The fallback is the current base, so without the property this call leaves the base
    	// unchanged; the override is global to the Stripe library, not to this instance.
    	Stripe.overrideApiBase(System.getProperty("stripe.apiBase", Stripe.getApiBase()));
    }
    
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getNextAction() {
		return nextAction;
	}

	public String getBookingId() {
		return bookingId;
	}

	public void setBookingId(String bookingId) {
		this.bookingId = bookingId;
	}

	public String getBookingDescription() {
		return bookingDescription;
	}

	public void setBookingDescription(String bookingDescription) {
		this.bookingDescription = bookingDescription;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Token.create uses whatever Stripe.apiKey is already set, because this method does not assign
	 * pk. The resulting token id goes into token, where setCharge sends it as the source.
	 */
	public void createTestToken() throws Exception {
		
		Map<String, Object> tokenParams = new HashMap<String, Object>();
		Map<String, Object> cardParams = new HashMap<String, Object>();
		cardParams.put("number", "4242424242424242");
		cardParams.put("exp_month", 7);
		cardParams.put("exp_year", 2020);
		cardParams.put("cvc", "314");
		tokenParams.put("card", cardParams);
		Token testToken = Token.create(tokenParams); 
		System.err.println("Received token; "+testToken);
		token = testToken.getId();
	}

	/**
	 * Runs the lookup whether b is true or false, so chargeId is refreshed and a missing payment
	 * intent or charge throws even when no refund is requested. Only when b is true is a refund
	 * created. An amount above zero asks for a partial refund of that many smallest currency
	 * units, for example 500. Zero or a negative amount omits the field, giving a full refund.
	 */
	public void setRefund(boolean b) throws Exception {

		if ( this.paymentIntentId == null) {
			throw new Exception("paymentIntentId was not set...");
		}
		System.err.println(">>>>>>>>>>>>>>>>>>>> In refund. PaymentIntentId: "+this.paymentIntentId);
		
		Stripe.apiKey = pk;

		PaymentIntent pi = PaymentIntent.retrieve(this.paymentIntentId);
		if ( pi == null ) {
			throw new Exception("Could not perform refund. PaymentIntent not found: "+this.paymentIntentId);
		}
		if ( pi.getCharges() == null || pi.getCharges().getData() == null || pi.getCharges().getData().size() == 0) {
			throw new Exception("Could not perform refund. No charges found for paymentintent id: "+this.paymentIntentId);
		}
		// Only the first charge in the list is looked at and refunded.
		Charge charge = pi.getCharges().getData().get(0);
		this.chargeId = charge.getId();
		
		synchronized(semaphore) {

			if (b) {
				Map<String, Object> refundParameters = new HashMap<String, Object>();
	
				if (amount > 0) {
					refundParameters.put("amount", amount);
				}
				refundParameters.put("charge", chargeId);
				
				try {
					Refund.create(refundParameters);
				}catch (InvalidRequestException ire) {
					// Repeating a refund on an already refunded charge is treated as success, so
					// retries do not fail. Every other Stripe error code is rethrown.
					if ( ! "charge_already_refunded".equals(ire.getCode())) {
						throw ire;
					} else {
						System.err.println("Already refunded... simply continue.");
					}
				}
			}
		}
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setPaymentMethodId(String paymentMethodId) {
		this.paymentMethodId = paymentMethodId;
	}

	public String getPaymentIntentId() {
		return paymentIntentId;
	}

	public void setPaymentIntentId(String paymentIntentId) {
		this.paymentIntentId = paymentIntentId;
	}
	
	/**
	 * Sends confirm=true with manual confirmation, so creation and the first confirmation happen
	 * in one call using paymentMethodId. The amount is in the currency's smallest unit. The
	 * metadata map holds only the customer fields that are set.
	 */
	public void setCreatePaymentIntent(boolean create) throws Exception {
		
		Stripe.apiKey = pk;
		
		ArrayList<String> paymentMethodTypes = new ArrayList<String>();
		paymentMethodTypes.add("card");

		Map<String, Object> params = new HashMap<>();
		params.put("amount", amount);
		params.put("currency", currency);
		params.put("confirm", true);
		params.put("confirmation_method", "manual");
		params.put("use_stripe_sdk", "true");
		params.put("payment_method", this.paymentMethodId);
		params.put("description", this.description);
		params.put("payment_method_types", paymentMethodTypes);
		Map<String, String> metadata = createMetaData();
		params.put("metadata", metadata);

		PaymentIntent paymentIntent = PaymentIntent.create(params);
		// An empty string means Stripe asked for no further customer step; any other value is the
		// type of the action Stripe reported. Callers can test it for emptiness.
		this.nextAction = paymentIntent.getNextAction() != null ? paymentIntent.getNextAction().getType() : "";
		this.clientSecret = paymentIntent.getClientSecret();
		this.paymentIntentId = paymentIntent.getId();
	}
	
	/**
	 * Fetches the intent again by id, confirms it and updates only nextAction; clientSecret and
	 * paymentIntentId stay as they were.
	 */
	public void setConfirmPaymentIntent(boolean confirm) throws Exception {

		if ( this.paymentIntentId == null) {
			throw new Exception("paymentIntentId was not set...");
		}
		
		Stripe.apiKey = pk;

		PaymentIntent pi = retrievePaymentIntent(this.paymentIntentId);
		if ( pi == null ) {
			throw new Exception("Could not perform refund. PaymentIntent not found: "+this.paymentIntentId);
		}	
		
		pi = pi.confirm();
		this.nextAction = pi.getNextAction() != null ? pi.getNextAction().getType() : "";
	}
	
	/**
	 * Whatever value is passed is given to PaymentIntent.retrieve unchanged;
	 * setConfirmPaymentIntent passes the payment intent id.
	 */
	private PaymentIntent retrievePaymentIntent(String secret) throws StripeException {
		Stripe.apiKey = pk;
		PaymentIntent paymentIntent = PaymentIntent.retrieve(secret);
		return paymentIntent;
	}

	/**
	 * Adds only non-null fields, so the map is empty when none are set. Name, email and phone are
	 * also echoed to stderr.
	 */
	private Map<String, String> createMetaData() {
		Map<String, String> metadata = new HashMap<String, String>();
		
		if ( this.name != null ) {
			System.err.println("Adding metadata field name: "+this.name);
			metadata.put("name", this.name);
		}

		if ( this.email != null ) {
			System.err.println("Adding metadata field email: "+this.email);
			metadata.put("email", this.email);
		}

		if ( this.phone != null ) {
			System.err.println("Adding metadata field phone: "+this.phone);
			metadata.put("phone", this.phone);
		}

		if ( this.event != null ) {
			metadata.put("event", this.event);
		}

		if ( this.bookingId != null ) {
			metadata.put("bookingId", this.bookingId);
		}

		if ( this.bookingDescription != null ) {
			metadata.put("bookingDescription", this.bookingDescription);
		}

		if ( this.description != null ) {
			metadata.put("description", this.description);
		}

		return metadata;
	}

	/** 
	 * @deprecated Old charges api 
	 */
	@Deprecated
	public void setCharge(boolean create) throws Exception {
		// Nothing happens beyond setting the key when create is false. A declined card comes back
		// as CardException and is rethrown as UserException with a "[userexception]" prefix. Other
		// Stripe errors propagate unchanged and leave chargeId as it was.
		synchronized (semaphore) {
			Stripe.apiKey = pk;

			if (create) {
				Map<String, Object> chargeParams = new HashMap<String, Object>();
				chargeParams.put("amount", amount);
				chargeParams.put("currency", currency);
				chargeParams.put("description", description);
				chargeParams.put("source", token);
				Map<String, String> metadata = createMetaData();
				chargeParams.put("metadata", metadata);
				
				try {
					Charge createdCharge = Charge.create(chargeParams);
					chargeId = createdCharge.getId();
				}catch (CardException ce) {
					throw new UserException("[userexception]"+ce.getMessage());
				}
			} 
		}
		
	}	
	
}
