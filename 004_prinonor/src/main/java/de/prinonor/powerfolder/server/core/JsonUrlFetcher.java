/*
 * Downloads the body of one fixed URL and can parse it as a JSON object. The URL is parsed once in
 * the constructor. fetchJson calls fetchContent, which opens a new connection on each call, reads
 * the whole stream into memory and decodes it, returning null on an I/O failure. fetchJson then
 * returns null for empty, blank or non-object bodies, and for any exception, which it prints to
 * standard error.
 */
package de.prinonor.powerfolder.server.core;

import de.prinonor.powerfolder.util.StreamUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class JsonUrlFetcher {

    /**
     * Stays null when the constructor's string cannot be parsed; the error is only printed.
     */
    private URL url;
    public JsonUrlFetcher(String urlString) {
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            System.err.println(e);
        }
    }

    public JSONObject fetchJson() {
        try {
            String content = fetchContent();
            // A body such as "[1,2]", or one with leading whitespace, fails the "{" check and
            // yields null without an exception.
            if (content == null || content.trim().length() == 0 ||
                    !content.startsWith("{")) {
                return null;
            }
            return new JSONObject(content);
        } catch (Exception e) {
            System.err.println("Unable to get JSON from url: " + url + " : " + e);
            return null;
        }
    }

    public String fetchContent() {
        URLConnection connection = null;
        try {
            connection = url.openConnection();
            // Both timeouts are 10 seconds; a timeout surfaces as an IOException, so the method
            // returns null.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);

            String encoding = connection.getContentEncoding();
            if (encoding == null) {
                encoding = "UTF-8";
            }
            byte[] ba = StreamUtils.readIntoByteArray(connection.getInputStream());
            return new String(ba, encoding);

        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (connection != null && connection.getInputStream() != null) {
                    connection.getInputStream().close();
                }
            } catch (Exception e) {
            }
        }
    }

}
