/*
 * Carries a booking result and parses its start and end strings into Date values with its own
 * day/month/year pattern. toString lists every field on its own line.
 */
package com.dorritro.navajo.adapters.adapter.parkpnp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BookingResponse {

	public String id;
	public String title;
	public String start_time;
	public String end_time;
	public int price;
	public String driver_instructions;
	/**
	 * Each response owns its formatter, and getStart and getEnd throw a ParseException when the
	 * text does not match dd/MM/yyyy HH:mm:ss.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	
	public Date getStart() throws Exception {
		return sdf.parse(start_time);
	}
	
	public Date getEnd() throws Exception {
		return sdf.parse(end_time);
	}
	
	public String getStart_time() {
		return start_time;
	}
	
	public String getEnd_time() {
		return end_time;
	}
	public int getPrice() {
		return price;
	}
	public String getDriver_instructions() {
		return driver_instructions;
	}
	
	@Override
	public String toString() {
		StringBuffer r = new StringBuffer();
		r.append("id:"+id+"\n");
		r.append("title:"+title+"\n");
		r.append("start_time:"+start_time+"\n");
		r.append("end_time:"+end_time+"\n");
		r.append("price:"+price+"\n");
		// The last entry has no trailing newline.
		r.append("driver_instructions:"+driver_instructions);
		return r.toString();
	}
}
