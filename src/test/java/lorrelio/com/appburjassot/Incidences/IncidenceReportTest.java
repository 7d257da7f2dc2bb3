package lorrelio.com.appburjassot.Incidences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import lorrelio.com.appburjassot.Dialogs.LocationDialog;
import lorrelio.com.appburjassot.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 23: a new incidence with its category, place and photo, sent to the server; the map's ways
 * to a place; the dialogs of a form that cannot be sent.
 */
@RunWith(RobolectricTestRunner.class)
public class IncidenceReportTest extends IncidenceTestBase {

    private static final String SILOS = "Plaça dels Silos, 46100 Burjassot, València";

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @Test
    public void report_sendsCategoryPlacePhotoAndRemarks() throws Exception {
        IncidenceActivity form = Robolectric.buildActivity(IncidenceActivity.class).setup().get();

        // Category "Enllumenat", subcategory "Fanal apagat".
        form.findViewById(R.id.incidence_category_container).performClick();
        Intent toCategories = shadowOf(form).getNextStartedActivity();
        IncidenceCategoryActivity categories = Robolectric.buildActivity(IncidenceCategoryActivity.class, toCategories).setup().get();
        RecyclerView categoryList = categories.findViewById(R.id.incidence_category_list);
        waitFor(() -> categoryList.getAdapter() != null);
        laidOut(categoryList).getChildAt(1).performClick();
        laidOut((RecyclerView) categories.findViewById(R.id.incidence_subcategory_list)).getChildAt(0).performClick();
        categories.findViewById(R.id.incidence_category_button_ok).performClick();
        shadowOf(form).receiveResult(toCategories, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        assertEquals("ENLLUMENAT", text(form, R.id.incidence_text_category));
        assertEquals("Fanal apagat", text(form, R.id.incidence_text_subcategory));

        // The place: a tap near Els Silos on the map, which opens at the town hall (zoom 17: a dp
        // is about 1.07e-5 degrees of longitude).
        form.findViewById(R.id.incidence_button_place).performClick();
        Intent toMap = shadowOf(form).getNextStartedActivity();
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, toMap).setup().get();
        TextView location = map.findViewById(R.id.maps_editext_location);
        waitFor(() -> location.getText().toString().startsWith("Plaça d'Emilio Castelar"));
        View mapView = map.findViewById(R.id.map);
        float dp = map.getResources().getDisplayMetrics().density;
        tap(mapView, mapView.getWidth() / 2f - 56 * dp, mapView.getHeight() / 2f + 97 * dp);
        waitFor(() -> location.getText().toString().equals(SILOS));
        shadowOf(map).clickMenuItem(R.id.action_maps_save);
        shadowOf(form).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals(SILOS, text(form, R.id.incidence_text_location));

        // A photo from the gallery.
        form.findViewById(R.id.incidence_button_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent toGallery = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, toGallery.getAction());
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), PNG);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadowOf(form.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return photo.getPath(); }
            @Override public void close() { }
        });
        shadowOf(form).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(((ImageView) form.findViewById(R.id.incidence_image)).getDrawable());

        ((TextView) form.findViewById(R.id.incidence_comments)).setText("No s'encén");
        form.findViewById(R.id.incidence_button_send).performClick();
        waitFor(() -> dialogTitle().equals(form.getString(R.string.incidence_dialog_sent_ok_title)));
        JsonObject sent = server.incidences().get(3).getAsJsonObject();
        assertEquals(1, sent.get("user_id").getAsInt());
        assertEquals(2, sent.get("category_id").getAsInt());
        assertEquals(21, sent.get("subacategory_id").getAsInt());
        assertEquals(SILOS, sent.get("address").getAsString());
        assertEquals(39.5088, sent.get("lat").getAsDouble(), 0.0002);
        assertEquals(-0.4139, sent.get("lon").getAsDouble(), 0.0002);
        assertEquals("No s'encén", sent.get("remarks").getAsString());
        assertNotNull(server.uploads().get(sent.get("image").getAsString().substring(1)));
    }

    @Test
    public void map_typedAddressMovesThePlace() throws InterruptedException {
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        TextView location = map.findViewById(R.id.maps_editext_location);
        waitFor(() -> location.getText().length() > 0);

        location.requestFocus();
        location.setText("castell");
        location.clearFocus();
        waitFor(() -> location.getText().toString().equals("Carrer de Lauri Volpi, 46100 Burjassot, València"));

        // An address the server doesn't know leaves the place and its text as they were.
        location.requestFocus();
        location.setText("Carrer dels Tarongers 99");
        location.clearFocus();
        settleLookups();
        assertEquals("Carrer dels Tarongers 99", location.getText().toString());
        shadowOf(map).clickMenuItem(R.id.action_maps_save);
        Intent place = shadowOf(map).getResultIntent();
        assertEquals(39.5075, place.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-0.4146, place.getDoubleExtra("lng", 0), 1e-9);
        assertEquals("Carrer de Lauri Volpi, 46100 Burjassot, València", place.getStringExtra("stringLocation"));
    }

    /** Lets the lookups of an edit run out: the map's 500 ms delay, then each queued AsyncTask with its answer. */
    private static void settleLookups() throws InterruptedException {
        Thread.sleep(1000);
        for (int round = 0; round < 2; round++) {
            AtomicBoolean done = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            waitFor(done::get);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void send_missingCategoryPlaceOrAddress_showsFieldsError() {
        IncidenceActivity form = Robolectric.buildActivity(IncidenceActivity.class).setup().get();
        String fieldsError = form.getString(R.string.incidence_dialog_fieldserror_title);
        form.findViewById(R.id.incidence_button_send).performClick();
        assertEquals(fieldsError, dialogTitle());

        // A place but no category; the hint on the place is then asked not to show again.
        choosePlace(form, SILOS);
        LocationDialog hint = locationHint(form);
        hint.getView().findViewById(R.id.location_dialog_button_dont_show).performClick();
        ShadowAlertDialog.reset();
        form.findViewById(R.id.incidence_button_send).performClick();
        assertEquals(fieldsError, dialogTitle());

        // A category, and a place whose address the map had not found yet.
        chooseCategory(form);
        choosePlace(form, null);
        assertNull(locationHint(form));
        ShadowAlertDialog.reset();
        form.findViewById(R.id.incidence_button_send).performClick();
        assertEquals(fieldsError, dialogTitle());
        assertEquals(3, server.incidences().size());
    }

    @Test
    public void send_offlineOrRefused_showsItsDialog() {
        IncidenceActivity form = Robolectric.buildActivity(IncidenceActivity.class).setup().get();
        chooseCategory(form);
        choosePlace(form, SILOS);

        ConnectivityManager connectivity = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        form.findViewById(R.id.incidence_button_send).performClick();
        assertEquals(form.getString(R.string.incidence_dialog_nonetwork_title), dialogTitle());

        // Back online with a session the server does not know.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        PreferenceManager.getDefaultSharedPreferences(form).edit().putString("salt", "expired").commit();
        form.findViewById(R.id.incidence_button_send).performClick();
        waitFor(() -> dialogTitle().equals(form.getString(R.string.incidence_dialog_sent_ko_title)));
        assertEquals(3, server.incidences().size());
    }

    /** The category screen's answer for "Enllumenat" / "Fanal apagat". */
    private static void chooseCategory(IncidenceActivity form) {
        form.findViewById(R.id.incidence_category_container).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("id_category", 2).putExtra("id_subcategory", 21));
    }

    /** The map's answer for a place near Els Silos, with the address found (or none yet). */
    private static void choosePlace(IncidenceActivity form, String address) {
        form.findViewById(R.id.incidence_button_place).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("lat", 39.5088).putExtra("lng", -0.4139).putExtra("stringLocation", address));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LocationDialog locationHint(IncidenceActivity form) {
        for (Fragment f : form.getFragmentManager().getFragments()) {
            if (f instanceof LocationDialog) {
                return (LocationDialog) f;
            }
        }
        return null;
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getTitle().toString();
    }
}
