/*
 * Robolectric tests of the edicts list, detail, share text and the user's edict subscriptions
 * against the replacement server. Before a screen starts, the tests edit the server's JSON state
 * in place, and the next sync is expected to see the change. Subscriptions depend on the session
 * that logIn writes to the default preferences. Leaving the subscriptions screen sends the ticks
 * to the server and shows a dialog, whose positive button finishes the screen. The tests wait for
 * that dialog by running the main looper, which lets the save request answer first.
 */
package lorrelio.com.appburjassot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import lorrelio.com.appburjassot.Edicts.EdictDetailsActivity;
import lorrelio.com.appburjassot.Edicts.EdictListActivity;
import lorrelio.com.appburjassot.Edicts.EdictSubscriptionsActivity;
import lorrelio.com.appburjassot.User.LoginActivity;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The edicts list synced, the detail, share; the subscriptions of the user.
 */
@RunWith(RobolectricTestRunner.class)
public class EdictsTest extends SectionsTestBase {

    /** Edicts are stored with their apostrophes turned into backticks (Edict.toSQL). */
    private static String plain(String text) {
        // Each backtick becomes an apostrophe, so expected texts can be written as the server
        // serves them, for example "d'ofici".
        return text.replace('`', '\'');
    }

    @Test
    public void listDropsWithdrawnEdictsAndOpensTheSharedDetail() {
        // The JsonObject is taken from the live server state, so editing it changes what the next
        // sync returns.
        JsonObject withdrawn = server.state().getAsJsonArray("edicts").get(2).getAsJsonObject();
        // With status 1 the edict is still listed: three rows, and this edict is at position 2.
        withdrawn.addProperty("status", 1);
        RecyclerView list = rows(start(EdictListActivity.class), R.id.list_edicts, 3);
        assertEquals("Baixes d'ofici en el padró", plain(text(list, 2, R.id.edict_title)));

        withdrawn.addProperty("status", 2);
        // The edict also gets a fresh modified_at along with status 2; the next screen then lists
        // two rows, so the edict is dropped.
        withdrawn.addProperty("modified_at", DateUtils.getDateTimeNow());
        EdictListActivity screen = start(EdictListActivity.class);
        list = rows(screen, R.id.list_edicts, 2);

        // The detail of row 0 is the edict whose share text below carries the id 1.
        EdictDetailsActivity detail = start(tap(screen, list, 0), EdictDetailsActivity.class);
        assertEquals("Exposició pública durant vint dies", ((TextView) detail.findViewById(R.id.edict_subtitle)).getText().toString());
        // The share text is built as the title, ": ", the subtitle, the path plus "/edictes/1",
        // and then " via @AjBurjassot"; plain is applied because the title holds an apostrophe.
        assertEquals("Aprovació del pla d'asfaltat: Exposició pública durant vint dies " + AppUtilites.getPath()
                + "/edictes/1 via @AjBurjassot", plain(share(detail)));

        // Another language: the Catalan body.
        AppUtilites.setLanguageInUse(detail, "en");
        // The detail is reopened to read the new language, and the WebView body goes through plain
        // because "S'aprova" was stored with a backtick.
        detail = start(tap(screen, list, 0), EdictDetailsActivity.class);
        assertTrue(plain(shadowOf((WebView) detail.findViewById(R.id.edict_body)).getLastLoadDataWithBaseURL().data).contains("S'aprova inicialment"));
    }

    @Test
    public void subscriptionsLeadToLoginThenLoadTheTicksAndSaveThemOnLeaving() {
        EdictListActivity screen = start(EdictListActivity.class);
        // With no session, the subscriptions item opens LoginActivity and passes forwardTo so that
        // the login can continue to the subscriptions screen.
        shadowOf(screen).clickMenuItem(R.id.action_subscriptions);
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("edictSubscription", login.getStringExtra("forwardTo"));

        // After logIn(1), the same menu item starts the subscriptions screen directly.
        logIn(1);
        shadowOf(screen).clickMenuItem(R.id.action_subscriptions);
        EdictSubscriptionsActivity subscriptions = start(shadowOf(screen).getNextStartedActivity(), EdictSubscriptionsActivity.class);
        // Four categories are expected, and their ticks come from seed user 1: row 0 is ticked,
        // row 1 is not.
        RecyclerView list = rows(subscriptions, R.id.list_edict_subscriptions, 4);
        CheckBox urbanisme = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edict_category_checkbox);
        CheckBox hisenda = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.edict_category_checkbox);
        assertEquals("Urbanisme", urbanisme.getText().toString());
        assertTrue(urbanisme.isChecked());
        assertFalse(hisenda.isChecked());

        urbanisme.performClick();
        // After these two clicks only row 1 is ticked.
        hisenda.performClick();
        subscriptions.onBackPressed();
        // The dialog appears only once the save request has answered, so the looper is run until
        // then.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server now holds ["5"] for user 1, the id of the row 1 category, sent as a string.
        assertEquals("[\"5\"]", server.user(1).getAsJsonArray("subscriptions").toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper delivers the button's click, which finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(subscriptions.isFinishing());
    }

    /** Leaves the screen: the dialog says the ticks were not saved, and its button closes the screen. */
    private static void leaveUnsaved(EdictSubscriptionsActivity subscriptions) {
        // Without the reset, a second call would find the previous screen's dialog at once and
        // pass before this screen answered.
        ShadowAlertDialog.reset();
        subscriptions.onBackPressed();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The message must be the not-saved string, not the one shown on success.
        assertEquals(subscriptions.getString(R.string.edict_subscription_save_ko), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(subscriptions.isFinishing());
    }

    @Test
    public void subscriptionsThatCannotBeSavedSaySoOnLeaving() {
        logIn(1);
        // Both screens are loaded while the server still runs, so each has its four ticks to save.
        EdictSubscriptionsActivity failing = start(EdictSubscriptionsActivity.class);
        EdictSubscriptionsActivity offline = start(EdictSubscriptionsActivity.class);
        rows(failing, R.id.list_edict_subscriptions, 4);
        rows(offline, R.id.list_edict_subscriptions, 4);
        // Once the server stops, the failing screen still sees a network but gets no answer.
        server.stop();
        leaveUnsaved(failing);
        // The offline screen fails earlier: the device reports no active network.
        shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        leaveUnsaved(offline);
    }
}
