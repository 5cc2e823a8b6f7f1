/*
 * Shows one publication's position on a Google map and lets the user switch the base map and tile
 * layers. createInstance stores the publication and a caller code, onCreate reads them back, and
 * onCreateView colours the title bar from that code. onActivityCreated waits for the map
 * asynchronously, restores the saved map type and parcel layer, then either places the
 * publication's marker or centres on the device location. setupMapType and setUpLayer share the
 * overlay fields and flags, the static MapTypeDialog.switchParcOn and the "MAP_TYPE",
 * "GOOGLE_MAP_TYPE" and "MAP_PARACELING" preferences, so a dialog choice is kept for the next
 * opening.
 */
package fr.elnobex.naturapass.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.dialogs.MapTypeDialog;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.services.BaseWebService;

public class ViewMapFragment extends BaseFragment {

	/** TAG for log. */
	protected final String TAG = "ViewMapFragment";

	/**
	 * Null until onMapReady assigns it; the base-map cases of setupMapType test for this, and
	 * setUpMapMarker and showMarker are reached only from onMapReady.
	 */
	private GoogleMap map;
	/**
	 * Three tile layers: mTileOverlay carries "geo" tiles for the IGN choice, mTileOverlayPC the
	 * "pc" layer drawn over a base map, and mTileOverlayParc "parc" tiles for the PARCELLES
	 * choice.
	 */
	private TileOverlay mTileOverlay;
	private TileOverlay mTileOverlayPC;
	private TileOverlay mTileOverlayParc;
	/**
	 * Each flag is true while its overlay is on the map (tiling for mTileOverlay, parceling for
	 * mTileOverlayPC, tilingParc for mTileOverlayParc); an overlay is removed only when its flag
	 * is set, and the flag is cleared right then, so none is removed twice.
	 */
	private boolean tiling=false;
	private boolean parceling=false;
	private boolean tilingParc=false;
	/**
	 * Caller code that selects the title bar colour; FROM_MUR is the default when no arguments were
	 * given.
	 */
	private int from=NPConstants.FROM_MUR;
	private DisplayImageOptions markerEmpty;
	Publications publications;

	private ImageView hybrid_map_button;

