/*
 * Runs the screen where a user files an incidence report: a category and subcategory picked on
 * IncidenceCategoryActivity, a place picked on MapsActivity, an optional photo from the camera or
 * the gallery, and typed remarks, all posted together through the Retrofit interface IIncidences.
 * Picked values come back through onActivityResult into static fields and into the bitmap held by
 * DataStorage, so they outlive a recreated activity; onCreate clears them only on a fresh start. A
 * photo is decoded to a budget of about 1,200,000 pixels, narrowed to at most 800 pixels wide and
 * written as JPEG to incidence.jpg, the file attached to the upload. Location updates are
 * requested from the GPS and network providers while the screen is up, and removed on Back, Home,
 * destroy and after a successful send.
 */
package lorrelio.com.appburjassot.Incidences;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.Dialogs.LocationDialog;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.adapters.PhotoPickerAdapter;
import lorrelio.com.appburjassot.interfaces.IIncidences;
import lorrelio.com.appburjassot.models.Incidence.IncidenceCategory;
import lorrelio.com.appburjassot.models.Incidence.IncidenceSubCategory;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DataStorage;
import lorrelio.com.appburjassot.utils.StaticMaps;
import lorrelio.com.appburjassot.utils.StringConverter;

/**
 * Implements LocationListener so the activity itself is handed to requestLocationUpdates;
 * stopGPSListener later passes the same instance to removeUpdates to end every registration at
 * once.
 */
public class IncidenceActivity extends BaseActionBarActivity implements LocationListener{

    /**
     * Largest width, in pixels, of the JPEG written for upload; wider photos are scaled down to it
     * with their aspect ratio kept, narrower ones keep their size.
     */
    private static final int WIDTH               = 800;

    /**
     * Content URI from FileProvider that the camera app writes its shot into; it is read back
     * under REQUEST_CAMERA and saved in the instance state, because the activity can be recreated
     * while the camera app is in front.
     */
    private Uri    mImageUri;
    /**
     * JPEG attached to the report, written after every picked photo; its name is fixed, so each
     * new photo overwrites the last one.
     */
    private File   imageFile;

    /**
     * Chosen ids, with -1 meaning none picked. Being static, they outlive a recreated instance
     * within the same process, which is how a rotated form shows them again without storing them
     * in the Bundle.
     */
    private static int incidenceSubCategory = -1;
    private static int incidenceCategory    = -1;
    /**
     * Text shown for the chosen place and sent as the location field. It starts as an empty string
     * on a fresh form and becomes null if the map result carries no stringLocation extra.
     */
    private static String incidenceLocationAddress;
    /**
     * Coordinates returned by the map screen; null until a place is picked, and sending is refused
     * while it stays null.
     */
    private static LatLng incidenceCoordinates;

    private static String incidenceCommentsText;

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_FILE   = 2;
    private static final int GET_MAP        = 3;
    private static final int GET_CATEGORY   = 4;

    /**
     * Request codes for permission prompts, told apart in onRequestPermissionsResult.
     */
    private static final int PERMISSION_READ_LOCATION   = 10;
    private static final int PERMISSION_CAMERA          = 11;
    private static final int PERMISSION_EXTERNAL        = 12;

    /**
     * PERMISSIONS_REQUESTED is the three-permission prompt made from onCreate;
     * PERMISSION_READ_EXTERNAL is the gallery prompt, whose actual permission depends on the
     * platform level.
     */
    private static final int PERMISSIONS_REQUESTED      = 13;
    private static final int PERMISSION_READ_EXTERNAL   = 14;

    /**
     * Code for the return from the system location settings screen; any result code is accepted
     * there, since the providers are simply checked again.
     */
    private static final int GET_LOCATION_SETTINGS_CHANGED = 5;

    private String fileName;

    private ImageView incidenceLocationImage;
    private ImageView incidenceImage;

    private TextView incidenceTextLocation;

    /**
     * Set true only when a provider reports AVAILABLE, and back to false when one becomes
     * unavailable or updates are removed; it decides whether a disabled provider brings up the
     * enable-location dialog.
     */
    private static boolean locationUpdatesStarted;

    /**
     * Modal dialog shown for the whole upload and dismissed in both Retrofit callbacks.
     */
    private ProgressDialog progressDialog;

    private EditText incidenceComments;

    /**
     * Working photo for the current pick. It is reloaded from DataStorage at the start of every
     * activity result, so it holds the previous photo until a new decode replaces it.
     */
    private Bitmap imatgeOriginal;

    /**
     * No menu items are added; the toolbar Home button is handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * These three hooks from BaseActionBarActivity are left empty, so this screen takes no action
     * on them.
     */
    @Override
    protected void onIncidenceReceivedActions(Bundle b) {

    }

    @Override
    protected void onNotificationReceivedActions(Bundle b) {

    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle b) {

    }

