/*
 * Builds a PDF of coach tickets with one page per SingleTicket. Each page shares the booking
 * fields given through the setters and adds that ticket's QR code, price and position in the set.
 * Logo URLs are fetched as soon as they are set, while getTicket does the rendering and returns
 * the whole document as a Binary. description, departureTime, departureDate and tickets must be
 * set before getTicket, since rendering dereferences them.
 */
package com.dorritro.navajo.adapters.adapter;

import com.dexels.navajo.document.types.Binary;
import com.dexels.navajo.document.types.ClockTime;
import com.dorritro.navajo.adapters.PDFHelper;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class CoachTicketAdapter {

	private String name;
	private String phoneNumber;
	private String currency;
	private String description;
	private String destination;
	private String departure;
	private String departureDescription;
	private ClockTime departureTime;
	private Date departureDate;
	private String returnDepartureTime;
	private int ticketCount;
	public SingleTicket[] tickets;
	/**
	 * Weekday name, day number, full month name and four-digit year, in the JVM default locale.
	 * The formatter is static and shared by every instance.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("E d MMMM yyyy");
	/**
	 * 12-hour time with no leading zero and an AM/PM marker, so midnight formats as 12:00AM in an
	 * English locale.
	 */
	private static SimpleDateFormat stf = new SimpleDateFormat("h:mma");

	private Binary ticket;
	private String logo;
	private String coachLogo;
	private Binary logoBinary;
	private Binary coachLogoBinary;
	
	private Date returnDepartureDate;
	
	/**
	 * Only http and https URLs are opened; any other protocol throws before a connection is made.
	 * The opened stream goes straight into a Binary.
	 */
	public Binary openImage(String imageUrl) throws IOException {
		URL url = new URL(imageUrl);
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new MalformedURLException("Unsupported image URL protocol: " + protocol);
		}
		InputStream is = url.openStream();
		Binary result = new Binary(is);
		return result;
	}
	
	/**
	 * Only the exact lowercase code eur maps to the euro sign, and every other value gets a dollar
	 * sign.
	 */
	private String getCurrencySign(String currency) {
		if(currency.equals("eur")) {
			return "€";
		} else {
			return "$";
		}
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	
	
	public void setPhoneNumber(String d) {
		this.phoneNumber = d;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setDeparture(String departure) {
		this.departure = departure;
	}

	public void setDepartureDescription(String description) {
		this.departureDescription = description;
	}

	public void setDepartureTime(ClockTime departureTime) {
		this.departureTime = departureTime;
	}

	public void setDepartureDate(Date departureDate) {
		this.departureDate = departureDate;
	}

	public void setReturnDepartureTime(String departureTime) {
		this.returnDepartureTime = departureTime;
	}
	
	public void setReturnDepartureDate(Date departureDate) {
		this.returnDepartureDate = departureDate;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}


	public void setTicketCount(int ticketCount) {
		this.ticketCount = ticketCount;
	}

	
	public void setTickets(SingleTicket[] all) {
		this.tickets = all;
	}
	
	/**
	 * Fetches at once. On failure, which includes an unsupported protocol, the trace is printed
	 * and logoBinary keeps its earlier value, so the page is drawn without that logo if nothing
	 * was fetched before.
	 */
	public void setLogo(String b) {
		this.logo = b;
		try {
			logoBinary = openImage(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setCoachLogo(String b) {
		this.coachLogo = b;
		try {
			coachLogoBinary = openImage(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one page to doc, laid out in points from the default page's lower-left corner. The
	 * 500x300 box spans x 50 to 550 and y 445 to 745. The page's content stream is closed at the
	 * end so the next page or the save can follow.
	 */
	private void generateTicket(int index,SingleTicket ticket,PDDocument doc) throws Exception {
		QRAdapter qra = new QRAdapter();
		qra.setHeight(150);
		qra.setWidth(150);
		qra.setText(ticket.getQrCode());

		Binary qrCode =  qra.getQrCode();
		
		PDPage page = new PDPage();
		doc.addPage( page );
		
		PDPageContentStream contentStream = new PDPageContentStream(doc, page);

        PDFHelper.drawBox(contentStream,50, 445, 300, 500);

		Color lightBlue = new Color(112, 188, 197);

		PDFHelper.drawText(contentStream,60, 640, lightBlue, PDType1Font.HELVETICA_BOLD, 18,description.toUpperCase());
        PDFHelper.drawText(contentStream,60, 620, Color.BLACK, PDType1Font.HELVETICA, 16, destination);

		// A departure time of midnight is treated as not yet set. For example, ClockTime 00:00:00
		// formats to 12:00AM and is replaced by the placeholder.
		String sdt = stf.format(departureTime.dateValue());
		if("12:00AM".equals(sdt.toUpperCase())) {
			sdt = "[departure time not yet known]";
		}


		Color grey = new Color(200, 200, 200);

		// An empty value gives a header-only strip in the accent colour.
		PDFHelper.drawTextWithRectangle(contentStream,60, 590,"BOOKING DETAILS","",lightBlue);

		PDFHelper.drawTextWithRectangle(contentStream,60, 570,"Passenger: ",name,grey);
		PDFHelper.drawTextWithRectangle(contentStream,60, 550,"Pick up: ",departure+" - "+departureDescription,grey);
		PDFHelper.drawTextWithRectangle(contentStream,60, 530,"Date: ",sdf.format(departureDate),grey);
		PDFHelper.drawTextWithRectangle(contentStream,60, 510,"Time: ",sdt,grey);
		// A null return time shows a placeholder instead of the text null.
		PDFHelper.drawTextWithRectangle(contentStream,60, 490,"Return: ",returnDepartureTime==null ? "Unknown departure time" : returnDepartureTime,grey);


        // Right-aligned at x 520 as position over ticketCount, for example 1/2. ticketCount comes
        // from its setter and not from the length of tickets.
        PDFHelper.drawText(contentStream,520, 640, Color.BLACK, PDType1Font.HELVETICA_BOLD, 18, index+"/"+ticketCount,true);
        // An English-Ireland locale is passed to the ticket's own price formatting.
        PDFHelper.drawText(contentStream,520, 620, lightBlue, PDType1Font.HELVETICA, 16, ticket.getFormattedPrice(new Locale("en", "IE")),true);

        PDFHelper.drawText(contentStream,60, 465, Color.BLACK, PDType1Font.HELVETICA,6, ticket.getQrCode());
        System.err.println("DRAW QR");
        // The QR image's lower-left corner is at 390, 450 inside the box, and it is capped at 150
        // points wide.
        PDFHelper.drawImage(doc, contentStream, qrCode, 390, 450,150);
        
        
        // Each logo is drawn only if its URL was fetched. Both sit with their bottom edge at y
        // 660, the coach logo at the left up to 150 wide and the other at x 450 up to 80 wide.
        if(logoBinary!=null) {
        	System.err.println("DRAW EVNTZAPP LOGO");

            PDFHelper.drawImage(doc, contentStream, logoBinary, 450, 660,80);
        }
        
        if(coachLogoBinary!=null) {
        	System.err.println("DRAW COACH LOGO");

            PDFHelper.drawImage(doc, contentStream, coachLogoBinary, 60, 660,150);
        }

    
        contentStream.close();
		
	}
	
	/**
	 * Renders the tickets in array order with a 1-based index, saves into the Binary's output
	 * stream, and closes the document before the MIME type is guessed from the written data.
	 * tickets must not be null.
	 */
	public Binary getTicket() throws Exception {
		Binary ticket = new Binary();
		PDDocument doc = new PDDocument();
		int index =1;

		for (SingleTicket st : tickets) {
			generateTicket(index++, st, doc);
		}
				
		doc.save(ticket.getOutputStream());
		doc.close();
		ticket.setMimeType(ticket.guessContentType());
		return ticket;
	}

	/**
	 * Manual run that fills every field, fetches both logos over the network and writes Ticket.pdf
	 * in the working directory. Calendar months are zero-based, so 5 means the sixth month.
	 */
	public static void main(String[] args) throws Exception {
		CoachTicketAdapter cta = new CoachTicketAdapter();
		cta.setDescription("Fleetwood Mac");
		cta.setTicketCount(2);
		cta.setDeparture("Amsterdam");
		cta.setDepartureDescription("Schiphol airport");
		cta.setDestination("RDS");
		cta.setCurrency("eur");
		Calendar c = Calendar.getInstance();
		c.set(2019, 5, 13);

		cta.setDepartureDate(c.getTime());
		cta.setDepartureTime(new ClockTime("00:00:00"));
		cta.setReturnDepartureTime("40' after concert is finished");
		cta.setPhoneNumber("0600000000");
		cta.setName("Jan Jansen");
		cta.setLogo("https://cdn.example/images/logo.png");
		cta.setCoachLogo("https://cdn.example/images/coach_logo.png");
		
		SingleTicket[] all = new SingleTicket[1];
		// The ticket code is the first seven characters of a random UUID in upper case plus a
		// hyphen and the ticket index.
		String qrBase = UUID.randomUUID().toString().substring(0,7).toUpperCase();
		for (int i = 0; i < all.length; i++) {
			all[i] = new SingleTicket();
			all[i].setQrCode(qrBase+"-"+i);
			all[i].setPrice(23.5f);
		}
		cta.setTickets(all);
		
		Binary r = cta.getTicket();
		File f = new File("Ticket.pdf");
		FileOutputStream fw = new FileOutputStream(f);

		fw.write(r.getData());
		fw.close();
		System.err.println("Wrote to " + f.getAbsolutePath());
		
		System.err.println(UUID.randomUUID().toString().substring(0,7).toUpperCase());
	}
}
