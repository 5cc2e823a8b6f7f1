/*
 * Builds the dialog's arguments in getInstance, then onCreateView attaches a child map fragment
 * whose async callback keeps the map and moves the camera to the given place. The close button's
 * handler reads the camera back only if that callback has already run, and dismisses the dialog in
 * every case.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.jaldalia.widget.CustomMapFragment;

/**
 * A meeting place's map over the whole screen, opened on the place and zoom given. Closing it
 * leaves the place then at its centre and the zoom in the preferences ("lat" and "lon" as text,
 * "zoom"), where the screen that opened it reads them back.
 */
public class BigMapDialog extends DialogFragment {

	/**
	 * Stays null until onMapReady runs; close() relies on that to skip saving when the map never
	 * loaded.
	 */
	private GoogleMap map;

	/**
	 * from: the screen that opens it (102: a hunt's form).
	 */
	public static BigMapDialog getInstance(float zoom, double lat, double lon, int from) {
		Bundle args = new Bundle();
		args.putFloat("zoom", zoom);
		args.putDouble("lat", lat);
		args.putDouble("lon", lon);
		args.putInt("from", from);
		BigMapDialog dialog = new BigMapDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set in onCreate, before the dialog's window is built, or the
		// full-screen theme is not applied.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.big_map_dialog, container, false);
		view.findViewById(R.id.rl_close_big_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		// Added here rather than by the layout: a dialog's layout inflater gives <fragment> tags to
		// the activity, not to this dialog.
		CustomMapFragment mapFragment = new CustomMapFragment();
		// The commit is not immediate, but getMapAsync can be called right away: the callback only
		// fires once the map is ready.
		getChildFragmentManager().beginTransaction().add(R.id.big_map_frame, mapFragment).commit();
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				Bundle args = getArguments();
				// The arguments come from getInstance; "lat" and "lon" are kept here as doubles,
				// unlike the text saved on close.
				LatLng place = new LatLng(args.getDouble("lat"), args.getDouble("lon"));
				// moveCamera jumps without animation, so the dialog opens directly on the place at
				// the given zoom, e.g. zoom 15.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, args.getFloat("zoom")));
			}
		});
		return view;
	}

	private void close() {
		// If close is tapped before the map is ready, nothing is written and the preferences keep
		// their earlier values.
		if (map != null) {
			CameraPosition camera = map.getCameraPosition();
			PreferenceUtils.saveFloat("zoom", camera.zoom, getActivity());
			// Coordinates are stored as text through String.valueOf, e.g. 45.5 becomes "45.5", so
			// readers must parse them back to numbers.
			PreferenceUtils.saveString("lat", String.valueOf(camera.target.latitude), getActivity());
			PreferenceUtils.saveString("lon", String.valueOf(camera.target.longitude), getActivity());
		}
		// Dismissed whether or not the camera was saved.
		dismiss();
	}
}
