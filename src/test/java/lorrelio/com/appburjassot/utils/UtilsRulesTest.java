package lorrelio.com.appburjassot.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The date, HTML and device id rules the screens rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * Event rows and details split server dates into day and month; an event with no end date
     * must give empty parts, not throw.
     */
    @Test
    public void eventDatesSplitAndToleratesMissingDates() {
        assertArrayEquals(new String[]{"12", "05"}, DateUtils.getEventsDate("2024-05-12 09:05:00"));
        // Checks are made on both DateUtils classes, this package's and utils.main's, one call at
        // a time.
        assertEquals("09:05", lorrelio.com.appburjassot.utils.main.DateUtils.getEventsTime("2024-05-12 09:05:00"));
        // Null and empty input give empty parts instead of throwing.
        assertArrayEquals(new String[]{"", ""}, lorrelio.com.appburjassot.utils.main.DateUtils.getEventsDate(null));
        assertEquals("", DateUtils.getEventsTime(""));
        assertEquals("12/05/2024", DateUtils.convertToEdictDate("2024-05-12 09:05:00"));
        assertEquals("", DateUtils.convertToEdictDate(null));
        assertEquals("12/05/2024 09:05", lorrelio.com.appburjassot.utils.main.DateUtils.getEventFullDate("2024-05-12 09:05:00"));
    }

    /**
     * Sync dates are stored in the server's format and compared as text; the notification list
     * asks for the last 14 days with (Calendar.DATE, -14).
     */
    @Test
    public void syncDatesAreServerFormatAndGoBack() throws Exception {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = DateUtils.getDateTimeNow();
        assertTrue(now.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        String twoWeeksAgo = lorrelio.com.appburjassot.utils.main.DateUtils.getDateTimeNowMinus(Calendar.DATE, -14);
        // A day is 86400000 ms. 13 is also accepted: a daylight-saving change inside the two weeks
        // shortens the span by an hour, and 335 hours divided into days truncates to 13.
        long days = (server.parse(now).getTime() - server.parse(twoWeeksAgo).getTime()) / 86400000L;
        assertTrue(days >= 13 && days <= 14);
        // Comparing as text orders correctly only because the format is fixed-width with the
        // largest unit first.
        assertTrue(twoWeeksAgo.compareTo(now) < 0);
    }

    /**
     * Detail screens load bodies through getCleanHTML: a missing body is an empty page, and images
     * are kept within the screen.
     */
    @Test
    public void cleanHtmlWrapsBodyAndFitsImages() {
        String page = HTML.getCleanHTML("<p>Hola</p><img src=\"a.jpg\" width=\"900\">", 320);
        // The body goes in unchanged, and the width attribute is left as it is.
        assertTrue(page.contains("<body><p>Hola</p><img src=\"a.jpg\" width=\"900\"></body>"));
        // This CSS rule keeps a wide image within the screen whatever width attribute it carries.
        assertTrue(page.contains("img{max-width:100%"));
        // A null body must not be printed as the word "null".
        assertFalse(HTML.getCleanHTML(null, 320).contains("null"));
    }

    /**
     * The device id sent at login is the MD5 of ANDROID_ID, which can be missing.
     */
    @Test
    public void md5GivesHexDigestAndToleratesNull() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtilites.md5("abc"));
        // A missing ANDROID_ID still gives a digest rather than an exception.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", AppUtilites.md5(null));
    }
}
