/*
 * Helpers for request signing: a SHA-512 hex digest and a Unix timestamp in whole seconds.
 */
package com.dorritro.navajo.adapters.ticketmaster;

import java.security.MessageDigest;

public class Utils {
	public static  String calculateSHA512Hash(String input) {
		
		try {
			MessageDigest SHA512 = MessageDigest.getInstance("SHA-512");
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// across machines.
			SHA512.update(input.getBytes());
			byte[] hashed = SHA512.digest();
			StringBuffer output = new StringBuffer();
			for (byte b : hashed) {
				// Each byte becomes two uppercase hex digits, giving 128 characters for the
				// 64-byte digest.
				output.append(String.format("%02X", b & 0xff));
			}
			return output.toString();
		} catch (Exception e) {
			return "";
		}
	}
	
	public static long getTimeStamp() {
		// Integer division truncates, e.g. 1999 ms gives 1.
		return (System.currentTimeMillis()/1000);
	}
	
	public static void main(String[] args) {
		String aap = "Dit is een aap";
		System.err.println(calculateSHA512Hash(aap));
	}

}
