/*
 * Sends and tracks gift vouchers through a service client obtained from TMAPIServiceLocator.
 * Callers set the recipient and message fields, then call setCreate to send a gift, which stores
 * the returned gift id. setStatus then uses that id to fetch status codes, messages and dates,
 * which the getters expose. setCredentials signs every request with the account ids, key pair and
 * transactionId held on the object, so one instance reuses the same transaction id across all its
 * calls.
 */
package com.dorritro.navajo.adapters.ticketmaster;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Data.TMAPIProduct;
import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPICredential;
import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetAvailableProductsRequest;
import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetAvailableProductsResponse;
import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetGiftStatusRequest;
import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIGetGiftStatusResponse;
import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPIRequest;
import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPISendGiftRequest;
import org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Model.TMAPISendGiftResponse;
import org.tempuri.ITMAPIService;
import org.tempuri.TMAPIServiceLocator;

public class GiftCard {
	/**
	 * Field initializers run before this body, so setProduction overwrites the test keys and ids
	 * declared below. The declared defaults are not in effect after construction unless the
	 * setters change them again.
	 */
	public GiftCard() {
		setProduction();
	}

	private void setProduction() {
		publicKey= "PRODUCTION_PUBLIC_KEY";
		privateKey= "PRODUCTION_PRIVATE_KEY";
		userId = 1406;
		accountId = 120;
		subAccountId = -1;
		productId = 1019;
	}

	public String publicKey = "TEST_PUBLIC_KEY";
	public String privateKey = "TEST_PRIVATE_KEY";
	public int accountId = 1043;
	public int subAccountId = -1;
	public int userId = 2104;
	public int productId = 1015;
	public boolean test = false;
	/**
	 * -1 means no gift is known yet, and setStatus does nothing while it holds this value.
	 */
	public int giftId = -1;

	/**
	 * Fixed once per instance from the construction time in milliseconds, then sent with and
	 * hashed into every request this object makes.
	 */
	public String transactionId = "tr-evntzapp-"+System.currentTimeMillis();

	public String subject = "Voucher from EvntzApp";
	public String message = "A special gift";
	public String reasonMemo = "For testing purposes";
	public double value = 10;
	public String emailAddress = "alex@mail.example";
	public String foreName = "Alex";
	public String surName = "Tester";

	
	/**
	 * Filled from service responses: setCreate sets responseMessage, and setStatus sets all of
	 * these.
	 */
	public String responseMessage;
	public int statusCode;
	public String statusMessage;
	public int deliveryStatusCode;
	public String deliveryStatusMessage;
	public Calendar createdDate;
	public Calendar deliveryDate;
	public Calendar claimedDate;


	public int getGiftId() {
		return giftId;
	}
	
	public void setGiftId(int id) {
		this.giftId = id;
	}
	
	public String getResponseMessage() {
		return responseMessage;
	}
	
