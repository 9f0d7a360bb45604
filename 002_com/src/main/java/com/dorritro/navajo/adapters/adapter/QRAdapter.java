package com.dorritro.navajo.adapters.adapter;

import com.dexels.navajo.document.types.Binary;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Makes a QR code of the text as a PNG image of width x height pixels.
 */
public class QRAdapter {

	private String text;
	private int width = 150;
	private int height = 150;

	public void setText(String text) {
		this.text = text;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Binary getQrCode() throws Exception {
		Binary qrCode = new Binary();
		MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height), "PNG", qrCode.getOutputStream());
		qrCode.setMimeType("image/png");
		return qrCode;
	}
}
