/*
 * Wraps the array of parking spaces. toString joins each space as index:space with no separator,
 * e.g. "0:12/Dock1:13/Pier".
 */
package com.dorritro.navajo.adapters.adapter.parkpnp;

public class ParkingsResponse {
	public ParkingSpace[] spaces;
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < spaces.length; i++) {
			sb.append(i+":"+spaces[i]);
		}
		return sb.toString();
	}

}
