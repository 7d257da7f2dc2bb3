/*
 * Each test starts MainActivity through startHome, acts on it with tapRow, a view click or a
 * dialog item, then takes the intent the activity started from its shadow and checks its target
 * class, its forwardTo extra or its browse address. Whether logIn ran before startHome decides
 * which drawer layout appears. Logged in, row 4 opens an AlertDialog and every later row sits one
 * position further down than when logged out. The language test fills four database caches and
 * seven date preferences first, so that their clearing can be seen.
 */
package lorrelio.com.appburjassot;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.Edicts.EdictDetailsActivity;
import lorrelio.com.appburjassot.Edicts.EdictSubscriptionsActivity;
import lorrelio.com.appburjassot.Edicts.EdictSubscriptionsDialog;
import lorrelio.com.appburjassot.Incidences.SentIncidenceActivity;
import lorrelio.com.appburjassot.Incidences.SentIncidencesActivity;
import lorrelio.com.appburjassot.Notifications.NotificationListActivity;
import lorrelio.com.appburjassot.Places.PlaceListActivity;
import lorrelio.com.appburjassot.Privacy.PrivacyPolicyActivity;
import lorrelio.com.appburjassot.Suggestions.SuggestionsActivity;
import lorrelio.com.appburjassot.User.LoginActivity;
import lorrelio.com.appburjassot.User.ProfileActivity;
import lorrelio.com.appburjassot.adapters.DrawerAdapter;
import lorrelio.com.appburjassot.database.EdictsDatabaseHandler;
import lorrelio.com.appburjassot.database.EventsDatabaseHandler;
import lorrelio.com.appburjassot.database.NewsDatabaseHandler;
import lorrelio.com.appburjassot.database.StoreDatabaseHandler;
import lorrelio.com.appburjassot.models.Drawer.DrawerHeader;
import lorrelio.com.appburjassot.models.Drawer.DrawerItem;
import lorrelio.com.appburjassot.models.Drawer.IDrawerItem;
import lorrelio.com.appburjassot.models.Edicts.Edict;
import lorrelio.com.appburjassot.models.Events.Event;
import lorrelio.com.appburjassot.models.News.News;
import lorrelio.com.appburjassot.models.Stores.Store;
import lorrelio.com.appburjassot.utils.AppUtilites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer rows, the language choice, the link buttons and the forwarding on resume.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends HomeTestBase {

    /** Asserts that the screen started the activity class with that forwardTo (or none). */
    private static void assertStarted(Activity screen, Class<?> started, String forwardTo) {
        // getNextStartedActivity takes and removes the earliest intent not yet checked, so each
        // call must follow the action it checks. If nothing was started it returns null, and
        // getComponent then fails the test.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        // A null forwardTo expects the intent to carry no forwardTo string extra at all.
        assertEquals(forwardTo, intent.getStringExtra("forwardTo"));
    }

    /**
     * Checks a view intent rather than a target class: the row or button must hand the address to
     * whatever handles ACTION_VIEW.
     */
    private static void assertBrowses(Activity screen, String address) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(address, intent.getDataString());
    }

    /**
     * Checks each position in turn. The queue must be empty beforehand, so a null proves that this
     * tap started nothing.
     */
    private static void assertTitlesDoNothing(MainActivity home, int... titles) {
        for (int title : titles) {
            tapRow(home, title);
            assertNull(shadowOf(home).getNextStartedActivity());
        }
    }

    @Test
    public void drawerRowsLoggedOut() {
        // No logIn call has been made, so the logged-out drawer is shown and the account rows lead
        // to LoginActivity.
        MainActivity home = startHome(null).get();
        tapRow(home, 2);
        assertStarted(home, LoginActivity.class, null);
        tapRow(home, 5);
        assertStarted(home, SuggestionsActivity.class, null);
        tapRow(home, 6);
        // Logged out, the sent-incidences row goes through login and carries "sentIncidences" so
        // that login can forward on afterwards.
        assertStarted(home, LoginActivity.class, "sentIncidences");
        tapRow(home, 7);
        assertStarted(home, PlaceListActivity.class, null);
        tapRow(home, 9);
        assertBrowses(home, AppUtilites.pharmacies_ca);
        tapRow(home, 11);
        assertStarted(home, PrivacyPolicyActivity.class, null);
        // Every earlier intent has been consumed by now, so these null checks cannot pick up a
        // leftover from a previous tap.
        assertTitlesDoNothing(home, 0, 1, 4, 10);

        tapRow(home, 8);
        // The dialog is added through a fragment transaction that has not run yet, so without this
        // call findFragmentByTag would return null.
        home.getFragmentManager().executePendingTransactions();
        EdictSubscriptionsDialog dialog = (EdictSubscriptionsDialog) home.getFragmentManager().findFragmentByTag("DIALOG");
        dialog.getView().findViewById(R.id.edict_subscription_button_ok).performClick();
        // The OK button of the subscriptions dialog, while logged out, sends the user to login
        // with "edictSubscription" to return to.
        assertStarted(home, LoginActivity.class, "edictSubscription");
    }

    @Test
    public void drawerRowsLoggedIn() {
        // Logging in before the activity starts gives the drawer that has the extra row at
        // position 4.
        logIn(1);
        // Spanish is chosen so that the pharmacies row, now at position 10, must open the Spanish
        // address.
        AppUtilites.setLanguageInUse(RuntimeEnvironment.getApplication(), "es");
        MainActivity home = startHome(null).get();
        tapRow(home, 2);
        // The profile row starts its screen some time after the tap. peek leaves the intent
        // queued, so assertStarted still finds it.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertStarted(home, ProfileActivity.class, null);
        tapRow(home, 6);
        assertStarted(home, SuggestionsActivity.class, null);
        tapRow(home, 7);
        assertStarted(home, SentIncidencesActivity.class, null);
        tapRow(home, 8);
        assertStarted(home, PlaceListActivity.class, null);
        tapRow(home, 9);
        assertStarted(home, EdictSubscriptionsActivity.class, null);
        tapRow(home, 10);
        assertBrowses(home, AppUtilites.pharmacies_es);
        tapRow(home, 12);
        assertStarted(home, PrivacyPolicyActivity.class, null);
        assertTitlesDoNothing(home, 0, 1, 5, 11);
        tapRow(home, 4);
        // Row 4 exists only when logged in. It opens an AlertDialog instead of starting a screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void languageChoiceClearsTheCachesAndRestartsInSpanish() {
        Gson gson = new Gson();
        EdictsDatabaseHandler edicts = EdictsDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        NewsDatabaseHandler news = NewsDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        EventsDatabaseHandler events = EventsDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        StoreDatabaseHandler stores = StoreDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // A TypeToken is needed because Gson cannot infer the element type of a generic List from
        // a Class object.
        edicts.insertEdicts(gson.fromJson(server.state().get("edicts"), new TypeToken<List<Edict>>() {}.getType()));
        news.insertNews(gson.fromJson(server.state().get("news"), new TypeToken<List<News>>() {}.getType()));
        events.insertEvents(gson.fromJson(server.state().get("events"), new TypeToken<List<Event>>() {}.getType()));
        stores.insertStoreIntoDatabase(gson.fromJson("{\"id\":1,\"name\":\"Forn\",\"address\":\"Major 1\",\"phone\":\"960000011\",\"enabled\":1}", Store.class), true);
        // Each of these keys gets a non-empty value, so the later checks show that the language
        // change reset it.
        String[] dates = {"edicts_last_updated", "edicts_last_published", "news_last_updated", "news_last_published",
                "events_last_updated", "events_last_published", "stores_last_checked"};
        for (String date : dates) {
            prefs().edit().putString(date, "2020-01-01 00:00:00").commit();
        }
        // Precondition: all four caches hold data, otherwise finding them empty afterwards would
        // prove nothing.
        assertFalse(edicts.getAllEdicts().isEmpty() || news.getAllNews().isEmpty() || events.getAllEvents().isEmpty() || stores.getStores().isEmpty());

        MainActivity home = startHome(null).get();
        // Row 3 opens a list AlertDialog. Item 0 is the choice asserted below to set "es".
        tapRow(home, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        assertEquals("es", AppUtilites.getLanguageInUse(home));
        // The activity finishes itself after the change, and the test reads the restart intent
        // from its shadow.
        assertTrue(home.isFinishing());
        assertTrue(edicts.getAllEdicts().isEmpty() && news.getAllNews().isEmpty() && events.getAllEvents().isEmpty() && stores.getStores().isEmpty());
        for (String date : dates) {
            // The default passed is null, so a key that had been removed would fail here. Each key
            // must be rewritten as the empty string.
            assertEquals(date, "", prefs().getString(date, null));
        }
        Intent restart = shadowOf(home).getNextStartedActivity();
        // Starting the activity again from the intent it issued shows the new language. Exactly
        // one view reading "Noticias" confirms the Spanish resources.
        MainActivity again = startHome(restart).get();
        ArrayList<View> found = new ArrayList<>();
        again.getWindow().getDecorView().findViewsWithText(found, "Noticias", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void linkButtonsOpenTheCouncilPages() {
        MainActivity home = startHome(null).get();
        // Buttons are found by their visible label. The web button's label comes from a string
        // resource, while the others are fixed words.
        String[][] links = {{"Twitter", AppUtilites.twitterProfile}, {"Facebook", AppUtilites.facebookProfile},
                {"YouTube", AppUtilites.youtubeProfile}, {home.getString(R.string.home_web), AppUtilites.web}};
        for (String[] link : links) {
            ArrayList<View> found = new ArrayList<>();
            home.getWindow().getDecorView().findViewsWithText(found, link[0], View.FIND_VIEWS_WITH_TEXT);
            // Only the first view matching the text is clicked, so each label must pick out its
            // button first.
            found.get(0).performClick();
            assertBrowses(home, link[1]);
        }
    }

    /**
     * Builds the intent a notification would use to open home: a forwardTo target plus one int
     * extra under the given key.
     */
    private static Intent forward(String forwardTo, String key, int id) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("forwardTo", forwardTo).putExtra(key, id);
    }

    @Test
    public void forwardingOnResume() {
        MainActivity home = startHome(forward("incidences", "id_incidence", 5)).get();
        // Logged out, an incidence forward leads to login with "sentIncidences" and drops the id.
        assertStarted(home, LoginActivity.class, "sentIncidences");
        home = startHome(forward("notifications", "id", 0)).get();
        // Notifications forward without a login check.
        assertStarted(home, NotificationListActivity.class, null);

        logIn(1);
        // Once logged in, the same forward opens the single incidence and passes id 5 on under
        // "id_incidence".
        home = startHome(forward("incidences", "id_incidence", 5)).get();
        Intent incidence = shadowOf(home).getNextStartedActivity();
        assertEquals(SentIncidenceActivity.class.getName(), incidence.getComponent().getClassName());
        assertEquals(5, incidence.getIntExtra("id_incidence", -1));

        // A separate final variable is needed because the lambda below cannot capture home, which
        // is reassigned.
        MainActivity edictHome = startHome(forward("edicts", "id_edict", 1)).get();
        // The edict screen starts only after a background step, so the test polls without
        // consuming the intent.
        waitFor(() -> shadowOf(edictHome).peekNextStartedActivity() != null);
        Intent edict = shadowOf(edictHome).getNextStartedActivity();
        assertEquals(EdictDetailsActivity.class.getName(), edict.getComponent().getClassName());
        assertEquals(1, edict.getIntExtra("id_edict", -1));
        // By the time the details screen starts, edict 1 is already in the local database.
        assertEquals(1, EdictsDatabaseHandler.getInstance(edictHome).getEdict(1).getId());
    }

    @Test
    public void drawerListRecyclesHeadersAndRowsEachForItsOwnKind() {
        ArrayList<IDrawerItem> items = new ArrayList<>();
        // i % 4 == 0 makes items 0, 4, …, 36 headers: 10 headers and 30 rows, so both view kinds
        // appear throughout the list.
        for (int i = 0; i < 40; i++) {
            items.add(i % 4 == 0 ? new DrawerHeader("Secció " + i) : new DrawerItem("Fila " + i, null));
        }
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new DrawerAdapter(RuntimeEnvironment.getApplication(), 0, items));
        // Selecting every third position and laying out at 600×400 px each time scrolls the list,
        // so views are recycled between headers and rows.
        for (int i = 0; i < items.size(); i += 3) {
            list.setSelection(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 600, 400);
        }
        // The last selection is 39 (39 % 4 = 3, a row), so the bottom child must be a row view
        // bound to "Fila 39" with its drawer_item_title view.
        assertEquals("Fila 39", ((TextView) list.getChildAt(list.getChildCount() - 1)
                .findViewById(R.id.drawer_item_title)).getText().toString());
    }
}
