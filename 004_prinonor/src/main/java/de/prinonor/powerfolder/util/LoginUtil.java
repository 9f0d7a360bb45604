package de.prinonor.powerfolder.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

/**
 * Helpers for user names and passwords: the setting {@link ConfigurationEntry#SERVER_USERNAME_IS_EMAIL}
 * is "true" (user names are email addresses), "false" (free user names), "both" (either) or else a
 * label text for the user name field.
 */
public final class LoginUtil {

    private static final String OBF_PREFIX = "obf:";
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[\\p{L}\\p{N}._@+\\-\\\\ ]{2,}$");
    private static final Pattern OTP_PATTERN = Pattern.compile("^[0-9]{6}$");
    private static final int HASH_ITERATIONS = 10000;

    private LoginUtil() {
    }

    /**
     * @return the password in the obfuscated form in which it is stored in the configuration.
     */
    public static String obfuscate(char[] password) {
        if (password == null) {
            return null;
        }
        byte[] bytes = new String(password).getBytes(StandardCharsets.UTF_8);
        return OBF_PREFIX + Base64.encodeBytes(bytes, Base64.URL_SAFE | Base64.DONT_BREAK_LINES);
    }

    /**
     * Reverses {@link #obfuscate(char[])}. A value without the obfuscation marker is returned as it
     * is.
     */
    public static char[] deobfuscate(String obfuscated) {
        if (obfuscated == null) {
            return null;
        }
        if (!obfuscated.startsWith(OBF_PREFIX)) {
            return obfuscated.toCharArray();
        }
        try {
            byte[] bytes = Base64.decode(obfuscated.substring(OBF_PREFIX.length()), Base64.URL_SAFE);
            return new String(bytes, StandardCharsets.UTF_8).toCharArray();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Overwrites the password in memory.
     */
    public static void clear(char[] password) {
        if (password != null) {
            Arrays.fill(password, (char) 0);
        }
    }

    /**
     * @return the URL with the user name (and obfuscated password) as query parameters.
     */
    public static String decorateURL(String url, String username, String password) {
        return decorateURL(url, username, password != null ? password.toCharArray() : null);
    }

    public static String decorateURL(String url, String username, char[] password) {
        if (url == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        if (StringUtils.isNotBlank(username)) {
            b.append(separator).append("Username=").append(Util.encodeForURL(username));
            separator = '&';
        }
        if (password != null && password.length > 0) {
            b.append(separator).append("PasswordOBF=").append(Util.encodeForURL(obfuscate(password)));
        }
        return b.toString();
    }

    private static String usernameSetting(Controller controller) {
        String value = ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.getValue(controller);
        return value == null ? "" : value.trim();
    }

    public static boolean isUsernameEmailOnly(Controller controller) {
        return usernameSetting(controller).equalsIgnoreCase("true");
    }

    public static boolean isUsernameAny(Controller controller) {
        return usernameSetting(controller).equalsIgnoreCase("both");
    }

    /**
     * @return true if the setting is "true" or "false" and not a label text.
     */
    public static boolean isBoolConfValue(Controller controller) {
        String value = usernameSetting(controller);
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
    }

    public static String getUsernameLabel(Controller controller) {
        if (isUsernameEmailOnly(controller)) {
            return Translation.get("general.email");
        } else if (isUsernameAny(controller)) {
            return Translation.get("general.username") + "/" + Translation.get("general.email");
        } else if (isBoolConfValue(controller)) {
            return Translation.get("general.username");
        }
        return usernameSetting(controller);
    }

    public static String getUsernameText(Controller controller) {
        return getUsernameLabel(controller);
    }

    /**
     * @return true if the user name has the form that the setting asks for.
     */
    public static boolean isValidUsername(Controller controller, String username) {
        if (StringUtils.isBlank(username)) {
            return false;
        }
        if (isUsernameEmailOnly(controller)) {
            return Util.isValidEmail(username);
        }
        return Util.isValidEmail(username) || USERNAME_PATTERN.matcher(username.trim()).matches();
    }

    /**
     * @return true if the password has at least 8 characters with an upper case letter, a lower
     *         case letter and a digit.
     */
    public static boolean satisfiesUnixPolicy(String password) {
        if (password == null || password.length() < 8) {
            return false;
        }
        boolean upper = false;
        boolean lower = false;
        boolean digit = false;
        for (char c : password.toCharArray()) {
            upper |= Character.isUpperCase(c);
            lower |= Character.isLowerCase(c);
            digit |= Character.isDigit(c);
        }
        return upper && lower && digit;
    }

    /**
     * @return true if the one time password has the form of six digits.
     */
    public static boolean isOTPValid(String otp) {
        return otp != null && OTP_PATTERN.matcher(otp.trim()).matches();
    }

    /**
     * @return "salt:hash" of the secret, both Base64 (PBKDF2 with SHA-256).
     */
    public static String hashAndSalt(String secret) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeBytes(salt, Base64.DONT_BREAK_LINES) + ':'
            + Base64.encodeBytes(hash(secret.toCharArray(), salt), Base64.DONT_BREAK_LINES);
    }

    /**
     * @return true if the secret is the one that {@link #hashAndSalt(String)} turned into hashed.
     */
    public static boolean matches(char[] secret, String hashed) {
        if (secret == null || hashed == null || hashed.indexOf(':') < 0) {
            return false;
        }
        byte[] salt = Base64.decode(hashed.substring(0, hashed.indexOf(':')));
        byte[] expected = Base64.decode(hashed.substring(hashed.indexOf(':') + 1));
        return MessageDigest.isEqual(expected, hash(secret, salt));
    }

    private static byte[] hash(char[] secret, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(secret, salt, HASH_ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
