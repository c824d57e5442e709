package com.norretro.ralvator.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts: the clock on the screens, time-stamped file names, file dates.
 */
public class MyDateUtils {

    /**
     * A new formatter on each call, as SimpleDateFormat keeps state and is not thread-safe. Times
     * are in the device's time zone.
     */
    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** Today, e.g. 2024-03-05. */
    public static String getTimeNowDate() {
        return format("yyyy-MM-dd", System.currentTimeMillis());
    }

    /** Now, e.g. 14:07. */
    public static String getTimeHour_Min() {
        return format("HH:mm", System.currentTimeMillis());
    }

    /** Now to the second, for file names, e.g. 20240305_140712. */
    public static String getTimeNowSecondUnderLine() {
        // One-second resolution: two calls in the same second give the same text.
        return format("yyyyMMdd_HHmmss", System.currentTimeMillis());
    }

    /** A time in milliseconds, e.g. 2024-03-05 14:07:12. */
    public static String longToDateString(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }
}
