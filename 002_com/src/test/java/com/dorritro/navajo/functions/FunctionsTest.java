/*
 * Tests the script functions, each run through HostExample.call with the given arguments, along
 * with the hash and timestamp helpers of Utils.
 */
package com.dorritro.navajo.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dexels.navajo.expression.api.TMLExpressionException;
import com.dexels.navajo.mongo.functions.MongoFetchProperty;
import com.dorritro.navajo.adapters.ticketmaster.Utils;

import org.junit.jupiter.api.Test;

import static com.dorritro.navajo.example.HostExample.call;

class FunctionsTest {

	@Test
	void currencyFormatTakesLanguageAndCountry() throws Exception {
		// The language and country pick the locale. nl with NL gives the euro sign, a non-breaking
		// space, dot grouping and a decimal comma. With only a language there is no currency, and
		// Java prints the generic ¤ sign. Passing no arguments is an expression error.
		assertEquals("€\u00a01.234,50", call(new GetCurrencyFormat(), 1234.5, "nl", "NL"));
		assertEquals("¤\u00a07,00", call(new GetCurrencyFormat(), 7, "nl"));
		assertThrows(TMLExpressionException.class, () -> call(new GetCurrencyFormat()));
	}

	@Test
	void reservationIdIsSevenUpperCaseCharacters() throws Exception {
		// The reservation id must be exactly seven upper-case hex digits.
		assertTrue(((String) call(new GetReservationId())).matches("[0-9A-F]{7}"));
	}

	@Test
	void starzIdIsSixCharactersAndNotTheStoredOne() throws Exception {
		// A stored User already holds StarzId ABCDEF, and the new id must differ from it; the
		// UserId contains quotes, escaped in the JSON.
		MongoFetchProperty.insert("test", "User", "{UserId:\"say \\\"hi\\\"\", StarzId:\"ABCDEF\"}");
		String id = (String) call(new StarzUUID(), "test", "say \"hi\"");
		assertTrue(id.matches("[0-9A-F]{6}"), id);
		assertNotEquals("ABCDEF", id);
		// Without the user id argument the function throws.
		assertThrows(TMLExpressionException.class, () -> call(new StarzUUID(), "test"));
	}

	@Test
	void ticketmasterUtils() {
		// Expects the upper-case hex form, 128 characters long.
		assertEquals("DDAF35A193617ABACC417349AE20413112E6FA4E89A97EA20A9EEEE64B55D39A"
				+ "2192992A274FC1A836BA3C23A3FEEBBD454D4423643CE80E2A9AC94FA54CA49F", Utils.calculateSHA512Hash("abc"));
		// The timestamp is in seconds and must be within one second of the test clock.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Utils.getTimeStamp()) <= 1);
	}
}
