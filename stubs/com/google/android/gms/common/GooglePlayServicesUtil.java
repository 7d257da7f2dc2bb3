/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: Play
 * services are not served by any registry here. The stand-ins are always there, so the services
 * are always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Availability of Play services on the device.
 */
public class GooglePlayServicesUtil {

    /**
     * Always ConnectionResult.SUCCESS: the stand-ins are always available.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Play services check the device and can report them missing or outdated.
        return ConnectionResult.SUCCESS;
    }

    /**
     * False: no status other than SUCCESS occurs here, so there is nothing for the user to mend.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /**
     * A plain dialog; never reached, as isUserRecoverableError is always false.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}
