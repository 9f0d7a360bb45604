/*
 * Holds a latitude and longitude pair, read through ParkingSpace.getLat and getLon.
 */
package com.dorritro.navajo.adapters.adapter.parkpnp;

public class GeoCoordinate {
	public double lat;
	public double lng;
}
