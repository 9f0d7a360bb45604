package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.auth.CookieFilter;
import de.prinonor.powerfolder.server.web.security.SessionAuth;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * Translator for the web resources, also using the browser language if
 * available.
 */
public class Translator {

    private static final Logger LOGGER = Logger.getLogger(Translator.class
        .getName());
    private static final String _package = "web-resources.translations.Translator";
    private static final String _default_package = "web-resources.translations.#Translator";

    private ResourceBundle _bundle;
    /**
     * This cache is keyed by the two-letter language code and filled lazily. It is only touched
     * inside the synchronized findOrCreate, so each language is built once.
     */
    private static Hashtable<String, Translator> _translators;

    private static final Locale[] LANGUAGES = {Locale.ENGLISH, Locale.GERMAN,
            Translation.TURKISH, Locale.FRENCH, Translation.SPANISH,
            Locale.ITALIAN, Translation.POLISH, Translation.DUTCH,
    };

    private static final List<String> LANGUAGES_LIST = Arrays.stream(LANGUAGES)
            .map(Locale::getLanguage)
            .collect(Collectors.toList());

    private Translator(final String defaultLanguage, ClassLoader loader) {
        try {
            String temp = defaultLanguage;
            // The base bundle is the English one, so "en" becomes the root locale. Asking for
            // Locale "en" could otherwise pick up a different file, or fall back to the JVM
            // default locale first.
            if (temp.equals("en")) {
                // Special handling, initial package _package is English
                temp = "";
            }
            LOGGER.fine("Check language '" + temp + "'");

            // A tag like "pt-BR" becomes language plus country. A plain "de" becomes a
            // language-only Locale.
            String[] localeParts = temp.split("-");
            Locale requestedLocale;
            if (localeParts.length > 1) {
                requestedLocale = new Locale(localeParts[0], localeParts[1]);
            } else {
                requestedLocale = new Locale(localeParts[0]);
            }

            // If the main bundle family cannot be found, the "#Translator" family is tried with
            // the same locale.
            try {
                _bundle = ResourceBundle.getBundle(_package, requestedLocale,
                    loader, new UTF8Control());
            } catch (MissingResourceException e) {
                // Use fallback
                _bundle = ResourceBundle.getBundle(
                    _default_package, requestedLocale, loader,
                    new UTF8Control());
            }
            LOGGER.fine("Created translator for '" + temp + "' (locale: requested '"
                + requestedLocale + "', got '" + _bundle.getLocale() + "')");
        } catch (MissingResourceException e) {
            // This is the last resort, using the JVM default locale and the standard control with
            // no UTF8Control. If this bundle is missing too, the exception goes to the caller of
            // findOrCreate.
            LOGGER.warning("Fallback. " + e);
            _bundle = ResourceBundle.getBundle(_default_package,
                Locale.getDefault(), loader);
        }
    }

    /**
     * Returns an existing or created Translator for the given default
     * language.
     *
     * @param loader
     * @param language
     */
    public static synchronized Translator findOrCreate(
        ClassLoader loader, String language) {
        return findOrCreate(null, loader, null, language);
    }

    /**
     * Returns an existing or created Translator for the request.
     *
     * @param request
     * @param loader
     */
    public static synchronized Translator findOrCreate(
        HttpServletRequest request, ClassLoader loader, Account account) {
        return findOrCreate(request, loader, account, null);
    }

    /**
     *
     * @param request
     * @return
     */
    public static String getLanguage(HttpServletRequest request) {
        Account account = SessionAuth.getAccount();

        return getLanguage(request, account);
    }

    public static String getLanguage(HttpServletRequest request,
            Account account) {
        return getLanguage(request, account, null);
    }

    /**
     * The order of precedence is: account language, then the "lang" parameter, then the first
     * Accept-Language entry, then defaultLanguage, then the configured registration language, then
     * "en". Request values are only read when the account has no language.
     */
    private static String getLanguage(HttpServletRequest request,
            Account account, String defaultLanguage) {

        // User account language
        String user = null;

        // Language preference of client
        String accepted = null;

        // Get language set as request parameter
        String requested = null;

        String config = null;

        if (null != account) {
            user = account.getLanguage();
        }

        if (StringUtils.isBlank(user) && request != null) {
            requested = request.getParameter("lang");

            // Index 0 Contains preferred language.
            accepted = request.getHeader("Accept-Language");
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Accept-language `" + accepted + "'");
            }
            if (null != accepted) {
                // Only the first listed language is used, and q-weights are ignored. For example
                // "de-DE,de;q=0.9,en;q=0.8" becomes "de-DE" and then "de". An entry like
                // "de;q=0.9" in first place would keep its ";q" suffix here.
                accepted = accepted.split(",")[0];

                if (accepted != null && accepted.contains("-")) {
                    // Cut off country.
                    accepted = accepted.substring(0, accepted.indexOf("-"));
                }
            }
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("User `" + user + "', Get `" + requested
                    + "', Accept-Language `" + accepted + "'");
            }

