// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services): the
// stand-ins are always there, so Play services count as available and there is no error to show.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * False for every code, where the library answers true for some.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** No dialog: no error code the stand-in gives needs one. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
