/*
 * Tests the Stripe charge adapter against an in-process Stripe API stub that is started once for
 * the whole class, with its address published as the stripe.apiBase system property. Every adapter
 * comes from adapter(); the helpers then create tokens, payment methods, charges and payment
 * intents through the stub. The stub is shared, so objects made in one test stay stored for the
 * others. The tests read and edit the stored JSON through stripe.object to act out what happens on
 * the paying side.
 */
package com.dorritro.navajo.adapters.adapter;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dexels.navajo.script.api.UserException;
import com.stripe.Stripe;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.PaymentMethod;
import com.stripe.model.Token;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.stripe.StripeApiServer;

class StripeChargeAdapterTest {

	static final String KEY = "sk_test_adapter";
	/**
	 * Test card details, used both for tokens and for payment methods.
	 */
	static final Map<String, Object> CARD = Map.of("number", "4242424242424242", "exp_month", 12, "exp_year", 2040);
	static StripeApiServer stripe;

	@BeforeAll
	static void start() {
		stripe = StripeApiServer.start(0);
		System.setProperty("stripe.apiBase", stripe.baseUrl());
	}

	@AfterAll
	static void stop() {
		System.clearProperty("stripe.apiBase");
		stripe.stop();
	}

	/**
	 * Sets the key on the adapter and also in the global Stripe.apiKey, because the test's own
	 * Token and PaymentMethod calls go straight through the library.
	 */
	static StripeChargeAdapter adapter() {
		StripeChargeAdapter a = new StripeChargeAdapter();
		a.setPk(KEY);
		Stripe.apiKey = KEY;
		return a;
	}

	/**
	 * Creates a card token through the stub, then makes a legacy charge. setCharge(true) is called
	 * last, after the amount, currency and description are set, and the new charge id is returned.
	 */
	static String charge(int amount) throws Exception {
		StripeChargeAdapter a = adapter();
		a.setToken(Token.create(Map.of("card", CARD)).getId());
		a.setAmount(amount);
		a.setCurrency("eur");
		a.setDescription("Coach ticket");
		a.setCharge(true);
		return a.getChargeId();
	}

	/** Stands in for the customer paying: the charge is paid and belongs to the intent. */
	static String pay(String intentId, int amount) throws Exception {
		String chargeId = charge(amount);
		// Editing the stored objects directly is what lets the later refund find a paid charge on
		// the intent.
		stripe.object(chargeId).putAll(Map.of("payment_intent", intentId, "paid", true, "status", "succeeded"));
		stripe.object(intentId).put("status", "succeeded");
		return chargeId;
	}

	/**
	 * setCreatePaymentIntent(true) comes last, after the amount, currency, payment method,
	 * description and name it goes with; the name may be null, as refundErrors passes.
	 */
	static StripeChargeAdapter intent(int amount, String name) throws Exception {
		StripeChargeAdapter a = adapter();
		a.setAmount(amount);
		a.setCurrency("eur");
		a.setPaymentMethodId(PaymentMethod.create(Map.of("type", "card", "card", CARD)).getId());
		a.setDescription("Coach tickets");
		a.setName(name);
		a.setCreatePaymentIntent(true);
		return a;
	}

	@Test
	void createConfirmAndRefundAPaymentIntent() throws Exception {
		StripeChargeAdapter a = intent(4700, "Jan Jansen");
		Map<String, Object> stored = stripe.object(a.getPaymentIntentId());
		// The stored intent must use manual confirmation and carry the name and description as
		// metadata.
		assertEquals("manual", stored.get("confirmation_method"));
		assertEquals(Map.of("name", "Jan Jansen", "description", "Coach tickets"), stored.get("metadata"));
		assertEquals("use_stripe_sdk", a.getNextAction());
		assertTrue(a.getClientSecret().startsWith(a.getPaymentIntentId()));

		StripeChargeAdapter confirm = adapter();
		confirm.setPaymentIntentId(a.getPaymentIntentId());
		confirm.setConfirmPaymentIntent(true);
		// Confirming needs only the intent id, set on a fresh adapter; the stub answers with a
		// redirect as the next action.
		assertEquals("redirect_to_url", confirm.getNextAction());

		String chargeId = pay(a.getPaymentIntentId(), 4700);
		StripeChargeAdapter refund = adapter();
		refund.setPaymentIntentId(a.getPaymentIntentId());
		refund.setRefund(true);
		// Refunding by intent id finds the paid charge, returns its id and refunds the full 4700.
		assertEquals(chargeId, refund.getChargeId());
		assertEquals(4700L, ((Number) stripe.object(chargeId).get("amount_refunded")).longValue());
		// A second refund of the same intent is expected to pass without an exception.
		assertDoesNotThrow(() -> refund.setRefund(true));
	}

	@Test
	void legacyCharge() throws Exception {
		Map<String, Object> stored = stripe.object(charge(2350));
		assertEquals(2350L, ((Number) stored.get("amount")).longValue());
		assertEquals("Coach ticket", stored.get("description"));
	}

	@Test
	void refundErrors() throws Exception {
		// Refunding with no intent id set must throw.
		assertThrows(Exception.class, () -> adapter().setRefund(true));
		StripeChargeAdapter a = intent(100, null);
		// An intent with no paid charge yet gives a "No charges found" error.
		Exception none = assertThrows(Exception.class, () -> a.setRefund(true));
		assertTrue(none.getMessage().contains("No charges found"), none.getMessage());
		pay(a.getPaymentIntentId(), 100);
		// After 100 is paid, asking to refund 500 goes beyond the charge, and the stub rejects it
		// as an invalid request.
		a.setAmount(500);
		assertThrows(InvalidRequestException.class, () -> a.setRefund(true));
	}

	@Test
	void aCardErrorBecomesAUserException() throws Exception {
		// A one-off server on a free port answers every request with HTTP 402 and a card_error
		// body, acting as a declined card.
		HttpServer declining = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		declining.createContext("/", x -> {
			byte[] body = "{\"error\":{\"type\":\"card_error\",\"code\":\"card_declined\",\"message\":\"Your card was declined.\"}}".getBytes();
			x.sendResponseHeaders(402, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		declining.start();
		// Pointing the property here makes the adapter's next call reach the declining server
		// instead of the shared stub.
		System.setProperty("stripe.apiBase", "http://127.0.0.1:" + declining.getAddress().getPort());
		try {
			StripeChargeAdapter a = adapter();
			a.setToken("tok_declined");
			UserException e = assertThrows(UserException.class, () -> a.setCharge(true));
			// The message begins with the userexception marker followed by the error's own text;
			// splitting on ';' drops whatever follows.
			assertEquals("[userexception]Your card was declined.", e.getMessage().split(";")[0]);
		} finally {
			// This runs in finally, so later tests get the shared stub back even when an assertion
			// above fails.
			System.setProperty("stripe.apiBase", stripe.baseUrl());
			declining.stop(0);
		}
	}
}
