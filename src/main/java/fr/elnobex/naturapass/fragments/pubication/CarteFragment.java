/*
 * Lets the user place a publication on a map. onCreate fixes a starting point, and onMapReady puts
 * a marker there. Each tap then moves both the point and the marker. The button turns the shared
 * point field into an address off the main thread, so the last tap before pressing is the one
 * kept. placeChosen then writes the place either into the given publication, which it sends as a
 * geolocation update, or into the application's draft before the favourite question.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.GPSUtility;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.task.GetAddressFromGeoTask;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;

import java.util.Locale;

/**
 * The place of a publication on a map: the marker starts on the publication's place, else on the
 * phone's, and goes where the map is touched. Validated, the place and its address go with the
 * publication under way and the question of a favourite follows; for a published publication
 * (the edit menu) the place is sent as its change.
 */
public class CarteFragment extends BasePublicationFragment implements OnMapReadyCallback, View.OnClickListener {

    // where the map opens when neither the publication nor the phone has a place
    private static final LatLng DEFAULT_PLACE = new LatLng(46.6, 2.4);

    /**
     * Non-null only when a published publication is edited; null means the draft held by
     * NaturapassApplication is the one being placed.
     */
    private Publications publication;
    /**
     * The screen the flow started from; it is passed unchanged to the favourite question.
     */
    private int from = NPConstants.FROM_MUR;
    /**
     * Never null after onCreate; map taps replace it and onClick reads it.
     */
    private LatLng point;
    /**
     * Created in onMapReady and moved by every map tap.
     */
    private Marker marker;

    /**
     * The values go into the arguments bundle, so Android hands them back when it recreates the
     * fragment; a null publication means the draft is placed.
     */
    public static CarteFragment createInstance(Publications publication, int from) {
        Bundle args = new Bundle();
        args.putParcelable("post", publication);
        args.putInt("from", from);
        CarteFragment fragment = new CarteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        publication = getArguments().getParcelable("post");
        from = getArguments().getInt("from", NPConstants.FROM_MUR);
        // The publication's own latitude and longitude strings are used when both are non-empty;
        // Double.parseDouble throws if either is not a number.
        if (publication != null && !TextUtils.isEmpty(publication.getLati()) && !TextUtils.isEmpty(publication.getLongi())) {
            point = new LatLng(Double.parseDouble(publication.getLati()), Double.parseDouble(publication.getLongi()));
        } else {
            Location location = null;
            // If reading the phone's location throws SecurityException, the application's
            // remembered location is used instead; if neither gives a location, DEFAULT_PLACE is
            // used.
            try {
                location = GPSUtility.getLocationUpdate((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE), null);
            } catch (SecurityException e) {
                location = ((NaturapassApplication) mActivity.getApplicationContext()).getCurrentLocation();
            }
            // Example: with no publication place and no location at all, point becomes
            // DEFAULT_PLACE, so the map never opens without a marker position.
            point = location == null ? DEFAULT_PLACE : new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.carte_fragment, container, false);
        view.findViewById(R.id.btn_suivant).setOnClickListener(this);
        // When editing, the button shows the upper-cased R.string.valider text, because pressing
        // it sends the change instead of going to the next step.
        if (publication != null)
            ((TextView) view.findViewById(R.id.txt_btn_suivant)).setText(getString(R.string.valider).toUpperCase(Locale.getDefault()));
        setupViews(view, true);
        setupHeaderControl(view, getString(R.string.target_new_pub));

        // A new map fragment replaces whatever is in map_container each time the view is built;
        // getMapAsync calls onMapReady once the map can be used.
        SupportMapFragment mapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFragment).commit();
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        marker = map.addMarker(new MarkerOptions().position(point));
        // Centres the camera on the starting point at zoom level 15.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        // A tap only moves the marker and point; nothing is looked up or sent until the button is
        // pressed.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                point = latLng;
                marker.setPosition(latLng);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The progress dialog stays up while the address is looked up on the thread pool, and the
        // listener closes it.
        showProgressDialog(true);
        new GetAddressFromGeoTask(mActivity, point.latitude, point.longitude, new GetAddressFromGeoTask.GetListener() {
            @Override
            public void finish(String address) {
                showProgressDialog(false);
                // If the fragment has left its activity by the time the address arrives, the place
                // is dropped.
                if (isAdded())
                    placeChosen(address);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void placeChosen(String address) {
        NaturapassApplication app = (NaturapassApplication) mActivity.getApplicationContext();
        // An edit changes the given publication; otherwise the application's draft object is
        // changed in place.
        Publications target = publication != null ? publication : app.getPublications();
        target.setLati(String.valueOf(point.latitude));
        target.setLongi(String.valueOf(point.longitude));
        target.setAddress(address);
        // Both paths mark the publication as geolocated with the string "true".
        target.setGeoLoc("true");
        if (publication == null) {
            // The draft is stored back in the application before the favourite question is shown;
            // pressing back from that question returns to this map.
            app.setPublications(target);
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.content_frame, UseFavoriteQuestionFragment.getInstance(from), "UseFavoriteQuestionFragment").commit();
            return;
        }
        // An edit sends only the geolocation part (GEOLOCATION). When the update fails, the
        // listener returns without doing anything.
        new UpdatePublicationDoInBackground(mActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {
            @Override
            public void finish(boolean updated, Publications answered) {
                if (!updated)
                    return;
                // Marks the post as edited in the preferences, then leaves the edit once the alert
                // closes, whatever the alert's result.
                PreferenceManager.setPostMessageEdited(true, mActivity);
                showAlertEditPublication(new AlertListener() {
                    @Override
                    public void finish(boolean result) {
                        returnFromEdit();
                    }
                });
            }
        }, UpdatePublicationDoInBackground.GEOLOCATION, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
