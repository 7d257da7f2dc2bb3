package lorrelio.com.appburjassot.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the server sends them ("yyyy-MM-dd HH:mm:ss", local time) turned into the texts the
 * screens show. No method throws on a null, empty or unreadable date.
 */
public class DateUtils {

    /**
     * Format of the dates sent and received from the server.
     */
    public static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * @return the current date and time in the server's format, which compares as text
     */
    public static String getDateTimeNow() {
        // A new SimpleDateFormat is made per call because the class is not thread safe. Locale.US
        // keeps ASCII digits, and every field is zero padded, so the texts sort in date order.
        return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Reads a date of the server.
     * @param date date in the server's format
     * @return the date, or null when it is null, empty or unreadable
     */
    private static Date parseServerDate(String date) {
        // Null and empty text return null directly instead of going through a ParseException.
        if (date == null || date.isEmpty()) {
            return null;
        }
        try {
            // parse reads from the start and ignores any trailing text, so a date followed by
            // fractions of a second still parses.
            return new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Formats a date of the server in another pattern.
     * @param date date in the server's format
     * @param pattern pattern of the result
     * @return the formatted date; "" for a null or empty date; an unreadable one unchanged
     */
    public static String format(String date, String pattern) {
        Date parsed = parseServerDate(date);
        if (parsed == null) {
            // Unreadable text is shown as received rather than lost; null becomes "" so callers
            // never get null.
            return date == null ? "" : date;
        }
        // Parsing and formatting both use the device's time zone, so the clock time is shown
        // exactly as sent.
        return new SimpleDateFormat(pattern, Locale.US).format(parsed);
    }

    /**
     * @param date publish date of an edict, news item or content
     * @return the date as "dd/MM/yyyy"
     */
    public static String convertToEdictDate(String date) {
        return format(date, "dd/MM/yyyy");
    }

    /**
     * @param date date of a line of an incidence's history
     * @return the date as "dd/MM/yyyy HH:mm"
     */
    public static String convertToIncidenceDate(String date) {
        return format(date, "dd/MM/yyyy HH:mm");
    }

    /**
     * @param date date a notification was sent
     * @return the date as "dd/MM/yyyy HH:mm"
     */
    public static String convertToNotificationDate(String date) {
        return format(date, "dd/MM/yyyy HH:mm");
    }

    /**
     * @param date creation date of a sent incidence
     * @return the date as "dd/MM/yyyy"
     */
    public static String convertFromPointsFormat(String date) {
        return format(date, "dd/MM/yyyy");
    }

    /**
     * Splits the date of an event into the texts of its day and month.
     * @param date start or end date of an event
     * @return {day, month}, e.g. {"12", "05"}; {"", ""} when there is no readable date
     */
    public static String[] getEventsDate(String date) {
        Date parsed = parseServerDate(date);
        if (parsed == null) {
            // Two empty texts keep callers' [0] and [1] indexing safe.
            return new String[]{"", ""};
        }
        return new String[]{
                new SimpleDateFormat("dd", Locale.US).format(parsed),
                new SimpleDateFormat("MM", Locale.US).format(parsed)
        };
    }

    /**
     * @param date start or end date of an event
     * @return the time as "HH:mm"; "" when there is no readable date
     */
    public static String getEventsTime(String date) {
        Date parsed = parseServerDate(date);
        if (parsed == null) {
            return "";
        }
        return new SimpleDateFormat("HH:mm", Locale.US).format(parsed);
    }

    /**
     * Turns a UTC date such as "2024-05-12T10:30:00Z" (the videos' publish date) into a text
     * relative to now, such as "2 days ago", in the device's language.
     * @param zuluDate date in UTC, ISO 8601
     * @return the relative text; the given text unchanged when unreadable, "" when null
     */
    public static String convertFromZuluDateToRelativeDate(String zuluDate) {
        if (zuluDate == null || zuluDate.isEmpty()) {
            return "";
        }
        // The quoted 'T' matches the literal letter. Parse ignores the text after the seconds,
        // such as "Z" or fractions, and the zone is set to UTC instead.
        SimpleDateFormat zulu = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        zulu.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date parsed = zulu.parse(zuluDate);
            // With MINUTE_IN_MILLIS as the smallest unit, spans shorter than a minute are given in
            // minutes, not seconds.
            return android.text.format.DateUtils.getRelativeTimeSpanString(parsed.getTime(),
                    System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return zuluDate;
        }
    }
}
