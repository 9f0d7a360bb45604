package de.prinonor.powerfolder.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Formats sizes and dates for display, and the canonical date form "dd MM yyyy" (as written to
 * settings and read from requests) back.
 */
public final class Format {

    private static final String CANONICAL_DATE = "dd MM yyyy";
    private static final String CANONICAL_DATE_TIME = "dd MM yyyy HH:mm:ss";
    private static final String[] UNITS = {"Bytes", "KB", "MB", "GB", "TB", "PB"};

    private Format() {
    }

    /**
     * @return the size with one decimal in the largest unit that keeps it at least 1, e.g. "1.5 MB".
     */
    public static String formatBytesShort(long bytes) {
        return formatBytes(bytes, new DecimalFormat("#,##0.#"));
    }

    /**
     * @return the size with three decimals, e.g. "1.527 MB".
     */
    public static String formatBytes(long bytes) {
        return formatBytes(bytes, new DecimalFormat("#,##0.###"));
    }

    private static String formatBytes(long bytes, DecimalFormat format) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return format.format(value) + ' ' + UNITS[unit];
    }

    public static String formatDateShort(Date date) {
        return formatDateShort(date, true);
    }

    /**
     * @param withTime
     *            also the time of day
     */
    public static String formatDateShort(Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        DateFormat format = withTime
            ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            : DateFormat.getDateInstance(DateFormat.SHORT);
        return format.format(date);
    }

    public static String formatDateCanonical(Date date) {
        return date == null ? null : new SimpleDateFormat(CANONICAL_DATE).format(date);
    }

    public static String formatDateWithTimeCanonical(Date date) {
        return date == null ? null : new SimpleDateFormat(CANONICAL_DATE_TIME).format(date);
    }

    public static Date parseDateCanonical(String str) throws ParseException {
        if (str == null) {
            throw new ParseException("No date", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(CANONICAL_DATE);
        format.setLenient(false);
        return format.parse(str.trim());
    }

    /**
     * Parses a date as JSON carries it: ISO 8601 or the canonical form.
     */
    public static Date parseJsonDate(String str) throws ParseException {
        Date date;
        try {
            date = DateUtil.parseISODateTime(str);
        } catch (DateTimeParseException e) {
            date = null;
        }
        return date != null ? date : parseDateCanonical(str);
    }
}
