/*
 * Formats the current local time plus one calendar day as a 14-digit yyyyMMddHHmmss string, and
 * also prints that time to standard output.
 */
package com.quararex.qp.v2.identity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DateUtil {
    public static String tomorrowTimestamp() {
        final Calendar c = Calendar.getInstance();
        // Adding to Calendar.DATE rolls over into the next month or year as needed.
        c.add(Calendar.DATE, 1);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        System.out.println(c.getTime());
        return dateFormat.format(c.getTime());
    }
}
