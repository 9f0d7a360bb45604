/*
 * Holds an error's numeric code and its text message.
 */
package com.dorritro.navajo.adapters.adapter.parkpnp;

public class ErrorMessage {
	public int code;
	public String message;
}
