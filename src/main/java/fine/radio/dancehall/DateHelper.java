/*
 * Formats the current time and parses stored date text, both through a fresh UTC formatter built
 * on each call.
 */
package fine.radio.dancehall;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feed tables keep them: "yyyy-MM-dd HH:mm:ss" in UTC, so that their text order is
 * their time order.
 */
public final class DateHelper {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateHelper() { }

    /**
     * A new SimpleDateFormat per call keeps threads from sharing one, since that class keeps parse
     * state in the instance.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        // UTC makes the stored text the same whatever the device's zone is.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    } // format

    public static String getCurrentDate() {
        return format().format(new Date());
    } // getCurrentDate

    /**
     * The date, or null when the text is not one.
     */
    public static Date parseDate(String date) {
        try {
            return format().parse(date);
        } catch (ParseException e) {
            return null;
        }
    } // parseDate

} // DateHelper
