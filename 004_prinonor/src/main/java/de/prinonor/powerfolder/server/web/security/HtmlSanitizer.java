package de.prinonor.powerfolder.server.web.security;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * HTML sanitizer.
 */
public final class HtmlSanitizer {
    private HtmlSanitizer() {
    }

    /**
     * Sanitize the input HTML, keeping only basic tags and images.
     *
     * @param input The input string.
     * @return The sanitized output HTML.
     */
    public static String sanitize(String input) {
        if (input == null) {
            return null;
        }
        // basicWithImages keeps simple text formatting, links and img tags and removes scripts and
        // event attributes.
        String sanitized = Jsoup.clean(input, Safelist.basicWithImages());
        return sanitized;
    }
}
