/*
 * Robolectric tests that open the sent-incidences list, tap its second row to reach the detail of
 * incidence 101, and check the header, the history, and what a new message or a picked image does
 * on the screen and on the fake server. openDetailOfSecondRow drives the list through layout and a
 * tap, then builds the detail from the intent the list started. historyLines reads the history
 * back as "status | content" strings, so each test can wait until the row count grows. Both tests
 * rely on the login and permissions the base class sets up before any screen is built.
 */
package lorrelio.com.appburjassot.Incidences;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detail of a sent incidence, opened from the list, and the messages and images the
 * user adds to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SentIncidenceTest extends IncidenceTestBase {

    @Test
    public void detail_showsHeaderAndHistory_andAMessageJoinsIt() {
        SentIncidenceActivity detail = openDetailOfSecondRow();
        assertEquals("Enllumenat - Fanal apagat", text(detail, R.id.sent_incidence_text_category));
        assertEquals("Carrer de Jorge Juan, 12, 46100 Burjassot", text(detail, R.id.sent_incidence_text_address));
        assertEquals("Núm. 101", text(detail, R.id.sent_incidence_text_cod));
        assertEquals(detail.getString(R.string.incidence_status_processing), text(detail, R.id.sent_incidence_text_status));
        // The history of 101 starts with two rows, and both tests wait for that count to reach 3
        // after their action.
        assertEquals(2, historyLines(detail).size());
        assertTrue(historyLines(detail).contains(detail.getString(R.string.incidence_status_processing)
                + " | Els serveis municipals han revisat el fanal i el canviaran aquesta setmana."));

        ((TextView) detail.findViewById(R.id.sent_incidence_message)).setText("Encara no funciona");
        // The new row arrives later, not during the click, so the next line polls with waitFor
        // instead of asserting at once.
        detail.findViewById(R.id.sent_incidence_button_send).performClick();
        waitFor(() -> historyLines(detail).size() == 3);
        // A row the user adds carries the pending status, not the processing status the header
        // shows.
        assertTrue(historyLines(detail).contains(detail.getString(R.string.incidence_status_pending) + " | Encara no funciona"));
        // On the fake server the message becomes the third history line (index 2) of its first
        // stored incidence.
        JsonArray lines = server.incidences().get(0).getAsJsonObject().getAsJsonArray("inc_historial_lines");
        assertEquals("Encara no funciona", lines.get(2).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void image_reachesTheServerAndTheHistory() {
        SentIncidenceActivity detail = openDetailOfSecondRow();
        detail.findViewById(R.id.sent_incidence_button_image).performClick();
        // The image button starts a pick action rather than a capture; its intent is kept so it
        // can be handed back as the result.
        Intent toGallery = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, toGallery.getAction());

        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A8");
        // The shadow resolver serves these bytes for the picked URI, so the uploaded content can
        // be compared byte for byte.
        shadowOf(detail.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        // Returning RESULT_OK with the URI as data acts as the user choosing that image in the
        // gallery.
        shadowOf(detail).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> historyLines(detail).size() == 3);
        // The upload is stored under uploads/incidences/ with the code 101 in its name, and the
        // history line shows the same path with a leading slash.
        assertArrayEquals(image, server.uploads().get("uploads/incidences/101-2.jpg"));
        assertTrue(historyLines(detail).contains(detail.getString(R.string.incidence_status_pending)
                + " | /uploads/incidences/101-2.jpg"));
    }

    /** Opens the list and taps its second row, incidence 101. */
    private SentIncidenceActivity openDetailOfSecondRow() {
        SentIncidencesActivity screen = Robolectric.buildActivity(SentIncidencesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.list_incidences);
        // Waits until the sync fills both rows; tapping earlier would find no second child.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // A RecyclerView creates its child views only once laid out, so getChildAt(1) needs the
        // layout first.
        View row = laidOut(list).getChildAt(1);
        // The touch lands 10 pixels inside the row's top-left corner, so it stays within that
        // row's bounds.
        tap(list, row.getLeft() + 10, row.getTop() + 10);
        // The detail is built from the intent the list started, so it gets whatever extras the tap
        // put there.
        return Robolectric.buildActivity(SentIncidenceActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /** The history rows as "status | content". */
    private static List<String> historyLines(Activity detail) {
        ListView history = laidOut((ListView) detail.findViewById(R.id.sent_incidence_history));
        List<String> lines = new ArrayList<>();
        // Child 0 is not read as a history row, so two history rows mean three children in the
        // ListView.
        for (int i = 1; i < history.getChildCount(); i++) {
            lines.add(text(history.getChildAt(i), R.id.incidence_line_text_status) + " | "
                    + text(history.getChildAt(i), R.id.incidence_line_text_content));
        }
        return lines;
    }
}
