package com.valdaria.weme.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date string conversion.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Parses a 14-character "yyyyMMddHHmmss" string.
     *
     * @return the date, or null for null or unparseable input
     */
    public static Date convertString14ToDate(String dateString) {
        if (dateString == null) {
            return null;
        }
        try {
            // A new format per call, since SimpleDateFormat is not thread-safe. Parsing is
            // lenient, so "20140230000000" becomes 2 March rather than failing.
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }
}
