/*
 * Builds coach ticket PDFs through the adapter and reads them back with PDFBox. It checks one page
 * per ticket with its text, QR code and logos, and that logos which cannot load are left out. It
 * also checks that a midnight departure shows as unknown and that the price format holds under a
 * Dutch default locale.
 */
package com.dorritro.navajo.adapters.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dexels.navajo.document.types.Binary;
import com.dexels.navajo.document.types.ClockTime;
import com.dorritro.navajo.example.HostExample;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Date;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoachTicketAdapterTest {

	@TempDir
	Path dir;

	/**
	 * Start and end page are the same 1-based number, so only that page's text is returned.
	 */
	static String text(PDDocument doc, int page) throws Exception {
		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setStartPage(page);
		stripper.setEndPage(page);
		return stripper.getText(doc);
	}

	/**
	 * Counts the XObject names in the page's resources, which here are the images drawn on it.
	 */
	static int images(PDPage page) {
		int n = 0;
		for (Object name : page.getResources().getXObjectNames()) {
			n++;
		}
		return n;
	}

	@Test
	void onePagePerTicketWithQrCodeAndLogos() throws Exception {
		HostExample.tickets(dir);
		try (PDDocument doc = PDDocument.load(dir.resolve("tickets.pdf").toFile())) {
			assertEquals(2, doc.getNumberOfPages());
			String first = text(doc, 1);
			// 17:30 shows as 5:30PM, the price 23.5 as € 23.50, and 1/2 numbers the first of two
			// tickets.
			for (String s : new String[] {"SUMMER CONCERT", "Arena Park", "1/2", "€ 23.50", "Passenger: Jan Jansen",
					"Time: 5:30PM", "BUS-4711-1"}) {
				assertTrue(first.contains(s), s + " in " + first);
			}
			assertTrue(text(doc, 2).contains("2/2"));
			// Three images on the first page: the QR code and the two logos.
			assertEquals(3, images(doc.getPage(0)));
		}
	}

	@Test
	void failingLogosAreSkippedAndMidnightIsUnknown() throws Exception {
		// A server with no contexts answers 404 to /missing.png while it runs and refuses
		// connections once stopped, so the logo yields no image either way.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		CoachTicketAdapter cta = ticketAt("00:00:00");
		try {
			cta.setLogo("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png");
			// A file URL that exists but is not an image.
			cta.setCoachLogo(new File("pom.xml").toURI().toString());
		} finally {
			server.stop(0);
		}
		Binary pdf = cta.getTicket();
		assertEquals("application/pdf", pdf.guessContentType());
		try (PDDocument doc = PDDocument.load(pdf.getData())) {
			assertTrue(text(doc, 1).contains("[departure time not yet known]"));
			// Only the QR code remains once both logos fail.
			assertEquals(1, images(doc.getPage(0)));
		}
	}

	@Test
	void priceIsRightUnderADutchDefaultLocale() throws Exception {
		CoachTicketAdapter cta = ticketAt("09:15:00");
		Locale before = Locale.getDefault();
		// A Dutch default locale writes decimals with a comma, yet the price must still show a
		// point; the finally block restores the old default.
		Locale.setDefault(new Locale("nl", "NL"));
		try (PDDocument doc = PDDocument.load(cta.getTicket().getData())) {
			assertTrue(text(doc, 1).contains("€ 23.50"));
		} finally {
			Locale.setDefault(before);
		}
	}

	static CoachTicketAdapter ticketAt(String time) {
		CoachTicketAdapter cta = new CoachTicketAdapter();
		cta.setName("Jan Jansen");
		cta.setDescription("Concert");
		cta.setDestination("Arena");
		cta.setDeparture("Utrecht");
		cta.setDepartureDescription("Station");
		cta.setDepartureTime(new ClockTime(time));
		cta.setDepartureDate(new Date());
		cta.setTicketCount(1);
		SingleTicket ticket = new SingleTicket();
		ticket.setQrCode("T-1");
		ticket.setPrice(23.5f);
		cta.setTickets(new SingleTicket[] {ticket});
		return cta;
	}
}
