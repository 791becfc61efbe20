/*
 * Parses a date string with a pattern the caller supplies. It returns null for blank input or for
 * text that does not match, so callers must check for null instead of catching an exception.
 */
package com.quararex.qp.api3;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public final class DateParser {
    
    public static Date parse(String dateString, String pattern) {
        Date parseDate = null;
        if (!StringHelper.isBlank(dateString)) {
            // A new formatter on every call means no SimpleDateFormat instance is shared between
            // threads; it uses the default locale and time zone. An invalid pattern throws
            // IllegalArgumentException, which is not caught here.
            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat(pattern);
            try {
                parseDate = localSimpleDateFormat.parse(dateString);
            } catch (ParseException e) {
                
            }
        }
        return parseDate;
    }
    
}
