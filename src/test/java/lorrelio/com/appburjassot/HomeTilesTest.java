/*
 * Starts MainActivity from the package manager's own launch intent and clicks each of the six
 * tiles by id. open checks the tile's Catalan label, the class of the activity the click started,
 * and that this activity survives setup without finishing. The incidences tile depends on the
 * session: without logIn it leads to LoginActivity with "newIncidence" to forward to, and with
 * logIn(1) it opens IncidenceActivity directly.
 */
package lorrelio.com.appburjassot;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lorrelio.com.appburjassot.Contents.ContentsCategoriesActivity;
import lorrelio.com.appburjassot.Edicts.EdictListActivity;
import lorrelio.com.appburjassot.Events.EventsListActivity;
import lorrelio.com.appburjassot.Incidences.IncidenceActivity;
import lorrelio.com.appburjassot.News.NewsListActivity;
import lorrelio.com.appburjassot.Surveys.SurveyListActivity;
import lorrelio.com.appburjassot.User.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher opens the home screen with its six tiles, and each tile opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTilesTest extends AppTestBase {

    /**
     * Uses the launch intent the manifest declares, not a hand-built one, so the first assertion
     * proves MainActivity is the launcher entry.
     */
    private Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Clicks the tile, checks the screen it starts and that this screen comes up. */
    private Intent open(Activity home, int tile, String label, Class<? extends Activity> screen) {
        ViewGroup view = home.findViewById(tile);
        // The label is the tile's last child, which must be a TextView. The order of its children
        // matters here.
        assertEquals(label, ((TextView) view.getChildAt(view.getChildCount() - 1)).getText().toString());
        home.findViewById(tile).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building the target with the exact intent the tile sent shows that those extras are
        // enough for it to set itself up.
        assertFalse(Robolectric.buildActivity(screen, started).setup().get().isFinishing());
        return started;
    }

    @Test
    public void tilesOpenTheirScreens() {
        Activity home = launch();
        // The default preferences file is named APPLICATION_ID + "_preferences". Launching must
        // have stored "ca" under "language".
        assertEquals("ca", RuntimeEnvironment.getApplication().getSharedPreferences(
                BuildConfig.APPLICATION_ID + "_preferences", 0).getString("language", ""));
        open(home, R.id.main_contents, "Informació", ContentsCategoriesActivity.class);
        open(home, R.id.main_news, "Notícies", NewsListActivity.class);
        open(home, R.id.main_events, "Agenda", EventsListActivity.class);
        open(home, R.id.main_surveys, "Enquestes", SurveyListActivity.class);
        open(home, R.id.main_edicts, "Bans", EdictListActivity.class);
        // The login intent is returned so that its forwardTo extra can be checked after the click.
        Intent login = open(home, R.id.main_incidences, "Incidències", LoginActivity.class);
        assertEquals("newIncidence", login.getStringExtra("forwardTo"));
    }

    @Test
    public void incidencesTileOpensTheFormWhenLoggedIn() {
        logIn(1);
        open(launch(), R.id.main_incidences, "Incidències", IncidenceActivity.class);
    }
}
