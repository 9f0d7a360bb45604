/*
 * Runs each adapter and function of the library the way a host would: create an instance, set its
 * inputs, set the flag that triggers its work, then read its outputs. main always writes the
 * ticket PDF, the table PDF and the filled template to the output folder, and runs the functions
 * last. The Stripe, parking and voucher runs depend on system properties. The parking and voucher
 * helpers each build one configured adapter and return it for the caller to read.
 */
package com.dorritro.navajo.example;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.types.ClockTime;
import com.dexels.navajo.expression.api.FunctionInterface;
import com.dexels.navajo.mongo.functions.MongoFetchProperty;
import com.dorritro.navajo.adapters.PDFTester;
import com.dorritro.navajo.adapters.adapter.CoachTicketAdapter;
import com.dorritro.navajo.adapters.adapter.ParkPnPAdapter;
import com.dorritro.navajo.adapters.adapter.SingleTicket;
import com.dorritro.navajo.adapters.adapter.StripeChargeAdapter;
import com.dorritro.navajo.adapters.adapter.TemplateAdapter;
import com.dorritro.navajo.adapters.adapter.TemplateMap;
import com.dorritro.navajo.adapters.adapter.parkpnp.ParkingSpace;
import com.dorritro.navajo.adapters.ticketmaster.GiftCard;
import com.dorritro.navajo.adapters.ticketmaster.Utils;
import com.dorritro.navajo.functions.GetCurrencyFormat;
import com.dorritro.navajo.functions.GetReservationId;
import com.dorritro.navajo.functions.StarzUUID;
import com.stripe.Stripe;
import com.stripe.model.PaymentMethod;
import com.stripe.model.Token;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import javax.imageio.ImageIO;
import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Data.TMAPIProduct;