	public double getValue() {
		return value;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	public int getDeliveryStatusCode() {
		return deliveryStatusCode;
	}
	
	public String getDeliveryStatusMessage() {
		return deliveryStatusMessage;
	}
	
	/**
	 * The three date getters call getTime on calendars that setStatus fills, so they throw
	 * NullPointerException until a status call has set them.
	 */
	public Date getCreatedDate() {
		return createdDate.getTime();
	}
	
	public java.util.Date getDeliveryDate() {
		return deliveryDate.getTime();
	}
	
	public java.util.Date getClaimedDate() {
		return claimedDate.getTime();
	}
	

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}
	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}
	public void setSubAccountId(int subAccountId) {
		this.subAccountId = subAccountId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setReasonMemo(String reasonMemo) {
		this.reasonMemo = reasonMemo;
	}
	public void setValue(double value) {
		this.value = value;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public void setForeName(String foreName) {
		this.foreName = foreName;
	}
	public void setSurName(String surName) {
		this.surName = surName;
	}
	
	/**
	 * Builds the credential each request needs: the account ids, public key, transaction id and a
	 * timestamp in whole seconds. It adds a hash token computed with the private key, which is not
	 * itself set on the credential.
	 */
	private void setCredentials(TMAPIRequest r) {
		TMAPICredential credentials = new TMAPICredential();
		credentials.setAccountId(accountId);
		credentials.setSubAccountId(subAccountId);
		credentials.setUserId(userId);
		credentials.setTimeStamp(Utils.getTimeStamp());
		credentials.setPublicKey(publicKey);
		credentials.setTransactionId(transactionId);
		// The leading empty string makes every + a string concatenation, so the ids are joined as
		// text, not added: accountId 120 and subAccountId -1 start the token as "120-1". The
		// timestamp is read back from the credential so the hashed value matches the one sent.
		String sHashToken = "" + accountId+subAccountId+publicKey 
				            +userId+privateKey +transactionId
				            +credentials.getTimeStamp().toString();
		// Replaced by the uppercase hex SHA-512 digest of the concatenation.
		sHashToken = Utils.calculateSHA512Hash(sHashToken);
		credentials.setHashToken(sHashToken);
		r.setCredential(credentials);
	}

	public void setCreate(boolean create) throws Exception {

		ITMAPIService service;
		TMAPIServiceLocator locator = new TMAPIServiceLocator();
		// A new service client is obtained on each call.
		service = locator.getBasicHttpBinding_ITMAPIService();

		TMAPISendGiftRequest requestSendGift = new TMAPISendGiftRequest();

		setCredentials(requestSendGift);
		requestSendGift.setSubject(subject);
		requestSendGift.setMessage(message);
		requestSendGift.setReasonMemo(reasonMemo);
		// new BigDecimal(double) keeps the double's exact binary value, so 10 becomes 10 but a
		// value such as 0.1 becomes a long decimal expansion.
		requestSendGift.setValue(new BigDecimal(value));
		requestSendGift.setEmailAddress(emailAddress);
		requestSendGift.setForename(foreName);
		requestSendGift.setSurname(surName);
		requestSendGift.setProductId(productId);


		TMAPISendGiftResponse response = service.sendGift(requestSendGift);
		// Storing the returned id is what lets a later setStatus call query this gift.
		this.giftId = response.getUniqueGiftId();
		this.responseMessage = response.getResponseMessage();
		System.err.println(response.getResponseMessage());
		System.err.println("Gift id: " + response.getUniqueGiftId());
	}
	
	public TMAPIProduct[] getProducts() throws Exception {
		ITMAPIService service;
		TMAPIServiceLocator locator = new TMAPIServiceLocator();
		service = locator.getBasicHttpBinding_ITMAPIService();
		
		// The default, don't do anything request.
		TMAPIGetAvailableProductsRequest request = new TMAPIGetAvailableProductsRequest();
		// The request carries only credentials and sets no other fields.
		setCredentials(request);
		
		TMAPIGetAvailableProductsResponse response = service.getAvailableProducts(request);
		return response.getProducts();
	}

	
	public void setStatus(boolean refresh) throws Exception {
		// Without a gift id from setCreate or setGiftId, the call returns without contacting the
		// service.
		if (giftId != -1) {
			ITMAPIService service;
			TMAPIServiceLocator locator = new TMAPIServiceLocator();
			service = locator.getBasicHttpBinding_ITMAPIService();
			TMAPIGetGiftStatusRequest status = new TMAPIGetGiftStatusRequest();
			setCredentials(status);
			status.setUniqueGiftId(giftId);

			TMAPIGetGiftStatusResponse response = service.getGiftStatus(status);
			this.responseMessage = response.getResponseMessage();
			this.statusCode = response.getStatusCode();
			this.statusMessage = response.getStatusDescription();
			this.deliveryStatusCode = response.getDeliveryStatusCode();
			this.deliveryStatusMessage = response.getDeliveryStatusDescription();
			this.createdDate = response.getCreatedDate();
			this.deliveryDate = response.getDeliveredDate();
			this.claimedDate = response.getClaimedDate();
			// The locally set value is overwritten with the amount the service reports.
			this.value = response.getValue().doubleValue();
			System.err.println("responseMessage: " + responseMessage);
			System.err.println("statusCode: " + statusCode);
			System.err.println("statusMessage: " + statusMessage);
			System.err.println("deliveryStatusMessage: " + deliveryStatusMessage);
			// These log lines read each calendar, so they need the response to include all three
			// dates.
			System.err.println("createdDate: " + createdDate.getTime());
			System.err.println("deliveryDate: " + deliveryDate.getTime());
			System.err.println("claimedDate: " + claimedDate.getTime());
			System.err.println("value: " + value);
		}
	}

	/**
	 * Sends one real gift with a value of 5.00, using the production settings chosen in the
	 * constructor.
	 */
	public static void main(String args[]) throws Exception {
		GiftCard gc = new GiftCard();
		gc.setValue(5.00);
		gc.setEmailAddress("alex@mail.example");
		gc.setSubject("real TM voucher");
		gc.setMessage("From EvntzApp");
		gc.setForeName("Alex");
		gc.setSurName("Tester");
		gc.setReasonMemo("First production voucher");
		gc.setCreate(true);
	}


}
