/*
 * Robolectric tests that feed messages through push(type, json) and check what follows: a dialog
 * over a resumed screen, a system notification on a per-type channel when none is resumed, and the
 * broadcasts the app sends in between. The three JSON payloads below cover the general, edict and
 * incidence types, and the incidence payload takes its progress through a %d placeholder. Helpers
 * read the shadow notification manager and the application's sent broadcasts. open clicks a
 * dialog's control and returns the intent the screen started, while posted finds the one
 * notification on a channel and returns the intent behind its tap. Unknown types, pushes with no
 * type, and pushes with no data must leave no broadcast, dialog or notification.
 */
package lorrelio.com.appburjassot.Notifications;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import lorrelio.com.appburjassot.Incidences.SentIncidenceActivity;
import lorrelio.com.appburjassot.MainActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.database.IncidenceDatabaseHandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push handed to the messaging service as the push service delivers it. With a screen
 * in the foreground it shows its dialog, whose open control leads to what it tells of; with none,
 * a system notification on its channel whose intent opens the matching screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceivedTest extends PushTestBase {

    private static final String GENERAL = "{\"title\":\"Tall d'aigua\",\"description\":\"Dimarts al matí\"}";
    private static final String EDICT = "{\"id\":1,\"title\":\"Nou ban\",\"subtitle\":\"Asfaltat\",\"body\":\"Al·legacions\"}";
    /**
     * %d is the progress; the incidence test shows that 0 brings neither a dialog nor a
     * notification.
     */
    private static final String INCIDENCE = "{\"cod\":101,\"progress\":%d,\"title\":\"Incidència 101\",\"content\":\"En tràmit\"}";

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /** How many broadcasts with the action the app has sent. */
    private static long broadcasts(String action) {
        // Counts every broadcast the application has sent during the test, whether the app or the
        // test sent it.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).count();
    }

    /** The text of the dialog's view with that id. */
    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /** Clicks the dialog's open control, waits until it is gone and returns the screen it starts. */
    private static Intent open(Activity screen, int control) {
        dialog(screen).getView().findViewById(control).performClick();
        // Waiting for the dialog to close ensures the next started activity is the one the control
        // launched.
        waitFor(() -> dialog(screen) == null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The intent of the only system notification on the channel, after checking the channel and the title. */
    private static Intent posted(String channel, String title) {
        assertNotNull(manager().getNotificationChannel(channel));
        Notification found = null;
        // Scans every posted notification; a second match on the channel fails assertNull, so the
        // channel must hold exactly one.
        for (Notification n : notifications().getAllNotifications()) {
            if (channel.equals(n.getChannelId())) {
                assertNull(found);
                found = n;
            }
        }
        assertNotNull("no notification on " + channel, found);
        assertEquals(title, found.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The saved intent is the one wrapped in the notification's content PendingIntent, which
        // is what a tap would launch.
        return shadowOf(found.contentIntent).getSavedIntent();
    }

    @Test
    public void generalPushOnAScreenShowsItsDialogThatOpensTheListAndRefreshesTheOpenList() {
        Activity screen = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_notifications);
        // Three rows come from the first sync, before any push.
        waitFor(() -> list.getCount() == 3);
        // The screen asks on create and on resume: the second request may still be on the server.
        synchronized (server) {
            // Adds the served row matching the push, so the refresh the push causes can show a
            // fourth row.
            server.state().getAsJsonArray("notifications").add(new JsonParser().parse("{\"cod\":9,\"title\":\"Tall d'aigua\","
                    + "\"content\":\"Dimarts al matí\",\"date\":\"2099-01-01 10:00:00\",\"sign\":\"Ajuntament\",\"sent\":\"2099-01-01 10:00:00\"}"));
        }
        // An empty type and "dbGeneralNotification" both take the general path.
        for (String type : new String[]{"", "dbGeneralNotification"}) {
            push(type, GENERAL);
            waitFor(() -> dialog(screen) != null);
            assertEquals("Tall d'aigua", text(dialog(screen), R.id.notification_dialog_title));
            assertEquals("Dimarts al matí", text(dialog(screen), R.id.notification_dialog_contents));
            // Each round closes its dialog through open, so the next round's wait starts with no
            // dialog.
            assertEquals(NotificationListActivity.class.getName(),
                    open(screen, R.id.notification_dialog_open).getComponent().getClassName());
        }
        // The open list reloads: 3 rows plus the added server row make 4.
        waitFor(() -> list.getCount() == 4);
        // With a screen resumed, only the dialog appears and no system notification is posted.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void edictPushOnAScreenShowsItsDialogThatOpensTheEdict() {
        Activity screen = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        push("edictNotification", EDICT);
        waitFor(() -> dialog(screen) != null);
        assertEquals("Nou ban", text(dialog(screen), R.id.edict_notification_dialog_title));
        assertEquals("Asfaltat", text(dialog(screen), R.id.edict_notification_dialog_subtitle));
        assertEquals("Al·legacions", text(dialog(screen), R.id.edict_notification_dialog_body));
        // The home screen forwards it to the edict (HomeTest.forwardingOnResume).
        Intent edict = open(screen, R.id.edict_notification_dialog_open);
        assertEquals(MainActivity.class.getName(), edict.getComponent().getClassName());
        // The home screen receives forwardTo and id_edict, and the id 1 comes from the EDICT
        // payload's id.
        assertEquals("edicts", edict.getStringExtra("forwardTo"));
        assertEquals(1, edict.getIntExtra("id_edict", -1));
    }

    @Test
    public void incidencePushSyncsTheUsersIncidencesThenShowsItsDialogUnlessItsProgressIsZero() {
        logIn(1);
        Activity screen = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        push("dbIncidenceNotification", String.format(INCIDENCE, 1));
        waitFor(() -> dialog(screen) != null);
        IncidenceDatabaseHandler db = IncidenceDatabaseHandler.getInstance(screen);
        // The push first syncs user 1's incidences: 101 and 102 are stored locally, and 103 is not
        // brought by that sync.
        assertTrue(db.existsIncidence(101) && db.existsIncidence(102));
        assertFalse(db.existsIncidence(103));
        assertEquals("Incidència 101", text(dialog(screen), R.id.incidence_dialog_title));
        assertEquals("En tràmit", text(dialog(screen), R.id.incidence_dialog_content));
        Intent incidence = open(screen, R.id.incidence_dialog_open);
        assertEquals(SentIncidenceActivity.class.getName(), incidence.getComponent().getClassName());
        assertEquals(101, incidence.getIntExtra("id_incidence", -1));

        push("dbIncidenceNotification", String.format(INCIDENCE, 0));
        // The second push has progress 0; a total of two incidence broadcasts shows it was
        // received and handled.
        waitFor(() -> broadcasts("lorrelio.com.appburjassot.incidence.received") == 2);
        // Runs what the broadcast queued on the main thread before checking that no dialog
        // appeared.
        ShadowLooper.idleMainLooper();
        assertNull(dialog(screen));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void withNoScreenOpenEachTypePostsASystemNotificationOnItsChannelThatOpensItsScreen() {
        logIn(1);
        push("dbGeneralNotification", GENERAL);
        assertEquals(NotificationListActivity.class.getName(),
                posted("notifications", "Tall d'aigua").getComponent().getClassName());
        // Clears the general notification, so the count awaited at the incidence step is 2: the
        // edict plus the incidence.
        manager().cancelAll();

        push("edictNotification", EDICT);
        Intent edict = posted("edicts", "Nou ban");
        assertEquals(MainActivity.class.getName(), edict.getComponent().getClassName());
        assertEquals("edicts", edict.getStringExtra("forwardTo"));
        assertEquals(1, edict.getIntExtra("id_edict", -1));

        push("dbIncidenceNotification", String.format(INCIDENCE, 1));
        // The incidence notification follows the sync, so it is polled for rather than checked at
        // once.
        waitFor(() -> notifications().size() == 2);
        Intent incidence = posted("incidences", "Incidència 101");
        assertEquals(SentIncidenceActivity.class.getName(), incidence.getComponent().getClassName());
        assertEquals(101, incidence.getIntExtra("id_incidence", -1));
        // 102 being stored shows the sync also runs when no screen is open.
        assertTrue(IncidenceDatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).existsIncidence(102));
    }

    @Test
    public void anUnknownTypeAMessageWithNoTypeAndOneWithNoDataDoNothing() {
        ActivityController<NotificationListActivity> screen = Robolectric.buildActivity(NotificationListActivity.class).setup();
        // The first pass has the screen resumed, the second runs after pause, so both the dialog
        // path and the notification path are covered.
        for (boolean foreground : new boolean[]{true, false}) {
            push("newsNotification", GENERAL);
            // No type with data, then no type and no data.
            push(null, GENERAL);
            push(null, null);
            ShadowLooper.idleMainLooper();
            // Not even a broadcast is sent, in either pass.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
            assertNull(dialog(screen.get()));
            assertTrue(notifications().getAllNotifications().isEmpty());
            if (foreground) {
                screen.pause();
            }
        }
    }

    @Test
    public void aPushBroadcastThatFindsNoScreenIsPostedByThePushReceiver() {
        Context app = RuntimeEnvironment.getApplication();
        // Sends the three actions the app itself uses, each with a message extra; with no resumed
        // screen, each one becomes a notification.
        app.sendBroadcast(new Intent("lorrelio.com.appburjassot.notifications.received").putExtra("message", GENERAL));
        app.sendBroadcast(new Intent("lorrelio.com.appburjassot.notifications.edict.received").putExtra("message", EDICT));
        app.sendBroadcast(new Intent("lorrelio.com.appburjassot.incidence.received").putExtra("message", String.format(INCIDENCE, 1)));
        ShadowLooper.idleMainLooper();
        assertEquals(NotificationListActivity.class.getName(), posted("notifications", "Tall d'aigua").getComponent().getClassName());
        assertEquals(1, posted("edicts", "Nou ban").getIntExtra("id_edict", -1));
        assertEquals(101, posted("incidences", "Incidència 101").getIntExtra("id_incidence", -1));
    }

    @Test
    public void homeAsksForTheNotificationPermissionOnlyWhenNotificationsAreOffAndARefusalIsExplained() {
        // With notifications enabled, building the home screen requests no permission.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());

        // With notifications turned off, the home screen asks for POST_NOTIFICATIONS alone.
        notifications().setNotificationsEnabled(false);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Answers the request with a denial; the home screen explains it in a dialog's message.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(home.getString(R.string.permission_notifications_denied_content),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anEdictWithNoMessagePushedOrBroadcastWithNoScreenOpenShowsNothing() {
        push("edictNotification", null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("lorrelio.com.appburjassot.notifications.edict.received"));
        ShadowLooper.idleMainLooper();
        // The single counted broadcast is the one sent just above, so the push with no message
        // sent none of its own.
        assertEquals(1, broadcasts("lorrelio.com.appburjassot.notifications.edict.received"));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
