/*
 * Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: Play services are not served by
 * any registry here. It keeps the settings; the plain map view shows no controls.
 */
package com.google.android.gms.maps;

/**
 * The user interface settings of a GoogleMap.
 */
public class UiSettings {

    private boolean zoomControlsEnabled;
    private boolean zoomGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
