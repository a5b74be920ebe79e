/*
 * Converts between GregorianCalendar values and Unix seconds, and holds a Russian locale constant
 * plus date-format patterns with formatters built from them.
 */
package ru.weltelor.android.utils.library;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class Clock {
    public static final Locale russianLocale = new Locale("ru", "RU");

    private static String isoPattern = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Static fields initialize in textual order, so each pattern string must be declared above the
     * formatter built from it. These formatters take no locale argument, so they use the default
     * locale, not russianLocale.
     */
    private static SimpleDateFormat isoFormat = new SimpleDateFormat(isoPattern);
    private static String datePattern = "dd-MM-yyyy";
    private static String dateTimePattern = "HH:mm dd.MM";
    private static String timePattern = "HH:mm";

    private static SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateTimePattern);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern);

    /**
     * время в секундах
     */
    public static long toUnixSeconds(GregorianCalendar _calendar) {
        // Integer division truncates, so 1500 ms gives 1 second and the sub-second part is lost on
        // a round trip.
        return _calendar.getTimeInMillis() / 1000;
    }

    public static GregorianCalendar now() {
        return new GregorianCalendar();
    }

    public static GregorianCalendar fromUnixSeconds(long unix_seconds) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(1000 * unix_seconds);

        return c;
    }
}
