/*
 * Package-private pair of pricing values, a fixed amount and a percentage, both whole numbers.
 */
package com.dorritro.navajo.adapters.adapter.parkpnp;

class Pricing {
	public int fixed_amount;
	public int percentage;
}
