/*
 * Stateless helpers, sharing only a logger and a compiled pattern. They cover null-tolerant
 * conversions, a walk down exception cause chains that sorts database failures by their text,
 * checks of e-mail addresses and versions, copying a class path resource to disk, an HTTP client
 * builder set up from the configured proxy, array chunking and hashing.
 */
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

/**
 * General helpers.
 */
public final class Util {

    private static final Pattern EMAIL_PATTERN = Pattern
        .compile("^[\\w!#$%&'*+/=?^`{|}~.-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+$");

    private static final Logger LOG = Logger.getLogger(Util.class.getName());

    private Util() {
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static String toString(char[] chars) {
        return chars == null ? null : new String(chars);
    }

    public static char[] toCharArray(String str) {
        return str == null ? null : str.toCharArray();
    }

    public static String removeLastSlashFromURI(String uri) {
        if (uri != null && uri.endsWith("/")) {
            return uri.substring(0, uri.length() - 1);
        }
        return uri;
    }

    public static <K, V> ConcurrentHashMap<K, V> createConcurrentHashMap() {
        return new ConcurrentHashMap<>(16, 0.75f, 4);
    }

    public static Throwable getRootCause(Throwable t) {
        Throwable cause = t;
        // Follows causes until one has none or names itself. An exception without a cause is
        // returned as it is, and null stays null.
        while (cause != null && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    private static boolean anyCauseMatches(Throwable t, String... needles) {
        // Visits the exception and then each cause, stopping at the end of the chain or at a cause
        // that is its own cause.
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            // The class name is part of the text, so a needle can match an exception type as well
            // as a message; a null message shows as "null". The SQL state is appended below, so
            // needles written as state codes can match it.
            String text = c.getClass().getName() + ' ' + c.getMessage();
            if (c instanceof SQLException && ((SQLException) c).getSQLState() != null) {
                text += ' ' + ((SQLException) c).getSQLState();
            }
            for (String needle : needles) {
                // The test is a case-insensitive substring match: "deadlock found" matches the
                // needle "Deadlock".
                if (text.toLowerCase().contains(needle.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isMySQLDeadlock(Throwable t) {
        return anyCauseMatches(t, "Deadlock", "40001", "Lock wait timeout");
    }

    public static boolean isStaleStateException(Throwable t) {
        return anyCauseMatches(t, "StaleStateException", "StaleObjectStateException");
    }

    public static boolean isDuplicateEntryException(Throwable t) {
        return anyCauseMatches(t, "Duplicate entry", "unique constraint", "23505", "ConstraintViolation");
    }

    public static boolean isValidEmail(String email) {
        // The address is trimmed first, so surrounding spaces do not make it invalid.
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    public static String encodeForURL(String str) {
        // Null becomes an empty string; otherwise form encoding is used, so a space becomes "+".
        return str == null ? "" : URLEncoder.encode(str, StandardCharsets.UTF_8);
    }

    /**
     * @return true if version a is newer than version b (numeric parts compared in order).
     */
    public static boolean compareVersions(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // Any run of non-digits separates parts: "1.10" gives [1, 10], and "v2" gives ["", 2],
        // where the empty part counts as 0.
        String[] pa = a.trim().split("[^0-9]+");
        String[] pb = b.trim().split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A part missing from the shorter version counts as 0, so "1.0" and "1" are equal and
            // give false. A digit run too long for a long throws NumberFormatException.
            long va = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (va != vb) {
                // The first differing part decides: "1.10" against "1.9" compares 10 with 9 and
                // gives true.
                return va > vb;
            }
        }
        return false;
    }

    /**
     * Copies a class path resource (or, if it has none, the file altLocation) to the target file.
     *
     * @return the target file, or null if neither source exists or the copy failed
     */
    public static Path copyResourceTo(String resource, String altLocation, Path target,
        boolean deleteOnExit, boolean quiet)
    {
        // Try-with-resources accepts a null resource, so a missing source reaches the null check
        // without any close.
        try (InputStream in = openResource(resource, altLocation)) {
            if (in == null) {
                return null;
            }
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            if (deleteOnExit) {
                target.toFile().deleteOnExit();
            }
            return target;
        } catch (IOException e) {
            // The quiet flag only silences the warning; the result is null either way.
            if (!quiet) {
                LOG.warning("Unable to copy resource " + resource + " to " + target + ": " + e);
            }
            return null;
        }
    }

    private static InputStream openResource(String resource, String altLocation) throws IOException {
        // The class path is searched first; the file at altLocation is read only when the resource
        // is missing.
        InputStream in = Util.class.getClassLoader().getResourceAsStream(resource);
        if (in == null && altLocation != null && Files.exists(Path.of(altLocation))) {
            in = Files.newInputStream(Path.of(altLocation));
        }
        return in;
    }

    /**
     * @return a builder set up with the HTTP proxy of the configuration, if any.
     */
    public static HttpClientBuilder createHttpClientBuilder(Controller controller) {
        // System properties are applied first; a proxy host set in the configuration then sets the
        // proxy explicitly.
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
        String host = ConfigurationEntry.HTTP_PROXY_HOST.getValue(controller);
        if (StringUtils.isNotBlank(host)) {
            HttpHost proxy = new HttpHost(host, ConfigurationEntry.HTTP_PROXY_PORT.getValueInt(controller));
            builder.setProxy(proxy);
            String user = ConfigurationEntry.HTTP_PROXY_USERNAME.getValue(controller);
            // Credentials are added only when the user name is not blank, and they apply only to
            // the proxy's host and port.
            if (StringUtils.isNotBlank(user)) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(user,
                    toString(LoginUtil.deobfuscate(ConfigurationEntry.HTTP_PROXY_PASSWORD.getValue(controller)))));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return builder;
    }

    /**
     * Splits the array into chunks of at most size elements.
     */
    public static List<String[]> splitArray(String[] array, int size) {
        List<String[]> chunks = new ArrayList<>();
        // Each chunk is a copy: five elements with size 2 give the ranges [0,2), [2,4) and [4,5).
        // The size must be positive, or i never advances.
        for (int i = 0; i < array.length; i += size) {
            chunks.add(Arrays.copyOfRange(array, i, Math.min(array.length, i + size)));
        }
        return chunks;
    }

    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this failure is wrapped as unchecked rather
            // than declared.
            throw new IllegalStateException(e);
        }
    }
}
