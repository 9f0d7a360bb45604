package de.prinonor.powerfolder.server.mount.exceptions;

import de.prinonor.powerfolder.util.Translator;

/**
 * A request could not be served because a limit of the service was reached (users, quota,
 * folders, license). The filters answer it with "precondition failed" and the message in the
 * language of the request.
 */
public class UnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String translationKey;
    private final String[] args;

    /**
     * @param message
     *            the message for the log
     * @param translationKey
     *            the key of the message for the user
     * @param args
     *            the values of the placeholders {0}, {1} ... of the message
     */
    public UnavailableException(String message, String translationKey,
        Object... args)
    {
        super(message);
        this.translationKey = translationKey;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = String.valueOf(args[i]);
        }
    }

    /**
     * @return the message in the language of the translator.
     */
    public String getTranslatedMessage(Translator translator) {
        if (translator == null) {
            return getMessage();
        }
        return translator.get(translationKey, args);
    }

    public String describe(Translator translator) {
        return getTranslatedMessage(translator);
    }
}
