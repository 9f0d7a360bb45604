/*
 * Holds a booking request as plain strings. The constructor turns the numeric space id and both
 * Date values into text, so the object carries only ready-to-send values.
 */
package com.dorritro.navajo.adapters.adapter.parkpnp;

import com.dorritro.navajo.adapters.adapter.ParkPnPAdapter;

import java.util.Date;

public class BookingRequest {
	public String parking_space_id;
	public String start_time;
	public String end_time;
	public String vehicle_plate;
	public String cancellation_policy_id;
	public String customer_email;

	public BookingRequest(int parking_space_id, Date startTime, Date endTime, String vehicle_plate, String cancellation_policy_id,String customer_email) {
		this.parking_space_id =  Integer.toString(parking_space_id);
		this.vehicle_plate = vehicle_plate;
		// Both times go through the adapter's shared sdf formatter, so their text follows that
		// formatter's pattern.
		this.start_time = ParkPnPAdapter.sdf.format(startTime);
		this.end_time = ParkPnPAdapter.sdf.format(endTime);
		this.customer_email = customer_email;
		this.cancellation_policy_id = cancellation_policy_id;
	}
	
	
}
