package lorrelio.com.appburjassot.Incidences;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.ExtendedEditText;

/**
 * Map screen for picking an incidence location. The chosen point is kept in myLocation, and its
 * address text in myLocationText. Both are returned to the calling activity with the save action.
 * The point can come from a map tap, the device location, or the address typed into textLocation.
 */
public class MapsActivity extends BaseActionBarActivity implements OnMapReadyCallback, LocationListener {

    private GoogleMap map;
    private LatLng myLocation;
    private String myLocationText;
    protected Location mLastLocation;
    private FusedLocationProviderClient fusedLocationClient;

    private ExtendedEditText textLocation;
    private LatLng positionCoordinates;

    /**
     * Static fields here outlive this activity instance and are shared by every instance of it.
     */
    private static String lastAddress;

    private boolean myMapHasBeenClicked = false;
    private boolean myLocationHasBeenClicked = false;

    /**
     * Built once, on the first setLocationUpdates call with permission granted, and then reused by
     * later calls and later instances.
     */
    private static LocationRequest mLocRequest;

    private static final int PERMISSION_READ_LOCATION = 10;

    private static final OkHttpClient client = new OkHttpClient();
    private static boolean clicked = false;

    private static String apiKey = "";
    /**
     * Single-threaded, so delayed geocoding requests run one at a time in the order they were
     * scheduled.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    @Override
    protected void onEdictNotificationReceivedActions(Bundle bundleMessage) {

    }

    @Override
    protected void onIncidenceReceivedActions(Bundle bundleMessage) {

    }

    @Override
    protected void onNotificationReceivedActions(Bundle bundleMessage) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        setToolbar(getResources().getString(R.string.incidence_map_title));
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // apiKey is assigned only after the package info lookup succeeds. If that lookup throws,
        // the key keeps its previous value.
        try {
            getApplicationContext().getPackageManager().
                    getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
            apiKey = AppUtilites.maps_web_apikey;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        textLocation = findViewById(R.id.maps_editext_location);
        textLocation.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.d("DEBUG", "KeyCodeBack!");
                    updateMapLocationDelayed(textLocation.getText().toString());
                }
            }
            // Returning false leaves the key unconsumed, so Back still gets its normal handling
            // after the lookup is queued.
            return false;
        });

        textLocation.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                updateMapLocationDelayed(textLocation.getText().toString());
            }
        });

        //Touch Interceptor so that when it's clicked outside the editText, it gets updated the map
        LinearLayout touchInterceptor = findViewById(R.id.touchInterceptor);
        // Tapping outside the text field drops its focus and hides the keyboard. Losing focus
        // triggers the focus listener, which queues a lookup of the typed address.
        touchInterceptor.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (textLocation.isFocused()) {
                    Rect outRect = new Rect();
                    textLocation.getGlobalVisibleRect(outRect);

                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        textLocation.clearFocus();
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(MapsActivity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
            // Returning false lets the touch carry on to the views below this layout.
            return false;
        });
        FrameLayout map_container = findViewById(R.id.map);
        // Same outside-tap handling as the interceptor above, applied to touches that land on the
        // map container.
        map_container.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (textLocation.isFocused()) {
                    Rect outRect = new Rect();
                    textLocation.getGlobalVisibleRect(outRect);

                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        textLocation.clearFocus();
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(MapsActivity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
            return false;
        });

        //Request the location permission if it hasn't been granted yet
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_READ_LOCATION);
        }

    }

    /**
     * Waits 500 ms on the worker thread and then geocodes the given text. Back and focus loss can
     * both fire for one edit, and each call schedules its own lookup.
     */
    private void updateMapLocationDelayed(final String text) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                new GetCoordinatesTask(getApplicationContext()).execute(text);
            }
        };
        worker.schedule(task, 500, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_maps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // There is no return here, so after saving the item also reaches the superclass handler.
        if (id == R.id.action_maps_save) {
            saveLocationAndReturn();
        }

        return super.onOptionsItemSelected(item);
    }

    /* Save the actual location into a Bundle and return it to
    * the activity that we come from.
     */
    private void saveLocationAndReturn() {
        // The result is returned only once a point is known. Otherwise the device location is
        // requested again, and the user has to press save again.
        if (myLocation != null) {
            Log.d("DEBUG", "Last Location " + myLocation.latitude + "|" + myLocation.longitude);
            Intent returnIntent = new Intent();
            // The caller reads the extras "lat", "lng" and "stringLocation". myLocationText can
            // still be null if no address lookup has finished yet.
            returnIntent.putExtra("lat", myLocation.latitude);
            returnIntent.putExtra("lng", myLocation.longitude);
            returnIntent.putExtra("stringLocation", myLocationText);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            //Try to check the last location again
            setLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * It adds a marker at the default position, moves the camera there,
     * starts the location lookup and registers the map listeners.
     * If Google Play services is not installed on the device, the user will be prompted to install
     * it inside the SupportMapFragment. This method will only be triggered once the user has
     * installed Google Play services and returned to the app.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setZoomGesturesEnabled(true);

        // The map starts at the fixed default from AppUtilites, at zoom 17, until a device
        // location or a tap replaces it.
        LatLng latLng = new LatLng(AppUtilites.lat, AppUtilites.lng);
        // After initialize map add marker and
        // executing AsyncTask.
        map.addMarker(new MarkerOptions().position(latLng));
        new GetAddressTask(getApplicationContext()).execute(latLng);
        // Getting latitude of the current location
        double lat = latLng.latitude;
        // Getting longitude of the current location
        double lng = latLng.longitude;
        // Creating a LatLng object for the current location
        LatLng position = new LatLng(lat, lng);
        // Showing the current location in Google Map
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 17);

        map.animateCamera(cameraUpdate);
        // Asks for the last known device location. When it arrives, it replaces the default
        // marker.
        setLocationUpdates();
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(@NonNull LatLng point) {
                updateMapOnClickListener(point);

            }
        });

        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                setLocationUpdates();
                //Indicate that my location has been clicked so that we're using my position to make the marker move
                myLocationHasBeenClicked = true;
                //Camera movement is not canceled
                return false;
            }
        });
    }

    private void updateMapOnClickListener(LatLng point) {
        // Setting myMapHasBeenClicked stops onLocationChanged from moving the marker away from the
        // point the user tapped.
        clicked = true;
        myMapHasBeenClicked = true;
        // Clearing first keeps only one marker on the map.
        map.clear();

        double lat = point.latitude;
        double lng = point.longitude;
        LatLng latLng = new LatLng(lat, lng);
        map.addMarker(new MarkerOptions().position(latLng));
        CameraUpdate cameraUpdate;
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(point.latitude, point.longitude), 17);
        map.animateCamera(cameraUpdate);
        //Update the String that has the Address
        new GetAddressTask(getApplicationContext()).execute(point);
        // The tapped point becomes the value returned on save, even before its address text
        // arrives.
        myLocation = point;
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MapsActivity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textLocation.getWindowToken(), 0);
    }

    private void setLocationUpdates() {
        // Either fine or coarse permission is enough. Without either, nothing happens, and
        // myLocation stays as it was. Before the map is ready nothing happens either: onMapReady
        // calls this again.
        if (map != null && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            map.setMyLocationEnabled(true);
            if (mLocRequest == null) {

                // Asks for high-accuracy fixes every 1000 ms, no faster than every 500 ms, with
                // batching delayed by at most 1000 ms.
                mLocRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000).
                        setWaitForAccurateLocation(true).
                        setMinUpdateIntervalMillis(500).
                        setMaxUpdateDelayMillis(1000).build();

            }

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // The listener is tied to this activity, so it is not called after the activity stops.
            // A null last location is skipped, and the marker stays where it was.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        // Logic to handle location object
                        updateLocationLatLng(location);
                        new GetAddressTask(getApplicationContext()).execute(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                }
            });


        }

    }


    @Override
    public void onLocationChanged(Location location) {
        //Only update my position to the map if I didn't touch it before
        if (!myMapHasBeenClicked) {
            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraUpdate cameraUpdate;
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlng, 17);
            map.animateCamera(cameraUpdate);
            new GetAddressTask(getApplicationContext()).execute(latlng);
            map.clear();
            map.addMarker(new MarkerOptions().position(latlng));
            myLocation = latlng;
        }
    }

    private void updateLocationText(String address) {
        Log.d("DEBUG", "Updating Location Text " + address);
        textLocation.setText(address);
        lastAddress = address;
        // An arriving address resets the static clicked flag.
        clicked = false;
        myLocationText = address;
    }

    /**
     * Forward-geocodes free text through the web geocoding service, using the first result only.
     * Returns null when the HTTP call fails or the body is empty. Throws JSONException when the
     * body has no results, for example an empty "results" array. IOException is logged and turns
     * into null.
     */
    public static LatLng getLocationFromString(String address) throws JSONException, UnsupportedEncodingException {
        LatLng resultLatLng = null;
        JSONObject jsonObject = null;

        try {
            // The API key is left out of the log
            Log.d("DEBUG", AppUtilites.getMapsPath() + "/maps/api/geocode/json?address=" +
                    URLEncoder.encode(address, "UTF-8") + "&ka&sensor=false");
            final Request requestAddress = new Request.Builder().url(
                    AppUtilites.getMapsPath() + "/maps/api/geocode/json?address=" +
                            URLEncoder.encode(address, "UTF-8") + "&ka&sensor=false&key=" + apiKey
            ).build();
            String responseAddress = "";


            // This is a blocking network call, so it must run off the main thread.
            Response responseAddressResponse = client.newCall(requestAddress).execute();
            if (responseAddressResponse.isSuccessful()) {
                responseAddress = responseAddressResponse.body().string();
            } else {
                responseAddressResponse.body().close();
            }

            if (responseAddress.length() > 0) {
                jsonObject = new JSONObject(responseAddress);
                double lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                double lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");

                resultLatLng = new LatLng(lat, lng);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultLatLng;
    }

    /**
     * Reverse-geocodes through the web service and turns each result into an Address whose only
     * field set is address line 0, taken from "formatted_address". The locality is never set.
     * Returns null on an empty body or an IOException. Returns an empty list when the status is
     * not "OK".
     */
    public static List<Address> getStringFromLocation(double lat, double lng) {
        List<Address> addresses = null;

        try {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale. For
            // example, 39.5 and -0.4 become "latlng=39.500000,-0.400000". The language parameter
            // is filled with the device's language code.
            String url = String.format(Locale.ENGLISH,
                    AppUtilites.getMapsPath() + "/maps/api/geocode/json?" +
                            "latlng=%1$f,%2$f&sensor=true&language=" +
                            Locale.getDefault().getLanguage() + "&key=" + apiKey,
                    lat, lng);

            // The API key is left out of the log
            Log.d("DEBUG", url.substring(0, url.lastIndexOf("&key=")));
            final Request request = new Request.Builder().url(url).build();
            String responseRequest = "";
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                responseRequest = response.body().string();
            } else {
                response.body().close();
            }
            if (responseRequest.length() > 0) {
                JSONObject object = new JSONObject(responseRequest);

                addresses = new ArrayList<Address>();
                if ("OK".equalsIgnoreCase(object.getString("status"))) {
                    JSONArray resultArray = object.getJSONArray("results");

                    // Iterate result array and create a address object
                    for (int index = 0; index < resultArray.length(); index++) {
                        JSONObject fromJSONObject = resultArray.getJSONObject(index);
                        String address = fromJSONObject.getString("formatted_address");
                        Address tmpAddress = new Address(Locale.getDefault());
                        tmpAddress.setAddressLine(0, address);
                        addresses.add(tmpAddress);
                    }
                }
            } else {
                // An empty body gives null here, which callers treat the same as no address.
                return null;
            }

            return addresses;
        } catch (IOException e) {
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addresses;
    }

    /**
     * Moves the single marker and the camera to a device location, and makes that location the
     * value to return.
     */
    private void updateLocationLatLng(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        map.clear();
        LatLng latLng = new LatLng(lat, lng);
        map.addMarker(new MarkerOptions().position(latLng));
        CameraUpdate cameraUpdate;
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.latitude, latLng.longitude), 17);
        map.animateCamera(cameraUpdate);
        myLocation = latLng;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_READ_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setLocationUpdates();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.incidence_dialog_locationProvidersNotEnabled_body), Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    /**
     * Looks up an address for a point in the background. The resulting text goes into the text
     * field and becomes the returned location text.
     */
    private class GetAddressTask extends AsyncTask<LatLng, Void, String> {
        Context mContext;

        public GetAddressTask(Context context) {
            super();
            mContext = context;
        }

        /**
         * Look up the address of the given coordinates through the
         * geocoding web service and return it
         *
         * @param params Coordinates; only the first one is used
         * @return A string containing the address of the coordinates,
         * or "latitude, longitude" if no address can be found
         */
        @Override
        protected String doInBackground(LatLng... params) {
            Geocoder geocoder =
                    new Geocoder(mContext, Locale.getDefault());
            // Get the coordinates from the input parameter list
            LatLng loc = params[0];
            Log.d("DEBUG", "Executing getStringFromLocation " + loc.latitude + " | " + loc.longitude);
            // Create a list to contain the result address
            List<Address> addresses;
            try {
                // Runs the web lookup. The Geocoder built above is not consulted.
                addresses = MapsActivity.getStringFromLocation(
                        loc.latitude, loc.longitude);
            } catch (IllegalArgumentException exception2) {

                // Catch invalid latitude or longitude values
                String errorString = "Illegal arguments " +
                        Double.toString(loc.latitude) +
                        " , " +
                        Double.toString(loc.longitude) +
                        " passed to address service";
                Log.e("Log", errorString);
                exception2.printStackTrace();
                return String.format("%s, %s",
                        loc.latitude,
                        loc.longitude);
            }

            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                String addressText = "";
                if (address.getLocality() != null) {
                    addressText =
                            String.format(
                                    "%s, %s",
                                    // If there's a street address, add it
                                    address.getMaxAddressLineIndex() > 0 ?
                                            address.getAddressLine(0) : "",
                                    // Locality is usually a city
                                    address.getLocality(),
                                    // The country of the address
                                    address.getCountryName()
                            );
                } else {
                    addressText = address.getAddressLine(0);
                }

                // Return the text
                return addressText;
            } else {
                // Fallback text, e.g. "39.5, -0.4", used when the lookup returned null or an empty
                // list.
                return String.format("%s, %s",
                        loc.latitude,
                        loc.longitude);
            }
        }

        /**
         * A method that's called once doInBackground() completes. Set the text of the
         * UI element that displays the address. This method runs on the UI thread.
         */
        @Override
        protected void onPostExecute(String address) {
            updateLocationText(address);
        }
    }

    /**
     * Looks up coordinates for the typed text in the background, then moves the map there as a tap
     * does.
     */
    private class GetCoordinatesTask extends AsyncTask<String, Void, LatLng> {
        Context mContext;

        public GetCoordinatesTask(Context context) {
            super();
            mContext = context;
        }

        /**
         * Look up the coordinates of the given address text through the
         * geocoding web service and return them
         *
         * @param params Address texts; only the first one is used
         * @return The coordinates of the address, null if the response was empty,
         * or (0, 0) if the lookup failed
         */
        @Override
        protected LatLng doInBackground(String... params) {
            // Starts as (0, 0), which is what remains when an exception is caught. A normal call
            // returns whatever getLocationFromString returned, including null.
            LatLng res = new LatLng(0, 0);
            Geocoder geocoder =
                    new Geocoder(mContext, Locale.getDefault());
            // Get the address text from the input parameter list
            String texte = params[0];

            try {
                res = MapsActivity.getLocationFromString(texte);
            } catch (IOException exception1) {

                // Catch IO or network problems

                // Construct a message containing the problem
                String errorString = "IO Exception in getFromLocationName()";

                // Log the original exception and the error string
                Log.e("Log", errorString);
                exception1.printStackTrace();

                // Return the default coordinates
                return res;

            } catch (IllegalArgumentException exception2) {
                exception2.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return res;
        }

        /**
         * Moves the marker and the camera to the place found, as a tap on the map does; the
         * place's address then replaces the typed text. A failed lookup, (0, 0), changes nothing.
         */
        @Override
        protected void onPostExecute(LatLng latLng) {
            if (latLng != null && (latLng.latitude != 0 || latLng.longitude != 0)) {
                updateMapOnClickListener(latLng);
            }
        }
    }

}
