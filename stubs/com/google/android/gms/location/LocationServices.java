/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices: Play
 * services are not served by any registry here.
 */
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point of the location stand-ins.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
