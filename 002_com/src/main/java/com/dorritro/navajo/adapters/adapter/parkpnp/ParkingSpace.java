/*
 * Describes one parking space with its location, price, images and cancellation policies. The
 * coordinate getters read through the nested GeoCoordinate.
 */
package com.dorritro.navajo.adapters.adapter.parkpnp;

public class ParkingSpace {
	public int id;
	public String name;
	public GeoCoordinate geoloc;
	public int price;
	public String address;
	public String summary;
	public ParkingImage[] images;
	public CancellationPolicy[] cancellation_policies;

	
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public int getPrice() {
		return price;
	}
	public String getAddress() {
		return address;
	}
	public String getSummary() {
		return summary;
	}
	/**
	 * Dereferences geoloc, so this and getLon throw NullPointerException when no coordinate was
	 * set.
	 */
	public double getLat() {
		return geoloc.lat;
	}
	public double getLon() {
		return geoloc.lng;
	}
	public ParkingImage[] getImages() {
		return images;
	}
	
	@Override
	public String toString() {
		// Joins id and name with a slash, e.g. 12 and "Dock" give "12/Dock".
		return Integer.toString(id)+"/"+name;
	}
	
	public CancellationPolicy[] getCancellation_policies() {
		return cancellation_policies;
	}
	
	
}
