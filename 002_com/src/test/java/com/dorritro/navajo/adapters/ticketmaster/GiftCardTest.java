/*
 * Tests the gift card adapter against a stub server that is started for each test on a free port
 * and published as the tmapi.url system property. One test issues a voucher through HostExample,
 * reads back its status, value and creation time, then lists the products. The other test signs a
 * request with a wrong private key and expects the stub to refuse it.
 */
package com.dorritro.navajo.adapters.ticketmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorritro.navajo.example.HostExample;

import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Data.EnumTMAPICurrency;
import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Data.TMAPIProduct;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.tmapi.TmapiServer;

class GiftCardTest {
	TmapiServer server;

	@BeforeEach
	void start() throws Exception {
		server = TmapiServer.start(0);
		System.setProperty("tmapi.url", server.url());
	}

	@AfterEach
	void stop() {
		System.clearProperty("tmapi.url");
		server.stop();
	}

	@Test
	void voucherIsSentItsStatusReadAndProductsListed() throws Exception {
		GiftCard gift = HostExample.voucher(25, "jan@mail.example");
		assertTrue(gift.getGiftId() > 0);
		assertEquals("Issued", gift.getStatusMessage());
		assertEquals("Delivered", gift.getDeliveryStatusMessage());
		assertEquals(25.0, gift.getValue());
		// The creation time is only checked to lie within 60 seconds of the test's clock.
		assertTrue(Math.abs(gift.getCreatedDate().getTime() - System.currentTimeMillis()) < 60_000);

		TMAPIProduct[] products = new GiftCard().getProducts();
		assertEquals(2, products.length);
		assertEquals(1019, products[1].getProductId());
		assertEquals(EnumTMAPICurrency.EUR, products[1].getCurrency());
	}

	@Test
	void requestSignedWithTheWrongKeyIsRefused() {
		GiftCard gift = new GiftCard();
		gift.setPrivateKey("not the account's key");
		assertEquals("Invalid hash token", assertThrows(Exception.class, () -> gift.setCreate(true)).getMessage());
		// After the refused create, the gift id stays at -1.
		assertEquals(-1, gift.getGiftId());
	}
}
