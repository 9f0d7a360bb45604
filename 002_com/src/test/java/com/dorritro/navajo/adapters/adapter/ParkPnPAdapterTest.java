/*
 * Tests the parking adapter against a stub server that is started fresh for each test on a free
 * port, with its address published as the parkpnp.url system property. The HostExample helpers
 * drive a search, pricing one space, booking, a clashing booking, fetching with cancellation, and
 * an unknown booking. The names, prices and messages asserted here are what the stub serves. The
 * stub restarts for every test, so bookings made in one test are gone in the next.
 */
package com.dorritro.navajo.adapters.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorritro.navajo.adapters.adapter.parkpnp.BookingResponse;
import com.dorritro.navajo.adapters.adapter.parkpnp.ParkingSpace;
import com.dorritro.navajo.example.HostExample;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.parkpnp.ParkPnPServer;

class ParkPnPAdapterTest {
	/**
	 * The search point passed to the search and pricing calls.
	 */
	static final float LAT = 52.3791f, LON = 4.9003f;

	ParkPnPServer server;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the stub take any free port, so url() is only meaningful after start has
		// returned.
		server = ParkPnPServer.start(0);
		System.setProperty("parkpnp.url", server.url());
	}

	@AfterEach
	void stop() {
		// Clearing the property leaves no address of a stopped server behind for later tests in
		// the same JVM.
		System.clearProperty("parkpnp.url");
		server.stop();
	}

	/**
	 * Builds a Date at a whole hour on one fixed day. clear() first zeroes the minutes, seconds
	 * and milliseconds, so two calls with the same hour give equal Dates, which the start and end
	 * time assertions rely on.
	 */
	static Date at(int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2030, Calendar.JUNE, 1, hour, 0);
		return c.getTime();
	}

	@Test
	void searchWithRadiusZeroLooksWithin5000Metres() {
		// A radius of 0 is expected to behave as 5000 metres, so the list keeps only spaces nearer
		// than that.
		ParkingSpace[] found = HostExample.parkingSpaces(at(18), at(21), LAT, LON, 0).getParkingSpaces();
		// the driveway is 1.6 km away, the arena 7.6 km
		assertEquals("[629893/Garage Centraal, 629901/Driveway Plantage]", Arrays.toString(found));
		// From 18:00 to 21:00 is three hours at 350 each, giving 1050.
		assertEquals(3 * 350, found[0].getPrice());
		assertEquals(52.3667, found[1].getLat(), 1e-9);
	}

	@Test
	void oneSpaceIsPricedWithTheChosenCancellationPolicy() throws Exception {
		ParkPnPAdapter a = HostExample.parkingSpace(629893, at(18), at(21), LAT, LON, "flexible");
		assertEquals("Garage Centraal", a.getSingleParkingSpace().getName());
		// The flexible policy adds 150 to the three-hour price: 1050 + 150 = 1200.
		assertEquals(3 * 350 + 150, a.getPrice());

		// Built directly with only an id and the fetch flag, so no start or end time is set; the
		// stub's price for this space is then expected to be 200.
		ParkPnPAdapter nextHour = new ParkPnPAdapter();
		nextHour.setParkingId(629901);
		nextHour.setParkingSpace(true);
		assertEquals(200, nextHour.getSingleParkingSpace().getPrice());
	}

	@Test
	void bookingIsMadeAndATakenSpaceGivesTheServiceErrorCodeAndText() throws Exception {
		ParkPnPAdapter b = HostExample.booking(629893, at(18), at(21), "AB-123-C", "flexible", "jan@mail.example");
		// Error code 0 marks a booking the stub accepted.
		assertEquals(0, b.getErrorCode());
		assertEquals("Garage Centraal", b.getParkingTitle());
		assertEquals(3 * 350 + 150, b.getPrice());
		assertEquals(at(21), b.getParkingEndTime());

		// This request overlaps the first booking from 20:00 to 21:00, so the stub answers 409
		// with its own text and no booking id is set.
		ParkPnPAdapter taken = HostExample.booking(629893, at(20), at(22), "XY-987-Z", "strict", "piet@mail.example");
		assertEquals(409, taken.getErrorCode());
		assertEquals("Parking space is not available in this period", taken.getErrorDescription());
		assertNull(taken.getBookingId());
	}

	@Test
	void bookingIsFetchedAndCancelled() throws Exception {
		String id = HostExample.booking(629893, at(18), at(21), "AB-123-C", "strict", "jan@mail.example").getBookingId();
		// Passing true cancels the booking after fetching it; the returned reservation still
		// carries the booking's id and start.
		BookingResponse r = HostExample.reservation(id, true).getReservation();
		assertEquals(id, r.getId());
		assertEquals(at(18), r.getStart());
		// the space is free again, and the booking can't be cancelled twice
		assertEquals(0, HostExample.booking(629893, at(18), at(21), "XY-987-Z", "strict", "piet@mail.example").getErrorCode());
		// A second cancel of the same id must fail with the stub's message.
		assertEquals("Booking could not be cancelled",
				assertThrows(Exception.class, () -> HostExample.reservation(id, true)).getMessage());
	}

	@Test
	void unknownBookingIsAnError() {
		// The message combines the requested id with the service's own text in brackets.
		assertEquals("Error fetching booking: 999 (Could not find booking: 999)",
				assertThrows(Exception.class, () -> HostExample.reservation("999", false)).getMessage());
	}
}
