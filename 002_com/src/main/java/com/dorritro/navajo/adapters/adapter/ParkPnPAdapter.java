/*
 * Wraps a parking-space REST service as a bean whose setters take inputs and whose boolean setters
 * fire requests, storing results in fields that the getters expose. setSpaces, setParkingSpace and
 * setBooking read start, end, lat, lon, radius, parkingId, licensePlate, cancellationPolicyId and
 * emailAddress, so those must be set first; setCancel acts only on an id given earlier to
 * setReservationId. Every request builds a new HttpClient, sends the User-Key and Client-Id
 * headers, reads the body as one string and binds the JSON under "data" with Jackson. Failures
 * surface differently: booking lookup and cancellation throw, space lookups return null, and
 * booking creation records errorCode and errorDescription.
 */
package com.dorritro.navajo.adapters.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorritro.navajo.adapters.adapter.parkpnp.BookingRequest;
import com.dorritro.navajo.adapters.adapter.parkpnp.BookingResponse;
import com.dorritro.navajo.adapters.adapter.parkpnp.CancellationPolicy;
import com.dorritro.navajo.adapters.adapter.parkpnp.ErrorMessage;
import com.dorritro.navajo.adapters.adapter.parkpnp.ParkingSpace;
import com.dorritro.navajo.adapters.adapter.parkpnp.ParkingsResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Implements the following endpoints:
 * 
 GET  /public_api/v1/parking_spaces
POST /public_api/v1/bookings
POST /public_api/v1/bookings/:id/actions/cancel
GET  /public_api/v1/bookings/:id
GET  /public_api/v1/parking_spaces/:id

 *
 */


public class ParkPnPAdapter {
	/**
	 * Sent as the User-Key header on every request; shared by all instances.
	 */
	private static String USER_KEY = "YOUR_USER_KEY";
	/**
	 * Sent as the Client-Id header on every request.
	 */
	private static String CLIENT_ID = "YOUR_CLIENT_ID";
	/**
	 * Pattern for every start_time and end_time query value; one static instance is shared by all
	 * adapters.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Filled by setReservationId from a GET of that booking.
     */
    public BookingResponse reservation;
    public String reservationId;
    
    /**
     * Written only by createBooking: cleared once a response arrives, then set from the error
     * body, the reason phrase or an exception message.
     */
    public String errorDescription;
    /**
     * Zero after a successful booking; otherwise the HTTP status, or 500 when the request or
     * parsing threw.
     */
    public int errorCode = 0;

    /**
     * Chooses between the two built-in hosts when no parkpnp.url system property is given.
     */
    boolean debug = false;
    public void setDebug(boolean b){
    	debug = b;
    }
    
    /**
     * The system property takes precedence over the debug flag, so it can point both modes at any
     * host.
     */
    private String getParkPnlURL(){
    	if(System.getProperty("parkpnp.url") != null) return System.getProperty("parkpnp.url");
    	if(debug){
    		return "https://api-2445582736927.staging.gw.apicast.io:443";
    	}
    	else{
    		return "https://api-2445582736927.production.gw.apicast.io/";
    	}
    }
    
    public String getErrorDescription(){
    	return errorDescription;
    }
    
    public int getErrorCode(){
    	return errorCode;
    } 
    
    /**
     * Creates Parking Space URL
     */   
    private String createParkingSpacesURL(Date startTime, Date endTime, double lat, double lon, int around_radius){
    	// Zero or a negative radius, including the unset field's 0, becomes 5000.
    	if(around_radius <= 0){
    		around_radius = 5000;
    	}
    	System.err.println("----> " + sdf.format(startTime));
    	// Both times are formatted with sdf and URL-encoded, so the space between date and time
    	// becomes '+' and the slashes and colons become percent escapes.
    	String url = getParkPnlURL() + "/public_api/v1/parking_spaces?start_time="
    			+ URLEncoder.encode(sdf.format(startTime))
    			+ "&end_time=" + URLEncoder.encode(sdf.format(endTime))
    			+ "&lat=" + lat
    			+ "&lng=" + lon
    			+ "&around_radius=" + around_radius;
    	// Catches spaces left outside the encoded parts, such as one in a base URL taken from the
    	// system property.
    	url = url.replaceAll(" ", "+");
    	System.err.println("Get parking spaces:");
    	System.err.println(url);
    	return url;
    }
    /**
     * Creates Booking URL
     * @return
     */
   private String createBookingURL(){
	   return getParkPnlURL() + "/public_api/v1/bookings";
   }
   
