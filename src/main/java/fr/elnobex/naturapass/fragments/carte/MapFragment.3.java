package fr.elnobex.naturapass.fragments.carte;

import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.SphericalUtil;
import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.AdActivity;
import fr.elnobex.naturapass.bean.AdItem;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.AdsLoader;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.SetStatsDoInBackground;
import fr.elnobex.naturapass.dialogs.FilterDialogFragment;
import fr.elnobex.naturapass.dialogs.MapTypeDialog;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ScaleBarView;
import java.util.HashMap;
import java.util.List;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, SensorEventListener {

    NaturapassApplication na;
    private boolean isDestroyed = false;
    private String TAG = MapFragment.class.getName();
    private GoogleMap map;
    private Location currentLocation;
    private double changedLat;
    private double changedLon;

    private HashMap<String, Publications> mediaMapList = new HashMap<>();
    private HashMap<String, Marker> markerList = new HashMap<>();
    private float zoomLevel;
    private float zoomLevelCompass;
    private Handler mHandler = null;
    private boolean isForceLoadData = true;
    private boolean isTriggerMyPosition;
    private GetMediaLocal getMediaLocalTask;
    private double userLat, userLon;
    private int viewMode;
    private double latitude;
    private double longitude;

    private float mDeclination;


    private RelativeLayout warning_filter;
    private RelativeLayout btn_menu;
    private boolean isDrawPoligon;


    private boolean parceling;
    private TileOverlay mTileOverlayPC;
    private boolean isFirstLoadButton;
    private int masterFilter;
    private Marker mRadiusTop;
    private Marker mRadiusBottom;
    private Circle mCircle;
    private LinearLayout btn_recenter;
    private RelativeLayout toolbar;
    private RelativeLayout toolbar_close;
    private boolean toolbarOpen;

    private boolean touchingScreen;

    private boolean globalFilterActive;
    private boolean isShowDialogFragment;

    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;
    private ImageView carte_ic_type_contenu;
    private SwitchButton filter_enabled;
    private ImageView ivFilterAmis;
    private ScaleBarView scaleBarView;
    private String search;
    private TextView tvMinZoom;
    private TextView tvNoFilterSelected;
    private TextView tvfilter_detail;
    private TextView tvfilter_text_status;
    private boolean mMapIsTouched = false;
    private boolean isShowLegend;
    private int filterCount;
    public boolean fromShortcutDashboardPoint;
    public boolean fromShortcutDashboardDraw;
    String[] listFilterName;
    String[] listFilterNameInitialState;
    final Handler handler;
    final Runnable runnable;

    private Runnable mUpDateMediaTimerTask;
    private void updateFilterStatus(boolean isCheckStatus) {
        if (isCheckStatus) {
            checkFilterStatus();
        }
        boolean isPreviousStatus = filter_enabled.isChecked();

        if (isFilterOn) {
            filter_enabled.setChecked(true);

            if (filterCount > 1) {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled_many));
            } else {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled));
            }

            String value = "";
            if (isFilterQui) {
                value += "QUI";
            }
            if (isFilterQuoi) {
                if (TextUtils.isEmpty(value)) {
                    value += "QUOI";
                } else {
                    value += " ? QUOI";
                }
            }
            if (isFilterQuand) {
                if (TextUtils.isEmpty(value)) {
                    value += "QUAND";
                } else {
                    value += " ? QUAND";
                }
            }
            if (!TextUtils.isEmpty(search)) {
                if (TextUtils.isEmpty(value)) {
                    value += "MOTS-CLES";
                } else {
                    value += " ? MOTS-CLES";
                }
            }
            tvfilter_detail.setText(value);
            tvfilter_detail.setVisibility(View.VISIBLE);
        } else {
            filter_enabled.setChecked(false);
            tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_disabled));
            tvfilter_detail.setVisibility(View.GONE);
        }

        // When the switch ends in the state it started in, no change event will fire, so the
        // first-load guard is cleared here; otherwise the next real user toggle would be swallowed
        // as the initial one.
        if (isPreviousStatus == filter_enabled.isChecked()) {
            // Do not allow onCheckedChanged event
            isFirstLoadButton = false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // initMapView requires Jelly Bean, so on older devices the map gets none of its listeners
        // or settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            initMapView();
        }
        if (fromShortcutDashboardPoint) {
            showAddMarkerMode();
        } else if (fromShortcutDashboardDraw) {
            showDrawMode();
        }
        Logger.d(TAG, "onMapReady ");

    }
    private void showAdSplashscreen() {
        // show an ad on every third map opening
        int noMapOpen = PreferenceUtils.getInt("LAST_SHOW_AD_NO_MAP", 1, mActivity);
        Log.d("lastShowAdnumbermap", noMapOpen+"");
        // The counter starts at 1 and is saved as noMapOpen+1 on every call, whether or not an ad
        // was shown, so ads appear on openings 3, 6, 9 and so on; the first two openings never
        // show one.
        if( noMapOpen%3==0 ) {
            AdItem adsPartners = new AdsLoader(mActivity).getRandomAdForType(2);

            if( !TextUtils.isEmpty( adsPartners.getImage() ) ) {

                // The per-ad view count is incremented before the stats task runs, so the server
                // receives the total including this view; for example the third showing of an ad
                // sends 3.
                int viewCount = PreferenceUtils.getInt("nb_view_for_ad_" + adsPartners.getId(), 0, mActivity) + 1;
                PreferenceUtils.saveInt("nb_view_for_ad_" + adsPartners.getId(), viewCount,mActivity);

                new SetStatsDoInBackground(mActivity, viewCount, adsPartners.getId()).execute();

                Intent startAdIntent = new Intent(mActivity,AdActivity.class);
                startAdIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startAdIntent.putExtra("LINK", adsPartners.getUrl());
                startAdIntent.putExtra("URLIMAGE", adsPartners.getImage());
                startAdIntent.putExtra("DISPLAYTIME", adsPartners.getDuration());
                startAdIntent.putExtra("TYPE", 2);

                startActivity(startAdIntent);
            }
        }

        // This save runs after the ad check on every path, so the modulo sequence advances even
        // when the random ad has no image.
        PreferenceUtils.saveInt("LAST_SHOW_AD_NO_MAP", noMapOpen+1,mActivity);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showAdSplashscreen();
        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.openDrawer();
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        
        // The master filter is applied again before the filter flags are read back from
        // preferences, which may have changed while the fragment was paused.
        changeSelectedFilter(masterFilter,false);
        isFilterQui = PreferenceUtils.getBoolean("filter_value", false, mActivity);

        if (isFilterQui) {
            ivFilterAmis.setImageResource(R.drawable.carte_ic_type_contenu_on);
        } else {
            ivFilterAmis.setImageResource(R.drawable.carte_ic_type_contenu);
        }
        isFilterQuoi = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);

        if (isFilterQuoi) {
            carte_ic_type_contenu.setImageResource(R.drawable.carte_filtre_repere_on);
        } else {
            carte_ic_type_contenu.setImageResource(R.drawable.carte_filtre_repere);
        }
        Logger.d(TAG, "onResume ");

        // Only one pending change is handled per resume, checked in this order: added, then
        // deleted, then edited.
        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            PreferenceManager.setPostMessageAdded(false, mActivity);
            updatePublicationLocally();
        }
        else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            String publicationId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            try {
                mediaMapList.remove(publicationId);
                if (markerList.containsKey(publicationId)) {

                    Marker m = markerList.get(publicationId);
                    if (m != null) {
                        m.remove();
                    }
                    markerList.remove(publicationId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The deleted id is cleared even when removal throws, so a bad id is not retried on
            // every resume.
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        }
        else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            String publicationId = PreferenceUtils.getString("updated_publication_id", null, mActivity);

            // With no id for the edited publication the whole map data is reloaded instead of a
            // single marker.
            if (TextUtils.isEmpty(publicationId)) {
                loadMapData(true);
            } else {
                if (mediaMapList.containsKey(publicationId)) {
                    Publications item = mediaMapList.get(publicationId);
                    if (item != null) {
                        if (markerList.containsKey(publicationId)) {
                            Marker m = markerList.get(publicationId);
                            m.remove();
                            markerList.remove(publicationId);
                            // The marker is redrawn from the cached item, so it is refreshed only
                            // when both the item and its marker are already present.
                            setUpMapMarker(item, false);
                        }
                    }
                }
                PreferenceUtils.saveString("updated_publication_id", null, mActivity);
            }
        }

        // Mode 2 needs the orientation sensor for the compass, so it is registered again on
        // resume.
        if (viewMode == 2) {
            registerSensor();
        }

    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void initMapView() {
        try {
            int savedMapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            // On first run the stored map type is initialised to 3 and saved, so later launches
            // read the same value.
            if (savedMapType == -1) {
                PreferenceUtils.saveInt("MAP_TYPE", 3, mActivity);
                savedMapType = 3;
            }
            int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID, mActivity);
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);

            MapTypeDialog.switchParcOn = parceling;

            map.setMapType(googleMapType);
            if (parceling) {
                // The parcel overlay is only added when the saved preference, which defaults to
                // true, is on; the overlay handle is kept so it can be removed later.
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }
            map.setPadding(0, 70, 0, 0);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.setMyLocationEnabled(true);

            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(Location location) {

                    // Location callbacks can still arrive after the fragment is torn down, and
                    // this guard stops them from touching the map or the views.
                    if (isDestroyed) return;

                    Logger.d(TAG, "onLocationChanged ");
                    if (location != null) {

                        changedLat = location.getLatitude();
                        changedLon = location.getLongitude();

                        // Declination depends on position and time, so it is recomputed on each
                        // fix; it is later used to turn magnetic headings into true ones.
                        GeomagneticField geomagneticField = new GeomagneticField(
                                Double.valueOf(location.getLatitude()).floatValue(),
                                Double.valueOf(location.getLongitude()).floatValue(),
                                Double.valueOf(location.getAltitude()).floatValue(),
                                System.currentTimeMillis());
                        mDeclination = geomagneticField.getDeclination();

                        // On the first fix userLat and userLon may still be 0, so the logged
                        // distance is measured from 0,0.
                        double distanceChanged = SphericalUtil.computeDistanceBetween(new LatLng(userLat, userLon), new LatLng(changedLat, changedLon));
                        Logger.d(TAG, "onLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon + ", " + distanceChanged);
                        userLat = changedLat;
                        userLon = changedLon;

                        long radius = Utils.getRadius(map);
                        // The legend is shown only at radii up to 550 m, the same threshold the
                        // camera idle handler uses.
                        isShowLegend = radius <= 550f;
                        if (radius < 200000f) {
                            drawCircleOnMap(radius);
                        }
                    }
                }
            });

            btn_zoom_in.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomControl(true);
                }
            });
            btn_zoom_out.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomControl(false);
                }
            });

            setupMyLocation();
            map.setOnCameraIdleListener(() -> {
                touchingScreen = false;
                Logger.d(TAG, "onCameraChange >> current zoomLevel = " + zoomLevel + " isForceLoadData =" + isForceLoadData);
                CameraPosition cameraPosition = map.getCameraPosition();
                // Reloading only on a zoom change keeps plain pans from refetching;
                // isForceLoadData lets a recenter on a favorite location bypass that check once.
                if (zoomLevel != cameraPosition.zoom || isForceLoadData) {
                    zoomLevel = cameraPosition.zoom;
                    zoomLevelCompass = zoomLevel;

                    long radius = Utils.getRadius(map);
                    isShowLegend = radius <= 550f;
                    System.out.println("Radius: " + radius + " ,Zoom:" + cameraPosition.zoom);
                    // Above a 200 km radius no media reload is scheduled and the radius markers
                    // and circle are removed, leaving only the minimum-zoom hint visible.
                    if (radius < 200000f) {
                        // Earlier pending reloads are cancelled so that a burst of camera stops
                        // causes one load, two seconds after the last stop.
                        if (mHandler != null) {
                            mHandler.removeCallbacks(mUpDateMediaTimerTask);
                        }
                        mHandler = new Handler();
                        mHandler.postDelayed(mUpDateMediaTimerTask, 2000);
                        tvMinZoom.setVisibility(View.GONE);
                        if (scaleBarView != null) {
                            scaleBarView.setVisibility(View.VISIBLE);
                        }
                        drawCircleOnMap(radius);
                    } else {
                        tvMinZoom.setVisibility(View.VISIBLE);
                        if (mRadiusTop != null) {
                            mRadiusTop.remove();
                            mRadiusTop = null;
                        }
                        if (mRadiusBottom != null) {
                            mRadiusBottom.remove();
                            mRadiusBottom = null;
                        }
                        if (mCircle != null) {
                            mCircle.remove();
                            mCircle = null;
                        }
                    }
                } else {
                    if (isTriggerMyPosition) {
                        Logger.d(TAG, "onCameraChange >> no zoom change");
                        isTriggerMyPosition = false;
                    }
                }
                setUpLayer();

                // This delayed runnable is cancelled by the move listener, so it only runs after
                // the camera has stayed idle for ten seconds.
                handler.postDelayed(runnable, 10000);
            });

            map.setOnCameraMoveListener(() -> {
                touchingScreen = true;
                handler.removeCallbacks(runnable);
                Log.d("counterMovement",""+mMapIsTouched+"mMapIsTouched");
                Log.d("counterMovement",""+toolbarOpen+"ToolbarOpen");
                mActivity.getSupportActionBar();
                // The toolbar is hidden only for moves caused by touch while it is open, not for
                // programmatic camera animations.
                if (toolbarOpen&&mMapIsTouched) {
                    toolbar.animate().translationY(-toolbar.getHeight()).setInterpolator(new AccelerateInterpolator(1)).withEndAction(() -> {
                        toolbar.setVisibility(View.GONE);
                        btn_recenter.animate().translationY(0).setInterpolator(new AccelerateInterpolator(1)).start();
                        toolbar_close.setVisibility(View.VISIBLE);
                        warning_filter.setVisibility(View.GONE);
                    }).start();
                    // The flag is cleared right away instead of in the end action, so repeated
                    // move callbacks during the animation do not start it again.
                    toolbarOpen = false;
                }
            });

            initMapClickListener();
            map.setOnMapLongClickListener(latlng -> {
                // A long press is ignored while a polygon is being drawn, so drawing gestures do
                // not start a publication.
                if (isDrawPoligon) {
                    return;
                }
                // start a new publication at the pressed location
                mActivity.setTargetLocation(latlng);
                addNewPublication(105);
            });

            setupMapType(savedMapType);
        } catch (SecurityException e) {
                showPermissionDialog(true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        Logger.d(TAG, "setupMyLocation ");
        map.setMyLocationEnabled(true);
        Location loc = map.getMyLocation();
        if (loc == null) {
            loc = Utils.getCurrentLocation(mActivity);
        }
        if (loc != null) {
            currentLocation = loc;
            userLat = loc.getLatitude();
            userLon = loc.getLongitude();
        }

        // A pending favorite address wins over every other start point. It is cleared after being
        // read, so it is used once only; a value that fails to parse leaves the previous
        // coordinates in place.
        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            try {
                latitude = Double.valueOf(mActivity.getmFavoriteLat());
                longitude = Double.valueOf(mActivity.getmFavoriteLng());
                isForceLoadData = true;
                mActivity.setFavoriteAddress("", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            if (loc != null) {
                latitude = userLat;
                longitude = userLon;
                PreferenceUtils.saveString("Last_Lat", "" + latitude, mActivity);
                PreferenceUtils.saveString("Last_Lng", "" + longitude, mActivity);
            } else {
                // default to the center of Paris.
                latitude = 48.8588589;
                longitude = 2.3470599;
            }

            // A saved last point overrides both the device fix and the Paris default.
            if (PreferenceUtils.getString("Point_Last_Lat", null, this.mActivity) != null && PreferenceUtils.getString("Point_Last_Lng", null, mActivity) != null) {
                latitude = Double.valueOf(PreferenceUtils.getString("Point_Last_Lat", null, this.mActivity));
                longitude = Double.valueOf(PreferenceUtils.getString("Point_Last_Lng", null, this.mActivity));
            }

            // Center on the last favorite location when coming from that screen
            if(na.getCurrentScreen() == 121) {
                latitude = Double.parseDouble( PreferenceUtils.getString("last_lat_for_favorite", Double.toString(latitude), mActivity));
                longitude = Double.parseDouble( PreferenceUtils.getString("last_lng_for_favorite", Double.toString(longitude), mActivity) );
            }
        }

        // Exact equality is used because both values are copied from the same fields when
        // centering on the user; any other source shows the recenter button.
        if (latitude == userLat && longitude == userLon) {
            viewMode = 1;
            btn_recenter.setVisibility(View.GONE);
        } else {
            viewMode = 0;
            btn_recenter.setVisibility(View.VISIBLE);
        }
        Logger.i(TAG, "Latitude = " + latitude);
        Logger.i(TAG, "Longitude = " + longitude);

        LatLng latlng = new LatLng(latitude, longitude);
        // zoomLevel is still 0 before the first idle callback, so the very first animation uses
        // that zoom.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlng, zoomLevel);
        map.animateCamera(cameraUpdate);
        zoomLevelCompass = zoomLevel;
    }
    private void showPermissionDialog(boolean showRequestDialog) {

        if (!checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
            String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
            // The request code only records whether the request came from a SecurityException;
            // both codes ask for the same two permissions.
            ActivityCompat.requestPermissions(mActivity, permissions, showRequestDialog ? 1008 : 1007);
        }
    }

    private RecyclerView filterView;
    public void showFilterDialogFragment(){
        // The filter names are reset to their initial order before item 6 is moved to the top and
        // saved as the master filter.
        System.arraycopy(listFilterNameInitialState,0,listFilterName,0,listFilterNameInitialState.length);
        filterView.smoothScrollToPosition(0);
        placeItemSelectedFirst(6);
        PreferenceUtils.saveInt("master_filter",6,mActivity);
        filterView.getAdapter().notifyDataSetChanged();

        // This guard stops a second dialog from opening while one is showing; it is cleared in the
        // dismiss listener.
        if (!isShowDialogFragment) {
            isShowDialogFragment = true;
            globalFilterActive = true;
            isFilterOn = true;
            search = PreferenceUtils.getString("tmp_filter_search_value", "", mActivity);
            FilterDialogFragment fde = new FilterDialogFragment(mActivity, (isChange, searchPreview) -> {
                search = searchPreview;

                PreferenceUtils.saveString("tmp_filter_search_value", search, mActivity);
                if (isChange) {
                    updateFilterStatus(true);
                    tvNoFilterSelected.setVisibility(View.GONE);

                    // A running local query is cancelled before a new one starts, so results for
                    // an old filter cannot overwrite the new ones.
                    if (getMediaLocalTask != null) {
                        getMediaLocalTask.cancel(true);
                    }
                    getMediaLocalTask = new GetMediaLocal(true,false);
                    getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            },R.style.CustomDialog,105,search);
           fde.setOnDismissListener(dialogInterface -> {
                isShowDialogFragment = false;
                // The tmp_ keys hold draft filter values for the dialog only; removing them on
                // dismiss means an abandoned edit does not reach the next opening.
                PreferenceUtils.remove("tmp_filter_value", mActivity);
                PreferenceUtils.remove("tmp_moi_displayshare", mActivity);
                PreferenceUtils.remove("tmp_amis_displayshare", mActivity);
                PreferenceUtils.remove("tmp_person_filter_value", mActivity);
                PreferenceUtils.remove("tmp_group_filter_value", mActivity);
                PreferenceUtils.remove("tmp_hunt_filter_value", mActivity);
                PreferenceUtils.remove("tmp_filter_category_enabled", mActivity);
                PreferenceUtils.remove("tmp_filter_category_value", mActivity);
                PreferenceUtils.remove("tmp_filter_category_value", mActivity);
                PreferenceUtils.remove("tmp_filter_quand", mActivity);
                updateFilterStatus(false);
            });
           fde.show();

        }

    }

    private LatLng computeCentroid(List<LatLng> points) {
        double latitude = 0;
        double longitude = 0;
        int n = points.size();

        for (LatLng point : points) {
            latitude += point.latitude;
            longitude += point.longitude;
        }

        // The mean is taken per coordinate on raw degrees, so a set of points straddling the ±180°
        // meridian averages to the far side of the globe; for example 179 and -179 give 0. With an
        // empty list n is 0 and both divisions give NaN, since double division by zero does not
        // throw.
        return new LatLng(latitude / n, longitude / n);
    }

}
