package de.prinonor.powerfolder.util;

import com.gdssecurity.utils.AntiXSS;

import de.prinonor.powerfolder.server.core.FileInfoQueryBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Various tools for the velocity templating engine
 */
public class VelocityTools {

    /** return specified element from array */
    public static Object getElement(int i, Object[] value) {
        return value[i];
    }

    private static VelocityTools instance;

    private VelocityTools() {}

    /**
     * This lazy init is not synchronized, so concurrent first calls may create more than one
     * instance. The class holds no state.
     */
    public static VelocityTools getInstance() {
        if (instance == null) {
            instance = new VelocityTools();
        }
        return instance;
    }

    // Translation ************************************************************

    public String translate(String message) {
        return Translation.get(message);
    }

    public String translate(String message, String arg) {
        return Translation.get(message, arg);
    }

    public String translate(String message, String arg0, String arg1) {
        return Translation.get(message, arg0, arg1);
    }

    public String translate(String message, String arg0, String arg1,
        String arg2)
    {
        return Translation.get(message, arg0, arg1, arg2);
    }

    // Encoding ***************************************************************

    /**
     * returns URL/URI compatible encoding
     */
    public static String base64Encode(String url) {
        if (url == null) {
            return null;
        }
        return Base64.encode4URL(url);
    }

    public static String base64Decode(String url) {
        return new String(Base64.decode(url, 24),
            Convert.UTF8);
    }

    public static String URLEncode(String url) {
        return Util.encodeForURL(url);
    }

    /** returns decoded URL */
    public static String URLDecode(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /** escapes apostroph aka ''' */
    public static String escapeApostrophe(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "\\'");
    }

    public static String escapeXSite(String value) {
        if (value == null) {
            return null;
        }
        return AntiXSS.htmlEncode(value);
    }

    public static String escapeToHTMLEntity(String value) {
        // "&" has to be replaced first. Otherwise the "&" in the entities added after it would be
        // escaped a second time.
        String unformated = value.replace("&", "&amp;");
        unformated = unformated.replace("<", "&lt;");
        unformated = unformated.replace(">", "&gt;");
        unformated = unformated.replace("\"", "&quot;");

        unformated = unformated.replace("'", "&#x27;");
        unformated = unformated.replace("/", "&#x2F;");
        return unformated;
    }

    /**
     * Escapes the value for JavaScript.
     *
     * @param value
     * @return
     */
    public static String jsString(String value) {
        String js = AntiXSS.javaScriptEncode(value);
        // This removes the first and last characters of the encoder's output, on the assumption
        // that the result comes wrapped in quotes. That leaves the bare content for use inside an
        // existing JS string literal.
        return js.substring(1, js.length() - 1);
    }

    // Misc formatting ********************************************************

    /**
     * Replaces spaces by &nbsp;
     *
     * @param value
     * @return
     */
    public static String spaceToNbsp(String value) {
        if (value == null) {
            return null;
        }
        return value.replace(" ", "&nbsp;");
    }



    /**
     * ensures a line break at most every {@code length} characters
     * 
     * @param value
     *            the string which shall be formatted
     * @param length
     *            the maximum length of a sequence without whitespace before a
     *            line break is inserted
     * @return {@code value} with line breaks after at most {@code length}
     *         characters between spaces
     */
    public static String ensureBreak(String value, int length) {
        if (value == null) {
            return null;
        }
        // A length of 0 or less would insert a break before every character, so it is rejected.
        Reject.ifFalse(length > 0, "Length must not below 0");
        // line break if continuous sequence of characters is longer than above
        int currLen = 0;
        String current = value;
        for (int i = 0; i < current.length(); i++) {
            if (current.charAt(i) != ' ') {
                currLen++;
            } else {
                currLen = 0;
            }
            if (currLen > length) {
                current = current.substring(0, i)
                    + "<wbr>"
                    + current.substring(i, current.length());
                // This skips over the five characters of "<wbr>" just inserted. After the loop's
                // i++, scanning goes on at the character that came before the break.
                i = i + 4;
                currLen = 0;
            }
        }
        return current;
    }

