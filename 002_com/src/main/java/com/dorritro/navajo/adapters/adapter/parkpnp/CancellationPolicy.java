package com.dorritro.navajo.adapters.adapter.parkpnp;

/**
 * A cancellation option of a parking space, as the parking service lists it. Its price, in the
 * same units as the space price, is added to the space price when the option is chosen.
 */
public class CancellationPolicy {
	public String id;
	public int price;

	public int getPrice() {
		return price;
	}
}
