/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: Play services
 * are not served by any registry here.
 */
package com.google.android.gms.common;

/**
 * Status codes of Play services.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
