/*
 * Lets the user choose a point by panning a map, then passes that point on. The map arrives
 * asynchronously in onViewCreated and is kept in map; until then, Next does nothing. The camera
 * starts on the device's location, or on the last saved map position when no location is
 * available. Next reads the camera's target, turns it into an address string, and opens
 * SettingAddAddressFragment with the coordinates as strings, adding it to the back stack.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.mur.SettingAddAddressFragment;

/**
 * Picks the place of a new favourite address (settings, SettingAdressFragment): the point under
 * the pin in the middle of the map, from the device's place or the map's last one; Next hands it
 * with its address to SettingAddAddressFragment, which names and saves it.
 */
public class CarteAddressFragment extends BaseFragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.carte_address_fragment, container, false);
        view.findViewById(R.id.btn_back).setOnClickListener(v -> onBackPress());
        view.findViewById(R.id.btn_suivant).setOnClickListener(v -> {
            // Ignores taps made before getMapAsync has delivered the map.
            if (map == null)
                return;
            LatLng target = map.getCameraPosition().target;
            String address = CommonMethods.getCompleteAddressString(mActivity, target.latitude, target.longitude);
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            // The coordinates are passed as text made by String.valueOf, so the next screen has to
            // parse them back.
            ft.replace(R.id.content_frame, SettingAddAddressFragment.getInstance(String.valueOf(target.latitude),
                    String.valueOf(target.longitude), address), "SettingAddAddressFragment");
            ft.addToBackStack(null);
            ft.commit();
        });
        setupViews(view, true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.carteAddressMap)).getMapAsync(googleMap -> {
            map = googleMap;
            LatLng start;
            Location location = null;
            try {
                location = Utils.getCurrentLocation(mActivity);
            } catch (SecurityException e) {
                // no permission: the map's last place
            }
            // The fallback also applies when permission is held but getCurrentLocation returns
            // null.
            if (location != null) {
                start = new LatLng(location.getLatitude(), location.getLongitude());
            } else {
                // The last position is stored as strings and parsed here; the default strings
                // apply only when nothing has been saved yet.
                start = new LatLng(Double.parseDouble(PreferenceUtils.getString("Last_Lat", "48.8588589", mActivity)),
                        Double.parseDouble(PreferenceUtils.getString("Last_Lng", "2.3470599", mActivity)));
            }
            // Zoom 16 starts close in, at about street level, so the centre point is easy to
            // place.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 16));
        });
    }
}
