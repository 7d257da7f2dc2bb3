/*
 * Robolectric tests of NotificationListActivity against the fake server's "notifications" array
 * and the local notification database. open builds the screen and waits for a row count, and
 * titles reads the adapter's items top first. The tests change server state while holding the
 * server object's monitor, trigger a new sync through the swipe listener or a pause and resume,
 * and delete a row through the context menu's first item. A deleted row must stay out of the list
 * even when the server answers its full list again.
 */
package lorrelio.com.appburjassot.Notifications;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.database.NotificationDatabaseHandler;
import lorrelio.com.appburjassot.models.Notification.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification list (NotificationListActivity) synced from the server, pull to
 * refresh, a long press that deletes a row.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest extends PushTestBase {

    /** Opens the list and waits until it shows the number of rows given. */
    private static ListView open(int rows) {
        NotificationListActivity screen = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_notifications);
        // getCount reads the adapter, so the wait works before any layout.
        waitFor(() -> list.getCount() == rows);
        return list;
    }

    /** The titles of the rows the list holds, top first. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Reads adapter items, not child views, so rows outside the visible area are counted
            // too.
            titles.add(((Notification) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void listShowsTheGeneralNotificationsAndTheUsersOwnOnceLoggedIn() {
        // Before any login, three general notifications are listed.
        ListView list = open(3);
        assertEquals(List.of("Tall de trànsit", "Avís d'aigua", "Enquesta oberta"), titles(list));
        // Runs the main looper for 100 ms so pending main-thread work finishes before child 0 is
        // read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Dissabte es talla el carrer Major per la fira del llibre.",
                ((TextView) list.getChildAt(0).findViewById(R.id.textview_notification_body)).getText().toString());

        logIn(1);
        // A fresh screen after logIn(1) has a fourth row, the user's own "Incidència 101", placed
        // second among the general ones.
        list = open(4);
        assertEquals(List.of("Tall de trànsit", "Incidència 101", "Avís d'aigua", "Enquesta oberta"), titles(list));
        // The request's log leaves out the body that carries the user's salt.
        String salt = server.user(1).get("salt").getAsString();
        // Checks every captured log entry for the salt's value.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(entry -> entry.msg.contains(salt)));
    }

    @Test
    public void pullToRefreshReplacesTheListAndALongPressDeletesARow() throws Exception {
        ListView list = open(3);
        // The screen asks on create and on resume: the second request may still be on the server.
        synchronized (server) {
            JsonArray onServer = server.state().getAsJsonArray("notifications");
            // Drops the entry at index 2, "Enquesta oberta", and adds cod 9, whose far-ahead date
            // puts it at the top.
            onServer.remove(2);
            onServer.add(new JsonParser().parse("{\"cod\":9,\"title\":\"Festes\",\"content\":\"Programa\","
                    + "\"date\":\"2099-01-01 10:00:00\",\"sign\":\"Ajuntament\",\"sent\":\"2099-01-01 10:00:00\"}"));
        }

        // The spinner's end is not drawn here: the pull ends in the listener the screen set.
        SwipeRefreshLayout swipe = list.getRootView().findViewById(R.id.swipe_container_notifications);
        // mListener is SwipeRefreshLayout's private listener field; reflection gives the listener
        // the screen set, so onRefresh runs as a finished pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> titles(list).contains("Festes"));
        // The refresh replaces rather than merges: "Enquesta oberta" is gone and the list matches
        // the server's three entries.
        assertEquals(List.of("Festes", "Tall de trànsit", "Avís d'aigua"), titles(list));

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Child 1 is "Tall de trànsit"; its context menu shows as an AlertDialog whose item 0
        // deletes.
        list.showContextMenuForChild(list.getChildAt(1));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // One second of looper time lets the delete finish before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("Festes", "Avís d'aigua"), titles(list));
        // The database holds the same two rows the list shows.
        assertEquals(2, NotificationDatabaseHandler.getInstance(list.getContext()).getNotifications().size());
    }

    @Test
    public void aDeletedRowStaysDeletedWhenTheScreenResumes() {
        ActivityController<NotificationListActivity> screen = Robolectric.buildActivity(NotificationListActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.list_notifications);
        waitFor(() -> list.getCount() == 3);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Deletes "Avís d'aigua", the second row.
        list.showContextMenuForChild(list.getChildAt(1));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The server has no delete for notifications: it answers its full list again.
        synchronized (server) {
            server.state().getAsJsonArray("notifications").add(new JsonParser().parse("{\"cod\":9,\"title\":\"Festes\","
                    + "\"content\":\"Programa\",\"date\":\"2099-01-01 10:00:00\",\"sign\":\"Ajuntament\",\"sent\":\"2099-01-01 10:00:00\"}"));
        }
        // Pause then resume makes the screen ask again; the answer still holds "Avís d'aigua" plus
        // "Festes".
        screen.pause().resume();
        waitFor(() -> titles(list).contains("Festes"));
        // Four served entries minus the locally deleted one leave three rows.
        assertEquals(List.of("Festes", "Tall de trànsit", "Enquesta oberta"), titles(list));
    }
}
