package lorrelio.com.appburjassot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;


import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the home and account tests share: the home screen as the launcher starts it, a tap on a
 * drawer row, and System.exit (makeEffectiveLogout) stopped on the test's side.
 */
public abstract class HomeTestBase extends AppTestBase {

    /**
     * The default file, which HomeTilesTest reads directly as APPLICATION_ID + "_preferences".
     */
    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts MainActivity with the intent given, or the launcher's when null.
     */
    protected static ActivityController<MainActivity> startHome(Intent intent) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        }
        // setup runs create, start, resume and visible, so the screen is as a user first sees it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Taps the drawer row at that position, scrolled into view first.
     */
    protected static void tapRow(MainActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.drawer_list);
        // Rows off screen have no view holder; scrolling and then idling the main looper lets the
        // list lay out and bind the row.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Runs the steps with System.exit stopped; true when the app called it.
     */
    protected static boolean exits(Runnable steps) {
        // checkExit throws instead of letting System.exit stop the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit");
            }

            // An empty check allows every other permission, including removing this manager in
            // finally.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            steps.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            // Removed even when the steps fail, so later tests run without it.
            System.setSecurityManager(null);
        }
    }
}
