/*
 * Shows a Google map for one lounge, given by the loungeID argument, with a marker for each of its
 * publications that has coordinates. newInstance stores the id, and onCreate reads it back.
 * onViewCreated then asks for the map and starts the GetLiveFil fetch, and the two run
 * independently. onMapReady sets up the controls, the base map type and the "pc" tile overlay, and
 * centres the camera on the user. onCompleted receives the items, places markers whose snippet is
 * the item's list index, and installs an info-window adapter that reads that index back. The
 * map-type dialog and setUpLayer share the static MapTypeDialog.switchParcOn and the MAP_TYPE
 * preferences.
 */
package fr.elnobex.naturapass.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MapItem;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetLiveFil;
import fr.elnobex.naturapass.common.task.LiveGetObject;
import fr.elnobex.naturapass.dialogs.MapTypeDialog;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.HashMap;
import java.util.List;

/**
 * Serves as the map-ready callback for the nested SupportMapFragment and as the LiveGetObject
 * receiver of GetLiveFil, whose results arrive in onCompleted.
 */
public class MapPopupFragment extends BaseFragment implements OnMapReadyCallback, LiveGetObject {

    private static String TAG = "MapPopupFragment";

    /**
     * Child map fragment; its view width sets how far the camera shifts on a marker click.
     */
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs; zoomControl checks for that, the other map methods do not.
     */
    private GoogleMap map;
    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;
    private LinearLayout maptype_layout;

    /**
     * Three overlays, each paired with a flag that says whether it is on the map: mTileOverlay
     * holds "geo" tiles (flag tiling), mTileOverlayPC holds "pc" tiles (flag parceling), and
     * mTileOverlayParc holds "parc" tiles (flag tilingParc). Every removal is guarded by its flag,
     * so a missing overlay is never removed.
     */
    private TileOverlay mTileOverlay;
    private TileOverlay mTileOverlayPC;
    private TileOverlay mTileOverlayParc;

    /**
     * zoomLevel is the camera zoom seen at the last camera idle. zoomLevelCompass is moved at once
     * on each button press, before the animation ends, and setUpLayer judges the "pc" overlay by
     * it.
     */
    private float zoomLevel = 18; // default zoom : 18
    private float zoomLevelCompass = 18; // default zoom : 18
    private boolean tiling, parceling, tilingParc;

    /**
     * Last found user position; stays 0 when no location was ever found.
     */
    private double userLat;
    private double userLon;

    /**
     * Items from the last fetch; each marker's snippet is an index into this list.
     */
    private List<MapItem> itemsPostedOnMap;
    /**
     * Keyed by post id, so a second call for the same publication swaps the icon instead of adding
     * a duplicate marker.
     */
    private HashMap<String, Marker> markerList = new HashMap<String, Marker>();
    private DisplayImageOptions markerEmpty;
    /**
     * Stays 0 if there is no arguments bundle; it is -1 only when a bundle exists without the key.
     */
    private int loungeID;

    /**
     * No-argument constructor, as Android needs to re-create the fragment itself.
     */
    public MapPopupFragment(){

    }

