/*
 * Formats timestamps and durations for display in the device's default time zone and locale.
 * getFormatPattern picks a pattern by comparing a time with a given now, and its result is meant
 * to be passed to formatDate. Each call builds its own Calendar or SimpleDateFormat, so no
 * formatter state is shared between threads.
 */
package com.drarivel.chat.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String formatDate(long timeMillis, String pattern) {
        // SimpleDateFormat instances are not thread-safe, and creating one per call keeps this
        // method usable from any thread. An invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    public static String formatTime(long timeMillis, String pattern) {
        return formatDate(timeMillis, pattern);
    }

    /**
     * Pattern for a chat time tip: time only for today, date and time for this year, full date
     * and time before that.
     */
    public static String getFormatPattern(long timeMillis, long nowMillis) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMillis);
        // For example, a time of 09:15 on the same calendar day as now gives "HH:mm" and prints
        // 09:15. A later time on the same day is handled the same way.
        if (isSameDay(time, now)) {
            return "HH:mm";
        }
        // Only the year is compared here, so a time on December 31 viewed on January 1 gets the
        // full pattern.
        if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return "MM-dd HH:mm";
        }
        return "yyyy-MM-dd HH:mm";
    }

    /**
     * Seconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long seconds) {
        // For example, 3725 s splits into 1 h, 2 min and 5 s and prints 1:02:05, while 125 s
        // prints 02:05.
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    public static boolean isSameDay(Calendar first, Calendar second) {
        // YEAR plus DAY_OF_YEAR identifies one calendar day. Both calendars must use the same time
        // zone for this to mean the same local day.
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isAfterNow(long timeMillis) {
        return timeMillis > System.currentTimeMillis();
    }

    public static int getHour(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MINUTE);
    }
}