   /**
    * Creates URL to cancel booking.
    * @param id
    * @return
    */
   private String cancelBookingURL(String id){
	   return getParkPnlURL() + "/public_api/v1/bookings/" + id + "/actions/cancel";
   }
   
   private String createGetBookingURL(String id){
	   return getParkPnlURL() + "/public_api/v1/bookings/" + id;
   }
   
   private String createParkingInfoURL(String id){
	   // The window runs from now to sixty minutes later; this id lookup always asks about the
	   // next hour.
	   Calendar now = Calendar.getInstance();
	   String s = URLEncoder.encode(sdf.format(now.getTime()));
	   now.add(Calendar.MINUTE, 60); //we add one hour to the current time
	   String e = URLEncoder.encode(sdf.format(now.getTime()));
	   return getParkPnlURL() + "/public_api/v1/parking_spaces/" + id + "?start_time=" + s + "&end_time=" + e;
   }
   
   /**
    * Read the content of the response object
    * @param resp
    * @return
    * @throws Exception
    */
   private String getResponse(HttpResponse resp) throws Exception{
	   // The status is only logged; the body is read whatever it is, and callers check the status
	   // themselves.
	   int status = resp.getStatusLine().getStatusCode();
	   System.err.println("Status: " + status);

       // Uses the platform default charset, and readLine drops line breaks, so multi-line JSON is
       // joined into one line, which Jackson still parses.
       BufferedReader rd = new BufferedReader(
               new InputStreamReader(resp.getEntity().getContent()));

       StringBuffer result = new StringBuffer();
       String line = "";
       while ((line = rd.readLine()) != null) {
           result.append(line);
       }
       return result.toString();
   }
   
   /**
    * Fetches booking using the booking ID
    * @param s booking id 
    * @throws Exception
    */
   public void setReservationId(String s) throws Exception{
	   // The id is stored before the fetch, so if getReservation throws, reservationId holds the
	   // new id while reservation keeps its earlier value.
	   reservationId = s;
	   reservation = getReservation(s);   
   }
   
