package lorrelio.com.appburjassot;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import lorrelio.com.appburjassot.utils.AppUtilites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the section tests share: the app as its first launch leaves it (language "ca"), a screen
 * tall enough for every row, and what a person does on a list: wait for its rows, read them, tap
 * one, share.
 */
@Config(qualifiers = "w400dp-h1600dp")
public abstract class SectionsTestBase extends AppTestBase {

    /**
     * Runs before every test, so each screen opens with "ca" as the language in use and its texts
     * match the "ca" strings.
     */
    @Before
    public void firstLaunch() {
        AppUtilites.setLanguageInUse(RuntimeEnvironment.getApplication(), "ca");
    }

    protected static <T extends Activity> T start(Intent intent, Class<T> screen) {
        // Fails the test before building the screen when the Intent would open a different class
        // than the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return start(new Intent(RuntimeEnvironment.getApplication(), screen), screen);
    }

    /** Waits until the list holds that many rows, then lets it lay them out. */
    protected static RecyclerView rows(Activity screen, int list, int count) {
        RecyclerView view = screen.findViewById(list);
        waitFor(() -> view.getAdapter().getItemCount() == count);
        // Having the item count is not enough: view holders exist only after a layout pass, which
        // idling the main looper gives, and row() reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view;
    }

    protected static View row(RecyclerView list, int row) {
        // Throws NullPointerException for a row that was not laid out; the tall screen in @Config
        // keeps every row laid out.
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    protected static String text(RecyclerView list, int row, int id) {
        return ((TextView) row(list, row).findViewById(id)).getText().toString();
    }

    /** Taps a row (a while after any other tap: no double tap) and returns the Intent of the screen it opens. */
    protected static Intent tap(Activity screen, RecyclerView list, int row) {
        // A full second of main-looper time passes before each tap, so two taps in a row are never
        // seen as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View item = row(list, row);
        // getLeft and getTop are relative to the list, which is what the tap takes; a row at top
        // 200 and height 100 is tapped at y 250.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        tap(list, x, y);
        // Null when the tap opened no screen.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Presses share and returns the text the share Intent carries. */
    protected static String share(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
