/*
 * Gives the current time in epoch milliseconds with seconds and milliseconds cleared, so
 * 10:42:37.512 becomes 10:42:00.000.
 */
package com.belrorio.proximitysensor.util;

import java.util.Calendar;

public class DateHelper {

    public static long getCurrentDate () {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

}