   public BookingResponse getReservation(){
	   return reservation;
   }
   /**
    * Cancel existing booking using the booking ID
    * @param b
    * @throws Exception
    */
   public void setCancel(boolean b)  throws Exception{
	   // Does nothing for false or when setReservationId has not been called.
	   if(b && reservationId != null){
		   cancelBooking(reservationId);
	   }
   }

   
   /**
    * Fetch booking data
    * @param bookingId
    * @return
    * @throws Exception
    */
   private BookingResponse getReservation(String bookingId)  throws Exception{
       HttpClient client = HttpClientBuilder.create().build();
       HttpGet httpGet = new HttpGet(createGetBookingURL(bookingId));
       httpGet.addHeader("User-Key", USER_KEY);
       httpGet.addHeader("Client-Id", CLIENT_ID);
       
       try{           
         	HttpResponse resp = client.execute(httpGet);

            String sReponse = getResponse(resp);
           
         	JsonNode jsonNode = objectMapper.readValue(sReponse,JsonNode.class);
         	System.err.println(sReponse);
         	
         	// A body without "data" is turned into an exception, which the catch below wraps again
         	// with the booking id.
         	if(jsonNode.get("data") == null){
         		throw new Exception("Could not find booking: " + bookingId);
         	}
         	
         	JsonNode booking = jsonNode.get("data").get("booking") ;
         	
         	// Concatenating the node with "" gives its JSON text, which is bound a second time
         	// into BookingResponse.
         	BookingResponse bookingResponse = objectMapper.readValue(booking + "", BookingResponse.class);
         	System.err.println("Get Booking response:\n");
         	System.err.println(bookingResponse);
         	
         return bookingResponse;
       }
       catch(Exception e){
    	   e.printStackTrace();
    	   // Every failure, including non-JSON bodies, leaves as one exception naming the booking
    	   // id; the cause is printed but not chained.
    	   throw new Exception("Error fetching booking: " + bookingId + " (" + e.getMessage() + ")");
       }
   }
   /**
    * Cancels a booking using it's booking ID
    * @param bookingId
    * @throws Exception
    */
   private void cancelBooking(String bookingId) throws Exception{
       HttpClient client = HttpClientBuilder.create().build();
       HttpPost httpPost = new HttpPost(cancelBookingURL(bookingId));
       httpPost.addHeader("User-Key", USER_KEY);
       httpPost.addHeader("Client-Id", CLIENT_ID);
       
       try{           
       	HttpResponse response = client.execute(httpPost);
       	
        String sResponse = getResponse(response);
        
        // Only a 2xx status counts as cancelled; anything else is logged with the URL and body and
        // then thrown.
        if(response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300){
        	System.err.println("sResponse: " + sResponse);
        }
        else{
        	System.err.println("STATUS: " + response.getStatusLine().getStatusCode());
        	System.err.println("URL: " + cancelBookingURL(bookingId));
        	System.err.println("RESULT:");
        	System.err.println(sResponse);
        	 throw new Exception("Booking could not be cancelled");
        }
       }
       catch(Exception e){
    	   // Rethrows with just the message, so the status and body appear only on stderr.
    	   throw new Exception(e.getLocalizedMessage());
       }
   }
   /**
    * Performs REST call to reserve parking space
    * @param id parking ID
    * @param startTime start time
    * @param endTime endtime
    * @param vehiclePlate license plate of vehicle 
    * @param cancellationId Selected cancellation policy. Needs be fetched from parking using getParkingSpace
    * @param email
    * @return
    */
   private BookingResponse createBooking(int id, Date startTime, Date endTime, String vehiclePlate, String cancellationId, String email){
       HttpClient client = HttpClientBuilder.create().build();
       HttpPost httpPost = new HttpPost(createBookingURL());
       httpPost.addHeader("User-Key", USER_KEY);
       httpPost.addHeader("Client-Id", CLIENT_ID);
       // Jackson serialises this request object as the JSON POST body.
       BookingRequest br = new BookingRequest(id, startTime, endTime, vehiclePlate, cancellationId, email);
       
       String sReponse = "";
       String payLoad = "";
       
       try {
           payLoad = objectMapper.writeValueAsString(br);
           System.err.println("In CreateBooking:");
           System.err.println(payLoad);
           
           StringEntity entity = new StringEntity(payLoad, ContentType.APPLICATION_JSON);

           httpPost.setEntity(entity);
           
           HttpResponse response = client.execute(httpPost);
           
           sReponse = getResponse(response);
           
           // Cleared only after a response body was read; if execute throws, the catch sets code
           // 500 instead.
           errorCode = 0;
           errorDescription = "";
           
           if(response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300){
	       	JsonNode jsonNode = objectMapper.readValue(sReponse,JsonNode.class);
	       	System.err.println(jsonNode.asText());
        	// A 2xx body is expected to carry the booking under data.booking.
        	JsonNode booking = jsonNode.get("data").get("booking") ;
        	BookingResponse bookingResponse = objectMapper.readValue(booking + "", BookingResponse.class);
        	System.err.println("Booking response:\n");
        	System.err.println(bookingResponse);
        	return bookingResponse;
           }
           else if(response.getStatusLine().getStatusCode() == 500){
               System.err.println("GOT STATUS 500....");
               System.err.println("URL: " + createBookingURL());
               System.err.println("POST BODY:");
               System.err.println(payLoad);
               errorCode = 500;
               errorDescription = response.getStatusLine().getReasonPhrase();
           }
           else{
        	   System.err.println("Received status code: " + response.getStatusLine().getStatusCode());
        	   System.err.println("RESPONSE:");
        	   System.err.println(sReponse);
        	   // If this body is not JSON the parse throws and the catch overwrites errorCode with
        	   // 500, so a 404 with an HTML body is reported as 500.
        	   JsonNode jsonNode = objectMapper.readValue(sReponse,JsonNode.class);
        	   JsonNode error = jsonNode.get("error");
        	   
        	   // An "error" object supplies its message; without one, the status line's reason
        	   // phrase is used.
        	   if(error != null){
        		   ErrorMessage errorMsg = objectMapper.readValue(error + "", ErrorMessage.class);
        		   errorCode = response.getStatusLine().getStatusCode();
        		   errorDescription = errorMsg.message;
        	   }
        	   else{
        		   errorCode = response.getStatusLine().getStatusCode();
        		   errorDescription = response.getStatusLine().getReasonPhrase();
        	   }
           }
           
 
       } catch (Exception e) {
           System.err.println("ERROR OCCURED. RAW RESPONSE:");
           System.err.println(sReponse);
           System.err.println("***************************************************************************************");
           e.printStackTrace();
           errorCode = 500;
           errorDescription = e.getLocalizedMessage();
       }
       // Reached for every non-2xx status and every exception; callers tell these apart only
       // through errorCode and errorDescription.
       return null;
   }
   
