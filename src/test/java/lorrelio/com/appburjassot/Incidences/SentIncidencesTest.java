/*
 * Robolectric tests of the sent-incidences list for the user the base class logs in. The screen
 * syncs from the fake server and lists the user's incidences with the highest code on top. A
 * refresh picks up an incidence created straight through the server's web service, and a long
 * press followed by the dialog's first item removes one on the server and in the local database.
 * Each test waits on the adapter's item count before reading rows, since the rows arrive
 * asynchronously.
 */
package lorrelio.com.appburjassot.Incidences;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.database.IncidenceDatabaseHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list of the user's sent incidences, synced from the server, refreshed, and a long
 * press that deletes one.
 */
@RunWith(RobolectricTestRunner.class)
public class SentIncidencesTest extends IncidenceTestBase {

    @Test
    public void list_showsOnlyTheUsersIncidences_refreshBringsANewOne() throws Exception {
        SentIncidencesActivity screen = Robolectric.buildActivity(SentIncidencesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.list_incidences);
        // The server holds three incidences (two remain after the delete below), yet only two rows
        // appear.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("102", cod(laidOut(list), 0));
        // The list was laid out by the line above, so row 1 already exists.
        assertEquals("101", cod(list, 1));

        // The user reports another one from elsewhere; a pull to refresh brings it.
        new OkHttpClient().newCall(new Request.Builder().url("http://localhost:" + server.port() + "/webservices/incidences/new")
                .post(new FormEncodingBuilder().add("id", "1").add("salt", server.user(1).get("salt").getAsString())
                        .add("category", "3").add("location", "Plaça dels Silos").add("lat", "39.5088").add("lng", "-0.4139").build())
                .build()).execute().body().close();
        // The request built above creates incidence 104 on the server, identified by id and salt;
        // onRefresh is then called directly, not through a swipe gesture.
        screen.onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The list is laid out again because a row was added; 104 now takes row 0.
        assertEquals("104", cod(laidOut(list), 0));
    }

    @Test
    public void longPress_deletesOnTheServerAndLocally() {
        SentIncidencesActivity screen = Robolectric.buildActivity(SentIncidencesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.list_incidences);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        laidOut(list).getChildAt(0).performLongClick();
        // Item 0 of the long-press dialog is the delete choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("101", cod(laidOut(list), 0));
        // Three incidences on the server minus the deleted one leaves 2.
        assertEquals(2, server.incidences().size());
        // The local row goes too: 102 is gone and 101 stays.
        assertFalse(IncidenceDatabaseHandler.getInstance(screen).existsIncidence(102));
        assertTrue(IncidenceDatabaseHandler.getInstance(screen).existsIncidence(101));
    }

    private static String cod(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.incidence_text_cod)).getText().toString();
    }
}
