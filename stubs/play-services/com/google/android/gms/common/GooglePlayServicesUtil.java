/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: answers as a device with Play
 * services installed.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
