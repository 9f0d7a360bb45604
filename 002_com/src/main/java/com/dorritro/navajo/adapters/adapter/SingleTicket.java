/*
 * Holds a ticket's QR code string and price, and renders amounts as a currency symbol, a space and
 * the amount.
 */
package com.dorritro.navajo.adapters.adapter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

public class SingleTicket {
	public String qrCode;
	public float price;
	
	public String getQrCode() {
		return qrCode;
	}
	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}
	public float getPrice() {
		return price;
	}
	
	/**
	 * The amount, written with a dot as decimal point whatever the default locale, is formatted as
	 * currency in the given locale.
	 */
	public static String formatPrice(String price, Locale locale, String currencySymbol){
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale);
		// Currency.getInstance expects an ISO 4217 code such as "EUR" and throws
		// IllegalArgumentException for an unknown one.
		Currency currency = Currency.getInstance(currencySymbol);
		numberFormat.setCurrency(currency);
		try {
			// For "12.5", en_IE and EUR, parsing gives 12.5 and formatting gives "€12.50";
			// substring(1) drops the leading symbol, leaving "12.50", and the result is "€ 12.50".
			String rawAmount = numberFormat.format(NumberFormat.getNumberInstance(Locale.ROOT).parse(price)).substring(1);
			String symbol = numberFormat.getCurrency().getSymbol(locale);
			return symbol+' '+rawAmount;
		} catch (ParseException e) {
			// Text that does not start with a number yields null rather than an exception.
			return null;
		}
	}
	
	public String getFormattedPrice(Locale l){
		// Always formats as euros in Irish English, e.g. price 3.0f gives "€ 3.00".
		return formatPrice("" +price, new Locale("en", "IE"), "EUR" );
	}

	public void setPrice(float price) {
		this.price = price;
	}
}
