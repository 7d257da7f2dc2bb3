package lorrelio.com.appburjassot.utils.main;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date texts of the detail screens and of the notification sync, on top of
 * lorrelio.com.appburjassot.utils.DateUtils and with the same rules: server dates are
 * "yyyy-MM-dd HH:mm:ss" and no method throws on a null, empty or unreadable date.
 */
public class DateUtils {

    /**
     * @return the current date and time in the server's format
     */
    public static String getDateTimeNow() {
        // Delegates so that both DateUtils classes produce the same format.
        return lorrelio.com.appburjassot.utils.DateUtils.getDateTimeNow();
    }

    /**
     * The current date and time moved by an amount of a calendar field, e.g. (Calendar.DATE, -14)
     * for two weeks ago.
     * @param field a Calendar field, such as Calendar.DATE (5)
     * @param amount amount to add to the field, negative to go back
     * @return that date and time in the server's format
     */
    public static String getDateTimeNowMinus(int field, int amount) {
        // Uses the device's time zone, the same one the other DateUtils uses for parsing.
        Calendar calendar = Calendar.getInstance();
        // add carries over into larger fields, so (Calendar.DATE, -14) on the 5th of a month lands
        // in the previous month.
        calendar.add(field, amount);
        // Same pattern and Locale.US as getDateTimeNow, so the two results compare as text.
        return new SimpleDateFormat(lorrelio.com.appburjassot.utils.DateUtils.SERVER_FORMAT, Locale.US).format(calendar.getTime());
    }

    /**
     * @param date publish date of a news item or content
     * @return the date as "dd/MM/yyyy"
     */
    public static String convertToShortNumericDate(String date) {
        return lorrelio.com.appburjassot.utils.DateUtils.format(date, "dd/MM/yyyy");
    }

    /**
     * @param date start or end date of an event
     * @return {day, month}, e.g. {"12", "05"}; {"", ""} when there is no readable date
     */
    public static String[] getEventsDate(String date) {
        return lorrelio.com.appburjassot.utils.DateUtils.getEventsDate(date);
    }

    /**
     * @param date start or end date of an event
     * @return the time as "HH:mm"; "" when there is no readable date
     */
    public static String getEventsTime(String date) {
        return lorrelio.com.appburjassot.utils.DateUtils.getEventsTime(date);
    }

    /**
     * @param date start date of an event, for the text that shares it
     * @return the date as "dd/MM/yyyy HH:mm"
     */
    public static String getEventFullDate(String date) {
        return lorrelio.com.appburjassot.utils.DateUtils.format(date, "dd/MM/yyyy HH:mm");
    }
}
