// Stand-in for the integration host's Binary type: bytes with a mime type.
package com.dexels.navajo.document.types;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class Binary {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private String mimeType;

    public Binary() {
    }

    public Binary(InputStream in) throws IOException {
        try (in) {
            in.transferTo(data);
        }
    }

    public byte[] getData() {
        return data.toByteArray();
    }

    public OutputStream getOutputStream() {
        return data;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** Guesses from the first bytes: PDF, else what the JDK recognises, else octet-stream. */
    public String guessContentType() {
        byte[] bytes = getData();
        if (bytes.length >= 4 && new String(bytes, 0, 4).equals("%PDF")) {
            return "application/pdf";
        }
        try {
            String guess = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
            return guess != null ? guess : "application/octet-stream";
        } catch (IOException e) {
            return "application/octet-stream";
        }
    }
}
