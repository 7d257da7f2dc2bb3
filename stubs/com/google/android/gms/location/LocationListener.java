/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener: Play
 * services are not served by any registry here.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives new device locations.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
