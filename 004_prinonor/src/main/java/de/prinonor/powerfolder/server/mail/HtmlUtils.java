package de.prinonor.powerfolder.server.mail;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escapes text for HTML mails.
 */
public class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * @return the text with the HTML special characters escaped; null stays
     *         null.
     */
    public static String escape(String text) {
        return text == null ? null : StringEscapeUtils.escapeHtml4(text);
    }
}
