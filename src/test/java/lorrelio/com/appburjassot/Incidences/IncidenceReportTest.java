/*
 * Drives IncidenceActivity, MapsActivity and IncidenceCategoryActivity under Robolectric. A click
 * on the form starts a child screen; the test takes the intent from the form's shadow and gives
 * the answer back through receiveResult, either from a child activity it builds or from a result
 * intent made by hand. Sends are judged by the title of the latest AlertDialog and by what the
 * server recorded. server.incidences() holds three entries before any send, so index 3 is the new
 * one and a size of 3 means nothing was sent. Content provider cursors, stream suppliers, temp PNG
 * files, permission grants and recreate() cover the photo and rotation paths.
 */
package lorrelio.com.appburjassot.Incidences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import lorrelio.com.appburjassot.Dialogs.LocationDialog;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.utils.DataStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new incidence with its category, place and photo, sent to the server; the map's ways
 * to a place; the dialogs of a form that cannot be sent.
 */
@RunWith(RobolectricTestRunner.class)
public class IncidenceReportTest extends IncidenceTestBase {

    /**
     * Serves both as the answer injected into the form and as the address the map and the form
     * must show.
     */
    private static final String SILOS = "Plaça dels Silos, 46100 Burjassot, València";

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @Test
    public void report_sendsCategoryPlacePhotoAndRemarks() throws Exception {
        IncidenceActivity form = Robolectric.buildActivity(IncidenceActivity.class).setup().get();

        // Category "Enllumenat", subcategory "Fanal apagat".
        form.findViewById(R.id.incidence_category_container).performClick();
        // The same intent builds the category screen and is handed back to receiveResult, so the
        // form gets the result for its own request.
        Intent toCategories = shadowOf(form).getNextStartedActivity();
        IncidenceCategoryActivity categories = Robolectric.buildActivity(IncidenceCategoryActivity.class, toCategories).setup().get();
        RecyclerView categoryList = categories.findViewById(R.id.incidence_category_list);
        // The category adapter is set only after loading finishes, so the test waits for it before
        // touching children.
        waitFor(() -> categoryList.getAdapter() != null);
        laidOut(categoryList).getChildAt(1).performClick();
        laidOut((RecyclerView) categories.findViewById(R.id.incidence_subcategory_list)).getChildAt(0).performClick();
        categories.findViewById(R.id.incidence_category_button_ok).performClick();
        // Passes on whatever result code and data the category screen set on OK, rather than a
        // hand-made answer.
        shadowOf(form).receiveResult(toCategories, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        assertEquals("ENLLUMENAT", text(form, R.id.incidence_text_category));
        assertEquals("Fanal apagat", text(form, R.id.incidence_text_subcategory));

        // The place: a tap near Els Silos on the map, which opens at the town hall (zoom 17: a dp
        // is about 1.07e-5 degrees of longitude).
        form.findViewById(R.id.incidence_button_place).performClick();
        Intent toMap = shadowOf(form).getNextStartedActivity();
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, toMap).setup().get();
        TextView location = map.findViewById(R.id.maps_editext_location);
        // When the map opens, its address lookup must first report the town hall square. This
        // confirms the starting centre before the tap moves it.
        waitFor(() -> location.getText().toString().startsWith("Plaça d'Emilio Castelar"));
        View mapView = map.findViewById(R.id.map);
        float dp = map.getResources().getDisplayMetrics().density;
        // Offsets are in dp converted to px with the density. At about 1.07e-5 degrees per dp, 56
        // dp left is about 6.0e-4 degrees of longitude west of the centre.
        tap(mapView, mapView.getWidth() / 2f - 56 * dp, mapView.getHeight() / 2f + 97 * dp);
        waitFor(() -> location.getText().toString().equals(SILOS));
        // The save menu item sets the map's result, which is then handed to the form.
        shadowOf(map).clickMenuItem(R.id.action_maps_save);
        shadowOf(form).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals(SILOS, text(form, R.id.incidence_text_location));

        // A photo from the gallery.
        form.findViewById(R.id.incidence_button_image).performClick();
        // Item 1 of the photo chooser is the gallery, confirmed by the ACTION_PICK check. Item 0
        // is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent toGallery = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, toGallery.getAction());
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), PNG);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // The cursor answers any column with the temp file's path, so a lookup of the picked URI's
        // file path resolves to the 1×1 PNG written above.
        shadowOf(form.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return photo.getPath(); }
            @Override public void close() { }
        });
        shadowOf(form).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(picked));
        // A width of 1 shows that the chosen file was decoded and put into the image view.
        assertEquals(1, shownPhoto(form).getWidth());

        ((TextView) form.findViewById(R.id.incidence_comments)).setText("No s'encén");
        form.findViewById(R.id.incidence_button_send).performClick();
        // The send runs off the main thread, so the test waits until the success dialog's title
        // appears.
        waitFor(() -> dialogTitle().equals(form.getString(R.string.incidence_dialog_sent_ok_title)));
        JsonObject sent = server.incidences().get(3).getAsJsonObject();
        assertEquals(1, sent.get("user_id").getAsInt());
        assertEquals(2, sent.get("category_id").getAsInt());
        assertEquals(21, sent.get("subacategory_id").getAsInt());
        assertEquals(SILOS, sent.get("address").getAsString());
        // A tolerance of 0.0002 degrees allows for the tap landing near, not exactly on, the spot.
        assertEquals(39.5088, sent.get("lat").getAsDouble(), 0.0002);
        assertEquals(-0.4139, sent.get("lon").getAsDouble(), 0.0002);
        assertEquals("No s'encén", sent.get("remarks").getAsString());
        // The image field holds a path whose first character is dropped to form the upload key,
        // and that upload must exist.
        assertNotNull(server.uploads().get(sent.get("image").getAsString().substring(1)));
    }

    @Test
    public void map_typedAddressMovesThePlace() throws InterruptedException {
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        TextView location = map.findViewById(R.id.maps_editext_location);
        // Waits for the map's first lookup, so that the text typed next is not overwritten by it.
        waitFor(() -> location.getText().length() > 0);

        location.requestFocus();
        location.setText("castell");
        // Losing focus is what triggers the lookup of the typed text, so focus is requested before
        // typing and cleared after.
        location.clearFocus();
        waitFor(() -> location.getText().toString().equals("Carrer de Lauri Volpi, 46100 Burjassot, València"));

        // An address the server doesn't know leaves the place and its text as they were.
        location.requestFocus();
        location.setText("Carrer dels Tarongers 99");
        location.clearFocus();
        // This text gives no result, so there is nothing to wait for. Instead the test lets every
        // pending lookup finish before checking that nothing changed.
        settleLookups();
        assertEquals("Carrer dels Tarongers 99", location.getText().toString());
        shadowOf(map).clickMenuItem(R.id.action_maps_save);
        Intent place = shadowOf(map).getResultIntent();
        // The saved result keeps the coordinates and address found for "castell", exactly, not
        // anything derived from the unknown text.
        assertEquals(39.5075, place.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-0.4146, place.getDoubleExtra("lng", 0), 1e-9);
        assertEquals("Carrer de Lauri Volpi, 46100 Burjassot, València", place.getStringExtra("stringLocation"));
    }

    /** Lets the lookups of an edit run out: the map's 500 ms delay, then each queued AsyncTask with its answer. */
    private static void settleLookups() throws InterruptedException {
        // Sleeping 1000 ms covers the map's 500 ms delay with room to spare, so the lookup task
        // has been queued.
        Thread.sleep(1000);
        for (int round = 0; round < 2; round++) {
            AtomicBoolean done = new AtomicBoolean();
            // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after
            // every task queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            waitFor(done::get);
            // Idling the main looper delivers the finished tasks' results. The second round
            // repeats this for any task queued while those results were handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void send_missingCategoryPlaceOrAddress_showsFieldsError() {
        IncidenceActivity form = Robolectric.buildActivity(IncidenceActivity.class).setup().get();
        String fieldsError = form.getString(R.string.incidence_dialog_fieldserror_title);
        form.findViewById(R.id.incidence_button_send).performClick();
        // A form with nothing chosen must be refused with the fields error.
        assertEquals(fieldsError, dialogTitle());

        // A place but no category; the hint on the place is then asked not to show again.
        choosePlace(form, SILOS);
        LocationDialog hint = locationHint(form);
        // Choosing a place shows the location hint. Its "don't show" button must stop it from
        // appearing after the next choice.
        hint.getView().findViewById(R.id.location_dialog_button_dont_show).performClick();
        // Reset makes dialogTitle see only dialogs raised after this point.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.incidence_button_send).performClick();
        assertEquals(fieldsError, dialogTitle());

        // A category, and a place whose address the map had not found yet.
        chooseCategory(form);
        // A null stringLocation is the map's answer when no address has been found yet.
        choosePlace(form, null);
        assertNull(locationHint(form));
        ShadowAlertDialog.reset();
        form.findViewById(R.id.incidence_button_send).performClick();
        assertEquals(fieldsError, dialogTitle());
        // None of the three refused sends reached the server.
        assertEquals(3, server.incidences().size());
    }

    @Test
    public void send_offlineOrRefused_showsItsDialog() {
        IncidenceActivity form = Robolectric.buildActivity(IncidenceActivity.class).setup().get();
        chooseCategory(form);
        choosePlace(form, SILOS);

        ConnectivityManager connectivity = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the form must refuse before any request is made. The original
        // network info is kept so it can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        form.findViewById(R.id.incidence_button_send).performClick();
        assertEquals(form.getString(R.string.incidence_dialog_nonetwork_title), dialogTitle());

        // Back online with a session the server does not know.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Replacing the stored "salt" gives a session the server does not accept, so the send
        // comes back refused.
        PreferenceManager.getDefaultSharedPreferences(form).edit().putString("salt", "expired").commit();
        form.findViewById(R.id.incidence_button_send).performClick();
        waitFor(() -> dialogTitle().equals(form.getString(R.string.incidence_dialog_sent_ko_title)));
        // The refused send added nothing to the server's incidences.
        assertEquals(3, server.incidences().size());
    }

    /** The category screen's answer for "Enllumenat" / "Fanal apagat". */
    private static void chooseCategory(IncidenceActivity form) {
        form.findViewById(R.id.incidence_category_container).performClick();
        // Skips the category screen: takes its intent and answers directly with ids 2 and 21, the
        // same ids the full flow sends.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("id_category", 2).putExtra("id_subcategory", 21));
    }

    /** The map's answer for a place near Els Silos, with the address found (or none yet). */
    private static void choosePlace(IncidenceActivity form, String address) {
        form.findViewById(R.id.incidence_button_place).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("lat", 39.5088).putExtra("lng", -0.4139).putExtra("stringLocation", address));
        // Idling lets any dialog posted after the place result, such as the location hint, be
        // added before callers look for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LocationDialog locationHint(IncidenceActivity form) {
        // Returns the first LocationDialog among the activity's fragments, or null when none is
        // attached.
        for (Fragment f : form.getFragmentManager().getFragments()) {
            if (f instanceof LocationDialog) {
                return (LocationDialog) f;
            }
        }
        return null;
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when there is no dialog or it is no longer showing, so waitFor comparisons
        // never hit null and a dismissed dialog does not match.
        return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void photo_camera_needsOnlyTheCameraPermissionAndOutlivesARotation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only storage is granted at first, so the camera choice must ask for the camera
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        // Registers an activity answering ACTION_IMAGE_CAPTURE in the default category, so the
        // capture intent resolves to something.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        ActivityController<IncidenceActivity> screen = Robolectric.buildActivity(IncidenceActivity.class).setup();
        IncidenceActivity form = screen.get();

        // Storage granted but not the camera: the camera is asked for, and does not open yet.
        form.findViewById(R.id.incidence_button_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        // The first permission asked for must be the camera.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Clears the queue, so the next intent read can only come from the permission result
        // below.
        shadowOf(form).clearNextStartedActivities();

        // The camera granted and storage refused, as recent Android always refuses it: it opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The callback is called directly with camera granted and storage denied. The camera must
        // open on the camera grant alone.
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Intent toCamera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.getAction());

        // The camera answers with its photo after a rotation recreated the form.
        byte[] photo = Files.readAllBytes(png(400, 300).toPath());
        // The photo is served at the URI the form named in EXTRA_OUTPUT. This is why the result
        // intent below can be null.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                () -> new ByteArrayInputStream(photo));
        // recreate() replaces the form as a rotation would. The result is delivered to the new
        // instance, so the output URI must survive the recreation.
        IncidenceActivity turned = screen.recreate().get();
        shadowOf(turned).receiveResult(toCamera, Activity.RESULT_OK, null);
        assertEquals(400, shownPhoto(turned).getWidth());
    }

    @Test
    public void gallery_providerWithoutAFilePath_readsTheImageStream() throws Exception {
        IncidenceActivity form = Robolectric.buildActivity(IncidenceActivity.class).setup().get();
        byte[] image = Files.readAllBytes(png(400, 300).toPath());

        // Rows without the file path column, then a provider that gives no rows at all.
        Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/8");
        // This cursor has only DISPLAY_NAME, so a request for the file path column gets -1 and the
        // form must fall back to the stream.
        shadowOf(form.getContentResolver()).setCursor(download, cursorOf(OpenableColumns.DISPLAY_NAME, "photo.png"));
        // The second URI has no cursor at all, which covers a provider that returns no rows.
        for (Uri picked : new Uri[]{download, Uri.parse("content://com.example.files/photo/9")}) {
            shadowOf(form.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
            // Clears the stored original photo, so the second pass cannot pass on the image kept
            // from the first.
            DataStorage.getInstance().clearFotoOriginal();
            pickPhoto(form, picked);
            assertEquals(400, shownPhoto(form).getWidth());
            assertEquals(300, shownPhoto(form).getHeight());
        }
    }

    @Test
    public void form_rotated_keepsItsChoicesAndEndsTheOldLocationUpdates() throws Exception {
        ActivityController<IncidenceActivity> screen = Robolectric.buildActivity(IncidenceActivity.class).setup();
        chooseCategory(screen.get());
        choosePlace(screen.get(), SILOS);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A8");
        // The DATA column gives the path of a real 400×300 file, so the photo is read from disk
        // before the rotation.
        shadowOf(screen.get().getContentResolver()).setCursor(picked, cursorOf(MediaStore.Images.Media.DATA, png(400, 300).getPath()));
        pickPhoto(screen.get(), picked);

        IncidenceActivity form = screen.recreate().get();
        LocationManager locations = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // After recreation exactly one location listener remains, which shows the destroyed form
        // removed its own.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        assertEquals(SILOS, text(form, R.id.incidence_text_location));
        assertNotNull(shownPhoto(form));
        form.findViewById(R.id.incidence_button_send).performClick();
        waitFor(() -> dialogTitle().equals(form.getString(R.string.incidence_dialog_sent_ok_title)));
        // The recreated form still sends the choices made before the rotation, as the new entry at
        // index 3.
        JsonObject sent = server.incidences().get(3).getAsJsonObject();
        assertEquals(2, sent.get("category_id").getAsInt());
        assertEquals(SILOS, sent.get("address").getAsString());
        assertNotNull(server.uploads().get(sent.get("image").getAsString().substring(1)));
    }

    @Test
    public void map_locationGrantedBeforeTheMapIsReady_takesTheDeviceLocationOnceItIs() {
        Location silos = new Location(LocationManager.GPS_PROVIDER);
        silos.setLatitude(39.5088);
        silos.setLongitude(-0.4139);
        // Sets the position the location service will report, at the same point whose address is
        // SILOS.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(silos);
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class).create();
        // The grant arrives after create() but before start and resume, that is, before the map is
        // ready.
        screen.get().onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Completing the lifecycle lets the map become ready. It must then use the device location
        // it was granted earlier.
        MapsActivity map = screen.start().resume().visible().get();
        TextView location = map.findViewById(R.id.maps_editext_location);
        waitFor(() -> location.getText().toString().equals(SILOS));
    }

    /** The gallery's answer with that image. */
    private static void pickPhoto(IncidenceActivity form, Uri picked) {
        form.findViewById(R.id.incidence_button_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Answers the gallery's pick with the given URI, without building a gallery screen.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static Bitmap shownPhoto(IncidenceActivity form) {
        // Fails with a ClassCastException or NullPointerException when the image view has no
        // bitmap drawable yet.
        return ((BitmapDrawable) ((ImageView) form.findViewById(R.id.incidence_image)).getDrawable()).getBitmap();
    }

    /** A provider's row with one column. */
    private static BaseCursor cursorOf(String column, String value) {
        // One row in which only the named column exists at index 0. Reading any other index
        // throws, so reading a missing column fails at once.
        return new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String name) { return name.equals(column) ? 0 : -1; }
            @Override public String getString(int index) {
                if (index != 0) {
                    throw new IllegalStateException("no column " + index);
                }
                return value;
            }
            @Override public void close() { }
        };
    }

    /** A PNG file of that size. */
    private static File png(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".png");
        // A TYPE_INT_RGB image of that size written as PNG to a new temp file, so decoders report
        // the same width and height back.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }
}