    /**
     * Formats an double sync value
     *
     * @param sync
     *            the sync value to format
     * @return formated string
     */
    public static String formatSync(double sync) {
        // new BigDecimal(double) keeps the exact binary value, so rounding to 2 places uses it.
        // For example 99.995 can become "99.99 %".
        return new BigDecimal(sync).setScale(2, RoundingMode.HALF_UP)
            .toString() + " %";
    }

    /**
     * Formats an long value filesize to bytes/kb/mb/gb/tb.
     *
     * @param bytes
     *            the number of bytes to format
     * @return formated string
     */
    public static String formatBytesShort(long bytes) {
        return Format.formatBytesShort(bytes);
    }


    /**
     * Formats a date for js use
     * @param date the date given to parse
     * @return formated short date string
     */
    public static String formatDate(Date date) {
        if(date == null){
            return "";
        }
        return Format.formatDateShort(date);
    }

    /**
     * Tool: Formats a date in canonical form.
     *
     * @param date the date given to parse
     * @return formatted date string, or an empty string if date is null
     */
    public static synchronized String formatDateCanonical(Date date) {
        if (date == null) {
            return "";
        }
        return Format.formatDateCanonical(date);
    }

    /**
     * scientific type to round double to show only two decimal places
     * @param d
     * @return string with two decimal places
     */
    public static String roundTwoDecimal(double d) {
        // This rounds half up to two places, for example 2.346 becomes 2.35. Trailing zeros are
        // dropped, so 2.5 stays "2.5".
        return String.valueOf(Math.round(d * 100.0) / 100.0);
    }

    /**
     * Checks by file ending if file is a picture file
     *
     * @param fileName
     *            the filename
     * @return true if file is an image
     */
    public static boolean isPicture(String fileName) {
        return FileInfoQueryBuilder.isImageFile(fileName);
    }

    /**
     * Checks by file ending if file is a audio file
     *
     * @param fileName
     *            the filename
     * @return true if file is a audio
     */
    public static boolean isMusic(String fileName) {
        return FileInfoQueryBuilder.isAudioFile(fileName);
    }

    public static boolean isImage(String fileName) {
        return FileInfoQueryBuilder.isImageFile(fileName);
    }

    public static boolean isAudio(String fileName) {
        return FileInfoQueryBuilder.isAudioFile(fileName);
    }


    public static boolean isVideo(String fileName) {
        return FileInfoQueryBuilder.isVideoFile(fileName);
    }
    
    public static String fileLinkShortURL(String href) {
        if(href == null){
            return null;
        }
        int indexOf = href.lastIndexOf('/');
        if (indexOf < 0) {
            return href;
        }
        String halfHref = href.substring(0, indexOf);
        // For links whose parent path contains "/fi", the last path segment is dropped. For
        // example "a/fi/x/name" becomes "a/fi/x".
        if(halfHref.contains("/fi")) {
            return halfHref;
        }
        return href;
    }

    /**
     * Compares objects by their string form, treating null as empty.
     */
    private final static class NullSafeAlphabeticComparator implements
        Comparator<Object>
    {

        static final NullSafeAlphabeticComparator INSTANCE = new NullSafeAlphabeticComparator();

        @Override
        public int compare(Object o1, Object o2) {
            String property1 = getKey(o1);
            String property2 = getKey(o2);
            return property1.compareTo(property2);
        }

        private String getKey(Object object) {
            // Null objects, and toString results of null, sort as the empty string, so they come
            // first.
            if (object == null || object.toString() == null) {
                return "";
            }
            return object.toString();
        }
    }

    public static <T> List<T> sortAlphabetically(Collection<T> input) {
        List<T> output = new ArrayList<T>(input);
        Collections.sort(output, NullSafeAlphabeticComparator.INSTANCE);
        return output;
    }

    public static <T extends Comparable<T>> List<T> sort(Collection<T> input) {
        List<T> output = new ArrayList<T>(input);
        Collections.sort(output);
        return output;
    }

    public String shortenString(String s, int maxLength) {
        if(s.length() > maxLength) {
            // The "..." comes on top of maxLength, so the result can be up to maxLength + 3
            // characters long. s must not be null.
            return s.substring(0, Math.min(s.length(), maxLength)) + "...";
        }
        return s;
    }

}
