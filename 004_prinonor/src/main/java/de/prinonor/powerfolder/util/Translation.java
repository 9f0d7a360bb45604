package de.prinonor.powerfolder.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the program in the language of the default locale, from the resource bundle
 * "Translation" (properties in UTF-8). A key without text is returned as "- key -".
 */
public final class Translation {

    public static final Locale DUTCH = new Locale("nl");
    public static final Locale POLISH = new Locale("pl");
    public static final Locale SPANISH = new Locale("es");
    public static final Locale TURKISH = new Locale("tr");

    private static final String BUNDLE = "Translation";
    private static ResourceBundle bundle;

    private Translation() {
    }

    private static synchronized ResourceBundle getBundle() {
        if (bundle == null) {
            try {
                bundle = ResourceBundle.getBundle(BUNDLE, Locale.getDefault(),
                    Translation.class.getClassLoader(), new UTF8Control());
            } catch (MissingResourceException e) {
                return null;
            }
        }
        return bundle;
    }

    public static String get(String key) {
        ResourceBundle b = getBundle();
        try {
            if (b != null) {
                return b.getString(key);
            }
        } catch (MissingResourceException e) {
            // Shown as missing below
        }
        return "- " + key + " -";
    }

    /**
     * @return the text with {0}, {1} ... replaced by the arguments.
     */
    public static String get(String key, String... args) {
        String text = get(key);
        return args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), (Object[]) args);
    }
}
