/*
 * Robolectric tests of the events list and its headers, the event detail, and reminders. The
 * reminder tests cover the alarms set through AlarmManager, the notification a fired alarm posts,
 * and how reminders are set again after a boot broadcast. Dates in the served events are moved to
 * 2099 so that those events are upcoming. Alarms and notifications are read through Robolectric
 * shadows of the application's services. EventReceiver broadcasts are sent directly, each with an
 * id_event extra.
 */
package lorrelio.com.appburjassot;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import lorrelio.com.appburjassot.Events.EventDetailsActivity;
import lorrelio.com.appburjassot.Events.EventsListActivity;
import lorrelio.com.appburjassot.Notifications.EventReceiver;
import lorrelio.com.appburjassot.adapters.EventsAdapter;
import lorrelio.com.appburjassot.models.Events.Event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The events list with its headers, the detail, the reminders: their alarms, the
 * notification an alarm posts, and their return after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends SectionsTestBase {

    /**
     * This is the one application instance whose services the helpers and tests share.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Event 2 is set to run from 12 May to 12 June, and event 3 gets no end at all. Six rows are
     * expected: the active header, one active event, the upcoming header, and then three upcoming
     * events.
     */
    @Test
    public void listHeadsActiveAndUpcomingAndTheEndShowsOnAnotherDay() {
        JsonArray served = server.state().getAsJsonArray("events");
        served.get(2).getAsJsonObject().addProperty("start_date", "2099-05-12 10:00:00");
        served.get(2).getAsJsonObject().addProperty("end_date", "2099-06-12 12:00:00");
        served.get(3).getAsJsonObject().addProperty("start_date", "2099-07-01 10:00:00");
        served.get(3).getAsJsonObject().remove("end_date");
        EventsListActivity screen = start(EventsListActivity.class);
        RecyclerView list = rows(screen, R.id.list_events, 6);
        assertEquals("Esdeveniments en actiu", text(list, 0, R.id.event_title));
        assertEquals("Fira del llibre", text(list, 1, R.id.event_title));
        assertEquals("Pròxims esdeveniments", text(list, 2, R.id.event_title));
        // The same day: no end; a month later on the same day of the month: the end.
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.event_layout_end).getVisibility());
        // Row 4 is the May-to-June event: its end is the 12th, the same day of the month as its
        // start, yet the end still shows because the month differs.
        assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.event_layout_end).getVisibility());

        EventDetailsActivity detail = start(tap(screen, list, 4), EventDetailsActivity.class);
        assertEquals("Cursa popular", ((TextView) detail.findViewById(R.id.event_title)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.event_layout_end).getVisibility());
        // The end month is formatted from 2099-06-12 as "/06".
        assertEquals("/06", ((TextView) detail.findViewById(R.id.event_end_month)).getText().toString());
        // The share text begins with the title, then the place in parentheses, then a comma.
        assertTrue(share(detail).startsWith("Cursa popular (Poliesportiu Municipal, "));
        // Row 5 is the event starting 2099-07-01 whose end_date was removed, so its detail hides
        // the end.
        detail = start(tap(screen, list, 5), EventDetailsActivity.class);
        assertEquals(View.GONE, detail.findViewById(R.id.event_layout_end).getVisibility());
    }

    /**
     * This returns the shadow of the application's AlarmManager, so scheduled alarms can be read
     * and fired.
     */
    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** When the alarms go off, on the device's clock. */
    private String alarms() {
        // Each trigger time is formatted with LocalDateTime.toString in the system zone, like the
        // expected values, so a start of 10:00:00 prints as "10:00" on both sides. The results are
        // joined in scheduled order.
        return alarmManager().getScheduledAlarms().stream().map(a -> LocalDateTime.ofInstant(
                Instant.ofEpochMilli(a.getTriggerAtMs()), ZoneId.systemDefault()).toString()).collect(Collectors.joining(","));
    }

    @Test
    public void remindersSetAlarmsThatNotifyUntickingCancelsAndABootSetsTheUpcomingOnesAgain() {
        EventsListActivity screen = start(EventsListActivity.class);
        // With no date edits the list has five rows, and row 3 is served event 1, whose start is
        // read below.
        EventDetailsActivity detail = start(tap(screen, rows(screen, R.id.list_events, 5), 3), EventDetailsActivity.class);
        LocalDateTime start = LocalDateTime.parse(server.state().getAsJsonArray("events").get(1).getAsJsonObject()
                .get("start_date").getAsString().replace(' ', 'T'));
        // The server's "yyyy-MM-dd HH:mm:ss" text becomes ISO once its space is replaced by 'T'.
        // For example, a start of 10:00 on the 12th gives 10:00 on the 11th and 09:00 on the 12th.
        String dayBefore = start.minusDays(1).toString(), hourBefore = start.minusHours(1).toString();
        CheckBox day = detail.findViewById(R.id.check1day);
        day.setChecked(true);
        ((CheckBox) detail.findViewById(R.id.check1h)).setChecked(true);
        detail.findViewById(R.id.event_reminder_save).performClick();
        assertEquals(app.getString(R.string.save_alert_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Two alarms are set: the day-before one first, then the hour-before one.
        assertEquals(dayBefore + "," + hourBefore, alarms());

        // The alarm's broadcast posts the notification, on a channel that exists.
        alarmManager().fireAlarm(alarmManager().getScheduledAlarms().get(1));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the event's id, as the two-reminders test also does
        // with ids 2 and 3.
        Notification posted = shadowOf(notifications).getNotification(2);
        assertEquals("Concert de la banda municipal", shadowOf(posted).getContentText());
        // The channel named by the notification must already be registered with
        // NotificationManager.
        assertNotNull(notifications.getNotificationChannel(posted.getChannelId()));

        day.setChecked(false);
        detail.findViewById(R.id.event_reminder_save).performClick();
        // Saving again with only the hour box ticked leaves just that alarm.
        assertEquals(hourBefore, alarms());

        // A reboot clears the alarms; the reminder of an event that has started since is dropped.
        app.getSharedPreferences("events", Context.MODE_PRIVATE).edit().putString("11", "ON").commit();
        // The reset clears every scheduled alarm, as a reboot does.
        ShadowAlarmManager.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the looper runs the boot receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hourBefore, alarms());
        // The hour-before alarm is set again, and the entry for 11 has been removed.
        assertFalse(app.getSharedPreferences("events", Context.MODE_PRIVATE).contains("11"));
    }

    @Test
    public void theRemindersOfTwoEventsEachOpenTheirOwnEvent() {
        // The five events are loaded through the list screen before any reminder broadcast is
        // sent.
        rows(start(EventsListActivity.class), R.id.list_events, 5);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : new int[]{2, 3}) {
            app.sendBroadcast(new Intent(app, EventReceiver.class).putExtra("id_event", id));
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int id : new int[]{2, 3}) {
            // The saved intent of each notification's PendingIntent must carry its own event's id;
            // if both carried the same extras, one of the two ids would fail.
            Intent opens = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
            assertEquals(EventDetailsActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals(id, opens.getIntExtra("id_event", -1));
        }
    }

    @Test
    public void detailOfAnEventWithNoReadableStartOpens() {
        // An empty start_date is served for event 0, which is shown as row 1.
        server.state().getAsJsonArray("events").get(0).getAsJsonObject().addProperty("start_date", "");
        EventsListActivity screen = start(EventsListActivity.class);
        // The detail must still open and show its title although the start cannot be read.
        EventDetailsActivity detail = start(tap(screen, rows(screen, R.id.list_events, 5), 1), EventDetailsActivity.class);
        assertEquals("Fira del llibre", ((TextView) detail.findViewById(R.id.event_title)).getText().toString());
    }

    @Test
    public void anEventWithNoStartDateShowsItsEnd() {
        // The Event is built by hand with an end date only, so no server or sync is involved.
        Event event = new Event();
        event.setTitle_ca("Exposició");
        event.setEnd_date("2099-05-12 12:00:00");
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new EventsAdapter(app, List.of(event)));
        // A RecyclerView creates no rows until it is measured and laid out, so row(list, 0) needs
        // these two calls.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.event_layout_end).getVisibility());
        // The end day "12" is taken from end_date 2099-05-12.
        assertEquals("12", text(list, 0, R.id.event_end_date));
    }
}
