/*
 * Replaces the standard loading of properties bundles with one that reads each file through a
 * UTF-8 reader; bundles in any other format keep the standard loading.
 */
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads resource bundles from properties files in UTF-8.
 */
public class UTF8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
        boolean reload) throws IllegalAccessException, InstantiationException, IOException
    {
        if (!"java.properties".equals(format)) {
            return super.newBundle(baseName, locale, format, loader, reload);
        }
        // For the base "Translation" and a Dutch locale, this names "Translation_nl.properties".
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        URL url = loader.getResource(resourceName);
        if (url == null) {
            // Returning null tells ResourceBundle that this candidate does not exist, so it can
            // try the next one.
            return null;
        }
        URLConnection connection = url.openConnection();
        if (reload) {
            // On reload the URL cache is bypassed, so a changed file is read again.
            connection.setUseCaches(false);
        }
        try (InputStream in = connection.getInputStream()) {
            return new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }
}