            if (CookieFilter.getControllerFromRequest(request) != null) {
                Controller controller = CookieFilter
                    .getControllerFromRequest(request);
                config = ConfigurationServerEntry.REGISTER_ACCOUNT_LANGUAGE
                    .getValue(controller);
            }
        }

        String language = null;
        if (StringUtils.isNotBlank(user)) {
            language = user;
        } else if (StringUtils.isNotBlank(requested)) {
            language = requested;
        } else if (StringUtils.isNotBlank(accepted)) {
            language = accepted;
        }

        if (StringUtils.isBlank(language)) {
            if (StringUtils.isNotBlank(defaultLanguage)) {
                language = defaultLanguage;
            } else if (StringUtils.isNotBlank(config)) {
                language = config;
            } else {
                language = "en";
            }
        }

        // Only the 2 first chars matter e.g. Create Translator with "xx-XX" if not found
        if(language.length() > 2) {
            language = language.substring(0, 2);
        }

        return language;
    }

    private static synchronized Translator findOrCreate(
        HttpServletRequest request, ClassLoader loader, Account account,
        String defaultLanguage) {

        if (null == _translators) {
            _translators = new Hashtable<String, Translator>();
        }

        // The resolved code is not checked against LANGUAGES, so any value of the "lang" parameter
        // creates and caches its own Translator.
        final String language = getLanguage(request, account, defaultLanguage);

        Translator translator = _translators.get(language);

        if (null == translator) {
            translator = new Translator(language, loader);
            _translators.put(language, translator);
        }

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Find or create '" + language + "': " + translator);
        }

        return translator;
    }

    public Locale getLocale() {
        return _bundle.getLocale();
    }

    /**
     * Returns the value for the specified key.
     *
     * @param key
     *            the key of the translation wanted
     * @return the value corresponding to the language
     */
    public String get(String key) {
        try {
            return _bundle.getString(key);
        } catch (MissingResourceException e) {
            LOGGER.warning("Translation with id '" + key + "' not found");
            // A missing key shows up in the page as "- key -" instead of failing the render.
            return "- " + key + " -";
        }
    }

    /* Return the nested texts of the specified resource key as String.
     * <p>
     * Nested texts are denoted by "{...}"
     *
     * Replaces the nested text markers recursively and may therefore cause
     * endless loops for mutually embedded replacementTexts or deeply
     * unreasonable nested replacementTexts.
     * <p>
     * Usage examples:
     * <code><pre>
     * Title=Everything about {Topic}  <-- inner title
     * Topic=F2F
     * BaseTitle=Complete guide: {Title} <-- outer title with one nested text
     * then getNested("BaseTitle") will yield "Complete guide: Everything about F2F"
     * </pre></code>
     * <p>
     */
    public String getNested(String resourceKey) {
        int leftBrace = -1;
        // A missing top-level key throws MissingResourceException to the caller. Only missing
        // nested keys are caught below, and those stay in the text as "{key}".
        String resourceText = _bundle.getString(resourceKey);
        for (int i = 0; i < resourceText.length(); i++) {
            switch (resourceText.charAt(i)) {
                case '{':
                    leftBrace = i;
                    break;
                case '}':
                    // Only the most recent "{" counts, so "{a{b}" looks up "b". A "}" with no "{"
                    // before it is kept as plain text.
                    if (0 <= leftBrace) { // got nested text key
                        String nestedResourceKey
                                = resourceText.substring(leftBrace + 1, i);
                        try {
                            // replace recursively nested resource keys
                            resourceText
                                = resourceText.substring(0, leftBrace)
                                + getNested(nestedResourceKey)
                                + resourceText.substring(i + 1,
                                    resourceText.length());
                            // The cursor moves on by the key's length instead of the length of the
                            // inserted text. With long replacements the scan goes on inside the
                            // text that was just put in, and with short ones it can skip past
                            // braces that follow.
                            i += nestedResourceKey.length(); // move cursor
                        } catch (MissingResourceException e) {
                            LOGGER.warning("Nested error key `"
                                    + nestedResourceKey + "'");
                        }
                        leftBrace = -1; // reset nested text search
                    }
                    break;
                default:
            }
        }
        return resourceText;
    }

    /**
     * Returns the parameterized value for the specified key. The quantity
     * parameters are used like this:
     *
     * {0} = paramter 0 {1} = paramter 1 {2} = paramter 2
     *
     *
     * @param key
     *            the key of the translation wanted
     * @param arg
     *            an object to replace the occurences of {0} in the value
     * @return the value corresponding to the language, or "- key -" if the key
     *         was not found in any bundle
     */
    public String get(String key, Object arg) {
        return get(key, new String[]{String.valueOf(arg)});
    }

    /**
     * Returns the parameterized value for the specified key. The quantity
     * parameters are used like this:
     *
     * {0} = paramter 0 {1} = paramter 1 {2} = paramter 2
     *
     *
     * @param key
     *            the key of the translation wanted
     * @param arg0
     *            an object to replace the occurences of {0} in the value
     * @param arg1
     *            an object to replace the occurences of {1} in the value
     * @return the value corresponding to the language, or "- key -" if the key
     *         was not found in any bundle
     */
    public String get(String key, Object arg0, Object arg1) {
        return get(key, new String[]{String.valueOf(arg0),
            String.valueOf(arg1)});
    }

    /**
     * Returns the parameterized value for the specified key. The quantity
     * parameters are used like this:
     *
     * {0} = paramter 0 {1} = paramter 1 {2} = paramter 2
     *
     *
     * @param key
     *            the key of the translation wanted
     * @param arg0
     *            an object to replace the occurences of {0} in the value
     * @param arg1
     *            an object to replace the occurences of {1} in the value
     * @param arg2
     *            an object to replace the occurences of {2} in the value
     * @return the value corresponding to the language, or "- key -" if the key
     *         was not found in any bundle
     */
    public String get(String key, Object arg0, Object arg1, Object arg2) {
        return get(key, new String[]{String.valueOf(arg0),
            String.valueOf(arg1), String.valueOf(arg2)});
    }

    /**
     * Returns the parameterized value for the specified key. The quantity
     * parameters are used like this:
     *
     * {0} = paramter 0 {1} = paramter 1 {2} = paramter 2
     *
     *
     * @param key
     *            the key of the translation wanted
     * @param args
     *            an array of objects to replace the occurences of {0}, {1}, ...
     *            in the value
     * @return the value corresponding to the language, or "- key -" if the key
     *         was not found in any bundle
     */
    public String get(String key, String... args) {
        try {
            // Placeholders are numbered by the position of the argument, starting at 0.
            int argN = 0;
            String msg = _bundle.getString(key);
            for (String s : args) {
                String a = s;
                String key2change = '{' + Integer.toString(argN++) + '}';
                // Each placeholder is replaced until none is left, so a template with "{0}" twice
                // gets the argument in both places. The cut at index + 3 takes exactly three
                // characters, which fits "{0}" to "{9}" only. With ten or more arguments "{10}" is
                // four characters, so a stray "}" is left behind. If an argument itself contains
                // its own placeholder, this loop never ends.
                for (int index; 0 <= (index = msg.indexOf(key2change));) {
                    // Try to replace first occurence of key by a,
                    // keep prefix and suffix
                    msg = msg.substring(0, index) + a
                        + msg.substring(index + 3,
                        msg.length());
                }
            }
            return msg;
        } catch (MissingResourceException e) {
            LOGGER.warning("Translation with id '" + key + "' not found");
            return "- " + key + " -";
        }
    }

    /**
     * Returns the value for the specified key after escaping the apostrophes
     * for use in a JavaScript string.
     *
     * @param key
     *            the key of the translation wanted
     * @return the value corresponding to the language, or "- key -" if the key
     *         was not found in any bundle
     */
    public String getForJS(String key) {
        return VelocityTools.escapeApostrophe(get(key));
    }

    /**
     * Returns the parameterized value for the specified key after escaping the
     * apostrophes for use in a JavaScript string.
     *
     * @param key
     *            the key of the translation wanted
     * @param args
     *            an array of objects to replace the occurences of {0}, {1}, ...
     *            in the value
     * @return the value corresponding to the language, or "- key -" if the key
     *         was not found in any bundle
     */
    public String getForJS(String key, String... args) {
        return VelocityTools.escapeApostrophe(get(key, args));
    }

    public static Locale[] getLanguages() {
        // This returns the shared array itself, so callers must not change it.
        return LANGUAGES;
    }

    public static List<String> getLanguagesList() {
        return LANGUAGES_LIST;
    }

    public static boolean isSupported(String language) {

        // A null language counts as supported, because a missing language falls back to a default
        // later on.
        if (language == null) {
            return true;
        }

        // This check trims and lowercases the code, then compares it with the two-letter codes of
        // LANGUAGES.
        if (LANGUAGES_LIST.contains(language.toLowerCase().trim())) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "Translator [" + _bundle.getLocale() + "]";
    }
}
