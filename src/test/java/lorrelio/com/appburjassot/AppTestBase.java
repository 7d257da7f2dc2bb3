package lorrelio.com.appburjassot;

import android.content.pm.Signature;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for every run: the replacement server of stubs/ on a free port of this
 * machine, the app's settings pointed at it, and the content provider the manifest declares for
 * Picasso created, as Android creates it when the app starts; the installed app is signed.
 */
public abstract class AppTestBase {

    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        // Singletons left by an earlier test would keep its databases and data, so they go before
        // anything else starts.
        freshProcess();
        // Port 0 takes a free port; both settings below point at it.
        server = ReplacementServer.start(0);
        System.setProperty("appburjassot.server", "http://localhost:" + server.port());
        System.setProperty("appburjassot.maps", "http://localhost:" + server.port());
        // The authority has to match the one the manifest declares for Picasso's provider.
        Robolectric.setupContentProvider(PicassoProvider.class, "lorrelio.com.appburjassot.com.squareup.picasso");
        // Gives the installed package one signature, so code reading the app's signatures finds
        // one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signatures = new Signature[]{new Signature("0102")};
    }

    /**
     * The app's singletons outlive a test's app in the test's JVM: each test starts as a new
     * process of the app does, with none of them and no screen shown.
     */
    public static void freshProcess() throws Exception {
        for (String singleton : new String[]{"database.DataBase", "database.NewsDatabaseHandler",
                "database.EventsDatabaseHandler", "database.EdictsDatabaseHandler", "database.ContentsDatabaseHandler",
                "database.OrganizationDatabaseHandler", "database.StoreDatabaseHandler", "database.PlaceDatabaseHandler",
                "database.IncidenceDatabaseHandler", "database.NotificationDatabaseHandler",
                "Notifications.NotificationHandler", "utils.DataStorage"}) {
            Field instance = Class.forName("lorrelio.com.appburjassot." + singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            // An open helper is closed before it is dropped, so no database connection of the
            // earlier test stays open.
            if (instance.get(null) instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) instance.get(null)).close();
            }
            // The fields are static, hence null as the target.
            instance.set(null, null);
        }
        BaseActionBarActivity.isAppDisplayed = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stores the session of a user of the server's seed as a login leaves it, with a push token.
     */
    protected void logIn(int id) {
        // commit, not apply, so the session is stored before the next screen reads it. The salt
        // must come from the seed user with this id.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("loggedIn", true).putInt("id", id)
                .putString("salt", server.user(id).get("salt").getAsString())
                .putString("fcm_id", "device-token").commit();
    }

    /**
     * A tap (press and release) at the point of the view.
     */
    protected static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time, and the release comes 50 ms after the press. x and y
        // are in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Runs the main looper until the condition holds, letting the network calls answer meanwhile.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Waits at most ten seconds, after which the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each turn runs what the main looper has queued, then sleeps 10 ms so background
            // threads can answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
