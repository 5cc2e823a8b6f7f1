/*
 * Groups a lounge, the current location and a southwest/northeast corner pair.
 */
package fr.elnobex.naturapass.bean;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class ARViewData {
    public MesLounges mesLounges;
    public Location currentLocation = new Location("provider");
    public LatLng southwest;
    public LatLng northeast;
}