	/**
	 * The publication goes under "post" and the caller code under "from"; onCreate reads both back
	 * by the same keys.
	 */
	public static ViewMapFragment createInstance(Publications publications, int from) {
		Bundle args = new Bundle();
		args.putParcelable("post", publications);
		args.putInt("from", from);
		ViewMapFragment fragment = new ViewMapFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the publication stays null, which sends onMapReady down the
		// current-location path instead of placing a marker.
		publications = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
		from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_MUR ;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SupportMapFragment mapFragment = (SupportMapFragment) (getChildFragmentManager().findFragmentByTag("view_map_fragment"));
		if (mapFragment != null) {
			mActivity.getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
		}
		View view = inflater.inflate(R.layout.view_map_fragment, container, false);

		markerEmpty = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		hybrid_map_button= (ImageView) view.findViewById(R.id.hybrid_map_button);
		Button btn_add_post = (Button) view.findViewById(R.id.add_post_button);
		btn_add_post.setVisibility(View.GONE);

		RelativeLayout btn_back = (RelativeLayout) view.findViewById(R.id.btn_back);

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPress();
			}
		});
		RelativeLayout top_content = (RelativeLayout) view.findViewById(R.id.top_content);
		// Codes other than the group, hunt and live ones below keep the layout's own background colour.
		switch (from){
			case NPConstants.FROM_GROUP:
			case NPConstants.FROM_GROUP_MAP:
				top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
				break;
			case NPConstants.FROM_CHASSE_MAP:
			case NPConstants.FROM_CHASSE:
				top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
				break;
			case NPConstants.FROM_MUR_LIVE:
			case NPConstants.FROM_MAP_LIVE:
				top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
				break;
		}

		DisplayMetrics display = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(display);



		hybrid_map_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMapType();
			}
		});
		setupViews(view, true);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If the layout has no map fragment with this id, no callback is registered and map stays
		// null.
		SupportMapFragment mapFragment = (SupportMapFragment) (getChildFragmentManager().findFragmentById(R.id.viewMapFragment));
		if (mapFragment != null) {
			mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;

					try {
						int type = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
						if (type==-1){
							PreferenceUtils.saveInt("MAP_TYPE", MapTypeDialog.SATELLITE, mActivity);
							type = MapTypeDialog.SATELLITE;
						}
						// GOOGLE_MAP_TYPE holds the GoogleMap constant last applied; setupMapType
						// below sets the base map again for the stored choice.
						int typeCote = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
						parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
						MapTypeDialog.switchParcOn = parceling;
						map.setMapType(typeCote);
						// Adding the "pc" layer here, with parceling already true, means
						// setUpLayer (called from setupMapType next) finds it present and adds no
						// second copy.
						if (parceling) {
							mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
						}
						setupMapType(type);
						map.getUiSettings().setZoomControlsEnabled(true);
						map.getUiSettings().setCompassEnabled(true);
						map.getUiSettings().setMyLocationButtonEnabled(true);
						map.getUiSettings().setAllGesturesEnabled(true);
						// A marker needs both coordinates; otherwise the my-location dot is turned
						// on and the camera moves to the current position at zoom 16, or stays put
						// when none is known.
						if(publications != null && publications.getLati() != null && publications.getLongi() != null)
						{
							setUpMapMarker();
						}
						else{
							map.setMyLocationEnabled(true);
							Location location = Utils.getCurrentLocation(mActivity);
							if (location != null) {
								Logger.i("Latitude", Double.toString(location.getLatitude()));
								Logger.i("Longitude", Double.toString(location.getLongitude()));
								LatLng mapLocation = new LatLng(location.getLatitude(), location.getLongitude());
								CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mapLocation, 16);
								map.animateCamera(cameraUpdate);
							}
						}
					}catch (SecurityException e) {
						e.printStackTrace();
					}catch (Exception e){
						e.printStackTrace();
					}
                }
            });
		}
	}

    @Override
    public void onResume() {
        super.onResume();
    }

	private void showCurrentLocation() throws SecurityException {
		map.setMyLocationEnabled(true);
	}

    @Override
    public void onDestroy() {
        // commitAllowingStateLoss avoids the IllegalStateException that commit throws once the
        // activity's state has been saved, which can already be true in onDestroy.
        SupportMapFragment map = (SupportMapFragment) (getChildFragmentManager().findFragmentById(R.id.viewMapFragment));
        if (map != null) {
            getChildFragmentManager().beginTransaction().remove(map).commitAllowingStateLoss();
        }
        super.onDestroy();
    }

    /**
     * Parses both coordinates with Double.parseDouble, which throws on null or non-numeric text,
     * adds a plain marker titled with position, opens its info window and animates to it at zoom
     * 16.
     */
    public void loadDefaultMapData(String latt, String longi, String position ){
        double lat = Double.parseDouble(latt);
        double lng = Double.parseDouble(longi);
        LatLng mapLocation = new LatLng(lat, lng);
        MarkerOptions options = new MarkerOptions().position(mapLocation).title(position);
        Marker marker = map.addMarker(options);

        marker.showInfoWindow();
        if(mActivity!= null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(mapLocation)      // Sets the center of the map to the marker
                    .zoom(16)                   // Sets the zoom
                    .bearing(0)                // Sets the orientation of the camera to north
                    .tilt(0)                   // Sets the tilt of the camera to 0 degrees
                    .build();                   // Creates a CameraPosition from the builder
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }



	/**
	 * With no owner id a plain marker titled with the address is used; otherwise a custom marker
	 * view is built, its icon chosen by media type and by whether the owner is the current user,
	 * and showMarker renders it to a bitmap.
	 */
	private void setUpMapMarker() {
		
		if (TextUtils.isEmpty(publications.getOwnerId())) {
			// && binds tighter than ||, so this passes when the address is present or when both
			// coordinates are present.
			if (!TextUtils.isEmpty(publications.getAddress()) || (!TextUtils.isEmpty(publications.getLati())) && !TextUtils.isEmpty(publications.getLongi()) ) {
				loadDefaultMapData(publications.getLati(),publications.getLongi(), publications.getAddress());
			}
		}else {
			boolean isMaker = false;
			String myUserId = PreferenceManager.getUserId(mActivity);			
			// isMaker selects the "my" variant of each icon; a null user id leaves it false.
			if (publications.getOwnerId().equalsIgnoreCase(myUserId)) {
				isMaker = true;
			}
			try{
				final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				final LatLng markerLatLng = new LatLng(Double.parseDouble(publications.getLati()),Double.parseDouble(publications.getLongi()));
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View marker = inflater.inflate(R.layout.custom_marker_layout1, null);
				final ImageView map_image = (ImageView) marker.findViewById(R.id.image);
				final TextView legend = (TextView) marker.findViewById(R.id.tv_legende);
				Resources resources = mActivity.getResources();
				RelativeLayout.LayoutParams like_img_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The image is a square of sizeMarker pixels and the legend is offset by parts of
				// it: with sizeMarker 40 the legend's left margin is 40 * 3 / 5 = 24 and its left
				// padding 20.
				int sizeMarker = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh);
				int padding = sizeMarker / 2;
				int padding_right = resources.getDimensionPixelOffset(R.dimen.dimen_five);
				legend.setTextSize(12);
				legend.setPadding(padding, 0, padding_right, 0);
				like_img_params.setMargins(sizeMarker * 3 / 5, resources.getDimensionPixelOffset(R.dimen.line), 0,0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizeMarker, sizeMarker);
				map_image.setLayoutParams(layoutParams);
				legend.setLayoutParams(like_img_params);
				
				// An empty legend is set to GONE so it takes no space in the measured bitmap.
				if (!TextUtils.isEmpty(publications.getLegend())) {
					legend.setText(publications.getLegend());
				}else{
					legend.setVisibility(View.GONE);
				}
				
				if (!TextUtils.isEmpty(publications.getMediaId())) {
					if(publications.getMediaType().equals(getString(R.string.photo_type))){
						map_image.setImageResource(isMaker ? R.drawable.ic_my_photo_on_map: R.drawable.ic_photo_on_map);
					}
					else{
						map_image.setImageResource(isMaker ? R.drawable.ic_my_video_on_map: R.drawable.ic_video_on_map);
					}
				} else {
					map_image.setImageResource(isMaker ? R.drawable.ic_my_text_on_map
									: R.drawable.ic_text_on_map);
				}
				// With a pictogram the marker is added only from the loader callbacks: on success
				// the downloaded bitmap replaces the icon, on failure the icon chosen above stays;
				// without one the marker is added at once.
				if (!TextUtils.isEmpty(publications.getMarkerPicto())) {
					String url = BaseWebService.getBaseImageUrl() + publications.getMarkerPicto();
					imageLoader.loadImage(url, markerEmpty, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {								
							map_image.setImageBitmap(loadedImage);							
							showMarker(markerLatLng, map_image, marker, params);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							showMarker(markerLatLng, map_image, marker, params);
						}
					});
				}else
					showMarker(markerLatLng, map_image, marker, params);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * createDrawableFromView runs before the anchor is computed because it measures view and iv,
	 * and iconX uses those measured widths.
	 */
	private void showMarker(LatLng latLng, ImageView iv, View view, ViewGroup.LayoutParams params) {
		MarkerOptions options = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mActivity, view, params)));
		// The anchor sits on the bottom edge under the image's centre: an image 40 px wide in a
		// 160 px view gives 20 / 160 = 0.125; an unmeasured view falls back to 0.2.
		float iconX = view.getMeasuredWidth() > 0 ? (iv.getMeasuredWidth() / 2.0f) / view.getMeasuredWidth() : 0.2f;
		options.anchor(iconX, 1);
		map.addMarker(options);
		CameraPosition cameraPosition = new CameraPosition.Builder()
			.target(latLng)      // Sets the center of the map to the marker
			.zoom(16)                   // Sets the zoom
			.bearing(0)                // Sets the orientation of the camera to north
			.tilt(0)                   // Sets the tilt of the camera to 0 degrees
			.build();                   // Creates a CameraPosition from the builder
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams params){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		view.setLayoutParams(params);
		// Screen pixel counts passed straight to measure carry no mode bits, which reads as
		// UNSPECIFIED, so the view takes its natural wrap-content size; the bitmap below uses that
		// measured size, not the full-screen layout.
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * The dialog gets the caller code, the current parcel state and the stored choice, and its
	 * selection goes to setupMapType.
	 */
	private void showMapType(){
		new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
			@Override
			public void onSelected(int id) {
				setupMapType(id);
			}

		}, from, parceling,  PreferenceUtils.getInt("MAP_TYPE", -1, mActivity)).show();
	}

	/**
	 * MAP_TYPE is overwritten with id first, the previous value kept in oldType for VALIDATE. Each
	 * Google base-map case removes the "geo" and "parc" layers, resyncs "pc" through setUpLayer,
	 * stores the GoogleMap constant in GOOGLE_MAP_TYPE and applies it; IGN and PARCELLES clear the
	 * base map and show their own tiles.
	 */
	private void setupMapType(int id){
		int oldType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
		PreferenceUtils.saveInt("MAP_TYPE", id, mActivity);

		switch (id){
			case MapTypeDialog.VALIDATE:
				// Only toggles the parcel layer; the stored map type is kept
				setUpLayer();
				PreferenceUtils.saveInt("MAP_TYPE",  oldType, mActivity);
				break;
			case MapTypeDialog.PLAN:
				if (map != null) {
					if (tiling) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					if (tilingParc) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					setUpLayer();
					PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL, mActivity);
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				break;
			case MapTypeDialog.SATELLITE:
				if (map != null) {
					if (tiling) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					if (tilingParc) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					setUpLayer();
					PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				break;
			case MapTypeDialog.HYBRIDE:
				if (map != null) {
					if (tiling) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					if (tilingParc) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					setUpLayer();
					PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID, mActivity);
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				break;
			case MapTypeDialog.RELIEF:
				if (map != null) {
					if (tiling) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					if (tilingParc) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					setUpLayer();
					PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
				break;
			case MapTypeDialog.IGN:
				if (map != null) {
					if (tiling) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					if (tilingParc) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					setUpLayer();
					map.setMapType(GoogleMap.MAP_TYPE_NONE);
					mTileOverlay = map.addTileOverlay(new TileOverlayOptions()
							.tileProvider(new CacheTileProviderFactory("geo", mActivity)));
					// A z-index of -1 keeps the "geo" tiles under the "pc" layer, which keeps the
					// default of 0.
					mTileOverlay.setZIndex(-1f);
					tiling = true;
				}
				break;
			// This case skips setUpLayer, so the "pc" layer stays off while the "parc" tiles show.
			case MapTypeDialog.PARCELLES:
				if (map != null) {
					if (tiling) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					// The "pc" layer is removed without touching MapTypeDialog.switchParcOn, which
					// is what the end saves, so the switch stays on for the next opening.
					if (parceling) {
						mTileOverlayPC.remove();
						mTileOverlayPC.clearTileCache();
						parceling = false;
					}
					if (tilingParc) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					map.setMapType(GoogleMap.MAP_TYPE_NONE);
					mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions()
							.tileProvider(new CacheTileProviderFactory("parc", mActivity)));
					mTileOverlayParc.setZIndex(-1f);
					tilingParc = true;
				}
				break;
		}
		// Saved on every call, VALIDATE included, so a toggle made in the dialog is what
		// onMapReady later reads as MAP_PARACELING.
		PreferenceUtils.saveBoolean("MAP_PARACELING", MapTypeDialog.switchParcOn, mActivity);
	}

	/**
	 * Brings the "pc" layer in line with MapTypeDialog.switchParcOn: when off, an existing layer
	 * is removed; when on, one is added only if none is shown and the "parc" tiles are not on the
	 * map.
	 */
	private void setUpLayer(){
		if (!MapTypeDialog.switchParcOn) {
			if (parceling) {
				mTileOverlayPC.remove();
				mTileOverlayPC.clearTileCache();
				parceling = false;
			}
		} else {
			// Under PARCELLES, a VALIDATE with the switch on leaves "pc" off because tilingParc is
			// still set; the base-map cases clear tilingParc before calling here.
			if (MapTypeDialog.switchParcOn && !parceling && !tilingParc) {
				mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
						.tileProvider(new CacheTileProviderFactory("pc", mActivity)));
				parceling = true;
			}
		}
	}


}
