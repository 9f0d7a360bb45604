/*
 * Holds one table cell's text and the Type 1 font drawTable uses for it, set through the public
 * fields or the two-argument constructor.
 */
package com.dorritro.navajo.adapters;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class TableCell {

	public String text;
	public PDType1Font font;
	
	public TableCell() {
		
	}
	
	public TableCell(String text,PDType1Font font) {
		this.text = text;
		this.font = font;
	}
}
