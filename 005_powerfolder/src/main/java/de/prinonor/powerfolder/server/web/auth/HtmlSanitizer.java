/*
 * Reduces HTML to the elements allowed by jsoup's basic-with-images safelist, and returns null
 * when given null.
 */
package de.prinonor.powerfolder.server.web.auth;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public final class HtmlSanitizer {
    private HtmlSanitizer() {
    }

    public static String sanitize(String html) {
        if (html == null) {
            return null;
        } else {
            Safelist safelist = Safelist.basicWithImages();
            return Jsoup.clean(html, safelist);
        }
    }
}
