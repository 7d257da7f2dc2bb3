package lorrelio.com.appburjassot.Incidences;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;


import lorrelio.com.appburjassot.AppTestBase;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the incidence tests share: user 1 (maria) logged in with the permissions granted, a fresh
 * database for each test's app, a finger for lists and the map, and the texts a screen shows.
 */
public abstract class IncidenceTestBase extends AppTestBase {

    @Before
    public void setUpUser() throws Exception {
        // Granted before any screen is built, so every incidence test starts with location and
        // image access already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES);
        logIn(1);
    }

    /**
     * Lays the view out on a phone-sized screen, so that its rows exist.
     */
    protected static <T extends View> T laidOut(T view) {
        // Width exact, height capped at 1920: a list gets children only for the rows that fit, so
        // child indexes count visible rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        return view;
    }

    /**
     * The text of the TextView with that id on the screen, or under the view.
     */
    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        // A missing id or a view that is not a TextView fails here with an exception, not a null.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