   /**
    * Finds a space by id among the results of a radius search of 100 around the point; returns
    * null when no listed space matches.
    */
   private ParkingSpace getParkingSpace(int id, Date startTime, Date endTime, double lat, double lon){
	   ParkingSpace[] results = getParkingSpace(startTime, endTime, lat,  lon, 100);
	   for(int i=0;i<results.length;i++){
		   if(results[i].id == id){
			   return results[i];
		   }
	   }
	   return null;
   }
   /**
    * Fetches parking data ( single ).
    * @param id - Id of parking space. THis ID is also returned by getParkingSpace in case it is fetched using a radius search
    * @return
    */
   private ParkingSpace getParkingSpace(int id){
       HttpClient client = HttpClientBuilder.create().build();
       HttpGet httpGet = new HttpGet(createParkingInfoURL(id + ""));
       httpGet.addHeader("User-Key", USER_KEY);
       httpGet.addHeader("Client-Id", CLIENT_ID);
       
       try{           
         	HttpResponse resp = client.execute(httpGet);

            String sReponse = getResponse(resp);
           
            System.err.println(sReponse);
         	JsonNode jsonNode = objectMapper.readValue(sReponse,JsonNode.class);        	

         	// Null is returned for any non-200 status or a body without "data"; exceptions are
         	// printed and also yield null.
         	if(resp.getStatusLine().getStatusCode() == 200 && jsonNode.get("data") != null){
             	JsonNode spaces = jsonNode.get("data") ;         	
             	ParkingSpace parkingResponse = objectMapper.readValue(spaces + "", ParkingSpace.class);
             	System.err.println("Parking space response:\n");
             	return parkingResponse;
         	}
         return null;
       }
       catch(Exception e){
    	   e.printStackTrace();
    	   return null;
       }
   }
   /**
    * Fetches list of available parking spaces
    * @param startTime
    * @param endTime
    * @param lat
    * @param lon
    * @param around_radius
    * @return
    */
   private ParkingSpace[] getParkingSpace(Date startTime, Date endTime, double lat, double lon, int around_radius){
       HttpClient client = HttpClientBuilder.create().build();
       HttpGet httpGet = new HttpGet(createParkingSpacesURL(startTime, endTime, lat, lon, around_radius));
       httpGet.addHeader("User-Key", USER_KEY);
       httpGet.addHeader("Client-Id", CLIENT_ID);
       
       try{           
         	HttpResponse resp = client.execute(httpGet);

            String sReponse = getResponse(resp);
           
            System.err.println(sReponse);
         	JsonNode jsonNode = objectMapper.readValue(sReponse,JsonNode.class);        	

         	// The list sits under "data" and is bound through ParkingsResponse, whose spaces array
         	// is returned; any other outcome gives null.
         	if(resp.getStatusLine().getStatusCode() == 200 && jsonNode.get("data") != null){
	         	JsonNode spaces = jsonNode.get("data") ;
	         	
	         	ParkingsResponse parkingResponse = objectMapper.readValue(spaces + "", ParkingsResponse.class);
	         	System.err.println("Parking response:\n");
	         	System.err.println(parkingResponse.spaces.length);
	
	         	return parkingResponse.spaces;
         	}
         return null;
       }
       catch(Exception e){
    	   e.printStackTrace();
    	   return null;
       }
   }
   
   /*
    * Parameters
    */
   Date start = null;
   Date end = null;
   boolean spaces;
   boolean booking;
   boolean parkingSpace;
   ParkingSpace[] parkingSpaces;
   ParkingSpace singleParkingSpace;
   
   /**
    * Input id read by setParkingSpace and setBooking.
    */
   public int parkingId;
   public String licensePlate;
   public String cancellationPolicyId;
   public String emailAddress;
   /**
    * Output of setBooking, like parkingInstructions, parkingTitle and price, which keep earlier
    * values when a booking fails.
    */
   public String bookingId;
   public String parkingInstructions;
   public String parkingTitle;
   /**
    * Set by setParkingSpace as space price plus chosen policy price, or overwritten by setBooking
    * with the booked price.
    */
   public int price;
   
