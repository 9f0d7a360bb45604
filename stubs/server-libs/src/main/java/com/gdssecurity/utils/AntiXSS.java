/*
 * Stand-in for the AntiXSS helper class (com.gdssecurity.utils), which no registry serves.
 * Only the members that the server calls; the encoding is handed on to the OWASP encoder.
 */
package com.gdssecurity.utils;

import java.util.regex.Pattern;

import org.owasp.encoder.Encode;

public final class AntiXSS {

    private static final Pattern SCRIPT_ELEMENT = Pattern.compile(
        "<script\\b[^>]*>.*?</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SCRIPT_TAG = Pattern.compile(
        "</?script\\b[^>]*>?", Pattern.CASE_INSENSITIVE);

    private AntiXSS() {
    }

    /** Encodes the value for HTML text and attribute content. */
    public static String htmlEncode(String value) {
        return value == null ? null : Encode.forHtml(value);
    }

    /** Encodes the value as a JavaScript string literal, quotes included. */
    public static String javaScriptEncode(String value) {
        return "'" + Encode.forJavaScript(value == null ? "" : value) + "'";
    }

    /** Removes script elements and any remaining script tags from the value. */
    public static String removeScriptTags(String value) {
        if (value == null) {
            return null;
        }
        String s = SCRIPT_ELEMENT.matcher(value).replaceAll("");
        return SCRIPT_TAG.matcher(s).replaceAll("");
    }
}
