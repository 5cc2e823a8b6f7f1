/*
 * Delegates to ConnectivityUtils.isConnected, so both classes always agree.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;

/**
 * Whether the device can reach the network; same answer as ConnectivityUtils.
 */
public class InternetConnection {

    public static boolean isConnected(Context context) {
        return ConnectivityUtils.isConnected(context);
    }
}
