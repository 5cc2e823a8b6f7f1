/*
 * Shows a map in a child SupportMapFragment and, once the map is ready, listens for taps. A tap
 * opens ParamAddAddressFragment with the tapped latitude and longitude as strings and the address
 * CommonMethods builds from them.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.CommonMethods;

/**
 * The place of a new favourite address, touched on a map; its name is asked next
 * (ParamAddAddressFragment).
 */
public class ParamCarteAddressFragment extends ParamTabFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.param_carte_address, container, false);
        setupMenuBar(view, PARAM_ADDRESS);
        SupportMapFragment map = new SupportMapFragment();
        // The child fragment manager keeps the map inside this fragment; getMapAsync then delivers
        // the map once it is ready.
        getChildFragmentManager().beginTransaction().replace(R.id.map_container, map).commit();
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        // Coordinates are passed through String.valueOf, e.g. a latitude of 45.5
                        // becomes "45.5".
                        show(ParamAddAddressFragment.getInstance(String.valueOf(point.latitude), String.valueOf(point.longitude),
                                CommonMethods.getCompleteAddressString(mActivity, point.latitude, point.longitude)), null);
                    }
                });
            }
        });
        setupViews(view, true);
        ((TextView) view.findViewById(R.id.pub_un_msg)).setTypeface(helevita_bold);
        return view;
    }
}
