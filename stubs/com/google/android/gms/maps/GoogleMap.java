/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: Play services are not served by
 * any registry here. It keeps the markers, the camera and the listeners, draws nothing, and turns a
 * tap on the map view into the point under it.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment.
 */
public class GoogleMap {

    /**
     * Called with the point under a tap on the map.
     */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /**
     * Called when the my-location button is pressed.
     */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    /** Width of the whole world in dp at zoom level 0. */
    private static final double WORLD_WIDTH_DP = 256;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Keeps the marker on the map until clear is called.
     */
    public void addMarker(MarkerOptions options) {
        // Returns nothing here; Google Maps returns the Marker it adds.
        markers.add(options);
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        markers.clear();
    }

    /**
     * Moves the camera at once to the target and zoom of the update.
     */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored here; Google Maps throws SecurityException without a location permission.
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        // Never called here, since the plain view shows no my-location button.
        onMyLocationButtonClickListener = listener;
    }

    /**
     * Reports a tap at the given view pixel to the OnMapClickListener, as the point under it: a
     * linear projection around the camera target, where the world is 256 dp wide at zoom 0 and
     * twice as wide at each further zoom level.
     */
    void tap(float x, float y) {
        if (onMapClickListener == null) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        double degreesPerDp = 360 / (WORLD_WIDTH_DP * Math.pow(2, cameraZoom));
        double dxDp = (x - view.getWidth() / 2f) / density;
        double dyDp = (y - view.getHeight() / 2f) / density;
        double longitude = cameraTarget.longitude + dxDp * degreesPerDp;
        double latitude = cameraTarget.latitude
                - dyDp * degreesPerDp * Math.cos(Math.toRadians(cameraTarget.latitude));
        onMapClickListener.onMapClick(new LatLng(latitude, longitude));
    }
}