    /**
     * Builds the form: resets shared state on a fresh start, asks for permissions, starts location
     * updates when fine location is already granted, wires each click target to selectPlace,
     * selectImage, selectCategory or sendIncidenceToWebservice, restores labels after recreation
     * and loads a static map image.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incidence);
        setToolbar(getString(R.string.incidence_title));

        // A form recreated from its saved state, after a rotation, keeps what was chosen.
        if (savedInstanceState == null) {

            incidenceCoordinates = null;
            incidenceLocationAddress = "";

            incidenceCategory = -1;
            incidenceSubCategory = -1;

            DataStorage.getInstance().clearFotoOriginal();
        }

        // The combined prompt is made only when none of fine location, camera and storage write is
        // granted; if any one is already granted nothing is asked here, and the missing
        // permissions are asked later by the place, camera or gallery action that needs them.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSIONS_REQUESTED);
        }

        // Checked separately from the prompt above, since that prompt's answer arrives later in
        // onRequestPermissionsResult; here updates start only when location was granted before
        // this screen opened.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationManager lm = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);

            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean  network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, no updates are requested and the user is offered the system
            // location settings instead.
            if(!gps_enabled && !network_enabled)
                showNotGeolocationActiveDialog();
            else {
                // Both providers are asked with a minimum time and distance of 0, so every fix
                // reaches onLocationChanged.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        }

        // The location text, the map thumbnail and the place button below all open the same place
        // picker.
        incidenceTextLocation = (TextView)findViewById(R.id.incidence_text_location);
        incidenceTextLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                selectPlace(v);
            }
        });

        incidenceLocationImage = (ImageView)findViewById(R.id.incidence_map);
        incidenceLocationImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                selectPlace(v);
            }
        });

        ImageView incidenceSelectLocation = (ImageView)findViewById(R.id.incidence_button_place);
        incidenceSelectLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                selectPlace(v);
            }
        });

        // The image button and the photo preview both open the camera-or-gallery chooser; the
        // category button and its container row both open the category list.
        ImageView incidenceSelectImage = (ImageView)findViewById(R.id.incidence_button_image);
        incidenceSelectImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                selectImage(v);
            }
        });

        ImageView incidenceSelectCategory = (ImageView)findViewById(R.id.incidence_button_category);
        incidenceSelectCategory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                selectCategory(v);
            }
        });

        incidenceImage = (ImageView)findViewById(R.id.incidence_image);
        incidenceImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                selectImage(v);
            }
        });

        LinearLayout incidenceSelectCategoryLayout = (LinearLayout)findViewById(R.id.incidence_category_container);
        incidenceSelectCategoryLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                selectCategory(v);
            }
        });

        // All checks of the form happen inside sendIncidenceToWebservice, so the button stays
        // enabled whatever has been filled in.
        Button buttomSendIncidence = (Button)findViewById(R.id.incidence_button_send);
        buttomSendIncidence.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                sendIncidenceToWebservice();
            }
        });


        incidenceComments = (EditText)findViewById(R.id.incidence_comments);

        // The comments restore themselves; the labels, the photo and its file are shown again.
        if (savedInstanceState != null) {

            // imageFile and mImageUri come from the Bundle written in onSaveInstanceState, while
            // the category ids, address and photo come from the static fields and DataStorage,
            // which survive the recreation.
            imageFile = (File) savedInstanceState.getSerializable("imageFile");
            mImageUri = savedInstanceState.getParcelable("mImageUri");
            updateIncidenceCategories(incidenceCategory, incidenceSubCategory);
            incidenceTextLocation.setText(incidenceLocationAddress);
            incidenceImage.setImageBitmap(DataStorage.getInstance().getFotoOriginal());
        }

        // hasFocus is not read, so the soft keyboard is hidden both when the comments box gains
        // focus and when it loses it.
        incidenceComments.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        // Root layout that watches touches: a press that starts outside the focused comments box
        // takes its focus away and hides the keyboard.
        LinearLayout touchInterceptor = (LinearLayout) findViewById(R.id.touchInterceptor);

        touchInterceptor.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {

                    if (incidenceComments.isFocused()) {

                        Rect outRect = new Rect();
                        incidenceComments.getGlobalVisibleRect(outRect);

                        if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {

                            incidenceComments.clearFocus();
                            InputMethodManager imm = (InputMethodManager) v.getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }

                // Returning false leaves the touch unconsumed, so the view under the finger still
                // receives it and its clicks still work.
                return false;
            }
        });

        // The thumbnail shows the picked place, or, before any pick, the default point from
        // AppUtilites.lat and AppUtilites.lng.
        StaticMaps m = new StaticMaps();
        LatLng latlng = incidenceCoordinates != null ? incidenceCoordinates : new LatLng(AppUtilites.lat, AppUtilites.lng);
        String url = m.getURLForImageAtPosition(latlng);

        Log.d("DEBUG", "URL vale " + url);

        // Picasso fetches the image off the main thread; fit() waits until the ImageView has been
        // measured and sizes the request to it, and centerInside keeps the whole map visible.
        Picasso.get()
                .load(url)
                .fit()
                .centerInside()
                .into(incidenceLocationImage);
    }

    /**
     * Offers the system location settings; the return is handled under
     * GET_LOCATION_SETTINGS_CHANGED, where providers are checked again. Declining only shows a
     * toast and leaves updates off.
     */
    private void showNotGeolocationActiveDialog() {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getResources().getString(R.string.incidence_dialaog_enableGPS_title));
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.incidence_dialaog_enableGPS_body))
                .setPositiveButton(getResources().getString(R.string.incidence_dialaog_enableGPS_button_yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                GET_LOCATION_SETTINGS_CHANGED);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.incidence_dialaog_enableGPS_button_no),
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        Toast.makeText(IncidenceActivity.this, getResources().getString(R.string.incidence_dialaog_enableGPS_toast),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );

        alertDialogBuilder.show();
    }

    /**
     * Fixes are only logged; the form's coordinates are set solely from the map screen's result
     * under GET_MAP.
     */
    @Override
    public void onLocationChanged(Location location) {

        Log.d("DEBUG", "Location Changed "+location.getLatitude()+" | "+location.getLongitude());
    }

    /**
     * Keeps locationUpdatesStarted in step with provider status. An unavailable or out-of-service
     * report from either provider removes updates from both, because stopGPSListener removes this
     * listener as a whole.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        Log.d("DEBUG", "OnProviderStatusChanged!");

        switch (status){

            case LocationProvider.TEMPORARILY_UNAVAILABLE:

                locationUpdatesStarted = false;
                stopGPSListener();

                break;

            case LocationProvider.OUT_OF_SERVICE:

                locationUpdatesStarted = false;
                stopGPSListener();

                break;

            case LocationProvider.AVAILABLE:

                locationUpdatesStarted = true;

                break;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * The enable-location dialog appears only if a provider had reported AVAILABLE since updates
     * last stopped, so switching off a provider before any such report gives no dialog.
     */
    @Override
    public void onProviderDisabled(String provider) {

        Log.d("DEBUG", "OnProviderDisabled "+provider);

        if (locationUpdatesStarted)
            showNotGeolocationActiveDialog();
    }

    /**
     * Removes every update registration of this listener and clears the flag; an exception from
     * removeUpdates is logged and swallowed, so the exit paths that call this still go on to
     * finish.
     */
    private void stopGPSListener() {

        Log.d("DEBUG", "Parando el GPS Listener!");

        LocationManager locationManager;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {

            locationUpdatesStarted = false;
            locationManager.removeUpdates(IncidenceActivity.this);
        }
        catch (Exception ex) {

            Log.d("DEBUG", "EXCEPTION intentando apagar la geolocalización!");
        }
    }

    /**
     * Toolbar Home removes location updates before closing the screen; all other items go to the
     * base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                Log.d("DEBUG", "Back Key!");
                stopGPSListener();
                finish();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Looks the map thumbnail up again, so the field refers to the view in the current layout.
     */
    protected void onResume() {
        super.onResume();

        incidenceLocationImage = (ImageView)findViewById(R.id.incidence_map);
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Only the photo file and the camera URI go into the Bundle. Keeping mImageUri matters when
     * the activity is recreated while the camera app is open, since the REQUEST_CAMERA result
     * reopens that URI.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putSerializable("imageFile", imageFile);
        outState.putParcelable("mImageUri", mImageUri);
    }

    @Override
    protected void onDestroy() {

        // Location updates end with the activity, also when it goes without Back, Home or a send,
        // as on a rotation; a recreated form asks for them again in onCreate.
        stopGPSListener();
        super.onDestroy();
    }

    /**
     * After the base back handling, location updates are removed and the screen is finished.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        stopGPSListener();
        finish();
    }

    /**
     * The category screen's answer comes back under GET_CATEGORY with the extras id_category and
     * id_subcategory.
     */
    private void selectCategory(View v) {

        Intent i = new Intent(getApplicationContext(), IncidenceCategoryActivity.class);
        startActivityForResult(i, GET_CATEGORY);
    }

    /**
     * Opens the map picker when fine location is granted; otherwise asks for it, and the
     * PERMISSION_READ_LOCATION branch opens the map whichever way the user answers.
     */
    private void selectPlace(View v) {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                    PERMISSION_READ_LOCATION);
        }
        else {

            Intent mapa = new Intent(getApplicationContext(), MapsActivity.class);
            startActivityForResult(mapa, GET_MAP);
        }
    }

    /**
     * Shows a two-row chooser, camera first and gallery second; the labels and icons are given to
     * PhotoPickerAdapter in matching order.
     */
    private void selectImage(View v) {

        String anadirFoto                  = (this).getResources().getString(R.string.doPhoto);
        String seleccionarFotoGaleria      = (this).getResources().getString(R.string.GetFromGallery);

        String[] items = new String [] {anadirFoto, seleccionarFotoGaleria};
        Integer[] imageIDs = {R.drawable.camera, R.drawable.fotos2 };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle((this).getResources().getString(R.string.chooseOption));
        builder.setAdapter(new PhotoPickerAdapter(getApplicationContext(), Arrays.asList(items), Arrays.asList(imageIDs)),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        // item is the tapped row index: 0 for the camera, any other value for the
                        // gallery.
                        if(item==0)
                        {
                            //*******AGREGAR FOTO DE LA CAMARA********

                            // The photo file is app-private storage, so only the camera needs
                            // permission.
                            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(IncidenceActivity.this,
                                        new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                PERMISSION_CAMERA);
                            }
                            else {

                                // The capture is launched only when some app can handle
                                // ACTION_IMAGE_CAPTURE; otherwise the tap does nothing.
                                Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                if (photoPickerIntent.resolveActivity(getPackageManager()) != null) {

                                    File photoFile;

                                    try {

                                        // createTempFile reserves a unique name in the app's
                                        // pictures folder; the empty file is then deleted, leaving
                                        // just the path for the camera app to write to.
                                        photoFile = createTemporaryFile("picture", ".jpg");
                                        photoFile.delete();
                                    } catch(Exception e) {

                                        Log.v("DEBUG", "Can't create file to take picture!");
                                        Toast.makeText(getApplicationContext(), getString(R.string.permission_read_external_error),
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // FileProvider gives a content URI under the authority package
                                    // name plus .provider, which the camera app may write through
                                    // EXTRA_OUTPUT; the full-size shot lands there rather than in
                                    // the returned Intent.
                                    mImageUri = FileProvider.getUriForFile(getBaseContext(),
                                            getApplicationContext().getPackageName() + ".provider", photoFile);
                                    photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                    startActivityForResult(photoPickerIntent, REQUEST_CAMERA);
                                }
                            }
                        }
                        else
                        {
                            //*******AGREGAR FOTO DE LA GALERIA********

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                                // From API 33 on, gallery reads need READ_MEDIA_IMAGES; earlier
                                // levels use READ_EXTERNAL_STORAGE in the branch below. Either way
                                // the answer arrives under PERMISSION_READ_EXTERNAL, whose grant
                                // opens the picker.
                                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.READ_MEDIA_IMAGES)
                                        != PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.READ_MEDIA_IMAGES)
                                        != PackageManager.PERMISSION_GRANTED) {

                                    ActivityCompat.requestPermissions(IncidenceActivity.this,
                                            new String[] { Manifest.permission.READ_MEDIA_IMAGES,
                                                            Manifest.permission.READ_MEDIA_IMAGES },
                                                            PERMISSION_READ_EXTERNAL);
                                }
                                else {

                                    try {

                                        // ACTION_PICK on the external images collection returns
                                        // the chosen item's content URI as the result data, read
                                        // under REQUEST_FILE.
                                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(photoPickerIntent, REQUEST_FILE);
                                    } catch (SecurityException ex) {

                                        // A SecurityException while launching the picker is
                                        // reported by toast instead of crashing the screen.
                                        Toast.makeText(getApplicationContext(), getString(R.string.permission_camera_error),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            else {

                                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.READ_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.READ_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {

                                    ActivityCompat.requestPermissions(IncidenceActivity.this,
                                            new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                                                            Manifest.permission.READ_EXTERNAL_STORAGE },
                                                            PERMISSION_READ_EXTERNAL);
                                }
                                else {

                                    try {

                                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(photoPickerIntent, REQUEST_FILE);
                                    } catch (SecurityException ex) {

                                        Toast.makeText(getApplicationContext(), getString(R.string.permission_camera_error),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
        );

        builder.show();
    }

    /**
     * Single entry for every launched screen: location settings, category, camera, gallery and
     * map. The branches are independent ifs, except that GET_MAP is the else of the gallery
     * branch; a photo from either source is finally narrowed and written to imageFile in the last
     * block.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        // imatgeOriginal starts as the photo already in DataStorage, so a pick whose decode fails
        // leaves the earlier photo in place for the final write.
        incidenceImage = (ImageView)findViewById(R.id.incidence_image);
        imatgeOriginal = null;

        if (DataStorage.getInstance().getFotoOriginal() != null)
            imatgeOriginal = DataStorage.getInstance().getFotoOriginal();

        // Back from location settings, the providers are checked again and updates are asked only
        // from those now switched on.
        if (requestCode == GET_LOCATION_SETTINGS_CHANGED) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                LocationManager lm = (LocationManager)
                        getSystemService(Context.LOCATION_SERVICE);

                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean  network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if(!gps_enabled && !network_enabled)
                    showLocationNotWorkingDialog();
                else {

                    if (network_enabled)
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

                    if (gps_enabled)
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }
            }
            else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Without fine location the prompt goes out under PERMISSION_READ_LOCATION, whose
                // grant branch also opens the map.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_READ_LOCATION);
            }
        }

        // There is no resultCode check: any return that carries data applies its ids, with -1 for
        // a missing extra.
        if (requestCode == GET_CATEGORY && data != null) {

            int id_category             = data.getIntExtra("id_category", -1);
            int id_subcategory          = data.getIntExtra("id_subcategory", -1);

            incidenceCategory = id_category;
            incidenceSubCategory = id_subcategory;

            updateIncidenceCategories(id_category, id_subcategory);

            ImageView incidenceSelectCategory = (ImageView)findViewById(R.id.incidence_button_category);
            // The button switches to its pressed-state icon to show that a category has been
            // chosen.
            incidenceSelectCategory.setImageDrawable(getResources().getDrawable(R.drawable.ic_incidence_select_category_pressed));
        }

        // PARA LA CAMARA

        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {

            Log.d("DEBUG", "Nueva foto de la cámara");

            // notifyChange tells observers of mImageUri that the camera wrote new content there.
            getContentResolver().notifyChange(mImageUri, null);
            ContentResolver cr = getContentResolver();

            try {

                InputStream is = null;
                try {

                    is = cr.openInputStream(mImageUri);
                    // A bounds-only decode reads the stored width and height without allocating
                    // pixels; that pass spends the stream, so it is closed and the URI opened
                    // again for the real decode.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    // scale grows until width × height / scale² is at most 1,200,000. A 4000 ×
                    // 3000 shot is 12,000,000 pixels: scale 2 gives 3,000,000, scale 3 about
                    // 1,333,333, scale 4 gives 750,000, so the loop ends at 4. An image of
                    // 1,200,000 pixels or fewer leaves scale at 1.
                    int scale = 1;

                    while ((options.outWidth * options.outHeight * (1 / Math.pow(scale, 2))) > 1200000) {
                        scale++;
                    }

                    is = cr.openInputStream(mImageUri);

                    // scale-- steps back to the last divisor that kept the area above the budget,
                    // so the sampled bitmap is larger than the target and createScaledBitmap below
                    // shrinks it rather than enlarging it. In the example, 4 becomes 3.
                    if (scale > 1) {

                        scale--;
                        options = new BitmapFactory.Options();
                        options.inSampleSize = scale;
                        Bitmap origImage = BitmapFactory.decodeStream(is, null, options);

                        int height = origImage.getHeight(), width = origImage.getWidth();
                        // y and x solve x × y = 1,200,000 with x / y equal to the decoded aspect
                        // ratio. For a decoded 1333 × 1000 bitmap the ratio is 1.333, y = √900,000
                        // ≈ 948.8 and x ≈ 1264.7, truncated to 1264 × 948.
                        double y = Math.sqrt(1200000 / (((double) width) / height));
                        double x = (y / height) * width;

                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(origImage, (int) x, (int) y, true);
                        // The sampled bitmap is recycled as soon as its scaled copy exists,
                        // freeing its pixels early; only the scaled copy is kept.
                        origImage.recycle();

                        // The photo goes to DataStorage as well as to the field, so it outlives a
                        // recreated activity and sendIncidenceToWebservice can tell that a photo
                        // is present.
                        DataStorage.getInstance().setFotoOriginal(scaledBitmap);
                        imatgeOriginal = scaledBitmap;

                        System.gc();
                    }
                    else {

                        // Within the budget the image is decoded at full size from the reopened
                        // stream.
                        Bitmap origImage = BitmapFactory.decodeStream(is);

                        DataStorage.getInstance().setFotoOriginal(origImage);
                        imatgeOriginal = origImage;
                    }

                    is.close();

                } catch (IOException e) {

                    // On an IOException the image is decoded again at full size from a fresh
                    // stream, with no pixel budget applied.
                    Log.d("DEBUB", "IOException");

                    Bitmap origImage = BitmapFactory.decodeStream(cr.openInputStream(mImageUri));
                    DataStorage.getInstance().setFotoOriginal(origImage);
                    imatgeOriginal = origImage;
                }
                catch (OutOfMemoryError e) {

                    // After an OutOfMemoryError the image is decoded once more at full size. That
                    // decode can fail again; the outer catch takes that Error too.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.memory_error), Toast.LENGTH_LONG).show();

                    Bitmap origImage = BitmapFactory.decodeStream(cr.openInputStream(mImageUri));
                    DataStorage.getInstance().setFotoOriginal(origImage);
                    imatgeOriginal = origImage;
                }

                // Button icon and preview are updated only when decoding got this far; an
                // exception or error thrown by a fallback skips them and ends in the toast below.
                ImageView incidenceSelectImage = (ImageView)findViewById(R.id.incidence_button_image);
                incidenceSelectImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_incidence_select_image_pressed));
                incidenceImage.setImageBitmap(imatgeOriginal);

            } catch (Exception | OutOfMemoryError e) {

                Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                Log.d("DEBUG", "Failed to load", e);
            }
        }

        // PARA LA GALERIA DE FOTOS

        if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && data != null) {

            // The picked item's content URI; its DATA column, when present, gives a file path that
            // can be decoded directly.
            Uri uri = data.getData();

            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            String filePath = null;

            if (cursor != null) {

                // A provider that leaves out the column (index -1) or returns no row leaves
                // filePath null, which sends the pick down the stream branch.
                if (cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) != -1)
                    filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                cursor.close();
            }

            // Images served by the Google Photos provider, or by a provider that gives no DATA
            // path, are read through the ContentResolver stream.
            if (IncidenceActivity.isNewGooglePhotosUri(uri) || filePath == null) {

                InputStream is = null;
                try {

                    ContentResolver cr = getContentResolver();

                    is = cr.openInputStream(uri);
                    // Same two-pass decode as the camera branch: bounds first, then the real
                    // decode from a reopened stream.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    // As in the camera branch, the search starts at divisor 1, so an image within
                    // the pixel budget is decoded at its own size.
                    int scale = 1;

                    while ((options.outWidth * options.outHeight * (1 / Math.pow(scale, 2))) > 1200000) {
                        scale++;
                    }

                    is = cr.openInputStream(uri);

                    // As in the camera branch, a scale above 1 is stepped back by one so the
                    // sampled bitmap stays above the budget before exact scaling; a 3000 × 2000
                    // photo (6,000,000 pixels) stops the loop at 3 (about 666,667), and 2 is used.
                    if (scale > 1){

                        scale--;
                        options = new BitmapFactory.Options();
                        options.inSampleSize = scale;
                        Bitmap origImage = BitmapFactory.decodeStream(is, null, options);

                        int height=origImage.getHeight(), width = origImage.getWidth();
                        // Same target as before: for a 1500 × 1000 bitmap the ratio is 1.5, y =
                        // √800,000 ≈ 894.4 and x ≈ 1341.6, giving 1341 × 894.
                        double y=Math.sqrt(1200000/(((double) width)/height));
                        double x = (y/height)*width;

                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(origImage, (int)x, (int)y, true);
                        origImage.recycle();

                        DataStorage.getInstance().setFotoOriginal(scaledBitmap);
                        imatgeOriginal = scaledBitmap;

                        System.gc();
                    }
                    else {

                        Bitmap origImage = BitmapFactory.decodeStream(is);

                        DataStorage.getInstance().setFotoOriginal(origImage);
                        imatgeOriginal = origImage;
                    }

                    is.close();
                }
                catch (IOException e) {

                    // The fallback decodes at full size; if the URI can no longer be opened, the
                    // trace is printed and imatgeOriginal keeps its earlier value.
                    Log.d("DEBUG", "IOException");

                    try {

                        Bitmap origImage = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                        DataStorage.getInstance().setFotoOriginal(origImage);
                        imatgeOriginal = origImage;
                    } catch (FileNotFoundException e1) {

                        e1.printStackTrace();
                    }
                }
                catch (OutOfMemoryError e) {

                    // After a memory error one full-size decode is tried; a second memory error or
                    // a missing file is printed and swallowed.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.memory_error), Toast.LENGTH_LONG).show();

                    try {

                        Bitmap origImage = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                        DataStorage.getInstance().setFotoOriginal(origImage);
                        imatgeOriginal = origImage;
                    } catch (FileNotFoundException | OutOfMemoryError e1) {

                        e1.printStackTrace();
                    }
                }
            }
            else {

                try {

                    // A bounds-only decode gives outWidth and outHeight, the real image size that
                    // the loop below runs its condition on.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);

                    // Like the other branches, this starts at 1.
                    int scale = 1;

                    while ((options.outWidth * options.outHeight * (1 / Math.pow(scale, 2))) > 1200000) {
                        scale++;
                    }

                    // Same step-back as the stream branches; decodeFile opens the path itself on
                    // each pass, so no stream has to be reopened between them.
                    if (scale > 1) {

                        scale--;
                        options = new BitmapFactory.Options();
                        options.inSampleSize = scale;
                        Bitmap origImage = BitmapFactory.decodeFile(filePath, options);

                        int height=origImage.getHeight(), width = origImage.getWidth();
                        double y=Math.sqrt(1200000/(((double) width)/height));
                        double x = (y/height)*width;

                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(origImage, (int)x, (int)y, true);
                        origImage.recycle();

                        DataStorage.getInstance().setFotoOriginal(scaledBitmap);
                        imatgeOriginal = scaledBitmap;

                        System.gc();
                    }
                    else {

                        // Within the budget the file is decoded at full size.
                        Bitmap origImage = BitmapFactory.decodeFile(filePath);

                        DataStorage.getInstance().setFotoOriginal(origImage);
                        imatgeOriginal = origImage;
                    }
                }
                catch (OutOfMemoryError e) {

                    // A toast first, then one full-size decode; any exception or second memory
                    // error is printed and leaves imatgeOriginal as it was.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.memory_error), Toast.LENGTH_LONG).show();

                    try {

                        Bitmap origImage = BitmapFactory.decodeFile(filePath);
                        DataStorage.getInstance().setFotoOriginal(origImage);
                        imatgeOriginal = origImage;
                    } catch (Exception | OutOfMemoryError ex) {

                        ex.printStackTrace();
                    }
                }
            }

            // Runs after every gallery branch, even when decoding failed, so the preview shows
            // imatgeOriginal, which may be the earlier photo or null.
            ImageView incidenceSelectImage = (ImageView)findViewById(R.id.incidence_button_image);
            incidenceSelectImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_incidence_select_image_pressed));
            incidenceImage.setImageBitmap(imatgeOriginal);
        }
        else if (requestCode == GET_MAP && resultCode == RESULT_OK) {

            // Reached only when the gallery branch did not match. data is read without a null
            // check, so a RESULT_OK return must carry extras; missing lat or lng become 0.0.
            Bundle bundle   = data.getExtras();
            double lat      = bundle.getDouble("lat", 0.0);
            double lng      = bundle.getDouble("lng", 0.0);

            // Miramos en preferencias y lo mostramos

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // The location hint dialog keeps appearing until the preference
            // location_dialog_show_again is false; a missing preference counts as true.
            if (prefs.getBoolean("location_dialog_show_again", true)) {

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment newFragment = new LocationDialog();
                ft.add(newFragment, null);
                // commitAllowingStateLoss lets the dialog be added even when the activity's state
                // has already been saved at this point, where commit() would throw
                // IllegalStateException.
                ft.commitAllowingStateLoss();
            }
            LatLng coordenades = new LatLng(lat, lng);
            String address = (String) bundle.get("stringLocation");

            // An empty stringLocation is replaced by the coordenades extra; a null one is kept,
            // which shows no text and later makes sending refuse the report.
            if (address != null && address.equals(""))
                address = (String)bundle.get("coordenades");

            incidenceTextLocation.setText(address);

            // Stored in the static fields that sendIncidenceToWebservice checks and sends.
            incidenceCoordinates        = coordenades;
            incidenceLocationAddress    = address;

            StaticMaps m = new StaticMaps();
            String url = m.getURLForImageAtPosition(coordenades);

            Log.d("DEBUG", "URL vale " + url);

            Picasso.get()
                    .load(url)
                    .fit()
                    .centerInside()
                    .into(incidenceLocationImage);

            // The place button switches to its pressed-state icon to show that a place has been
            // chosen.
            ImageView incidenceSelectLocation = (ImageView)findViewById(R.id.incidence_button_place);
            incidenceSelectLocation.setImageDrawable(getResources().getDrawable(R.drawable.ic_incidence_select_location_pressed));
        }

        // Final step for both photo sources: the working photo is narrowed to WIDTH and written as
        // JPEG to imageFile, the file the upload attaches.
        if ((requestCode == REQUEST_CAMERA || requestCode == REQUEST_FILE) && resultCode == RESULT_OK) {

            if (imatgeOriginal != null) {

                int height                  = imatgeOriginal.getHeight();
                int width                   = imatgeOriginal.getWidth();
                Bitmap imatgeReescaladaReal = null;

                /*

                Ancho de la imagen mayor a WIDTH

                 */

                if (width > WIDTH) {

                    // Height keeps the ratio in integer arithmetic: 1264 × 948 becomes 800 × 600,
                    // since 948 × 800 / 1264 = 600.
                    int newHeight = height * WIDTH / width;
                    int newWidth = WIDTH;

                    imatgeReescaladaReal = Bitmap.createScaledBitmap(imatgeOriginal, newWidth, newHeight, false);
                }
                else  {

                    // A photo at most WIDTH wide keeps its size.
                    imatgeReescaladaReal = Bitmap.createScaledBitmap(imatgeOriginal, width, height, false);
                }

                // App-specific external pictures folder with a fixed name, so each photo replaces
                // the previous file; quality 85 below sets the JPEG compression.
                imageFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "incidence.jpg");
                FileOutputStream fos;

                try {

                    // A failed write is only logged, and the form carries on.
                    fos = new FileOutputStream(imageFile);

                    imatgeReescaladaReal.compress(Bitmap.CompressFormat.JPEG, 85, fos);

                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {

                    Log.d("DEBUG", "FileNotFoundException " + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                    Log.d("DEBUG", "IOException " + e.getMessage());
                }
            }
        }
    }

    /**
     * Shown when the user comes back from location settings with both providers still off; its
     * button only closes it.
     */
    private void showLocationNotWorkingDialog() {

        Builder d = new AlertDialog.Builder(this);

        d.setTitle(getResources().getString(R.string.incidence_dialog_locationProvidersNotEnabled_title))
                .setMessage(getResources().getString(R.string.incidence_dialog_locationProvidersNotEnabled_body))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Looks up names for the given ids in the category list from DataStorage and writes them to
     * the two labels. A category id with no match leaves its label unchanged; the subcategory is
     * searched only among the children of a matching category, stopping at its first match.
     */
    private void updateIncidenceCategories(int id_category, int idSubCategory) {

        ArrayList<IncidenceCategory> incidenceCategories = DataStorage.getInstance().getIncidenceCategories();

        TextView incidenceTextCategory      = (TextView)findViewById(R.id.incidence_text_category);
        TextView incidenceTextSubcategory   = (TextView)findViewById(R.id.incidence_text_subcategory);

        for (int i = 0; i < incidenceCategories.size(); i++) {

            IncidenceCategory c = incidenceCategories.get(i);

            if (c.getId() == id_category) {

                incidenceTextCategory.setText(c.getName().toUpperCase());

                for (int j = 0; j < c.getChildren().size(); j++) {

                    IncidenceSubCategory s = c.getChildren().get(j);

                    if (s.getId() == idSubCategory) {

                        incidenceTextSubcategory.setText(c.getChildren().get(j).getName());
                        break;
                    }
                }
            }
        }

        // This reads the static incidenceSubCategory rather than the parameter; both callers pass
        // that same value, so an unpicked subcategory blanks the label.
        if (incidenceSubCategory == -1)
            incidenceTextSubcategory.setText("");
    }

    /**
     * Checks the form, gathers the fields into a map, attaches imageFile when a photo exists and
     * posts the request asynchronously; the progress dialog stays up until Retrofit calls success
     * or failure.
     */
    private void sendIncidenceToWebservice() {

        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The user id and salt come from default shared preferences, with -1 and an empty string
        // when absent.
        int id           = prefs.getInt("id", -1);
        String salt      = prefs.getString("salt", "");
        String language  = AppUtilites.getLanguageInUse(getApplicationContext());

        String remarks   = incidenceComments.getText().toString();

        double lat = -1.0;
        double lng = -1.0;

        // The report is refused without a picked place, with a null address, or when both category
        // and subcategory are -1; the dialog asks to complete the form and nothing is sent.
        if (incidenceCoordinates == null || incidenceLocationAddress == null || (incidenceCategory == -1 && incidenceSubCategory == -1)) {

            showDialogIncidenceFieldsError();

            return;
        }

        if (incidenceCoordinates != null) {

            lat = incidenceCoordinates.latitude;
            lng = incidenceCoordinates.longitude;
        }

        HashMap<String, String> options = new HashMap<String, String>();

        options.put("id", String.valueOf(id));
        options.put("salt", salt);
        options.put("language", language);
        // category is sent even when it is -1, while subcategory is left out entirely when none
        // was picked.
        options.put("category", String.valueOf(incidenceCategory));

        if (incidenceSubCategory != -1)
            options.put("subcategory", String.valueOf(incidenceSubCategory));

        options.put("lat", String.valueOf(incidenceCoordinates.latitude));
        options.put("lng", String.valueOf(incidenceCoordinates.longitude));
        options.put("location", incidenceLocationAddress);
        options.put("remarks", remarks);

        // versionCode stays -1 if the package lookup fails, so the server still receives an
        // app_version field.
        int versionCode = -1;

        try {

            PackageInfo pInfo   = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionCode         = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException ex) {

            ex.printStackTrace();
        }

        options.put("app_version", String.valueOf(versionCode));

        TypedFile foto = null;

        // Whether a photo exists is decided by the bitmap in DataStorage, while the bytes sent are
        // those of imageFile written in onActivityResult; hay_foto tells the server which case
        // applies.
        imatgeOriginal = DataStorage.getInstance().getFotoOriginal();

        if (imatgeOriginal != null) {

            foto = new TypedFile("image/jpeg", imageFile);
            options.put("hay_foto", "true");
        }
        else
            options.put("hay_foto", "false");

        // Offline, nothing is sent and a dialog says so; the form keeps its content for another
        // try.
        if (AppUtilites.isConnectedToNetwork(this)) {

            // The callback below is typed String, and success parses that body as JSON.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(AppUtilites.getPath()).setClient(new OkClient())
                    .setConverter(new StringConverter())
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .build();

            progressDialog = ProgressDialog.show(IncidenceActivity.this,
                    getResources().getString(R.string.incidence_dialog_sending_title),
                    getResources().getString(R.string.incidence_dialog_sending_body),
                    true);

            IIncidences sendPath = adapter.create(IIncidences.class);

            // Retrofit runs the request off the main thread and calls success or failure back on
            // it, where the dialogs can be shown.
            sendPath.sendIncidenceToWebservice(options, foto, new Callback<String>() {

                @Override
                public void success(String response, Response respo) {

                    Log.d("DEBUG", "Message received from server: " + response);

                    try {

                        // Only a JSON body whose code field is 200 counts as sent; any other code,
                        // or a body that is not such JSON, shows the failure dialog.
                        int code = new JSONObject(response).getInt("code");

                        if (code == 200) {

                            progressDialog.dismiss();
                            showDialogIncidenceSentOk();
                        }
                        else {

                            progressDialog.dismiss();
                            showDialogIncidenceSentKo();
                        }
                    } catch (JSONException e) {

                        progressDialog.dismiss();
                        showDialogIncidenceSentKo();
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                    // Network and HTTP errors also end in the failure dialog, and the form stays
                    // filled for a retry.
                    showDialogIncidenceSentKo();
                    progressDialog.dismiss();
                }
            });
        }
        else
            showDialogNoConnection();
    }

    private void showDialogNoConnection() {

        Builder d = new AlertDialog.Builder(this);

        d.setTitle(getResources().getString(R.string.incidence_dialog_nonetwork_title))
                .setMessage(getResources().getString(R.string.incidence_dialog_nonetwork_body))
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .create()
                .show();
    }

    /**
     * Success dialog; its OK removes location updates and closes the screen, the one send outcome
     * that ends the activity.
     */
    private void showDialogIncidenceSentOk() {

        Builder d = new AlertDialog.Builder(this);

        d.setTitle(getResources().getString(R.string.incidence_dialog_sent_ok_title))
                .setMessage(getResources().getString(R.string.incidence_dialog_sent_ok_body))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        stopGPSListener();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Failure dialog; its OK only closes it, leaving the form as it was.
     */
    private void showDialogIncidenceSentKo() {

        Builder d = new AlertDialog.Builder(this);

        d.setTitle(getResources().getString(R.string.incidence_dialog_sent_ko_title))
                .setMessage(getResources().getString(R.string.incidence_dialog_sent_ko_body))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();
    }

    private void showDialogIncidenceFieldsError() {

        Builder d = new AlertDialog.Builder(this);

        d.setTitle(getResources().getString(R.string.incidence_dialog_fieldserror_title))
                .setMessage(getResources().getString(R.string.incidence_dialog_fieldserror_body))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * True when the URI's authority equals the photos provider string; such URIs are read through
     * a stream instead of a file path. A URI with no authority gives false.
     */
    public static boolean isNewGooglePhotosUri(Uri uri) {

        return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
    }

    /**
     * Creates a new empty file whose unique name starts with part and ends with ext, in the
     * app-specific external pictures folder; failures are thrown to the caller, which shows a
     * toast.
     */
    private File createTemporaryFile(String part, String ext) throws Exception {

        File tempDir= getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Routes each permission answer by its request code; an empty grantResults, as on a cancelled
     * prompt, counts as a denial in every branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case PERMISSION_READ_LOCATION: {

                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Both provider requests are made behind the permission check, and the map
                    // opens after them; the repeated check guards the network request the same
                    // way.
                    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0 , 0, this);

                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)  {

                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0 , 0, this);

                            Intent mapa = new Intent(getApplicationContext(), MapsActivity.class);
                            startActivityForResult(mapa, GET_MAP);
                        }
                    }
                }
                else {

                    // permission denied, boo!

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_location_error),
                            Toast.LENGTH_SHORT).show();

                    // A denial shows a toast and still opens the map picker.
                    Intent mapa = new Intent(getApplicationContext(), MapsActivity.class);
                    startActivityForResult(mapa, GET_MAP);
                }

                return;
            }

            case PERMISSION_CAMERA: {

                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The first result is the camera. The photo goes to app-private storage,
                    // which needs no storage permission.
                    dispatchTakePictureIntent();
                }
                else {

                    // permission denied, boo!

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_camera_error),
                            Toast.LENGTH_SHORT).show();
                }

                return;
            }

            // On a storage grant the camera opens only if camera permission is also held;
            // otherwise the camera toast is shown.
            case PERMISSION_EXTERNAL: {

                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {

                        dispatchTakePictureIntent();
                    }
                    else {

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_camera_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else {

                    // permission denied, boo!

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_external_error),
                            Toast.LENGTH_SHORT).show();
                }

                return;
            }

            // grantResults[0] belongs to fine location, the first permission asked in onCreate; on
            // a grant, updates start from whichever providers are on, or the settings dialog is
            // offered.
            case PERMISSIONS_REQUESTED: {

                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        LocationManager lm = (LocationManager)
                                getSystemService(Context.LOCATION_SERVICE);

                        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                        if(!gps_enabled && !network_enabled)
                            showNotGeolocationActiveDialog();
                        else {

                            if (network_enabled)
                                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

                            if (gps_enabled)
                                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                        }
                    }
                }

                return;
            }

            case PERMISSION_READ_EXTERNAL: {

                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The permission checked matches the one asked in selectImage for this
                    // platform level; on a grant the gallery picker opens, as it would have from
                    // the chooser.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {

                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(photoPickerIntent, REQUEST_FILE);
                        }
                        else {

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_external_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                                == PackageManager.PERMISSION_GRANTED) {

                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(photoPickerIntent, REQUEST_FILE);
                        }
                        else {

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_external_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_external_error),
                            Toast.LENGTH_SHORT).show();
                }

                return;
            }

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Same capture launch as the camera row in selectImage, used once the permission answer has
     * come in; the shot returns under REQUEST_CAMERA through mImageUri.
     */
    private void dispatchTakePictureIntent() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            //Crear el archivo donde la foto debe guardarse
            File photoFile;

            try {

                photoFile = createTemporaryFile("picture", ".jpg");
                photoFile.delete();
            } catch(Exception e) {

                Log.v("DEBUG", "Can't create file to take picture!");
                Toast.makeText(getApplicationContext(), "Please check SD card! Image shot is impossible!",
                        Toast.LENGTH_LONG).show();
                return;
            }

            mImageUri = FileProvider.getUriForFile(getBaseContext(),
                    getApplicationContext().getPackageName() + ".provider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        }
    }

    /**
     * Returns a display name for uri: for content URIs, the DISPLAY_NAME column of its first row;
     * otherwise, or when that gives null, the part of the path after the last slash, so /a/b/c.jpg
     * gives c.jpg and a path with no slash is returned whole.
     */
    public String getFileName(Uri uri) {

        String result = null;

        if (uri.getScheme().equals("content")) {

            Cursor cursor = getContentResolver().query(uri, null, null, null, null);

            try {

                if (cursor != null && cursor.moveToFirst())
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            } finally {
                cursor.close();
            }
        }

        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');

            if (cut != -1)
                result = result.substring(cut + 1);
        }

        return result;
    }
}