    /**
     * Stores the id in the arguments bundle, which Android keeps when it re-creates the fragment,
     * so onCreate can read it again.
     */
    public static MapPopupFragment newInstance(int loungeID) {
        MapPopupFragment mapPopupFragment = new MapPopupFragment();

        Bundle args = new Bundle();
        args.putInt("loungeID", loungeID);
        mapPopupFragment.setArguments(args);

        return mapPopupFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loungeID = getArguments().getInt("loungeID", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the resumeMapFragment child and the zoom and map-type controls
        // looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_map_popup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map fragment is nested in this layout, so it is found through the child fragment
        // manager; getMapAsync later calls onMapReady.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.resumeMapFragment);
        mapFragment.getMapAsync(this);
        btn_zoom_in = view.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = view.findViewById(R.id.btn_zoom_out);
        maptype_layout = view.findViewById(R.id.maptype_layout);
        // Options for the marker picto loads: cached in memory and on disk, and decoded as
        // RGB_565, which takes half the memory of ARGB_8888.
        markerEmpty = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The fetch does not wait for the map; its list arrives in onCompleted, which draws on
        // map.
        if (loungeID != -1) {
            new GetLiveFil(true, this, mActivity, 0, Integer.toString(loungeID)).execute();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Set before initMapView, which uses it throughout.
        map = googleMap;
        initMapView();
    }

    /**
     * The whole setup runs in one try block, so any exception, such as a SecurityException from
     * missing location permission, is printed and the remaining steps are skipped.
     */
    private void initMapView() {
        try {
            btn_zoom_in.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    zoomControl(true);
                }
            });
            btn_zoom_out.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    zoomControl(false);
                }
            });
            maptype_layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMapType();
                }
            });

            // On first run, stores HYBRIDE as the selected type for the dialog. The Google map type
            // itself defaults separately to hybrid, the same choice.
            if (PreferenceUtils.getInt("MAP_TYPE", -1, mActivity) == -1) {
                PreferenceUtils.saveInt("MAP_TYPE", MapTypeDialog.HYBRIDE, mActivity);
            }

            // Only the Google base type is restored here. The "geo" and "parc" tile layers chosen
            // through the dialog are not added back on open, and choosing them leaves
            // GOOGLE_MAP_TYPE at its previous value.
            final int mapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID, mActivity);
            // The saved switch defaults to on. It is copied into the static field that
            // MapTypeDialog and setUpLayer both read.
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
            MapTypeDialog.switchParcOn = parceling;

            map.setMapType(mapType);
            // Added whatever the zoom; the first camera idle runs setUpLayer, which removes it if
            // zoomLevelCompass is 14 or less. With the default zoom of 18 it stays.
            if (parceling) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }

            // initialise check for get the actual zoom level.
            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    CameraPosition pos = map.getCameraPosition();
                    Logger.d(TAG, "onCameraChange >> current zoomLevel = " + zoomLevel);
                    // Re-syncs both zoom fields to the real camera zoom after any gesture or
                    // animation. For example, a pinch from 15.2 to 13.8 sets both fields to 13.8,
                    // and setUpLayer then removes the "pc" overlay. setUpLayer runs on every idle,
                    // including after a plain pan.
                    if (zoomLevel != pos.zoom) { // zoom-in, zoom-out case
                        zoomLevel = pos.zoom;
                        zoomLevelCompass = zoomLevel;
                        Logger.d(TAG, "onCameraChange >> new zoomLevel = " + zoomLevel);
                    }

                    setUpLayer();
                }
            });

            map.setOnMarkerClickListener(marker -> {
                // Open the info window and shift the camera so the marker sits left of center.
                marker.showInfoWindow();
                // Screen math: adding a third of the map view width to the marker's x and centring
                // the camera on that point leaves the marker a third of the width left of centre.
                // For example, with a 900 px view and the marker at x 450, the new centre is at x
                // 750, so the marker ends 300 px left of it.
                Projection proj = map.getProjection();
                Point markerPoint = proj.toScreenLocation(marker.getPosition());
                markerPoint.set(markerPoint.x + mapFragment.getView().getWidth() / 3, markerPoint.y);
                LatLng newCenter = proj.fromScreenLocation(markerPoint);
                map.animateCamera(CameraUpdateFactory.
                        newLatLng(newCenter), 1000, null);
                // Returning true consumes the click, so the map's default camera move does not
                // override the animation above.
                return true;
            });

            // The built-in zoom and my-location buttons are off because the layout supplies its
            // own zoom buttons.
            map.setPadding(0, 0, 0, 0);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.setMyLocationEnabled(true);

            // Centres the camera on the user once the map is configured.
            setupMyLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the base setup first. It then takes the map's own fix, or Utils.getCurrentLocation
     * when the map has none yet, and moves the camera there at the current zoomLevel, which is 18
     * on first open.
     */
    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        map.setMyLocationEnabled(true);

        final Location tmpLocation = map.getMyLocation();
        Location userLocation = null;

        // GoogleMap.getMyLocation returns null until the my-location layer has a fix, hence the
        // fallback.
        userLocation = tmpLocation == null ? Utils.getCurrentLocation(mActivity) : tmpLocation;

        if (userLocation != null) {
            userLat = userLocation.getLatitude();
            userLon = userLocation.getLongitude();
        }

        double latitude, longitude;
        if (userLocation != null) {
            latitude = userLat;
            longitude = userLon;
        } else {
            // Fixed coordinates used when neither source has a location; userLat and userLon are
            // left unchanged.
            latitude = 48.8588589;
            longitude = 2.3470599;
        }

        Logger.i(TAG, "Latitude = " + latitude);
        Logger.i(TAG, "Longitude = " + longitude);

        LatLng myCurrentLocation = new LatLng(latitude, longitude);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myCurrentLocation, zoomLevel);
        map.animateCamera(cameraUpdate);
        // Resets the predicted zoom to the zoom just requested.
        zoomLevelCompass = zoomLevel;
    }

    /**
     * Zooms one step within 2 to 21, starting from the last idle zoom. The predicted
     * zoomLevelCompass moves with each tap at once. When a step crosses the 14 threshold, VALIDATE
     * re-checks the "pc" overlay without waiting for the camera. For example, at zoomLevel 14 a
     * zoom-in sets the compass to 15 and the camera target to 15, and since 15 > 14 and 14 <= 14
     * the overlay is added.
     */
    private void zoomControl(boolean zoomIn) {
        if (map == null) {
            return;
        }
        // Shadows the field, so every tap before the next camera idle starts from the same value.
        float zoomLevel = this.zoomLevel;
        if (zoomIn) {
            if (zoomLevel < 21) {
                zoomLevelCompass++;
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));
                if (zoomLevelCompass > 14 && zoomLevel <= 14) {
                    setupMapType(MapTypeDialog.VALIDATE);
                }
            }
        } else {
            if (zoomLevel > 2) {
                zoomLevelCompass--;
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
                if (zoomLevelCompass <= 14 && zoomLevel > 14) {
                    setupMapType(MapTypeDialog.VALIDATE);
                }
            }
        }
    }

    /**
     * Shows the "pc" overlay only when the switch is on and the predicted zoom is above 14, and
     * never adds it while the "parc" tiles are shown. Otherwise it removes the overlay and clears
     * its tile cache. The parceling flag keeps the overlay from being added twice or removed when
     * it is absent.
     */
    private void setUpLayer() {
        if (MapTypeDialog.switchParcOn && !(zoomLevelCompass <= 14)) {
            if (!parceling && !tilingParc) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                parceling = true;
            }
        } else {
            if (parceling) {
                mTileOverlayPC.remove();
                mTileOverlayPC.clearTileCache();
                parceling = false;
            }
        }
    }

    /**
     * Records the chosen type in MAP_TYPE first, so the dialog shows it next time. Each base-map
     * case then removes the "geo" and "parc" layers, re-checks "pc", saves the Google type and
     * applies it.
     */
    private void setupMapType(int type) {
        int oldMapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", type, mActivity);
        switch (type) {
            // VALIDATE is not a real choice: it only re-runs setUpLayer, then puts back the
            // previous MAP_TYPE so the dialog's selection is not lost.
            case MapTypeDialog.VALIDATE:
                setUpLayer();
                PreferenceUtils.saveInt("MAP_TYPE", oldMapType, mActivity);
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
                    // With no Google base map, the "geo" tiles form the ground. A z-index of -1
                    // keeps them under the "pc" overlay, which has the default z-index of 0.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                    tiling = true;
                }
                break;
            // The "parc" layer replaces every other overlay, "pc" included. setUpLayer is not
            // called here and would not add "pc" back while tilingParc is true.
            case MapTypeDialog.PARCELLES:
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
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
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                    tilingParc = true;
                }
                break;
        }
        // The user's "pc" switch, not whether the overlay shows at this zoom, is persisted after
        // every change, so initMapView restores the switch and its overlay on the next open.
        PreferenceUtils.saveBoolean("MAP_PARACELING", MapTypeDialog.switchParcOn, mActivity);
    }

    /**
     * The dialog opens with the current "pc" switch and the saved MAP_TYPE, and each selection
     * goes through setupMapType.
     */
    private void showMapType() {
        MapTypeDialog mapTypeDialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
            @Override
            public void onSelected(int mapType) {
                setupMapType(mapType);
            }
        }, NPConstants.FROM_MAP_LIVE, MapTypeDialog.switchParcOn, PreferenceUtils.getInt("MAP_TYPE", -1, mActivity));
        mapTypeDialog.show();
    }

    /**
     * Replaces the item list and draws it. Markers from an earlier list stay on the map in
     * markerList, and a post id seen again reuses its marker.
     */
    @Override
    public void onCompleted(List<MapItem> list) {
        itemsPostedOnMap = list;
        displayDataOnMap();
    }

    /**
     * For each publication whose two coordinates are neither null nor the text "null", a bundled
     * icon is placed at once, chosen by media type and by whether the current user owns the post.
     * If the post has a picto, it is then loaded in the background to replace that icon. The loop
     * index is kept as the marker snippet.
     */
    private void displayDataOnMap() {
        if (itemsPostedOnMap != null && itemsPostedOnMap.size() > 0) {
            for (int i = 0; i < itemsPostedOnMap.size(); i++) {
                MapItem mapItem = itemsPostedOnMap.get(i);
                if (mapItem.type == MapItem.TYPE_PUBLICATION &&
                        mapItem.getPublications() != null) {

                    Publications pub = mapItem.getPublications();

                    boolean isOwnMarker;
                    // Owner ids are compared without regard to case; own posts get the "my"
                    // variant of each icon.
                    isOwnMarker = pub.getOwnerId().equalsIgnoreCase(
                            PreferenceManager.getUserId(mActivity));

                    // Coordinates can arrive as the literal text "null", which is checked next to
                    // a real null so that Double.parseDouble never sees it.
                    if (pub.getLati() != null && !pub.getLati().equals("null")
                            && pub.getLongi() != null && !pub.getLongi().equals("null")) {
                        if (pub.getMediaType().equals(
                                getString(R.string.photo_type))) {

                            Bitmap bitmap = BitmapFactory.decodeResource(
                                    mActivity.getResources(),
                                    isOwnMarker ? R.drawable.ic_my_photo_on_map
                                            : R.drawable.ic_photo_on_map);
                            generateMarkerOnMap(pub, new LatLng(
                                            Double.parseDouble(pub.getLati()),
                                            Double.parseDouble(pub.getLongi())),
                                    bitmap, i);

                        } else if (pub.getMediaType().equals(
                                getString(R.string.video_type))) {

                            Bitmap bitmap = BitmapFactory.decodeResource(
                                    mActivity.getResources(),
                                    isOwnMarker ? R.drawable.ic_my_video_on_map
                                            : R.drawable.ic_video_on_map);
                            generateMarkerOnMap(pub, new LatLng(
                                            Double.parseDouble(pub.getLati()),
                                            Double.parseDouble(pub.getLongi())),
                                    bitmap, i);

                        } else {

                            Bitmap bitmap = BitmapFactory.decodeResource(
                                    mActivity.getResources(),
                                    isOwnMarker ? R.drawable.ic_my_text_on_map
                                            : R.drawable.ic_text_on_map);
                            generateMarkerOnMap(pub, new LatLng(
                                            Double.parseDouble(pub.getLati()),
                                            Double.parseDouble(pub.getLongi())),
                                    bitmap, i);

                        }

                        if (!TextUtils.isEmpty(pub.getMarkerPicto())) {
                            // Copied into a final local so the loading callback can use it.
                            final int position = i;

                            // On failure or cancellation the bundled icon stays. On success the
                            // callback finds the same marker by post id and swaps in the loaded
                            // bitmap.
                            imageLoader.loadImage(
                                    BaseWebService.getBaseImageUrl()
                                            + pub.getMarkerPicto(), markerEmpty,
                                    new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri,
                                                                     View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri,
                                                                    View view,
                                                                    FailReason failReason) {

                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri,
                                                                      View view,
                                                                      Bitmap loadedImage) {

                                            generateMarkerOnMap(pub, new LatLng(
                                                            Double.parseDouble(pub.getLati()),
                                                            Double.parseDouble(pub.getLongi())),
                                                    loadedImage, position);
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri,
                                                                       View view) {

                                        }
                                    });
                        }
                    }
                }

            }
            // The camera is fitted to all items with 100 px of padding, after the markers are
            // placed; with no located item it stays where it is.
            LatLngBounds bounds = CommonMethods.mapBoundsForMapItems(itemsPostedOnMap);
            if (bounds != null)
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

            // Set after the markers on every call, replacing the previous adapter.
            CustomInfoLiveAdapter adapter = new CustomInfoLiveAdapter(mActivity);
            map.setInfoWindowAdapter(adapter);

        }
    }

    /**
     * Looks up the marker by post id: an existing one only gets the new icon, and its snippet
     * keeps the first index it was given. Otherwise a marker is added at the coordinates parsed
     * from the publication, with the index as its snippet.
     */
    private void generateMarkerOnMap(Publications pubs, LatLng latLng, Bitmap icon,
                                     int position) {
        Marker oldMarker = markerList.get(pubs.getPostId());
        if (oldMarker != null) {
            oldMarker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        } else {
            MarkerOptions oMarker = new MarkerOptions()
                    .position(
                            new LatLng(Double.parseDouble(pubs
                                    .getLati()), Double.parseDouble(pubs.getLongi())))
                    .icon(BitmapDescriptorFactory.fromBitmap(icon))
                    .snippet(createSnippet(position));

            Marker newMarker = map.addMarker(oMarker);
            markerList.put(pubs.getPostId(), newMarker);
        }
    }

    /**
     * The snippet is just the decimal index, so position 3 gives "3". The adapter parses it back
     * with Integer.parseInt, so it must stay purely numeric.
     */
    private String createSnippet(int position) {
        return "" + position;
    }

    /**
     * Multiplies by the screen density and rounds; for example, 10 dp at a density of 2.75 gives
     * 27.5, which rounds to 28 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.density));
        return px;
    }

    /**
     * Builds the whole window in getInfoWindow; since that returns a view, the map does not use
     * getInfoContents.
     */
    private class CustomInfoLiveAdapter implements
            GoogleMap.InfoWindowAdapter {

        private Activity context = null;

        public CustomInfoLiveAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {

            // Inflated again each time a window is shown, so no state carries over between
            // markers.
            View view = context.getLayoutInflater().inflate(
                    R.layout.info_content_live, null);

            marker.setInfoWindowAnchor(6.3f, 1);

            // Reads the item from the current list through the index stored in the snippet.
            MapItem mapItem = itemsPostedOnMap.get(Integer.parseInt(marker
                    .getSnippet()));

            TextView fullName = (TextView) view.findViewById(R.id.fullNameLabel);
            TextView fullAnimalFamily = (TextView) view
                    .findViewById(R.id.animalFamilyLabel);
            TextView Arbres = (TextView) view.findViewById(R.id.treesObservations);
            ImageView photo = (ImageView) view.findViewById(R.id.profilPicture);
            fullName.setTypeface(helevita_bold);
            fullAnimalFamily.setTypeface(helevita_italic);
            Arbres.setTypeface(helevita_italic);
            fullName.setText(mapItem.userName);

            // Turns newlines into <br/>, unescapes the text and splits it into lines. With more
            // than three lines it keeps the first three and adds "... ", so "a\nb\nc\nd" gives
            // "a<br/>b<br/>c... ". That string is cut at 110 characters, markup included. With
            // three lines or fewer it uses the tag-free text, cut to 110 characters plus "... ".
            if (!TextUtils.isEmpty(mapItem.content)) {

                String text = CommonMethods.unescapeText(mapItem.content
                        .replaceAll("\n", "<br/>").replaceAll("\n", "<br/>"));

                String line[] = text.split("<br/>");

                // Plain text with the HTML tags rendered away; only the three-or-fewer-lines
                // branch uses it.
                String entire = Html.fromHtml(text).toString();

                if (line != null && line.length > 3) {
                    String s = line[0] + "<br/>" + line[1] + "<br/>"
                            + line[2] + "... ";

                    if (s.length() <= 110) {
                        fullAnimalFamily.setText(Html.fromHtml(s));
                    } else {
                        fullAnimalFamily.setText(Html.fromHtml(s
                                .substring(0, 110) + "... "));
                    }
                } else {
                    if (entire.length() > 110) {
                        fullAnimalFamily.setText(Html.fromHtml(entire
                                .substring(0, 110) + "... "));
                    } else {
                        fullAnimalFamily.setText(Html.fromHtml(entire));
                    }

                }
            }
            // A publication without an observation (a plain post of the live) shows no trees.
            Observation obs = mapItem.observation.isEmpty() ? new Observation() : mapItem.observation.get(0);
            // Joins the tree names with " / ", so ["oak", "ash"] gives "oak / ash", and an empty
            // list gives an empty label.
            StringBuilder myMatchingKeys = new StringBuilder();
            for (int i = 0; i < obs.trees.size(); i++) {
                if (i == obs.trees.size() - 1) {
                    myMatchingKeys.append(obs.trees.get(i));
                } else {
                    myMatchingKeys.append(obs.trees.get(i) + " / ");
                }
            }
            Arbres.setText(myMatchingKeys.toString());
            view.setLayoutParams(new ViewGroup.LayoutParams(10, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Loaded synchronously because the map draws the returned view once as an image, so a
            // bitmap that arrived later would never show.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
                    BaseWebService.getBaseImageUrl() + mapItem.profileImage);

            photo.setImageBitmap(bitmap);

            return view;
        }
    }

}