   public int getParkingId(){
	   return parkingId;
   }
   
   public int getPrice(){
	   return price;
   }
   
   public String getBookingId(){
	   return bookingId;
   }
   
   public Date getParkingStartTime(){
	   return start;
   }
   
   public Date getParkingEndTime(){
	   return end;
   }
   
   public String getParkingInstructions(){
	   return parkingInstructions;
   }
   
   public String getParkingTitle(){
	   return parkingTitle;
   }
   
   /**
    * Stored as float and widened to double when building the search URL.
    */
   float lat;
   float lon;
   /**
    * Left at 0 it makes the search use the 5000 default.
    */
   int radius;
   
   public void setRadius(int r){
	   radius = r;
   }
   
   public void setLat(float x){
	   lat = x;
   }
   
   public void setLon(float x){
	   lon = x;
   }

   public void setStart(Date d){
	   System.err.println("In setStart: " + d);
	   start = d;
   }
   public void setEnd(Date d){
	   System.err.println("In setEnd: " + d);
	   end = d;
   }

   public void setParkingId(int i){
	   parkingId = i;
   }
   
   public void setCancellationPolicyId(String s){
	   cancellationPolicyId = s;
   }
   
   public void setLicensePlate(String s){
	   licensePlate = s;
   }
   
   public void setEmailAddress(String s){
	   emailAddress = s;
   }
   /**
    * Each call posts a new booking from the current fields; on success start and end are replaced
    * by the times the service returned, and on failure only errorCode and errorDescription change.
    */
   public void setBooking(boolean b) throws Exception{
	   BookingResponse br = createBooking(parkingId, start, end, licensePlate, cancellationPolicyId, emailAddress);
	   
	   if(br != null){
		   bookingId = br.id;
		   parkingInstructions = br.driver_instructions;
		   parkingTitle = br.title;
		   price = br.price;
           start = br.getStart();
           end = br.getEnd();
	   }

   }
   
   public void setParkingSpace(boolean b) throws Exception{
	   // Without a start time the space is fetched by id for the next hour and price is left
	   // unchanged; with one, the radius search around lat and lon uses start and end.
	   if(start == null){
		   singleParkingSpace = getParkingSpace(parkingId);
	   }
	   else{
		   singleParkingSpace = getParkingSpace(parkingId , start, end, lat, lon);
		   price = singleParkingSpace.price;
		   // A null or empty policy id leaves price as the space price alone.
		   if(cancellationPolicyId == null || cancellationPolicyId.equals("")) return;
		   
		   CancellationPolicy[] policies = singleParkingSpace.getCancellation_policies();
		   // Adds the price of each policy whose id matches, e.g. space price 500 and a matching
		   // policy at 100 give 600.
		   for(int i=0;i<policies.length;i++){
			   if(policies[i].id.equals(cancellationPolicyId)){
				   price += policies[i].getPrice();
			   }
		   }		   
	   }
   }
   
   public ParkingSpace getSingleParkingSpace(){
	   return singleParkingSpace;
   }

   public void setSpaces(boolean b){
	   // Uses start, end, lat, lon and radius as currently set; the field becomes null when the
	   // search fails.
	   parkingSpaces = getParkingSpace(start, end, lat, lon, radius);
   }
  
   public ParkingSpace[] getParkingSpaces(){
	  System.err.println("In getParkingSpace: " + parkingSpaces.length);
	  return parkingSpaces; 
   }
   
	public static void main(String[] args) throws Exception {
		// Fetches one space by a fixed id and prints its address, name, summary and coordinates.
		ParkPnPAdapter pnpAdapter = new ParkPnPAdapter();
		
		Calendar startTime = Calendar.getInstance();
		startTime.set(2019, 8, 20, 12, 0);
		Calendar endTime = Calendar.getInstance();
		endTime.set(2019, 8, 20, 14, 0);
		
		ParkingSpace ps = pnpAdapter.getParkingSpace(629893);
		
		System.err.println(ps.address);
		System.err.println(ps.name);
		System.err.println(ps.summary);
		System.err.println(ps.getLat());
		System.err.println(ps.getLon());
	}

}
