/*
 * Holds three image references for one parking space, thumb, medium and preview, each returned
 * unchanged by its getter.
 */
package com.dorritro.navajo.adapters.adapter.parkpnp;

public class ParkingImage {
	public String thumb;
	public String medium;
	public String preview;

	public String getThumb() {
		return thumb;
	}

	public String getMedium() {
		return medium;
	}

	public String getPreview() {
		return preview;
	}
	
	
}
