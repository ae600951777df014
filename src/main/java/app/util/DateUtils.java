/*
 * Formats epoch-millisecond times with a caller-given SimpleDateFormat pattern and the China
 * locale, building a new formatter on each call.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(time);
    }

    public static String formatCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(System.currentTimeMillis());
    }

}
