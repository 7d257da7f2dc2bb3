/*
 * Robolectric tests of the account flows, driving real activities, dialogs, a boot receiver and
 * the messaging service against the test server held in the inherited server field. Each test acts
 * through the UI or a component entry point, then checks two things: the default SharedPreferences
 * read through prefs(), and what the server recorded, such as users, salts, token registrations
 * and password resets. Server answers arrive asynchronously, so those results are polled with
 * waitFor, while checks the app makes before sending any request are asserted at once. Steps that
 * end the app run inside exits(), which reports whether the block ended that way.
 */
package lorrelio.com.appburjassot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import lorrelio.com.appburjassot.Dialogs.PasswordResetDialog;
import lorrelio.com.appburjassot.Edicts.EdictSubscriptionsActivity;
import lorrelio.com.appburjassot.Incidences.IncidenceActivity;
import lorrelio.com.appburjassot.Incidences.SentIncidencesActivity;
import lorrelio.com.appburjassot.Notifications.BootReceiver;
import lorrelio.com.appburjassot.Notifications.MyFirebaseMessagingService;
import lorrelio.com.appburjassot.User.LoginActivity;
import lorrelio.com.appburjassot.User.ProfileActivity;
import lorrelio.com.appburjassot.utils.AppUtilites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login, password reset, profile, logout (also deferred) and the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends HomeTestBase {

    /**
     * This address logs in as user 1 with password maria1234, as the first test shows by asserting
     * id 1 afterwards.
     */
    private static final String EMAIL = "maria.garcia@example.org";

    /**
     * A null forwardTo still puts the extra, and the forwards table expects MainActivity in that
     * case.
     */
    private static LoginActivity startLogin(String forwardTo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("forwardTo", forwardTo);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Both fields are filled before the click, because the click both validates them and starts
     * the request.
     */
    private static void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * Reads the newest dialog, so each assertion made after a submit sees the dialog that submit
     * opened.
     */
    private static String shownMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * The token list is scanned while holding the server's lock, because registrations can be
     * added from other threads. The method returns null until the token appears, which lets
     * waitFor poll it.
     */
    private JsonObject registration(String token) {
        synchronized (server) {
            for (JsonElement device : server.tokens()) {
                if (device.getAsJsonObject().get("token").getAsString().equals(token)) {
                    return device.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * The server's current salt for a user; when it changes, the logout tests take that as proof
     * that the server session ended.
     */
    private String salt(int id) {
        return server.user(id).get("salt").getAsString();
    }

    @Test
    public void loginStoresTheSessionAndForwards() {
        // The push token is stored before login, so the login can register the device under the
        // user.
        prefs().edit().putString("fcm_id", "device-token").commit();
        // Each pair holds a forwardTo extra and the activity expected to start after a successful
        // login.
        Object[][] forwards = {{null, MainActivity.class}, {"newIncidence", IncidenceActivity.class},
                {"sentIncidences", SentIncidencesActivity.class}, {"edictSubscription", EdictSubscriptionsActivity.class}};
        for (Object[] forward : forwards) {
            // The flag is cleared so that every round begins logged out, like the first round.
            prefs().edit().putBoolean("loggedIn", false).commit();
            LoginActivity login = startLogin((String) forward[0]);
            submit(login, EMAIL, "maria1234");
            // The next started activity is only read once login has finished, which happens after
            // the session has been stored.
            waitFor(login::isFinishing);
            assertEquals(((Class<?>) forward[1]).getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(AppUtilites.isLoggedIn(RuntimeEnvironment.getApplication()));
        assertEquals(1, prefs().getInt("id", -1));
        assertEquals(salt(1), prefs().getString("salt", ""));
        assertEquals("Garcia Peris", prefs().getString("surname", ""));
        assertEquals("600111222", prefs().getString("telephone", ""));
        assertEquals("/uploads/avatars/1_thumb.png", prefs().getString("avatar_thumbnail", ""));
        JsonObject device = registration("device-token");
        assertEquals(1, device.get("user").getAsInt());
        // Language "2" is the server's Valencian code, the same value AppUtilites.getValencia
        // returns.
        assertEquals("4", device.get("platform").getAsString());
        assertEquals("2", device.get("language").getAsString());
    }

    @Test
    public void loginRefusalsStoreNothing() {
        LoginActivity login = startLogin(null);
        // The empty password and the malformed address are both rejected before any request, so
        // their messages are asserted without waiting. Only the wrong password waits for the
        // server's answer.
        submit(login, EMAIL, "");
        assertEquals(login.getString(R.string.login_dialog_fieldserror_body), shownMessage());
        submit(login, "maria", "maria1234");
        assertEquals(login.getString(R.string.login_dialog_fieldserror_email_body), shownMessage());
        submit(login, EMAIL, "wrong");
        waitFor(() -> shownMessage().equals("Usuari o contrasenya incorrectes"));
        assertFalse(login.isFinishing());
        // Checking contains() proves the session keys were never written at all, not merely set to
        // false.
        assertFalse(prefs().contains("loggedIn") || prefs().contains("id") || prefs().contains("salt"));
    }

    @Test
    public void passwordResetChecksTheEmailThenShowsTheServerAnswer() {
        LoginActivity login = startLogin(null);
        login.findViewById(R.id.login_forgot_password).performClick();
        // Pending transactions are run so that the dialog tagged "DIALOG" is attached and its view
        // can be found.
        login.getFragmentManager().executePendingTransactions();
        View dialog = ((PasswordResetDialog) login.getFragmentManager().findFragmentByTag("DIALOG")).getView();
        EditText email = dialog.findViewById(R.id.password_reset_email);
        email.setText("maria.garcia");
        dialog.findViewById(R.id.button_accept).performClick();
        assertEquals(login.getString(R.string.login_dialog_fieldserror_email_body), shownMessage());
        email.setText(EMAIL);
        dialog.findViewById(R.id.button_accept).performClick();
        waitFor(() -> shownMessage().contains(EMAIL));
        // Exactly one reset is recorded, because the malformed address never reached the server.
        assertEquals(1, server.passwordResets().size());
        assertEquals(EMAIL, server.passwordResets().get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void profileIsSavedAndShownInTheDrawerOnReturn() {
        logIn(1);
        ActivityController<MainActivity> home = startHome(null);
        // The test waits until the user's name is in the preferences before it taps the drawer.
        waitFor(() -> prefs().getString("name", "").equals("Maria"));
        tapRow(home.get(), 2);
        waitFor(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        EditText name = profile.findViewById(R.id.profile_name);
        assertEquals("Maria", name.getText().toString());
        name.setText("Marta");
        ((EditText) profile.findViewById(R.id.profile_telephone)).setText("699000111");
        profile.findViewById(R.id.profile_save).performClick();
        waitFor(() -> prefs().getString("name", "").equals("Marta"));
        assertEquals("Marta", server.user(1).get("name").getAsString());
        assertEquals("699000111", server.user(1).get("telephone").getAsString());
        assertEquals("699000111", prefs().getString("telephone", ""));
        // After pause and resume, the drawer header shows the new name joined with the surname.
        home.pause().resume();
        assertEquals("Marta Garcia Peris", ((TextView) home.get().findViewById(R.id.app_user_name)).getText().toString());
    }

    @Test
    public void deleteAccountRemovesTheUserAndWipesTheSession() {
        logIn(1);
        prefs().edit().putString("email", EMAIL).commit();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // waitFor(() -> false) never succeeds, so the block can only end through the app's exit,
        // which exits() then reports as true.
        assertTrue(exits(() -> {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> false);
        }));
        assertNull(server.user(1));
        assertFalse(AppUtilites.isLoggedIn(profile));
        // Reading with a null default shows that the salt was overwritten with "" rather than
        // removed.
        assertEquals("", prefs().getString("salt", null));
    }

    @Test
    public void logoutFromTheDrawerEndsBothSessions() {
        logIn(1);
        String salt = salt(1);
        MainActivity home = startHome(null).get();
        waitFor(() -> prefs().getString("name", "").equals("Maria"));
        assertTrue(exits(() -> {
            tapRow(home, 3);
            waitFor(() -> false);
        }));
        assertNotEquals(salt, salt(1));
        assertFalse(AppUtilites.isLoggedIn(home));
        // Reading with a default of 0 shows that the id was written back as -1; the name on the
        // next line is checked the same way.
        assertEquals(-1, prefs().getInt("id", 0));
        assertEquals("", prefs().getString("name", null));
        assertFalse(AppUtilites.hasDeferredLogout(home));
    }

    @Test
    public void offlineLogoutIsDeferredAndSentAtBoot() {
        logIn(1);
        String salt = salt(1);
        MainActivity home = startHome(null).get();
        ConnectivityManager manager = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Without an active network, Network.isConnectedToNetwork returns false, so the logout
        // cannot reach the server even though the app still exits.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertTrue(exits(() -> tapRow(home, 3)));
        assertFalse(AppUtilites.isLoggedIn(home));
        assertTrue(AppUtilites.hasDeferredLogout(home));
        // The server's salt is unchanged, which means nothing was sent to the server yet.
        assertEquals(salt, salt(1));

        shadowOf(manager).setActiveNetworkInfo(network);
        // With the saved network restored, the boot broadcast is what sends the pending logout.
        new BootReceiver().onReceive(home, new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> !AppUtilites.hasDeferredLogout(home));
        assertNotEquals(salt, salt(1));
    }

    @Test
    public void deferredLogoutIsSentWithTheNextTokenSend() {
        String salt = salt(2);
        // Sets up a pending logout for user 2 with the same keys the app writes, without going
        // through the UI.
        prefs().edit().putBoolean("deferredLogout", true).putInt("deferred_logout_id", 2)
                .putString("deferred_logout_salt", salt).putString("deferred_logout_token", "old-token").commit();
        // Starting home alone is expected to send the pending logout, which clears the flag and
        // changes the salt.
        MainActivity home = startHome(null).get();
        waitFor(() -> !AppUtilites.hasDeferredLogout(home));
        assertNotEquals(salt, salt(2));
    }

    @Test
    public void pushTokenIsStoredAndSentWithTheDeviceFields() {
        ActivityController<MainActivity> home = startHome(null);
        waitFor(() -> !prefs().getString("fcm_id", "").isEmpty());
        String token = prefs().getString("fcm_id", "");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
        // The device registration is waited for after a pause and resume of home.
        home.pause().resume();
        waitFor(() -> registration(token) != null);
        JsonObject device = registration(token);
        String androidId = Settings.Secure.getString(home.get().getContentResolver(), Settings.Secure.ANDROID_ID);
        // id_device is the MD5 of ANDROID_ID, and md5 digests a missing id as "".
        assertEquals(AppUtilites.md5(androidId), device.get("id_device").getAsString());
        assertEquals("4", device.get("platform").getAsString());
        assertEquals("2", device.get("language").getAsString());
        // The user is -1 because nobody is logged in, matching the "-1" that getUserId returns.
        assertEquals(-1, device.get("user").getAsInt());

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("new-token");
        // onNewToken stores the token before returning, so this is asserted at once; sending it to
        // the server is waited for next.
        assertEquals("new-token", prefs().getString("fcm_id", ""));
        waitFor(() -> registration("new-token") != null);
    }
}
