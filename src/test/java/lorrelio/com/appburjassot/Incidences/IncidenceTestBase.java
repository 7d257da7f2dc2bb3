package lorrelio.com.appburjassot.Incidences;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;


import lorrelio.com.appburjassot.AppTestBase;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the incidence tests share: user 1 (maria) logged in with the permissions granted, a fresh
 * database for each test's app, and a finger for lists and the map.
 */
public abstract class IncidenceTestBase extends AppTestBase {

    @Before
    public void setUpUser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES);
        logIn(1);
    }

    /**
     * Lays the view out on a phone-sized screen, so that its rows exist.
     */
    protected static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        return view;
    }

    /**
     * A tap (press and release) at the point of the view.
     */
    protected static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
