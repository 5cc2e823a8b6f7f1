package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.MapPoint;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.PolylineShape;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.RectangleShape;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.dialogs.ListMarkerDialog;
import fr.elnobex.naturapass.dialogs.MapTypeDialog;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.carte.livecamera.ARView;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, SensorEventListener {

    private HashMap<String, Publications> mediaMapList = new HashMap<String, Publications>();

    private HashMap<String, Marker> shapeMarkerList = new HashMap<String, Marker>();

    private HashMap<String, Polygon> shapePoligonList = new HashMap<String, Polygon>();

    private Circle mCircle;

    private FloatingActionMenu fabMenuMain;

    private LinearLayout btn_recenter;

    private ImageView publication_pin, focus_marker;

    private String TAG = MapFragment.class.getName();

    private boolean isShowLegend;

    private RelativeLayout menu_save;

    private RelativeLayout menu_delete;

    private TextView place_marker_label;

    private RelativeLayout drawadd;

    private RelativeLayout toolbar;

    private RelativeLayout drawback;

    private RelativeLayout toolbar_close;

    private float zoomLevel;

    private float zoomLevelCompass;

    private float[] mRotationMatrix;

    private SensorManager mSensorManager;

    private LinearLayout draw_layout;

    private LinearLayout discussion_layout;

    private TileOverlay mTileOverlay;

    private TileOverlay mTileOverlayPC;

    private TileOverlay mTileOverlayParc;

    private GoogleMap map;

    private Polygon polygon;

    @SuppressWarnings("unused")
    private boolean drawCircle;

    // paranceling
    private boolean parceling;

    // VRMODE
    private boolean isOnVRMode;

    // "geo" tile overlay shown
    private boolean tiling;

    // "parc" tile overlay shown
    private boolean tilingParc;

    private TextView tv_envoyer;

    private RelativeLayout place_marker;

    private LinearLayout meteo_layout, vent_layout, maptype_layout;

    private ProgressBar progressBar;

    private LinearLayout ll_scale_bar;

    private int masterFilter;

    private Location currentLocation;

    private boolean toolbarOpen;

    private boolean isAddingFavorite;

    private float mDeclination;

    private double latitude;

    private RelativeLayout warning_filter;

    private boolean isAddingPub;

    /**
     * Listens at UI rate. This does nothing when no SensorManager has been obtained.
     */
    private void registerSensor() {
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregisterSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * The listener is removed here so the camera stops following the device while the fragment is
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterSensor();
        Logger.d(TAG, "onPause ");
    }

    /**
     * Turns rotation-vector readings into a compass bearing and turns the camera to it with a
     * fixed 30 degree tilt at zoomLevelCompass. mRotationMatrix must already hold a 9 or 16
     * element array; SensorManager fills it and does not create it.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Calculates the current compass bearing to rotate the camera
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Add the magnetic declination to get a bearing relative to true north
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            float[] orientation = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientation);
            // orientation[0] is the azimuth in radians, from -PI to PI. After converting to
            // degrees and adding the declination the value can fall outside 0..360; for example
            // -170 degrees plus a declination of 2 gives -168.
            double bearing = Math.toDegrees(orientation[0]) + mDeclination;

            // This runs for every sensor event at SENSOR_DELAY_UI, so the camera is updated
            // continuously while the listener is registered.
            updateCamera(bearing, 30, zoomLevelCompass);

            Logger.d(TAG, "onSensorChanged ");
        }

    }

    /**
     * @param isZoomIn true to zoom in, false to zoom out
     */
    private void zoomControl(final boolean isZoomIn) {
        if (map == null) {
            return;
        }
        // Starts from the stored zoomLevel, not from the map's live camera. zoomLevelCompass is
        // moved by the same step so compass mode keeps the zoom the user chose.
        float newZoom = zoomLevel;
        if (isZoomIn) {
            if (newZoom < 21) {
                newZoom++;
                zoomLevelCompass++;
                map.animateCamera(CameraUpdateFactory.zoomTo(newZoom));
                // Rebuilds the layers only when this step crosses zoom 14, in either direction.
                // For example, going from 14 to 15 triggers it, while going from 15 to 16 does
                // not.
                if (zoomLevelCompass > 14 && zoomLevel <= 14) {
                    setupMapType(0);
                }
            }
        } else {
            if (newZoom > 2) {
                newZoom--;
                zoomLevelCompass--;
                map.animateCamera(CameraUpdateFactory.zoomTo(newZoom));
                if (zoomLevelCompass <= 14 && zoomLevel > 14) {
                    setupMapType(0);
                }
            }
        }

    }

    /**
     * Get Pubs from DB in background
     *
     */
    public void refreshData() {
        if (ConnectivityUtils.isConnected(mActivity)) {
            progressBar.setVisibility(View.VISIBLE);
            getCachePublications(mActivity, GetCacheDataInBackground.CacheDataType.REFRESH_MAP);
        } else {
            showToast(R.string.no_internet);
        }
    }

    public void getCachePublications(final Context context, GetCacheDataInBackground.CacheDataType cacheDataType) {
        new GetCacheDataInBackground(context, cacheDataType, new GetCacheDataInBackground.GetDataListener() {
            @Override
            public void onCompleted(int count, int total) {
                // With fewer than 500 results, the map is drawn. With 500 or more, the loader is
                // run again with PUBLICATION_SHAPE, and this callback handles that result as well.
                if (count < 500) {
                    // The task can finish after the fragment has been detached, so views are only
                    // touched while it is still added.
                    if (MapFragment.this.isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        long longueurPixel = Utils.getRadius(map);
                        // Legends are shown only while the visible radius is at most 550. Map data
                        // is loaded only when the radius is under 200000, so zooming far out skips
                        // loading entirely.
                        isShowLegend = !(longueurPixel > 550);
                        if (longueurPixel < 200000) {
                            loadMapData(true);
                        }
                    }
                } else getCachePublications(context, GetCacheDataInBackground.CacheDataType.PUBLICATION_SHAPE);
            }

            @Override
            public void onFailed(String error) {
                if (MapFragment.this.isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    showToast(error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @param draw whether the shape is drawn
     */
    private void drawShape(Shape shape, boolean draw) {
        if (shape != null && map != null) {
            // Drawing stops only when the filter is off and masterFilter is something other than 0
            // to 3. With the filter on, every shape is drawn.
            if (!isFilterOn && masterFilter != 0 && masterFilter != 2 &&
                    masterFilter != 1 && masterFilter != 3) return;

            if (draw) {
                try {
                    String shapeColor;
                    float strokeWidth;
                    // An 8-digit colour is used as #AARRGGBB with its own alpha and a thicker
                    // stroke. Any other value gets a 0x73 alpha prefix, so "FF0000" becomes
                    // "#73FF0000", a fill at about 45% opacity. A colour that Color.parseColor
                    // cannot read throws an exception, and that shape is skipped.
                    if (shape.getColor().length() == 8) {
                        shapeColor = "#" + shape.getColor();
                        strokeWidth = 4;
                    } else {
                        shapeColor = "#73" + shape.getColor();
                        strokeWidth = 2;
                    }
                    Log.d(TAG, "drawShape  color = " + shapeColor + " type = " + shape.getType());
                    if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
                        PolygonOptions polygonOption = new PolygonOptions();
                        for (MapPoint pPoint : ((PolygonShape) shape).getPaths()) {
                            LatLng forme = new LatLng(pPoint.getLat(), pPoint.getLng());
                            polygonOption.add(forme);
                        }
                        polygonOption.fillColor(Color.parseColor(shapeColor));
                        polygonOption.strokeColor(Color.BLACK);
                        polygonOption.strokeWidth(strokeWidth);
                        // Only free-form polygons are made clickable and recorded in
                        // shapePoligonList under their id. setClickablePolygons can reach only
                        // these; circles, rectangles and polylines are not tracked.
                        Polygon polygon = map.addPolygon(polygonOption);
                        polygon.setClickable(true);
                        polygon.setTag(shape.getId());
                        // A second shape with the same id replaces the earlier entry in the map.
                        // The earlier polygon stays drawn on the map.
                        shapePoligonList.put(String.valueOf(shape.getId()), polygon);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                        CircleOptions pCircleOption = new CircleOptions();
                        pCircleOption.center(new LatLng(((CircleShape) shape).getCenter().getLat(), ((CircleShape) shape).getCenter().getLng()));
                        pCircleOption.radius(((CircleShape) shape).getRadius());
                        pCircleOption.fillColor(Color.parseColor(shapeColor));
                        pCircleOption.strokeColor(Color.parseColor("#" + shape.getColor()));
                        pCircleOption.strokeWidth(2);
                        map.addCircle(pCircleOption);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                        PolygonOptions polygonOption = new PolygonOptions();
                        for (MapPoint pPoint : ((RectangleShape) shape).getBounds()) {
                            LatLng forme = new LatLng(pPoint.getLat(), pPoint.getLng());
                            polygonOption.add(forme);
                        }
                        polygonOption.fillColor(Color.parseColor(shapeColor));
                        polygonOption.strokeColor(Color.parseColor("#" + shape.getColor()));
                        polygonOption.strokeWidth(2);
                        map.addPolygon(polygonOption);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
                        PolylineOptions pPolylineOption = new PolylineOptions();
                        pPolylineOption.color(Color.parseColor("#" + shape.getColor()));
                        pPolylineOption.width(3);
                        for (MapPoint pPoint : ((PolylineShape) shape).getPaths()) {
                            LatLng forme = new LatLng(pPoint.getLat(), pPoint.getLng());
                            pPolylineOption.add(forme);
                        }
                        map.addPolyline(pPolylineOption);

                    }
                    // A title adds a text marker at the shape's centre. Its snippet "shape|<id>"
                    // marks the marker as belonging to a shape rather than to a publication.
                    if (!TextUtils.isEmpty(shape.getTitle())) {
                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View shapeLegend = inflater.inflate(R.layout.shape_legend_layout, null);
                        TextView legend = (TextView) shapeLegend.findViewById(R.id.tv_legend);

                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int zoomvalue = (int) getZoomLevel(true);
                        // Only the even zoom levels from 12 to 20 get their own text size. Every
                        // other zoom level uses the smallest size, 6.
                        switch (zoomvalue) {
                            case 12:
                                legend.setTextSize(6);
                                break;
                            case 14:
                                legend.setTextSize(7);
                                break;
                            case 16:
                                legend.setTextSize(8);
                                break;
                            case 18:
                                legend.setTextSize(9);
                                break;
                            case 20:
                                legend.setTextSize(10);
                                break;
                            default:
                                legend.setTextSize(6);
                                break;
                        }

                        legend.setText(shape.getTitle());
                        MarkerOptions markerOption = new MarkerOptions().position(new LatLng(shape.getLatCenter(), shape.getLngCenter()))
                                .snippet("shape|" + shape.getId())
                                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mActivity, shapeLegend, lp)));
                        Marker marker = map.addMarker(markerOption);
                        shapeMarkerList.put("" + shape.getId(), marker);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Searches a location by name in the background
     */
    private void doSearchLocation(String pLieu) {
        new GeocoderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pLieu);
    }

    /**
     * MAP_TYPE is written before the switch runs. Type 0 is a temporary value used only to rebuild
     * layers: the previous choice is written back right after setUpLayer, and -1 is written back
     * when nothing was stored before.
     */
    private void setupMapType(int type) {
        int previousMapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", type, mActivity);

        switch (type) {
            case 0:
                setUpLayer();
                PreferenceUtils.saveInt("MAP_TYPE", previousMapType, mActivity);
                break;
            case 1:
                if (map != null) {
                    // Tile overlays are removed before a new base type is set, so no more than one
                    // overlay of each kind stays on the map.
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
            case 2:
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
            case 3:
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
            case 4:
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
            case 5:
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
                    // Types 5 and 6 set the base map to NONE and draw custom tiles at z-index -1,
                    // below the markers and shapes.
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                    tiling = true;
                }
                break;
            case 6:
                // Type 6 also removes the parceling overlay and does not call setUpLayer. Types 1
                // to 5 leave parceling as it is.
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

        // Saves the parceling state as this call leaves it. Only type 6 can change it here.
        PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);
    }

    /**
     * The dialog opens with the stored MAP_TYPE selected; -1 is passed when nothing has been
     * stored yet.
     */
    private void showMapType() {
        new MapTypeDialog(mActivity,
                new MapTypeDialog.MapTypeListener() {
                    @Override
                    public void onSelected(int mapType) {
                        setupMapType(mapType);
                    }
                },
                105,
                MapTypeDialog.switchParcOn,
                PreferenceUtils.getInt("MAP_TYPE", -1, mActivity))
                .show();
    }

    /**
     * Any failure, for example currentLocation still being null, is caught here and the AR screen
     * is not opened.
     */
    private void showVRMode() {
        isOnVRMode = false;
        try {
            ((NaturapassApplication) mActivity.getApplicationContext()).setArViewData(null);

            LatLng southWest, northEast;

            // The same distance along bearings 225 and 45 gives the south-west and north-east
            // corners of a box centred on the current position.
            southWest = Utils.destinationPoint(225, 1500, currentLocation.getLatitude(), currentLocation.getLongitude());
            northEast = Utils.destinationPoint(45, 1500, currentLocation.getLatitude(), currentLocation.getLongitude());

            Intent resIntent = new Intent(mActivity, ARView.class);
            Bundle args = new Bundle();
            args.putParcelable("southwest", southWest);
            args.putParcelable("northeast", northEast);
            args.putParcelable("currentLocation", currentLocation);
            resIntent.putExtras(args);
            mActivity.startActivity(resIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<Publications> multipleMarker(String currentLatitude, String currentLongitude) {
        Log.d("multiple marker", "begin");
        List<Publications> list = new ArrayList<Publications>();
        // Bounds of about 10 m around the given point, in degrees
        double dDistLatitude = 0.01;
        // Longitude degrees shrink with the cosine of latitude. At the equator this is 0.01 /
        // 111.32, about 8.98e-05; at 60 degrees it is 0.01 / 55.66, about 1.80e-04.
        double dDistLongitude = dDistLatitude / (111.32 * Math.cos(latitude / 180 * Math.PI));
        double lati1 = Double.valueOf(currentLatitude) - 9.000900090009002e-05;
        double lati2 = Double.valueOf(currentLatitude) + 9.000900090009002e-05;
        double longi1 = Double.valueOf(currentLongitude) - dDistLongitude;
        double longi2 = Double.valueOf(currentLongitude) + dDistLongitude;
        int page = 0;
        // Collects every publication inside the box, edges included. The order follows HashMap
        // iteration, so it is not stable between calls. A latitude or longitude that is not
        // numeric throws NumberFormatException.
        for (Map.Entry<String, Publications> entry : mediaMapList.entrySet()) {
            if ((Double.valueOf(entry.getValue().getLati()) <= lati2) && (Double.valueOf(entry.getValue().getLati()) >= lati1)) {
                if ((Double.valueOf(entry.getValue().getLongi()) <= longi2) && (Double.valueOf(entry.getValue().getLongi()) >= longi1)) {
                    // page always equals the list size, so this just appends.
                    list.add(page++, entry.getValue());
                }
            }
        }
        Log.d("multiple marker", "end");
        return list;
    }

    private void showListMarker(List<Publications> list) {
        Log.d("show list marker", "begin");

        new ListMarkerDialog(mActivity, list).show();
    }

    /**
     * Switches the screen between placing a new point and normal browsing. Leaving adding mode
     * clears the map click listener, so the map must be set at that point.
     */
    private void displayAddingMode(boolean adding) {
        if (adding) {
            focus_marker.setVisibility(View.INVISIBLE);
            fabMenuMain.hideMenuButton(false);
            ll_scale_bar.setVisibility(View.INVISIBLE);
            menu_delete.setVisibility(View.VISIBLE);
            menu_save.setVisibility(View.VISIBLE);
            maptype_layout.setVisibility(View.GONE);
            vent_layout.setVisibility(View.GONE);
            meteo_layout.setVisibility(View.GONE);
            discussion_layout.setVisibility(View.GONE);
            draw_layout.setVisibility(View.GONE);

            // The circle is removed from the map and the reference cleared, so it is not drawn
            // twice or removed twice later.
            if (mCircle != null) {
                mCircle.remove();
                mCircle = null;
            }

            if (toolbar.getVisibility() != View.GONE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // toolbarOpen becomes false right away, but the toolbar is hidden only when
                    // the slide-up animation ends. Until then it is still visible.
                    toolbar.animate()
                            .translationY(-toolbar.getHeight())
                            .setInterpolator(new AccelerateInterpolator(1))
                            .withEndAction(() -> {
                                toolbar.setVisibility(View.GONE);
                                btn_recenter.animate().translationY(0).setInterpolator(new AccelerateInterpolator(1)).start();
                                toolbar_close.setVisibility(View.VISIBLE);
                                warning_filter.setVisibility(View.GONE);
                            })
                            .start();

                } else {
                    toolbar_close.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.GONE);
                }
                toolbarOpen = false;
            }

        } else {
            focus_marker.setVisibility(View.VISIBLE);
            fabMenuMain.showMenuButton(false);
            ll_scale_bar.setVisibility(View.VISIBLE);
            menu_delete.setVisibility(View.GONE);
            menu_save.setVisibility(View.GONE);
            drawback.setVisibility(View.GONE);
            drawadd.setVisibility(View.GONE);
            map.setOnMapClickListener(null);
            maptype_layout.setVisibility(View.VISIBLE);
            vent_layout.setVisibility(View.VISIBLE);
            meteo_layout.setVisibility(View.VISIBLE);
            discussion_layout.setVisibility(View.VISIBLE);
            draw_layout.setVisibility(View.VISIBLE);
            place_marker.setVisibility(View.GONE);
            publication_pin.setVisibility(View.GONE);
        }

    }

    /**
     * Toggles favourite placement. A second call leaves adding mode. isAddingPub is not checked or
     * changed.
     */
    private void showFavoriteMarkerMode() {
        if (!isAddingFavorite) {
            isAddingFavorite = true;
            drawCircle = false;
            displayAddingMode(true);
            publication_pin.setVisibility(View.VISIBLE);
            place_marker.setVisibility(View.VISIBLE);
            tv_envoyer.setText(getString(R.string.map_next_action));
            publication_pin.setImageDrawable(getResources().getDrawable(R.drawable.publication_pin_favorite));
            place_marker_label.setText(getString(R.string.target_new_favorite));

        } else {
            isAddingFavorite = false;
            drawCircle = false;
            displayAddingMode(false);
        }
    }

    /**
     * Toggles publication placement. Leaving this mode sets drawCircle to true, while leaving
     * favourite mode sets it to false.
     */
    private void showAddMarkerMode() {
        if (!isAddingPub) {
            isAddingPub = true;
            drawCircle = false;
            displayAddingMode(true);
            publication_pin.setVisibility(View.VISIBLE);
            place_marker.setVisibility(View.VISIBLE);
            tv_envoyer.setText(getString(R.string.map_next_action));
            publication_pin.setImageDrawable(getResources().getDrawable(R.drawable.location_pin));
            place_marker_label.setText(getString(R.string.target_new_pub));

        } else {
            isAddingPub = false;
            drawCircle = true;
            displayAddingMode(false);
        }
    }

    /**
     * Affects only the polygons recorded by drawShape.
     */
    private void setClickablePolygons(boolean isClickabled) {
        for (Map.Entry<String, Polygon> entry : shapePoligonList.entrySet()) {
            (entry.getValue()).setClickable(isClickabled);
        }
    }
}