/**
 * Does the host's part for each adapter and function: creates it, sets its values, calls its
 * action and reads its results. Files go to the folder given as the first argument. The Stripe
 * jobs run when the system property stripe.apiBase names a Stripe service, the parking jobs when
 * parkpnp.url names a parking service, the voucher jobs when tmapi.url names a voucher service.
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		// The output folder is the first argument, or the working directory when none is given;
		// createDirectories also succeeds when the folder exists.
		Path out = Files.createDirectories(Path.of(args.length > 0 ? args[0] : "."));
		tickets(out);
		table(out);
		template(out);
		// Only the presence of each property is checked here; this class never reads its value.
		if (System.getProperty("stripe.apiBase") != null) {
			stripe();
		}
		if (System.getProperty("parkpnp.url") != null) {
			parking();
		}
		if (System.getProperty("tmapi.url") != null) {
			vouchers();
		}
		functions();
	}

	/** Serves a logo on this machine, as the ticket's logos come from URLs. */
	public static void tickets(Path out) throws Exception {
		// A 200 by 60 pixel logo in one colour with white text, encoded as PNG in memory.
		BufferedImage logo = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = logo.createGraphics();
		g.setColor(new Color(112, 188, 197));
		g.fillRect(0, 0, 200, 60);
		g.setColor(Color.WHITE);
		g.drawString("COACH TRAVEL", 50, 35);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(logo, "png", png);
		// Port 0 picks a free port on loopback; a backlog of 0 leaves the queue length to the
		// system.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/logo.png", x -> {
			// The length sent is the PNG size, so the body written next must be exactly those
			// bytes.
			x.sendResponseHeaders(200, png.size());
			x.getResponseBody().write(png.toByteArray());
			x.close();
		});
		server.start();
		try {
			CoachTicketAdapter cta = new CoachTicketAdapter();
			cta.setName("Jan Jansen");
			cta.setDescription("Summer concert");
			cta.setDestination("Arena Park");
			cta.setDeparture("Amsterdam");
			cta.setDepartureDescription("Central station, platform B");
			cta.setDepartureTime(new ClockTime("17:30:00"));
			cta.setDepartureDate(new Date());
			cta.setReturnDepartureTime("30 minutes after the show");
			// The count 2 matches the two tickets set below.
			cta.setTicketCount(2);
			SingleTicket[] tickets = new SingleTicket[2];
			for (int i = 0; i < tickets.length; i++) {
				tickets[i] = new SingleTicket();
				// Each ticket gets its own QR text: BUS-4711-1 and BUS-4711-2.
				tickets[i].setQrCode("BUS-4711-" + (i + 1));
				tickets[i].setPrice(23.5f);
			}
			cta.setTickets(tickets);
			// The actual port is read back because the server was bound to port 0.
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			cta.setLogo(base + "/logo.png");
			cta.setCoachLogo(base + "/logo.png");
			// Written while the server still runs, so the logo URLs answer; the finally block
			// stops the server even if building fails.
			Files.write(out.resolve("tickets.pdf"), cta.getTicket().getData());
		} finally {
			server.stop(0);
		}
	}

	/** PDFTester writes Test.pdf where it runs; the host moves it to the output folder. */
	public static void table(Path out) throws Exception {
		PDFTester.main(new String[0]);
		// REPLACE_EXISTING lets repeated runs overwrite table.pdf.
		Files.move(Path.of("Test.pdf"), out.resolve("table.pdf"), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void template(Path out) throws Exception {
		Path file = out.resolve("confirmation.template");
		// The doubled backslashes put a backslash before each bracket around the [/Booking/Code]
		// reference in the file.
		Files.writeString(file, "Dear [/Customer/Name],\n"
				+ "<block condition=\"[/Booking/Paid] == 'true'\">Your payment of [/Booking/Amount] is received.\n</block>"
				+ "<block condition=\"[/Booking/Paid] != 'true'\">Please pay [/Booking/Amount] within 7 days.\n</block>"
				+ "Your booking code is \\[[/Booking/Code]\\].\n");
		Navajo in = new Navajo();
		// Each property path matches a reference in the template above.
		in.addProperty("/Customer/Name", "Jan Jansen");
		in.addProperty("/Booking/Paid", "true");
		in.addProperty("/Booking/Amount", "EUR 47.00");
		in.addProperty("/Booking/Code", "AB12CD3");
		TemplateMap map = new TemplateMap();
		map.load(() -> in);
		map.setTemplate(file.toString());
		// The content is read and written out before store is called.
		Files.writeString(out.resolve("confirmation.txt"), map.getContent());
		map.store();

		TemplateAdapter adapter = new TemplateAdapter();
		adapter.load(() -> in);
		adapter.setSomeValue("kept");
		System.out.println("TemplateAdapter SomeValue: " + adapter.getSomeValue());
		adapter.store();
	}

	/** The payment method and the card token come from the customer's browser; here the host makes them. */
	public static void stripe() throws Exception {
		StripeChargeAdapter intent = new StripeChargeAdapter();
		// setPk is given the secret key, the same one set as the global key below.
		intent.setPk("sk_test_example");
		Map<String, Object> card = Map.of("number", "4242424242424242", "exp_month", 12, "exp_year", 2040);
		// PaymentMethod.create and Token.create below use this static key, since they are called
		// without request options.
		Stripe.apiKey = "sk_test_example";
		// Amounts are in the currency's smallest unit: 4700 is EUR 47.00.
		intent.setAmount(4700);
		intent.setCurrency("eur");
		intent.setPaymentMethodId(PaymentMethod.create(Map.of("type", "card", "card", card)).getId());
		intent.setDescription("Coach tickets");
		intent.setName("Jan Jansen");
		intent.setBookingId("AB12CD3");
		// Set last, after the inputs the new intent needs.
		intent.setCreatePaymentIntent(true);
		System.out.println("PaymentIntent " + intent.getPaymentIntentId() + ", next action '" + intent.getNextAction() + "'");

		StripeChargeAdapter confirm = new StripeChargeAdapter();
		confirm.setPk("sk_test_example");
		// A fresh adapter confirms the intent made above, found by its id.
		confirm.setPaymentIntentId(intent.getPaymentIntentId());
		confirm.setConfirmPaymentIntent(true);
		System.out.println("Confirmed, next action '" + confirm.getNextAction() + "'");

		StripeChargeAdapter refund = new StripeChargeAdapter();
		refund.setPk("sk_test_example");
		refund.setPaymentIntentId(intent.getPaymentIntentId());
		// The refund runs on an intent that may not be paid; a refusal is printed instead of
		// ending the run.
		try {
			refund.setRefund(true);
			System.out.println("Refunded charge " + refund.getChargeId());
		} catch (Exception e) {
			System.out.println("Refund refused (the intent is not paid): " + e.getMessage());
		}

		StripeChargeAdapter charge = new StripeChargeAdapter();
		charge.setPk("sk_test_example");
		// The legacy path uses a card token instead of a payment method; 2350 is EUR 23.50.
		charge.setToken(Token.create(Map.of("card", card)).getId());
		charge.setAmount(2350);
		charge.setCurrency("eur");
		charge.setDescription("Coach ticket");
		charge.setCharge(true);
		System.out.println("Legacy charge " + charge.getChargeId());
	}

	/** Tomorrow from 18:00 to 21:00: search, the price of one space, a booking, the same again, fetch and cancel. */
	public static void parking() throws Exception {
		// Tomorrow at 18:00:00 local time; the milliseconds keep their current value.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 18);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Date start = c.getTime();
		// Three hours later gives the end, 21:00:00.
		c.add(Calendar.HOUR_OF_DAY, 3);
		Date end = c.getTime();
		for (ParkingSpace s : parkingSpaces(start, end, 52.3791f, 4.9003f, 0).getParkingSpaces()) {
			System.out.println("Parking space " + s + ", " + s.getAddress() + ": " + s.getPrice());
		}
		// Space 629893 at the same position and window, priced with the flexible policy.
		ParkPnPAdapter space = parkingSpace(629893, start, end, 52.3791f, 4.9003f, "flexible");
		System.out.println("Parking space " + space.getSingleParkingSpace() + " with flexible cancellation: " + space.getPrice());
		ParkPnPAdapter booking = booking(629893, start, end, "AB-123-C", "flexible", "jan@mail.example");
		System.out.println("Booking " + booking.getBookingId() + " at " + booking.getParkingTitle() + ", " + booking.getPrice()
				+ ", until " + booking.getParkingEndTime() + ": " + booking.getParkingInstructions());
		// Books the same space and window again with another plate, policy and email, then prints
		// the adapter's error code and description.
		ParkPnPAdapter again = booking(629893, start, end, "XY-987-Z", "strict", "piet@mail.example");
		System.out.println("Same space again: " + again.getErrorCode() + " " + again.getErrorDescription());
		// Uses the first booking's id, so the booking made above is the one cancelled.
		System.out.println("Booking fetched and cancelled:\n" + reservation(booking.getBookingId(), true).getReservation());
	}

	/** Spaces around a position in a time window (a radius of 0 or less means 5000). */
	public static ParkPnPAdapter parkingSpaces(Date start, Date end, float lat, float lon, int radius) {
		ParkPnPAdapter a = new ParkPnPAdapter();
		a.setStart(start);
		a.setEnd(end);
		a.setLat(lat);
		a.setLon(lon);
		a.setRadius(radius);
		// Set last, after the window, position and radius.
		a.setSpaces(true);
		return a;
	}

	/** One space in a time window; its price includes the chosen cancellation policy's. */
	public static ParkPnPAdapter parkingSpace(int id, Date start, Date end, float lat, float lon, String policy) throws Exception {
		ParkPnPAdapter a = new ParkPnPAdapter();
		a.setParkingId(id);
		a.setStart(start);
		a.setEnd(end);
		a.setLat(lat);
		a.setLon(lon);
		a.setCancellationPolicyId(policy);
		a.setParkingSpace(true);
		return a;
	}

	/**
	 * Books a space for a plate and email; unlike the price lookup it sets no position.
	 */
	public static ParkPnPAdapter booking(int id, Date start, Date end, String plate, String policy, String email) throws Exception {
		ParkPnPAdapter a = new ParkPnPAdapter();
		a.setParkingId(id);
		a.setStart(start);
		a.setEnd(end);
		a.setLicensePlate(plate);
		a.setCancellationPolicyId(policy);
		a.setEmailAddress(email);
		a.setBooking(true);
		return a;
	}

	/** Fetches a booking, then cancels it if asked. */
	public static ParkPnPAdapter reservation(String id, boolean cancel) throws Exception {
		ParkPnPAdapter a = new ParkPnPAdapter();
		a.setReservationId(id);
		a.setCancel(cancel);
		return a;
	}

	public static void vouchers() throws Exception {
		// A voucher worth 25, sent to one email address.
		GiftCard gift = voucher(25, "jan@mail.example");
		System.out.println("Voucher " + gift.getGiftId() + ": " + gift.getStatusMessage() + ", " + gift.getDeliveryStatusMessage()
				+ ", value " + gift.getValue() + ", created " + gift.getCreatedDate());
		// Products are read from a fresh GiftCard with no values set.
		for (TMAPIProduct p : new GiftCard().getProducts()) {
			System.out.println("Voucher product " + p.getProductId() + " " + p.getName() + " " + p.getCurrency());
		}
	}

	/** Sends a voucher, then reads its status. */
	public static GiftCard voucher(double value, String email) throws Exception {
		GiftCard gift = new GiftCard();
		gift.setValue(value);
		gift.setEmailAddress(email);
		gift.setForeName("Jan");
		gift.setSurName("Jansen");
		gift.setSubject("A voucher for you");
		gift.setMessage("Thank you for your booking");
		gift.setReasonMemo("Loyalty reward");
		// Create is set before status, so the status read is for the voucher just created.
		gift.setCreate(true);
		gift.setStatus(true);
		return gift;
	}

	public static void functions() throws Exception {
		// The operands are the amount 1234.5, then language nl and country NL.
		System.out.println("GetCurrencyFormat: " + call(new GetCurrencyFormat(), 1234.5, "nl", "NL"));
		System.out.println("GetReservationId: " + call(new GetReservationId()));
		// Stores a User record with UserId 42; the StarzUUID call below asks for it with the same
		// loyalty name and id.
		MongoFetchProperty.insert("loyalty", "User", "{UserId:\"42\", StarzId:\"A1B2C3\"}");
		System.out.println("StarzUUID: " + call(new StarzUUID(), "loyalty", "42"));
		// The Utils methods are called directly, not through the function interface.
		System.out.println("SHA-512 of 'abc': " + Utils.calculateSHA512Hash("abc"));
		System.out.println("Timestamp: " + Utils.getTimeStamp());
	}

	/** The host's way of calling a function: reset, insert the operands in order, evaluate. */
	public static Object call(FunctionInterface f, Object... operands) throws Exception {
		// The function is reset before any operand is inserted, and the operands go in exactly the
		// order passed here.
		f.reset();
		for (Object o : operands) {
			f.insertOperand(o);
		}
		return f.evaluate();
	}
}
